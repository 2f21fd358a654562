/*
 * Answers a keep-alive command with an "ack" message that echoes the command's sequence and mac.
 * The message is encrypted with the connection's key, prefixed with a length header and written to
 * the same socket. A write error is only logged.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command.AbstractCommand;
import com.evlevio.all.smartgateway.zuwangx.util.AESUtil;
import com.evlevio.all.smartgateway.zuwangx.util.ParseUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONObject;

public class KeepAliveTask implements Runnable {
	private Socket          socket;
	private AbstractCommand command;
	private byte[]          secretKey;

	public KeepAliveTask(Socket socket, AbstractCommand command, byte[] secretKey) {
		super();
		this.socket = socket;
		this.command = command;
		this.secretKey = secretKey;
	}

	@Override
	public void run() {
		try {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());

			JSONObject resp = ParseUtil.toJsonObject("ack", command.getBean().getSequence(), command.getBean().getMac(), null);
			String ackJson = ParseUtil.formatToString(resp);
			byte[] result = AESUtil.encrypt(secretKey, ackJson);
			send(out, result);
			// The stream is not closed: that would close the socket and end the connection that the
			// keep-alive keeps.
			out = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With isHeader true, the encrypted bytes are prefixed with the header ParseUtil.createHead
	 * builds from their length, joined by byteMerger; otherwise they go out as they are. The
	 * stream passed in is replaced by a new wrapper over the socket's output stream. Errors are
	 * logged, not thrown, so run never sees them.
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

	/**
	 * Always sends with the length header.
	 */
	private void send(DataOutputStream out, byte[] secretData) {
		send(out, secretData, true);
	}
}
