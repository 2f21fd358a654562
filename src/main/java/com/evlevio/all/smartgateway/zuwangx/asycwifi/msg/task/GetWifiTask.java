/*
 * Asks one device, named by mac, for its wifi and wifiswitch values. It builds a get_status
 * request, encrypts it with the connection's AES secret and writes it to that connection's socket.
 * It then blocks for up to ten seconds on a MsgLock registered in the shared lock map, where a
 * reply handler puts the device's answer. The answer, or a failure object on timeout, is returned.
 * One shared instance with a synchronized process means requests run one at a time.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.task;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.MsgLock;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.DeviceBean;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.ServerHandler;
import com.evlevio.all.smartgateway.zuwangx.util.AESUtil;
import com.evlevio.all.smartgateway.zuwangx.util.ParseUtil;
import com.evlevio.all.smartgateway.zuwangx.util.SocketUtil;

import java.io.DataOutputStream;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWifiTask
{
	/**
	 * Every caller gets this instance, so concurrent GetWifi commands queue up behind each other,
	 * each possibly waiting up to ten seconds.
	 */
	private static GetWifiTask getWifiTask = new GetWifiTask();
	public static GetWifiTask getGetWifiTask()
	{
		return getWifiTask;
	}
	public  synchronized JSONObject process(JSONObject jo)
	{
		JSONObject obj = new JSONObject();
		DataOutputStream out = null;
    	JSONObject status = new JSONObject();
		String ackJson = null;		
		try {
			String mac = jo.optString("mac");
			DeviceBean deviceBean = Activator.deviceMap.get(mac);
			// The device must be known in deviceMap, and then secretKeyMap must map its mac to a
			// connection key.
			if(null == deviceBean){
				LogUtil.log("getWifiInfo deviceBean is null ");
				obj.put("FailReason", "the connection of device is off");
				obj.put("Status", "1");
				return obj;
			}
			// An empty mac skips the request and falls through to return an object with no fields
			// set.
			if (mac.length()>0) {
				String ipKey = Activator.secretKeyMap.get(mac);
				if(ipKey == null)
				{
					LogUtil.log("setwifiStatus ip is null ");
					obj.put("FailReason", "the connection of device is off");
					obj.put("Status", "1");
					return obj;
				}
				
				// With 5 stored, the request goes out as 6; with nothing stored, it starts from 1
				// and sends 2.
				Long sequence = Activator.seqs.get(ipKey);
				if(sequence == null )
				{
					sequence = 1L;
				}
				sequence++;
				status.put("mac", mac);
				status.put("type", "get_status");
	    		    
					JSONObject wifiObj = new JSONObject();
					JSONObject wifiswitchObj = new JSONObject();
					JSONObject ledSwitchObj = new JSONObject();
					JSONObject wifiTimerObj = new JSONObject();
					
					wifiObj.put("name", "wifi");
					wifiswitchObj.put("name", "wifiswitch");
					ledSwitchObj.put("name", "ledswitch");
					wifiTimerObj.put("name", "wifitimer");

					JSONArray getArray = new JSONArray();
					getArray.put(wifiObj);
					getArray.put(wifiswitchObj);
	    		    
				status.put("get", getArray);
									
				status.put("sequence", sequence);
				ackJson = ParseUtil.formatToString(status);
				LogUtil.log("getwifi send req :" + ackJson);
				LogUtil.log("getwifi : " + ackJson);
				ServerHandler handler = null;
				Socket so  = null;

				try {	
					handler =   Activator.handlermap.get(ipKey);	
				}
				catch(Exception e )
				{
					LogUtil.log("zuwangtaghandler is null");
				}
				if(handler == null)
				{
					obj.put("FailReason", "the connection of device is off");
					obj.put("Status", "1");
					return obj;
				}
				// The handler supplies both the socket to write to and the secret used to encrypt.
				so = handler.getSocket();
				byte [] secret = handler.getSecret();	
				out = new DataOutputStream(so.getOutputStream());
				byte[] result = AESUtil.encrypt(secret,
							ackJson);
				MsgLock lock = new MsgLock();
				LogUtil.log("getwifi seq :"+sequence);
				// The lock is registered before sending, keyed by this connection and sequence, so
				// even a reply that comes at once finds its waiter.
				Activator.getLockMap().put(Activator.lockKey(ipKey, sequence), lock);
				SocketUtil.send(out, result);
				// Stored only after the send succeeds, so a failed send leaves the old number to
				// be used again.
				Activator.seqs.put(ipKey, sequence);
					
				// wait needs the lock's monitor; checking getObj under it skips waiting when the
				// reply came between the send and here.
				synchronized(lock)
				{
					try {
						// Waits at most ten seconds unless the reply has come already; a reply
						// handler sets the result and notifies.
						if(lock.getObj() == null) lock.wait(10*1000);
					} catch (InterruptedException e) {
						LogUtil.log(Activator.TAG + e.getMessage());
					}
					finally{
						// On timeout or interruption a failure object becomes the result, and the
						// map entry is removed in every case so finished requests leave no waiter
						// behind.
						if(lock.getObj() == null )
						{
							obj.put("FailReason", "sent to device time out");
							obj.put("Status", "1");
							lock.setObj(obj);
						}
						Activator.getLockMap().remove(Activator.lockKey(ipKey, sequence));
					}
				}
				LogUtil.log("getwifi return obj : " + lock.getObj());
				return lock.getObj();
			}
		} catch (Exception e) {
			LogUtil.log(" GetWifiTask getwifi return obj error : "+e.getMessage());
			try {
				obj.put("FailReason", e.getMessage());
				obj.put("Status", "1");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		LogUtil.log("getwifi return obj : " + obj);
		return obj;
		
	}

	

}
