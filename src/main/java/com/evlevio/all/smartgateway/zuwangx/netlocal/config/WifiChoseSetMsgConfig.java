/*
 * Lists the four ForceWifi modes that the ForceWifi config handler accepts.
 */
package com.evlevio.all.smartgateway.zuwangx.netlocal.config;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

public class WifiChoseSetMsgConfig {

	/**
	 * One shared instance. The ConfigFileUtil it writes through is a static field that the getter
	 * sets on its first call only, so getWifiChoseSetMsgConfig must run before process.
	 */
	private static WifiChoseSetMsgConfig wifichosesetmsgconfig= new WifiChoseSetMsgConfig();

	private static ConfigFileUtil configFileUtil;
	
	/**
	 * The context is used only on the first call. Later calls return the same instance and ignore
	 * their context.
	 */
	public static WifiChoseSetMsgConfig getWifiChoseSetMsgConfig(BundleContext context){
		if(configFileUtil ==null){
			configFileUtil = new ConfigFileUtil(context,"forcewifi");	
		}
		return wifichosesetmsgconfig;
	}
	
	/**
	 * Saves the requested ForceWifi mode and builds the reply.
	 * 
	 * @param msg
	 * @return
	 */
	public synchronized JSONObject process(JSONObject msg) {
		JSONObject obj = new JSONObject();
		try {
			String CmdType = msg.optString("CmdType");
			String SequenceId = msg.optString("SequenceId");
			String ForceWifi = msg.optString("ForceWifi");
			// Stays null unless ForceWifi exactly matches one of the four enum names, case
			// included. A missing key gives an empty string from optString and so also falls to
			// the unknown-value branch.
			ForceWifiEnum forceWifiEnum=null;
			if(ForceWifi.equals("force2_4G")){
				forceWifiEnum = ForceWifiEnum.force2_4G;
			}else if(ForceWifi.equals("force5G")) {
				forceWifiEnum = ForceWifiEnum.force5G;
			}else if(ForceWifi.equals("both")){
				forceWifiEnum = ForceWifiEnum.both;
			}else if(ForceWifi.equals("neither")){
				forceWifiEnum = ForceWifiEnum.neither;
			}
			if(forceWifiEnum!=null){
				// Concatenating the enum with an empty string stores its name. For example,
				// "force5G" is saved as "force5G", the same text the request carried.
				boolean success = configFileUtil.saveConfig(forceWifiEnum+"");
				if(success){
					obj.put("Status", "0");
					obj.put("Description", "Success");
				}else{
					obj.put("Description", "Save to file fail");
					obj.put("Status", "1");
				}
			}else{
				obj.put("Description", "Unknown ForceWifi value " + ForceWifi);
				obj.put("Status", "1");
			}
			// CmdType and SequenceId are echoed only on this path. A reply built in the
			// JSONException branch lacks them.
			obj.put("CmdType", CmdType);
			obj.put("SequenceId", SequenceId);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				obj.put("Description", "JSONException");
				obj.put("Status", "1");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} 
		return obj;
	}
	
	// this is the test
	public String SetMsgProcessTest(String request){
		return null;
	}
}
