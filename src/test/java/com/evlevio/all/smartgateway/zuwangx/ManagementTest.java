/*
 * Tests the gateway's replies to the platform's management messages. Each reply carries Status "0"
 * or "1". Settings are checked by reading them back, either through the matching get message or
 * from the bundle's data file. send takes either a command name and a body, or raw request text
 * for the malformed cases.
 */
package com.evlevio.all.smartgateway.zuwangx;

import static com.evlevio.all.smartgateway.zuwangx.TestGateway.send;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The platform's management messages. */
public class ManagementTest {

	@BeforeClass
	public static void start() throws Exception {
		TestGateway.start();
	}

	@Test
	public void forceWifiIsSavedAndAnUnknownValueRefused() throws Exception {
		// Each accepted value becomes the whole content of the forcewifi data file.
		for (String value : new String[] { "force2_4G", "force5G", "both", "neither" }) {
			JSONObject reply = send("WiFiForceEnable", new JSONObject().put("ForceWifi", value));
			assertEquals("0", reply.getString("Status"));
			assertEquals("Success", reply.getString("Description"));
			assertEquals(value, new String(Files.readAllBytes(TestGateway.context().getDataFile("forcewifi").toPath()), "UTF-8"));
		}
		JSONObject reply = send("WiFiForceEnable", new JSONObject().put("ForceWifi", "x"));
		assertEquals("1", reply.getString("Status"));
		assertEquals("Unknown ForceWifi value x", reply.getString("Description"));
		// A refused value leaves the last saved one, neither, in the file.
		assertEquals("neither", new String(Files.readAllBytes(TestGateway.context().getDataFile("forcewifi").toPath()), "UTF-8"));
	}

	@Test
	public void deviceListIsEmptyWithoutDevices() {
		// No test in this class joins a device, so the list is expected to be empty.
		JSONObject reply = send("GetDeviceList", new JSONObject());
		assertEquals("0", reply.getString("Status"));
		// With no device the list is the empty string, and CmdType echoes the request's command.
		assertEquals("", reply.getString("Info"));
		assertEquals("GetDeviceList", reply.getString("CmdType"));
	}

	@Test
	public void sameStatusDefaultsToZeroAndReadsBackWhatIsSaved() {
		// SameStatusSwitch reads 0 before anything has been saved.
		assertEquals("0", send("GetSameStatus", new JSONObject()).getString("SameStatusSwitch"));
		assertEquals("0", send("SetSameStatus", new JSONObject().put("SameStatusSwitch", 1)).getString("Status"));
		assertEquals("1", send("GetSameStatus", new JSONObject()).getString("SameStatusSwitch"));
		// A value other than 0 or 1 is refused with Status 1, and the saved value stays.
		assertEquals("1", send("SetSameStatus", new JSONObject().put("SameStatusSwitch", 2)).getString("Status"));
		assertEquals("1", send("GetSameStatus", new JSONObject()).getString("SameStatusSwitch"));
	}

	@Test
	public void sameWifiDefaultsToOneAndReadsBackWhatIsSaved() {
		// SameWiFiSwitch defaults to 1, the opposite of the status switch.
		assertEquals("1", send("GetSameWifi", new JSONObject()).getString("SameWiFiSwitch"));
		assertEquals("0", send("SetSameWifi", new JSONObject().put("SameWiFiSwitch", 0)).getString("Status"));
		assertEquals("0", send("GetSameWifi", new JSONObject()).getString("SameWiFiSwitch"));
		// The refused 2 leaves the saved 0 in place.
		assertEquals("1", send("SetSameWifi", new JSONObject().put("SameWiFiSwitch", 2)).getString("Status"));
		assertEquals("0", send("GetSameWifi", new JSONObject()).getString("SameWiFiSwitch"));
	}

	@Test
	public void malformedMessagesGetStatusOneWithADescription() {
		// Text that is not JSON still gets a reply, with Status 1.
		JSONObject reply = send("not json");
		assertEquals("1", reply.getString("Status"));
		assertEquals("JSONException", reply.getString("Description"));

		// An empty SequenceId is refused the same way as a missing CmdType.
		reply = send("{\"CmdType\":\"GetSameWifi\",\"SequenceId\":\"\"}");
		assertEquals("1", reply.getString("Status"));
		assertEquals("CmdType empty or SequenceId empty", reply.getString("Description"));

		reply = send("{\"SequenceId\":\"3\"}");
		assertEquals("CmdType empty or SequenceId empty", reply.getString("Description"));

		reply = send("{\"CmdType\":\"Reboot\",\"SequenceId\":\"3\"}");
		assertEquals("1", reply.getString("Status"));
		assertEquals("Unsupport CmdType Reboot", reply.getString("Description"));
		// An unsupported command still echoes its SequenceId, so the caller can match the refusal
		// to its request.
		assertEquals("3", reply.getString("SequenceId"));
	}
}
