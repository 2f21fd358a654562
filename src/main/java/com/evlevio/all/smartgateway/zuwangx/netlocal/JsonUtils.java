/*
 * Builds JSON request strings for a home gateway as plain strings, and logs any JSON error rather
 * than throwing it. getJsonInfo picks a command by enum constant and fills its fields from four
 * shared static values. Callers must set those values with a setStrValue overload just before
 * asking for the message. Messages from getJsonInfo and getJsonInfoGetWifiInfo start from
 * getDataParam, so each carries the same SequenceId. getTcpInfo and getJsonLoginInfo build their
 * objects directly and have no SequenceId.
 */
package com.evlevio.all.smartgateway.zuwangx.netlocal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	/**
	 * Selects the command that getJsonInfo builds; for each handled constant the CmdType written
	 * equals the constant's name.
	 */
	public enum JsonType {
		SET_ATTACH_DEVICE_RIGHT,
		GET_SN_INFO,
		QUERY_WAN_REALRATE,
		HTTP_DOWNLOAD_REQUEST,
		SET_HTTP_CFG,
		CHECK_PASSWD_PARAM,
		GET_SERVICE,
		SET_ATTACH_DEVICE_NAME,
		SET_ATTACH_DEVICE_BANDWIDTH,
		GET_ATTACH_DEVICE_BANDWIDTH,
		QUERY_ATTACH_DEVICE_REALRATE,
		SET_HG_DEV_NAME,
		GET_LAN_NET_INFO,
		QUERY_REALRATE,
		SYSTEST,
		SET_HG_WIFI_TIMER_EX,
		GET_SLEEP_STATUS,
		GET_ATTACH_DEVICE_RIGHT,
		GET_WLAN_ATTACH_INFO,
		GET_TIME_DURATION,
		GET_HG_WIFI_TIMER_EX,
		GET_WIFI_INFO,
		SET_SLEEP_STATUS,
		SET_NFC,
		QUERY_SYSTEM_INFO,
		QUERY_CPU_INFO,
		QUERY_MEM_INFO,
		SET_LED_STATUS,
		SET_WLAN_SSID_ENABLE,
		SET_WLAN_SSID_DISABLE,
		SET_HG_WIFI_TIMER,
		HG_COMMAND_REBOOT,
		GET_HG_LOID,
		GET_WLAN_INTF_INFO,
		DEVICE_SPEED,
		TCP_SYSTEM_INFO,
		TCP_USER_PWD_INFO,
		REGISTER,
		REGISTER_GETSTAT
		
	}

	/**
	 * Command arguments shared by all callers and consumed by getTcpInfo and getJsonInfo; they
	 * keep their last assigned values until overwritten.
	 */
	private static String firstValue,secondValue,thirdValue,fourthValue;
	
	/**
	 * Wraps firstValue as Parameter under fixed RPCMethod, ID, Plugin_Name and empty Version
	 * fields; it returns null only if building the object throws.
	 */
	public static String getTcpInfo() {

		String jsonInfo = null;

		try {

			JSONObject dataParam = new JSONObject();	

			dataParam.put("RPCMethod", "Post1");

			dataParam.put("ID", 0);

			dataParam.put("Plugin_Name", "Plugin_ID");

			dataParam.put("Version", "");

			dataParam.put("Parameter", firstValue);

			jsonInfo = dataParam.toString();

		} catch (Exception e) {

			e.printStackTrace();

		}

 

		return jsonInfo;

	} 
	
	/**
	 * Builds a GET_WIFI_INFO request for a chosen SSID index, e.g. index 2 gives SSIDIndex "2" as
	 * a string, where getJsonInfo always sends "1".
	 */
	public static String getJsonInfoGetWifiInfo(int index) {
	
		JSONObject dataParam = getDataParam();
		
		try {

			dataParam.put("CmdType", "GET_WIFI_INFO");

			dataParam.put("SSIDIndex", ""+index);

		} catch (JSONException e) {

			e.printStackTrace();

		}
	
		return dataParam.toString();
		
	}

	/**
	 * Common base for command messages; the SequenceId is derived from a constant, so it is
	 * identical on every call.
	 */
	private static JSONObject getDataParam() {
		JSONObject dataParam = new JSONObject();
		try {

			dataParam.put("SequenceId", toHexString("834fc"));

		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		return dataParam;
	}
	
	/**
	 * Returns the serialized command, or null for TCP_SYSTEM_INFO, TCP_USER_PWD_INFO, any
	 * unhandled constant, or a JSONException. For example, setStrValue("m", "1", "0") followed by
	 * SET_ATTACH_DEVICE_RIGHT yields MAC "m", InternetAccessRight "1" and StorageAccessRight "0"
	 * beside CmdType and SequenceId.
	 */
	public static String getJsonInfo(JsonType jsonType) {

		String jsonInfo = null;

		try {
			
			JSONObject dataParam = getDataParam();
			
			switch (jsonType) {
			case SET_ATTACH_DEVICE_RIGHT:

				dataParam.put("CmdType", "SET_ATTACH_DEVICE_RIGHT");

				dataParam.put("MAC", firstValue);

				dataParam.put("InternetAccessRight", secondValue);
				
				dataParam.put("StorageAccessRight", thirdValue);

				break;
			case GET_SN_INFO:

				dataParam.put("CmdType", "GET_SN_INFO");

				break;

			case QUERY_WAN_REALRATE:

				dataParam.put("CmdType", "QUERY_WAN_REALRATE");
				
				dataParam.put("USER", firstValue);
				
				dataParam.put("PASSWORD", secondValue);

				break;

			case HTTP_DOWNLOAD_REQUEST:

				dataParam.put("CmdType", "HTTP_DOWNLOAD_REQUEST");
				
				dataParam.put("Method", firstValue);
				
				dataParam.put("Time", secondValue);
				
				dataParam.put("USER", thirdValue);
				
				dataParam.put("PASSWORD", fourthValue);
				
				break;
			case SET_HTTP_CFG:
				
				dataParam.put("CmdType", "SET_HTTP_CFG");
				
				dataParam.put("URL", firstValue);
				
				dataParam.put("USER", secondValue);
				
				dataParam.put("PASSWORD", thirdValue);
				
				break;
			case CHECK_PASSWD_PARAM:
				
				dataParam.put("CmdType", "CHECK_PASSWD_PARAM");
				
				dataParam.put("PassWD", firstValue);
				
				break;
			case GET_SERVICE:
				
				dataParam.put("CmdType", "GET_SERVICE");
				break;
			case SET_ATTACH_DEVICE_NAME:
				
				dataParam.put("CmdType", "SET_ATTACH_DEVICE_NAME");
				
				dataParam.put("MAC", firstValue);
				
				dataParam.put("DevName", secondValue);
				
				break;
			case SET_ATTACH_DEVICE_BANDWIDTH:
				
				dataParam.put("CmdType", "SET_ATTACH_DEVICE_BANDWIDTH");
				
				dataParam.put("MAC", firstValue);
				
				dataParam.put("UsBandwidth", secondValue);
				
				dataParam.put("DsBandwidth", thirdValue);
				
				break;
			case GET_ATTACH_DEVICE_BANDWIDTH:
				
				dataParam.put("CmdType", "GET_ATTACH_DEVICE_BANDWIDTH");
				
				dataParam.put("MAC", firstValue);
				
				break;
			case QUERY_ATTACH_DEVICE_REALRATE:
				
				dataParam.put("CmdType", "QUERY_ATTACH_DEVICE_REALRATE");
				
				dataParam.put("MAC", firstValue);
				
				break;
			case SET_HG_DEV_NAME:
				
				dataParam.put("CmdType", "SET_HG_DEV_NAME");
				
				dataParam.put("DevName", firstValue);
				
				break;
			case GET_LAN_NET_INFO:
				
				dataParam.put("CmdType", "GET_LAN_NET_INFO");
				
				// This command ignores the shared values and always sends guest credentials.
				dataParam.put("USER", "guest");
				
				dataParam.put("PASSWORD", "guest");
				
				break;
			case QUERY_REALRATE:
				
				dataParam.put("CmdType", "QUERY_REALRATE");
				
				break;
			case SYSTEST:
				
				dataParam.put("CmdType", "SYSTEST");
				
				break;
			case SET_HG_WIFI_TIMER_EX:
				
				// Lists the weekdays "1" through "7" so the single timer entry covers the whole
				// week; only Enable comes from firstValue.
				JSONArray daywifi = new JSONArray();
				
				daywifi.put("1"); 
				daywifi.put("2"); 
				daywifi.put("3"); 
				daywifi.put("4"); 
				daywifi.put("5"); 
				daywifi.put("6"); 
				daywifi.put("7"); 
				
				JSONObject weekdaywifi = new JSONObject(); 
				
				weekdaywifi.put("Weekday", daywifi);
				
				weekdaywifi.put("Time", "");
				
				weekdaywifi.put("Active", "1");
				
				weekdaywifi.put("Enable", firstValue);

				JSONArray SLEEPTimerwifi = new JSONArray(); 
				
				SLEEPTimerwifi.put(weekdaywifi); 
				
				dataParam.put("Action", "0");
				
				dataParam.put("CmdType", "SET_HG_WIFI_TIMER_EX");
				
				dataParam.put("WifiTimer", SLEEPTimerwifi);
				
				break;
			case GET_SLEEP_STATUS:
				
				dataParam.put("CmdType", "GET_SLEEP_STATUS");
				
				break;
			case GET_ATTACH_DEVICE_RIGHT:
				
				dataParam.put("CmdType", "GET_ATTACH_DEVICE_RIGHT");
				
				break;
			case GET_WLAN_ATTACH_INFO:
				
				dataParam.put("CmdType", "GET_WLAN_ATTACH_INFO");
				
				break;
			case GET_TIME_DURATION:
				
				dataParam.put("CmdType", "GET_TIME_DURATION");
				
				break;
			case GET_HG_WIFI_TIMER_EX:
				
				dataParam.put("CmdType", "GET_HG_WIFI_TIMER_EX");
				
				break;
			case GET_WIFI_INFO:
				
				dataParam.put("CmdType", "GET_WIFI_INFO");
				
				dataParam.put("SSIDIndex", "1");
				
				break;
			case SET_SLEEP_STATUS:
				
				// Same timer layout as SET_HG_WIFI_TIMER_EX but with an empty Weekday array, under
				// the SLEEPTimer key.
				JSONArray daysleep = new JSONArray(); 
				
				JSONObject weekdaysleep = new JSONObject(); 
				
				weekdaysleep.put("Weekday", daysleep);
				
				weekdaysleep.put("Time", "");
				
				weekdaysleep.put("Active", "1");
				
				weekdaysleep.put("Enable", firstValue);

				JSONArray SLEEPTimer = new JSONArray(); 
				
				SLEEPTimer.put(weekdaysleep); 
				
				dataParam.put("Action", "0");
				
				dataParam.put("CmdType", "SET_SLEEP_STATUS");
				
				dataParam.put("SLEEPTimer", SLEEPTimer);
				
				break;
			case SET_NFC:
				
				dataParam.put("CmdType", "SET_NFC");
				
				dataParam.put("Enable", firstValue);
				
				break;
			case QUERY_SYSTEM_INFO:
				
				dataParam.put("CmdType", "QUERY_SYSTEM_INFO");
				
				break;
			case QUERY_CPU_INFO:
				
				dataParam.put("CmdType", "QUERY_CPU_INFO");
				
				break;
			case QUERY_MEM_INFO:
				
				dataParam.put("CmdType", "QUERY_MEM_INFO");
				
				break;
			case SET_LED_STATUS:
				
				dataParam.put("CmdType", "SET_LED_STATUS");
				
				dataParam.put("LEDStatus", firstValue);
				
				break;
			case SET_WLAN_SSID_ENABLE:
				
				dataParam.put("CmdType", "SET_WLAN_SSID_ENABLE");
				
				// Both SSID enable and disable commands target index "0" regardless of the shared
				// values.
				dataParam.put("SSIDIndex", "0");
				
				break;
			case SET_WLAN_SSID_DISABLE:
				
				dataParam.put("CmdType", "SET_WLAN_SSID_DISABLE");
				
				dataParam.put("SSIDIndex", "0");
				
				break;
			case SET_HG_WIFI_TIMER:
				
				dataParam.put("CmdType", "SET_HG_WIFI_TIMER");
				
				dataParam.put("StartTime", firstValue);
				
				dataParam.put("EndTime", secondValue);
				
				dataParam.put("ControlCycle", "DAY");
				
				dataParam.put("Enable", thirdValue);
				
				break;
			case HG_COMMAND_REBOOT:
				
				dataParam.put("CmdType", "HG_COMMAND_REBOOT");
				
				break;
			case GET_HG_LOID:
				
				dataParam.put("CmdType", "GET_HG_LOID");
				
				break;
			case GET_WLAN_INTF_INFO:
				
				dataParam.put("CmdType", "GET_WLAN_INTF_INFO");
				
				break;
			case DEVICE_SPEED:
				
				// Argument order differs from the other cases: thirdValue is the MAC inside the
				// List entry, firstValue is Enable and secondValue is Time.
				JSONObject speed = new JSONObject();
				
				speed.put("MAC", thirdValue);

				JSONArray speedarray = new JSONArray();
				
				speedarray.put(speed);
				
				dataParam.put("CmdType", "DEVICE_SPEED");
				
				dataParam.put("Enable", firstValue);
				
				dataParam.put("Time", secondValue);
				
				dataParam.put("List", speedarray);
				
				break;
			case REGISTER:
				
				dataParam.put("CmdType", "REGISTER");
				
				dataParam.put("USERID", firstValue);
				
				dataParam.put("PASSWORD", secondValue);
				
				break;
			case REGISTER_GETSTAT:
				
				dataParam.put("CmdType", "REGISTER_GETSTAT");
				
				break;
			// These constants exist in the enum but produce no message here.
			case TCP_SYSTEM_INFO:
				return null;
			case TCP_USER_PWD_INFO:
				return null;
			default:
				return null;
			}
			
			jsonInfo = dataParam.toString();

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return jsonInfo;
	}

	
	/**
	 * Concatenates each character's code as lowercase hex with no padding or separator, e.g. "AB"
	 * gives "4142".
	 */
	private static String toHexString(String s) {
		String str = "";
		for(int i = 0; i < s.length(); i ++) {
			str = str + Integer.toHexString(s.charAt(i));
		}
		return str;
	}
	
	/**
	 * Each overload assigns only the leading fields it takes; later fields keep values from
	 * earlier calls, so a one-argument call before DEVICE_SPEED still sends the old thirdValue as
	 * MAC.
	 */
	public static void setStrValue(String str) {
		firstValue = str;
	}
	
	public static void setStrValue(String str1, String str2) {
		firstValue = str1;
		secondValue = str2;
	}
	
	public static void setStrValue(String str1, String str2, String str3) {
		firstValue = str1;
		secondValue = str2;
		thirdValue = str3;
	}
	
	/**
	 * Only HTTP_DOWNLOAD_REQUEST reads fourthValue, so that command needs this four-argument form.
	 */
	public static void setStrValue(String str1, String str2, String str3, String str4) {
		firstValue = str1;
		secondValue = str2;
		thirdValue = str3;
		fourthValue = str4;
	}

	/**
	 * Builds a password-grant login body; the key argument is not read.
	 */
	public static String getJsonLoginInfo(String userName, String password, String key) {

		JSONObject dataParam = new JSONObject();

		try {

			dataParam.put("response_type", "password");

			dataParam.put("username", userName);

			// If AESUtils.encrypt throws, the generic catch logs it and the returned JSON holds
			// response_type and username but lacks password and scope.
			dataParam.put( "password",AESUtils.encrypt(password)); 

			dataParam.put("scope", "");

		} catch (JSONException e) {

			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dataParam.toString();
	}
}
