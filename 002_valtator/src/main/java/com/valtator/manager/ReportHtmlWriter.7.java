package com.valtator.manager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

// Builds the HTML report page and the viewer scripts shown in the web browser.
public final class ReportHtmlWriter {
	// Request wrapper that contains browser input values.
	private AIreqres request;
	// Report script manager that controls the report rendering flow.
	private AIScriptManager scriptManager;

	// Current report language code.
	private String language;
	// Current report style information.
	private AIStyleInfo styleInfo;
	// Application logger.
	private Logger logger;

	// Text buffer used to collect HTML/Script content before writing.
	private StringBuilder output;
	// Servlet output writer.
	private JspWriter out = null;

	// Extra JavaScript files added to the report page.
	private ArrayList<String> extraScripts = null;

	// Print URL included in the report page.
	private String printUrl = null;

	// Whether vml mode is enabled.
	private boolean vmlMode = false;
	// Report page height.
	private int pageHeight = 0;
	// Report page width.
	private int pageWidth = 0;

	// Whether compatible IE8 mode is enabled.
	private boolean compatibleIE8Mode = false;
	// Whether ie9 mode is enabled.
	private boolean ie9Mode = false;

	// Builds the viewer HTML and script code for the final report page.
	private void buildViewerHtml() {
		try {

			String zoomRate;

			output.append("<div id=\"pdfdiv\" align=\"center\" style=\"position:absolute;left:1px;top:1px;\" >");
			output.append("</div>");

			if (request.getParam("showSign").equals("true")) {
				output.append("<div id=\"signaturePanel\" style=\"width:300px;height:200px;\" ></div>");
			}
			// A zoom that atoi turns into 0 falls back to 100. Otherwise atoi's number is used.
			// The page divides it by 100, so 150 becomes 1.5.
			zoomRate = request.getParam("zoom_rate");
			if (AIFunction.atoi(zoomRate) == 0) {
				zoomRate = "100";
			} else {
				zoomRate = String.valueOf(AIFunction.atoi(zoomRate));
			}

			// A missing signatureCallTag becomes an empty JavaScript string.
			String signatureContext = AIScriptManager.aiProps.getProperties("signatureCallTag");
			if (signatureContext == null)
				signatureContext = "";

			output.append("<script type=\"text/javascript\" >\r\n");
			output.append("var langScCd \t\t= \"").append(this.language).append("\"; \r\n");
			output.append("var zoomRate \t\t= ").append(zoomRate).append(" / 100; \r\n");
			output.append("var zoomFlag \t\t= '").append("Normal").append("'; \r\n");
			output.append("var signatureContext \t\t= '").append(signatureContext).append("'; \r\n");
			output.append("var signatureParams \t\t= 'cgi_url=' + ").append("document.URL").append("; \r\n");
			output.append("var pdfConverterURL \t\t= \"").append("null").append("\";\r\n");
			output.append("var startPage \t\t= 1;\r\n");
			output.append("var endPage \t\t= ").append(this.scriptManager.getPageSize()).append("; \r\n");
			output.append("var currentPage \t= 1;\r\n");
			output.append("var textInsert  \t= 1;\r\n");
			output.append("var imageInsert \t= 1;\r\n");
			output.append("var pageWidth \t= ").append(this.pageWidth).append("; \r\n");

			// Only the presence of WYSIWYG matters, not its value.
			if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
				output.append("var lemonade \t= true;\r\n");
			} else {
				output.append("var lemonade \t= false;\r\n");
			}
			// The window layout spans 100% width. paper and any other layout use pageWidth in
			// pixels.
			if (request.getParam("layout").equals("window")) {
				output.append("var report_leftMargin = 0;\r\n");
				output.append("var report_width = '100';\r\n");
				output.append("var report_widthUnit = '%';\r\n");
			}
			else if (request.getParam("layout").equals("paper")) {
				output.append("var report_width = ").append(this.pageWidth).append("; \r\n");
				output.append("var report_widthUnit = 'px';\r\n");
			} else {
				output.append("var report_width = ").append(this.pageWidth).append("; \r\n");
				output.append("var report_widthUnit = 'px';\r\n");

			}
			// The 55px bottom margin applies only when the menubar is shown and simple mode is
			// off.
			if (request.getParam("showMenubar").equals("true")) {
				if (request.getParam("simplemode").equals("true")) {
					output.append("var bottomMargine \t= 0;\r\n");
				} else {
					output.append("var bottomMargine \t= 55;\r\n");
				}
			} else {
				output.append("var bottomMargine \t= 0;\r\n");
			}
			if (!request.getParam("simplemode").equals("true")) {
				output.append("var simpleMode \t= false;\r\n");
			} else {
				output.append("var simpleMode \t= true;\r\n");
			}

			if (!request.getParam("showPrintDialog").equals("true")) {
				output.append("var showPrintDialog \t= false;\r\n");
			} else {
				output.append("var showPrintDialog \t= true;\r\n");
			}

			output.append(String.format("var exeCallUrl = '%s';\r\n",
					(request.getURL2() + AIScriptManager.aiURL.getPrintCallTag())));
			// %b writes true or false.
			output.append(String.format("var windowPrint = %b;\r\n", request.windowPrint));

			if (request.contextMenu)
				output.append("var contextMenu \t= true;\r\n");
			else
				output.append("var contextMenu \t= false;\r\n");

			// When AES128parameter is configured, only writeReportPage runs. Nothing below in this
			// branch is emitted in that case: the properties file, the convert functions, the
			// closing tags and the out.print call.
			if (AIScriptManager.aiProps.getProperties("AES128parameter") != null) {
				this.writeReportPage();
			} else {
				output.append(String.format("var AES128parameter = false;\r\n"));

				// The properties file name is pdfPath + "prop" + a random int + "-" + a timestamp
				// + ".prop". For example, random 42 gives "<pdfPath>prop42-<timestamp>.prop". A
				// negative int adds its own sign, as in "prop-42-...".
				StringBuilder pdfParamPath = new StringBuilder().append(AIScriptManager.aiURL.getPdfPath()).append("prop");
				Random random = new Random();
				int value = random.nextInt();

				pdfParamPath.append(String.format("%d", value)).append("-")
						.append(ReportHtmlWriter.formatDate("yyMMddhhmmssSSS")).append(".prop");

				String propertiesFileName = pdfParamPath.toString();

				File file = new File(propertiesFileName);

				try {
					Properties properties = new Properties();
					FileOutputStream fileOutputStream;
					try {
						// FileOutputStream truncates an existing file, so a name collision
						// overwrites it rather than failing. Any IOException is logged as 2010 and
						// rethrown.
						if (!file.exists()) {
							file.createNewFile();
						}
						fileOutputStream = new FileOutputStream(file);
					} catch (IOException e) {
						logger.error("2010 " + e);
						throw new Exception(e);
					}

					StringBuilder buffer = new StringBuilder();
					if (this.request.getParameterDecoder() == null) {

						Map parameterMap = this.request.getRequest().getParameterMap();
						Set keys = parameterMap.keySet();

						// reportMode is left out of both the query buffer and the file, because
						// every generated call supplies its own reportMode.
						for (String key : (Set<String>) keys) {

							String[] values = (String[]) parameterMap.get(key);

							if (key.equals("reportMode"))
								continue;

							buffer.append("&");
							buffer.append(key);
							buffer.append("=");
							// Multiple values for one key are joined with commas in the buffer.
							// For example, a=1&a=2 becomes "&a=1,2". Only the first value goes
							// into the file as param_<key>.
							for (int i = 0; i < values.length; i++) {
								buffer.append(this.request.toKorB(values[i]));
								if (i != (values.length - 1))
									buffer.append(",");
							}

							// A null first value is logged as #2011 and skipped, so the key is
							// absent from the file.
							if (values[0] == null) {
								this.logError("#2011 " + key + " value is null");
							} else {
								properties.setProperty(("param_" + key), values[0]);
							}

						}

						// This records which branch filled the param_ entries.
						properties.setProperty("HttpParameterDecoder", "false");

					} else {
						String parameter;
						Enumeration<String> parameters = this.request.getParameterNames();
						while (parameters.hasMoreElements()) {
							parameter = parameters.nextElement();

							String value2 = this.request.getParameterB(parameter);

							if (parameter.equals("reportMode"))
								continue;

							buffer.append("&");
							buffer.append(parameter);
							buffer.append("=");
							buffer.append(value2);
							buffer.append(",");

							properties.setProperty(("param_" + parameter), value2);
						}

						properties.setProperty("HttpParameterDecoder", "true");
					}

					properties.setProperty("url", this.request.getURL2() + this.request.getRequest().getRequestURI());

					// parameterTranferMethod 가 설정하지 않았을 경우 get ( 기본 설정 )
					String parameterTranferMethod;
					// Without a decoder, the method comes from configuration. Unset gives GET. Any
					// value other than GET, case-insensitive, gives POST, so "get" becomes GET and
					// "put" becomes POST. With a decoder, the actual request method is used, and
					// null falls back to GET.
					if (this.request.getParameterDecoder() == null) {
						if (AIScriptManager.aiProps.getProperties("parameterTranferMethod") == null) {
							parameterTranferMethod = "GET";
							properties.setProperty("parameterTranferMethod", parameterTranferMethod);
						} else {
							String parameterTranferMethod2 = AIScriptManager.aiProps.getProperties("parameterTranferMethod")
									.toUpperCase();
							if (!parameterTranferMethod2.toUpperCase().equals("GET")) {
								parameterTranferMethod2 = "POST";
							}
							parameterTranferMethod = parameterTranferMethod2.toUpperCase();
							properties.setProperty("parameterTranferMethod", parameterTranferMethod);
						}
					} else {
						parameterTranferMethod = this.request.getRequest().getMethod();
						if (parameterTranferMethod == null) {
							parameterTranferMethod = "GET";
						}
						parameterTranferMethod = parameterTranferMethod.toUpperCase();
						properties.setProperty("parameterTranferMethod", parameterTranferMethod);
					}

					// The encoding defaults to utf-8 when it is not configured.
					if (AIScriptManager.aiProps.getProperties("charSetEncoding") == null) {
						properties.setProperty("charSetEncoding", "utf-8");
					} else {
						properties.setProperty("charSetEncoding",
								AIScriptManager.aiProps.getProperties("charSetEncoding"));
					}

					// The file is fully written and closed before its encrypted name reaches the
					// page. Each convert call names the file only by this key.
					properties.store(fileOutputStream, "AItoHtml make");
					fileOutputStream.close();

					// An empty buffer gets a default reportParams value. The buffer is used only
					// by the http branch of ImagePrint.
					if (buffer.toString().equals("")) {
						buffer.append("&reportParams=printMode:pdf");
					}
					String propParams = propertiesFileName;
					// The key is the encrypted properties file path, not the parameters
					// themselves.
					String tmpParams = String.format("{ \"key\":\"%s\" }", AICipherAES128.encrypt(propParams));
					output.append(String.format("var propParameter = %s;\r\n", tmpParams));
					// Print 호출 별도로 생성.
					tmpParams = String.format("{ \"reportMode\":\"WINDOWPRINT\", \"key\":\"%s\", \"reportFlag\":\"pdfserversave\" }",
							AICipherAES128.encrypt(propParams));
					output.append(String.format("var printParameter = %s;\r\n", tmpParams));

					output.append("function PDFConvert(){\r\n");

					// Encrypted properties file name shared by all convert calls.
					String encryptedKey = AICipherAES128.encrypt(propParams);
					propParams = String.format("{ \"reportMode\":\"PDF\", \"key\":\"%s\" }", encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));

					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					// PDF Printmode=pdf
					if (request.getParam("printmode").equals("pdf")) {
						output.append("function PDFPrint(){\r\n");
						String printCallTag = AIScriptManager.aiURL.getPrintCallTag();
						tmpParams = String.format("reportMode=PDF&key=%s&reportFlag=pdfserversave", encryptedKey);

						output.append("ajaxPdfPrintNew");
						output.append("(");
						output.append("'");
						output.append(AIScriptManager.aiURL.getPrintCallTag());
						// nameTag is joined with '&' when the call tag already has a query. For
						// example, "print.jsp?x=1" becomes "print.jsp?x=1&nameTag=" and
						// "print.jsp" becomes "print.jsp?nameTag=".
						if (AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1)
							output.append("&nameTag=");
						else
							output.append("?nameTag=");
						output.append("'");
						output.append(",");
						output.append("'" + printCallTag + "'");
						output.append(",");
						output.append("'" + parameterTranferMethod + "'");
						output.append(",");
						output.append("'" + tmpParams + "'");
						output.append(",");
						output.append(this.pageWidth);
						output.append(",");
						output.append(this.pageHeight);
						output.append(");");

						output.append("\r\n}");
					}
					else {
						output.append("function PDFPrint(){\r\n");

						output.append("pdfPrint");
						output.append("(");
						output.append("'");
						output.append(AIScriptManager.aiURL.getPrintCallTag());
						if (AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1)
							output.append("&nameTag=");
						else
							output.append("?nameTag=");
						output.append("'");
						output.append(",");
						output.append("'" + printUrl + "'");
						output.append(",");
						output.append(this.pageWidth);
						output.append(",");
						output.append(this.pageHeight);
						output.append(");");
						output.append("\r\n}");
					}

					output.append("function ExcelConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"EXCEL\", \"key\":\"%s\" }", encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function mswordConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"MSWORD\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function powerPointConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"PPT\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function jungUmConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"GUL\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function hwpConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"HWP\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverHwpConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERHWP\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverJungumConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERJUNGUM\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverExcelConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVEREXCEL\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverWordConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERWORD\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverPowerPointConvert(){\r\n");
					propParams = String.format(
							"{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERPOWERPOINT\" ,\"key\":\"%s\" }", encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverTiffConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERTIFF\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					// *** PRINT MODE 설정값중 pdfsave면 URL을 날려준다.
					if (request.getParam("printmode").equals("pdfsave")) {
						// This clears the field itself, so any later use of printUrl in this
						// object also sees null.
						printUrl = null;
					}

					if (printUrl == null) {
						// Image 출력

						output.append("function ImagePrint(){\r\n");

						// reportUrl is a page-side JavaScript variable. With a string pattern,
						// JavaScript replace swaps only the first "=HTML".
						String tmpUrl = "reportUrl.replace('=HTML','=IMAGE')";

						output.append("ajaxPrint");
						output.append("(");
						output.append(tmpUrl);
						output.append(");");
						output.append("\r\n}");
						output.append("</script>\r\n");

					} else {
						if (printUrl.startsWith("http")) {
							// Image 출력

							output.append("function ImagePrint(){\r\n");

							// The buffer comes from request parameters and is placed inside a
							// double-quoted JavaScript literal, so it is escaped first.
							String tmpUrl = "reportUrl.replace('=HTML','=IMAGE') + \"" + escapeJsString(buffer.toString()) + "\"";

							output.append("ajaxPrint");
							output.append("(");
							output.append(tmpUrl);
							output.append(");");
							output.append("\r\n}");

							output.append("</script>\r\n");
						} else {
							output.append("function ImagePrint(){\r\n");
							output.append("urlPrint");
							output.append("(");
							output.append("'");
							output.append(printUrl);
							output.append("'");
							output.append(");");
							output.append("\r\n}");

							output.append("</script>\r\n");
						}
					}

					// A hidden menubar or simple mode loads the frame or cross-domain viewer
					// script plus XDomain.js. Otherwise the full viewer script is used.
					if (request.getParam("showMenubar").equals("false")
							|| request.getParam("simplemode").equals("true")) {
						output.append("<script type=\"text/javascript\" src=\"");
						output.append(AIScriptManager.aiURL.getInstallPath());
						output.append("common/js/");
						if (request.getParam("xdomain").equals("true")) {

							// MSIE6 through MSIE8 get the non-_ie9 script unless ie9Mode is set.
							if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")
									|| request.getBrowser().equals("MSIE8")) && !this.ie9Mode) {
								output.append("aireportXDomain.js\"></script>\r\n");
							} else {
								output.append("aireportXDomain_ie9.js\"></script>\r\n");
							}

						} else {

							if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")
									|| request.getBrowser().equals("MSIE8")) && !this.ie9Mode) {
								output.append("aireportFrame.js\"></script>\r\n");
							} else {
								output.append("aireportFrame_ie9.js\"></script>\r\n");
							}

						}
						output.append("<script type=\"text/javascript\" src=\"");
						output.append(AIScriptManager.aiURL.getInstallPath());
						output.append("common/js/");
						output.append("XDomain.js\"></script>\r\n");
					} else {
						output.append("<script type=\"text/javascript\" src=\"");
						output.append(AIScriptManager.aiURL.getInstallPath());
						output.append("common/js/");

						// IE6~IE8 (IE9 모드가 아닐 때) 은 별도의 스크립트를 사용한다.
						if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")
								|| request.getBrowser().equals("MSIE8")) && !this.ie9Mode) {
							// Here the browser is MSIE6, 7 or 8. MSIE8 always gets aireport.js.
							// MSIE6 and 7 get it only in compatibleIE8Mode, and otherwise get
							// aireport_ie6.js.
							if (!request.getBrowser().equals("MSIE6") && !request.getBrowser().equals("MSIE7")) {
								output.append("aireport.js\"></script>\r\n");
							// ie6,7 일경우 aireport_ie6.js를 사용한다.
							} else if (this.compatibleIE8Mode) { // IE8 호환성모드에 진입된 경우
								output.append("aireport.js\"></script>\r\n");
							} else {
								output.append("aireport_ie6.js\"></script>\r\n");
							}

						} else {
							output.append("aireport_ie9.js\"></script>\r\n");
						}

					}
				} catch (Throwable localThrowable1) {
					throw localThrowable1;
				}

				output.append("</div>\r\n");
				// Outside simple mode, the loading element is hidden and root is shown once the
				// scripts are in place.
				if (!request.getParam("simplemode").equals("true")) {
					output.append("<script language=\"javascript\">\r\n");
					output.append("document.getElementById('loading').style.display = \"none\";\r\n");
					output.append("document.getElementById('root').style.display = \"\";\r\n");
					output.append("</script>\r\n");
				}

				// 전자 서명 javascript 입니다.
				output.append("<script language=\"javascript\">\r\n");
				// After signing, the page reloads with showSign:false so the signature panel is
				// not requested again.
				output.append("function onSignSuccess() {\r\n");
				output.append(" window.location.replace(\r\n");
				output.append("reportUrl.replace('showSign:true','showSign:false')");
				output.append(");\r\n");
				output.append("}\r\n");
				output.append("</script>\r\n");
				output.append("</body>\r\n");
				output.append("</html>\r\n");
				// The whole page is written in one print call, then the builder is emptied so it
				// can be reused.
				out.print(output.toString());
				output.setLength(0);
			}
		} catch (Throwable thrown) {
			// Every failure, checked or not, leaves through rethrowUnchecked.
			throw rethrowUnchecked(thrown);
		}
	}

	// Encodes text for use inside a JavaScript string literal in an HTML script block.
	private static String escapeJsString(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20
					|| c == '\u2028' || c == '\u2029') {
				// A Java char is 16 bits, so four lowercase hex digits always cover it.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
