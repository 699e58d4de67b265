/*
 * Registers the TrueType fonts of one directory with the local GraphicsEnvironment so Java2D
 * rendering can use them. create resolves the directory from an absolute "file:" path or from a
 * path relative to the servlet context, then immediately calls loadFonts, which lists matching
 * files and hands each to registerFont2. Failures are logged and swallowed: a bad font is skipped,
 * a missing directory loads nothing, and create returns null only below Java 1.6 or on an
 * unexpected error.
 */
package com.valtator.manager;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * 폰트 디렉토리의 폰트를 GraphicsEnvironment에 로딩한다.
 */
public final class FontLoader {

	private final File directory;		// 폰트디렉토리 
	private final Logger logger = Logger.getLogger("AIFontManager2"); 
	
		
	private FontLoader(File dir) { 
		this.directory = dir;
	}
	
	
	/**
	 * @param tempDir (사용안함.)
	 */
	private void loadFonts(File tempDir) { 
		File dir;
		// A null directory comes from create when getRealPath cannot map the path; it and a
		// non-directory both load nothing.
		if ( this.directory == null || !(dir = this.directory).isDirectory() ) { 
			return;
		}
		File[] files = dir.listFiles(new FontFileFilter(this));
		if (files == null || files.length == 0) {
			return;
		}

		GraphicsEnvironment ge;
		try {
			// Throwable is caught so that Errors as well as exceptions from creating the
			// environment end the load with one log line.
			ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		} catch(Throwable e) {
			logger.info("Failed(GraphicsEnvironment error); "+e.toString());
			return;
		}
		StringBuilder fontName = new StringBuilder(256);
		for(File ff: files) {
			// Case-insensitive, so a.TTF passes too; it applies on top of whatever FontFileFilter
			// accepts.
			if (!ff.getName().toLowerCase().endsWith(".ttf")) {	//font file .endsWith(.ttf)
				continue;
			}
			String faceName = registerFont2(ff, null, ge, logger);
			if (faceName != null) {
				fontName.append(faceName).append(';');
			}
		}
		logger.info("Loaded Fonts(faceName) in <" + dir.getPath() + ">: " + fontName.toString());
	}
	
	/**
	 * ttf files 를 등록하는 method
	 * @return: fontFaceName: 로딩 성공, null: 로딩 실패
	 */
	private static String registerFont2(final File fontFile, final InputStream fs, GraphicsEnvironment ge, Logger logger) { 
		String fontName = "";
		try {
			fontName = fontFile.getName();
			Font font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
			// registerFont returns false when a font of that name is already registered, which
			// yields null just as an exception does.
			if (ge.registerFont(font)) {
				return font.getFontName();
			}
		} catch (SecurityException e) {
			logger.info("registerFont() fail(permission):" + fontName + "; " + e.getMessage());
		} catch (FontFormatException e) {
			logger.info("registerFont() fail(fontFormat):" + fontName + "; " + e.getMessage());
		} catch (IOException e) {
			logger.info("registerFont() fail(IO):" + fontName + "; " + e.getMessage());
		} catch (Throwable e) {
			logger.info("registerFont() fail:" + fontName + "; " + e.toString());
		}
		return null;
	}

	public static FontLoader create(String fontPath, ServletContext servletContext, Logger logger) { 
		if (getJavaVersion() < 1.6f) { // Java 1.6 미만에서는 작동 안함.
			return null;
		}
		try {
			
			File dir;
			if (fontPath == null) {
				fontPath = "/AIFonts";
			}
			if (fontPath.startsWith("file:")) {//절대path
				// Drops the 5-character prefix, so "file:/opt/fonts" becomes "/opt/fonts".
				fontPath = fontPath.substring(5);									//"file:".length
				dir = fontPath == null ? null : new File(fontPath);
			} else {//상대path
				// An empty path makes charAt(0) throw, which the catch below logs before returning
				// null.
				fontPath = (fontPath.charAt(0) != '/') ? "/"+fontPath : fontPath;	//상대path맨앞에 / 붙이기
				fontPath = servletContext.getRealPath(fontPath);
				dir = fontPath == null ? null : new File(fontPath);
			}
			FontLoader fl = new FontLoader(dir);
			fl.loadFonts(null);
			return fl;
			
		} catch (Throwable e) {
			logger.info("configFontManager() failed; " + e.toString());
			System.err.println("configFontManager() failed; " + e.toString());
		}
		return null;
	}
	
	/**
	 * Parses the leading version number: "1.8.0_292" is cut at the second dot and gives 1.8, "11"
	 * has no dot and gives 11.0, and "17.0.1" gives 17.0. A missing or unparsable property gives
	 * 1.5, which makes create return null.
	 */
	private static float getJavaVersion() {
		 try {
			 String v = System.getProperty("java.version");
			 int pos = v.indexOf('.', 0);
			 if (pos != -1) {
				 int pos2 = v.indexOf('.', pos+1);
				 if (pos2 == -1) {
					 for(int i = pos+1; i < v.length(); i++) {
						 char ch = v.charAt(i);
						 if (!(ch >= '0' && ch <= '9')) {
							 return Float.parseFloat(v.substring(0, i));
						 }
					 }
					 return Float.parseFloat(v);
				 } else {
					 return Float.parseFloat(v.substring(0, pos2));
				 }
			 }
			 for(pos = 0; pos < v.length(); pos++) {
				 if (!Character.isDigit(v.charAt(pos))) {
					 break;
				 }
			 }
			 return Float.parseFloat(v.substring(0, pos));
			 
		 } catch(Exception e) {
			 return 1.5f;
		 }
	}
	
	
}
