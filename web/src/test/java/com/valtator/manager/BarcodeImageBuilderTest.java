/*
 * Renders barcode draw objects with BarcodeImageBuilder and reads the written image back with the
 * ZXing reader. A one-time setup points the shared static AIScriptManager.aiProps at a temporary
 * image directory. It also routes a logger into a StringWriter, so tests can check both the files
 * written and the error codes logged. Teardown puts the earlier properties back and empties the
 * directory. Each test builds its configuration by serializing an object and Base64-encoding it,
 * calls render, then checks either the decoded barcode or the failure's cause and log code.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ai.com.google.zxing.BarcodeFormat;
import ai.com.google.zxing.BinaryBitmap;
import ai.com.google.zxing.DecodeHintType;
import ai.com.google.zxing.MultiFormatReader;
import ai.com.google.zxing.Result;
import ai.com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import ai.com.google.zxing.common.HybridBinarizer;

import com.valtator.barcode.BarcodeObject;

/**
 * Barcode draw objects (type 7) rendered by the builder the writers call, from a BarcodeObject
 * serialized and Base64-encoded as the writers pass it (the draw object's binary data).
 */
class BarcodeImageBuilderTest {

	/**
	 * Temporary directory the builder writes images to; its file count shows whether a failed
	 * render left anything behind.
	 */
	static Path imageDir;
	/**
	 * The properties the static field held before setup, put back after all tests so later test
	 * classes see them unchanged.
	 */
	static AIProperties savedProps;
	static AIreqres reqres;
	/**
	 * Gathers every message logged through the test's logger across all tests, so log checks look
	 * for a code with contains.
	 */
	static StringWriter log = new StringWriter();

	@BeforeAll
	static void settings() throws Exception {
		imageDir = Files.createTempDirectory("aibarcode");
		Properties p = new Properties();
		p.setProperty("imagePath", imageDir.toString());
		p.setProperty("flashCallTag", "http://localhost:8080/aireport/flash.jsp");
		savedProps = AIScriptManager.aiProps;
		// aiProps is static and shared, so replacing it changes the image path for every caller
		// until restore runs.
		AIScriptManager.aiProps = new AIProperties(p);
		Logger logger = Logger.getLogger(BarcodeImageBuilderTest.class);
		logger.addAppender(new WriterAppender(new SimpleLayout(), log));
		// Only the logger is given; the builder's failures are checked through what it logs.
		reqres = new AIreqres(null, null, null, null, logger);
	}

	@AfterAll
	static void restore() {
		AIScriptManager.aiProps = savedProps;
		// Files go first because File.delete removes a directory only when it is empty.
		for (File f : imageDir.toFile().listFiles())
			f.delete();
		imageDir.toFile().delete();
	}

	/**
	 * Java-serializes any object and Base64-encodes the bytes, the form the builder reads; passing
	 * an object that is not a BarcodeObject lets a test reach the refusal path.
	 */
	static String serialized(Object config) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(config);
		}
		return new String(Base64.encode(bytes.toByteArray()), "UTF-8");
	}

	static String barcode(int kind) throws Exception {
		BarcodeObject b = new BarcodeObject();
		b.kindOfBarcode = kind;
		return serialized(b);
	}

	static Result decode(BufferedImage image) throws Exception {
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
		// TRY_HARDER makes the reader spend more effort locating the code in the rendered image.
		return new MultiFormatReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
	}

	@Test
	void code128WritesAnImageFileThatDecodesToItsData() throws Exception {
		// Kind 1 is expected to render as Code 128, and the text is expected back unchanged after
		// decoding.
		BarcodeImageBuilder builder = new BarcodeImageBuilder(10, 20, 200, 50, "AI-Report 2024/07", barcode(1), reqres);
		String path = builder.render("PATH");
		// The file name is built from the configured image path plus the AIBarcode prefix.
		assertTrue(path.startsWith(AIScriptManager.aiURL.getImagePath() + "AIBarcode"));
		Result r = decode(ImageIO.read(new File(path)));
		assertEquals(BarcodeFormat.CODE_128, r.getBarcodeFormat());
		assertEquals("AI-Report 2024/07", r.getText());
	}

	@Test
	void ean13WithWrongCheckDigitFailsWithItsCodeAndWritesNoImage() throws Exception {
		// Counted before rendering so the test can show the failed render added no file.
		int files = imageDir.toFile().list().length;
		BarcodeImageBuilder builder = new BarcodeImageBuilder(0, 0, 150, 60, "5901234123458", barcode(6), reqres);
		// The encoder's IllegalArgumentException arrives wrapped, so the check is on getCause
		// rather than on the thrown type.
		Exception e = assertThrows(Exception.class, () -> builder.render("PATH"));
		assertInstanceOf(IllegalArgumentException.class, e.getCause());
		assertTrue(log.toString().contains("AIBarcode #1075"));
		assertEquals(files, imageDir.toFile().list().length);
	}

	@Test
	void configurationOfAnotherClassIsRefused() throws Exception {
		// A serialized Date is passed where a BarcodeObject belongs; reading it back is expected
		// to fail with InvalidClassException, logged as #1030.
		BarcodeImageBuilder builder = new BarcodeImageBuilder(0, 0, 150, 60, "1", serialized(new Date()), reqres);
		Exception e = assertThrows(Exception.class, () -> builder.render("BASE64_STREAM"));
		assertInstanceOf(InvalidClassException.class, e.getCause());
		assertTrue(log.toString().contains("AIBarcode #1030"));
	}
}
