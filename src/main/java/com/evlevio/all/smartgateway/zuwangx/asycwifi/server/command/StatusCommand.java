/*
 * Handles a device's status reply by waking the thread that waits on the matching MsgLock. The
 * lock is keyed by ipKey and sequence and is removed from Activator's lock map. Before notifying,
 * getreturnObj reshapes the device status into the object handed to the waiter.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.MsgLock;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusCommand extends AbstractCommand {

	public StatusCommand(CommandBean bean) {
		super(bean);
	}

	@Override
	public CommandBean execute() {
		JSONObject obj= bean.getJsonObject();
		LogUtil.log("statusCommand get status: "+obj.toString());
		try{
			Long sequence=Long.valueOf(obj.getInt("sequence"));			 
			MsgLock lock = Activator.getLockMap().remove(Activator.lockKey(bean.getIpKey(), sequence));
			LogUtil.log("zuwangtag statusCommand sequence is"+sequence);
			// Without a lock no one is waiting, and the status is dropped.
			if(lock==null){
				LogUtil.log("zuwangtag statusCommand lock is null");
				return bean;
			}else{
				LogUtil.log("zuwangtag statusCommand lock is not null");
			}
			// notify must be called while holding the lock's monitor, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (lock) {
				JSONObject returnObj = getreturnObj(obj);
				lock.setObj(returnObj);
				lock.notify();
				LogUtil.log("statusCommand lock notify "+ returnObj.toString());
			}
			
		}catch(Exception e){
			// A missing or non-integer sequence ends up here before any lock is removed.
			LogUtil.log("zuwangtag statusCommand"+e.getMessage());
			
		}
		return bean;
	}
	
	/**
	 * Example: status {wifiswitch:{status:"ON"}, wifi:[{radio:{mode:"2g"},
	 * ap:[{ssid:"a",key:"k"},{ssid:"b",key:""}]}]} gives {Status:"0", wifiSwitch:"1", status:"0",
	 * infos:[{mode:"2g", ap:[{enable:"1",ssid:"a",pwd:"k"}]}]}. A missing status object returns an
	 * empty JSONObject with no Status field.
	 */
	public synchronized JSONObject  getreturnObj(JSONObject received){
		JSONObject returnObj = new JSONObject();
		JSONArray  infosArray =new JSONArray();
		try {
			JSONObject status=received.optJSONObject("status");
			if(status!=null){
			JSONObject wifiswitchObj =status.optJSONObject("wifiswitch");	
			// Any value other than exactly "ON" maps to "0". A missing wifiswitch object throws
			// and gives the failure reply.
			String wifiswitch=wifiswitchObj.optString("status").equals("ON")?"1":"0" ;
			LogUtil.log("statuscommand wifiswitch :"+wifiswitch); 
			// getJSONArray throws when wifi is absent, which also leads to the failure reply.
			JSONArray wifiStatusArr=status.getJSONArray("wifi");
			if(wifiStatusArr!=null){	
				for (int i = 0; i < wifiStatusArr.length(); i++) {
					JSONObject wifiStatusObj=wifiStatusArr.getJSONObject(i);
					String mode=wifiStatusObj.getJSONObject("radio").getString("mode");
						
					JSONObject returnWifiObj = new JSONObject();
					returnWifiObj.put("mode", mode);
					// A radio with a missing or empty ap array is listed with its mode only.
					JSONArray apArr=wifiStatusObj.optJSONArray("ap");
					if( apArr!=null&&apArr.length()>0){
						JSONArray returnApArr=new JSONArray();
						for (int j = 0; j < apArr.length(); j++) {
							JSONObject apObj=apArr.getJSONObject(j);
							String ssid=apObj.optString("ssid");
							String key=apObj.optString("key");
							// optString returns an empty string for a missing key, so access
							// points without a key are left out.
							if(key!=null&&key.length()>0){
								JSONObject returnApObj=new JSONObject();
								returnApObj.put("enable", wifiswitch);
								returnApObj.put("ssid", ssid);
								returnApObj.put("pwd", key);
								returnApArr.put(returnApObj);							
							}																
						}
						returnWifiObj.put("ap",returnApArr);						
					}
					infosArray.put(returnWifiObj);
				}
				returnObj.put("Status", "0");
				returnObj.put("infos",infosArray);
				returnObj.put("wifiSwitch", wifiswitch);
				returnObj.put("status", "0");
			}			
		}
			
		} catch (Exception e) {
			LogUtil.log("StatusCommand return getwifi error:"+e.getMessage());
			// A status without its wifiswitch or wifi part is a failure, not an empty success.
			returnObj = new JSONObject().put("Status", "1").put("FailReason", "device status error: " + e.getMessage());
		}
		return returnObj;
	}
	

}
