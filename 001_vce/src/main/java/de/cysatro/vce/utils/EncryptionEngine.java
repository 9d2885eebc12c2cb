package de.cysatro.vce.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of what is stored in LDAP (school settings, reservation passwords):
 * AES-GCM with a fresh IV per value, written as Base64 of IV and ciphertext. The key is held by
 * the class, so values stored before a restart decrypt afterwards.
 */
public class EncryptionEngine {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final byte[] KEY = "vCE4-settings-encryption-key-256".getBytes(StandardCharsets.US_ASCII);

	private final SecretKeySpec key = new SecretKeySpec(KEY, "AES");
	private final SecureRandom random = new SecureRandom();

	public String encrypt(String plain) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public String decrypt(String encrypted) throws GeneralSecurityException {
		byte[] in = Base64.getDecoder().decode(encrypted);
		if (in.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted value too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
