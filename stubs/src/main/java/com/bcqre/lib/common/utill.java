/*
 * Plain stand-in for the bcqre library's data packer (see EzIssuerJava): the packed data is the
 * file's bytes as given.
 */
package com.bcqre.lib.common;

public class utill {

	public byte[] addFile(Object previous, byte[] data, String type) {
		return data;
	}
}
