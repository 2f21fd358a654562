package com.evlevio.all.smartgateway.zuwangx.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC with the connection's 16-byte secret as key and a zero IV; the plaintext is
 * zero-padded to a multiple of 16 and the trailing zero bytes are dropped after decryption.
 */
public class AESUtil {

	public static byte[] encrypt(byte[] key, String source) {
		return encrypt(key, source.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] encrypt(byte[] key, byte[] source) {
		try {
			// Zero-pads to whole blocks, so 45 bytes become 48; a source ending in zero bytes
			// loses them on decrypt.
			return crypt(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(source, (source.length + 15) / 16 * 16));
		} catch (Exception e) {
			throw new IllegalArgumentException("AES encrypt failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Null when the data does not decrypt with this key, so the caller can read it as plain text.
	 */
	public static String decrypt(byte[] data, byte[] key) {
		try {
			// Data that is not a whole number of blocks, or a key not 16, 24 or 32 bytes long,
			// throws and gives null. Plain text of whole blocks decrypts to unreadable text
			// instead.
			byte[] plain = crypt(Cipher.DECRYPT_MODE, key, data);
			int end = plain.length;
			while (end > 0 && plain[end - 1] == 0) {
				end--;
			}
			return new String(plain, 0, end, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}
}
