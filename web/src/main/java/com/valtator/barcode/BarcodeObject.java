package com.valtator.barcode;

import java.io.Serializable;

/**
 * The settings of one barcode draw object, as the report designer stores them: Java-serialized and
 * Base64-encoded into the object's binary data, and read back by BarcodeImageBuilder and
 * BarcodeGenerator. kindOfBarcode chooses the symbology (0 Codabar, 1 Code 128, 2 Code 39,
 * 3 Interleaved 2 of 5, 4 POSTNET, 5 EAN-128, 6 EAN-13, 7 EAN-8, 8 UPC-A, 9 UPC-E, 10 PDF417,
 * 11 DataMatrix, 12 QR code). Every other setting is text; "<Default>" keeps the library's own
 * value. The readers resolve no class but this one and String, so fields stay String or primitive.
 */
public class BarcodeObject implements Serializable
{
  private static final long serialVersionUID = 1L;

  public int    kindOfBarcode;

  /** "Left", "Right", "Upside Down" or "<Default>". */
  public String orientation          = "<Default>";

  /** "CP_AUTO", "CP_ADD", "CP_CHECK", "CP_IGNORE" or "<Default>". */
  public String checksumMode         = "<Default>";

  /** "Bottom", "Top", "None" or "<Default>". */
  public String textPosition         = "<Default>";

  /** POSTNET baseline: "Bottom", "Top" or "<Default>". */
  public String baselinePosition     = "<Default>";

  /** Sizes in millimetres, fontSize in points, as numbers in text. */
  public String barheight            = "<Default>";

  public String height               = "<Default>";

  public String moduleWidth          = "<Default>";

  public String wideFactor           = "<Default>";

  public String intercharGapWidth    = "<Default>";

  public String shortBarHeight       = "<Default>";

  public String quietZone            = "<Default>";

  public String verticalquietzone    = "<Default>";

  public String fontName             = "<Default>";

  public String fontSize             = "<Default>";

  public String pattern              = "<Default>";

  /** Flags on only for the text "true". */
  public String displayChecksum      = "<Default>";

  public String displayStartStop     = "<Default>";

  public String CharSetEnable        = "<Default>";

  public String omitBrackets         = "<Default>";

  /** DataMatrix: "Rectangular", any other text for square. */
  public String shape                = "<Default>";

  /** PDF417 layout, as integers in text. */
  public String minCols              = "<Default>";

  public String maxCols              = "<Default>";

  public String minRows              = "<Default>";

  public String maxRows              = "<Default>";

  public String errorCorrectionLevel = "<Default>";

  public String widthToHeightRatio   = "<Default>";

  public String columns              = "<Default>";

  public String rowHeight            = "<Default>";

  /** QR code side in pixels. */
  public String qrcodeSize           = "<Default>";

  /** The text a QR code carries; the readers fill it from the draw object's data. */
  public String code;
}
