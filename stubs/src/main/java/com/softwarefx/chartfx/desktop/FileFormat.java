/*
 * Plain stand-in for Chart FX's FileFormat (a commercial chart component that no registry
 * serves). Only the members the project calls.
 */
package com.softwarefx.chartfx.desktop;

public enum FileFormat {
	BINARY, BITMAP
}
