package com.evlevio.all.smartgateway.zuwangx.asycwifi.msg;

import org.json.JSONObject;

/**
 * A request task waits on the lock registered under its sequence; the reply command sets the
 * result and notifies it.
 */
public class MsgLock {
	/**
	 * Null until the reply is set; set it while holding this lock and before notify, or the waiter
	 * may not see it.
	 */
	private JSONObject obj;

	public JSONObject getObj() {
		return obj;
	}

	public void setObj(JSONObject obj) {
		this.obj = obj;
	}
}
