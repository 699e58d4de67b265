/*
 * Accepts only regular files whose name ends in .ttf in any letter case, so directories are
 * skipped.
 */
package com.valtator.manager;

import java.io.File;
import java.io.FileFilter;

/**
 * 폰트 디렉토리에서 TrueType 폰트 파일(.ttf)만 고른다.
 */
final class FontFileFilter implements FileFilter {

	FontFileFilter(FontLoader loader) {
	}

	@Override
	public boolean accept(File file) {
		return file.isFile() && file.getName().toLowerCase().endsWith(".ttf");
	}
}
