/*
 * Supplies fixed HWPML fragments and small writers used when emitting an HWPML document as text.
 * The byte constants hold ready-made blocks to be written verbatim, from the XML prolog with its
 * DOCTYPE and opening BODY tag to tab, numbering, character-shape and page-border definitions. The
 * append methods add PARALIST and SHAPECOMPONENT markup to a caller's StringBuilder, the name
 * methods turn numeric border codes into attribute values, and the escape methods prepare text for
 * attributes and content. readUrlBytes and convertImageFormat fetch an image over HTTP and
 * re-encode it with ImageIO. The only shared state is one static date formatter.
 */
package com.valtator.manager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

// static XML fragments and helpers for writing HWPML documents
final class HwpXmlUtil {
    /**
     * One formatter instance serves every call of currentTimestamp; the pattern puts a comma and a
     * space between the date and the time.
     */
    private static final FastDateFormat dateFormat =
            FastDateFormat.getInstance("yyyy-MM-dd, HH:mm:ss", null, null);

    /**
     * getBytes() encodes with the platform default charset; these fragments are plain ASCII, so
     * the bytes come out the same whichever charset that is.
     */
    static final byte[] headerXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<!DOCTYPE HWPML [\r\n<!ENTITY nbsp\t\"&#160;\">\r\n]>\r\n<HWPML Style=\"embed\" Version=\"2.1\">\r\n<BODY>\r\n".getBytes();
    static final byte[] tabDefXml = "    <TABDEFLIST Count=\"3\">\r\n      <TABDEF Id=\"0\" AutoTabLeft=\"false\" AutoTabRight=\"false\"/>\r\n      <TABDEF Id=\"1\" AutoTabLeft=\"true\" AutoTabRight=\"false\"/>\r\n      <TABDEF Id=\"2\" AutoTabLeft=\"false\" AutoTabRight=\"true\"><TABITEM Pos=\"0\" Type=\"Left\"/></TABDEF>\r\n    </TABDEFLIST>\r\n".getBytes();
    static final byte[] numberingXml = "    <NUMBERINGLIST Count=\"1\">\r\n      <NUMBERING Id=\"1\" Start=\"1\">\r\n        <PARAHEAD Level=\"1\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"Digit\">^1.</PARAHEAD>\r\n        <PARAHEAD Level=\"2\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"HangulSyllable\">^2.</PARAHEAD>\r\n        <PARAHEAD Level=\"3\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"Digit\">(^3)</PARAHEAD>\r\n        <PARAHEAD Level=\"4\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"HangulSyllable\">(^4)</PARAHEAD>\r\n        <PARAHEAD Level=\"5\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"Digit\">^5)</PARAHEAD>\r\n        <PARAHEAD Level=\"6\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"HangulSyllable\">^6)</PARAHEAD>\r\n        <PARAHEAD Level=\"7\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"CircledDigit\">^7</PARAHEAD>\r\n      </NUMBERING>\r\n    </NUMBERINGLIST>\r\n".getBytes();
    static final byte[] charShapeXml = "      <CHARSHAPE Id=\"0\" Height=\"1000\" TextColor=\"0\" ShadeColor=\"4294967295\" UseFontSpace=\"false\" UseKerning=\"false\" SymMark=\"0\">\r\n        <FONTID Hangul=\"1\" Latin=\"1\" Hanja=\"1\" Japanese=\"1\" Other=\"1\" Symbol=\"1\" User=\"1\"/>\r\n        <RATIO Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n        <CHARSPACING Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n        <RELSIZE Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n        <CHAROFFSET Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n      </CHARSHAPE>\r\n      <CHARSHAPE Id=\"1\" Height=\"1000\" TextColor=\"0\" ShadeColor=\"4294967295\" UseFontSpace=\"false\" UseKerning=\"false\" SymMark=\"0\">\r\n        <FONTID Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n        <RATIO Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n        <CHARSPACING Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n        <RELSIZE Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n        <CHAROFFSET Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n      </CHARSHAPE>\r\n      <CHARSHAPE Id=\"2\" Height=\"900\" TextColor=\"0\" ShadeColor=\"4294967295\" UseFontSpace=\"false\" UseKerning=\"false\" SymMark=\"0\">\r\n        <FONTID Hangul=\"1\" Latin=\"1\" Hanja=\"1\" Japanese=\"1\" Other=\"1\" Symbol=\"1\" User=\"1\"/>\r\n        <RATIO Hangul=\"95\" Latin=\"95\" Hanja=\"95\" Japanese=\"95\" Other=\"95\" Symbol=\"95\" User=\"95\"/>\r\n        <CHARSPACING Hangul=\"-5\" Latin=\"-5\" Hanja=\"-5\" Japanese=\"-5\" Other=\"-5\" Symbol=\"-5\" User=\"-5\"/>\r\n        <RELSIZE Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n        <CHAROFFSET Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n      </CHARSHAPE>\r\n      <CHARSHAPE Id=\"3\" Height=\"900\" TextColor=\"0\" ShadeColor=\"4294967295\" UseFontSpace=\"false\" UseKerning=\"false\" SymMark=\"0\">\r\n        <FONTID Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n        <RATIO Hangul=\"98\" Latin=\"98\" Hanja=\"98\" Japanese=\"98\" Other=\"98\" Symbol=\"98\" User=\"98\"/>\r\n        <CHARSPACING Hangul=\"-2\" Latin=\"-2\" Hanja=\"-2\" Japanese=\"-2\" Other=\"-2\" Symbol=\"-2\" User=\"-2\"/>\r\n        <RELSIZE Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n        <CHAROFFSET Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n      </CHARSHAPE>\r\n".getBytes();
    /**
     * Starts mid-section: it closes a SECDEF element opened by other output and then declares one
     * column of type Newspaper.
     */
    static final byte[] pageBorderXml = "          <PAGEBORDERFILL Type=\"Both\" BorderFill=\"1\" TextBorder=\"true\" HeaderInside=\"false\" FooterInside=\"false\" FillArea=\"Paper\">\r\n            <PAGEOFFSET Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n          </PAGEBORDERFILL>\r\n        </SECDEF>\r\n        <COLDEF Type=\"Newspaper\" Count=\"1\" Layout=\"Left\" SameSize=\"true\"/>\r\n".getBytes();

    static String currentTimestamp() {
        return dateFormat.format(new Date());
    }

    /**
     * Opens a PARALIST element without closing it; table cells get LineWrap Squeeze and other text
     * Break, and vAlign 0, 1 and 2 select Top, Center and Bottom.
     */
    static void appendParaList(boolean isCell, int vAlign, StringBuilder strBuf) {
        String lineWrap;
        if (isCell)
            lineWrap = "Squeeze";
        else
            lineWrap = "Break";

        String strVAlign=null;

        if (vAlign == 0)
            strVAlign = "Top";
        else if (vAlign == 1)
            strVAlign = "Center";
        else if (vAlign == 2)
            strVAlign = "Bottom";

        strBuf.append("<PARALIST TextDirection=\"0\" LineWrap=\"").append(lineWrap);
        strBuf.append("\" VertAlign=\"").append(strVAlign).append("\">\r\n");
    }

    /**
     * Writes a complete SHAPECOMPONENT element with identity transform matrices and angle 0. With
     * isInline the original size is fixed at 100 by 100 and width and height become the current
     * size. Otherwise width and height become the original size and no current size is written.
     */
    static void appendShapeComponent(int width, int height, String web_url, StringBuilder strBuf, boolean isInline) {
        strBuf.append("          <SHAPECOMPONENT ");
        // A link target becomes HRef with ";1;0;1;" appended; a null URL leaves the attribute out.
        if (web_url != null)
            strBuf.append("HRef=\"").append(web_url).append(";1;0;1;\" ");
        strBuf.append("XPos=\"0\" YPos=\"0\" GroupLevel=\"0\" OriWidth=\"");

        if (isInline) {
            strBuf.append("100\" OriHeight=\"100\" CurWidth=\"");
            strBuf.append(width).append("\" CurHeight=\"").append(height);
        } else
            strBuf.append(width).append("\" OriHeight=\"").append(height);

        strBuf.append("\" HorzFlip=\"false\" VertFlip=\"false\">\r\n");

        // The rotation centre is half of each side by integer division, so a width of 301 gives
        // CenterX 150.
        int _center_x = 0, _center_y = 0;
        if (width != 0) _center_x = (int) (width / 2);
        if (height != 0) _center_y = (int) (height / 2);
        strBuf.append("              <ROTATIONINFO Angle=\"0\" CenterX=\"").append(_center_x);
        strBuf.append("\" CenterY=\"").append(_center_y).append("\"/>\r\n");
        strBuf.append("              <RENDERINGINFO>\r\n                <TRANSMATRIX E1=\"1.00\" E2=\"0.00\" E3=\"0.00\" E4=\"0.00\" E5=\"1.00\" E6=\"0.00\"/>\r\n                <SCAMATRIX E1=\"1.00\" E2=\"0.00\" E3=\"0.00\" E4=\"0.00\" E5=\"1.00\" E6=\"0.00\"/>\r\n                <ROTMATRIX E1=\"1.00\" E2=\"0.00\" E3=\"0.00\" E4=\"0.00\" E5=\"1.00\" E6=\"0.00\"/>\r\n              </RENDERINGINFO>\r\n");
        strBuf.append("            </SHAPECOMPONENT>\r\n");
    }

    /**
     * Codes 2, 4 and 5 all map to Dash, and codes 1 and 8 both map to Solid; 6, 7 and any other
     * code return null.
     */
    static String borderTypeName(int type) {
        if (type == 0)
            return "None";
        if (type == 1)
            return "Solid";
        if (type == 2)
            return "Dash";
        if (type == 3)
            return "Dot";
        if (type == 4)
            return "Dash";
        if (type == 5)
            return "Dash";
        if (type == 8)
            return "Solid";
        return null;
    }

    /**
     * The type is checked before the width: type 0 gets the thinnest value and type 8 a fixed one
     * whatever its width. Widths 0 to 3 pick from a table, and any other width, negative ones
     * included, gets the widest. The two branches give paired values; width 1, for example, yields
     * 85 in HWP units and 0.3mm otherwise.
     */
    static String borderWidthName(AIBorderShape borderShape, boolean isHwpUnit) {
        if (isHwpUnit) {
            if (borderShape.type == 0)
                return "1";
            if (borderShape.type == 8)
                return "198";
            if (borderShape.width == 0)
                return "34";
            if (borderShape.width == 1)
                return "85";
            if (borderShape.width == 2)
                return "198";
            if (borderShape.width == 3)
                return "283";
            return "425";
        } else {
            if (borderShape.type == 0)
                return "0.1mm";
            if (borderShape.type == 8)
                return "0.7mm";
            if (borderShape.width == 0)
                return "0.12mm";
            if (borderShape.width == 1)
                return "0.3mm";
            if (borderShape.width == 2)
                return "0.7mm";
            if (borderShape.width == 3)
                return "1.0mm";
            return "1.5mm";
        }
    }

    /**
     * Returns null for an empty URL. Replacements run in array order with & first, so the
     * ampersands of entities added later are not escaped again; a?b&c becomes a\?b&amp;c.
     */
    static String escapeLinkUrl(AILinkInfo linkInfo) {
        String source = linkInfo.url;
        if (source.equals(""))
            return null;
        String[] symbol ={"&", "?", "<", ">", "\"", "\'"};
        String[] replace = {"&amp;", "\\?", "&lt;", "&gt;", "&quot;", "&apos;"};
        for (int i = 0; i < symbol.length; i++) {
            // The indexOf test only skips a replace call that would find nothing; String.replace
            // changes every occurrence.
            if (source.indexOf(symbol[i], 0) != -1)
                source = source.replace(symbol[i], replace[i]);
        }
        return source;
    }

    /**
     * Escapes only &, < and > for element text, & first, so a<b&c becomes a&lt;b&amp;c without
     * re-escaping the new entity; quotes are left as they are.
     */
    static String escapeXml(String source) {
        String[] symbol ={"&", "<", ">"};
        String[] replace = {"&amp;", "&lt;", "&gt;"};
        for (int i = 0; i < symbol.length; i++) {
            if (source.indexOf(symbol[i], 0) != -1)
                source = source.replace(symbol[i], replace[i]);
        }
        return source;
    }

    /**
     * Downloads the body of a URL as bytes; it logs to standard error and returns null when the
     * response is not HTTP 200 or an IOException occurs.
     */
    static byte[] readUrlBytes(String imageURL, HttpServletRequest req) {
        // When both the domainName and ipAddress properties are set, every occurrence of the first
        // in the URL is replaced by the second before connecting.
        String old_name = AIScriptManager.aiProps.getProperties("domainName");
        String new_name = AIScriptManager.aiProps.getProperties("ipAddress");

        if (old_name != null && new_name != null)
            imageURL = imageURL.replace(old_name, new_name);

        try {
            HttpURLConnection con = (HttpURLConnection) new URL(imageURL).openConnection();
            con.setRequestMethod("GET");
            // The request's cookies are forwarded only when the host of the rewritten URL equals
            // the request's server name, ignoring case. They are joined as name=value pairs
            // separated by "; ".
            if (req.getCookies() != null && con.getURL().getHost().equalsIgnoreCase(req.getServerName())) {
                StringBuilder cookie_send = new StringBuilder();
                Cookie[] _cookies = req.getCookies();
                for (int i = 0; i < _cookies.length; i++) {
                    if (i > 0) cookie_send.append("; ");
                    cookie_send.append(_cookies[i].getName());
                    cookie_send.append('=');
                    cookie_send.append(_cookies[i].getValue());
                }

                con.setRequestProperty("Cookie", cookie_send.toString());
            }

            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.err.println("readURLImage responseCode; " + con.getResponseCode());
                return null;
            }

            // The stream is read in 1024-byte chunks into a growing buffer; the finally block
            // closes the stream and disconnects whether or not reading completes.
            BufferedInputStream in=new BufferedInputStream(con.getInputStream(), 1024);
            try {
                ByteArrayOutputStream out=new ByteArrayOutputStream(2048);

                byte[] buf=new byte[1024];
                int len;
                while ((len = in.read(buf, 0, 1024)) != -1)
                    out.write(buf, 0, len);

                return out.toByteArray();
            } finally {
                in.close();
                con.disconnect();
            }
        } catch (IOException e) {
            System.err.println("readURLImage fail; " + e.getMessage());
        }
        return null;
    }

    /**
     * Decodes imgData with ImageIO and re-encodes it in the named format. Returns null when no
     * reader recognises the input or no writer exists for the format; any IOException from ImageIO
     * propagates to the caller. The output buffer starts at the input's length only as a size
     * hint.
     */
    static byte[] convertImageFormat(byte[] imgData, String format) throws IOException {
        java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(imgData));
        if (img == null)
            return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream(imgData.length);
        boolean res = ImageIO.write(img, format, out);
        if (res == true)
            return out.toByteArray();
        else
            return null;
    }
}
