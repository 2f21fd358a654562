package com.evlevio.all.smartgateway.zuwangx.util;

/**
 * Base64 text of the key material; decode skips characters outside the Base64 alphabet.
 */
public class Base64 {

	/**
	 * A single line with no line breaks; decode accepts this and line-wrapped text alike.
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
