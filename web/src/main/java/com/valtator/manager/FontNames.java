/*
 * create hands font registration to FontLoader. getFontNames asks the local graphics environment
 * for the font family names, localized for the given locale.
 */
package com.valtator.manager;

import java.awt.GraphicsEnvironment;
import java.util.Locale;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * 폰트 디렉토리의 폰트를 등록하고, 등록된 폰트 이름 목록을 알려준다.
 */
public final class FontNames {

	private FontNames() {
	}

	public static void create(String fontPath, ServletContext servletContext, Logger logger) {
		FontLoader.create(fontPath, servletContext, logger);
	}

	public static String[] getFontNames(Locale locale) {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(locale);
	}
}
