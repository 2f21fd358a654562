package com.evlevio.all.smartgateway.zuwangx.netlocal;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text of the local service's Parameter and return_Parameter fields.
 */
public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] text) {
		// The MIME decoder skips line breaks and other non-alphabet characters instead of
		// throwing.
		return java.util.Base64.getMimeDecoder().decode(new String(text).getBytes(StandardCharsets.US_ASCII));
	}
}
