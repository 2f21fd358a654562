/*
 * Sends the SSID JSON stored for one device. The mac leads through secretKeyMap to a key, which
 * selects the wifiInfoMap entry and the handlermap handler; the handler's sendMsg gets the text's
 * bytes.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.ServerHandler;

import org.json.JSONObject;

public class SendWifiConfigTask implements Runnable {

	private String mac;

	public SendWifiConfigTask(String mac) {
		super();
		this.mac = mac;
	}

	@Override
	public void run() {
		LogUtil.log("wifi send task start!");
		try {
			LogUtil.log("wifi send task mac =" + mac);
			String ipkey = Activator.secretKeyMap.get(mac);
			LogUtil.log("wifi send task ip  =" + ipkey);
			JSONObject info = Activator.wifiInfoMap.get(ipkey);
			// A missing handler or info entry throws here or below; the catch logs it, and the end
			// message is logged either way.
			ServerHandler handler = Activator.handlermap.get(ipkey);
			LogUtil.log("wifi send task ip2  =" + handler.getipKey());
			handler.sendMsg(info.toString().getBytes());
			LogUtil.log("send " + ipkey + " end!!");
		} catch (Exception e) {
			LogUtil.log("get out error!!" + e.getMessage());
		}
		LogUtil.log("wifi send task end !!");
	}
}
