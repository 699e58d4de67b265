/*
 * Wraps a RandomAccessFile over either a new temp file (prefix raf, suffix .pgs) opened
 * read-write, or an existing named file opened read-only; isTemporary reports which. Integers are
 * stored as four bytes, least significant first, a layout shared by writeUnsignedInt, readInt and
 * readIntList. Reads and seek rethrow checked exceptions unwrapped through sneakyThrow, while
 * writes declare IOException. delete closes and removes the file; close only closes it.
 */
package com.valtator.manager.aiutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public final class TempRandomAccessFile {

	private RandomAccessFile file;
	private File tempFile;
	private boolean temporary = false;
	/**
	 * Scratch buffer shared by every writeUnsignedInt call on this instance.
	 */
	private byte[] intBuffer = new byte[4];

	public TempRandomAccessFile(File _localPath) {
		try {
			// With a null directory, File.createTempFile uses the system temp directory.
			tempFile = File.createTempFile("raf", ".pgs", _localPath);
			file = new RandomAccessFile(tempFile, "rw");
			
			temporary = true;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public TempRandomAccessFile(File _localPath, String _tname) throws FileNotFoundException {
		tempFile = new File(_localPath, _tname);
		// Read-only mode, so any write on this instance fails with IOException.
		file = new RandomAccessFile(tempFile, "r");

		temporary = false;
	}

	public final void delete() throws IOException {
		file.close();
		tempFile.delete();
	}

	public final void close() throws IOException {
		file.close();
	}
	
	public final String getName() {
		return tempFile.getName();
	}
	
	public final boolean isTemporary() {
		return temporary;
	}
	
	public final long length() throws IOException {
		return file.length();
	}
	
	public final void writeBytes(byte[] _bytes) throws IOException {
		if(_bytes == null || _bytes.length <= 0) {
			return;
		}

		file.write(_bytes);
	}
	
	public final void writeBytes(byte[] _bytes, int _length) throws IOException {
		if(_bytes == null || _bytes.length <= 0) {
			return;
		}

		file.write(_bytes, 0, _length);
	}
	
	public final void writeUnsignedInt(long _val) throws IOException {
		// To Unsigned Int
		if( _val < 0 || _val > 4294967295L) {
			throw new IllegalArgumentException();
		}
		
		intBuffer[0] = (byte) (_val & 0xff);
		intBuffer[1] = (byte) ((_val & 0xff00) >> 8);
		intBuffer[2] = (byte) ((_val & 0xff0000) >> 16);
		intBuffer[3] = (byte) ((_val & 0xff000000) >> 24);
		
		file.write(intBuffer);
	}
	
	public final int readInt() {
		int resultInt = 0;
		byte[] _bytes = null;

		try {
			_bytes = new byte[4];
			file.readFully(_bytes);

			// To UnSigned int 
			resultInt = ((_bytes[3] & 0xff) << 24) 
					+ ((_bytes[2] & 0xff) << 16) 
					+ ((_bytes[1] & 0xff) << 8)
					+ (_bytes[0] & 0xff);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		
		return resultInt;
	}
	
	public final List<Integer> readIntList(int readLen) throws IOException {
		// readLen is a byte count; 0 returns null rather than an empty list.
		if(readLen == 0) return null;
		
		int resultInt = 0;
		byte[] _bytes = new byte[readLen];
		file.readFully(_bytes);
		
		List<Integer> intList = new ArrayList<Integer>(readLen/4);
		// Each group of four bytes becomes one int in little-endian order, so readLen 8 yields two
		// entries.
		for(int i=0; i<readLen; i+=4) {
			// To UnSigned int
			resultInt = ((_bytes[i+3] & 0xff) << 24) 
					+ ((_bytes[i+2] & 0xff) << 16) 
					+ ((_bytes[i+1] & 0xff) << 8)
					+ (_bytes[i] & 0xff);
			
			intList.add(resultInt);
			resultInt = 0;
		}
		
		return intList;
	}
	
	public final int readBytes(byte[] _bytes) {
		int resultInt = 0;
		
		try {
			// Returns the number of bytes read, or -1 at end of file, per RandomAccessFile.read.
			resultInt = file.read(_bytes);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		
		return resultInt;
	}

	public final int readBytes(byte[] _bytes, int len) {
		int resultInt = 0;
		
		try {
			resultInt = file.read(_bytes, 0, len);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		
		return resultInt;
	}

	public final void seek(long _val) {
		try {
			file.seek(_val);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original Throwable is thrown unwrapped;
		// the RuntimeException return type only lets callers write throw sneakyThrow(e), and no
		// value is ever returned.
		throw (T) thrown;
	}
}
