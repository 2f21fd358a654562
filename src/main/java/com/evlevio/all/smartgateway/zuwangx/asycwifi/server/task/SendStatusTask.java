/*
 * Sends the status JSON stored for one device to that device's ServerHandler. The mac is looked up
 * in secretKeyMap, and the result keys both wifiStatusMap and handlermap.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.ServerHandler;

import org.json.JSONObject;

public class SendStatusTask implements Runnable {

	private String mac;

	public SendStatusTask(String mac) {
		super();
		this.mac = mac;
	}

	@Override
	public void run() {
		try {
			String ip = Activator.secretKeyMap.get(mac);
			JSONObject info = Activator.wifiStatusMap.get(ip);
			ServerHandler handler = Activator.handlermap.get(ip);
			// Sent as the JSON text's bytes in the platform default charset; a missing map entry
			// throws, and the error is only logged.
			handler.sendMsg(info.toString().getBytes());
		} catch (Exception e) {
			LogUtil.log("get out error!!");
		}
		LogUtil.log("status send task end !!");
	}

}
