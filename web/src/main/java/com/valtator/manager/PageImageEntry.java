package com.valtator.manager;

/**
 * A copy-protection image placed on a page (AIPage.bcqreImageContainer): an encrypted barcode
 * of the document ("barcode") or the print copy-protection marks ("copyprotection"), with its
 * position as written to the report XML.
 */
public class PageImageEntry {
	public String type = "";
	public String left = "0";
	public String top = "0";
	public String width = "0";
	public String height = "0";
	public String minHeight = "0";
	public String maxHeight = "0";
	public String docNumber = "";
	public String docName = "";
	public String pageNames = "";
	public boolean pattern1 = true;
	public boolean pattern2 = true;
	public String barcodeType = "";
	public String barcodeOptions = "";
	public String barcodeData = "";
	public boolean hasFirstMark = true;
	public boolean hasSecondMark = true;
}
