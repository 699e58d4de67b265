/*
 * Turns a serialized barcode description and a text value into a barcode image, then returns that
 * image in one of four forms. render first decodes the Base64 settings blob. It deserializes the
 * blob through a stream that resolves only the settings class and String, and stores the result in
 * the barcode field that every render* method reads. The numeric kind selects one renderer. Each
 * renderer builds a barcode4j bean, or for QR a ZXing writer, from string settings in which
 * "<Default>" means keep the library's own value. The resulting bytes are either Base64-encoded,
 * or written to a timestamped file under the image path and returned as that path, as a URL
 * carrying the output of AICipherAES128.encrypt, or as a positioned img tag.
 */
package com.valtator.manager;

import ai.com.google.zxing.BarcodeFormat;
import ai.com.google.zxing.WriterException;
import ai.com.google.zxing.client.j2se.MatrixToImageWriter;
import ai.com.google.zxing.common.BitMatrix;
import ai.com.google.zxing.qrcode.QRCodeWriter;
import ai.org.krysalis.barcode4j.BaselineAlignment;
import ai.org.krysalis.barcode4j.ChecksumMode;
import ai.org.krysalis.barcode4j.HumanReadablePlacement;
import ai.org.krysalis.barcode4j.impl.codabar.CodabarBean;
import ai.org.krysalis.barcode4j.impl.code128.Code128Bean;
import ai.org.krysalis.barcode4j.impl.code128.EAN128Bean;
import ai.org.krysalis.barcode4j.impl.code39.Code39Bean;
import ai.org.krysalis.barcode4j.impl.datamatrix.DataMatrixBean;
import ai.org.krysalis.barcode4j.impl.datamatrix.SymbolShapeHint;
import ai.org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import ai.org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import ai.org.krysalis.barcode4j.impl.postnet.POSTNETBean;
import ai.org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import ai.org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import ai.org.krysalis.barcode4j.impl.upcean.UPCABean;
import ai.org.krysalis.barcode4j.impl.upcean.UPCEBean;
import ai.org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import ai.org.krysalis.barcode4j.tools.UnitConv;

import com.valtator.barcode.BarcodeObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Holds one request's placement box, content and decoded settings, so an instance is filled by the
 * constructor and then driven through render, which must run before any render* method can read
 * the barcode field.
 */
public final class BarcodeGenerator {
	/**
	 * Box position and size, all in points: left and top go only into the img tag, while width and
	 * height also fix the barcode height through the pt2mm calls in each renderer.
	 */
	private int left;
	private int top;
	private int width;
	private int height;
	/**
	 * Text to encode; the EAN-8 and UPC-E renderers use only its first seven characters, and the
	 * QR renderer may prefix it with the pattern setting.
	 */
	private String content;
	/**
	 * Base64 text of a serialized BarcodeObject; render strips "\n" characters from it before
	 * decoding.
	 */
	private String encodedBarcode;
	/**
	 * Resolution used for the barcode4j canvases and for the one-pixel default module width;
	 * renderDataMatrix assigns 300, and the field keeps that value for any later call on the same
	 * instance.
	 */
	private int dpi = 96;
	/**
	 * Settings read by every renderer; null until render has deserialized them.
	 */
	private BarcodeObject barcode;
	private Logger logger;

