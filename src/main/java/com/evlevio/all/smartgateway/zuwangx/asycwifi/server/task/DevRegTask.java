/*
 * Sends one encrypted "cfg" message over an already open socket. A JSON object, either empty or
 * handed in by the caller, is stamped with the type and the sequence number. It is then turned to
 * text, encrypted with the given key and passed to SocketUtil.send. Nothing is read back, and the
 * socket is not closed here.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.util.AESUtil;
import com.evlevio.all.smartgateway.zuwangx.util.ParseUtil;
import com.evlevio.all.smartgateway.zuwangx.util.SocketUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class DevRegTask implements Runnable {
	private Socket     socket;
	private byte[]     secretKey;
	private long       sequence;
	/**
	 * The four-argument constructor replaces this rather than copying into it, so run adds its
	 * keys to the caller's own object.
	 */
	private JSONObject nowSSid = new JSONObject();

	public DevRegTask(Socket socket, byte[] secretKey, long sequence) {
		super();
		this.socket = socket;
		this.secretKey = secretKey;
		this.sequence = sequence;
	}

	public DevRegTask(Socket socket, byte[] secretKey, long sequence, JSONObject nowssid) {
		super();
		this.socket = socket;
		this.secretKey = secretKey;
		this.sequence = sequence;
		nowSSid = nowssid;
	}

	@Override
	public void run() {
		// Only the four-argument constructor sets the settings object; the three-argument one
		// leaves it empty, so only type and sequence are sent.
		try {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			try {
				// A failure to add either key is only logged; the message is still sent with
				// whatever keys made it in.
				nowSSid.put("type", "cfg");
				nowSSid.put("sequence", sequence);
			}catch(JSONException e) {
				LogUtil.log(" add ssid error:" + e.getLocalizedMessage());
			}
			String ackJson = ParseUtil.formatToString(nowSSid);
			LogUtil.log("send msg222222:" + ackJson);
			// The encrypted bytes, not the text, are handed to SocketUtil.send together with this
			// socket's output stream.
			byte[] result = AESUtil.encrypt(secretKey, ackJson);
			SocketUtil.send(out, result);

			LogUtil.log("old ssid remove keys!!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs, in hex, the header that ParseUtil.createHead builds for the byte length of a sample
	 * message; nothing is sent.
	 */
	public static void main(String[] args) {
		String t = "{\"type\":\"dh\",\"data\":{\"dh_key\":\"AITSudNTKPXUarSYYvyASnM=\"},\"mac\":\"2E12233445DD\",\"sequence\":7}";
		byte[] secretData = t.getBytes();
		byte[] header = ParseUtil.createHead(secretData.length);
		LogUtil.log(ParseUtil.bytesToHexString(header));
	}
}
