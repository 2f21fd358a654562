/*
 * Sends a Wi-Fi configuration request to one connected device and waits for its answer. process
 * checks the "infos" fields and finds the device's connection key from its mac in
 * Activator.secretKeyMap. That key indexes the sequence counter, the connection handler and the
 * reply lock. The method builds a "cfg" message with a "status" list of radios and a "set" list of
 * radio and access-point entries for the chosen mode. It then encrypts the message with the
 * handler's secret, sends it on the handler's socket and blocks until a reply handler fills the
 * MsgLock or the wait times out. Failures come back as an object with "Status" "1" and a
 * "FailReason".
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

public class WifiSetWifiTask {
	
	/**
	 * The single shared instance is created when the class loads; because process is synchronized
	 * on it, only one set-Wi-Fi request runs at a time.
	 */
	private static WifiSetWifiTask wifisetwificonfig = new WifiSetWifiTask();
	
	/**
	 * The context argument is not used; every call returns the same instance.
	 */
	public static WifiSetWifiTask getWifiSetWifiConfig(BundleContext context) {
	  return wifisetwificonfig;
	}

public synchronized JSONObject process(JSONObject msg) {
  LogUtil.log("setwifiConfig task start!");
 
  JSONObject obj = new JSONObject();
  JSONObject wifiinfo = new JSONObject();
  DataOutputStream out = null;
  String ackJson = null;
    try {
		JSONObject infos = msg.optJSONObject("infos");
		// optJSONObject gives null when "infos" is absent or is not an object, and an empty object
		// is refused as well.
		if (infos == null || infos.length() <= 0) {
			obj.put("FailReason", "Unknown infos value " + infos);
			obj.put("Status", "1");
			return obj;
		}
		String mac = infos.optString("mac");
		// The mac maps to a connection key, and that key, not the mac, indexes the sequence,
		// handler and lock maps below.
		String ipKey = Activator.secretKeyMap.get(mac);
		if (ipKey == null) {
			LogUtil.log("setwifiConfig ipKey is null ");
			obj.put("FailReason", "system error get device is null by mac");
			obj.put("Status", "1");
			return obj;
		}

		String mode = infos.optString("mode");
		int apidx = infos.optInt("apidx");
		String pwd = infos.optString("pwd");
		String ssid = infos.optString("ssid");

		// "2.4G" and "5G" are matched in any letter case, but "both" only in lower case; for
		// example "5g" passes and "BOTH" is refused.
		if (!(mode.toUpperCase().equals("2.4G") || mode.toUpperCase().equals("5G") || mode
				.equals("both"))) {
			obj.put("FailReason", "system error mode must be 2.4G or 5G");
			obj.put("Status", "1");
			return obj;
		}
		// optString never returns null here, so the length test is the real check: 7 characters
		// are refused and 8 are accepted.
		if (pwd == null || pwd.length() < 8) {
			obj.put("FailReason", "system error pwd's length must be more than 8");
			obj.put("Status", "1");
			return obj;
		}

		// A connection that has never been sent to has no sequence; it starts at 1, so its first
		// message carries 2.
		Long sequence = Activator.seqs.get(ipKey);
		ServerHandler handler = Activator.handlermap.get(ipKey);
		if (handler == null) {
			obj.put("FailReason", " the connection of device is off ");
			obj.put("Status", "1");
			return obj;
		}
		Socket so = handler.getSocket();
		byte[] secret = handler.getSecret();

		// An empty mac returns the still-empty obj, with no Status field.
		if (mac.length() <= 0) {
			return obj;
		}
		if (sequence == null) {
			sequence = 1L;
		}

		JSONObject objstatus = new JSONObject();
		JSONObject objset = new JSONObject();
		JSONArray arraywifiStatus = new JSONArray();
		JSONArray arraywifiSet = new JSONArray();

		LogUtil.log("get wifi config mode is " + mode);

		// A single-band mode gives one radio in "status" and one "set" entry, on channel 0, with
		// WPA2-PSK and AES and the given ssid.
		if (mode.toUpperCase().equals("2.4G")) {
			LogUtil.log("mode  is equel 2.4g " + mode.equals("2.4g"));
			JSONObject objRadio = new JSONObject();
			JSONObject objMode = new JSONObject();
			objMode.put("channel", 0);
			objMode.put("mode", "2.4G");
			objRadio.put("radio", objMode);
			// put at index 0 on an empty array has the same effect as appending.
			arraywifiStatus.put(0, objRadio);

			JSONObject objap = new JSONObject();
			JSONObject obwifi = new JSONObject();
			JSONArray apArray = new JSONArray();
			JSONObject apInfo = new JSONObject();
			apInfo.put("apidx", apidx);
			apInfo.put("key", pwd);
			apInfo.put("auth", "wpa2psk");
			apInfo.put("encrypt", "aes");
			apInfo.put("ssid", ssid);
			apArray.put(apInfo);
			objap.put("ap", apArray);

			obwifi.put("radio", objMode);
			obwifi.put("ap", apArray);

			arraywifiSet.put(obwifi);

		} else if (mode.toUpperCase().equals("5G")) {
			JSONObject objRadio = new JSONObject();
			JSONObject objMode = new JSONObject();

			objMode.put("channel", 0);
			objMode.put("mode", "5G");

			objRadio.put("radio", objMode);
			arraywifiStatus.put(0, objRadio);

			JSONObject objap = new JSONObject();
			JSONArray apArray = new JSONArray();

			JSONObject obwifi = new JSONObject();
			JSONObject apInfo = new JSONObject();

			apInfo.put("apidx", apidx);
			apInfo.put("key", pwd);
			apInfo.put("auth", "wpa2psk");
			apInfo.put("encrypt", "aes");
			apInfo.put("ssid", ssid);

			apArray.put(apInfo);

			objap.put("ap", apArray);

			obwifi.put("radio", objMode);
			obwifi.put("ap", apArray);
			arraywifiSet.put(obwifi);
		} else if (mode.equals("both")) {
			// radio1
			JSONObject objRadio = new JSONObject();
			// Both bands share apidx and password; the 2.4G radio keeps the ssid as given and the
			// 5G radio gets a suffix, so "home" becomes "home_5G".
			JSONObject objMode = new JSONObject();

			objMode.put("channel", 0);
			objMode.put("mode", "2.4G");

			objRadio.put("radio", objMode);

			// radio2
			JSONObject objMode2 = new JSONObject();
			JSONObject objRadio2 = new JSONObject();

			objMode2.put("channel", 0);
			objMode2.put("mode", "5G");

			objRadio2.put("radio", objMode2);

			arraywifiStatus.put(objRadio);
			arraywifiStatus.put(objRadio2);

			// set config
			JSONObject objap = new JSONObject();
			JSONObject obwifi = new JSONObject();
			JSONArray apArray = new JSONArray();
			JSONObject apInfo = new JSONObject();
			apInfo.put("apidx", apidx);
			apInfo.put("key", pwd);
			apInfo.put("auth", "wpa2psk");
			apInfo.put("encrypt", "aes");
			apInfo.put("ssid", ssid);
			apArray.put(apInfo);

			objap.put("ap", apArray);

			obwifi.put("radio", objMode);
			obwifi.put("ap", apArray);
			arraywifiSet.put(obwifi);

			JSONObject objap2 = new JSONObject();
			JSONObject obwifi2 = new JSONObject();
			JSONArray apArray2 = new JSONArray();
			JSONObject apInfo2 = new JSONObject();
			apInfo2.put("apidx", apidx);
			apInfo2.put("key", pwd);
			apInfo2.put("auth", "wpa2psk");
			apInfo2.put("encrypt", "aes");
			apInfo2.put("ssid", ssid+"_5G");
			apArray2.put(apInfo2);
			objap2.put("ap", apArray2);

			obwifi2.put("radio", objMode2);
			obwifi2.put("ap", apArray2);

			arraywifiSet.put(obwifi2);

		}

		// The counter goes up before sending, for example from 5 to 6, and the new value is stored
		// back only after the send succeeds.
		sequence = sequence + 1;
		objstatus.put("wifi", arraywifiStatus);
		objset.put("wifi", arraywifiSet);
		wifiinfo.put("status", objstatus);
		wifiinfo.put("set", objset);
		wifiinfo.put("mac", mac);
		wifiinfo.put("type", "cfg");
		wifiinfo.put("sequence", sequence);

		// The JSON text is encrypted with this connection's own secret before it is written to the
		// socket.
		ackJson = ParseUtil.formatToString(wifiinfo);
		byte[] result = AESUtil.encrypt(secret, ackJson);
		out = new DataOutputStream(so.getOutputStream());
		MsgLock lock = new MsgLock();
		// The lock is registered before sending, keyed by this connection and sequence, so even a
		// reply that comes at once finds its waiter.
		Activator.getLockMap().put(Activator.lockKey(ipKey, sequence), lock);
		SocketUtil.send(out, result);

		// If send throws, this line is skipped, so the stored sequence stays at its old value.
		Activator.seqs.put(ipKey, sequence);
		synchronized (lock) {
			try {
				// Waits up to 10 seconds unless the reply has come already; the reply handler sets
				// the result on the lock and notifies.
				if (lock.getObj() == null) lock.wait(10000L);
			} catch (InterruptedException e) {
				LogUtil.log("zuwangtag" + e.getMessage());
			}finally {
			  // With no reply after the wait, or after an interrupt, the timeout object becomes
			  // the result; the lock is removed from the map in every case.
			  if(lock.getObj() == null){
			    obj.put("FailReason", "sent to device time out");
			    obj.put("Status", "1");
			    lock.setObj(obj);
			  }
			  Activator.getLockMap().remove(Activator.lockKey(ipKey, sequence));
			}
		}
		// The result is either the object the reply handler set or the timeout object set above.
		return lock.getObj();
	} catch (Exception e1) {

		// Any exception, including JSON or socket failures, ends up here, and its message becomes
		// the FailReason.
		LogUtil.log(" setWifiConfig return obj error : " + e1.getMessage());
		try {
			obj.put("FailReason", e1.getMessage());
			obj.put("Status", "1");
		} catch (JSONException e) {

			e.printStackTrace();
		}
	
	} 
	
	 return obj;
  }
}
