/*
 * Sends a servlet response compressed with deflate: the constructor sets a 16 KB response buffer
 * and the Content-Encoding header, then wraps the response output stream in a
 * DeflaterOutputStream. Strings are encoded with the given charset, or UTF-8 when none is given,
 * and bytes pass straight through. finish must be called once after the last write; it flushes and
 * closes the stream and then ends the Deflater even if closing fails.
 */
package com.valtator.manager.aiutil;

import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletResponse;

public final class DeflateResponseStream {

	private final DeflaterOutputStream deflater;
	private final Deflater deflaterx;
	private String charset = "UTF-8";

	public DeflateResponseStream(boolean _usegzip, HttpServletResponse _response, String _charset) throws IOException {

		// The buffer size and header are set before anything is written; the servlet API rejects
		// setBufferSize once body content has been written.
		_response.setBufferSize(16384);
		_response.addHeader( "Content-Encoding", "deflate");
		if(_charset != null) {
			charset = _charset;
		}

		// The Deflater is supplied explicitly, so closing the DeflaterOutputStream does not end
		// it; the finally block in finish releases it.
		deflaterx = new Deflater();
		deflater = new DeflaterOutputStream(_response.getOutputStream(), deflaterx, 16384);
		
	}
	
	public final void finish() throws IOException {
		try {
			deflater.flush();
			deflater.close();
		} finally {
			deflaterx.end();
		}
	}
	
	public final void writeString(String _str) throws IOException {
		// Null and empty strings are skipped, so nothing is sent for them.
		if(_str == null || _str.length() <= 0) {
			return;
		}

		// Strings are always encoded with the charset field, which defaults to UTF-8.
		deflater.write(_str.getBytes(charset));
	}
	
	public final void writeBytes(byte[] _bytes) throws IOException {
		// Null and empty arrays are skipped.
		if(_bytes == null || _bytes.length <= 0) {
			return;
		}

		deflater.write(_bytes);
	}
	
}
