/*
 * Tests that the gateway pushes its own Wi-Fi settings and status, read from the local service, to
 * registered devices. Wi-Fi is pushed while SameWifi is on, and status while SameStatus is on.
 * setting changes a value the local service reports, and the tests poll the stub device's state
 * for the pushed cfg. The class start checks that an empty LOID makes getSsids return null, then
 * sets the LOID used to decrypt passwords.
 */
package com.evlevio.all.smartgateway.zuwangx;

import static com.evlevio.all.smartgateway.zuwangx.TestGateway.ap;
import static com.evlevio.all.smartgateway.zuwangx.TestGateway.join;
import static com.evlevio.all.smartgateway.zuwangx.TestGateway.received;
import static com.evlevio.all.smartgateway.zuwangx.TestGateway.send;
import static com.evlevio.all.smartgateway.zuwangx.TestGateway.setting;
import static com.evlevio.all.smartgateway.zuwangx.TestGateway.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlevio.all.smartgateway.zuwangx.netlocal.AESUtils;
import com.evlevio.all.smartgateway.zuwangx.netlocal.MyLocalUtil;
import com.evlevio.smartgateway.stub.Device;
import com.evlevio.smartgateway.stub.Gateway;
import com.evlevio.smartgateway.stub.LocalService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The gateway's own Wi-Fi settings and status reach every device. */
public class SyncTest {

	@BeforeClass
	public static void start() throws Exception {
		TestGateway.start();
		// the platform has no LOID yet: nothing is read, and the LOID is asked for again
		setting("Loid", "");
		assertNull(MyLocalUtil.getSsids());
		setting("Loid", "loid0123456789");
	}

	private static boolean holds(Device device, String ssid) {
		return ssid.equals(ap(device, "2.4G").getString("ssid"));
	}

	@Test
	public void gatewayWifiIsPushedOnChangeWhileSameWifiIsOn() throws Exception {
		// The ssid is set before the join, so the first push after registration already carries
		// it.
		setting("SSID", "HomeGateway");
		Device device = join("A8A8A8A8A8A8");
		assertTrue(until(() -> holds(device, "HomeGateway"), 15));
		assertEquals("gateway-pass-1", ap(device, "2.4G").getString("key"));
		// The 5G entry takes the 2.4G ssid with a _5G suffix and the same password.
		assertEquals("HomeGateway_5G", ap(device, "5G").getString("ssid"));
		assertEquals("gateway-pass-1", ap(device, "5G").getString("key"));
		// the gateway has one band: its 5G entry mirrors the 2.4G one
		JSONObject cfg = received(device, "cfg").get(0);
		// A pushed cfg's mac is not the receiving device's own mac.
		assertEquals("A0B1C2D3E4F5", cfg.getString("mac"));
		JSONArray status = cfg.getJSONObject("status").getJSONArray("wifi");
		assertEquals(2, status.length());
		assertEquals("5G", status.getJSONObject(1).getJSONObject("radio").getString("mode"));
		assertEquals(6, status.getJSONObject(1).getJSONObject("radio").getInt("channel"));

		setting("SSID", "Renamed");
		assertTrue(until(() -> holds(device, "Renamed"), 15));

		assertEquals("0", send("SetSameWifi", new JSONObject().put("SameWiFiSwitch", 0)).getString("Status"));
		setting("SSID", "Paused");
		// With SameWifi off the change must not arrive within the wait, so until gives false.
		assertFalse(until(() -> holds(device, "Paused"), 12));
		assertEquals("0", send("SetSameWifi", new JSONObject().put("SameWiFiSwitch", 1)).getString("Status"));
		// Turning SameWifi back on pushes the value that changed while it was off.
		assertTrue(until(() -> holds(device, "Paused"), 15));
		device.close();
	}

