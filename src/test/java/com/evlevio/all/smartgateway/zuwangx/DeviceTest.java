/*
 * Integration tests that drive the started gateway through stub devices and management requests.
 * Devices join, are listed and dropped, keep their connections alive, and have their Wi-Fi
 * configured. The framing, encryption and key agreement helpers are also checked directly. Each
 * test uses device macs that no other test in this class uses, because all of them share one
 * gateway.
 */
package com.evlevio.all.smartgateway.zuwangx;

import static com.evlevio.all.smartgateway.zuwangx.TestGateway.ap;
import static com.evlevio.all.smartgateway.zuwangx.TestGateway.join;
import static com.evlevio.all.smartgateway.zuwangx.TestGateway.received;
import static com.evlevio.all.smartgateway.zuwangx.TestGateway.send;
import static com.evlevio.all.smartgateway.zuwangx.TestGateway.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.ServerHandler;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command.CommandDispatcher;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command.DHCommand;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command.KeepAliveCommand;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task.DevRegTask;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task.KeepAliveTask;
import com.evlevio.all.smartgateway.zuwangx.util.AESUtil;
import com.evlevio.all.smartgateway.zuwangx.util.ParseUtil;
import com.evlevio.all.smartgateway.zuwangx.util.SocketUtil;
import com.evlevio.smartgateway.stub.Device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Devices join, stay, are listed and are configured. */
public class DeviceTest {

	@BeforeClass
	public static void start() throws Exception {
		TestGateway.start();
		// no Wi-Fi sync pushes between the management messages and what the devices hold
		assertEquals("0", send("SetSameWifi", new JSONObject().put("SameWiFiSwitch", 0)).getString("Status"));
	}

	/**
	 * Info lists devices as slash-separated records of pipe-separated fields, and an empty string
	 * means no device.
	 */
	private static String deviceList() {
		return send("GetDeviceList", new JSONObject()).getString("Info");
	}

	@Test
	public void devicesJoinAndAreListed() throws Exception {
		// Polls until devices left by earlier tests are gone, since the list is counted exactly
		// below.
		assertTrue(until(() -> deviceList().isEmpty(), 5));
		Device first = join("A1A1A1A1A1A1");
		Device second = join("B2B2B2B2B2B2");
		// The first three messages a device receives are the key agreement ack, a message carrying
		// the gateway's dh_key, and the ack to its registration.
		assertEquals("keyngack", first.received.get(0).getString("type"));
		assertNotNull(first.received.get(1).getJSONObject("data").getString("dh_key"));
		// the encrypted ack decrypted with the device's own side of the key agreement
		assertEquals("ack", first.received.get(2).getString("type"));
		assertEquals(3, first.received.get(2).getLong("sequence"));

		// The order of the records is not fixed, so each record is matched against either mac.
		String[] devices = deviceList().split("/");
		assertEquals(2, devices.length);
		for (String device : devices) {
			// Fields are vendor, model, mac, then the stub's hardware version, software version
			// and band, and last a number that must not be negative.
			String[] fields = device.split("\\|");
			assertEquals("StubVendor", fields[0]);
			assertEquals("EXT-1", fields[1]);
			assertTrue(fields[2].equals("A1A1A1A1A1A1") || fields[2].equals("B2B2B2B2B2B2"));
			assertEquals("HW1", fields[3]);
			assertEquals("1.0.0", fields[4]);
			assertEquals("2.4G", fields[5]);
			assertTrue(Long.parseLong(fields[6]) >= 0);
		}
		// Closing both connections must drop both devices from the list.
		first.close();
		second.close();
		assertTrue(until(() -> deviceList().isEmpty(), 5));
	}

	@Test
	public void keepaliveAndReportAreAckedEvenBackToBack() throws Exception {
		Device device = new Device("C3C3C3C3C3C3", "127.0.0.1");
		device.join();
		JSONObject keepalive = device.message("keepalive");
		JSONObject report = device.message("dev_report");
		// Both messages go out before either reply is read, so the gateway must answer two frames
		// arriving back to back, and answer them in order.
		device.send(keepalive);
		device.send(report);
		assertEquals(keepalive.getLong("sequence"), device.read().getLong("sequence"));
		assertEquals(report.getLong("sequence"), device.read().getLong("sequence"));
		device.close();
	}

