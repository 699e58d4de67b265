package com.valtator.manager;
import java.io.IOException;
import java.util.ArrayList;
import javax.servlet.jsp.JspWriter;

/**
 * Builds the page prologue and head in a StringBuilder, then hands it to the JspWriter in one
 * print before writeStyles adds its part and the head is closed.
 */
public final class AIHtmlWriter {
	private AIScriptManager scriptManager;
	private JspWriter out = null;
	private StringBuilder html;
	private AIreqres request;
	private ArrayList<String> headScripts = null, headStyles = null;
	private boolean compatIE8Mode = false, ie9Mode = false;
	private String language;

	// Writes the document prologue and the <head> section (scripts, styles, title) to the output.
	private void writeHeader() throws IOException{
		int i;
		
		html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
		// The configured version string is used only when it contains a slash. Otherwise a fixed
		// version comment is written.
		if(AIScriptManager.AIManagerVersion.indexOf("/")!=-1){
			String manager_version = AIScriptManager.AIManagerVersion;
			html.append(String.format("<!-- AIReport Version=%s -->\r\n", manager_version));
		}else html.append("<!-- AIReport Version=5.5.0.00 -->\r\n");
		
		// Trial licenses get their expiry and deployment dates (8 characters each) echoed into a comment.
		String check4Trialexpired_str = "Trial 여부=TRUE", finalLicenseTerm_str = "Trial 기간 만료일=", deploymentDate_str = "최종배포일=";
		if(LicenseInfo.licenseText!=null && LicenseInfo.licenseText.indexOf(check4Trialexpired_str)!=-1){
			int finalLicenseTermIdx = LicenseInfo.licenseText.indexOf(finalLicenseTerm_str), deploymentDateIdx = LicenseInfo.licenseText.indexOf(deploymentDate_str);
			String finalLicenseTerm = LicenseInfo.licenseText.substring(finalLicenseTermIdx + finalLicenseTerm_str.length(), finalLicenseTermIdx + finalLicenseTerm_str.length() + 8)
					, deploymentDate = LicenseInfo.licenseText.substring(deploymentDateIdx + deploymentDate_str.length(), deploymentDateIdx + deploymentDate_str.length() + 8);
			
			html.append(String.format("<!-- TrialExpiredDate=%s / 최종배포일자=%s -->\r\n", finalLicenseTerm, deploymentDate));
		}


		if(request.getBrowser().indexOf("MSIE") != -1){
			html.append("<html lang=\"ko\" xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		}else{
			html.append("<html lang=\"ko\" xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		}
		html.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\r\n");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n");
		html.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\r\n");
		String title;
		if(LicenseInfo.licenseText!=null){
			// The label "업무명=" is 4 characters, so +4 skips it, and -2 drops the two characters
			// just before "언어=". For example, "업무명=ABC\r\n언어=ko" yields "ABC".
			title = LicenseInfo.licenseText.substring(LicenseInfo.licenseText.indexOf("업무명=")+4, LicenseInfo.licenseText.indexOf("언어=")-2);
		}else title = "디자이너 미리보기";
		// An empty page title falls back to the license-derived name. A non-empty one is
		// HTML-escaped before insertion.
		if(request.pageTitle.equals("")) html.append(String.format("<title>%s</title>\r\n", title));
		else html.append(String.format("<title>%s</title>\r\n", escapeHtml(request.pageTitle)));
		
		
		html.append("<script type=\"text/javascript\" src=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/js/");
		

		// compatIE8Mode wins over ie9Mode. Only when neither is set does the browser decide, and
		// MSIE6 to MSIE8 get jquery.min.js instead of 3.4.1.
		if(compatIE8Mode) html.append("jquery.min.js\"></script>\r\n");
		else{
			if(ie9Mode)html.append("jquery-3.4.1.min.js\"></script>\r\n");
			else{
				if(request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) html.append("jquery.min.js\"></script>\r\n");
				else html.append("jquery-3.4.1.min.js\"></script>\r\n");
				
			}
		}
		

		html.append("<script  type=\"text/javascript\" src=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/js/");
		html.append("mousewheel.js\"></script>\r\n");

		html.append("<script  type=\"text/javascript\" src=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/js/");
		html.append("AIDrawing2.js\"></script>\r\n");
		html.append("<script  type=\"text/javascript\" src=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/js/");
		html.append("jquery.cookie.js\"></script>\r\n");
		// Optional extra script from properties. A null or empty value adds nothing.
		String externalJs = AIScriptManager.aiProps.getProperties("externalJs");
		if(externalJs!=null && externalJs.equals("")==false){
			html.append("<script  type=\"text/javascript\" src=\"");
			html.append(externalJs);
			html.append("\"></script>\r\n");
		}
		// Caller-supplied head scripts go in verbatim, one per line, after jQuery and the bundled
		// scripts.
		if(headScripts.size() != 0)
			for(i = 0; i < headScripts.size(); i++){
				String headScript = headScripts.get(i);
				html.append(headScript); html.append("\r\n");
			}
		
		// VML behavior rules are emitted only when the browser string contains "MSIE", and they
		// are also wrapped in an IE conditional comment.
		if(request.getBrowser().indexOf("MSIE") != -1){
			html.append("<!--[if IE]>\r\n");
			html.append("<style>\r\n");
			html.append("v\\:roundrect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("v\\:textbox {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("v\\:rect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("v\\:line {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("v\\:oval {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("v\\:stroke {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("</style>\r\n");
			html.append("<![endif]-->\r\n");
		}

		// getParam's result is compared with equals, so it must not return null here.
		// "simplemode=true" replaces the theme stylesheet with inline print and report styles.
		if(request.getParam("simplemode").equals("true")==false){
			html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/css/");
			
			// The stylesheet is chosen in this order: compatIE8Mode, then ie9Mode, then browser,
			// then language. "ko" and "zh" share AIStyle.css, and Android picks by the showMenubar
			// parameter.
			if(compatIE8Mode) html.append("AIStyle_ie8.css\" />\r\n");
			else{
				if(ie9Mode){
					if(language.equals("ko")) html.append("AIStyle.css\" />\r\n");
					else if(language.equals("zh")) html.append("AIStyle.css\" />\r\n");
					else if(language.equals("ar_SA")) html.append("AIStyle_arab.css\" />\r\n");
					else html.append("AIStyle_en.css\" />\r\n");
				}
				else{
					if(request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")) html.append("AIStyle_ie6.css\" />\r\n");
					else if(request.getBrowser().equals("MSIE8"))	html.append("AIStyle_ie8.css\" />\r\n");
					else{
						if(request.getBrowser().indexOf("Android") != -1){
							if(request.getParam("showMenubar").equals("true"))	html.append("AIStyle_kitkat.css\" />\r\n");
							else html.append("AIStyle_kitkat_noMenu.css\" />\r\n");
						}else{
							if(language.equals("ko")) html.append("AIStyle.css\" />\r\n");
							else if(language.equals("zh")) html.append("AIStyle.css\" />\r\n");
							else if(language.equals("ar_SA")) html.append("AIStyle_arab.css\" />\r\n");
							else html.append("AIStyle_en.css\" />\r\n");
						}						
					}
				}
			}
		}else{
			html.append("<style type=\"text/css\" media=\"print\">\r\n");
			html.append("<!--\r\n");
			html.append("@page{  size:auto; margin : 0.05mm  }\r\n");
			html.append("-->\r\n");
			html.append("</style>\r\n");
			StringBuilder b = new StringBuilder();
			b.append("<style type=\"text/css\">		\r\n");
			b.append("#report {		\r\n");
			b.append("	-webkit-text-size-adjust: none;	\r\n");
			b.append("}		\r\n");
			b.append("		\r\n");
			b.append("#subreport>div {		\r\n");
			b.append("	-webkit-text-size-adjust: none;	\r\n");
			b.append("}		\r\n");
			b.append("		\r\n");
			b.append("#report table {		\r\n");
			b.append("	margin: 0pt;	\r\n");
			b.append("	padding: 0pt;	\r\n");
			b.append("	border-collapse: collapse;	\r\n");
			b.append("	table-layout: fixed;	\r\n");
			b.append("}		\r\n");
			b.append("		\r\n");
			b.append("#report tr {		\r\n");
			b.append("	-webkit-text-size-adjust: none;	\r\n");
			b.append("	margin: 0pt;	\r\n");
			b.append("	padding: 0pt;	\r\n");
			b.append("}		\r\n");
			b.append("		\r\n");
			b.append("#report td {		\r\n");
			b.append("	-webkit-text-size-adjust: none;	\r\n");
			b.append("	margin: 0pt;	\r\n");											
			b.append("	white-space: normal;	\r\n");
			b.append("	letter-spacing: -1px;	\r\n");
			b.append("	word-spacing: 0px;	\r\n");
			b.append("}		\r\n");
			b.append("</style>		\r\n");
			html.append(b.toString());
		}
	
		html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/css/");
		html.append("syronex-colorpicker.css\" />\r\n");
		html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/css/");
		html.append("jquery-ui.css\" />\r\n"); 
		
		
		// The variable is reused for the externalCss property, with the same null or empty rule.
		externalJs = AIScriptManager.aiProps.getProperties("externalCss");
		if(externalJs!=null && externalJs.equals("")==false){
			html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			html.append(externalJs);
			html.append("\" />\r\n"); 
		}
		
		
		// Caller styles come after every linked sheet, so their rules win over same-specificity
		// rules from those sheets.
		if(headStyles.size() != 0)
			for(i = 0; i < headStyles.size(); i++){
				String headStyle = headStyles.get(i);
				html.append(headStyle); html.append("\r\n");
			}

		// Discards anything still in the JSP buffer so the DOCTYPE comes first, unless that buffer
		// was already flushed. The builder is then emptied for later writes.
		out.clearBuffer();
		out.print(html.toString());
		html.setLength(0);
		writeStyles();
		out.print("</head>\r\n");
	}

	/**
	 * Escapes the five HTML-special characters, quotes included, so the result can also sit in a
	 * quoted attribute. For example, a<b becomes a&lt;b. A null argument throws.
	 */
	private static String escapeHtml(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for(int k = 0; k < s.length(); k++){
			char c = s.charAt(k);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
