/*
 * Wraps a servlet response's output stream in a deflate compressor and writes little-endian
 * integers, strings and byte arrays into it. The constructor sets the header and the buffer, and
 * the write methods may then be called in any order. finish must come last, to complete the
 * deflate data and release the Deflater.
 */
package com.valtator.manager.aiutil;

import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletResponse;

public final class CompressedResponseStream
{
    private final DeflaterOutputStream dos;
    private final Deflater deflater;
    private String charset = "UTF-8";
	
    public CompressedResponseStream(boolean compress,
                                    HttpServletResponse response,
                                    String charset) throws IOException
    {
        if (charset != null)
            this.charset = charset;
        int size = 16384;
        // The buffer size and the Content-Encoding header are set before the output stream is
        // taken and anything is written, since a committed response rejects or ignores them.
        response.setBufferSize(size);
        response.addHeader("Content-Encoding", "deflate");
        // With compress false the data is still in deflate format, only stored uncompressed, so
        // the header stays correct.
        deflater = new Deflater(compress ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
        dos = new DeflaterOutputStream(response.getOutputStream(), deflater, size);
    }
    
    public final void finish() throws IOException
    {
        this.dos.flush();
        try
        {
            this.dos.close();
        }
        finally
        {
            // This runs even if close fails, freeing the Deflater's native memory.
            this.deflater.end();
        }
    }
    
    // writes the value as 4 bytes, little-endian
    public final void writeUInt32(long value) throws IOException
    {
        if(!(value >= 0 && value <= 0xFFFFFFFFL))
            throw new IllegalArgumentException();
        byte[] buf = new byte[4];
        // Example: 0x01020304 is written as the bytes 04 03 02 01.
        buf[0] = (byte) (value & 0xFF);  
        buf[1] = (byte) ((value & 0xFF00L) >> 8);
        buf[2] = (byte) ((value & 0xFF0000L) >> 16);
        buf[3] = (byte) ((value & 0xFF000000L) >> 24); 
        this.dos.write(buf);
    }


    public final void writeString(String s) throws IOException
    {
        if(s != null && s.length() > 0)
        {
            // The string is encoded with the given charset, or UTF-8 if none was passed. Null or
            // empty strings write nothing.
            this.dos.write(s.getBytes(charset));
        }
    }
    
    
    public final void writeBytes(byte[] s) throws IOException
    {
        if(s != null && s.length > 0)
        {
            this.dos.write(s);
        }
    }
}
