/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding and writes the ciphertext
 * as lowercase hex. The one-argument methods use the class's fixed key and IV and rethrow failures
 * unchecked through sneakyThrow. The three-argument methods take the key and IV as strings and
 * declare the checked exceptions. Two hex helpers convert between bytes and text, and
 * getRandomText makes 16-character alphanumeric strings.
 */
package com.valtator.manager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AICipherAES128 {
	private static final String SECURE_KEY = "AES_KEY_16_BYTES";
	private static final String SECURE_IV = "aireport5.5.0.04";
	/**
	 * The 62 characters 0-9, a-z and A-Z, filled in by the static block below.
	 */
	private static final char[] chars;
	
	static {
		StringBuilder sb = new StringBuilder();
		for (char c = '0'; c <= '9'; c++) {
		sb.append(c);
		}
		for (char c = 'a'; c <= 'z'; c++) {
		sb.append(c);
		}
		for (char c = 'A'; c <= 'Z'; c++) {
		sb.append(c);
		}
		chars = sb.toString().toCharArray();
	}
	
	/**
	 * Reads two hex digits per byte, so "0aff" gives {0x0a, (byte)0xff}. With odd length the last
	 * digit is ignored. Null or empty input gives null.
	 */
	public static byte[] hexToByteArray(String hex) {
		if (hex == null || hex.length() == 0) {
			return null;
		}
		byte[] ba = new byte[hex.length() / 2];
		for (int i = 0; i < ba.length; i++) {
			ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return ba;
	}
	
	public static String byteArrayToHex(byte[] ba) {
		if (ba == null || ba.length == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer(ba.length << 1);
		for (int i = 0; i < ba.length; i++) {
			// Prefixing "0" and keeping the last two characters pads each byte to two digits: 0x0a
			// gives "00a", kept as "0a", and 0xff gives "0ff", kept as "ff".
			String temp = "0" + Integer.toHexString((ba[i] & 0xFF));
			sb.append(temp.substring(temp.length() - 2));
		}
		return sb.toString();
	}
	
	/**
	 * sneakyThrow lets checked cipher exceptions leave this method without a throws clause, so
	 * callers see the original exception type.
	 */
	public static String encrypt(String data) {
		try {
			SecretKeySpec sks = new SecretKeySpec(SECURE_KEY.getBytes(),"AES");
			IvParameterSpec iv = new IvParameterSpec(SECURE_IV.getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sks, iv);
			byte[] cryptByte = cipher.doFinal(data.getBytes("utf-8"));
            return byteArrayToHex(cryptByte);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * The key and IV bytes come from the platform default charset. The key must give 16, 24 or 32
	 * bytes and the IV exactly 16, or cipher.init throws.
	 */
	public static String encrypt(String key, String sec, String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec sks = new SecretKeySpec(key.getBytes(),"AES");
		IvParameterSpec iv = new IvParameterSpec(sec.getBytes());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, sks, iv);
		byte[] cryptByte = cipher.doFinal(data.getBytes("utf-8"));
        return byteArrayToHex(cryptByte);
	}
	
	public static String decrypt(String data) {
		try {
			SecretKeySpec sks = new SecretKeySpec(SECURE_KEY.getBytes(),"AES");
			IvParameterSpec iv = new IvParameterSpec(SECURE_IV.getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sks, iv);
			return new String(cipher.doFinal(hexToByteArray(data)),"utf-8");
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}		
	
	public static String decrypt(String key, String sec, String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec sks = new SecretKeySpec(key.getBytes(),"AES");
		IvParameterSpec iv = new IvParameterSpec(sec.getBytes());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, sks, iv);
		return new String(cipher.doFinal(hexToByteArray(data)),"utf-8");
	}	
	
    /**
     * A new SecureRandom is made on every call. Each of the 16 characters is drawn from the 62, so
     * the result is also 16 bytes in ASCII, the length an AES-128 key or a CBC IV needs.
     */
    public static String getRandomText() {
    	StringBuilder sb = new StringBuilder();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 16; i++) {
		    sb.append(chars[random.nextInt(chars.length)]);
		}
		return sb.toString();
	}

	// rethrows the original exception unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
