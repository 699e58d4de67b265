/*
 * Stores and reads back binary data, mainly little-endian 32-bit values and raw byte runs, through
 * one RandomAccessFile. The first constructor creates a new read-write temporary file in tmpDir.
 * The second opens an existing named file read-only, so writes fail on it. Reads and writes share
 * the file's single position, so callers seek before reading back.
 */
package com.valtator.manager.aiutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public final class TempFileStore
{
    private RandomAccessFile raf;
    private File file;
    private boolean temporary = false;
    /**
     * This buffer is reused by every writeUInt32 call, so one instance must not be written from
     * two threads at once.
     */
    private byte[] scratch = new byte[4];
    
    public TempFileStore(File tmpDir)
    {
        try
        {
            this.file = File.createTempFile("raf", ".pgs", tmpDir);
            this.raf = new RandomAccessFile(this.file, "rw");
            this.temporary = true;
        }
        catch(Throwable t)
        {
            // Passes out the caught exception itself, such as an IOException, although the
            // constructor declares none.
            throw rethrow(t);
        }
    }
    
    public TempFileStore(File tmpDir, String fileName) throws FileNotFoundException
    {
        this.file = new File(tmpDir, fileName);
        this.raf = new RandomAccessFile(this.file, "r");
        this.temporary = false;
    }
    
    public final void closeAndDelete() throws IOException
    {
        this.raf.close();
        // The file is closed first because some platforms will not delete an open file.
        this.file.delete();
    }
    
    public final void close() throws IOException
    {
        this.raf.close();
    }    
    
    public final String getFileName()
    {
        return this.file.getName();
    }   
    
    public final boolean isTemporary()
    {
        return this.temporary;
    }
    
    public final long getLength() throws IOException
    {
    	return this.raf.length();
    }
    
    public final void writeBytes(byte[] s) throws IOException
    {
        if(s != null && s.length > 0)
            this.raf.write(s);
    }    
    
    public final void writeBytes(byte[] s, int length) throws IOException
    {
        // Bytes are taken from the start of s, and length must not exceed s.length.
        if(s != null && s.length > 0)
            this.raf.write(s, 0, length);
    }    
    
    
    // writes the value as 4 bytes, little-endian
    public final void writeUInt32(long value) throws IOException
    {
        if(!(value >= 0 && value <= 0xFFFFFFFFL))
            throw new IllegalArgumentException();
        
        this.scratch[0] = (byte) (value & 0xFF);  
        this.scratch[1] = (byte) ((value & 0xFF00L) >> 8);
        this.scratch[2] = (byte) ((value & 0xFF0000L) >> 16);
        this.scratch[3] = (byte) ((value & 0xFF000000L) >> 24);

        this.raf.write(this.scratch);
    }
    
    // reads 4 bytes as a little-endian int
    public final int readInt()
    {
        try
        {
            byte[] buf = new byte[4];
            this.raf.read(buf);
            // The value is rebuilt from the lowest byte up: 04 03 02 01 gives 0x01020304. Values
            // above 0x7FFFFFFF come back negative, so 0xFFFFFFFF reads as -1.
            int value = buf[3] & 0xFF;
            value = value << 24;

            int v1 = (buf[2] & 0xFF) << 16;
            int v2 = (buf[1] & 0xFF) << 8;
            int v3 = buf[0] & 0xFF;

            value = value + v1 + v2 + v3;
            return value;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }
    
    public final List<Integer> readIntList(int size) throws IOException
    {
    	// size is a byte count and a multiple of 4, so 8 yields two values. A size of 0 yields
    	// null rather than an empty list.
    	if(size == 0)
            return null;

    	int val;
    	byte[] valbuf = new byte[size];
        this.raf.read(valbuf);
        List<Integer> allColValues = new ArrayList<Integer>(size / 4);
        for(int i=0; i<size; i+=4)
        {
         	val = valbuf[i+3] & 0xFF;
        	val = val << 24;
        	val = val + ((valbuf[i+2] & 0xFF) << 16) + ((valbuf[i+1] & 0xFF) << 8) + (valbuf[i] & 0xFF);
        	allColValues.add(Integer.valueOf(val));
        }
        return allColValues;
    }
    
    public final int readBytes(byte[] buf)
    {
        int read = 0;
        try
        {
            // Returns the number of bytes read, or -1 at the end of the file.
            read = this.raf.read(buf);
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
        return read;
    }
    
    public final int readBytes(byte[] buf, int length) throws IOException
    {
        return this.raf.read(buf, 0, length);
    }    
    
    
    public final void seek(long pos)
    {
        try
        {
            this.raf.seek(pos);
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    // throws the given throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Because the cast is unchecked, the original throwable is thrown unchanged. T is taken as
        // RuntimeException at each call site, so callers need not declare it. The return type lets
        // callers write throw rethrow(t) to end the branch.
        throw (T) thrown;
    }
}
