package com.telvator.bfglib.bfgpurchase;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.telvator.bfglib.bfgManager;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the purchase stores. What they keep of a receipt is encrypted (AES-GCM) with a key made
 * from this device and app, so a copied database does not open elsewhere.
 */
public abstract class DataStore {

	private static final String TAG = "DataStore";
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	/**
	 * Same layout as Crypto: a 12-byte IV, then the cipher text ending in a 16-byte tag.
	 */
	private static final int TAG_BITS = 128;

	public abstract int entryCount();

	protected abstract void _clean();

	protected byte[] _encrypt(byte[] clear) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, deviceKey(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(clear);
			// A 100-byte entry is stored as 12 + 100 + 16 = 128 bytes.
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
			return result;
		} catch (GeneralSecurityException e) {
			// Unchecked, so callers declare nothing. A null context from deviceKey is not caught
			// here and propagates.
			throw new IllegalStateException("Cannot encrypt", e);
		}
	}

	/**
	 * Data that was not encrypted on this device cannot be read: the result is empty.
	 */
	protected byte[] _decrypt(byte[] sealed) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, deviceKey(), new GCMParameterSpec(TAG_BITS, sealed, 0, IV_LENGTH));
			// Any failure returns an empty array and is never thrown: short input, a different
			// device key, altered bytes or null. Callers must treat empty as unreadable.
			return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
		} catch (Exception e) {
			Log.e(TAG, "Cannot decrypt a stored entry", e);
			return new byte[0];
		}
	}

	private static SecretKeySpec deviceKey() throws GeneralSecurityException {
		// Needs bfgManager initialized; before that the context is null.
		Context context = bfgManager.getBaseContext();
		// A new ANDROID_ID or package name gives a new key, and older entries then read as empty.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String material = androidId + "|" + context.getPackageName();
		// getBytes() uses the platform charset, which is UTF-8 on Android.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.getBytes());
		// The first 16 of the 32 digest bytes make an AES-128 key.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
