/*
 * Builds JSON reports of the gateway's Wi-Fi SSIDs, its Wi-Fi/LED switch and timer settings, and
 * its online devices. getSsids and get_SetDatas take the LAN IP and LOID from OSGI, then query the
 * gateway through doGet, which wraps a JSON request in Base64 and a 4-byte length frame and sends
 * it with TCPUtils. The LAN IP, LOID, MAC and 5G flag are static caches shared by all calls. Both
 * query methods are synchronized on the class, so one call's JsonUtils setStrValue then getTcpInfo
 * pair runs to the end before another starts. TCPUtils clears the cached LAN IP after a failed
 * exchange, so the next call fetches it again.
 */
package com.evlevio.all.smartgateway.zuwangx.netlocal;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.DeviceBean;
import com.evlevio.all.smartgateway.zuwangx.netlocal.config.ForceWifiEnum;

import java.io.UnsupportedEncodingException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLocalUtil {

	/**
	 * Cached LOID, also passed as the second argument to AESUtils.decrypt for Wi-Fi passwords;
	 * once a non-empty value is stored it is kept for later calls.
	 */
	private static String hguLoid;
	private static String hguMac;
	/**
	 * Sets how many SSID slots the loop walks: 8 while true, 4 once cleared; getSsids clears it
	 * and nothing in this class sets it back to true.
	 */
	private static boolean support5G = true;
	/**
	 * Cached gateway LAN address; null means the next query fetches it from OSGI, and TCPUtils
	 * sets it to null after any socket error.
	 */
	private static String lanip = null;

	public static void setLanip(String ip) {
		lanip = ip;
	}

	/**
	 * Returns {"set":{"wifi":[...]},"mac":...,"status":{"wifi":[...]}}, or null when the LAN IP,
	 * LOID or MAC can't be had, a Wi-Fi query gets no answer or a FailReason, or any JSON step
	 * throws. Each radio goes into both arrays: status gets the radio with its real channel, and
	 * set gets a copy whose channel is 0 plus the "ap" list.
	 */
	public synchronized static JSONObject getSsids() {
		long time = System.currentTimeMillis();
		JSONObject obj = new JSONObject();
		String get_sn_info;
		String get_wifi_info;
		if (lanip == null) {
			lanip = OSGI.getLanIp();
		}
		LogUtil.log("OSGI.getLanIp() lanip: " + lanip);
		if (lanip == null) {
			LogUtil.log("zuwangtag return obj null");
			return null;
		}
		JSONObject jsonSn;
		LogUtil.log("init hguLoid:::" + hguLoid);
		if (hguLoid == null) {
			hguLoid = OSGI.getLOID();
			LogUtil.log("aaa:logid=== " + hguLoid);
			if (hguLoid == null || hguLoid.trim().equals("")) {
				LogUtil.log("zuwangtag get LOID empty");
				// Not cached: the next call asks the platform again.
				hguLoid = null;
				return null;
			}
		}
		LogUtil.log(" hguLoid end");
		if (hguMac == null) {
			// The MAC is fetched only once; a null reply leaves hguMac null, so the method reaches
			// the final else and returns null, while a reply without "MAC" returns null right
			// away.
			JsonUtils.setStrValue(JsonUtils.getJsonInfo(JsonUtils.JsonType.GET_SN_INFO));
			get_sn_info = JsonUtils.getTcpInfo();
			jsonSn = doGet(lanip, get_sn_info);
			if (jsonSn != null) {
				try {
					hguMac = jsonSn.getString("MAC");
				} catch (Exception e) {
					LogUtil.log("zuwangtag hgumac JSONException ");
					return null;
				}
			}
		}
		LogUtil.log(" hguMac end");
		if (hguLoid != null && hguMac != null) {
			try {
				JSONObject objset;
				JSONObject objstatus;
				JSONArray arraywifiStatus;
				JSONObject objwifiStatus;
				JSONArray arraywifi;
				JSONObject objwifi;
				JSONArray objAp;
				JSONObject ap;

				objset = new JSONObject();
				objstatus = new JSONObject();
				arraywifiStatus = new JSONArray();
				objstatus.put("wifi", arraywifiStatus);
				arraywifi = new JSONArray();
				objwifi = new JSONObject();
				objAp = new JSONArray();

				objset.put("wifi", arraywifi);
				obj.put("set", objset);
				obj.put("mac", hguMac);
				obj.put("status", objstatus);

				boolean onlyOneTime = true;
				// Eight slots cover two radios of four SSIDs each; apidx maps slot i to (i-1)%4,
				// e.g. slots 1 and 5 give 0, slot 6 gives 1.
				int start = support5G ? 8 : 4;
				for (int i = 1; i <= start; i++) {
					if(!onlyOneTime){
						JsonUtils.setStrValue(JsonUtils.getJsonInfoGetWifiInfo(i));
						get_wifi_info = JsonUtils.getTcpInfo();
						JSONObject jsonWifiInfo = doGet(lanip, get_wifi_info);
						if (jsonWifiInfo == null || jsonWifiInfo.has("FailReason")) {
							return null;
						}
						int channel = -1;

						try {
							channel = jsonWifiInfo.getInt("Channel");
						} catch (JSONException e) {
							LogUtil.log(" get channel error:" + e.getMessage());
						}

						if (jsonWifiInfo != null && jsonWifiInfo.getInt("Status") == 0 && channel != -1) {
							String pwdEn = jsonWifiInfo.getString("PWD");
							String pwd = AESUtils.decrypt(pwdEn, hguLoid);
							jsonWifiInfo.put("PWD", pwd);

							if (i == 1 || i == 5) {
								objwifi = new JSONObject();
								arraywifi.put(objwifi);

								JSONObject objRadio = new JSONObject();

								if (i == 1) {
									objRadio.put("mode", "2.4G");
								} else {
									objRadio.put("mode", "5G");
								}
								objRadio.put("channel", jsonWifiInfo.getInt("Channel"));

								objAp = new JSONArray();

								objwifi.put("ap", objAp);

								// 将 wifi 信息保存到 wifi 状态下

								objwifiStatus = new JSONObject();
								JSONObject objRadioStatus = new JSONObject(objRadio.toString());

								objRadioStatus.put("channel", 0);

								arraywifiStatus.put(objwifiStatus);

								objwifi.put("radio", objRadioStatus);

								objwifiStatus.put("radio", objRadio);

							}

							ap = new JSONObject();
							ap.put("apidx", (i - 1) % 4);
							ap.put("ssid", jsonWifiInfo.get("SSID"));
							ap.put("key", jsonWifiInfo.get("PWD"));
							ap.put("auth", getAuth(jsonWifiInfo.getInt("ENCRYPT")));
							ap.put("encrypt", "aes");

							objAp.put(ap);

						} else {
							LogUtil.log("zuwangtag decrypt e... " + jsonWifiInfo.getInt("Status"));
						}
						continue;
					}
					// Slot 1 is the 2.4G radio's first SSID; a missing reply or one carrying
					// FailReason aborts the whole result with null.
					if (i == 1) {
						JsonUtils.setStrValue(JsonUtils.getJsonInfoGetWifiInfo(i));
						get_wifi_info = JsonUtils.getTcpInfo();
						JSONObject jsonWifiInfo = doGet(lanip, get_wifi_info);
						LogUtil.log("jsonWifiInfo == null   " + (jsonWifiInfo == null));

						LogUtil.log("jsonWifiInfo.has(\"FailReason\")==" + (jsonWifiInfo != null && jsonWifiInfo.has("FailReason")));
						if (jsonWifiInfo == null || jsonWifiInfo.has("FailReason")) {
							return null;
						}
						int	channel = -1;

						try {
							channel = jsonWifiInfo.getInt("Channel");
						} catch (JSONException e) {
							LogUtil.log(" get channel error:" + e.getMessage());
						}

						// Status 0 and a readable Channel are both needed, otherwise the slot is
						// only logged and no radio is added for it; an empty or blank PWD stays ""
						// instead of being decrypted.
						if (jsonWifiInfo != null && jsonWifiInfo.getInt("Status") == 0 && channel != -1) {
							String pwdEn = jsonWifiInfo.getString("PWD");
							String pwd = "";
							if (pwdEn != null && !pwdEn.trim().equals("")) {
								pwd = AESUtils.decrypt(pwdEn, hguLoid);
							}
							jsonWifiInfo.put("PWD", pwd);

							// Slots 1 and 5 open a new radio entry; any later slot appends its AP
							// to the objAp of the last radio opened.
							if (i == 1 || i == 5) {
								objwifi = new JSONObject();
								arraywifi.put(objwifi);

								JSONObject objRadio = new JSONObject();

								if (i == 1) {
									objRadio.put("mode", "2.4G");
								} else {
									objRadio.put("mode", "5G");
								}
								objRadio.put("channel", jsonWifiInfo.getInt("Channel"));

								objAp = new JSONArray();

								objwifi.put("ap", objAp);

								// 将 wifi 信息保存到 wifi 状态下

								objwifiStatus = new JSONObject();
								// The copy is made by serializing objRadio, so setting channel 0
								// on it leaves the status radio's channel unchanged.
								JSONObject objRadioStatus = new JSONObject(objRadio.toString());

								objRadioStatus.put("channel", 0);

								arraywifiStatus.put(objwifiStatus);

								objwifi.put("radio", objRadioStatus);

								objwifiStatus.put("radio", objRadio);

							}

							ap = new JSONObject();
							ap.put("apidx", (i - 1) % 4);
							ap.put("ssid", jsonWifiInfo.get("SSID"));
							ap.put("key", jsonWifiInfo.get("PWD"));
							// ENCRYPT codes become auth names through getAuth, and encrypt is
							// reported as "aes" for every AP.
							ap.put("auth", getAuth(jsonWifiInfo.getInt("ENCRYPT")));
							ap.put("encrypt", "aes");

							objAp.put(ap);

						} else {
							LogUtil.log("zuwangtag decrypt e... " + jsonWifiInfo.getInt("Status"));
						}
					}

				}
				// Any result without exactly two status radios clears support5G, so later calls
				// walk only 4 slots.
				if (obj.getJSONObject("status").getJSONArray("wifi").length() != 2) {
					support5G = false;
				}

				// When only one band was found, a copy of it under the other band's mode is
				// appended, so status and set each list two radios. Example: one 2.4G radio with
				// AP ssid "Home" at apidx 0 yields a second set entry with mode "5G", AP ssid
				// "Home_5G", apidx 0.
				ForceWifiEnum forceWifiEnum = ForceWifiEnum.both;
				if(forceWifiEnum != ForceWifiEnum.neither) {
					JSONArray xwifiArray = obj.getJSONObject("status").getJSONArray("wifi");
					if (xwifiArray.length() == 1) {
						JSONObject xwifi = xwifiArray.getJSONObject(0);
						String mode = xwifi.getJSONObject("radio").getString("mode");
						JSONObject xwifiCopy = new JSONObject(xwifi.toString());
						if (mode.equals("2.4G") && (forceWifiEnum == ForceWifiEnum.both || forceWifiEnum == ForceWifiEnum.force5G)) {
							xwifiCopy.getJSONObject("radio").put("mode", "5G");
							xwifiArray.put(xwifiCopy);
						} else if (mode.equals("5G") && (forceWifiEnum == ForceWifiEnum.both || forceWifiEnum == ForceWifiEnum.force2_4G)) {
							xwifiCopy.getJSONObject("radio").put("mode", "2.4G");
							xwifiArray.put(xwifiCopy);
						}
					}

					JSONArray xwifiSetArray = obj.getJSONObject("set").getJSONArray("wifi");
					if (xwifiSetArray.length() == 1) {
						JSONObject xwifi = xwifiSetArray.getJSONObject(0);
						String mode = xwifi.getJSONObject("radio").getString("mode");
						JSONObject xwifiCopy = new JSONObject(xwifi.toString());
						JSONArray xwifiCopyAp = xwifiCopy.getJSONArray("ap");
						if (mode.equals("2.4G") && (forceWifiEnum == ForceWifiEnum.both || forceWifiEnum == ForceWifiEnum.force5G)) {
							xwifiCopy.getJSONObject("radio").put("mode", "5G");
							// The copy's APs are renumbered from 0 in list order and get a band
							// suffix on the SSID; a missing ssid becomes the suffix alone.
							for(int j = 0; j < xwifiCopyAp.length(); j++) {
								xwifiCopyAp.getJSONObject(j).put("apidx", j);
								xwifiCopyAp.getJSONObject(j).put("ssid", xwifiCopyAp.getJSONObject(j).optString("ssid", "") + "_5G");
							}
							xwifiSetArray.put(xwifiCopy);
						} else if (mode.equals("5G") && (forceWifiEnum == ForceWifiEnum.both || forceWifiEnum == ForceWifiEnum.force2_4G)) {
							xwifiCopy.getJSONObject("radio").put("mode", "2.4G");
							for(int j = 0; j < xwifiCopyAp.length(); j++) {
								xwifiCopyAp.getJSONObject(j).put("apidx", j);
								xwifiCopyAp.getJSONObject(j).put("ssid", xwifiCopyAp.getJSONObject(j).optString("ssid", "") + "_2.4G");
							}
							xwifiSetArray.put(xwifiCopy);
						}
					}
				}


			} catch (JSONException e) {
				LogUtil.log("zuwangtag getSsids JSONException " + e.getMessage());
				return null;
			} catch(Exception e) {
				LogUtil.log("zuwangtag getSsids Exception " + e);
				return null;
			}
			// Elapsed milliseconds are divided by 1000, so the logged value is whole seconds,
			// rounded down.
			LogUtil.log("zuwangtag return obj... 耗时 " + (System.currentTimeMillis() - time) / 1000 + " 秒 ");
			// Returns null whenever lanip is null at this point, which TCPUtils causes after a
			// failed exchange.
			if(lanip == null){
				return null;
			}
			return obj;
		} else {
			return null;
		}
	}

	/**
	 * Returns {"set":{"wifiswitch":{"status"},"ledswitch":{"status"},"wifitimer":[...]},"mac"}
	 * from fresh SN and service queries. It caches only the LAN IP and never returns null: a
	 * missing LAN IP or an unanswered query gives an empty object, and a JSONException leaves
	 * whatever was filled before it.
	 */
	public synchronized static JSONObject get_SetDatas() {
		long time = System.currentTimeMillis();
		JSONObject obj = new JSONObject();
		String get_sn_info;
		String get_service;
		if (lanip == null) {
			lanip = OSGI.getLanIp();
		}
		LogUtil.log("OSGI.getLanIp() lanip: " + lanip);
		if(lanip == null){
			LogUtil.log("zuwangtag return obj null");
			return obj;
		}
		try {

			JsonUtils.setStrValue(JsonUtils.getJsonInfo(JsonUtils.JsonType.GET_SN_INFO));
			get_sn_info = JsonUtils.getTcpInfo();
			JSONObject jsonSn = doGet(lanip, get_sn_info);

			JsonUtils.setStrValue(JsonUtils.getJsonInfo(JsonUtils.JsonType.GET_SERVICE));
			get_service = JsonUtils.getTcpInfo();
			JSONObject json_get_service = doGet(lanip, get_service);
			// An empty reply or a socket failure leaves a query's answer null.
			if (jsonSn == null || json_get_service == null) {
				LogUtil.log("zuwangtag get_SetDatas no answer ");
				return obj;
			}
			// The Wi-Fi switch state comes from the platform's LAN service, not from the gateway
			// query, and is null when that service is absent.
			String wifiStatus = OSGI.getLanWifiStatus();
			String LEDStatus = json_get_service.getString("LEDStatus");
			String wifiStartTime = json_get_service.getString("wifiStartTime");
			String wifiEndTime = json_get_service.getString("wifiEndTime");

			int wifitimerEnable = json_get_service.getInt("wifiEnable");

			JSONObject objSet = new JSONObject();
			JSONObject wifiswitch = new JSONObject();
			JSONObject ledswitch = new JSONObject();
			JSONArray wifitimer = new JSONArray();
			objSet.put("wifiswitch", wifiswitch);
			objSet.put("ledswitch", ledswitch);

			// wifitimer is filled in either case but attached to the result only when wifiEnable
			// is 1.
			if(wifitimerEnable == 1){				
				objSet.put("wifitimer", wifitimer);
			}

			obj.put("set", objSet);
			obj.put("mac", jsonSn.getString("MAC"));

			wifiswitch.put("status", wifiStatus);

			ledswitch.put("status", LEDStatus);

			// Each weekday 1 to 7 gets an on entry at wifiStartTime with enable "1" and an off
			// entry at wifiEndTime with enable "0", giving 14 entries in on/off pairs.
			for (int i = 1; i <= 7; i++) {
				JSONObject wifitimerObjOn = new JSONObject();

				wifitimerObjOn.put("weekday", i + "");
				wifitimerObjOn.put("time", wifiStartTime + "");
				wifitimerObjOn.put("enable", "1");
				wifitimer.put(wifitimerObjOn);

				JSONObject wifitimerObjOff = new JSONObject();

				wifitimerObjOff.put("weekday", i + "");
				wifitimerObjOff.put("time", wifiEndTime + "");
				wifitimerObjOff.put("enable", "0");
				wifitimer.put(wifitimerObjOff);

			}
		} catch (JSONException e) {
			LogUtil.log("zuwangtag get_SetDatas JSONException ");
		}
		LogUtil.log("zuwangtag return obj1...耗时 " + (System.currentTimeMillis() - time) + " 秒 " + obj.toString());
		return obj;
	}

	/**
	 * Maps ENCRYPT codes 1 to 5 to open, share, wpapsk, wpa2psk and wpapskwpa2psk; any other code,
	 * including 0 or negatives, falls back to wpapskwpa2psk.
	 */
	private static String getAuth(int i) {
		String auth = "wpapskwpa2psk";
		switch (i) {
		case 1:
			auth = "open";
			break;
		case 2:
			auth = "share";
			break;
		case 3:
			auth = "wpapsk";
			break;
		case 4:
			auth = "wpa2psk";
			break;
		case 5:
			auth = "wpapskwpa2psk";
			break;
		}

		return auth;

	}

	/**
	 * param must be a JSON object with a "Parameter" field, which is replaced by its UTF-8 Base64
	 * text with newlines stripped before sending. The reply's "return_Parameter" is Base64-decoded
	 * as UTF-8 and parsed as the result. An empty reply, an absent Parameter or return_Parameter,
	 * or any JSON or encoding error yields null.
	 */
	private static JSONObject doGet(String lanip, String param) {
		try {
			JSONObject jsonWrite = new JSONObject(param);

			jsonWrite.put("Parameter", new String(Base64.encode(jsonWrite.get("Parameter").toString().getBytes("utf-8"))).replaceAll("\n", ""));
			LogUtil.log("zuwangtag datasent " + param);
			param = jsonWrite.toString();

			byte[] data2 = null;
			byte[] data1 = null;
			// The length header counts these bytes, which use the platform default charset.
			data2 = param.getBytes();

			// 4-byte length header followed by the payload
			data1 = Change.int32(data2.length, 4);

			// byteAdd returns a new array holding the header followed by the payload.
			byte[] databyte = byteAdd(data1, data2);
			String datastr = TCPUtils.getInstance().getData(lanip, databyte);

			if (datastr == null || datastr.trim().length() == 0) {
				return null;
			}
			JSONObject jsonRead = new JSONObject(datastr);

			JSONObject jsonResult = new JSONObject(new String(Base64.decode(jsonRead.optString("return_Parameter").toCharArray()), "utf-8"));

			LogUtil.log("zuwangtag dataread ::" + jsonResult);

			return jsonResult;
		} catch (JSONException e) {
			LogUtil.log("zuwangtag get ssid JSONException::" + e.getLocalizedMessage());
		} catch (UnsupportedEncodingException e) {
			LogUtil.log("zuwangtag get ssid UnsupportedEncodingException::" + e.getLocalizedMessage());
		}
		return null;
	}

	private static byte[] byteAdd(byte[] pre, byte[] data) {
		byte[] tempdata = new byte[pre.length + data.length];
		System.arraycopy(pre, 0, tempdata, 0, pre.length);
		System.arraycopy(data, 0, tempdata, pre.length, data.length);
		return tempdata;
	}

	/**
	 * Packs each device in Activator.deviceMap as
	 * vendor|model|mac|hwVersion|swVersion|connectType|secondsSinceRegistration and joins devices
	 * with "/" without a trailing slash; two devices give "...|12/...|30". On success Status is
	 * "0", with an empty Info for an empty map.
	 */
	public static JSONObject getOnlineDevices(JSONObject msg) {
		JSONObject obj = new JSONObject();
		if (Activator.deviceMap == null) {
			LogUtil.log("device is null");
		} else {
			LogUtil.log("device size :" + Activator.deviceMap.size());
		}

		// A null deviceMap makes the size call below throw, and the catch turns that into Status
		// "1" with the exception message as FailReason.
		try {
			StringBuffer sb = new StringBuffer();
			LogUtil.log("Activator.deviceMap size is " + Activator.deviceMap.size());
			int i = 0;
			Set<String> keys = Activator.deviceMap.keySet();
			for (String key : keys) {
				i++;
				DeviceBean device = Activator.deviceMap.get(key);
				sb.append(device.getVendor() + "|");
				sb.append(device.getModel() + "|");
				sb.append(device.getMac() + "|");
				sb.append(device.getHdVersion() + "|");
				sb.append(device.getSwVersion() + "|");
				sb.append(device.getConnectType() + "|");
				// getRegTime is treated as milliseconds here, since it is subtracted from
				// currentTimeMillis and divided by 1000.
				long seconds = (System.currentTimeMillis() - device.getRegTime()) / 1000;
				if (i == keys.size()) {
					sb.append(seconds + "");
				} else {
					sb.append(seconds + "").append("/");
				}
			}
			obj.put("Status", "0");
			obj.put("Info", sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				obj.put("FailReason", e.getMessage());
				obj.put("Status", "1");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			LogUtil.log("getDeviceList error" + e.getMessage());
		}
		LogUtil.log("getDeviceList info" + obj);
		return obj;
	}
}
