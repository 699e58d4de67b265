package com.valtator.manager;

/**
 * Base64 of byte arrays, handed on to java.util.Base64. Decoding skips line breaks
 * and other characters outside the alphabet.
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