	/**
	 * Captures the placement box in points and the values to encode; only the logger is taken from
	 * reqres, so a null reqres throws NullPointerException here.
	 */
	public BarcodeGenerator(int left, int top, int width, int height,
			String content, String encodedBarcode, AIreqres reqres) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.content = content;
		this.encodedBarcode = encodedBarcode;
		logger = reqres.getLogger();
	}

	/**
	 * Returns null when the decoded bytes are not a valid serialization stream, and throws on any
	 * other decoding or rendering failure. The record type chooses the result: "BASE64_STREAM"
	 * returns the image Base64-encoded with no file written; "PATH" writes the file and returns
	 * its full path; "ContextUrl" writes it and returns the lookup URL; any other value writes it
	 * and returns an img tag. The image is rendered before the record type is first compared, so
	 * the rendering work happens whatever the mode.
	 */
	public final String render(String AIBarcodeRecordType) throws Exception {
		byte[] fileContent = (byte[])null;

		StringBuffer url = new StringBuffer();
		ByteArrayInputStream serializedStream;
		try {
			// Removing "\n" lets Base64 text wrapped over several lines decode as one block; a
			// decode failure is logged as #1025 and rethrown wrapped.
			String encodedStr = encodedBarcode.replaceAll("\n", "");
			byte[] raw = Base64.decode(encodedStr.getBytes());
			serializedStream = new ByteArrayInputStream(raw);
		} catch (Exception e) {
			logError("#1025 " + e);
			throw new Exception(e);
		}
		try {
			// The filtering stream rejects any class other than BarcodeObject and String; that
			// rejection is an InvalidClassException and reaches the general catch (#1030,
			// rethrown), whereas a bad stream header reaches the StreamCorruptedException catch
			// (#1127) and makes render return null.
			barcode = (BarcodeObject) barcodeObjectStream(serializedStream).readObject();
		} catch (StreamCorruptedException e) {
			logError("#1127 " + e);
			return null;
		} catch (Exception e) {
			logError("#1030 " + e);
			throw new Exception(e);
		}
		// Maps the stored kind code to a symbology: 0 Codabar, 1 Code 128, 2 Code 39, 3
		// Interleaved 2 of 5, 4 POSTNET, 5 EAN-128, 6 EAN-13, 7 EAN-8, 8 UPC-A, 9 UPC-E, 10
		// PDF417, 11 Data Matrix, 12 QR. Any other code leaves fileContent null, so no file is
		// written below, yet a path, URL or tag is still returned.
		switch (barcode.kindOfBarcode) {
		case 0:
			fileContent = renderCodabar();
			break;
		case 1:
			fileContent = renderCode128();
			break;
		case 2:
			fileContent = renderCode39();
			break;
		case 3:
			fileContent = renderInterleaved2Of5();
			break;
		case 4:
			fileContent = renderPostnet();
			break;
		case 5:
			fileContent = renderEan128();
			break;
		case 6:
			fileContent = renderEan13();
			break;
		case 7:
			fileContent = renderEan8();
			break;
		case 8:
			fileContent = renderUpca();
			break;
		case 9:
			fileContent = renderUpce();
			break;
		case 10:
			fileContent = renderPdf417();
			break;
		case 11:
			fileContent = renderDataMatrix();
			break;
		case 12:
			fileContent = renderQrCode();
		}

		// The name joins a random int, which may be negative (for -42 it starts "AIBarcode-42-"),
		// with a 15-digit yyMMddhhmmssSSS stamp whose hh field is a 12-hour clock.
		Random generator = new Random();
		int i = generator.nextInt();
		String fileName = "AIBarcode" + String.format("%d", new Object[] { Integer.valueOf(i) })
				+ "-"
				+ new SimpleDateFormat("yyMMddhhmmssSSS")
						.format(Calendar.getInstance().getTime()) + ".png";

		String encryptFileName = fileName;

		// Full path on disk: the file is written here, and this same string is returned in "PATH"
		// mode.
		String fileNameWithPath = AIScriptManager.aiURL.getImagePath()
				+ encryptFileName;

		// The full path, not just the file name, is passed to encrypt, so the nameTag value stands
		// for the whole location.
		encryptFileName = AICipherAES128.encrypt(fileNameWithPath);

		url.append(AIScriptManager.aiURL.getFlashCallTag());

		// Appends nameTag as a further parameter when the tag already has a query string and
		// starts a query otherwise: "x.do?a=1" becomes "x.do?a=1&nameTag=…", and "x.do" becomes
		// "x.do?nameTag=…".
		if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
			url.append("&nameTag=");
		} else {
			url.append("?nameTag=");
		}

		url.append(encryptFileName);

		// Returns before any file is written, so this mode leaves nothing on disk; the Base64
		// output is ASCII, so the UTF-8 decode gives back the encoded text as is.
		if (AIBarcodeRecordType.equals("BASE64_STREAM")) {
			return new String(Base64.encode(fileContent), "UTF-8");
		}

		// Skipped when no renderer matched. An open failure logs #1035. A write failure logs #1040
		// and closes the stream, ignoring any close error, before rethrowing. A close failure
		// after a good write logs #1045 and is rethrown too.
		if (fileContent != null) {
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(fileNameWithPath);
			} catch (FileNotFoundException e) {
				logError("#1035 " + e);
				throw new Exception(e);
			}
			try {
				fos.write(fileContent);
			} catch (IOException e) {
				logError("#1040 " + e);
				try {
					fos.close();
				} catch (IOException e2) {
				}
				throw new Exception(e);
			}
			try {
				fos.close();
			} catch (IOException e) {
				logError("#1045 " + e);
				throw new Exception(e);
			}
		}
		// Record types are matched exactly and case-sensitively; anything unmatched falls through
		// to the img tag.
		if (AIBarcodeRecordType.equals("PATH"))
			return fileNameWithPath;
		if (AIBarcodeRecordType.equals("ContextUrl")) {
			return url.toString();
		}

		// Positions the image absolutely with the box values in points, for example left 10, top
		// 20, width 144, height 72 gives "left:10pt;top:20pt;width:144pt;height:72pt;z-index:30",
		// with a single space as alt text.
		StringBuffer imgTag = new StringBuffer();

		imgTag.append("<img src=\"");

		imgTag.append(url.toString());

		imgTag.append("\"");

		imgTag.append(" alt=\" \" style=\"position:absolute;left:");

		imgTag.append(left);

		imgTag.append("pt;top:");

		imgTag.append(top);

		imgTag.append("pt;");

		imgTag.append("width:");

		imgTag.append(width);

		imgTag.append("pt;height:");

		imgTag.append(height);

		imgTag.append("pt;z-index:30");

		imgTag.append("\" />\r\n");
		return imgTag.toString();
	}
	
	/**
	 * Renders content as Codabar and returns JPEG bytes. Each optional setting is applied only
	 * when it is not "<Default>". Numeric settings go through Double.parseDouble, so a value such
	 * as "abc" throws NumberFormatException, which the catch logs as #1050 and rethrows wrapped.
	 */
	private byte[] renderCodabar() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			// Orientation names become canvas degrees: Left 90, Right -90, Upside Down 180; any
			// other name, "<Default>" included, keeps 0.
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			// The canvas draws into out at the current dpi; the bytes it writes there are
			// discarded further down by out.reset.
			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			CodabarBean bean = new CodabarBean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}
			// A mode name outside the four listed leaves the bean's own checksum mode in place.
			if (!barcode.checksumMode.equals("<Default>")) {
				if (barcode.checksumMode.equals("CP_AUTO")) {
					bean.setChecksumMode(ChecksumMode.CP_AUTO);
				} else if (barcode.checksumMode.equals("CP_ADD")) {
					bean.setChecksumMode(ChecksumMode.CP_ADD);
				} else if (barcode.checksumMode.equals("CP_CHECK")) {
					bean.setChecksumMode(ChecksumMode.CP_CHECK);
				} else if (barcode.checksumMode.equals("CP_IGNORE")) {
					bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				}

			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}

			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				// One device pixel per module by default: in2mm(1/96) = 25.4 / 96 ≈ 0.265 mm, so
				// at 96 dpi each narrow bar is one pixel wide.
				bean.setModuleWidth(UnitConv.in2mm(1.0D / dpi));
			}
			// Bottom, Top and None select the human-readable text placement; other names leave the
			// bean's default.
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}
			if (!barcode.wideFactor.equals("<Default>")) {
				bean.setWideFactor(Double.parseDouble(barcode.wideFactor));
			}

			// Turns quiet-zone margins on; their size is the quietZone setting when given, else
			// the bean's default.
			bean.doQuietZone(true);

			// This runs after the optional height setting, so the box always decides the height:
			// for Left or Right the symbol's height lies along the box width, e.g. a 144 pt wide
			// box gives pt2mm(144) = 144 × 25.4 / 72 = 50.8 mm; otherwise the box height is used.
			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			bean.generateBarcode(canvas, content);

			// The image is taken before finish, and out is cleared after it, so the returned bytes
			// are only those ImageIO encodes from this image as JPEG.
			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1050 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders content as Code 128 with the common settings; unlike Codabar no checksum mode or
	 * wide factor is applied, and failures log as #1055 and are rethrown wrapped.
	 */
	private byte[] renderCode128() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			// Same orientation mapping as the other barcode4j renderers: Left 90, Right -90,
			// Upside Down 180, else 0.
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			Code128Bean bean = new Code128Bean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}

			// The explicit module width is taken in millimetres, as barcode4j beans expect.
			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				UnitConv.pt2mm(width);
				// Default of one pixel at the current dpi (≈ 0.265 mm at 96 dpi); the resulting
				// width is read back through getBarWidth(1) and logged only when debug logging is
				// enabled.
				bean.setModuleWidth(UnitConv.in2mm(1.0D / dpi));
				String msg = "module width=" + bean.getBarWidth(1);

				if (logger.isDebugEnabled()) {
					logger.debug("AIBarcode " + msg);
				}
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}

			bean.doQuietZone(true);

			// Box dimension overrides any explicit height, swapped to the box width for sideways
			// orientations, as in renderCodabar.
			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			bean.generateBarcode(canvas, content);

			// Image captured before finish and re-encoded with ImageIO after out is cleared, so
			// only JPEG bytes from ImageIO are returned.
			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1055 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders content as Code 39, adding checksum display, start/stop display and extended
	 * character set flags; failures log as #1060 and are rethrown wrapped.
	 */
	private byte[] renderCode39() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			Code39Bean bean = new Code39Bean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}
			// No "<Default>" guard here: CP_AUTO, CP_ADD and CP_CHECK are matched by name, and
			// every other value, "<Default>" included, ends at CP_IGNORE.
			if (barcode.checksumMode.equals("CP_AUTO")) {
				bean.setChecksumMode(ChecksumMode.CP_AUTO);
			} else if (barcode.checksumMode.equals("CP_ADD")) {
				bean.setChecksumMode(ChecksumMode.CP_ADD);
			} else if (barcode.checksumMode.equals("CP_CHECK")) {
				bean.setChecksumMode(ChecksumMode.CP_CHECK);
			} else {
				barcode.checksumMode.equals("CP_IGNORE");
				bean.setChecksumMode(ChecksumMode.CP_IGNORE);
			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}
			// The gap between characters is set equal to the module width, so a module width of
			// "0.3" gives 0.3 mm bars and 0.3 mm gaps, and the default is 0.4 mm for both.
			if (!barcode.moduleWidth.equals("<Default>")) {
				double md = Double.parseDouble(barcode.moduleWidth);
				bean.setModuleWidth(md);
				bean.setIntercharGapWidth(md);
			} else {
				bean.setModuleWidth(0.4D);
				bean.setIntercharGapWidth(0.4D);
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}
			// Wide factor is the ratio of wide to narrow elements and is parsed as a double, e.g.
			// "2.5".
			if (!barcode.wideFactor.equals("<Default>")) {
				bean.setWideFactor(Double.parseDouble(barcode.wideFactor));
			}

			// These three flags are true only for the exact string "true"; "<Default>" or any
			// other value sets them false instead of keeping the bean's default.
			if (barcode.displayChecksum.equals("true")) {
				bean.setDisplayChecksum(true);
			} else {
				bean.setDisplayChecksum(false);
			}

			if (barcode.displayStartStop.equals("true")) {
				bean.setDisplayStartStop(true);
			} else {
				bean.setDisplayStartStop(false);
			}

			if (barcode.CharSetEnable.equals("true")) {
				bean.setExtendedCharSetEnabled(true);
			} else {
				bean.setExtendedCharSetEnabled(false);
			}

			bean.doQuietZone(true);

			// Box dimension overrides any explicit height, using the box width for Left or Right.
			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			bean.generateBarcode(canvas, content);

			BufferedImage buff = canvas.getBufferedImage();

			new BufferedImage(width * 96 / 72, height * 96 / 72, 12);

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1060 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders content as a Data Matrix symbol at 300 dpi with quiet zones turned off; failures log
	 * as #1065 and are rethrown wrapped.
	 */
	private byte[] renderDataMatrix() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Assigned before the canvas is made, since the canvas reads dpi when it is constructed.
		dpi = 300;
		int orientation = 0;
		try {
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			DataMatrixBean bean = new DataMatrixBean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}
			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				// Default module size of 1 mm, which at 300 dpi is about 11.8 pixels (300 / 25.4).
				bean.setModuleWidth(1.0D);
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}
			// "Rectangular" forces a rectangular symbol; any other non-default value forces a
			// square one.
			if (!barcode.shape.equals("<Default>")) {
				if (barcode.shape.equals("Rectangular")) {
					bean.setShape(SymbolShapeHint.FORCE_RECTANGLE);
				} else {
					bean.setShape(SymbolShapeHint.FORCE_SQUARE);
				}
			}

			// Quiet zones are off for this symbology, so the image ends at the symbol's edges.
			bean.doQuietZone(false);

			// Box dimension overrides any explicit height, using the box width for Left or Right.
			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			bean.generateBarcode(canvas, content);

			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1065 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders content as EAN-128 with checksum mode and the bracket-display option; failures log
	 * as #1070 and are rethrown wrapped.
	 */
	private byte[] renderEan128() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			EAN128Bean bean = new EAN128Bean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}
			// Unrecognized checksum names leave the bean's own mode.
			if (!barcode.checksumMode.equals("<Default>")) {
				if (barcode.checksumMode.equals("CP_AUTO")) {
					bean.setChecksumMode(ChecksumMode.CP_AUTO);
				} else if (barcode.checksumMode.equals("CP_ADD")) {
					bean.setChecksumMode(ChecksumMode.CP_ADD);
				} else if (barcode.checksumMode.equals("CP_CHECK")) {
					bean.setChecksumMode(ChecksumMode.CP_CHECK);
				} else if (barcode.checksumMode.equals("CP_IGNORE")) {
					bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				}

			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}

			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				// One pixel per module at the current dpi unless a width in millimetres is given.
				bean.setModuleWidth(UnitConv.in2mm(1.0D / dpi));
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}

			// Only the string "true" omits brackets; any other non-default value sets the option
			// false.
			if (!barcode.omitBrackets.equals("<Default>")) {
				if (barcode.omitBrackets.equals("true")) {
					bean.setOmitBrackets(true);
				} else {
					bean.setOmitBrackets(false);
				}
			}

			bean.doQuietZone(true);

			// Box dimension overrides any explicit height, using the box width for Left or Right.
			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			bean.generateBarcode(canvas, content);

			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1070 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders content as EAN-13 with the common settings and checksum mode; failures log as #1075
	 * and are rethrown wrapped.
	 */
	private byte[] renderEan13() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			EAN13Bean bean = new EAN13Bean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}

			// Checksum mode applied by name; unknown names keep the bean default.
			if (!barcode.checksumMode.equals("<Default>")) {
				if (barcode.checksumMode.equals("CP_AUTO")) {
					bean.setChecksumMode(ChecksumMode.CP_AUTO);
				} else if (barcode.checksumMode.equals("CP_ADD")) {
					bean.setChecksumMode(ChecksumMode.CP_ADD);
				} else if (barcode.checksumMode.equals("CP_CHECK")) {
					bean.setChecksumMode(ChecksumMode.CP_CHECK);
				} else if (barcode.checksumMode.equals("CP_IGNORE")) {
					bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				}
			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}

			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				// One pixel per module at the current dpi unless a width in millimetres is given.
				bean.setModuleWidth(UnitConv.in2mm(1.0D / dpi));
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}

			bean.doQuietZone(true);

			// Box dimension overrides any explicit height, using the box width for Left or Right.
			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			bean.generateBarcode(canvas, content);

			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1075 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders EAN-8 from the first seven characters of content with the common settings; failures
	 * log as #1080 and are rethrown wrapped.
	 */
	private byte[] renderEan8() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			EAN8Bean bean = new EAN8Bean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}
			if (!barcode.checksumMode.equals("<Default>")) {
				if (barcode.checksumMode.equals("CP_AUTO")) {
					bean.setChecksumMode(ChecksumMode.CP_AUTO);
				} else if (barcode.checksumMode.equals("CP_ADD")) {
					bean.setChecksumMode(ChecksumMode.CP_ADD);
				} else if (barcode.checksumMode.equals("CP_CHECK")) {
					bean.setChecksumMode(ChecksumMode.CP_CHECK);
				} else if (barcode.checksumMode.equals("CP_IGNORE")) {
					bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				}

			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}

			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				// One pixel per module at the current dpi unless a width in millimetres is given.
				bean.setModuleWidth(UnitConv.in2mm(1.0D / dpi));
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}

			bean.doQuietZone(true);

			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			// Content shorter than seven characters throws StringIndexOutOfBoundsException, which
			// is caught and rethrown; longer content is cut, so "12345670" is drawn from
			// "1234567".
			bean.generateBarcode(canvas, content.substring(0, 7));

			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1080 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders content as Interleaved 2 of 5 with checksum mode, wide factor and checksum display;
	 * failures log as #1085 and are rethrown wrapped.
	 */
	private byte[] renderInterleaved2Of5() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			Interleaved2Of5Bean bean = new Interleaved2Of5Bean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}
			// Checksum mode applied by name; unknown names keep the bean default.
			if (!barcode.checksumMode.equals("<Default>")) {
				if (barcode.checksumMode.equals("CP_AUTO")) {
					bean.setChecksumMode(ChecksumMode.CP_AUTO);
				} else if (barcode.checksumMode.equals("CP_ADD")) {
					bean.setChecksumMode(ChecksumMode.CP_ADD);
				} else if (barcode.checksumMode.equals("CP_CHECK")) {
					bean.setChecksumMode(ChecksumMode.CP_CHECK);
				} else if (barcode.checksumMode.equals("CP_IGNORE")) {
					bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				}

			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}

			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				bean.setModuleWidth(UnitConv.in2mm(1.0D / dpi));
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}
			// Wide-to-narrow ratio parsed as a double, e.g. "3.0".
			if (!barcode.wideFactor.equals("<Default>")) {
				bean.setWideFactor(Double.parseDouble(barcode.wideFactor));
			}

			// The checksum is shown only for the exact string "true"; any other value, "<Default>"
			// included, hides it.
			if (barcode.displayChecksum.equals("true")) {
				bean.setDisplayChecksum(true);
			} else {
				bean.setDisplayChecksum(false);
			}

			bean.doQuietZone(true);

			// Box dimension overrides any explicit height, using the box width for Left or Right.
			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			bean.generateBarcode(canvas, content);

			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1085 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders content as PDF417, adding row and column limits, error-correction level,
	 * width-to-height ratio, column count and row height. No doQuietZone call is made, so the bean
	 * keeps its own quiet-zone setting. Failures log as #1090 and are rethrown wrapped.
	 */
	private byte[] renderPdf417() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			PDF417Bean bean = new PDF417Bean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}

			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				// One pixel per module at the current dpi unless a width in millimetres is given.
				bean.setModuleWidth(UnitConv.in2mm(1.0D / dpi));
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}
			// Row, column, level, ratio and row-height values use Integer.parseInt, so a value
			// like "4.0" throws NumberFormatException, which ends in the #1090 path.
			if (!barcode.minCols.equals("<Default>")) {
				bean.setMinCols(Integer.valueOf(Integer
						.parseInt(barcode.minCols)));
			}

			if (!barcode.maxCols.equals("<Default>")) {
				bean.setMaxCols(Integer.valueOf(Integer
						.parseInt(barcode.maxCols)));
			}

			if (!barcode.minRows.equals("<Default>")) {
				bean.setMinRows(Integer.valueOf(Integer
						.parseInt(barcode.minRows)));
			}

			if (!barcode.maxRows.equals("<Default>")) {
				bean.setMaxRows(Integer.valueOf(Integer
						.parseInt(barcode.maxRows)));
			}

			if (!barcode.errorCorrectionLevel.equals("<Default>")) {
				bean.setErrorCorrectionLevel(Integer.valueOf(Integer
						.parseInt(barcode.errorCorrectionLevel)));
			}
			if (!barcode.widthToHeightRatio.equals("<Default>")) {
				bean.setWidthToHeightRatio(Integer.valueOf(
						Integer.parseInt(barcode.widthToHeightRatio))
						.intValue());
			}
			if (!barcode.columns.equals("<Default>")) {
				bean.setColumns(Integer.valueOf(Integer
						.parseInt(barcode.columns)));
			}
			if (!barcode.rowHeight.equals("<Default>")) {
				bean.setRowHeight(Integer.valueOf(
						Integer.parseInt(barcode.rowHeight)).intValue());
			}

			// Box dimension overrides any explicit height, using the box width for Left or Right.
			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			bean.generateBarcode(canvas, content);

			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1090 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders content as POSTNET, adding inter-character gap, checksum display, baseline alignment
	 * and short-bar height; failures log as #1095 and are rethrown wrapped.
	 */
	private byte[] renderPostnet() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			POSTNETBean bean = new POSTNETBean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}
			// Checksum mode applied by name; unknown names keep the bean default.
			if (!barcode.checksumMode.equals("<Default>")) {
				if (barcode.checksumMode.equals("CP_AUTO")) {
					bean.setChecksumMode(ChecksumMode.CP_AUTO);
				} else if (barcode.checksumMode.equals("CP_ADD")) {
					bean.setChecksumMode(ChecksumMode.CP_ADD);
				} else if (barcode.checksumMode.equals("CP_CHECK")) {
					bean.setChecksumMode(ChecksumMode.CP_CHECK);
				} else if (barcode.checksumMode.equals("CP_IGNORE")) {
					bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				}

			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}

			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				bean.setModuleWidth(UnitConv.in2mm(1.0D / dpi));
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}
			// Gap between characters in millimetres, set separately from the module width here.
			if (!barcode.intercharGapWidth.equals("<Default>")) {
				bean.setIntercharGapWidth(Double
						.parseDouble(barcode.intercharGapWidth));
			}

			if (barcode.displayChecksum.equals("true")) {
				bean.setDisplayChecksum(true);
			} else {
				bean.setDisplayChecksum(false);
			}

			// Only Bottom and Top are recognized; other names leave the bean's baseline alignment.
			if (!barcode.baselinePosition.equals("<Default>")) {
				if (barcode.baselinePosition.equals("Bottom")) {
					bean.setBaselinePosition(BaselineAlignment.ALIGN_BOTTOM);
				} else if (barcode.baselinePosition.equals("Top")) {
					bean.setBaselinePosition(BaselineAlignment.ALIGN_TOP);
				}

			}

			// Height of the short bars in millimetres, parsed as a double.
			if (!barcode.shortBarHeight.equals("<Default>")) {
				bean.setShortBarHeight(Double
						.parseDouble(barcode.shortBarHeight));
			}

			bean.doQuietZone(true);

			// Box dimension overrides any explicit height, using the box width for Left or Right.
			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			bean.generateBarcode(canvas, content);

			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1095 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders content as UPC-A with the common settings and checksum mode. No doQuietZone call is
	 * made, so the bean keeps its own quiet-zone setting. Failures log as #1105 and are rethrown
	 * wrapped.
	 */
	private byte[] renderUpca() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			UPCABean bean = new UPCABean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}
			if (!barcode.checksumMode.equals("<Default>")) {
				if (barcode.checksumMode.equals("CP_AUTO")) {
					bean.setChecksumMode(ChecksumMode.CP_AUTO);
				} else if (barcode.checksumMode.equals("CP_ADD")) {
					bean.setChecksumMode(ChecksumMode.CP_ADD);
				} else if (barcode.checksumMode.equals("CP_CHECK")) {
					bean.setChecksumMode(ChecksumMode.CP_CHECK);
				} else if (barcode.checksumMode.equals("CP_IGNORE")) {
					bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				}

			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}

			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				// One pixel per module at the current dpi unless a width in millimetres is given.
				bean.setModuleWidth(UnitConv.in2mm(1.0D / dpi));
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}

			// Box dimension overrides any explicit height, using the box width for Left or Right.
			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			bean.generateBarcode(canvas, content);

			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1105 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Renders UPC-E from the first seven characters of content with the common settings; failures
	 * log as #1110 and are rethrown wrapped.
	 */
	private byte[] renderUpce() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int orientation = 0;
		try {
			if (!barcode.orientation.equals("<Default>")) {
				if (barcode.orientation.equals("Left"))
					orientation = 90;
				else if (barcode.orientation.equals("Right"))
					orientation = -90;
				else if (barcode.orientation.equals("Upside Down")) {
					orientation = 180;
				}

			}

			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,
					"image/jpeg", dpi, 12, false, orientation);

			UPCEBean bean = new UPCEBean();

			if (!barcode.barheight.equals("<Default>")) {
				bean.setBarHeight(Double.parseDouble(barcode.barheight));
			}
			if (!barcode.checksumMode.equals("<Default>")) {
				if (barcode.checksumMode.equals("CP_AUTO")) {
					bean.setChecksumMode(ChecksumMode.CP_AUTO);
				} else if (barcode.checksumMode.equals("CP_ADD")) {
					bean.setChecksumMode(ChecksumMode.CP_ADD);
				} else if (barcode.checksumMode.equals("CP_CHECK")) {
					bean.setChecksumMode(ChecksumMode.CP_CHECK);
				} else if (barcode.checksumMode.equals("CP_IGNORE")) {
					bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				}

			}

			if (!barcode.fontName.equals("<Default>")) {
				bean.setFontName(barcode.fontName);
			}
			if (!barcode.fontSize.equals("<Default>")) {
				bean.setFontSize(Double.parseDouble(barcode.fontSize));
			}
			if (!barcode.height.equals("<Default>")) {
				bean.setHeight(Double.parseDouble(barcode.height));
			}

			if (!barcode.moduleWidth.equals("<Default>")) {
				bean.setModuleWidth(Double.parseDouble(barcode.moduleWidth));
			} else {
				// One pixel per module at the current dpi unless a width in millimetres is given.
				bean.setModuleWidth(UnitConv.in2mm(1.0D / dpi));
			}
			if (!barcode.textPosition.equals("<Default>")) {
				if (barcode.textPosition.equals("Bottom")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
				} else if (barcode.textPosition.equals("Top")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
				} else if (barcode.textPosition.equals("None")) {
					bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				}
			}
			if (!barcode.pattern.equals("<Default>")) {
				bean.setPattern(barcode.pattern);
			}
			if (!barcode.quietZone.equals("<Default>")) {
				bean.setQuietZone(Double.parseDouble(barcode.quietZone));
			}
			if (!barcode.verticalquietzone.equals("<Default>")) {
				bean.setVerticalQuietZone(Double
						.parseDouble(barcode.verticalquietzone));
			}

			bean.doQuietZone(true);

			if ((barcode.orientation.equals("Left"))
					|| (barcode.orientation.equals("Right")))
				bean.setHeight(UnitConv.pt2mm(width));
			else {
				bean.setHeight(UnitConv.pt2mm(height));
			}

			// As with EAN-8, fewer than seven characters throws and is rethrown, and extra
			// characters are dropped.
			bean.generateBarcode(canvas, content.substring(0, 7));

			BufferedImage buff = canvas.getBufferedImage();

			canvas.finish();

			out.reset();

			ImageIO.write(buff, "jpeg", out);
		} catch (Exception e) {
			logError("#1110 " + e);
			throw new Exception(e);
		}
		return out.toByteArray();
	}

	/**
	 * Encodes the optional pattern prefix plus the converted content as a square QR code with
	 * ZXing and returns JPEG bytes. Orientation, fonts, text position and dpi play no part, and
	 * the size is in pixels rather than millimetres.
	 */
	private byte[] renderQrCode() throws Exception {
		try {
			// UTF-8 bytes carried as ISO-8859-1 characters for the QR encoder
			String s = new String(content.getBytes("UTF-8"), "ISO-8859-1");
			// barcode.code is overwritten with the converted text, which is what the encoder
			// receives below.
			barcode.code = s;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		QRCodeWriter writer = new QRCodeWriter();

		Integer qrCodeSize;

		if (!barcode.qrcodeSize.equals("<Default>")) {
			// An explicit size is parsed with Integer.parseInt; a non-integer value throws
			// NumberFormatException, which is not caught here.
			qrCodeSize = Integer.valueOf(Integer.parseInt(barcode.qrcodeSize));
		} else {
			// Default side length in pixels is the box height times 1.45, truncated, so a height
			// of 100 gives 145.
			qrCodeSize = (int) (height * 1.45);
		}

		// A non-default pattern is put in front of the text: pattern "ID:" and content "42" encode
		// "ID:42".
		String qrCodeString = "";
		if (!barcode.pattern.equals("<Default>")) {
			qrCodeString = barcode.pattern;
		}

		BitMatrix matrix = null;
		try {
			// Width and height both take qrCodeSize, so the matrix is square; a WriterException
			// logs #1115 and is rethrown wrapped.
			matrix = writer.encode(qrCodeString + barcode.code,
					BarcodeFormat.QR_CODE, qrCodeSize.intValue(),
					qrCodeSize.intValue());
		} catch (WriterException e) {
			logError("#1115 " + e);
			throw new Exception(e);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Unlike the barcode4j renderers this write has no catch, so an IOException leaves render
		// unlogged.
		MatrixToImageWriter.writeToStream(matrix, "jpeg", out);

		return out.toByteArray();
	}

	/**
	 * Prefixes "AIBarcode " and logs at error level; the number at the start of each message tells
	 * which step failed.
	 */
	private void logError(Object msg) {
		logger.error("AIBarcode " + msg);
	}

	/**
	 * Wraps the input so deserialization resolves just two class names, BarcodeObject and String.
	 * Any other descriptor, array classes included, makes resolveClass throw InvalidClassException
	 * before super.resolveClass is reached, so that class is never loaded.
	 */
	private static ObjectInputStream barcodeObjectStream(InputStream in)
			throws IOException {
		return new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Names are compared exactly, so a subclass or any other class under a different
				// name is rejected.
				if (!name.equals(BarcodeObject.class.getName())
						&& !name.equals(String.class.getName())) {
					throw new InvalidClassException(name,
							"Unexpected class in barcode data");
				}
				return super.resolveClass(desc);
			}
		};
	}
}
