/*
 * Same polling scheme for the gateway's SSID data. Each round waits, checks the SameWiFiSwitch
 * config and fetches via MyLocalUtil.getSsids. For each registered device whose stored copy in
 * wifiInfoMap differs, it stores the new object and queues a SendWifiConfigTask on the shared
 * pool. Devices are found through deviceMap's macs, and each mac is mapped through secretKeyMap to
 * the key used for wifiInfoMap and handlermap. The loop runs while Activator.canthreadrun is true.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.netlocal.MyLocalUtil;
import com.evlevio.all.smartgateway.zuwangx.netlocal.config.WifiSetSameWifiConfig;

import java.util.Set;

import org.json.JSONObject;

public class GetWifiInfoTask implements Runnable {
	/**
	 * Backoff base in seconds; doubled per failed read and reset to 4 once it would pass 32.
	 */
	private int errorsleep = 4;
	private int sleep = 5;

	@Override
	public void run() {
		while (Activator.canthreadrun) {
			// Until the map exists, the loop only re-checks every 2 seconds.
			if (Activator.wifiInfoMap == null) {
				LogUtil.log(" get wifi is null");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			try {
				LogUtil.log(" getwifiinfo task sleep ["+sleep+"] seconds!!");
				Thread.sleep(sleep * 1000);
			} catch (InterruptedException e1) {
				LogUtil.log(e1.getMessage());
			}
			try {
				JSONObject jo = WifiSetSameWifiConfig.getWifiSetSameWifiConfig(Activator.context).readConfig();
				// A value of "0" pauses pushing for this round; a missing config or a read error
				// does not.
				if(jo!=null&& jo.optString("SameWiFiSwitch").equals("0")) {
					LogUtil.log("getwifi wait!");
					continue;
				}else{
					LogUtil.log("getwifi restart!");
				}
			}catch(Exception e) {
				LogUtil.log("get SameWiFiSwitch from config error");
			}
			LogUtil.log("get ssid !!!!!!");
			LogUtil.log("--------------------------------------------");

			try {
				JSONObject tempssid = MyLocalUtil.getSsids();
				// A null result, or one whose text is blank, counts as a failed read: the wait
				// doubles from 4 up to 32 seconds, then restarts at 4.
				if (tempssid == null || (tempssid.toString().trim()).equals("")) {
					LogUtil.log("zuwangtag get gateway ssid failed!!");
					errorsleep = errorsleep * 2;
					if (errorsleep > 8 * 4) {
						errorsleep = 4;
					}
					sleep = errorsleep;
					continue;
				}
				LogUtil.log("get ssid success!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				Set<String> keys = Activator.deviceMap.keySet();
				if (keys != null && keys.size() > 0) {
					LogUtil.log("getWifiinfo macs is not null");
					for (String mac : keys) {
						LogUtil.log("getWifiinfo mac = " + mac);
						// A mac with no entry here is only logged and skipped, and is tried again
						// next round.
						String ip = Activator.secretKeyMap.get(mac);
						if (ip != null) {
							JSONObject ssidnow = Activator.wifiInfoMap.get(ip);
							if (ssidnow != null && ssidnow.toString().trim().equals(tempssid.toString().trim())) {
								LogUtil.log("same ssid continue");
								continue;
							} else {
								LogUtil.log("different ssid send to ap");
								if (ssidnow == null) {
									// Stored before queuing, since SendWifiConfigTask reads from
									// this map; later rounds compare against this copy, so
									// unchanged SSIDs are not resent.
									Activator.wifiInfoMap.put(ip, tempssid);
									LogUtil.log("put ssid ");
								} else {
									Activator.wifiInfoMap.replace(ip, tempssid);
									LogUtil.log("replace ssid ");
								}
								SendWifiConfigTask task = new SendWifiConfigTask(mac);
								Activator.pool.execute(task);
							}
						} else {
							LogUtil.log("GetWifiInfoTask get ip by mac is null");
						}

					}
				}
				// A completed round restores the normal 5-second wait.
				sleep = 5;
			} catch (Exception e) {
				LogUtil.log("send wifiInfo to ap error" + e.getMessage());
			}
		}
	}
}
