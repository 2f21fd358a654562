/*
 * Stores a 0/1 switch that keeps the 2.4G and 5G wifi settings the same, and reports it back as
 * JSON. The static getter creates the shared ConfigFileUtil on its first call, so it must precede
 * process and readConfig. process accepts only 0 or 1, saves it, and resets Activator.wifiInfoMap
 * when the switch is turned on. readConfig returns the stored value, defaulting to "1" when
 * nothing is stored.
 */
package com.evlevio.all.smartgateway.zuwangx.netlocal.config;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * 首页wifi设置2.4g,5g一致
 */
public class WifiSetSameWifiConfig {

	private static WifiSetSameWifiConfig wifisetsamewificonfig = new WifiSetSameWifiConfig();

	private static ConfigFileUtil configFileUtil;

	public static WifiSetSameWifiConfig getWifiSetSameWifiConfig(
			BundleContext context) {
		if (configFileUtil == null) {
			configFileUtil = new ConfigFileUtil(context, "sameWiFiSwitch");
		}
		return wifisetsamewificonfig;
	}

	/**
	 * Saves the SameWiFiSwitch value and builds the reply.
	 * 
	 * @param msg
	 * @return
	 */
	public synchronized JSONObject process(JSONObject msg) {
		JSONObject obj = new JSONObject();
		try {
			// A missing or non-numeric SameWiFiSwitch reads as 0 through optInt and is saved as
			// off.
			int sameWiFiSwitch = msg.optInt("SameWiFiSwitch");
			if (sameWiFiSwitch == 0 || sameWiFiSwitch == 1) {
//				wifiset配置写入文件
				boolean success = configFileUtil.saveConfig(sameWiFiSwitch+"");
				if(success){
					if(sameWiFiSwitch == 1){
						// A fresh empty map replaces the shared one, but only after 1 is saved
						// successfully.
						Activator.wifiInfoMap=new ConcurrentHashMap<String, JSONObject>();
					}
					obj.put("Status", "0");
				}else{
					obj.put("FailReason", "Save to file fail");
					obj.put("Status", "1");
				}
				
			}else{
				obj.put("FailReason", "the sameWiFiSwitch value " + sameWiFiSwitch + "is not expected");
				obj.put("Status", "1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				obj.put("FailReason", "JSONException");
				obj.put("Status", "1");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} 
		return obj;
	}
	
	public synchronized JSONObject readConfig(){
		JSONObject obj = new JSONObject();
		try {
			String value = configFileUtil.readConfig();
			// Unlike the status switch, this default is "1", so an unset file reports the feature
			// as on.
			if(value == null || value.length() <=0){
				value = "1";
			}
			obj.put("SameWiFiSwitch", value);
			obj.put("Status", "0");
		} catch (Exception e) {
			LogUtil.log("zuwangtag"+e.toString());
			try {
				obj.put("Description", e.getMessage());
				obj.put("SameWiFiSwitch", "1");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return obj;
	}
}
