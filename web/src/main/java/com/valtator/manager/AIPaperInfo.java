/*
 * Holds a page setup: paper name, a numeric paper code, size, orientation and six margins,
 * starting as A4 portrait with zero margins. setInfo fills it from two tokenizers read in step,
 * one of keys and one of values, and splits large top and bottom margins into a header or footer
 * share. getWidth and getHeight report the size in pixels, points or raw units, swapping the axes
 * for landscape paper. equals compares every field.
 */
package com.valtator.manager;

import java.util.StringTokenizer;
import java.util.Vector;

public class AIPaperInfo {
	/**
	 * Unit codes for getWidth and getHeight; any other code, MM_LOMETRIC included, returns the
	 * stored number unconverted.
	 */
	static final int MM_PIXEL = 0;
	static final int MM_POINT = 1;
	static final int MM_LOMETRIC = 2;
	private boolean landScape;
	private String paperName = "";
    private int dmPaperSize;
    private int width, height;
    private int leftMargin, rightMargin, topMargin, bottomMargin;
	private int headerMargin, footerMargin;
    public AIPaperInfo() {
    	paperName = "A4";
    	// Sizes are kept in tenths of a millimetre, which the 254-per-inch conversions below rely
    	// on: 2100 x 2970 is 210 x 297 mm.
    	width=2100; height=2970; dmPaperSize=9;
    	landScape = false;
    	leftMargin = rightMargin = topMargin = bottomMargin = footerMargin = headerMargin = 0;
    }

	public boolean getLandScape() {
		return landScape;
	}

	public String getPaperName() {
		return paperName;
	}

	public int getDmPaperSize() {
		return dmPaperSize;
	}
	public int getLeftMargin() {
		return leftMargin;
	}
	public int getRightMargin() {
		return rightMargin;
	}
	public int getTopMargin() {
		return topMargin;
	}
	public int getBottomMargin() {
		return bottomMargin;
	}

	public int getHeaderMargin() {
		return headerMargin;
	}

	public int getFooterMargin() {
		return footerMargin;
	}

	/**
	 * Pairs the n-th key of t1 with the next value of t2 and stops as soon as either tokenizer is
	 * empty.
	 */
	public void setInfo(StringTokenizer t1, StringTokenizer t2) {
		while(t1.hasMoreTokens() && t2.hasMoreTokens())
		{
			String key = t1.nextToken();

			if(key.equals("name"))
		    {
       		    paperName = t2.nextToken();
		    }
		    else if(key.equals("size"))
			{
        	    String sh = t2.nextToken();
				width = AIFunction.atoi(sh); 
				// Height comes from the text after the first "x"; with no "x", indexOf gives -1,
				// so the whole token is read again.
				height= AIFunction.atoi(sh.substring(sh.indexOf("x")+1));
			}
			else if(key.equals("value"))
			{
				dmPaperSize = Integer.parseInt(t2.nextToken());
			}
			else if(key.equals("orientation"))
		    {
		    	String hv = t2.nextToken();
       		    // Any orientation word other than "horizontal", in any case, means portrait.
       		    landScape = (hv.equalsIgnoreCase("horizontal"));
		    }
		    else if(key.equals("margin"))
			{
				String	sh = t2.nextToken();
				Vector vt = new Vector();
				// The value holds four space-separated numbers in the order left, top, right,
				// bottom; fewer than four makes vt.get throw.
				AIFunction.tokenizer(sh, 0, sh.length(), vt, " ", "", "", "", "", true);
				leftMargin = Integer.parseInt((String)vt.get(0));
				topMargin = Integer.parseInt((String)vt.get(1));
				if(topMargin > 10) {
					// split the space beyond 10 between top margin and header
					int n = topMargin; 
					// The first 10 units are dropped and the rest is split 4:7 / 3:7: for 24, top
					// = 14*4/7 = 8 and header = 24-10-8 = 6.
					topMargin = (n-10)*4/7; 
					headerMargin = n - 10 - topMargin;
				}
				rightMargin = Integer.parseInt((String)vt.get(2));
				bottomMargin = Integer.parseInt((String)vt.get(3));
				// Bottom splits the rest in half, with the odd unit going to the footer: for 21,
				// bottom = 11/2 = 5 and footer = 21-10-5 = 6. At 10 or less, header and footer
				// keep their earlier values.
				if(bottomMargin > 10) {
					int n = bottomMargin;
					bottomMargin = (n-10)*1/2;
					footerMargin = n - 10 - bottomMargin;
				}
			}
		}
	}

	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj instanceof AIPaperInfo) {
			AIPaperInfo p = (AIPaperInfo)obj;
			return landScape == p.landScape && width == p.width && height == p.height && leftMargin == p.leftMargin && rightMargin == p.rightMargin
				&& topMargin == p.topMargin && bottomMargin == p.bottomMargin && headerMargin == p.headerMargin && footerMargin == p.footerMargin
				&& dmPaperSize == p.dmPaperSize && paperName.equals(p.paperName);
		}
		return false;
	}
	public long getWidth(int mm, boolean isPaper) {
		// Only paper dimensions swap for landscape; with isPaper false the raw width is used.
		double r = (landScape && isPaper)?height:width;
		// Converts at 96 dpi: 2100 * 96 / 254 = 793.7, which rounds to 794 pixels. Points use 72
		// per inch, giving 595.
		if(mm == MM_PIXEL) return Math.round(r*96/254);
		else if(mm == MM_POINT) return Math.round(r*72/254);
		else return (long)r;
	}

	public long getHeight(int mm, boolean isPaper) {
		double r = (landScape && isPaper)?width:height;
		if(mm == MM_PIXEL) return Math.round(r*96/254);
		else if(mm == MM_POINT) return Math.round(r*72/254);
		else return (long)r;
	}

	public void setLandScape(boolean landScape) {
		this.landScape = landScape;
	}

	public void setPaperName(String paperName) {
		this.paperName = paperName;
	}

	public void setDmPaperSize(int dmPaperSize) {
		this.dmPaperSize = dmPaperSize;
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public void setHeaderMargin(int headerMargin) {
		this.headerMargin = headerMargin;
	}

	public void setFooterMargin(int footerMargin) {
		this.footerMargin = footerMargin;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
