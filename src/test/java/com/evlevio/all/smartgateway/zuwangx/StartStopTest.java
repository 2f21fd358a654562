package com.evlevio.all.smartgateway.zuwangx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

/** J1: the bundle starts on the platform's context and stops with it. */
public class StartStopTest {

	private static boolean poolThreadsAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getName().startsWith("pool-")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startListensAndAnswersThenStopEndsTheTasks() throws Exception {
		TestGateway.start();
		new Socket("127.0.0.1", 32768).close();
		assertEquals("1", TestGateway.send("{\"CmdType\":\"GetSameWifi\",\"SequenceId\":\"1\"}").getString("SameWiFiSwitch"));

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
}
