package com.evlevio.all.smartgateway.zuwangx;

import com.evlevio.smartgateway.stub.Device;
import com.evlevio.smartgateway.stub.Gateway;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * The gateway stand-in (Felix, platform services, local service) with the Activator started on its
 * context, as the platform starts the bundle; one per test JVM.
 */
public class TestGateway {
	public static File settings;
	public static Framework framework;
	public static final Activator activator = new Activator();

	/**
	 * A fresh temp directory on every call, so the copy below never finds its target already
	 * there. Call start once per JVM: activator is a single shared instance.
	 */
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("gateway").toFile();
		settings = new File(dir, "gateway.properties");
		// Tests write through setting() to this copy, never to the checked-in stubs file.
		Files.copy(Paths.get("stubs/gateway.properties"), settings.toPath());
		framework = Gateway.start(settings, new File(dir, "felix-cache"));
		activator.start(framework.getBundleContext());
		// The result is not checked, so start can return after about 10 s with the port still
		// closed.
		listening();
	}

	/** Waits until port 32768 takes connections; false on time out. */
	public static boolean listening() throws InterruptedException {
		return until(() -> {
			// A refused connection throws, which until counts as not yet.
			new Socket("127.0.0.1", 32768).close();
			return true;
		}, 10);
	}

	public static BundleContext context() {
		return framework.getBundleContext();
	}

	public static JSONObject send(String msg) {
		return new JSONObject(Gateway.send(context(), msg));
	}

	/** A management message of this CmdType with these extra fields. */
	public static JSONObject send(String cmdType, JSONObject fields) {
		// put returns fields itself, so the caller's object gains CmdType and SequenceId.
		return send(fields.put("CmdType", cmdType).put("SequenceId", "7").toString());
	}

	/** Writes one value into the settings file that the stand-ins answer from. */
	public static void setting(String name, String value) throws Exception {
		Properties properties = Gateway.settings(settings);
		properties.setProperty(name, value);
		try (java.io.OutputStream out = new java.io.FileOutputStream(settings)) {
			properties.store(out, null);
		}
	}

	/** A device that has joined and answers the gateway from now on. */
	public static Device join(String mac) throws Exception {
		Device device = new Device(mac, "127.0.0.1");
		// join reads its answers on this thread. start must follow it, because from then on the
		// reader thread takes every frame.
		device.join();
		device.start(3);
		return device;
	}

	/** The messages of this type the device has received so far. */
	public static List<JSONObject> received(Device device, String type) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		// Iterating a synchronizedList needs its lock held by hand, or the reader thread may add
		// messages mid-loop.
		synchronized (device.received) {
			for (JSONObject msg : device.received) {
				if (msg.optString("type").equals(type)) {
					list.add(msg);
				}
			}
		}
		return list;
	}

	/** The first ap of the device's radio of this mode. */
	public static JSONObject ap(Device device, String mode) {
		// apply holds the same lock while it replaces wifi entries. The ap returned is the live
		// object, so a later cfg swaps in a new one rather than changing this one.
		synchronized (device) {
			for (Object wifi : device.state.getJSONArray("wifi")) {
				if (((JSONObject) wifi).getJSONObject("radio").getString("mode").equals(mode)) {
					return ((JSONObject) wifi).getJSONArray("ap").getJSONObject(0);
				}
			}
		}
		return null;
	}

	/** Waits until the condition holds (false or an exception means not yet); false on time out. */
	public static boolean until(Callable<Boolean> condition, int seconds) throws InterruptedException {
		// The long multiply keeps large seconds from overflowing int. With 0 seconds the condition
		// is never called and the result is false.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.call()) {
					return true;
				}
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(200);
		}
		return false;
	}
}
