package com.valtator.manager;

import ai.com.lowagie.text.pdf.DefaultFontMapper;

/**
 * The report engine that a report page writes its report into.
 * Settings shared by every report: the loaded AIReport.properties, the URLs and folders
 * built from them, the PDF font mapper and the engine version.
 */
public class AIScriptManager {

	public static AIProperties aiProps;
	public static AIURL aiURL = new AIURL();
	public static DefaultFontMapper fontMapper;
	public static String AIManagerVersion = "6.0.0.02/20171121";
}
