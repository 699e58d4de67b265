/*
 * Builds an HTML page that loads jQuery and a direct-print script and defines a JavaScript
 * PDFPrint function calling pdfPrint with the print call URL, the report file name and two zeros.
 * The constructor stores the request, style info and file name, and may turn off
 * styleInfo.enabled. writeTo then emits the page to a JspWriter in two chunks: the head after
 * clearing the writer's buffer, then the body. The request's browser string picks the html tag and
 * jQuery file, and the language parameter picks the loading image and is passed into the script.
 */
package com.valtator.manager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

public final class PdfPrintPageWriter {

	private JspWriter writer = null;
	private AIreqres request;
	private StringBuilder buffer;
	private AIStyleInfo styleInfo;
	private String reportName = null;
	private int pageIndex = 0;
	private int pageCount = 0;
	
	public PdfPrintPageWriter(List<AIPage> aiPagelist, AIStyleInfo styleInfo, AIBandInfo aibandInfo,
			AIreqres request, ArrayList<String> alAddData, ArrayList<String> fontpath, 
			String pdfFileName) {
		this.styleInfo = styleInfo;
		this.request = request;

		request.getLogger();
		this.reportName = pdfFileName;
		Boolean hasChart = false;
		
		this.pageCount = 0;
		this.pageIndex = 0;
		  
		 // The comparison is exact and case-sensitive, so only the string "false" disables the
		 // style flag; "False" or any other value leaves it as it was.
		 if(this.request.getParam("trim_ellipsis").equals("false"))
		 {
			 this.styleInfo.enabled = false;
		 } 
	}

	public final void writeTo(JspWriter writer) throws IOException {
		this.writer = writer; 
		request.getBrowser();
		buffer = new StringBuilder();
		
		buffer.append("<!DOCTYPE html PUBLIC "
				+ "\"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
				+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n"
				);
		
		// indexOf matches any browser string containing MSIE, such as "MSIE8", and those pages get
		// the VML namespace on the html tag.
		if(request.getBrowser().indexOf("MSIE") != -1)	
			buffer.append("<html xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n" +
					"<head>\r\n");
		else
			buffer.append("<html>" +
					"<head>\r\n");
		
		buffer.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\r\n");	

		buffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n" +
				"<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\r\n"
				
		);
		buffer.append("<script type=\"text/javascript\" src=\"");
			buffer.append(AIScriptManager.aiURL.getInstallPath());  
		buffer.append("common/js/");		
		
		// Only the exact strings MSIE6, MSIE7 and MSIE8 get jquery.min.js; every other browser
		// value, including MSIE9, gets the 1.9.1 file.
		if(request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8"))
			buffer.append("jquery.min.js\"></script>\r\n"); 
		else
			buffer.append("jquery-1.9.1.min.js\"></script>\r\n"); 
		
		
		
		// clearBuffer drops anything already buffered in the JspWriter so the doctype comes first;
		// per the JSP API it throws IOException if part of the response was already flushed.
		writer.clearBuffer(); 
		writer.print(buffer.toString());
		buffer.setLength(0);
		
		writer.print("</head>\r\n");
		
		
		// A missing parameter defaults to "ko"; this value drives both the loading image and the
		// langScCd script variable.
		String AIReportLangScCd = request.getParameter("AIReportLangScCd");
		
		if (AIReportLangScCd == null){
			AIReportLangScCd = "ko";
		}
		
		buffer.append("<body>");
		
		buffer.append("<div id=\"loading\" style=\"position:fixed; top:20%; left:55%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
		buffer.append("<img src=\"");
		buffer.append(AIScriptManager.aiURL.getInstallPath());  		
		buffer.append("/common/images/");
		// Only exactly "ko" uses the Korean image, so "en" or "KO" both get loadingbar2_EN.gif.
		if(AIReportLangScCd.equals("ko")){
			buffer.append("loadingbar2.gif\" />\r\n");
		}else {
			buffer.append("loadingbar2_EN.gif\" />\r\n");
		}

		buffer.append("</div>\r\n");
		
		buffer.append("<div id=\"pdfdiv\" align=\"center\" style=\"position:absolute;left:1pt;top:1pt;\" >");
		
		buffer.append("</div>\r\n");
		buffer.append("<script type=\"text/javascript\" >\r\n");
		// escapeJs keeps quotes, backslashes, line breaks and angle brackets in the parameter from
		// ending the string literal or the script block.
		buffer.append("var langScCd \t\t= \""+escapeJs(AIReportLangScCd) +"\"; \r\n");
		
		// Any value other than exactly "true", such as "TRUE", yields showPrintDialog = false.
		if (!request.getParam("showPrintDialog").equals("true")) {
			buffer.append("var showPrintDialog \t= false;\r\n"); // Dialog 즉시 적용
		} else {
			buffer.append("var showPrintDialog \t= true;\r\n"); // Dialog 실행
		}
		
		buffer.append("function PDFPrint(){\r\n");
		buffer.append("pdfPrint"); 
		buffer.append("(");
		buffer.append("'");
		buffer.append(AIScriptManager.aiURL.getPrintCallTag()); 
		// The separator depends on whether the URL already has a query: "print.jsp" becomes
		// "print.jsp?nameTag=", "print.jsp?a=1" becomes "print.jsp?a=1&nameTag=". The report name
		// is passed as the next argument, giving pdfPrint('print.jsp?nameTag=','name',0,0).
		if(AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1)	
			buffer.append("&nameTag=");
		else
			buffer.append("?nameTag=");
		buffer.append("'");
		buffer.append(",");
		buffer.append("'");
		buffer.append(reportName);
		buffer.append("'");
		buffer.append(",");
		buffer.append(0);
		buffer.append(",");
		buffer.append(0);
		buffer.append(");");
		buffer.append("\r\n}");
		buffer.append("</script>\r\n");
		
		buffer.append("<script type=\"text/javascript\" src=\"");		
			buffer.append(AIScriptManager.aiURL.getInstallPath());  
		buffer.append("common/js/"); 
		buffer.append("aireport_directprint.js\"></script>\r\n");
		
		buffer.append("<script language=\"javascript\">\r\n" +
				"");
		buffer.append("</script>\r\n");
		
		buffer.append("</body>\r\n");
		buffer.append("</html>\r\n");
	
		// Second write: the body, inline script and closing tags, after the head chunk printed
		// above.
		writer.print(buffer.toString());
		buffer.setLength(0);
	}

	// Escapes a request value for use inside a double-quoted JavaScript string in a script block
	private static String escapeJs(String value) {
		StringBuilder escaped = new StringBuilder(value.length());
		for (char ch : value.toCharArray()) {
			switch (ch) {
			case '\\': escaped.append("\\\\"); break;
			case '"': escaped.append("\\\""); break;
			case '\'': escaped.append("\\'"); break;
			case '<': escaped.append("\\u003c"); break;
			case '>': escaped.append("\\u003e"); break;
			case '\r': escaped.append("\\r"); break;
			case '\n': escaped.append("\\n"); break;
			default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}

}
