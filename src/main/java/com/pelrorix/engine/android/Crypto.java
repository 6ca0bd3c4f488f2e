package com.pelrorix.engine.android;

import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the game's state files with AES-GCM under a key derived from a seed; the seed from
 * generateID() ties a file to the device that wrote it.
 */
public class Crypto {

	/**
	 * Every stored string is the 12-byte IV followed by the cipher text, whose last 16 bytes are
	 * the tag. decrypt relies on this layout.
	 */
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	/**
	 * The same on every run of one device, also after a system update, different between devices.
	 */
	public String generateID() {
		// Only build fields feed the hash, so nothing here depends on the install, the user or the
		// time.
		String device = Build.BRAND + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE
				+ "|" + Build.PRODUCT + "|" + Build.BOARD + "|" + Build.HARDWARE;
		try {
			// 32 SHA-256 bytes as two hex digits each give a 64-character ID.
			return toHex(MessageDigest.getInstance("SHA-256").digest(device.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One line of Base64: the IV, then the sealed text.
	 */
	public String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on every call, because GCM must never reuse an IV under the same key.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(cleartext.getBytes("UTF-8"));
		// For a 10-byte cleartext: 12 IV + 10 text + 16 tag = 38 bytes, which is 52 Base64
		// characters.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	/**
	 * Throws when the seed or the data is wrong. Surrounding white space, such as the newline
	 * that writeToFile's reader appends, is ignored.
	 */
	public String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = Base64.decode(encrypted.trim(), Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key(seed), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		// A wrong seed or altered bytes fail the tag check here. Input shorter than the 12-byte IV
		// fails already in init.
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	private static SecretKeySpec key(String seed) throws Exception {
		// Any seed length gives a 32-byte digest, so the key is always AES-256.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), "AES");
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// %02x keeps the leading zero and prints a negative byte unsigned: 5 gives "05", -1
			// gives "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
