/*
 * Dispatches a JSON command string by its CmdType to the matching handler and returns that
 * handler's JSON reply as a string. CmdType and SequenceId from the request are echoed into the
 * reply. Unknown types, missing fields and unparsable input give Status "1" with a Description
 * instead of an exception.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.msg;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.task.GetWifiTask;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.task.WifiSetStatusTask;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.task.WifiSetWifiTask;
import com.evlevio.all.smartgateway.zuwangx.netlocal.MyLocalUtil;
import com.evlevio.all.smartgateway.zuwangx.netlocal.config.WifiChoseSetMsgConfig;
import com.evlevio.all.smartgateway.zuwangx.netlocal.config.WifiSetSameStatusConfig;
import com.evlevio.all.smartgateway.zuwangx.netlocal.config.WifiSetSameWifiConfig;
import com.evlevio.smartgateway.mangement.AbsSetMsgConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

public class CommonSetMsgConfig extends AbsSetMsgConfig{
    /**
     * Passed on to the factory methods of the handlers.
     */
    BundleContext context;
 
  public CommonSetMsgConfig(BundleContext context) 
  {
 		super(context);
 		this.context=context;
 	}
   /**
    * Always returns a string; JSON errors are caught and reported in the reply.
    */
   public String SetMsgProcess(String msg) 
   {
 		LogUtil.log("zuwangtag SetMsgProcess : " +msg );
 		JSONObject obj = new JSONObject();
	try {
 		JSONObject receive = new JSONObject(msg);
		// optString yields "" for a missing key, so the length checks below do the rejecting; for
		// example {"CmdType":"GetWifi"} with no SequenceId returns "CmdType empty or SequenceId
		// empty".
		String CmdType = receive.optString("CmdType");
		String SequenceId = receive.optString("SequenceId");

		if (CmdType != null && CmdType.length() > 0 && SequenceId.length() > 0) {
			if (CmdType.equals("WiFiForceEnable")) {
				obj = WifiChoseSetMsgConfig.getWifiChoseSetMsgConfig(context).process(receive);
			} else if (CmdType.equals("GetDeviceList")) {
				obj = MyLocalUtil.getOnlineDevices(receive);
			} else if (CmdType.equals("GetSameStatus")) {
				obj = WifiSetSameStatusConfig.getWifiSetSameStatusConfig(context)
	.readConfig();
			} else if (CmdType.equals("GetSameWifi")) {
				obj = WifiSetSameWifiConfig.getWifiSetSameWifiConfig(context)
	.readConfig();
			} else if (CmdType.equals("SetSameStatus")) {
				obj = WifiSetSameStatusConfig.getWifiSetSameStatusConfig(context)
	.process(receive);
			} else if (CmdType.equals("SetSameWifi")) {
				obj = WifiSetSameWifiConfig.getWifiSetSameWifiConfig(context)
	.process(receive);
			} else if (CmdType.equals("SetWifiConfig")) {// 设置wifi配置
				obj = WifiSetWifiTask.getWifiSetWifiConfig(context).process(receive);
			} else if (CmdType.equals("SetWifiStatus")) {// 设置wifi开关状态
				obj = WifiSetStatusTask.getWifiSetStatusConfig(context)
	.process(receive);
			} else if (CmdType.equals("GetWifi")) {// 获取wifi信息
				obj = GetWifiTask.getGetWifiTask().process(receive);
			} else {// 不支持的cmdtype
				obj.put("Description", "Unsupport CmdType " + CmdType);
				obj.put("Status", "1");
			}
			// Written after the handler returns, so these two fields replace any values the
			// handler set.
			obj.put("CmdType", CmdType);
			obj.put("SequenceId", SequenceId);
		} else {
			obj.put("Description", "CmdType empty or SequenceId empty");
			obj.put("Status", "1");
		}
	} catch (JSONException e) {
		e.printStackTrace();
		try {
			obj.put("Description", "JSONException");
			obj.put("Status", "1");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
    return obj.toString();
 	}
}
