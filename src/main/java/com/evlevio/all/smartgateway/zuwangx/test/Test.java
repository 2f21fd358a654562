/*
 * Repeatedly sends a get-wifi-info request to the gateway and logs each decoded reply. run builds
 * the request with JsonUtils and calls doGet 10000 times, 100 ms apart. doGet Base64-encodes the
 * Parameter field, frames the JSON with a length prefix via byteAdd, and sends it with TCPUtils.
 * It then Base64-decodes return_Parameter from the reply.
 */
package com.evlevio.all.smartgateway.zuwangx.test;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.netlocal.Base64;
import com.evlevio.all.smartgateway.zuwangx.netlocal.Change;
import com.evlevio.all.smartgateway.zuwangx.netlocal.JsonUtils;
import com.evlevio.all.smartgateway.zuwangx.netlocal.TCPUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Test implements Runnable {

	@Override
	public void run() {
		// Only InterruptedException is caught, and it does not end the loop. The remaining
		// iterations still run.
		for (int i = 0; i < 10000; i++) {
			try {
				JsonUtils.setStrValue(JsonUtils
						.getJsonInfoGetWifiInfo(1));
				String s = JsonUtils.getTcpInfo();
				LogUtil.log("param:::::" + s);
				// doGet returns null on an empty reply or an error, which is logged as null.
				JSONObject res = doGet("192.168.1.1", s);
				LogUtil.log(i + " ::  " + res);
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static JSONObject doGet(String lanip, String param) {

		try {
			// Invalid JSON, or a missing Parameter key (get throws), lands in the JSONException
			// handler and returns null.
			JSONObject jsonWrite = new JSONObject(param);

			jsonWrite.put(
					"Parameter",
					new String((Base64.encode((jsonWrite.get("Parameter"))
							.toString().getBytes("utf-8")))).replaceAll("\n",
							""));

			// Logs the request before encoding, because param is reassigned only on the next line.
			LogUtil.log("zuwangtag" + " datasent " + param);
			param = jsonWrite.toString();
			byte[] data2 = null;
			byte[] data1 = null;
			// Uses the platform default charset, while the Parameter text above was encoded as
			// UTF-8.
			data2 = param.getBytes();
			// 4-byte length prefix followed by the payload
			data1 = Change.int32(data2.length, 4);

			// For a 100-byte payload, the frame is 4 + 100 = 104 bytes.
			byte[] databyte = byteAdd(data1, data2);
			String datastr = TCPUtils.getInstance().getData(lanip, databyte);
			LogUtil.log(" " + " datastr=== " + datastr);

			if (datastr == null || datastr.trim().length() == 0) {
				return null;
			}
			// A non-JSON reply throws JSONException and yields null.
			JSONObject jsonRead = new JSONObject(datastr);
			JSONObject jsonResult = new JSONObject(new String(Base64
					.decode(jsonRead.optString("return_Parameter")
							.toCharArray())));
			LogUtil.log("zuwangtag" + " dataread ::" + jsonResult);
			return jsonResult;
		} catch (JSONException e) {
			LogUtil.log("zuwangtag" + " get ssid JSONException::"
					+ e.getLocalizedMessage());
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			LogUtil.log("zuwangtag" + " get ssid UnsupportedEncodingException::"
					+ e.getLocalizedMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Concatenates pre before data. For example, 4 prefix bytes and 3 data bytes give a 7-byte
	 * array.
	 */
	private static byte[] byteAdd(byte[] pre, byte[] data) {
		byte[] tempdata = new byte[pre.length + data.length];
		System.arraycopy(pre, 0, tempdata, 0, pre.length);
		System.arraycopy(data, 0, tempdata, pre.length, data.length);
		return tempdata;
	}
}
