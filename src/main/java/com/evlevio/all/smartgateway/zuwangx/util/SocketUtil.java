/*
 * Writes outgoing gateway messages to a socket stream. Each payload is framed by prepending the
 * header that ParseUtil.createHead builds from its length, then written and flushed. The overloads
 * wrap a socket's output stream, AES-encrypt a string or JSON with the given key, and then go
 * through the framed send. Both synchronized methods lock on the class, so writes made through
 * them do not interleave.
 */
package com.evlevio.all.smartgateway.zuwangx.util;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketUtil {
	public synchronized static void send(DataOutputStream out, byte[] secretData, boolean isHeader)throws IOException {
		byte[] sendmsg = null;
		if(isHeader){
			byte[] header  = ParseUtil.createHead(secretData.length);
			sendmsg = ParseUtil.byteMerger(header, secretData);
		}else{
			sendmsg = secretData;
		}
		out.write(sendmsg);
		out.flush();
	}
	
	public static void send(DataOutputStream out, byte[] secretData)throws IOException {
		send(out, secretData, true);
	}
	
	public static void send(Socket socket, byte[] secretData)throws IOException {
		DataOutputStream out = null;
		// A new wrapper is made on each call and is not closed, since closing it would close the
		// socket's stream.
		out = new DataOutputStream(socket.getOutputStream());
		send(out, secretData);
	}
	/**
	 * 发送encrypt加密的数据
	 * @param socket
	 * @param source
	 * @param keys
	 * @throws IOException
	 */
	public static void send(Socket socket,String source, byte[] keys)throws IOException {
		DataOutputStream out = null;
		out = new DataOutputStream(socket.getOutputStream());
		byte[] secretData = AESUtil.encrypt(keys, source);
		send(out, secretData);
	}

	/**
	 * wifi配置信息加密发送
	 * @param socket
	 * @param wifiSource
	 * @param keys
	 * @throws IOException 
	 */
	public static void sendWifiInfoWhenConnect(Socket socket,JSONObject wifiSource, byte[] keys) throws IOException {
		String ackJson = ParseUtil.formatToString(wifiSource);
		LogUtil.log("send msg:"+ackJson);
		send(socket, ackJson, keys);
	}
	public synchronized static void sendMsg(byte[] msg, byte[] secret, boolean needEncry,
			long seq, DataOutputStream out) throws IOException {
		LogUtil.log("send gateway msg");
		JSONObject json = null;
		try {
			// If msg is not valid JSON, the error is printed and the original bytes are sent
			// unchanged.
			json = new JSONObject(new String(msg));
			json.put("type", "cfg");
			// The JSON gets seq as passed in; the increment affects only this call's local copy.
			json.put("sequence",seq++);
			// getBytes uses the platform default charset.
			msg = json.toString().getBytes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Plain unless encryption is asked for and there is a key; a failed send reaches the caller.
		if(needEncry && secret != null){
			byte[] data = AESUtil.encrypt(secret, msg);
			send(out, data);
		}else{
			send(out, msg);
		}
	}
}
