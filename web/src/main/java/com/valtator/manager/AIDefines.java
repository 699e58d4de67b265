/*
 * Integer codes for drawing elements and line patterns. Style types and object types use the same
 * numbers 0 to 9 for the same kinds, so a code from one set can be compared with the other.
 */
package com.valtator.manager;

public class AIDefines {
    /**
     * Order matters: AIDrawObj builds text only for types below STYLE_TYPE_LINE (cell, box,
     * roundbox, ellipse). Any code below 4 is treated as a shape that holds text.
     */
    public static final int STYLE_TYPE_CELL = 0;
    public static final int STYLE_TYPE_BOX = 1;
    public static final int STYLE_TYPE_ROUNDBOX = 2;
    public static final int STYLE_TYPE_ELLIPSE = 3;
    public static final int STYLE_TYPE_LINE = 4;
    public static final int STYLE_TYPE_IMAGE = 5;
    public static final int STYLE_TYPE_CHART = 6;
    public static final int STYLE_TYPE_BARCODE = 7;
    public static final int STYLE_TYPE_CROSSTAB = 8;
    public static final int STYLE_TYPE_BGIMAGE = 9;

    public static final int OBJECT_TYPE_CELL = 0;
    public static final int OBJECT_TYPE_BOX = 1;
    public static final int OBJECT_TYPE_ROUNDBOX = 2;
    public static final int OBJECT_TYPE_ELLIPSE = 3;
    public static final int OBJECT_TYPE_LINE = 4;
    public static final int OBJECT_TYPE_IMAGE = 5;
    public static final int OBJECT_TYPE_CHART = 6;
    public static final int OBJECT_TYPE_BARCODE = 7;
    public static final int OBJECT_TYPE_CROSSTAB = 8;
    public static final int OBJECT_TYPE_BGIMAGE = 9;

    public static final int LINE_TYPE_NONE = 0;
    public static final int LINE_TYPE_SOLID = 1;
    public static final int LINE_TYPE_DASH = 2;
    public static final int LINE_TYPE_DOT = 3;
    public static final int LINE_TYPE_DASHDOT = 4;
    public static final int LINE_TYPE_DASHDOTDOT = 5;
    /**
     * Codes 6 and 7 are not defined. Double-slim line jumps from 5 to 8.
     */
    public static final int LINE_TYPE_DOUBLESLIM = 8;
}
