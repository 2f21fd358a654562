// Stand-in for the gateway's local service on TCP 17998: the real service is not available here.
package com.evlevio.smartgateway.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Listens on 127.0.0.1:17998, one request per connection: a 4-byte big-endian length and JSON whose
 * Parameter is the Base64 of the inner request; the reply is a 4-byte length and JSON whose
 * return_Parameter is the Base64 of the answer. Answers GET_SN_INFO, GET_WIFI_INFO and GET_SERVICE
 * from the settings file, read again on every request.
 */
public class LocalService implements Runnable {
	private final File settings;
	private ServerSocket server;

	public LocalService(File settings) {
		this.settings = settings;
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", 17998));
		Thread thread = new Thread(this, "local-service");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] request = new byte[in.readInt()];
					in.readFully(request);
					String parameter = new JSONObject(new String(request, StandardCharsets.UTF_8)).getString("Parameter");
					JSONObject inner = new JSONObject(new String(Base64.getMimeDecoder().decode(parameter), StandardCharsets.UTF_8));
					String answer = answer(inner.optString("CmdType")).toString();
					byte[] reply = new JSONObject().put("return_Parameter",
							Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8))).toString()
							.getBytes(StandardCharsets.UTF_8);
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					out.writeInt(reply.length);
					out.write(reply);
					out.flush();
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	JSONObject answer(String cmdType) throws Exception {
		Properties s = Gateway.settings(settings);
		JSONObject answer = new JSONObject().put("Status", 0);
		if (cmdType.equals("GET_SN_INFO")) {
			answer.put("MAC", s.getProperty("MAC"));
		} else if (cmdType.equals("GET_WIFI_INFO")) {
			answer.put("SSID", s.getProperty("SSID"));
			answer.put("PWD", encrypt(s.getProperty("PWD"), s.getProperty("Loid")));
			answer.put("Channel", Integer.parseInt(s.getProperty("Channel")));
			answer.put("ENCRYPT", Integer.parseInt(s.getProperty("ENCRYPT")));
		} else if (cmdType.equals("GET_SERVICE")) {
			answer.put("LEDStatus", s.getProperty("LEDStatus"));
			answer.put("wifiStartTime", s.getProperty("wifiStartTime"));
			answer.put("wifiEndTime", s.getProperty("wifiEndTime"));
			answer.put("wifiEnable", Integer.parseInt(s.getProperty("wifiEnable")));
		} else {
			answer.put("Status", 1).put("FailReason", "Unsupported CmdType " + cmdType);
		}
		return answer;
	}

	/**
	 * The gateway's password scheme: AES/ECB/PKCS5Padding, key = the LOID's UTF-8 bytes zero-padded
	 * or cut to 16, the result as Base64 text.
	 */
	public static String encrypt(String text, String loid) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(loid.getBytes(StandardCharsets.UTF_8), 16), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
