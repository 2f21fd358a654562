/*
 * Background loop that polls the gateway's set data and pushes it to each registered device whose
 * last-sent copy differs. Each round waits, checks a config switch that can pause pushing, fetches
 * the data, then compares it per device against wifiStatusMap. That map is keyed by the value
 * secretKeyMap holds for the device's mac. Changed devices get the new object stored and a
 * SendStatusTask queued on the shared pool, which reads the data back from the same map. The loop
 * ends once Activator.canthreadrun is false.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.netlocal.MyLocalUtil;
import com.evlevio.all.smartgateway.zuwangx.netlocal.config.WifiSetSameStatusConfig;

import java.util.Set;

import org.json.JSONObject;

public class GetStatusTask implements Runnable {
	/**
	 * Backoff base in seconds, doubled on each failed read.
	 */
	private int errorsleep = 4;
	/**
	 * Seconds to wait before the next round: 5 after a good round, the backoff value after a
	 * failed one.
	 */
	private int sleep = 5;

	@Override
	public void run() {
		while (Activator.canthreadrun) {
			// Until the map exists, the loop only re-checks every 2 seconds and skips the
			// configured wait.
			if (Activator.wifiStatusMap == null) {
				LogUtil.log(" get wifiStatus is null");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			try {
				LogUtil.log(" getStatus task sleep ["+sleep+"] seconds!!");
				Thread.sleep(sleep * 1000);
			} catch (InterruptedException e1) {
				LogUtil.log(e1.getMessage());
			}
			try {
				JSONObject jo = WifiSetSameStatusConfig.getWifiSetSameStatusConfig(Activator.context).readConfig();
				// A switch value of "0" skips this round after the wait. A missing config, any
				// other value or a read error lets the round go on.
				if(jo!=null&& jo.optString("SameStatusSwitch").equals("0")) {
					LogUtil.log("getStatus wait!");
					continue;
				}else{
					LogUtil.log("getStatus restart!");
				}
			}catch(Exception e) {
				LogUtil.log("get SameStatusSwitch from config error");
			}
			LogUtil.log("get ssid !!!!!!");
			LogUtil.log("--------------------------------------------");

			try {
				JSONObject templed = MyLocalUtil.get_SetDatas();
				// get_SetDatas answers an empty object when the gateway gives no status.
				if (templed == null || templed.length() == 0) {
					LogUtil.log("zuwangtag get gateway status failed!!");
					// From 4 the waits go 8, 16, 32; then 64 exceeds 32, so it falls back to 4 and
					// the cycle repeats. A success resets only sleep, not errorsleep.
					errorsleep = errorsleep * 2;
					if (errorsleep > 8 * 4) {
						errorsleep = 4;
					}
					sleep = errorsleep;
					continue;
				}
				LogUtil.log("get ssid success!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				Set<String> macs = Activator.deviceMap.keySet();
				if (macs != null && macs.size() > 0) {
					LogUtil.log("getWifiStatus ips is not null");
					for (String mac : macs) {
						LogUtil.log("getWifiStatus mac=" + mac);
						String ip = Activator.secretKeyMap.get(mac);
						if (ip != null) {
							JSONObject lednow = Activator.wifiStatusMap.get(ip);
							// Compared as trimmed JSON text; equal text means this device already
							// has the data, so nothing is queued.
							if (lednow != null && lednow.toString().trim().equals(templed.toString().trim())) {
								LogUtil.log("same status continue");
								continue;
							} else {
								LogUtil.log("different status send to ap");
								if (lednow == null) {
									// The entry is stored before the task is queued because
									// SendStatusTask reads the data from this map, not from the
									// task.
									Activator.wifiStatusMap.put(ip, templed);
									LogUtil.log("put status ");
								} else {
									Activator.wifiStatusMap.replace(ip, templed);
									LogUtil.log("replace status ");
								}
								SendStatusTask task = new SendStatusTask(mac);
								Activator.pool.execute(task);
							}
						} else {
							LogUtil.log("GetWifiInfoTask get ip by mac is null");
						}

					}
				}
				sleep = 5;
			} catch (Exception e) {
				LogUtil.log("send wifiStatus to ap error" + e.getMessage());
			}
		}
	}
}