	@Test
	public void gatewayStatusIsPushedWhileSameStatusIsOn() throws Exception {
		Device device = join("B9B9B9B9B9B9");
		setting("WIFIModuleStatus", "OFF");
		setting("LEDStatus", "ON");
		// SameStatus is off here, so the status changes must not be pushed.
		assertFalse(until(() -> device.state.has("ledswitch"), 7));

		assertEquals("0", send("SetSameStatus", new JSONObject().put("SameStatusSwitch", 1)).getString("Status"));
		assertTrue(until(() -> device.state.has("ledswitch"), 15));
		assertEquals("ON", device.state.getJSONObject("ledswitch").getString("status"));
		assertEquals("OFF", device.state.getJSONObject("wifiswitch").getString("status"));
		JSONArray timer = device.state.getJSONArray("wifitimer");
		assertEquals(14, timer.length());
		assertEquals("07:00", timer.getJSONObject(0).getString("time"));
		assertEquals("23:00", timer.getJSONObject(1).getString("time"));

		assertEquals("0", send("SetSameStatus", new JSONObject().put("SameStatusSwitch", 0)).getString("Status"));
		setting("LEDStatus", "OFF");
		// After SameStatus is switched off, the LED change must not reach the device.
		assertFalse(until(() -> device.state.getJSONObject("ledswitch").getString("status").equals("OFF"), 12));
		device.close();
	}

	@Test
	public void nothingIsPushedWhileTheLocalServiceIsDownOrAnswersEmpty() throws Exception {
		Device device = join("C0C0C0C0C0C0");
		assertEquals("0", send("SetSameStatus", new JSONObject().put("SameStatusSwitch", 1)).getString("Status"));
		setting("SSID", "BeforeDown");
		assertTrue(until(() -> holds(device, "BeforeDown") && device.state.has("ledswitch"), 15));
		// Counts the cfg messages so far, so the test can show that nothing is pushed while the
		// service is down.
		int cfgs = received(device, "cfg").size();

		Gateway.localService.stop();
		setting("SSID", "WhileDown");
		// With the local service stopped, get_SetDatas returns an empty result rather than
		// throwing.
		assertEquals(0, MyLocalUtil.get_SetDatas().length());
		assertFalse(until(() -> received(device, "cfg").size() > cfgs, 12));

		ServerSocket empty = new ServerSocket();
		// Reuse is set before bind so the port can be bound again right after a close.
		empty.setReuseAddress(true);
		empty.bind(new InetSocketAddress("127.0.0.1", 17998));
		Thread service = new Thread(() -> {
			while (true) {
				try (Socket socket = empty.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// Reads one request as a four-byte length and its body, then answers with a
					// zero length, which is an empty reply.
					in.readFully(new byte[in.readInt()]);
					new DataOutputStream(socket.getOutputStream()).writeInt(0);
				} catch (IOException closed) {
					return;
				}
			}
		});
		service.setDaemon(true);
		service.start();
		// An empty reply from the service also makes getSsids return null.
		assertNull(MyLocalUtil.getSsids());
		// the port is free once the thread has left accept
		empty.close();
		// Joining the thread makes sure this listener is gone before the local service binds
		// again.
		service.join();
		Gateway.localService.start();
		// Once the service is back, the value changed while it was down is pushed, so this check
		// uses a longer wait.
		assertTrue(until(() -> holds(device, "WhileDown"), 40));
		// Switches SameStatus back off as it was before this test.
		assertEquals("0", send("SetSameStatus", new JSONObject().put("SameStatusSwitch", 0)).getString("Status"));
		device.close();
	}

	@Test
	public void passwordsDecryptWithTheLoid() throws Exception {
		// getSsids returns passwords already decrypted with the LOID set in start.
		JSONObject wifi = MyLocalUtil.getSsids().getJSONObject("set").getJSONArray("wifi").getJSONObject(0);
		assertEquals("gateway-pass-1", wifi.getJSONArray("ap").getJSONObject(0).getString("key"));
		assertEquals("gateway-pass-1", AESUtils.decrypt(LocalService.encrypt("gateway-pass-1", "loid0123456789"), "loid0123456789"));
		// A LOID longer than 16 bytes and a non-ASCII password exercise the key cut to 16 bytes
		// and the UTF-8 handling.
		String longLoid = "loid-longer-than-sixteen";
		assertEquals("pässwort 12345678901234567890", AESUtils.decrypt(LocalService.encrypt("pässwort 12345678901234567890", longLoid), longLoid));
	}
}
