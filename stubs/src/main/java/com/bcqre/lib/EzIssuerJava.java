/*
 * Plain stand-in for the bcqre 2D-barcode issuer library (com.bcqre.lib), which no package
 * registry serves. It keeps the called members so the report code runs: a profile loads when its
 * file exists; CreateMatrix2Bin issues the given document data itself, not an encrypted matrix;
 * CreateMatrixOrgDataByte splits the document data evenly over the '$'-separated image files and
 * writes each part, unencrypted, as a plain QR code (PDF417 or Data Matrix when barcodeType names
 * one) through zxing, in the format of the file's extension. A part too big for one symbol fails.
 */
package com.bcqre.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bcqre.lib.common.BarCodeData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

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
		if (data == null || data.length() == 0)
			return "FAIL$no data";
		List<String> files = new ArrayList<String>();
		for (String name : (fileList == null ? "" : fileList).split("\\$"))
			if (name.length() != 0)
				files.add(name);
		if (files.isEmpty())
			return "FAIL$no image file";
		String type = barcodeType == null ? "" : barcodeType.toUpperCase().replace("_", "");
		BarcodeFormat format = type.contains("PDF417") ? BarcodeFormat.PDF_417
				: type.contains("DATAMATRIX") ? BarcodeFormat.DATA_MATRIX : BarcodeFormat.QR_CODE;
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.DATA_MATRIX_COMPACT, Boolean.TRUE); // Data Matrix applies the character set only then
		int n = Math.min(files.size(), data.length());
		try {
			for (int i = 0; i < files.size(); i++) {
				// each file holds its part of the data; files past the data's length repeat the last part
				int k = Math.min(i, n - 1);
				String part = data.substring((int) ((long) k * data.length() / n), (int) ((long) (k + 1) * data.length() / n));
				String name = files.get(i);
				int dot = name.lastIndexOf('.');
				String imageFormat = dot > name.lastIndexOf(File.separatorChar) ? name.substring(dot + 1) : "png";
				MatrixToImageWriter.writeToPath(new MultiFormatWriter().encode(part, format, 400, 400, hints), imageFormat,
						new File(name).toPath());
			}
		} catch (Exception e) {
			return "FAIL$" + e;
		}
		return "OK$";
	}
}
