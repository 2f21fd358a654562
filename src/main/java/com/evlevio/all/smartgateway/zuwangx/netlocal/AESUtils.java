package com.evlevio.all.smartgateway.zuwangx.netlocal;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The gateway's password scheme: AES/ECB/PKCS5Padding, key = the key text's UTF-8 bytes
 * zero-padded or cut to 16, the cipher text as Base64. The local service encrypts the Wi-Fi
 * password with the LOID as key.
 */
public class AESUtils {
	private static final String KEY = "smartgateway0000";

	/**
	 * Keyed with the LOID, so a wrong LOID or bad Base64 throws rather than returning text.
	 */
	public static String decrypt(String text, String loid) throws Exception {
		byte[] plain = cipher(Cipher.DECRYPT_MODE, loid).doFinal(Base64.decode(text.toCharArray()));
		return new String(plain, StandardCharsets.UTF_8);
	}

	/**
	 * Always keyed with KEY, so the result decrypts only when decrypt is given that same text as
	 * its key.
	 */
	public static String encrypt(String text) throws Exception {
		return new String(Base64.encode(cipher(Cipher.ENCRYPT_MODE, KEY).doFinal(text.getBytes(StandardCharsets.UTF_8))));
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// For example, a 14-byte LOID gets two zero bytes, and a 24-byte one keeps its first 16.
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"));
		return cipher;
	}
}