	@Test
	public void silentConnectionIsClosedAfterTwentySeconds() throws Exception {
		Device device = new Device("D4D4D4D4D4D4", "127.0.0.1");
		// This device stops after the key agreement and never registers or sends a keepalive.
		device.send(device.message("keyngreq"));
		assertEquals("keyngack", device.read().getString("type"));
		long start = System.currentTimeMillis();
		try {
			// The read blocks until the gateway closes the socket, and the exception marks that
			// close.
			device.read();
		} catch (Exception closed) {
			// expected
		}
		long silent = System.currentTimeMillis() - start;
		// The window of 19 to 30 seconds leaves slack around a twenty-second idle limit.
		assertTrue("closed after " + silent + " ms", silent >= 19000 && silent < 30000);
	}

	@Test
	public void handlersSurviveConnectionsClosedBeforeDevReg() throws Exception {
		// a device that comes back stays listed whatever the handler it left serves next
		join("E5E5E5E5E5E8").close();
		// Waits for the first connection of this mac to be removed before the same mac joins
		// again.
		assertTrue(until(() -> deviceList().isEmpty(), 5));
		Device back = join("E5E5E5E5E5E8");
		// Six connections end after the key agreement without registering, and six more close with
		// no data at all.
		for (int i = 0; i < 6; i++) {
			Device device = new Device("E5E5E5E5E5E" + i, "127.0.0.1");
			device.send(device.message("keyngreq"));
			device.read();
			device.close();
			// A bare connect and close sends nothing, so it exercises a handler whose connection
			// ends before any frame arrives.
			new Socket("127.0.0.1", 32768).close();
		}
		// Gives the gateway time to handle the closed connections before the list is read.
		Thread.sleep(1500);
		assertTrue(deviceList().contains("E5E5E5E5E5E8"));
		// A fresh registration after all those closed connections must still succeed.
		Device device = join("E5E5E5E5E5E9");
		assertTrue(deviceList().contains("E5E5E5E5E5E9"));
		device.close();
		back.close();
	}

	/**
	 * Sends SetWifiConfig for access point index 0 on one band. The reply carries Status, and
	 * FailReason when the request is refused.
	 */
	private static JSONObject wifiConfig(String mac, String mode, String ssid, String pwd) {
		return send("SetWifiConfig", new JSONObject().put("infos",
				new JSONObject().put("mac", mac).put("mode", mode).put("apidx", 0).put("ssid", ssid).put("pwd", pwd)));
	}

	@Test
	public void wifiConfigStatusAndStateReachTheDevice() throws Exception {
		Device device = join("F6F6F6F6F6F6");
		String mac = "F6F6F6F6F6F6";

		assertEquals("0", wifiConfig(mac, "2.4G", "Net24", "password24").getString("Status"));
		assertEquals("Net24", ap(device, "2.4G").getString("ssid"));
		assertEquals("password24", ap(device, "2.4G").getString("key"));
		// Setting 5G later must leave the 2.4G access point as it was.
		assertEquals("0", wifiConfig(mac, "5G", "Net5", "password5").getString("Status"));
		assertEquals("Net5", ap(device, "5G").getString("ssid"));
		assertEquals("Net24", ap(device, "2.4G").getString("ssid"));
		// Mode both sets both bands: 5G gets the ssid with a _5G suffix and the same password.
		assertEquals("0", wifiConfig(mac, "both", "Home", "12345678").getString("Status"));
		assertEquals("Home", ap(device, "2.4G").getString("ssid"));
		assertEquals("Home_5G", ap(device, "5G").getString("ssid"));
		assertEquals("12345678", ap(device, "5G").getString("key"));

		// wifiSwitch 0 appears on the device as wifiswitch status OFF, and GetWifi reads it back
		// as "0".
		assertEquals("0", send("SetWifiStatus", new JSONObject().put("mac", mac).put("wifiSwitch", 0)).getString("Status"));
		assertEquals("OFF", device.state.getJSONObject("wifiswitch").getString("status"));

		JSONObject wifi = send("GetWifi", new JSONObject().put("mac", mac));
		assertEquals("0", wifi.getString("Status"));
		assertEquals("0", wifi.getString("wifiSwitch"));
		JSONArray infos = wifi.getJSONArray("infos");
		// GetWifi returns one entry per band and reports the password under pwd, while the device
		// holds it under key.
		assertEquals(2, infos.length());
		for (Object info : infos) {
			JSONObject ap = ((JSONObject) info).getJSONArray("ap").getJSONObject(0);
			boolean band24 = ((JSONObject) info).getString("mode").equals("2.4G");
			assertEquals(band24 ? "Home" : "Home_5G", ap.getString("ssid"));
			assertEquals("12345678", ap.getString("pwd"));
		}

		assertEquals("0", send("SetWifiStatus", new JSONObject().put("mac", mac).put("wifiSwitch", 1)).getString("Status"));
		assertEquals("1", send("GetWifi", new JSONObject().put("mac", mac)).getString("wifiSwitch"));
		device.close();
	}

