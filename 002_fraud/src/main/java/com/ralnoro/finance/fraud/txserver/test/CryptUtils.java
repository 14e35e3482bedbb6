/*
 * Encrypts strings to Base64 text and decrypts them with a javax.crypto cipher. The one-argument
 * methods read "algorithm|key" from this class's own AlgoKey annotation and delegate to the
 * three-argument methods. Those build a key spec from the key's UTF-8 bytes, run the cipher once,
 * and print the stack trace and return null on any failure.
 */
package com.ralnoro.finance.fraud.txserver.test;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

@AlgoKey("AES|CHANGE_ME_KEY_16")
public class CryptUtils {

	private static final String UTF_8 = "UTF-8";
	
	/**
	 * Encrypt with the algorithm and key given by the AlgoKey annotation ("algo|key").
	 */
	public static String encrypt(String value) {

		AlgoKey algoKey = CryptUtils.class.getAnnotation(AlgoKey.class);
		if (algoKey == null) {
			throw new IllegalArgumentException("no algo key provided");
		}
		
		// A value with fewer than two parts is rejected; the default "|" splits to an empty array.
		// Parts after the second are ignored.
		String[] parts = algoKey.value().split("\\|");
		if (parts == null || parts.length < 2)
			throw new IllegalArgumentException("bad algo key provided");
		
		String algo = parts[0];
		String key = parts[1];

		return encrypt(key, value, algo);
	}
	
	/**
	 * Decrypt with the algorithm and key given by the AlgoKey annotation ("algo|key").
	 */
	public static String decrypt(String value) {

		AlgoKey algoKey = CryptUtils.class.getAnnotation(AlgoKey.class);
		if (algoKey == null) {
			throw new IllegalArgumentException("no algo key provided");
		}
		
		String[] parts = algoKey.value().split("\\|");
		if (parts == null || parts.length < 2)
			throw new IllegalArgumentException("bad algo key provided");
		
		String algo = parts[0];
		String key = parts[1];

		return decrypt(key, value, algo);
	}

	/*************************************************************
	* @param key:  Secure key length should be 16 Bytes.
	* @return Base64 encode text
	*
	**************************************************************/
	public static String encrypt(String key, String value, String algo) {

		String ret = null;

		try {
			// For AES the key must be 16, 24 or 32 bytes; any other length makes init throw, so
			// the method returns null.
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(UTF_8), algo);
			// Given only an algorithm name, getInstance uses the provider's default mode and
			// padding.
			Cipher cipher = Cipher.getInstance(algo);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// The plaintext is encoded with the platform default charset, while the key uses
			// UTF-8.
			byte[] encrypted = cipher.doFinal(value.getBytes());
			ret = Base64.encodeBase64String(encrypted);

			// Every ciphertext is also printed to standard output.
			System.out.println("Encrypted:\n"+ret.trim());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/*************************************************************
	* Decrypt encoded text using secure key
	* @param encrypted : Base64 encode text string
	* @return decrypted text
	*
	**************************************************************/
	public static String decrypt(String key, String encrypted, String algo) {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(UTF_8), algo);
			Cipher cipher = Cipher.getInstance(algo);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			// Base64 is decoded first. Wrong key bytes, or input of the wrong length or padding,
			// make doFinal throw, and null is returned.
			byte[] original = cipher.doFinal(Base64.decodeBase64(encrypted));
			// The bytes become a String in the platform default charset, matching encrypt only
			// when both sides share that default.
			return new String(original);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static void main(String[] args) throws NoSuchAlgorithmException {
	}
}
