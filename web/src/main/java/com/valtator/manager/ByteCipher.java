/*
 * Encrypts byte arrays by XORing each byte with one derived key byte and then subtracting a
 * second. decryptString undoes this on Base64 text by adding and then XORing, and reads the result
 * as EUC-KR.
 */
package com.valtator.manager;

public final class ByteCipher {

	private final byte xorKey;
	private final byte subKey;

	// derives two non-zero, distinct key bytes from the given key
	private ByteCipher(String tokenSrc, int _IKey) {
		int h = 0;

		if(_IKey == 0)
			_IKey = 1;
		
		// Raises h until both bytes are non-zero and unequal. The outcome depends only on _IKey,
		// so equal keys give equal key bytes.
		while (true) {
			byte ut = (byte) (h + 25264664);
			byte d = (byte) (_IKey + ut);
			byte s = (byte) ((_IKey + 1) ^ ut);

			if (d == 0 || s == 0 || d == s) {
				h++;
				continue;
			}

			xorKey = d;
			subKey = s;
			break;
		}
	}

	public ByteCipher(int _IKey) {
		this("UTF-8", _IKey);
	}

	public final byte[] encryptBytes(byte[] rawData) {
		int len = rawData.length;
		byte[] d = new byte[len];

		for (int i = 0; i < len; i++) {
			d[i] = (byte) ((rawData[i] ^ xorKey) - subKey);
		}

		return d;
	}
	
	/**
	 * Zero bytes pass through unchanged, but a non-zero byte equal to xorKey ^ subKey also becomes
	 * zero.
	 */
	public final byte[] encryptBytesKeepZeros(byte[] rawData) {
		int len = rawData.length;
		byte[] d = new byte[len];

		for (int i = 0; i < len; i++) {
			if(rawData[i] == 0)
				d[i] = rawData[i];
			else
				d[i] = (byte) ((rawData[i] ^ xorKey) - subKey);
		}

		return d;
	}

	public final String decryptString(String rawText) {
		// Any failure in decoding or charset conversion becomes an IllegalArgumentException that
		// carries no cause.
		try {
			byte[] b = Base64.decode(rawText
					.getBytes("euc-kr"));

			int len = b.length;
			byte[] d = new byte[len];

			for (int i = 0; i < len; i++) {
				d[i] = (byte) ((b[i] + subKey) ^ xorKey);
			}

			return new String(d, "euc-kr");
		} catch (Exception e) {
			throw new IllegalArgumentException("Decryption failed");
		}
	}
}
