/*
 * Builds and reads the pieces of the device protocol. createHead puts the marker and a four-byte
 * length before a frame body. toJsonObject and parseToCommand build and read the JSON messages,
 * and parseToDeviceBean turns a registration into a device record. parseToCommand attaches the
 * connection's secret and address to the message so later steps have them.
 */
package com.evlevio.all.smartgateway.zuwangx.util;

import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.DeviceBean;
import com.evlevio.all.smartgateway.zuwangx.netlocal.Change;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frame headers, hex text and the JSON messages exchanged with the devices.
 */
public class ParseUtil {

	/** 消息头：MSG_HEAD 后接4字节大端的消息体长度 */
	public static byte[] createHead(int length) {
		// For length 0x01020304 this gives the marker followed by 01 02 03 04, eight bytes in all.
		return byteMerger(Constant.MSG_HEAD, Change.int32(length, 4));
	}

	public static byte[] byteMerger(byte[] first, byte[] second) {
		byte[] merged = new byte[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(byteToHex(b));
		}
		return sb.toString();
	}

	/** 两位十六进制 */
	public static String byteToHex(byte b) {
		// The mask turns the byte into an int from 0 to 255, so -1 prints as "ff".
		return String.format("%02x", b & 0xff);
	}

	public static String formatToString(JSONObject json) {
		return json.toString();
	}

	/** {"type":..,"sequence":..,"mac":..,"data":..}; data is left out when null. */
	public static JSONObject toJsonObject(String type, Long sequence, String mac, JSONObject data) {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("sequence", sequence);
		json.put("mac", mac);
		if (data != null) {
			json.put("data", data);
		}
		return json;
	}

	/**
	 * Null when the text is not a JSON message.
	 */
	public static CommandBean parseToCommand(String json, byte[] secret, String ipKey) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			CommandBean bean = new CommandBean();
			// The opt getters do not throw on a missing field: type and mac become "" and sequence
			// becomes 0, so such a message still parses.
			bean.setType(obj.optString("type"));
			bean.setMac(obj.optString("mac"));
			bean.setSequence(obj.optLong("sequence"));
			bean.setData(obj.opt("data"));
			bean.setJsonObject(obj);
			bean.setSecretKey(secret);
			bean.setIpKey(ipKey);
			return bean;
		} catch (JSONException e) {
			// Only text that is not a JSON object reaches this branch.
			return null;
		}
	}

	/** dev_reg: the mac and the data fields vendor, model, swversion, hdversion, wireless. */
	public static DeviceBean parseToDeviceBean(JSONObject json) {
		JSONObject data = json.optJSONObject("data");
		// A registration without a data object yields null, not a device with empty fields.
		if (data == null) {
			return null;
		}
		DeviceBean device = new DeviceBean();
		device.setMac(json.optString("mac"));
		device.setVendor(data.optString("vendor"));
		device.setModel(data.optString("model"));
		device.setSwVersion(data.optString("swversion"));
		device.setHdVersion(data.optString("hdversion"));
		device.setConnectType(data.optString("wireless"));
		// The registration time is the moment this message was parsed, in milliseconds.
		device.setRegTime(System.currentTimeMillis());
		return device;
	}
}
