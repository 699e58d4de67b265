package com.valtator.util;

import java.io.File;

/**
 * Nexacro data exchange: the writable folder that the context listener prepares
 * for the data kept between a Nexacro request and its report.
 */
public class AIReportNexacro {

	public static File saveBaseDir;
}