	@Test
	public void requestsToTwoDevicesWithEqualSequencesEachGetTheirOwnReply() throws Exception {
		Device waiting = new Device("A9A9A9A9A9A9", "127.0.0.1");
		waiting.join();
		Device answering = join("B8B8B8B8B8B8");
		JSONObject[] reply = new JSONObject[1];
		// The first request runs on its own thread because it blocks until the waiting device
		// acks.
		Thread request = new Thread(() -> reply[0] = wifiConfig("A9A9A9A9A9A9", "2.4G", "Home", "12345678"));
		request.start();
		// the first request waits for this device's ack while the second one is answered
		JSONObject cfg = waiting.read();
		assertEquals("0", send("SetWifiStatus", new JSONObject().put("mac", "B8B8B8B8B8B8").put("wifiSwitch", 0)).getString("Status"));
		// The two cfg messages carry equal sequences, so the reply must be matched by device as
		// well as by sequence.
		assertEquals(cfg.getLong("sequence"), received(answering, "cfg").get(0).getLong("sequence"));
		// Only now does the first request get its ack, echoing its cfg's sequence.
		waiting.send(waiting.message("ack").put("sequence", cfg.getLong("sequence")));
		request.join();
		assertEquals("0", reply[0].getString("Status"));
		waiting.close();
		answering.close();
	}

	@Test
	public void configurationMistakesGetStatusOne() throws Exception {
		Device device = join("A7A7A7A7A7A7");
		String mac = "A7A7A7A7A7A7";
		// Counts the cfg messages already received so the end can show that no refused request
		// reached the device.
		int cfgs = received(device, "cfg").size();
		JSONObject reply = wifiConfig(mac, "3G", "Home", "12345678");
		assertEquals("1", reply.getString("Status"));
		assertEquals("system error mode must be 2.4G or 5G", reply.getString("FailReason"));
		reply = wifiConfig(mac, "2.4G", "Home", "123");
		assertEquals("system error pwd's length must be more than 8", reply.getString("FailReason"));
		reply = wifiConfig("000000000000", "2.4G", "Home", "12345678");
		assertEquals("system error get device is null by mac", reply.getString("FailReason"));
		reply = send("SetWifiStatus", new JSONObject().put("mac", mac).put("wifiSwitch", 2));
		assertEquals("1", reply.getString("Status"));
		assertEquals("wifiSwitch must be 0 or 1", reply.getString("FailReason"));
		reply = send("GetWifi", new JSONObject().put("mac", "000000000000"));
		assertEquals("the connection of device is off", reply.getString("FailReason"));
		assertEquals(cfgs, received(device, "cfg").size());
		device.close();
	}

	@Test
	public void framesAreTaggedAndLengthPrefixed() {
		// With length 0x01020304 each length byte differs, so the byte order shows in the hex.
		byte[] head = ParseUtil.createHead(0x01020304);
		assertEquals("3f721fb501020304", ParseUtil.bytesToHexString(head));
		assertTrue(ServerHandler.checkHead(head));
		// Changing one marker byte must make checkHead refuse the head.
		head[3] = 0;
		assertFalse(ServerHandler.checkHead(head));
	}

	/** One frame as a device reads it, decrypted with the key. */
	private static JSONObject frame(DataInputStream in, byte[] key) throws Exception {
		// A frame is an eight-byte head followed by a body whose length is the big-endian int in
		// head bytes 4 to 7.
		byte[] head = new byte[8];
		in.readFully(head);
		byte[] body = new byte[ByteBuffer.wrap(head, 4, 4).getInt()];
		in.readFully(body);
		return new JSONObject(AESUtil.decrypt(body, key));
	}

	@Test
	public void keepaliveAndRegistrationTasksAnswerAndLeaveTheConnectionOpen() throws Exception {
		// Sixteen bytes, which is the AES-128 key size that AESUtil uses.
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		// A loopback socket pair lets the test read exactly what the tasks write to the gateway
		// end.
		try (ServerSocket server = new ServerSocket(0);
				Socket device = new Socket("127.0.0.1", server.getLocalPort());
				Socket gateway = server.accept()) {
			CommandBean bean = new CommandBean();
			bean.setSequence(4L);
			bean.setMac("A1");
			// Both tasks run on the test thread, so their frames arrive in call order: the ack for
			// sequence 4, then a cfg with sequence 5.
			new KeepAliveTask(gateway, new KeepAliveCommand(bean), key).run();
			new DevRegTask(gateway, key, 5).run();
			DataInputStream in = new DataInputStream(device.getInputStream());
			JSONObject ack = frame(in, key);
			assertEquals("ack", ack.getString("type"));
			assertEquals(4, ack.getLong("sequence"));
			JSONObject cfg = frame(in, key);
			assertEquals("cfg", cfg.getString("type"));
			assertEquals(5, cfg.getLong("sequence"));
			// The tasks must write without closing the gateway's socket.
			assertFalse(gateway.isClosed());
		}
	}

