/*
 * Checks the bundle's start and stop. After start, port 32768 accepts connections and management
 * requests are answered. After stop, that port refuses connections and no thread named with pool-
 * is left running. A second start on the same context must serve devices and requests as before.
 */
package com.evlevio.all.smartgateway.zuwangx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlevio.smartgateway.stub.Device;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;

/** The bundle starts on the platform's context and stops with it, and starts again. */
public class StartStopTest {

	private static boolean poolThreadsAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Executors' default thread factory names its threads pool-N-thread-M, so this catches
			// any such executor still running.
			if (thread.isAlive() && thread.getName().startsWith("pool-")) {
				return true;
			}
		}
		return false;
	}

	private static void stopEndsTheTasks() throws Exception {
		TestGateway.activator.stop(TestGateway.context());
		assertTrue("port 32768 still listens", TestGateway.until(() -> {
			try {
				new Socket("127.0.0.1", 32768).close();
				return false;
			} catch (java.net.ConnectException e) {
				return true;
			}
		}, 5));
		assertTrue("the bundle's tasks still run", TestGateway.until(() -> !poolThreadsAlive(), 10));
	}

	@Test
	public void startListensAndAnswersThenStopEndsTheTasks() throws Exception {
		TestGateway.start();
		new Socket("127.0.0.1", 32768).close();
		assertEquals("1", TestGateway.send("{\"CmdType\":\"GetSameWifi\",\"SequenceId\":\"1\"}").getString("SameWiFiSwitch"));
		stopEndsTheTasks();

		// started again after a stop, the bundle serves devices and requests as before
		TestGateway.activator.start(TestGateway.context());
		assertTrue(TestGateway.listening());
		Device device = TestGateway.join("A1B2C3D4E5F6");
		assertEquals("A1B2C3D4E5F6", TestGateway.send("GetDeviceList", new JSONObject()).getString("Info").split("\\|")[2]);
		assertEquals("the connection of device is off",
				TestGateway.send("GetWifi", new JSONObject().put("mac", "000000000000")).getString("FailReason"));
		device.close();
		stopEndsTheTasks();
	}
}
