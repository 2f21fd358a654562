/*
 * Converts between ints and big-endian bytes: int32 writes the low bytes of a value into the given
 * length, and bytes4Int reads four back.
 */
package com.evlevio.all.smartgateway.zuwangx.netlocal;

/**
 * Big-endian length prefixes of the local service's messages.
 */
public class Change {

	public static byte[] int32(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[length - 1 - i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	public static int bytes4Int(byte[] bytes) {
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}
}
