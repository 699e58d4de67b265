package com.valtator.manager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

/**
 * Builds the viewer page and its script into one buffer and sends it through the JSP writer.
 */
public final class AIHtmlWriter {
	private Logger logger;

	private JspWriter out = null;    
    private boolean initialized = false;
    
    private StringBuilder html;
    
    private AIreqres 		request;
    private AIScriptManager	scriptManager;
	private AIStyleInfo styleInfo;

	private String language;

	private ArrayList<String> headScripts = null;
	private String printUrl = null;
	private int pageHeight = 0;
	private int pageWidth = 0;
	private boolean compatIE8Mode = false;
	private boolean ie9Mode = false;
    
	/**
     * 뷰어 HTML과 스크립트를 만들어 브라우저로 전송한다.
     */
    private void writeViewerHtml()
    {
      try {
    	html.append("<div id=\"pdfdiv\" align=\"center\" style=\"position:absolute;left:1px;top:1px;\" >");
    	html.append("</div>");
    	
    	if (request.getParam("showSign").equals("true")) {
    		html.append("<div id=\"signaturePanel\" style=\"width:300px;height:200px;\" ></div>");
    	}
    	
    	String zoom_rate = request.getParam("zoom_rate");
    	
    	// zoom_rate이 0이면 기본값 100을 준다.
    	if( AIFunction.atoi( zoom_rate ) == 0 ) {
    		zoom_rate = "100";
    	} else {
    		zoom_rate = String.valueOf( AIFunction.atoi( zoom_rate ) );
    	}

    	String signatureContext = AIScriptManager.aiProps.getProperties("signatureCallTag");
    	
    	// An empty string keeps the script from receiving the text 'null'.
    	if( signatureContext == null ) { 
    		signatureContext = "";
    	}
    	
    	html.append("<script type=\"text/javascript\" >\r\n");
    	html.append("var langScCd \t\t= \""+ language +"\"; \r\n");
    	html.append("var zoomRate \t\t= "+ zoom_rate +" / 100; \r\n");
    	html.append("var zoomFlag \t\t= '"+ "Normal" +"'; \r\n");
    	html.append("var signatureContext \t\t= '"+ signatureContext +"'; \r\n");
    	html.append("var signatureParams \t\t= 'cgi_url=' + "+ "document.URL" +"; \r\n");
    	html.append("var pdfConverterURL \t\t= "+ "\"" + "null" + "\"" + ";\r\n");
    	html.append("var startPage \t\t= 1;\r\n");
    	html.append("var endPage \t\t= "+ scriptManager.getPageSize() +"; \r\n");
    	html.append("var currentPage \t= 1;\r\n");
    	html.append("var textInsert  \t= 1;\r\n");
    	html.append("var imageInsert \t= 1;\r\n");
    	html.append("var pageWidth \t= "+ pageWidth +"; \r\n");
    	
    	// Any value for WYSIWYG, even an empty one, turns lemonade on; only an absent key turns it
    	// off.
    	if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
    		html.append("var lemonade \t= true;\r\n");
    	}
    	else {
    		html.append("var lemonade \t= false;\r\n");
        }
        
    	// layout window(100%)인 경우 기본값 0 이며, width(100%)로 설정한다.
    	if (request.getParam("layout").equals("window")) {
    		html.append("var report_leftMargin = 0;\r\n");
    		html.append("var report_width = '100';\r\n");
    		html.append("var report_widthUnit = '%';\r\n");
    	} else if (request.getParam("layout").equals("paper")) {
    		html.append("var report_width = "+ pageWidth +"; \r\n");
    		html.append("var report_widthUnit = 'px';\r\n");
    	} else {
    		html.append("var report_width = "+ pageWidth +"; \r\n");
    		html.append("var report_widthUnit = 'px';\r\n");
    	}
    	    
    	// The 55 pixel bottom margin applies only when the menubar is shown and simplemode is off.
    	if (request.getParam("showMenubar").equals("true")) {
	    	// 메뉴바를 보여주고 simplemode가 true이면 하단 여백을 0으로 한다.
	    	if (request.getParam("simplemode").equals("true")) {
	    		html.append("var bottomMargine \t= 0;\r\n");
	    	} else {
	    		html.append("var bottomMargine \t= 55;\r\n");
	    	}
	    } else {
			html.append("var bottomMargine \t= 0;\r\n");
		}

		if (!request.getParam("simplemode").equals("true")) { // html
			html.append("var simpleMode \t= false;\r\n");
	    } else { // simplemode
	    	html.append("var simpleMode \t= true;\r\n");
	    }

    	if (!request.getParam("showPrintDialog").equals("true")) {
    		html.append("var showPrintDialog \t= false;\r\n");
    	} else {
    		html.append("var showPrintDialog \t= true;\r\n");
    	}
    	
    	html.append(String.format("var exeCallUrl = '%s';\r\n", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()));
    	html.append(String.format("var windowPrint = %b;\r\n", request.windowPrint));
    	
    	if (request.contextMenu) {
    		html.append("var contextMenu \t= true;\r\n");
    	} else {
    		html.append("var contextMenu \t= false;\r\n");
    	}
    	// making paramaters called with java script

		if ("true".equals(AIScriptManager.aiProps.getProperties("AES128parameter"))) {
			// With AES128parameter set to "true", no property file is written and none of the page
			// tail below is appended or printed by this method.
			writeScripts();
			return;
		}

		html.append(String.format("var AES128parameter = false;\r\n"));

		String pdfTempPath = AIScriptManager.aiURL.getPdfPath();

		Random rand = new Random();
		// nextInt() may be negative, so a name can read "prop-42-" followed by the timestamp and
		// ".prop".
		int id = rand.nextInt();
		
		StringBuilder fileNameBld = new StringBuilder();
		fileNameBld.append("prop");
		fileNameBld.append(String.format("%d", id));
		fileNameBld.append("-");
		fileNameBld.append( formatDate( "yyMMddhhmmssSSS" ) );
		fileNameBld.append(".prop");
		String propFileConfName = fileNameBld.toString();

		StringBuilder propertyFileNameBld = new StringBuilder();
		// The temp path is joined directly to the file name, so it has to end with a path
		// separator.
		propertyFileNameBld.append( pdfTempPath );
		propertyFileNameBld.append( propFileConfName );
		String propertyFileName = propertyFileNameBld.toString();

		// create the prop file
		File pdfTempConf = new File( propertyFileName );
		Properties writer = new Properties();
		FileOutputStream propWriter = null;
		String propKey = "";
		
		try {
			// if the property file does not exist
			if(!pdfTempConf.exists()) {
				pdfTempConf.createNewFile();
			}
			
			// FileOutputStream truncates an existing file, so the file always holds only this
			// request's properties.
			propWriter = new FileOutputStream(pdfTempConf);
		} catch(IOException io) {
			logger.error("2010 "+io);
			throw new Exception(io);
		}
			
		StringBuilder paramBld = new StringBuilder();
		// getting the parameters from request and its values
		if ( request.getParameterDecoder() == null ) {
    		Map<String, String[]> map = request.getRequest().getParameterMap();
    		String key = null;
    		String[] valueArr = null;
    		
    		Iterator<String> ide = map.keySet().iterator();
    		while (ide.hasNext()) {
    			key = ide.next();
    			valueArr = map.get(key);
    			// reportMode is left out of both the query string and the property file because
    			// each generated call below sets its own reportMode.
    			if (!key.equals("reportMode")) {
    				paramBld.append("&");
    				paramBld.append(key);
    				paramBld.append("=");
    				// All values of a parameter are joined with commas for the query string, but
    				// only the first value goes into the property file.
    				for (int i=0; i<valueArr.length; i++) {
    					paramBld.append( request.toKorB(valueArr[i]) );
		    			if (i != valueArr.length-1) {
		    				paramBld.append(",");
		    			}
    				}
    				
    				// A null first value is logged and kept out of the property file, yet the key
    				// still appears in the query string.
    				if( valueArr[0] == null ) {
    					logError((Object)("#2011 "+key+" value is null"));
    				} else {
	    				StringBuilder propLogBld = new StringBuilder();
	    				propLogBld.append("param_");
	    				propLogBld.append(key);
	    				writer.setProperty(propLogBld.toString(), valueArr[0]);
    				}
    			}
    		}
    		
    		// HttpParameterDecoder records which branch filled the param_ entries.
    		writer.setProperty("HttpParameterDecoder", "false");
		}else{
    		Enumeration<String> enu = request.getParameterNames();
			String key = null;
			String value = null;
			while( enu.hasMoreElements() ){
				key = (String)enu.nextElement();
				
				value = request.getParameterB( key );

				if (!key.equals("reportMode")) {
    				// This branch adds a comma after every value, so the string ends in a trailing
    				// comma, unlike the other branch.
    				paramBld.append("&");
    				paramBld.append(key);
    				paramBld.append("=");
    				paramBld.append(value);
    				paramBld.append(",");
    				StringBuilder propLogBld = new StringBuilder();
    				propLogBld.append("param_");
    				propLogBld.append(key);
    				writer.setProperty(propLogBld.toString(), value);
    			}
			}
			writer.setProperty("HttpParameterDecoder", "true");
		}
		// The stored url is the base URL plus the request URI, without the query string.
		writer.setProperty("url", request.getURL2() + request.getRequest().getRequestURI());
		
		String paramTranferMethod = "GET";

		// parameter transfer method
		if ( request.getParameterDecoder() == null ) {
    		// A missing setting means GET; any configured value other than "get" in any case
    		// becomes POST.
    		if(AIScriptManager.aiProps.getProperties("parameterTranferMethod") == null){
    			paramTranferMethod = "GET";	
    			writer.setProperty("parameterTranferMethod", paramTranferMethod);
    		} else {
    			paramTranferMethod = AIScriptManager.aiProps.getProperties("parameterTranferMethod").toUpperCase();
    			if(!paramTranferMethod.toUpperCase().equals("GET")){
	    			paramTranferMethod = "POST";
	    		}
    			paramTranferMethod = paramTranferMethod.toUpperCase();
    			writer.setProperty("parameterTranferMethod", paramTranferMethod);
    		}
		} else {
    		// With a decoder, the method of the current request is reused, and a null method falls
    		// back to GET.
    		String TranferMethod = request.getRequest().getMethod();
    		if(TranferMethod == null) {
    			paramTranferMethod = "GET";
    		} else {
    			paramTranferMethod = TranferMethod.toUpperCase();
    		}
    		writer.setProperty("parameterTranferMethod", paramTranferMethod);
		}

		// setting characterSet encoding
		if(AIScriptManager.aiProps.getProperties("charSetEncoding") == null){
			// A missing charSetEncoding setting defaults to utf-8.
			writer.setProperty("charSetEncoding", "utf-8");
		} else {
			writer.setProperty("charSetEncoding", AIScriptManager.aiProps.getProperties("charSetEncoding"));
		}
		
		writer.store(propWriter, "AItoHtml make");
		propWriter.close();

		// With no parameters, the query string defaults to "&reportParams=printMode:pdf"; it is
		// only used by ImagePrint when printUrl starts with "http".
		if(paramBld.toString().equals("")){
			paramBld.append("&reportParams=printMode:pdf");
		}
		
		// The key is the encrypted full path of the property file, and every export call below
		// sends the same key so the server side can read back the stored parameters.
		StringBuilder keyBld = new StringBuilder();
		keyBld.append("{ ");
		keyBld.append("\"key\":\"");
		keyBld.append(AICipherAES128.encrypt(propertyFileName));
		keyBld.append("\" }");
		propKey = keyBld.toString();
		html.append(String.format("var propParameter = %s;\r\n", propKey));

		StringBuilder printKeyBld = new StringBuilder();
		printKeyBld.append("{ ");
		printKeyBld.append("\"reportMode\":\"WINDOWPRINT\", ");
		printKeyBld.append("\"key\":\"");
		printKeyBld.append(AICipherAES128.encrypt(propertyFileName));
		printKeyBld.append("\", ");
		printKeyBld.append("\"reportFlag\":\"pdfserversave\" }");
		
		html.append(String.format("var printParameter = %s;\r\n", printKeyBld.toString()));
		html.append("function PDFConvert(){\r\n");

		String pdf = null;

		String encryptedKey = AICipherAES128.encrypt(propertyFileName);

		StringBuilder pdfKeyBld = new StringBuilder();
		pdfKeyBld.append("{ ");
		pdfKeyBld.append("\"reportMode\":\"PDF\", ");
		pdfKeyBld.append("\"key\":\"");
		pdfKeyBld.append(encryptedKey);
		pdfKeyBld.append("\" }");
		pdf = pdfKeyBld.toString();

		html.append(String.format("var callParameter = %s   ;\r\n", pdf));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		if (request.getParam("printmode").equals("pdf")) {
    		html.append("function PDFPrint(){\r\n");

    		String printCallTag = AIScriptManager.aiURL.getPrintCallTag();
    		String key = String.format("reportMode=PDF&key=%s&reportFlag=pdfserversave", encryptedKey);

    		StringBuilder ajaxScriptBuf = new StringBuilder();

    		ajaxScriptBuf.append("ajaxPdfPrintNew");
    		ajaxScriptBuf.append("(");
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(AIScriptManager.aiURL.getPrintCallTag());
    		// nameTag is added with "&" when the call tag already has a query and with "?"
    		// otherwise, e.g. "print.jsp" becomes "print.jsp?nameTag=" and "print.jsp?a=1" becomes
    		// "print.jsp?a=1&nameTag=".
    		if(AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1) {
				ajaxScriptBuf.append("&nameTag=");
			} else {
				ajaxScriptBuf.append("?nameTag=");
			}
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(printCallTag);
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(paramTranferMethod);
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(key);
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append(pageWidth);
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append(pageHeight);
    		ajaxScriptBuf.append(");");
	    	
    		html.append(ajaxScriptBuf.toString());
    		html.append("\r\n}");
	    } else {
	    	html.append("function PDFPrint(){\r\n");
	    	
	    	StringBuilder ajaxScriptBuf = new StringBuilder();
	    	
	    	ajaxScriptBuf.append("pdfPrint");
	    	ajaxScriptBuf.append("(");
	    	ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(AIScriptManager.aiURL.getPrintCallTag());
		    if(AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1) {
				 ajaxScriptBuf.append("&nameTag=");
			} else {
				ajaxScriptBuf.append("?nameTag=");
			 }
	    	ajaxScriptBuf.append("'");
	    	ajaxScriptBuf.append(",");
	    	ajaxScriptBuf.append("'");
	    	ajaxScriptBuf.append(this.printUrl);
	    	ajaxScriptBuf.append("'");
	    	ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append(pageWidth);
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append(pageHeight);
	    	ajaxScriptBuf.append(");");
	    	html.append(ajaxScriptBuf.toString());
	    	html.append("\r\n}");
	    }
		
		html.append("function ExcelConvert(){\r\n");

		String excel = String.format("{ \"reportMode\":\"EXCEL\", \"key\":\"%s\" }", encryptedKey);

		html.append(String.format("var callParameter = %s   ;\r\n", excel));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		html.append("function mswordConvert(){\r\n");

		String msword = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"MSWORD\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", msword));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		html.append("function powerPointConvert(){\r\n");
		String powerPoint = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"PPT\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", powerPoint));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		html.append("function jungUmConvert(){\r\n");
		String jungUm = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"GUL\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", jungUm));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		html.append("function hwpConvert(){\r\n");
		String hwp = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"HWP\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", hwp));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		html.append("function viewerClose(){\r\n");
		html.append("history.back();");
		html.append("\r\n}");
		
		html.append("function serverHwpConvert(){\r\n");
		String serverHwp = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERHWP\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", serverHwp));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		html.append("function serverJungumConvert(){\r\n");
		String serverJungum = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERJUNGUM\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", serverJungum));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		html.append("function serverExcelConvert(){\r\n");
		String serverExcel = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVEREXCEL\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", serverExcel));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		html.append("function serverWordConvert(){\r\n");
		String serverWord = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERWORD\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", serverWord));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		html.append("function serverPowerPointConvert(){\r\n");
		String servePwerPoint = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERPOWERPOINT\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", servePwerPoint));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		html.append("function serverTiffConvert(){\r\n");
		String serverTiff = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERTIFF\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", serverTiff));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		// In pdfsave mode the printUrl field is cleared, so ImagePrint always takes the reportUrl
		// branch.
		if (request.getParam("printmode").equals("pdfsave")) {
			printUrl = null;
		}
		// image print function
		if (printUrl == null) {
			html.append("function ImagePrint(){\r\n");
			 
			StringBuilder ajaxScriptBuf = new StringBuilder();
			 
			// A script string replace() only swaps the first "=HTML" for "=IMAGE".
			ajaxScriptBuf.append("reportUrl.replace('=HTML','=IMAGE')");
			String urlStr = ajaxScriptBuf.toString();
			 
			ajaxScriptBuf.setLength(0);
			ajaxScriptBuf.append("ajaxPrint");
			ajaxScriptBuf.append("(");
			ajaxScriptBuf.append(urlStr);
			ajaxScriptBuf.append(");");
			 
			html.append(ajaxScriptBuf.toString());
			html.append("\r\n}");
			 
			html.append("</script>\r\n");
		} else {
			// The "http" prefix also matches "https" URLs.
			if(this.printUrl.startsWith("http")) {
				html.append("function ImagePrint(){\r\n");
					
				StringBuilder ajaxScriptBuf = new StringBuilder();
				ajaxScriptBuf.append("reportUrl.replace('=HTML','=IMAGE') + \"");
				// 요청 파라미터를 자바스크립트 문자열 안에 안전하게 넣는다.
				ajaxScriptBuf.append(paramBld.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3C"));
				ajaxScriptBuf.append("\"");
				String urlStr = ajaxScriptBuf.toString();
					 
				ajaxScriptBuf.setLength(0);
				ajaxScriptBuf.append("ajaxPrint");
				ajaxScriptBuf.append("(");
				ajaxScriptBuf.append(urlStr);
				ajaxScriptBuf.append(");");
					 
				html.append(ajaxScriptBuf.toString());
				html.append("\r\n}");

				html.append("</script>\r\n");
			} else {
				html.append("function ImagePrint(){\r\n");
					
				StringBuilder ajaxScriptBuf = new StringBuilder();
					 
				ajaxScriptBuf.setLength(0);
				ajaxScriptBuf.append("urlPrint");
				ajaxScriptBuf.append("(");
				ajaxScriptBuf.append("'");
				ajaxScriptBuf.append(this.printUrl);
				ajaxScriptBuf.append("'");
				ajaxScriptBuf.append(");");
					 
				html.append(ajaxScriptBuf.toString());
				html.append("\r\n}");

				html.append("</script>\r\n");
			}
		}
			 
		// The full viewer script is used only when the menubar is not "false" and simplemode is
		// not "true"; otherwise the frame or cross-domain script is loaded along with XDomain.js.
		if (!request.getParam("showMenubar").equals("false")
				&& !request.getParam("simplemode").equals("true")) {
			html.append("<script type=\"text/javascript\" src=\"");
			html.append(AIScriptManager.aiURL.getInstallPath());
			html.append("common/js/");
			 
			// IE6 and IE7 get aireport_ie6.js unless in IE8 compatibility mode, IE8 gets
			// aireport.js, and ie9Mode or any other browser gets aireport_ie9.js.
			if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) && ie9Mode==false) {
				if (request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")) {
					if (compatIE8Mode) {  // IE6,7이지만 IE8 호환 모드인 경우
						html.append("aireport.js\"></script>\r\n");
					} else {
						html.append("aireport_ie6.js\"></script>\r\n");
					}
				} else {
					html.append("aireport.js\"></script>\r\n");
				}
			} else {
				html.append("aireport_ie9.js\"></script>\r\n");
			}
		} else {
			html.append("<script type=\"text/javascript\" src=\"");
			html.append(AIScriptManager.aiURL.getInstallPath());
			html.append("common/js/");
			 
			if (request.getParam("xdomain").equals("true")) {
				if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) && ie9Mode==false) {
					html.append("aireportXDomain.js\"></script>\r\n");	
				} else {
					html.append("aireportXDomain_ie9.js\"></script>\r\n");	
				}
			} else {
				if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) && ie9Mode==false) {
					html.append("aireportFrame.js\"></script>\r\n");
				} else {
					html.append("aireportFrame_ie9.js\"></script>\r\n");
				}
			}
		 
			html.append("<script type=\"text/javascript\" src=\"");
			html.append(AIScriptManager.aiURL.getInstallPath());
			html.append("common/js/");
			html.append("XDomain.js\"></script>\r\n");	
		}

		html.append("</div>\r\n");
		 
		// The loading element is hidden only outside simplemode.
		if (!request.getParam("simplemode").equals("true")) {
	    	html.append("<script language=\"javascript\">\r\n");
	    	html.append("document.getElementById('loading').style.display = \"none\";\r\n");
	    	html.append("</script>\r\n");
	    }
		 
		html.append("<script language=\"javascript\">\r\n");
			
		html.append("function onSignSuccess() {\r\n");
		html.append(" window.location.replace(\r\n");
	    // Turning showSign off keeps the signature panel from showing again after reload, and
	    // location.replace adds no history entry.
	    html.append("reportUrl.replace('showSign:true','showSign:false')");
	    html.append(");\r\n");
		html.append("}\r\n");
	    html.append("</script>\r\n");
	    html.append("</body>\r\n");
	    html.append("</html>\r\n");

		// The whole page is sent in one print, and the buffer is then cleared so the builder can
		// be reused.
		out.print(html.toString());
		html.setLength(0);
      } catch (Throwable thrown) {
    	// Every failure, including the checked IOException from store() and the Exception wrapped
    	// above, leaves through here without being declared.
    	throw sneakyThrow(thrown);
      }
    }

}
