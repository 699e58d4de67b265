/*
 * Plain stand-in for the bcqre 2D-barcode issuer library (com.bcqre.lib), which no package
 * registry serves. It keeps the called members so the report code runs: a profile loads when its
 * file exists, and the "barcode" it issues is the given document data, not an encrypted matrix.
 */
package com.bcqre.lib;

import java.io.File;

import com.bcqre.lib.common.BarCodeData;

public class EzIssuerJava {

	public static String LoadProfile1(String profilePath) {
		if (profilePath == null || !new File(profilePath).isFile())
			return "FAIL$profile not found: " + profilePath;
		return "OK$";
	}

	public static String CreateMatrix2Bin(String docNumber, String docName, String pageNames, int option,
			BarCodeData barCodeData, String key, int keyType, String extra, byte[] data) {
		if (data == null)
			return "FAIL$no data";
		barCodeData.getVector().add(data);
		return "OK$";
	}

	public static String CreateMatrixOrgDataByte(String barcodeType, String options, String defaults, String kind,
			String data, String fileList) {
		return "FAIL$matrix images are not issued by this stand-in";
	}
}
