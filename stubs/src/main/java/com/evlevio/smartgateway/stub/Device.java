// Stand-in for a Wi-Fi extender device: real devices are not available here.
package com.evlevio.smartgateway.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects to the gateway on TCP 32768 and joins (keyngreq, dh key agreement, encrypted dev_reg),
 * sends keepalive every few seconds, applies each cfg to its own Wi-Fi state and acks it, answers
 * get_status from that state, and prints each message in (&lt;&lt;) and out (&gt;&gt;).
 * <p>
 * Frames: the tag 3F 72 1F B5, the body length as 4 bytes big-endian, the body. After the key
 * agreement bodies are AES-128-CBC with the shared secret as key, a zero IV and zero padding.
 * <p>
 * Usage: java -cp gateway-stubs.jar com.evlevio.smartgateway.stub.Device MAC [host]
 */
public class Device implements Runnable {
	static final byte[] HEAD = { 0x3F, 0x72, 0x1F, (byte) 0xB5 };
	private final String mac;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private byte[] secret;
	private long sequence;
	/** Every message received, in order. */
	public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** The device's own settings, shaped as its status reply: wifiswitch, wifi[] with radio and ap[]. */
	public final JSONObject state = new JSONObject()
			.put("wifiswitch", new JSONObject().put("status", "ON"))
			.put("wifi", new JSONArray().put(new JSONObject().put("radio", new JSONObject().put("mode", "2.4G"))
					.put("ap", new JSONArray().put(new JSONObject().put("apidx", 0).put("ssid", "Extender").put("key", "extender-key")))));

	public Device(String mac, String host) throws IOException {
		this.mac = mac;
		socket = new Socket(host, 32768);
		// Until start, a gateway that does not answer within 30 s is an error.
		socket.setSoTimeout(30000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	/** keyngreq, the dh key agreement and dev_reg, each answered by the gateway. */
	public void join() throws Exception {
		send(message("keyngreq").put("keymodelist", new JSONArray().put(new JSONObject().put("keymode", "dh"))));
		read();
		SecureRandom random = new SecureRandom();
		// A 128-bit prime just above 2^127: the gateway keeps only keys of 16 bytes, below 2^127.
		BigInteger p = BigInteger.ONE.shiftLeft(127).nextProbablePrime();
		BigInteger g = BigInteger.valueOf(2);
		BigInteger key = new BigInteger(120, random);
		send(message("dh").put("data", new JSONObject().put("dh_p", base64(p)).put("dh_g", base64(g))
				.put("dh_key", base64(g.modPow(key, p)))));
		String gatewayKey = read().getJSONObject("data").getString("dh_key");
		secret = new BigInteger(1, Base64.getDecoder().decode(gatewayKey)).modPow(key, p).toByteArray();
		send(message("dev_reg").put("data", new JSONObject().put("vendor", "StubVendor").put("model", "EXT-1")
				.put("swversion", "1.0.0").put("hdversion", "HW1").put("wireless", "2.4G")));
		read();
	}

	/** Answers the gateway's messages on a thread of its own and sends keepalive every few seconds. */
	public void start(final int keepaliveSeconds) throws IOException {
		socket.setSoTimeout(0);
		new Thread(this, mac + "-reader").start();
		Thread keepalive = new Thread(mac + "-keepalive") {
			public void run() {
				try {
					while (!socket.isClosed()) {
						Thread.sleep(keepaliveSeconds * 1000L);
						send(message("keepalive"));
					}
				} catch (Exception e) {
					System.out.println(mac + " keepalive ends: " + e);
				}
			}
		};
		keepalive.setDaemon(true);
		keepalive.start();
	}

	public void run() {
		try {
			while (true) {
				JSONObject msg = read();
				String type = msg.optString("type");
				// A device applies a setting before it answers.
				if (type.equals("cfg")) {
					apply(msg.optJSONObject("set"));
					Thread.sleep(300);
					send(message("ack").put("sequence", msg.getLong("sequence")));
				} else if (type.equals("get_status")) {
					Thread.sleep(300);
					send(message("status").put("sequence", msg.getLong("sequence")).put("status", state));
				}
			}
		} catch (Exception e) {
			System.out.println(mac + " connection ends: " + e);
		}
	}

	/** Takes each set entry; a wifi entry replaces the state's entry of the same radio mode. */
	synchronized void apply(JSONObject set) {
		if (set == null) {
			return;
		}
		for (String name : set.keySet()) {
			if (!name.equals("wifi")) {
				state.put(name, set.get(name));
				continue;
			}
			JSONArray wifi = state.getJSONArray("wifi");
			for (Object entry : set.getJSONArray("wifi")) {
				String mode = ((JSONObject) entry).getJSONObject("radio").getString("mode");
				for (int i = wifi.length() - 1; i >= 0; i--) {
					if (wifi.getJSONObject(i).getJSONObject("radio").getString("mode").equals(mode)) {
						wifi.remove(i);
					}
				}
				wifi.put(entry);
			}
		}
	}

	/** A new message of this type with the device's mac and its next sequence number. */
	public synchronized JSONObject message(String type) {
		return new JSONObject().put("type", type).put("sequence", ++sequence).put("mac", mac);
	}

	public synchronized void send(JSONObject msg) throws Exception {
		String text = msg.toString();
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		if (secret != null) {
			body = crypt(Cipher.ENCRYPT_MODE, Arrays.copyOf(body, (body.length + 15) / 16 * 16));
		}
		out.write(ByteBuffer.allocate(8 + body.length).put(HEAD).putInt(body.length).put(body).array());
		out.flush();
		System.out.println(mac + " >> " + text);
	}

	public JSONObject read() throws Exception {
		byte[] head = new byte[8];
		in.readFully(head);
		if (!Arrays.equals(Arrays.copyOf(head, 4), HEAD)) {
			throw new IOException("bad frame tag");
		}
		byte[] body = new byte[ByteBuffer.wrap(head, 4, 4).getInt()];
		in.readFully(body);
		if (secret != null) {
			body = crypt(Cipher.DECRYPT_MODE, body);
			int end = body.length;
			while (end > 0 && body[end - 1] == 0) {
				end--;
			}
			body = Arrays.copyOf(body, end);
		}
		String text = new String(body, StandardCharsets.UTF_8);
		System.out.println(mac + " << " + text);
		JSONObject msg = new JSONObject(text);
		received.add(msg);
		return msg;
	}

	public void close() throws IOException {
		socket.close();
	}

	private byte[] crypt(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(secret, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}

	private static String base64(BigInteger value) {
		return Base64.getEncoder().encodeToString(value.toByteArray());
	}

	public static void main(String[] args) throws Exception {
		Device device = new Device(args[0], args.length > 1 ? args[1] : "127.0.0.1");
		device.join();
		device.start(5);
	}
}
