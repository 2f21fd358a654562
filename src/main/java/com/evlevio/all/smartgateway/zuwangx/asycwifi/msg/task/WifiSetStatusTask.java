/*
 * Turns a device's wifi on or off. It checks that wifiSwitch is 0 or 1, finds the device's
 * connection through its mac, and sends an encrypted cfg message setting wifiswitch to "OFF" or
 * "ON". It then waits up to ten seconds on a MsgLock in the shared lock map for a reply handler to
 * fill in the device's answer, returning a timeout failure otherwise. The single instance's
 * synchronized process lets only one such request run at a time.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.task;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.MsgLock;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.ServerHandler;
import com.evlevio.all.smartgateway.zuwangx.util.AESUtil;
import com.evlevio.all.smartgateway.zuwangx.util.ParseUtil;
import com.evlevio.all.smartgateway.zuwangx.util.SocketUtil;

import java.io.DataOutputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

public class WifiSetStatusTask  {
	private static WifiSetStatusTask wifisetStatusconfig = new WifiSetStatusTask();
	/**
	 * The context argument is ignored; every call returns the same instance.
	 */
	public static WifiSetStatusTask getWifiSetStatusConfig(BundleContext context) {
		return wifisetStatusconfig;
	}

	public synchronized  JSONObject process(JSONObject jo)
	{
		LogUtil.log("setwifiConfig task start!");
		JSONObject obj = new JSONObject();
		DataOutputStream out = null;
		String ackJson = null;
 		try {
			String mac = jo.optString("mac");
			// optInt gives 0 when the key is missing or not a number, so {"mac":"x"} with no
			// wifiSwitch switches wifi off rather than being rejected.
			int wifiSwitch = jo.optInt("wifiSwitch");//0为关闭，1为打开

			if (wifiSwitch!=0&&wifiSwitch!=1) {
				obj.put("FailReason", "wifiSwitch must be 0 or 1");
				obj.put("Status", "1");
				return obj;
			}
			// An empty mac sends nothing and returns an object with no fields set.
			if (mac.length()>0) {
				String ipKey = Activator.secretKeyMap.get(mac);
				if(ipKey == null)
				{
					LogUtil.log("setwifiStatus ip is null ");
					obj.put("FailReason", "system error device is offline");
					obj.put("Status", "1");
					return obj;
				}
					
				Long sequence = Activator.seqs.get(ipKey);
				ServerHandler handler = Activator.handlermap.get(ipKey);
				// Unlike GetWifiTask, this does not check deviceMap; a missing handler, socket or
				// secret is reported as a lost connection.
				Socket so  =handler == null ? null : handler.getSocket();
				byte [] secret = handler == null ? null : handler.getSecret();
				
					
					if(so==null || secret == null)
					{
						obj.put("FailReason", " the connection of device is off ");
						obj.put("Status", "1");
						return obj;
					}
				if(sequence == null )
				{
					sequence = 1L;
				}
					// The message takes the shape
					// {"set":{"wifiswitch":{"status":"ON"}},"mac":...,"type":"cfg","sequence":n}.
					JSONObject objSet = new JSONObject();
					JSONObject objWifiswitchstatus = new JSONObject();
					JSONObject objWifiswitch = new JSONObject();
	
					// The check above ensures exactly one of these branches runs.
					if (wifiSwitch == 0) {
						objWifiswitchstatus.put("status", "OFF");
					} else if(wifiSwitch == 1)
					{
						objWifiswitchstatus.put("status", "ON");
					}
					objWifiswitch.put("wifiswitch", objWifiswitchstatus);
					// With 4 stored for this connection, 5 is sent; with nothing stored, 2.
					sequence++;
					objSet.put("set", objWifiswitch);
					objSet.put("mac",mac);				
					objSet.put("type","cfg");
					objSet.put("sequence", sequence);
					ackJson = ParseUtil.formatToString(objSet);

					byte[] result = AESUtil.encrypt(secret,
							ackJson);
					
					out = new DataOutputStream(so.getOutputStream());
					// The lock is registered before sending, keyed by this connection and sequence,
					// so even a very fast reply finds it.
					MsgLock lock = new MsgLock();
					Activator.getLockMap().put(Activator.lockKey(ipKey, sequence), lock);
					SocketUtil.send(out, result);
					// Saved only after a successful send.
					Activator.seqs.put(ipKey, sequence);	
					// Holding the lock's monitor lets wait run and lets a reply that arrived
					// before this point skip the wait.
					synchronized(lock)
					{
						try {
							if(lock.getObj() == null) lock.wait(10*1000);
						} catch (InterruptedException e) {
							LogUtil.log(Activator.TAG + e.getMessage());
						}
						finally{
							if(lock.getObj() == null )
							{
								obj.put("FailReason", "sent to device time out");
								obj.put("Status", "1");
								lock.setObj(obj);
							}
							// Removed whether a reply came or not, so the map keeps no entry for a
							// finished request.
							Activator.getLockMap().remove(Activator.lockKey(ipKey, sequence));
						}
					}
					return lock.getObj();
			}
		} catch (Exception e) {
			// Errors such as a failed socket write are returned as Status "1" with the exception
			// message.
			LogUtil.log(" setWifiStatus return obj error : "+e.getMessage());
			try {
				obj.put("FailReason", e.getMessage());
				obj.put("Status", "1");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return obj;

	}

	

}
