/*
 * Stores a 0/1 switch that keeps the 2.4G and 5G wifi status in step, and reports it back as JSON.
 * The static getter creates the shared ConfigFileUtil on its first call, so it must run before
 * process or readConfig. process validates the value, persists it, and clears
 * Activator.wifiStatusMap when the switch is turned on. readConfig returns the stored text with a
 * default of "0".
 */
package com.evlevio.all.smartgateway.zuwangx.netlocal.config;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * 首页wifi设置2.4g,5g状态一致
 */
public class WifiSetSameStatusConfig {

	private static WifiSetSameStatusConfig wifiSetSameStatusConfig= new WifiSetSameStatusConfig();

	private static ConfigFileUtil configFileUtil;
	
	public static WifiSetSameStatusConfig getWifiSetSameStatusConfig(BundleContext context){
		if(configFileUtil ==null){
			configFileUtil = new ConfigFileUtil(context,"sameStatusSwitch");	
		}
		return wifiSetSameStatusConfig;
	}
	
	/**
	 * Saves the SameStatusSwitch value and builds the reply.
	 * 
	 * @param msg
	 * @return
	 */
	public synchronized JSONObject process(JSONObject msg) {
		
		JSONObject obj = new JSONObject();
		try {
			// optInt yields 0 when the key is missing or not numeric, so such a request saves "0"
			// instead of being rejected.
			int sameStatusSwitch = msg.optInt("SameStatusSwitch");
			if (sameStatusSwitch == 0 || sameStatusSwitch == 1) {
//				wifiset配置写入文件
				boolean success = configFileUtil.saveConfig(sameStatusSwitch+"");
				if(success){
					if(sameStatusSwitch == 1){
						// The map is replaced only after a successful save of 1. Code still
						// holding the old map reference keeps the old entries.
						Activator.wifiStatusMap=new ConcurrentHashMap<String, JSONObject>();
					}
					obj.put("Status", "0");
				}else{
					obj.put("FailReason", "Save to file fail");
					obj.put("Status", "1");
				}
				
			}else{
				obj.put("FailReason", "the sameWiFiSwitch value " + sameStatusSwitch + "is not expected");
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
			// An empty or missing stored value is reported as "0", the off state.
			if(value == null || value.length() <=0){
				value = "0";
			}
			obj.put("SameStatusSwitch", value);
			obj.put("Status", "0");
		} catch (Exception e) {
			LogUtil.log("zuwangtag"+e.toString());
			try {
				obj.put("Description", e.getMessage());
				obj.put("SameStatusSwitch", "0");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return obj;
	}
}
