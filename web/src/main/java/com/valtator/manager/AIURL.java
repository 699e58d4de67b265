package com.valtator.manager;

/**
 * The viewer URLs and server folders named in AIReport.properties, read from
 * AIScriptManager.aiProps each time so that a reloaded configuration takes effect.
 * installPath, pdfPath and imagePath end with a separator; the call tags are
 * context-absolute URLs.
 */
public class AIURL {

	public String getInstallPath() {
		return withEnd(get("installPath"), "/");
	}

	public String getFlashCallTag() {
		return get("flashCallTag");
	}

	public String getPrintCallTag() {
		return get("printCallTag");
	}

	public String getPdfPath() {
		return withEnd(get("pdfPath"), java.io.File.separator);
	}

	public String getImagePath() {
		return withEnd(get("imagePath"), java.io.File.separator);
	}

	private static String get(String key) {
		AIProperties props = AIScriptManager.aiProps;
		String value = props == null ? null : props.getProperties(key);
		return value == null ? "" : value;
	}

	private static String withEnd(String path, String separator) {
		if (path.length() == 0 || path.endsWith("/") || path.endsWith(separator))
			return path;
		return path + separator;
	}
}
