/*
 * Fetches the gateway's current set data and returns it only when its trimmed JSON text differs
 * from the snapshot text given to the constructor.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task;

import com.evlevio.all.smartgateway.zuwangx.netlocal.MyLocalUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class CheckLEDCallable implements Callable<JSONObject> {

	private String oldLED;

	@Override
	public JSONObject call() throws Exception {
		JSONObject newjson = MyLocalUtil.get_SetDatas();
		String newLED = newjson.toString().trim();
		// Null means unchanged; a null snapshot never matches, so the new object is returned.
		if (newLED.equals(oldLED)) {
			return null;
		}
		return newjson;
	}

	public CheckLEDCallable(String LED) {
		this.oldLED = LED;
	}

}
