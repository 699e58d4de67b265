/*
 * Plain stand-in for the bcqre library's barcode result holder (see EzIssuerJava).
 */
package com.bcqre.lib.common;

import java.util.Vector;

public class BarCodeData {

	private final Vector<Object> vector = new Vector<Object>();

	public Vector<Object> getVector() {
		return vector;
	}
}
