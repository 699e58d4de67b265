/*
 * Writes a small HTML page that shows a loading image and hands printing to
 * aireport_directprint.js. The constructor keeps the style info, the request wrapper and the
 * document name. It switches styleInfo.enabled off only when trim_ellipsis is exactly "false".
 * writeHtml first clears the JspWriter buffer, then writes the head and the body as two separate
 * prints. The body defines PDFPrint, which calls pdfPrint with the print-call URL ending in a
 * nameTag parameter, the document name and two zeros.
 */
package com.valtator.manager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

public final class HtmlPageWriter
{
	private AIStyleInfo styleInfo;
	private JspWriter writer = null;
	private AIreqres reqres;
	private StringBuilder html;
	private String documentName = null;
	private int pageCount = 0;
	private int rowCount = 0;

	public HtmlPageWriter(List<AIPage> pageList, 
			AIStyleInfo _styleInfo, 
			AIBandInfo _bandInfo,
			AIreqres _reqres,
			ArrayList<String> _label, 
			ArrayList<String> _pageOrder,
			String fileName)
	{
		styleInfo = _styleInfo;
		reqres = _reqres;
		_reqres.getLogger();

		documentName = fileName;
		rowCount = 0;
		pageCount = 0;

		if (reqres.getParam("trim_ellipsis").equals("false"))
		{
			styleInfo.enabled = false;
		}
	}

	/**
	 * Writes the HTML page that loads the direct print script.
	 * @param writer JspWriter
	 */
	public final void writeHtml(JspWriter writer) throws IOException
	{
		// Stored in the field so both print steps below go to the same writer.
		this.writer = writer;

		reqres.getBrowser();
		String lang;
		html = new StringBuilder();
		
		html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
		// Any browser string containing "MSIE" gets the VML namespace on the html element.
		if (reqres.getBrowser().indexOf("MSIE") != -1)
			html.append("<html xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		else
			html.append("<html><head>\r\n");
		
		// make IE render in its latest document mode
		html.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\r\n");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n");
		html.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\r\n");
		html.append("<script type=\"text/javascript\" src=\""+AIScriptManager.aiURL.getInstallPath()+"common/js/");
		// Only the exact strings MSIE6, MSIE7 and MSIE8 get jquery.min.js; every other browser
		// gets jquery-1.9.1.min.js.
		if (reqres.getBrowser().equals("MSIE6")||reqres.getBrowser().equals("MSIE7")||reqres.getBrowser().equals("MSIE8")) {
			html.append("jquery.min.js\"></script>\r\n");
		} else {
			html.append("jquery-1.9.1.min.js\"></script>\r\n");
		}
		// Discards anything the JSP has already buffered so that the doctype is the first output.
		this.writer.clearBuffer();
		this.writer.print(html.toString());
		html.setLength(0);		
		this.writer.print("</head>\r\n");

		// A missing AIReportLangScCd means "ko"; only "ko" selects loadingbar2.gif, while any
		// other code, such as "en", selects the English image.
		if ((lang = reqres.getParameter("AIReportLangScCd")) == null)
			lang = "ko";

		html.append("<body>"); 			
		html.append("<div id=\"loading\" style=\"position:fixed; top:20%; left:55%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
		html.append("<img src=\""+AIScriptManager.aiURL.getInstallPath()+"/common/images/");
		if (lang.equals("ko"))
			html.append("loadingbar2.gif\" />\r\n");
		else
			html.append("loadingbar2_EN.gif\" />\r\n"); // English loading image
		html.append("</div>\r\n");

		html.append("<div id=\"pdfdiv\" align=\"center\" style=\"position:absolute;left:1pt;top:1pt;\" >");
		html.append("</div>\r\n");

		// print call handled by aireport_directprint.js
		html.append("<script type=\"text/javascript\" >\r\n");
		// The language code comes from the request and is placed inside a JavaScript string
		// literal, so it is escaped first.
		html.append("var langScCd \t\t= \"" + escapeJsString(lang) + "\"; \r\n");
		// Only the exact value "true" turns the print dialog on; any other value turns it off.
		if(!reqres.getParam("showPrintDialog").equals("true")){
		html.append("var showPrintDialog \t= false;\r\n");
		}else{
		html.append("var showPrintDialog \t= true;\r\n");			
		}
		html.append("function PDFPrint(){\r\n");
		html.append("pdfPrint");
        html.append("(");
 	    html.append("'");
	    html.append(AIScriptManager.aiURL.getPrintCallTag());
	    // Chooses the separator for nameTag: "print.jsp?x=1" becomes "print.jsp?x=1&nameTag=" and
	    // "print.jsp" becomes "print.jsp?nameTag=".
	    if (AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1)
	    	html.append("&nameTag=");
	    else
	    	html.append("?nameTag=");	
	    html.append("'");
        html.append(",");	
 	    html.append("'");
        html.append(documentName);
 	    html.append("'");
        html.append(",");			
	    html.append(0);
        html.append(",");
	    html.append(0);
	    html.append(");");
		html.append("\r\n}");
		html.append("</script>\r\n");
		html.append("<script type=\"text/javascript\" src=\""+AIScriptManager.aiURL.getInstallPath()+"common/js/");
		html.append("aireport_directprint.js\"></script>\r\n");
		html.append("<script language=\"javascript\">\r\n");
		html.append("</script>\r\n");
		html.append("</body>\r\n");
		html.append("</html>\r\n");
		
		this.writer.print(html.toString());
		html.setLength(0);
	}

	private static String escapeJsString(String s)
	{
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
					|| c == '&' || c == '/' || c == '\u2028' || c == '\u2029')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
