/*
 * Sends one encrypted "cfg" message carrying the gateway's set data over an open socket. The data
 * is either given to the constructor or, when none is, fetched in run from
 * MyLocalUtil.get_SetDatas. Type and sequence are added, and the object is turned to text,
 * AES-encrypted with the connection key, prefixed with a length header and written. Write errors
 * are logged rather than thrown.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.netlocal.MyLocalUtil;
import com.evlevio.all.smartgateway.zuwangx.util.AESUtil;
import com.evlevio.all.smartgateway.zuwangx.util.ParseUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerSendTask implements Runnable {
	private Socket     socket;
	private byte[]     secretKey;
	private long       sequence;
	/**
	 * Null means the data is fetched in run; once fetched it stays in this field, so a second run
	 * would reuse it.
	 */
	private JSONObject timer = null;

	public TimerSendTask(Socket socket, byte[] secretKey, long sequence) {
		super();
		this.socket = socket;
		this.secretKey = secretKey;
		this.sequence = sequence;
	}

	public TimerSendTask(Socket socket, byte[] secretKey, long sequence, JSONObject timer) {
		super();
		this.socket = socket;
		this.secretKey = secretKey;
		this.sequence = sequence;
		this.timer = timer;
	}

	@Override
	public void run() {
		try {
			LogUtil.log("zuwangtagTimerSendTask 0 ");
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			if (timer == null) {
				timer = MyLocalUtil.get_SetDatas();
			}
			try {
				// When the caller gave the object, the keys go into that same object, so the
				// caller sees type and sequence added.
				timer.put("type", "cfg");
				timer.put("sequence", sequence);
			} catch (JSONException e) {
				LogUtil.log(" add ssid error:" + e.getLocalizedMessage());
			}
			String ackJson = ParseUtil.formatToString(timer);
			LogUtil.log("zuwangtag ackJson " + ackJson);
			byte[] result = AESUtil.encrypt(secretKey, ackJson);
			// The two-argument send always adds the length header.
			send(out, result);
			LogUtil.log("zuwangtagTimerSendTask 1 ");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When isHeader is set, prepends the header built from the encrypted length; the stream passed
	 * in is replaced by a new wrapper over the socket's output stream, and failures are only
	 * logged.
	 */
	private void send(DataOutputStream out, byte[] secretData, boolean isHeader) {
		byte[] sendmsg = null;
		if (isHeader) {
			byte[] header = ParseUtil.createHead(secretData.length);
			sendmsg = ParseUtil.byteMerger(header, secretData);
		} else {
			sendmsg = secretData;
		}
		try {
			out = new DataOutputStream(socket.getOutputStream());
			out.write(sendmsg);
			out.flush();
		} catch (Exception e) {
			LogUtil.log("zuwangtag send error:::" + e);
		}
	}

	private void send(DataOutputStream out, byte[] secretData) {
		send(out, secretData, true);
	}
}