	@Test
	public void socketSendsArePlainUnlessEncryptedAndFailuresReachTheCaller() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// With the encrypt flag false the body after the 8-byte head is plain JSON, sent as a cfg
		// with sequence 7.
		SocketUtil.sendMsg("{}".getBytes("UTF-8"), "0123456789abcdef".getBytes("UTF-8"), false, 7, new DataOutputStream(bytes));
		byte[] sent = bytes.toByteArray();
		assertTrue(ServerHandler.checkHead(sent));
		JSONObject cfg = new JSONObject(new String(sent, 8, sent.length - 8, "UTF-8"));
		assertEquals("cfg", cfg.getString("type"));
		assertEquals(7, cfg.getLong("sequence"));

		// Every write throws, so sendMsg must let the IOException reach the caller instead of
		// handling it.
		DataOutputStream broken = new DataOutputStream(new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("connection lost");
			}
		});
		try {
			SocketUtil.sendMsg("{}".getBytes("UTF-8"), null, true, 8, broken);
			fail("a failed send is reported");
		} catch (IOException expected) {
		}
	}

	@Test
	public void messagesDecryptWithTheKeyAndFallBackToPlainText() throws Exception {
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		String json = "{\"type\":\"keepalive\",\"sequence\":5,\"mac\":\"A1\"}";
		byte[] encrypted = AESUtil.encrypt(key, json);
		// Encryption zero-pads to whole 16-byte blocks, and decryption drops the padding to give
		// back the original text.
		assertEquals(0, encrypted.length % 16);
		assertEquals(json, AESUtil.decrypt(encrypted, key));
		// The plain JSON is 44 bytes, not a block multiple, so decryption fails and returns null.
		assertNull(AESUtil.decrypt(json.getBytes("UTF-8"), key));

		CommandDispatcher dispatcher = new CommandDispatcher();
		assertEquals("keepalive", dispatcher.createCommand(encrypted, key, "ip").getBean().getType());
		// The dispatcher accepts the same message encrypted or plain, falling back to the text
		// when it does not decrypt.
		assertEquals("keepalive", dispatcher.createCommand(json.getBytes("UTF-8"), key, "ip").getBean().getType());
		// plain text a whole number of blocks long
		String blocks = "{\"type\":\"ack\",\"sequence\":12,\"mac\":\"A1B2C3D4E5F\"}";
		assertEquals(48, blocks.length());
		// At 48 bytes the text decrypts without error into garbage, so the dispatcher must still
		// fall back to the plain text.
		assertEquals("ack", dispatcher.createCommand(blocks.getBytes("UTF-8"), key, "ip").getBean().getType());
		// Text that is neither encrypted nor JSON gives no command.
		assertNull(dispatcher.createCommand("not json".getBytes("UTF-8"), key, "ip"));
	}

	@Test
	public void keyAgreementGivesBothSidesOneSixteenByteSecret() {
		// The prime is read as unsigned from the same Base64 text the message carries as dh_p.
		BigInteger p = new BigInteger(1, Base64.getDecoder().decode("rhWmeN1+FkliijYNC+Lv0w=="));
		BigInteger devicePrivate = new BigInteger("123456789abcdef0123456789abcde", 16);
		// The device's public value is 2 raised to its private exponent mod p.
		BigInteger devicePublic = BigInteger.valueOf(2).modPow(devicePrivate, p);
		CommandBean bean = new CommandBean();
		bean.setData(new JSONObject().put("dh_p", "rhWmeN1+FkliijYNC+Lv0w==").put("dh_g", "Ag==")
				.put("dh_key", Base64.getEncoder().encodeToString(devicePublic.toByteArray())));
		// execute stores the shared secret and the gateway's public value on the bean.
		new DHCommand(bean).execute();
		byte[] secret = bean.getSecretKey();
		// Sixteen bytes, so the secret can serve directly as the AES-128 key.
		assertEquals(16, secret.length);
		BigInteger gatewayPublic = new BigInteger(1, bean.getServerKey());
		// Raising the gateway's public value to the device's private exponent must give the same
		// secret, which shows that both sides agree.
		assertEquals(new BigInteger(1, secret), gatewayPublic.modPow(devicePrivate, p));
	}
}
