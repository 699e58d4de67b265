/*
 * Renders a paginated report into an HTML document streamed through a JSP writer, using VML markup
 * for older MSIE browsers and canvas drawing script calls for all others. writeReport is the entry
 * point: it reads request parameters, works out page size, language and the VML flag, and then
 * branches. For page 0 it writes the head (writeHeader and writeStyles), the toolbar, the first
 * page and the script footer; for any other page number it writes only that page's markup. Each
 * page goes through writePage to writeTable, which emits an HTML table of cells via writeCell and
 * writeRotatedText and then the draw objects via writeDrawObj, writeTableBorders and
 * writeBorderLine. All of these methods share one StringBuilder that they append to, print to the
 * writer and clear, so writeReport must run first to set the writer, the buffer and the flags.
 */
package com.valtator.manager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspWriter;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public final class HtmlReportWriter {
	/**
	 * Output target for every emitter; it stays null until writeReport assigns the writer passed
	 * to it, so no other method can run before that call.
	 */
	private JspWriter					writer			= null;
	/**
	 * Scratch text shared by all emitters: each one appends markup, prints the whole buffer to
	 * writer and clears it with setLength(0). A method that returned without flushing would leak
	 * its text into the next method's output. A new builder is created at every writeReport call.
	 */
	private StringBuilder				buffer;
	private AIScriptManager				scriptManager;
	private AIreqres					reqRes;
	private Logger						logger;
	/**
	 * 语言代码
	 */
	private String                    	langCode;
	/**
	 * Requested page from the page parameter. 0, which is also used when the value does not parse,
	 * selects the full document; any other value selects a single page fragment.
	 */
	private int                       	pageNumber;
	
	/**
	 * Extra lines that writeHeader copies verbatim into the head; both lists are read with size(),
	 * so the constructor must receive non-null lists.
	 */
	private ArrayList<String>			headerLines		= null;
	private ArrayList<String>			footerLines		= null;
	/**
	 * Paper size in CSS pixels, computed in writeReport from the first page's paper while still 0,
	 * and reused by the footer script variables.
	 */
	private int							pageHeightPx	= 0;
	private int							pageWidthPx		= 0;
	private AIStyleInfo                 styleInfo;
	/**
	 * True when shapes must be written as VML instead of canvas script calls; writeReport sets it
	 * from the browser string before any page is drawn.
	 */
	private boolean						useVml			= false;
	/**
	 * Compatibility flags read from the request; they pick the jQuery, stylesheet and viewer
	 * script variants, and IE9 mode also overrides the VML choice.
	 */
	private boolean						ie8Mode			= false;
	private boolean						ie9Mode			= false;
	
	/**
	 * Keeps the collaborators for later rendering and takes the logger from the request wrapper;
	 * both sizes start at 0 so that writeReport computes them on first use.
	 */
	public HtmlReportWriter(AIScriptManager mgr, AIStyleInfo styles, AIBandInfo band, AIreqres reqRes, ArrayList<String> headerList,
			ArrayList<String> footerList) {
		scriptManager = mgr;
		styleInfo = styles;
		this.reqRes = reqRes;
		logger = reqRes.getLogger();
		headerLines = headerList;
		footerLines = footerList;
		
		boolean checked = true;
		pageWidthPx = 0;
		pageHeightPx = 0;
		Map<String, String> fontFaceMap = new HashMap<String, String>();
		
		// Only an exact value of false for trim_ellipsis turns off styleInfo.enabled for every
		// later lookup; any other value leaves the style info as it was.
		if (reqRes.getParam("trim_ellipsis").equals("false")) {
			styleInfo.enabled = false;
		}
	}
	
	/**
	 * 编写AI报表
	 * 
	 * @param out
	 *            上下文
	 */
	@SneakyThrows
	public final void writeReport(JspWriter out) {
		// 支持IE8
		ie8Mode = reqRes.isCompatibleIE8Mode();
		
		// Both compatibility flags are read before anything else because the VML choice, the
		// header scripts and the footer scripts all depend on them.
		ie9Mode = reqRes.isCompatibleIE9Mode();

		try {
			// A missing or non-numeric page value raises NumberFormatException, which falls back
			// to page 0 and therefore to the full document.
			pageNumber = Integer.parseInt(reqRes.getParameterB("page"));
		} catch (NumberFormatException nfe) {
			pageNumber = 0;
		}

		// 页面大小
		if (pageWidthPx == 0) {
			// Page size comes from the first page's paper in points and is scaled by 96/72 to
			// pixels; for example, a 595 by 842 point sheet gives 793 by 1123 pixels after
			// rounding.
			AIPaperInfo paperInfo = styleInfo.getPaperInfo(scriptManager.getPaperInfo(1));
			double paperHeight = paperInfo.getHeight(AIPaperInfo.MM_POINT, true);
			double paperWidth = paperInfo.getWidth(AIPaperInfo.MM_POINT, true);
			pageHeightPx = (int) Math.round(paperHeight * 96 / 72);
			pageWidthPx = (int) Math.round(paperWidth * 96 / 72);
		}
		writer = out;
		// The browser string is upper-cased here for the MSIE test, while the later checks in this
		// class compare the raw value from reqRes.
		String browser = reqRes.getBrowser().toUpperCase();

		// A request in IE9 compatibility mode never uses VML; otherwise only the exact names MSIE5
		// to MSIE8 switch it on, so other MSIE strings stay on the canvas path.
		if (ie9Mode) {
			useVml = false;
		} else if (browser.indexOf("MSIE") != -1) {
			if (browser.equals("MSIE5") || browser.equals("MSIE6") || browser.equals("MSIE7") || browser.equals("MSIE8")) {
				useVml = true;
			}
		}

		// 设置语种代码
		if (reqRes.getRequest().getHeader("Accept-Language") != null) {
			// Only the first entry of Accept-Language is kept, so a header of
			// ko-KR,ko;q=0.9,en;q=0.8 yields ko-KR; without the header the default is ko-KR.
			langCode = reqRes.getRequest().getHeader("Accept-Language").split(",")[0];
		} else {
			langCode = "ko-KR";
		}

		// An explicit AIReportLangScCd parameter, or failing that a request attribute of the same
		// name, overrides the language taken from the header.
		String lsc = reqRes.getParameter("AIReportLangScCd");
		if (lsc == null) {
			lsc = (String) reqRes.getRequest().getAttribute("AIReportLangScCd");
		}
		if (lsc != null) {
			langCode = lsc;
		}
		// Normalizes to the short codes the rest of the class tests: any casing of ko-kr becomes
		// ko, and the three Chinese region codes become zh; other codes such as ar_SA stay as
		// given.
		if (langCode.toLowerCase().equals("ko-kr")) {
			langCode = "ko";
		}
		if (langCode.equals("zh-CN") || langCode.equals("zh-TW") || langCode.equals("zh-HK")) {
			langCode = "zh";
		}

		buffer = new StringBuilder();

		// 写出头
		if (scriptManager.getPageSize() == 0) {
			// With no pages, the response is a full head plus a body that only shows a localized
			// alert, and rendering stops here.
			writeHeader();

			writer.print("<body>\r\n");
			writer.print("<script language=\"javascript\">\r\n");
			if (this.langCode.equals("ko")) {
				writer.print("alert('데이타가 존재하지 않습니다')\r\n");
			} else {
				writer.print("alert('data not found')\r\n");
			}
			writer.print("</script>\r\n");
			writer.print("</body>\r\n");
			writer.print("</html>\r\n");
			return;
		}

		// Only the full-document request writes the document head; requests for a numbered page
		// return bare page markup.
		if (pageNumber == 0) {
			writeHeader();
		}

		// 加载中图片
		if (!reqRes.getParam("simplemode").equals("true") && pageNumber == 0) {
			// The loading overlay and toolbar are written only for the full document outside
			// simple mode. MSIE6 gets absolute positioning and other browsers get fixed
			// positioning to centre the image.
			buffer.append("<body style=\"font-size:10px;\">\r\n");

			if (reqRes.getBrowser().equals("MSIE6")) {
				buffer.append("<div id=\"loading\" alt=\" \" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
			} else {
				buffer.append("<div id=\"loading\" alt=\" \" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
			}

			buffer.append("<img src=\"");
			buffer.append(AIScriptManager.aiURL.getInstallPath());
			buffer.append("common/images/");

			if (langCode.equals("ko")) {
				buffer.append("loadingbar2.gif\" alt=\" \" />\r\n");
			} else {
				buffer.append("loadingbar2_EN.gif\" alt=\" \" />\r\n");
			}
			buffer.append("</div>\r\n");

			// 第二个加载中图片（默认隐藏）
			if (reqRes.getBrowser().equals("MSIE6")) {
				buffer
						.append("<div id=\"loading3\" alt=\" \" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n");
			} else {
				buffer.append("<div id=\"loading3\" alt=\" \" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n");
			}

			buffer.append("<img src=\"");
			buffer.append(AIScriptManager.aiURL.getInstallPath());
			buffer.append("common/images/");

			if (langCode.equals("ko")) {
				buffer.append("loadingbar3.gif\" alt=\" \" />\r\n");
			} else {
				buffer.append("loadingbar3_EN.gif\" alt=\" \" />\r\n");
			}
			buffer.append("</div>\r\n");
			// The first loading image is flushed at once so the browser can show it while the rest
			// of the report is still being generated.
			writer.print(buffer.toString());
			writer.flush();
			buffer.setLength(0);

			// The root container stays hidden until the footer script hides the loading image and
			// clears this display:none.
			buffer.append("<div id=\"root\" style=\"display:none;\">\r\n");

			// 是否显示菜单
			if (reqRes.getParam("showMenubar").equals("true")) {
				// Each toolbar button is written only when its show parameter equals true, in a
				// fixed order inside one table row. Several onclick names, such as goScroll,
				// PDFConvert and ExcelConvert, match functions that writeFooter defines.
				buffer.append("<div id=\"oldmenu\" >\r\n");
				buffer.append("<table border=\"0\" align=\"center\" width=\"300px\" cellpadding=\"3\">\r\n");
				buffer.append("<tr height=\"7px\">\r\n");
				buffer.append("<td>\r\n");
				buffer.append("</td>\r\n");
				buffer.append("</tr>\r\n");
				buffer.append("<tr>\r\n");

				// 显示回到首页按钮
				if (reqRes.getParam("showScrollTop").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\" alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					buffer.append("d_01.png\" id=\"goToTop\" onclick=\"goScroll(startPage);\" />\r\n");
					buffer.append("</td>\r\n");
				}

				// 显示上一页按钮
				if (reqRes.getParam("showScrollPrev").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\" alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					buffer.append("d_02.png\" id=\"goToPrev\" onclick=\"goPrev();\" value=\"Prev\" />\r\n");
					buffer.append("</td>\r\n");
				}

				// 显示页码选择框
				if (reqRes.getParam("showScrollPage").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<select id=\"page\" title=\"page\" onchange=\"goToMove();\">\r\n");
					buffer.append("<option></option>\r\n");
					buffer.append("</select>\r\n");
					buffer.append("</td>\r\n");
				}

				// 显示下一页
				if (reqRes.getParam("showScrollNext").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\" alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					buffer.append("d_03.png\" id=\"goToNext\" onclick=\"goNext();\" value=\"Next\" />\r\n");
					buffer.append("</td>\r\n");
				}

				// 显示回到末页按钮
				if (reqRes.getParam("showScrollBottom").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\" alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					buffer.append("d_04.png\" id=\"goToBottom\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n");
					buffer.append("</td>\r\n");
				}

				// 显示打印按钮
				if (reqRes.getParam("showPrint").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\" alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					// Localized button images come from one folder per language: KO for ko, ARAB
					// for ar_SA, ZH for zh and EN for every other code.
					if (langCode.equals("ko")) {
						buffer.append("KO/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
					} else if (langCode.equals("ar_SA")) {
						buffer.append("ARAB/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
					} else if (langCode.equals("zh")) {
						buffer.append("ZH/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
					} else {
						buffer.append("EN/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
					}
					buffer.append("</td>\r\n");
				}

				// Display PDF转换
				if (reqRes.getParam("showPdf").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\" alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					if (langCode.equals("ko")) {
						buffer.append("KO/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
					} else if (langCode.equals("ar_SA")) {
						buffer.append("ARAB/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
					} else if (langCode.equals("zh")) {
						buffer.append("ZH/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
					} else {
						buffer.append("EN/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
					}
					buffer.append("</td>\r\n");
				}

				// Display Excel转换
				if (reqRes.getParam("showExcel").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\" alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					if (langCode.equals("ko")) {
						buffer.append("KO/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
					} else if (langCode.equals("ar_SA")) {
						buffer.append("ARAB/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
					} else if (langCode.equals("zh")) {
						buffer.append("ZH/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
					} else {
						buffer.append("EN/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
					}
					buffer.append("</td>\r\n");
				}

				// Display Hwp转换
				if (reqRes.getParam("showHwp").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\" alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					if (langCode.equals("ko")) {
						buffer.append("KO/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
					} else if (langCode.equals("zh")) { // Chinese
						buffer.append("ZH/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
					} else {
						buffer.append("EN/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
					}
					buffer.append("</td>\r\n");
				}

				// Display Ms Word转换
				if (reqRes.getParam("showMsWord").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\"  alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					if (langCode.equals("ko")) {
						buffer.append("KO/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n");
					} else if (langCode.equals("zh")) {
						buffer.append("ZH/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n");
					} else {
						buffer.append("EN/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n");
					}
					buffer.append("</td>\r\n");
				}

				// 显示PowerPoint转换
				if (reqRes.getParam("showPowerPoint").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\"  alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					if (langCode.equals("ko")) {
						buffer
								.append("KO/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n");
					} else if (langCode.equals("zh")) { // Chinese
						buffer
								.append("ZH/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n");
					} else {
						buffer
								.append("EN/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n");
					}
					buffer.append("</td>\r\n");
				}

				// Display JungUm转换
				if (reqRes.getParam("showJungUm").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\" alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					if (langCode.equals("ko")) {
						buffer.append("d_13.png\" id=\"jungUmConvert\" onclick=\"jungUmConvert();\" value=\"jungUm변환\" />\r\n");
					} else {
						buffer.append("d_13_EN.png\" id=\"jungUmConvert\" onclick=\"jungUmConvert();\" value=\"jungUm변환\" />\r\n");
					}
					buffer.append("</td>\r\n");
				}
				if (reqRes.getParam("showSign").equals("true")) {
					buffer.append("<td>\r\n");
					buffer.append("<input type=\"image\" alt=\" \" src=\"");
					buffer.append(AIScriptManager.aiURL.getInstallPath());
					buffer.append("common/images/");
					buffer.append("d_11.jpg\" id=\"digitalSign\" onclick=\"showSignPanel();\" value=\"전자서명call\" />\r\n");
					buffer.append("</td>\r\n");
				}
				buffer.append("</tr>\r\n");
				buffer.append("</table>\r\n");
				buffer.append("</div>\r\n");
			} else {
				reqRes.getParam("showMenubar");
			}

			writer.print(buffer.toString());
			buffer.setLength(0);
		}

		// The outer report and subreport wrappers are written only for the full document;
		// subreport carries the page size in pixels as attributes.
		if (pageNumber == 0) {
			writer.print("<div id=\"report\" name=\"report\" >\r\n");
			writer.print(String.format("<div id=\"subreport\" pageWidth=\"%s\" pageHeight=\"%s\">\r\n", pageWidthPx, pageHeightPx));
		}

		// Page 0 renders report page 1. Each page is closed after its markup is written.
		if (pageNumber == 0) {
			AIPage page = scriptManager.getPage(1);
			writePage(page);
			page.close();
		} else {
			int pageSize = scriptManager.getPageSize();
			// A page number past the end is clamped to the last page, so page 9 of a 5-page report
			// renders page 5.
			if (pageNumber > pageSize) {
				pageNumber = pageSize;
			}
			AIPage page = scriptManager.getPage(pageNumber);
			writePage(page);
			page.close();
		}

		// For the full document only, closes the wrappers opened above and appends the footer with
		// its scripts and the closing body and html tags.
		if (pageNumber == 0) {
			writer.print("</div>\r\n");
			writer.print("<div id=bmargin style=\"position:relative;height:100px\"></div>\r\n");
			writer.print("</div><!--End of Report div-->\r\n");
			writeFooter();
		}
	}

	@SneakyThrows
	private void writePage(AIPage page) { 
		
		AIPaperInfo paperInfo = styleInfo.getPaperInfo(page.getPaperInfo());
		int bottomPadding = 0;
		try {

			AITable table;
			int size;
			// Bottom padding fills the space between the last table and the paper bottom; for an
			// 842 point page whose last table ends at 700 it is 142 points. With no tables it is
			// the full page height plus 10.
			if ((size = page.getTable().size()) != 0) {
				table = (AITable) page.getTable().get(size - 1);
				int tableBottom = table.getBottom();
				bottomPadding = (int) paperInfo.getHeight(AIPaperInfo.MM_POINT, true) - tableBottom;
			} else {
				bottomPadding = (int) paperInfo.getHeight(AIPaperInfo.MM_POINT, true) + 10;
			}
		} catch (Exception e) {
			// A failure while measuring is logged with code #1001 and rethrown wrapped, which ends
			// rendering of this page.
			logError("#1001 " + e);
			throw new Exception(e);
		}

		int pageNum = page.getPageNum();
		writer.print("<div ");
		writer.print("id=\"");
		writer.print(String.format("p%d", pageNum));
		writer.print("\"");
		// Simple mode drops the 20pt top margin. On page 1 it also drops the bottom padding, while
		// later pages always get it.
		if (pageNum == 1) {
			if (reqRes.getParam("showMenubar").equals("false")) {
				
		
				if (!reqRes.getParam("simplemode").equals("true")) {
					writer.print(" style=\"position:relative;margin-top:20pt;width:");
				} else {
					writer.print(" style=\"position:relative;margin-top:0pt;width:");
				}
				writer.print(paperInfo.getWidth(AIPaperInfo.MM_POINT, true));
				if (!reqRes.getParam("simplemode").equals("true")) {
					writer.print("pt;padding-bottom:");
					writer.print(bottomPadding);
				}
				writer.print("pt\">\r\n");
			} else {
				if (!reqRes.getParam("simplemode").equals("true")) {
					writer.print(" style=\"position:relative;margin-top:20pt;width:");
				} else {
					writer.print(" style=\"position:relative;margin-top:0pt;width:");
				}
				writer.print(paperInfo.getWidth(AIPaperInfo.MM_POINT, true));
				if (!reqRes.getParam("simplemode").equals("true")) {
					writer.print("pt;padding-bottom:");
					writer.print(bottomPadding);
				}
				writer.print("pt\">\r\n");
			}
		} else {
			if (!reqRes.getParam("simplemode").equals("true")) {
				writer.print(" style=\"position:relative;margin-top:20pt;width:");
			} else {
				writer.print(" style=\"position:relative;margin-top:0pt;width:");
			}
			writer.print(paperInfo.getWidth(AIPaperInfo.MM_POINT, true));
			writer.print("pt;padding-bottom:");
			writer.print(bottomPadding);
			writer.print("pt\">\r\n");
		}

		// Each table's top margin is measured from the previous table's bottom, so tables stack in
		// normal flow. A table at top 320 after one ending at 300 gets margin-top 20pt; the first
		// table is measured from 0.
		int totalHeight = 0;

		for (ListIterator listIter = page.getTableIterator(); listIter.hasNext();) {
			AITable table = (AITable) listIter.next();

			// 表格编写
			writeTable(totalHeight, table);
			totalHeight = table.getBottom();
		}
		writer.print("</div><!--End of Page div-->\r\n");
	}

	/**
	 * 写出表格
	 * 
	 */
	@SuppressWarnings("null")
	@SneakyThrows
	private void writeTable(int topMargin, AITable table) {
		// Unpacks the two table kinds into common lists, since cross tables and grid tables expose
		// the same data under different field names. Any table that is not a CrossTable2 is cast
		// to AITableGrid.
		List<AIDrawObj> ai_DrawObjects = null;
		List<List<AICellObj>> ai_Cells = null;
		List<Integer> xPos = null;
		List<Integer> yPos = null;
		String ai_TableName = null;
		if (table instanceof CrossTable2) {
			ai_DrawObjects = ((CrossTable2) table).drawObjects;
			ai_Cells = ((CrossTable2) table).cells;
			xPos = ((CrossTable2) table).xBounds;
			yPos = ((CrossTable2) table).yBounds;
			ai_TableName = ((CrossTable2) table).title;
		} else {
			ai_DrawObjects = ((AITableGrid) table).drawObjects;
			ai_Cells = ((AITableGrid) table).cells;
			xPos = ((AITableGrid) table).columnEdges;
			yPos = ((AITableGrid) table).rowEdges;
			ai_TableName = ((AITableGrid) table).tableName;
		}

		// Edge lists hold one more entry than there are columns or rows, so these values are the
		// column and row counts and also the index of the last edge.
		int rightPos = xPos.size() - 1;
		int lowerPos = yPos.size() - 1;
		int startPosX = table.getLeft();
		int startPosY = table.getTop();

		// The wrapper is positioned relative to normal flow: left by the table's own left, and top
		// by the gap above it.
		writer.print("<div style=\"position:relative;margin-left:");
		writer.print(startPosX);
		writer.print("pt;margin-top:");
		writer.print(startPosY - topMargin);
		writer.print("pt\">\r\n");

		// Overall table size is the distance from the first edge to the last, in points.
		writer.print("<table style=\"width:");
		writer.print(xPos.get(rightPos) - xPos.get(0));
		writer.print("pt;height:");
		writer.print(yPos.get(lowerPos) - yPos.get(0));
		writer.print("pt;");
		writer.print("margin-left:0pt;margin-top:0pt");
		writer.print("\">\r\n");

		// One col element per column, sized by consecutive edges; edges 0, 50 and 120 give widths
		// of 50pt and 70pt.
		for (int j = 0; j < rightPos; ++j) {
			writer.print("<col style=\"width:");
			writer.print(xPos.get(j + 1) - xPos.get(j));
			writer.print("pt\"/>\r\n");
		}

		for (int rowIndex = 0; rowIndex < lowerPos; ++rowIndex) {
			List<AICellObj> objRow = ai_Cells.get(rowIndex);
			writer.print("<tr style=\"height:");
			writer.print(yPos.get(rowIndex + 1) - yPos.get(rowIndex));
			writer.print("pt\">\r\n");

			int startY = yPos.get(rowIndex);
			for (int j = 0; j < rightPos; ++j) {
				AICellObj aiCell = objRow.get(j);
				// A null cell marks a grid slot covered by a neighbour's row or column span, so
				// nothing is written for it.
				if (aiCell != null) {

					AIObjectStyle cellObjStyle = styleInfo.getObjectStyle(aiCell.style);
					AIParaShape paraShape = styleInfo.getParaShape(cellObjStyle.paraShape);

					// Spanned size is read from the edge lists; with edges 0, 50 and 120, a cell
					// at column 0 spanning 2 columns is 120pt wide.
					int lineWidth = xPos.get(j + aiCell.getColSpan()) - xPos.get(j);
					int lineHeight = yPos.get(rowIndex + aiCell.getRowSpan()) - yPos.get(rowIndex);
					int startX = xPos.get(j);

					boolean convertSlash = false;
					// 单元格是否有斜线或反斜线
					AIBorderShape slashBorder = styleInfo.getBorderShape(cellObjStyle.slashBorder);
					AIBorderShape bslashBorder = styleInfo.getBorderShape(cellObjStyle.bslashBorder);

					// A cell with either diagonal border uses the overload that also draws the
					// diagonals, which needs the cell origin relative to the table.
					if (slashBorder.type != 0 || bslashBorder.type != 0) {
						convertSlash = true;
					}

					if (convertSlash == false) {
						writeCell(aiCell, lineHeight, lineWidth);
					} else {
						int cellWidth = lineWidth;
						int cellHeight = lineHeight;

						// The origin is made relative to the table's top-left, because the
						// diagonal canvas or VML line is absolutely positioned inside the wrapper
						// div.
						startX = startX - startPosX;
						int cellY = startY - startPosY;

						writeCell(aiCell, cellHeight, cellWidth, startX, cellY);
					}
				}
			}

			writer.print("</tr>\r\n");
		}
		writer.print("</table>\r\n");

		// Objects of types 5, 6, 7 and 9 are collected here and written after the shared canvas is
		// closed, because writeDrawObj emits them as separate markup rather than as drawing calls.
		List<AIDrawObj> underImages = new ArrayList<AIDrawObj>();

		if (!ai_DrawObjects.isEmpty()) {
			// Counts the objects that draw on the canvas. If there are none, the canvas is pushed
			// behind the table with z-index -1; otherwise it sits above the table at 40.
			int drawObjCount = 0;
			
			for (int idx = 0; idx < ai_DrawObjects.size(); idx++) {
				AIDrawObj obj = ai_DrawObjects.get(idx);
				if (!((obj.getType() == 5) || (obj.getType() == 9) || (obj.getType() == 6) || (obj.getType() == 7))) {
					++drawObjCount;
				}
			}

			// VML shapes are wrapped in a conditional comment that only VML-capable MSIE reads.
			// Otherwise a canvas with the table's name is opened, and its script binds the drawing
			// calls to it through initCanvas.
			if (useVml) {
				writer.print("<!--[if gte vml 1]>\r\n");
			} else {

				DecimalFormat numFormat = new DecimalFormat("0.00");

				writer.print("<canvas id=\"");
				writer.print(ai_TableName);
				writer.print("\" width=\"");
				// Canvas size converts the table's extent to pixels and adds 10; a table 400pt
				// wide gets 400*96/72+10 = 543px.
				writer.print(String.format("%dpx", (table.getRight() - startPosX) * 96 / 72 + 10));
				writer.print("\" height=\"");
				writer.print(String.format("%dpx", (table.getBottom() - startPosY) * 96 / 72 + 10));
				if (drawObjCount != 0) {
					writer.print("\" style=\"position:absolute;left:0pt;top:0pt;z-index:40;\">\r\n");
					writer.print("<script>\r\ninitCanvas(\"");
				} else {
					writer.print("\" style=\"position:absolute;left:0pt;top:0pt;z-index:-1;\">\r\n");
					writer.print("<script>\r\ninitCanvas(\"");
				}
				writer.print(ai_TableName);
				writer.print("\")\r\n");
			}

			// Canvas objects are ordered by z-index through sorted string keys. A negative z-index
			// goes to the back map with weight 99999+z, and other values go to the front map with
			// z itself. The running count keeps keys unique and breaks ties in list order.
			TreeMap<String, AIDrawObj> backObjects = new TreeMap<String, AIDrawObj>();
			TreeMap<String, AIDrawObj> frontObjects = new TreeMap<String, AIDrawObj>();

			int atomicCount = 0;

			for (ListIterator drawIter = ai_DrawObjects.listIterator(); drawIter.hasNext();) {
				AIDrawObj obj = (AIDrawObj) drawIter.next();

				if (!((obj.getType() == 5) || (obj.getType() == 9) || (obj.getType() == 6) || (obj.getType() == 7))) {
					atomicCount++;
					int objstyle = obj.style;

					AIObjectStyle objstyles = styleInfo.getObjectStyle(objstyle);

					String zIndexStr = objstyles.imageZIndex;

					int zIndex = AIFunction.atoi(zIndexStr);
					// Keys are zero-padded to five digits so that string order equals numeric
					// order: z=-3 gives 99996@00002 and z=-5 gives a 99994 key, so the more
					// negative one is drawn first; z=5 gives 00005@00001.
					if (zIndex < 0) {
						int weight = 99999;
						weight = weight + zIndex;
						backObjects.put(String.format("%05d@%05d", weight, atomicCount), obj);
					} else {
						frontObjects.put(String.format("%05d@%05d", zIndex, atomicCount), obj);
					}
				} else {
					
					underImages.add(obj);
				}
			}

			// 先输出z-index为负的对象，再输出其余对象
			Iterator<String> i = backObjects.keySet().iterator();
			// All back objects are drawn before any front object, so later calls paint over
			// earlier ones on the canvas.
			while (i.hasNext()) {
				String key = (String) i.next();
				AIDrawObj obj = (AIDrawObj) backObjects.get(key);

				writeDrawObj(startPosX, startPosY, obj, table);
			}

			i = frontObjects.keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				AIDrawObj obj = (AIDrawObj) frontObjects.get(key);
                
				writeDrawObj(startPosX, startPosY, obj, table);
			}

			// Closes whichever wrapper was opened above, which keeps the image markup written
			// below outside the script block.
			if (useVml) {
				writer.print("<![endif]-->\r\n");
			} else {
				writer.print("</script>\r\n");
				writer.print("</canvas>\r\n");
			}

		}

		// Image-like objects are written in their original list order after the canvas, each
		// positioned relative to the table origin.
		for (ListIterator lIter = underImages.listIterator(); lIter.hasNext();) {
			AIDrawObj obj = (AIDrawObj) lIter.next();
			
			writeDrawObj(startPosX, startPosY, obj, table);
		}
		underImages.clear();

		writer.print("</div>\r\n");
	}

	/**
	 * Border thickness in points: a zero width is replaced by 3 for border type 8 and by 1
	 * otherwise. Used for the cell diagonals.
	 */
	private static double borderWidth(AIBorderShape border){
		double width = border.width;
		if (width == 0 ) {
            if (border.type == 8) {
                width = 3;
            } else {
                width = 1;
            }
        }
		return width;
	}

	/**
	 * Writes one draw object at coordinates relative to the table origin (x, y). Types 5 and 9
	 * become img elements from a URL, an inline stream or embedded data, and may get borders
	 * afterwards. Type 6 is rendered through a chart image builder and type 7 through the barcode
	 * builder. Every other type goes through the shape branch, which writes VML markup or canvas
	 * script calls that run inside the canvas opened by writeTable. Each branch flushes buffer
	 * before returning.
	 */
	@SneakyThrows
	private void writeDrawObj(int x, int y, AIDrawObj obj, AITable table) {

		int objType = obj.getType();
	
		// Coordinates become relative to the table's left and top, matching the absolute
		// positioning inside the table wrapper.
		int left = obj.getLeft() - x;
		int top = obj.getTop() - y;

		// 将绘制对象的样式。
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(obj.style);

		// 显示的状态为没有，中断处理。
		if (!objectStyle.show)
			return;

		// Types 5 and 9 skip to the image branch further down; every other type is handled in this
		// branch.
		if (objType != 5 && objType != 9) { // 图表、条码、图形

			// 背景
			if (objType == 9) {

				buffer.append("<div style=\"background: url('");
				buffer.append(obj.getText());
				buffer.append("')");
				buffer.append(";position:absolute;left:");
				buffer.append(left);
				buffer.append("pt;top:");
				buffer.append(top);
				buffer.append("pt;");
				buffer.append("width:");
				buffer.append(obj.width);
				buffer.append("pt;height:");
				buffer.append(obj.height);
				buffer.append("pt;");
				buffer.append("background-size:contain;");
				buffer.append("-webkit-background-size:contain;");
				buffer.append("-moz-background-size:contain;");
				buffer.append(";z-index:-9\">\r\n");

				buffer.append("</div>\r\n");
				try {
					writer.print(buffer.toString());
				} catch (IOException e) {
					logError("#9992 " + e);
				}
				buffer.setLength(0);
			} else if (objType == 6) {

				// 图表
				AIBinData binData = styleInfo.getBinData(objectStyle.binData);
				// When the chart definition is missing, nothing is written for this object.
				String value = obj.getText();
				// 图片找不到不打印
				if (binData == null)
					return;

				// The chart builder is chosen from binData.type: 2 or 6, 7, and any other value
				// each select a different renderer class.
				String chartType = "";
				if (binData.type == 2 || binData.type == 6) {
					chartType = "JFreeChart";
				} else if (binData.type == 7) {
					chartType = "ChartDirector";
				} else {
					chartType = "AIChart";
				}

				// When a report file is set, the chart is already held as base64 in obj.value and
				// is inlined as a data URI: gif when binData.type is 7, jpeg otherwise.
				if (scriptManager.reportFile != null) {
					String fmt = "gif";
					if (chartType.equals("JFreeChart") || chartType.equals("AIChart"))
						fmt = "jpeg";
					buffer.append(String.format("<img src='data:image/%s;base64,%s' alt=' ' style='position:absolute;left:%dpt;top:%dpt;z-index:20'/>\r\n", fmt,obj.value,left,top));

					writer.print(buffer.toString());
					buffer.setLength(0);
					return;
				}

				// Otherwise the chosen renderer builds the image markup; a failure is logged with
				// #9993 and the object is skipped.
				if (chartType.indexOf("JFreeChart") != -1) {
					JFreeChartImage imgGen = new JFreeChartImage(left, top, obj.width, obj.height, value, binData.data, reqRes, objectStyle,
							styleInfo, obj.getName());
					try {
						buffer.append(imgGen.render("URL"));
					} catch (Exception e) {
						logError("#9993 " + e);
						return;
					}
				} else if (chartType.indexOf("ChartDirector") != -1) {
					ChartDirectorImage imgGen = new ChartDirectorImage(left, top, obj.width, obj.height, value, binData.data, reqRes, objectStyle,
							styleInfo, obj.getName());
					try {
						buffer.append(imgGen.render("URL"));
					} catch (Exception e) {
						logError("#9993 " + e);
						return;
					}
				} else {
					GenericChartImage imgGen = new GenericChartImage(left, top, obj.width, obj.height, value, binData.data, reqRes, objectStyle, styleInfo, obj.getName());
					try {
						buffer.append(imgGen.render("URL"));
					} catch (Exception e) {
						logError("#9993 " + e);
						return;
					}
				}

				boolean isvml = useVml;
				try {
					writer.print(buffer.toString());
				} catch (IOException e) {
					logError("#9995 " + e);
				}
				buffer.setLength(0);
				return;
			} else if (objType == 7) {
				// Barcodes follow the same pattern as charts. When a report file is set they are
				// inlined as jpeg from obj.value; otherwise the markup comes from the barcode
				// builder, and a failure is logged while the buffer is still flushed.
				AIBinData binData = styleInfo.getBinData(objectStyle.binData);
				String value = obj.getText();
				// 图片找不到不印刷

				if (binData == null)
					return;
				if (scriptManager.reportFile != null) {
					String fmt = "jpeg";
					buffer.append(String.format("<img src='data:image/%s;base64,%s' alt=' ' style='position:absolute;left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:30'/>\r\n",
		            fmt,obj.value,left,top,obj.getWidth(),obj.getHeight()));
					writer.print(buffer.toString());
					buffer.setLength(0);
					return;
				}

				BarcodeImageBuilder imgGen = new BarcodeImageBuilder(left, top, obj.width, obj.height, value, binData.data, reqRes);
				try {
					buffer.append(imgGen.render("URL"));
				} catch (Exception e) {
					logError("#9996 " + e);
				}
				try {
					writer.print(buffer.toString());
				} catch (IOException e) {
					logError("#9997 " + e);
				}
				buffer.setLength(0);
				return;
			} else {
				// Shapes read their border and fill from the object style; in every shape writer
				// below, a fill of -1 means no fill.
				List<TextParagraph> textLines = obj.getTextLineInfo(styleInfo);
				// 边框样式和边框BY索引号的参考
				AIBorderShape borderStyle = styleInfo.getBorderShape(objectStyle.borderShape); 
				// 填充Color
				int fillColor = objectStyle.fillColor;
				// A nonzero border width is widened by 1 point here, so width 1 strokes at 2pt; a
				// zero width becomes 3 for border type 8 and 1 otherwise.
				double lineWidth = borderStyle.width;
				if (lineWidth == 0) {
					if (borderStyle.type == 8) {
						lineWidth = 3;
					} else {
						lineWidth = 1;
					}
				} else {
					lineWidth=lineWidth+1;
				}

			
				// Canvas coordinates are pixels formatted to two decimals, each point value
				// multiplied by 96/72, so left 30pt is written as 40.00.
				DecimalFormat numFormat = new DecimalFormat("0.00");

				// For rectangles, VML writes a v:rect with fill, stroke and dash settings, while
				// the canvas path calls drawRect2 only when the border type is not 0.
				if (objType == 1) {
					if (useVml) {
						buffer.append("<v:rect style=\"position:absolute;");
						buffer.append(String.format("left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:40", left, top, obj.width, obj.height));
						if (textLines != null) {
							buffer.append(";mso-wrap-style:tight\"");
						} else {
							buffer.append("\"");
						}
						if (fillColor == -1) {
							buffer.append(" filled=\"f\"");
						} else {
							buffer.append(String.format(" fillcolor=\"%s\"", AIFunction.getRGBString(fillColor)));
						}
						if (borderStyle.type == 0) {
							buffer.append(" stroked=\"f\">\r\n");
						} else {
							buffer.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\">\r\n", AIFunction.getRGBString(borderStyle.lineColor), lineWidth));
						}

						// Border type 3 is written dotted and types 4 and 5 dashed; all other
						// types stay solid.
						if (borderStyle.type == 3) {
							buffer.append("<v:stroke dashstyle=\"dot\" />");
						} else if (borderStyle.type == 4 || borderStyle.type == 5) {
							buffer.append("<v:stroke dashstyle=\"dash\" />");
						}
					} else {
						if (borderStyle.type != 0) {
							buffer.append("drawRect2(");
							buffer.append(numFormat.format((double) (left) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (top) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (obj.width) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (obj.height) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (lineWidth) * 96.0 / 72.0) + ", ");
							buffer.append(String.format("\"%s\", ", AIFunction.getRGBString(borderStyle.lineColor)));
							if (fillColor == -1) {
								buffer.append(String.format("\"\",%d);\r\n", borderStyle.type));
							} else {
								buffer.append(String.format("\"%s\",%d);\r\n", AIFunction.getRGBString(fillColor), borderStyle.type));
							}
						}
					}
				} else if (objType == 2) {
	
					// For VML the corner radius is a percentage of twice the shorter side, capped
					// at 50. arcSize 10 on a 40 by 60 box gives 1000/80 = 12, written as arcsize
					// #0.12.
					int arcSize = objectStyle.arcSize;
					if (useVml) {
						int roundRect = arcSize * 100;
						if (obj.width < obj.height) {
							roundRect = roundRect / (obj.width << 1);
						} else {
							roundRect = roundRect / (obj.height << 1);
						}

						if (roundRect > 50)
							roundRect = 50;
						buffer.append("<v:roundrect style=\"position:absolute;");
						buffer.append(String.format("left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:40", left, top, obj.width, obj.height));
						if (textLines != null) {
							buffer.append(";mso-wrap-style:tight\"");
						} else {
							buffer.append("\"");
						}
						buffer.append(String.format(" arcsize=\"#%s\"", roundRect / 100.0));
						if (fillColor == -1) {
							buffer.append(" filled=\"f\"");
						} else {
							buffer.append(String.format(" fillcolor=\"%s\"", AIFunction.getRGBString(fillColor)));
						}
						if (borderStyle.type == 0) {
							buffer.append(" stroked=\"f\">\r\n");
						} else {
							buffer.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\">\r\n", AIFunction.getRGBString(borderStyle.lineColor), lineWidth));
						}

						if (borderStyle.type == 3) {
							buffer.append("<v:stroke dashstyle=\"dot\" />");

						} else if (borderStyle.type == 4 || borderStyle.type == 5) {
							buffer.append("<v:stroke dashstyle=\"dash\" />");

						}

					} else {
						buffer.append("drawRoundRect2(");
						buffer.append(numFormat.format((double) (left) * 96.0 / 72.0) + ", ");
						buffer.append(numFormat.format((double) (top) * 96.0 / 72.0) + ", ");
						buffer.append(numFormat.format((double) (obj.width) * 96.0 / 72.0) + ", ");
						buffer.append(numFormat.format((double) (obj.height) * 96.0 / 72.0) + ", ");
						// The canvas version passes half the arc size, in pixels, as the radius.
						buffer.append(numFormat.format(((double) (arcSize) * 96.0 / 72.0) / 2) + ", ");
						buffer.append(numFormat.format((double) (lineWidth) * 96.0 / 72.0) + ", ");
						if (borderStyle.type == 0) {
							buffer.append("\"\", ");
						} else {
							buffer.append(String.format("\"%s\", ", AIFunction.getRGBString(borderStyle.lineColor)));
						}

						if (fillColor == -1) {
							buffer.append(String.format("\"\",%d);\r\n", borderStyle.type));
						} else {
							buffer.append(String.format("\"%s\",%d);\r\n", AIFunction.getRGBString(fillColor), borderStyle.type));
						}
					}
				} else if (objType == 3) {
		
					if (useVml) {
						buffer.append("<v:oval style=\"position:absolute;");
						buffer.append(String.format("left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:40", left, top, obj.width, obj.height));
						if (textLines != null) {
							buffer.append(";mso-wrap-style:tight\"");
						} else {
							buffer.append("\"");
						}

						if (fillColor == -1) {
							buffer.append(" filled=\"f\"");
						} else {
							buffer.append(String.format(" fillcolor=\"%s\"", AIFunction.getRGBString(fillColor)));
						}
						if (borderStyle.type == 0) {
							buffer.append(" stroked=\"f\">\r\n");
						} else {
							buffer.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\">\r\n", AIFunction.getRGBString(borderStyle.lineColor), lineWidth));
						}

						if (borderStyle.type == 3) {
							buffer.append("<v:stroke dashstyle=\"dot\" />");
						} else if (borderStyle.type == 4 || borderStyle.type == 5) {
							buffer.append("<v:stroke dashstyle=\"dash\" />");
						}

					} else {
						buffer.append("drawEllipse2(");
						buffer.append(numFormat.format((double) (left) * 96.0 / 72.0) + ", ");
						buffer.append(numFormat.format((double) (top) * 96.0 / 72.0) + ", ");
						buffer.append(numFormat.format((double) (obj.width) * 96.0 / 72.0) + ", ");
						buffer.append(numFormat.format((double) (obj.height) * 96.0 / 72.0) + ", ");
						buffer.append(numFormat.format((double) (lineWidth) * 96.0 / 72.0) + ", ");
						if (borderStyle.type == 0) {
							buffer.append("\"\", ");
						} else {
							buffer.append(String.format("\"%s\", ", AIFunction.getRGBString(borderStyle.lineColor)));
						}

						if (fillColor == -1) {
							buffer.append(String.format("\"\",%d);\r\n", borderStyle.type));
						} else {
							buffer.append(String.format("\"%s\",%d);\r\n", AIFunction.getRGBString(fillColor), borderStyle.type));
						}
					}
				} else if (objType == 4) {
					// For lines, width and height are the end point relative to the table rather
					// than sizes: the line runs from (left, top) to (obj.left+obj.width-x,
					// obj.top+obj.height-y).
					int width = obj.left + obj.width - x;
					int height = obj.top + obj.height - y;
					boolean flip = objectStyle.flip;
					if (useVml) {
						buffer.append("<v:line style=\"position:absolute;");
						buffer.append(String.format("left:0pt;top:0pt;width:%dpt;height:%dpt;", obj.width, obj.height));

						if (flip) {
							buffer.append("flip:y;");
						}
						buffer.append("z-index:40\"");
						buffer.append(String.format(" from=\"%dpt,%dpt\" to=\"%dpt,%dpt\"", left, top, width, height));
						if (borderStyle.type == 0) {
							buffer.append(" stroked=\"f\" o:insetmode=\"auto\">\r\n");
						} else {
							buffer.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\" o:insetmode=\"auto\">\r\n", AIFunction.getRGBString(borderStyle.lineColor),
									lineWidth));
						}

						if (borderStyle.type == 3) {
							buffer.append("<v:stroke dashstyle=\"dot\" />");
						} else if (borderStyle.type == 4 || borderStyle.type == 5) {
							buffer.append("<v:stroke dashstyle=\"dash\" />");
						}

					} else {
						// A flipped line swaps the two y values, so it runs from the bottom-left
						// to the top-right of its box.
						if (flip) {
							buffer.append("drawLine2(");
							buffer.append(numFormat.format((double) (left) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (height) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (width) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (top) * 96.0 / 72.0) + ", ");
						} else {
							buffer.append("drawLine2(");
							buffer.append(numFormat.format((double) (left) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (top) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (width) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (height) * 96.0 / 72.0) + ", ");
						}
						buffer.append(numFormat.format((double) (lineWidth) * 96.0 / 72.0) + ", ");
						if (borderStyle.type == 0) {
							buffer.append("\"\");\r\n");
						} else {
							buffer.append(String.format("\"%s\");\r\n", AIFunction.getRGBString(borderStyle.lineColor)));
						}
					}
				}

				if (textLines != null && !textLines.isEmpty()) {

					// Text height is the sum of the line heights, each scaled by the line spacing
					// percentage except the last; three lines of 10 at 160% give 16+16+10 = 42.
					AIParaShape paraShape = styleInfo.getParaShape(objectStyle.paraShape);
					int count = textLines.size();
					double height = 0;

					for (int idx = 0; idx < count; idx++) {
						TextParagraph para = textLines.get(idx);

						if (idx == count - 1) {
							height += para.width;
						} else {
							height += (para.width * paraShape.lineSpacing / 100.0F);
						}
					}

		
					// VML text goes into a v:textbox whose insets place it inside the shape, and
					// vertical alignment is done by growing the top inset.
					if (useVml) {
						double insetleft = 0;
						double insetright = 0;
						double insettop = 0;
						double insetbottom = 0;

						if (objType == 1) {
							// Rectangles use a fixed 2pt inset; vertAlign 1 adds half of the spare
							// height to the top and vertAlign 2 adds all of it.
							insetbottom = 2;
							insettop = 2;
							insetleft = 2;
							insetright = 2;

							if (objectStyle.vertAlign == 1) {
								insettop = insettop + (obj.height - height) / 2.0d;
							} else if (objectStyle.vertAlign == 2) {
								insettop = insettop + (obj.height - height);
							}
						} else if (objType == 2) {
							
							// Round rectangles use an inset of arcSize/6 once the arc reaches 12
							// (3pt for arcSize 18), and align text within the height less a third
							// of the arc.
							if (objectStyle.arcSize < 12) {
								insettop = 2;
								insetleft = 2;
								insetright = 2;
								insetbottom = 2;
							} else {
								double inexsize = objectStyle.arcSize / 6.0d;
								insettop = inexsize;
								insetleft = inexsize;
								insetright = inexsize;
								insetbottom = inexsize;
							}

							if (objectStyle.vertAlign == 1) {
								insettop = insettop + ((obj.height - (objectStyle.arcSize / 3.0d)) - height) / 2.0d;
							} else if (objectStyle.vertAlign == 2) {
								insettop = insettop + (obj.height - (objectStyle.arcSize / 3.0d) - height);
							}
						} else if (objType == 3) {
							// 椭圆内文字区域的内边距
							if (obj.width < 12) {
								// Ellipses are inset by a sixth of each side from 12 points up,
								// and align text within two thirds of the height; a 60pt wide oval
								// gets 10pt side insets.
								insetleft = 2;
								insetright = 2;
							} else {
								insetleft = obj.width / 6.0d;
								insetright = obj.width / 6.0d;
							}
							if (obj.height < 12) {
								insettop = 2;
								insetbottom = 2;
							} else {
								insettop = obj.height / 6.0d;
								insetbottom = obj.height / 6.0d;
							}
							if (objectStyle.vertAlign == 1) {
								insettop = insettop + (obj.height * 2.0d / 3.0d - height) / 2.0d;

							} else if (objectStyle.vertAlign == 2) {
								insettop = insettop + (obj.height * 2.0d / 3.0d - height);
							}
						}
						// Insets are written in CSS order left, top, right, bottom, as raw double
						// values with a pt unit.
						buffer.append(String.format("  <v:textbox inset=\"%spt,%spt,%spt,%spt\">\r\n", insetleft, insettop, insetright, insetbottom));

						// Paragraph align 1 maps to center and 2 to right; every other value is
						// written as left.
						if (paraShape.align == 1)
							buffer.append("   <div style='text-align:center;z-index:40;'>\r\n");
						else if (paraShape.align == 2)
							buffer.append("   <div style='text-align:right;z-index:40;'>\r\n");
						else
							buffer.append("   <div style='text-align:left;z-index:40;'>\r\n");

						for (int idx = 0; idx < count; idx++) {
							TextParagraph para = textLines.get(idx);
							int numRuns = para.getRunCount();

							for (int idx2 = 0; idx2 < numRuns; idx2++) {
								TextRun run = para.getRun(idx2);

								// 文字样式
								AICharShape charShape = styleInfo.getCharShape(run.getStyle());
								// Font size in pixels is points times 96/72, except that 8pt is
								// forced to 11px.
								float pxPt = (float) (charShape.height * 96.0 / 72.0);
								if (charShape.height == 8) {
									pxPt = 11;
								}

								// Builds the inline style for one run from its character shape:
								// colour, size, weight, italic, underline and the font family
								// resolved through the style info.
								StringBuilder sb = new StringBuilder();
								sb.append(String.format("color:%s;", AIFunction.getRGBString(charShape.fontColor)));
								// With the WYSIWYG property present, sizes are written in whole
								// pixels and run text is right-trimmed; without it, sizes stay in
								// points.
								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {

									sb.append(String.format("font-size:%spx;", String.format("%.0f", pxPt)));
								} else {
									sb.append(String.format("font-size:%spt;", numFormat.format(charShape.height)));
								}
								if (charShape.bold)
									sb.append("font-weight:700;");
								if (charShape.italic)
									sb.append("font-style:italic;");
								if (charShape.underline)
									sb.append("text-decoration:underline;text-underline-style:single;");

								sb.append(String.format("font-family:%s", styleInfo.getFontFace(charShape.fontface)));

								buffer.append(String.format("   <font style=\"%s\">", sb));
								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
									// Run text is escaped for HTML, and spaces become non-breaking
									// so that runs of spaces keep their width.
									buffer.append(AIFunction.trimRight(run.getText().replaceAll("&", "&amp")
											.replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;")
											.replaceAll(">", "&gt;")));
								} else {
									buffer.append(run.getText().replaceAll("&", "&amp")
											.replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;")
											.replaceAll(">", "&gt;"));
								}
								buffer.append("</font>\r\n");

							}
							// A line break follows every paragraph except the last, and also the
							// last one when it is marked wrapped.
							if (idx < count - 1 || para.wrapped)
								buffer.append("<br/>");
						}
						buffer.append("   </div>\r\n");
						buffer.append("  </v:textbox>\r\n");
					} else {
						// Canvas text starts at a y offset chosen by vertAlign: 0 is the top plus
						// the top margin, 2 is the bottom less the text height and bottom margin,
						// and other values centre. A result above the shape's top falls back to
						// the top alignment.
						int yOffset = 0;

						if (objectStyle.vertAlign == 0) {
							yOffset = top + paraShape.topMargin;
						} else if (objectStyle.vertAlign == 2) {
							yOffset = (int) (obj.top + obj.height - y - height - paraShape.bottomMargin);
							if (yOffset < top)
								yOffset = top + paraShape.topMargin;
						} else {
							yOffset = (int) (top + (obj.height - height) / 2.0);
							if (yOffset < top)
								yOffset = top + paraShape.topMargin;
						}

						// When a fill is set, shapes other than round rectangles and ellipses get
						// it painted before the text; those two already fill in their own draw
						// call.
						if (fillColor != -1 && objType != 2 && objType != 3) {
							buffer.append("fillColor(");
							buffer.append(numFormat.format((double) (left) * 96.0 / 72.0) + ", ");
							buffer.append(numFormat.format((double) (top) * 96.0 / 72.0) + "," + numFormat.format((double) (obj.width) * 96.0 / 72.0) + ","
									+ numFormat.format((double) (obj.height) * 96.0 / 72.0) + ",");
							buffer.append(String.format("\"%s\");\r\n", AIFunction.getRGBString(fillColor)));
						}

						// Rotated text is drawn between a rotation by the negated angle and its
						// inverse, inside a box inset by 2 points on each side. The method then
						// returns early because the per-run drawing below does not apply.
						if (paraShape.rotation != 0) {
							buffer.append(String.format("setRotation(%d);\r\n", -paraShape.rotation));
							buffer.append(rotatedTextScript(objectStyle, textLines, left + 2, top + 2, obj.width - 4, obj.height - 4));
							buffer.append(String.format("setRotation(%d);\r\n", paraShape.rotation));

							writer.print(buffer.toString());
							buffer.setLength(0);
							return;
						}

						for (int idx = 0; idx < count; idx++) {
							TextParagraph para = textLines.get(idx);
							int numRuns = para.getRunCount();
							int xOffset;

							// Horizontal start per paragraph: align 0, 3 and 4 start at the left
							// margin; align 2 subtracts para.indent and the right margin from the
							// right edge; other values start at half of the width minus
							// para.indent.
							if (paraShape.align == 0 || paraShape.align == 3 || paraShape.align == 4) {
								xOffset = left + paraShape.leftMargin;
							} else if (paraShape.align == 2) {
								// 右对齐
								int xSubOffset = (int) (para.indent);
								xOffset = left + obj.width - xSubOffset - paraShape.rightMargin;
							} else {
								// 居中
								int xSubOffset = (int) (para.indent);
								xOffset = left + (obj.width - xSubOffset) / 2;
							}

							int xSubOffset = xOffset;

							// 逐个文字段输出
							for (int idx2 = 0; idx2 < numRuns; idx2++) {
								TextRun run = para.getRun(idx2);

								// 文字样式
								AICharShape charShape = styleInfo.getCharShape(run.getStyle());

								String fontstyle = "";
								String underline = "false";

								if (charShape.italic)
									fontstyle = "italic ";
								if (charShape.bold)
									fontstyle = fontstyle + "bold ";
								if (charShape.underline)
									underline = "true";

								String fontsize = "";

								// Font scripts 1 and 2 shrink the font to 70%, so a 10pt run is
								// written as 7.0pt.
								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {

									if (charShape.fontScript == 1 || charShape.fontScript == 2) {
										fontsize = fontstyle + (charShape.height * 0.7) + "pt ";
									} else {
										fontsize = fontstyle + charShape.height + "pt ";
									}
								} else {
									if (charShape.fontScript == 1 || charShape.fontScript == 2) {
										fontsize = fontstyle + (charShape.height * 0.7) + "pt ";
									} else {
										fontsize = fontstyle + charShape.height + "pt ";
									}
								}
								String fontFace = fontsize + "'" + styleInfo.getFontFace(charShape.fontface) + "'";
								String fontcolor = AIFunction.getRGBString(charShape.fontColor);
								String align = "left";

								buffer.append("drawText(");
								buffer.append(numFormat.format(((double) xSubOffset * 96.0 / 72.0)) + ", ");
								// Script 1 is moved down by half the font height and script 2 up
								// by a quarter, using integer division: a 10pt run moves by +5 or
								// -2 points.
								if (charShape.fontScript == 1) {
									buffer.append(numFormat.format(((double) (yOffset + charShape.height / 2) * 96.0 / 72.0)) + ", ");
								} else if (charShape.fontScript == 2) {
									buffer.append(numFormat.format(((double) (yOffset - charShape.height / 4) * 96.0 / 72.0)) + ", ");
								} else {
									buffer.append(numFormat.format(((double) yOffset * 96.0 / 72.0)) + ", ");
								}

								// Each run becomes one drawText call with the text escaped for a
								// JavaScript string literal, the CSS font, the colour, a fixed
								// left alignment, the underline flag and the point size.
								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
									buffer.append(String.format("\"%s\", ", escapeJsString(AIFunction.trimRight(run.getText()))));
									buffer.append(String.format("\"%s\", ", fontFace));
									buffer.append(String.format("\"%s\", ", fontcolor));
									buffer.append(String.format("\"%s\", ", align));
									buffer.append(String.format("\"%s\", ", underline));
									buffer.append(String.format("\"%s\");\r\n", charShape.height));
								} else {
									buffer.append(String.format("\"%s\", ", escapeJsString(run.getText())));
									buffer.append(String.format("\"%s\", ", fontFace));
									buffer.append(String.format("\"%s\", ", fontcolor));
									buffer.append(String.format("\"%s\", ", align));
									buffer.append(String.format("\"%s\", ", underline));
									buffer.append(String.format("\"%s\");\r\n", charShape.height));
								}
								// Runs are placed left to right, each one advancing x by its
								// measured spacing.
								xSubOffset += run.spacing;
							}
							// The compound assignment truncates to int: a line of 12 at 160%
							// advances 19.2, so yOffset goes from 100 to 119.
							yOffset += para.width * paraShape.lineSpacing / 100.0F;
						}
					}
				}

				/////////////// end of text area ////////////////////////
				if (useVml) {
					// VML shapes opened above are closed after their text box; the canvas path
					// needs no closing tag.
					if (objType == 1) {
						buffer.append("</v:rect>\r\n");
					} else if (objType == 2) {
						buffer.append("</v:roundrect>\r\n");
					} else if (objType == 3) {
						buffer.append("</v:oval>\r\n");
					} else if (objType == 4) {
						buffer.append("</v:line>\r\n");

					}
				}

				try {
					writer.print(buffer.toString());
				} catch (IOException e) {
					logError("#9998 " + e);
				}
				buffer.setLength(0);
			}
		} else {
		
			// The image source is chosen by objectStyle.binData: url, stream, file, or otherwise
			// the key of embedded data in the style info.
			if (objectStyle.binData.equals("url")) {
				//  URL路径图像
				String src = "";
				try {

					String url = URLDecoder.decode(obj.getText());
					if (url.startsWith("file://")) {
						buffer.append("<img src=\"");
						StringBuilder sb = new StringBuilder();
						sb.append(reqRes.getURL2());
						sb.append(AIScriptManager.aiURL.getFlashCallTag());
						if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
							sb.append("&nameTag=");
						} else {
							sb.append("?nameTag=");
						}
						sb.append(url.substring(7));
						buffer.append(sb.toString());
					} else {
						buffer.append("<img src=\"");
						// For other URLs, the style's imageSource takes precedence over the
						// object's text whenever it is non-empty.
						String absoluteURL = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");
						if (objectStyle.imageSource.equals("")) {
							src = obj.getText();
						} else {
							src = objectStyle.imageSource;
						}

						if (absoluteURL == null) {
							if (objectStyle.absoluteURL == false) {
								String split[] = src.split("/");
								StringBuilder tempURL = new StringBuilder();

								int start = 1;
								if (src.toLowerCase().indexOf("http") != -1) {
									start = 3;
								}
								for (int i = start; i < split.length; i++) {
									tempURL.append("/");
									tempURL.append(split[i]);
								}
								buffer.append(tempURL.toString());
							} else {
								buffer.append(src);
							}
						} else {
							buffer.append(src);
						}

					}

					int imgWidth = obj.width;
					int imgHeight = obj.height;

					// With a constant ratio, the image is fetched over HTTP to read its size, then
					// scaled to fit the box and aligned inside it; if the fetch fails, the box
					// size is kept.
					if (objectStyle.imgConstRate) {
						BufferedImage image = fetchImage(src);
						if (image != null) {
							double iwidth = image.getWidth() * 72.0 / 96.0d;
							double iheight = image.getHeight() * 72.0 / 96.0d;

							double rate = imageScale(obj, image);

		
							imgWidth = (int) (iwidth * rate);
							imgHeight = (int) (iheight * rate);

							String temp[] = imgAlignCode(objectStyle.imgAlign).split(",");
							int hAlign = Integer.parseInt(temp[0]);
							int vAlign = Integer.parseInt(temp[1]);

							left = alignX(hAlign, left, obj.width, imgWidth);
							top = alignY(vAlign, top, obj.height, imgHeight);
						}
					}

					buffer.append("\"");
					buffer.append(" alt=\" \" style=\"position:absolute;left:");
					buffer.append(left);
					buffer.append("pt;top:");
					buffer.append(top);
					buffer.append("pt;");
					buffer.append("width:");
					buffer.append(imgWidth);
					buffer.append("pt;height:");
					buffer.append(imgHeight);
					buffer.append("pt");

					// An empty or zero imageZIndex gives -9 for type 9 and 10 otherwise; any other
					// value is written as given.
					if (objType == 9) {
						if (objectStyle.imageZIndex.equals("")) {
							buffer.append(";z-index:-9\"/>\r\n");
						} else {
							int zIndex = AIFunction.atoi(objectStyle.imageZIndex);
							if (zIndex != 0) {
								buffer.append(";z-index:" + zIndex + "\"/>\r\n");
							} else {
								buffer.append(";z-index:-9\"/>\r\n");
							}
						}
					} else {
						if (objectStyle.imageZIndex.equals("")) {
							buffer.append(";z-index:10\"/>\r\n");
						} else {
							int zIndex = AIFunction.atoi(objectStyle.imageZIndex);
							if (zIndex != 0) {
								buffer.append(";z-index:" + zIndex + "\"/>\r\n");
							} else {
								buffer.append(";z-index:10\"/>\r\n");
							}
						}
					}
				} catch (Exception e) {
					logError("#1043 " + e);
				}
			} else if (objectStyle.binData.equals("stream")) {

				// Stream images carry base64 text in the object. Line breaks are stripped before
				// decoding, and a decode failure skips the object.
				String stream = obj.getText();
				byte[] decodeByte = null;
				ByteArrayInputStream is = null;
				try {
					decodeByte = Base64.decode(stream.replaceAll("\r\n", "").getBytes());
				} catch (Exception e) {
					logError("#1045 " + e);
					return;
				}

				// The box size is the default. With a constant ratio, the decoded bytes are read
				// as an image, then scaled and aligned as for URL images.
				int imgWidth = obj.width;
				int imgHeight = obj.height;
				if (objectStyle.imgConstRate) {
					is = new ByteArrayInputStream(decodeByte);
					BufferedImage image = ImageIO.read(is);

					if (image != null) {
						double iwidth = image.getWidth() * 72.0 / 96.0d;
						double iheight = image.getHeight() * 72.0 / 96.0d;

						double rate = imageScale(obj, image);

						imgWidth = (int) (iwidth * rate);
						imgHeight = (int) (iheight * rate);

						String temp[] = imgAlignCode(objectStyle.imgAlign).split(",");
						int hAlign = Integer.parseInt(temp[0]);
						int vAlign = Integer.parseInt(temp[1]);

						left = alignX(hAlign, left, obj.width, imgWidth);
						top = alignY(vAlign, top, obj.height, imgHeight);
					}
				}

				FileOutputStream fos = null;
				// The decoded bytes are saved under the image path with a generated name, and the
				// img points at the call tag with the encrypted full path as nameTag, so the page
				// carries only the encrypted form of the path.
				String url = newImageName();
				String tmpPath = AIScriptManager.aiURL.getImagePath();

				String nameTag = AICipherAES128.encrypt(tmpPath + url);

				StringBuilder sbtmp = new StringBuilder();
				sbtmp.append(reqRes.getURL2());
				sbtmp.append(AIScriptManager.aiURL.getFlashCallTag());
				if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
					sbtmp.append("&nameTag=");
				} else {
					sbtmp.append("?nameTag=");
				}
				sbtmp.append(nameTag);

				// A write failure is logged with #1055 and no img is emitted; the finally block
				// closes the stream whether or not the write succeeded.
				try {
					fos = new FileOutputStream(tmpPath + url);
					fos.write(decodeByte);
					fos.close();
				} catch (Exception e) {
					logError("#1055 " + e);
					return;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							logError("#1055 " + e);
						}
					}
				}

				buffer.append("<img src=\"");
				buffer.append(sbtmp.toString());
				buffer.append("\"");
				buffer.append(" alt=\" \" style=\"position:absolute;left:");
				buffer.append(left);
				buffer.append("pt;top:");
				buffer.append(top);
				buffer.append("pt;");
				buffer.append("width:");
				buffer.append(imgWidth);
				buffer.append("pt;height:");
				buffer.append(imgHeight);
				buffer.append("pt");

				if (objType == 9) {
					buffer.append(";z-index:-9\"/>\r\n");
				} else {
					if (objectStyle.imageZIndex.equals("")) {
						buffer.append(";z-index:10\"/>\r\n");
					} else {
						int zIndex = AIFunction.atoi(objectStyle.imageZIndex);
						if (zIndex != 0) {
							buffer.append(";z-index:" + zIndex + "\"/>\r\n");
						} else {
							buffer.append(";z-index:10\"/>\r\n");
						}
					}
				}
			} else if (objectStyle.binData.equals("file")) {
	
				String fileName = obj.getText();

			} else {

				// Embedded images look up their base64 data by key in the style info and then
				// follow the same decode, scale, save and link steps as streams; an unknown key
				// writes nothing.
				AIBinData binData = styleInfo.getBinData(objectStyle.binData);
				if (binData == null)
					return;
				byte[] decodeByte = null;
				ByteArrayInputStream is = null;
				try {
					decodeByte = Base64.decode(binData.data.replaceAll("\r\n", "").getBytes());
				} catch (Exception e) {
					logError("#1001 " + e);
					return;
				}

				int imgWidth = obj.width;
				int imgHeight = obj.height;
				if (objectStyle.imgConstRate) {
					is = new ByteArrayInputStream(decodeByte);
					BufferedImage image = ImageIO.read(is);

					if (image != null) {
						double iwidth = image.getWidth() * 72.0 / 96.0d;
						double iheight = image.getHeight() * 72.0 / 96.0d;

						double rate = imageScale(obj, image);

						imgWidth = (int) (iwidth * rate);
						imgHeight = (int) (iheight * rate);

						String temp[] = imgAlignCode(objectStyle.imgAlign).split(",");
						int hAlign = Integer.parseInt(temp[0]);
						int vAlign = Integer.parseInt(temp[1]);

						left = alignX(hAlign, left, obj.width, imgWidth);
						top = alignY(vAlign, top, obj.height, imgHeight);
					}
				}

				FileOutputStream fos = null;
				String url = newImageName();
				String tmpPath = AIScriptManager.aiURL.getImagePath();
   
				String nameTag = AICipherAES128.encrypt(tmpPath + url);

				StringBuilder sbtmp = new StringBuilder();
				sbtmp.append(reqRes.getURL2());
				sbtmp.append(AIScriptManager.aiURL.getFlashCallTag());
				if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
					sbtmp.append("&nameTag=");
				} else {
					sbtmp.append("?nameTag=");
				}
				sbtmp.append(nameTag);

				try {
					fos = new FileOutputStream(tmpPath + url);
					fos.write(decodeByte);
					
					fos.close();

				} catch (Exception e) {
					logError("#1020 " + e);
					return;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							logError("#1020 " + e);
						}
					}
				}
				buffer.append("<img src=\"");
				buffer.append(sbtmp.toString());
				buffer.append("\"");
				buffer.append(" alt=\" \" style=\"position:absolute;left:");
				buffer.append(left);
				buffer.append("pt;top:");
				buffer.append(top);
				buffer.append("pt;");
				buffer.append("width:");
				buffer.append(imgWidth);
				buffer.append("pt;height:");
				buffer.append(imgHeight);
				buffer.append("pt");

				if (objType == 9) {
					buffer.append(";z-index:-9\"/>\r\n");
				} else {
					if (objectStyle.imageZIndex.equals("")) {
						buffer.append(";z-index:10\"/>\r\n");
					} else {
						int zIndex = AIFunction.atoi(objectStyle.imageZIndex);
						if (zIndex != 0) {
							buffer.append(";z-index:" + zIndex + "\"/>\r\n");
						} else {
							buffer.append(";z-index:10\"/>\r\n");
						}
					}
				}
			}

			try {
				writer.print(buffer.toString());
			} catch (Exception e) {
				logError("#9991 " + e);
			}
			buffer.setLength(0);
		}

	

		// Images may carry a border: a full box when borderShape is set, otherwise any nonzero
		// edge. Both cases are drawn by writeTableBorders into buffer and flushed here.
		if (objType == 5 || objType == 9) {
	
			if (objectStyle.borderShape != 0) {
				writeTableBorders(x, y, obj, table);
			} else if (objectStyle.leftBorder != 0 || objectStyle.topBorder != 0 || objectStyle.rightBorder != 0 || objectStyle.bottomBorder != 0) {
				writeTableBorders(x, y, obj, table);
			}

			try {
				writer.print(buffer.toString());
			} catch (IOException e) {
				logError("#9998-2 " + e);
			}
			buffer.setLength(0);
		}
	}

	/**
	 * Draws the border of an image object in its own VML block, or in a script block bound by name
	 * to the table's canvas. The object is re-expressed as one rectangle or as up to four
	 * zero-thickness lines, each handed to writeBorderLine.
	 */
	private void writeTableBorders(int x, int y, AIDrawObj obj, AITable table) {
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(obj.style);

		String ai_TableName = (table instanceof CrossTable2) ? ((CrossTable2) table).title : ((AITableGrid) table).tableName;

		if (useVml) {
			buffer.append("<!--[if gte vml 1]>\r\n");
		} else {
			buffer.append("<script>\r\n");
			buffer.append("initCanvas(\"");
			buffer.append(ai_TableName);
			buffer.append("\")\r\n");
		}

		AIDrawObj drawObj = null;
		// A box border copies the object's geometry and style into a type-1 object; otherwise each
		// set edge becomes a type-4 line.
		if (objectStyle.borderShape != 0) {
			drawObj = new AIDrawObj();
			drawObj.type = 1;
			drawObj.left = obj.left;
			drawObj.top = obj.top;
			drawObj.width = obj.width;
			drawObj.height = obj.height;
			drawObj.style = obj.style;
			writeBorderLine(x, y, drawObj);
		} else {
			if (objectStyle.leftBorder != 0) {
				drawObj = new AIDrawObj();
				drawObj.type = 4;
				drawObj.left = obj.left;
				drawObj.top = obj.top;
				drawObj.width = 0;
				drawObj.height = obj.height;

				// Each edge needs its own style whose borderShape is that edge's border, so a copy
				// is registered with the style info and the new index is stored on the line.
				AIObjectStyle newstyle = new AIObjectStyle(objectStyle);
				newstyle.borderShape = objectStyle.leftBorder;

				drawObj.style = styleInfo.addObjectStyle(newstyle);
				writeBorderLine(x, y, drawObj);
			}
			if (objectStyle.rightBorder != 0) {
				drawObj = new AIDrawObj();
				drawObj.type = 4;
				// Right and bottom edges sit at left+width and top+height, and a width or height
				// of 0 makes the line run along that edge.
				drawObj.left = obj.left + obj.width;
				drawObj.top = obj.top;
				drawObj.width = 0;
				drawObj.height = obj.height;

				AIObjectStyle newstyle = new AIObjectStyle(objectStyle);
				newstyle.borderShape = objectStyle.rightBorder;

				drawObj.style = styleInfo.addObjectStyle(newstyle);
				writeBorderLine(x, y, drawObj);
			}
			if (objectStyle.topBorder != 0) {
				drawObj = new AIDrawObj();
				drawObj.type = 4;
				drawObj.left = obj.left;
				drawObj.top = obj.top;
				drawObj.width = obj.width;
				drawObj.height = 0;

				AIObjectStyle newstyle = new AIObjectStyle(objectStyle);
				newstyle.borderShape = objectStyle.topBorder;

				drawObj.style = styleInfo.addObjectStyle(newstyle);
				writeBorderLine(x, y, drawObj);
			}
			if (objectStyle.bottomBorder != 0) {
				drawObj = new AIDrawObj();
				drawObj.type = 4;
				drawObj.left = obj.left;
				drawObj.top = obj.top + obj.height;
				drawObj.width = obj.width;
				drawObj.height = 0;

				AIObjectStyle newstyle = new AIObjectStyle(objectStyle);
				newstyle.borderShape = objectStyle.bottomBorder;

				drawObj.style = styleInfo.addObjectStyle(newstyle);
				writeBorderLine(x, y, drawObj);
			}
		}
		if (useVml) {
			buffer.append("<![endif]-->\r\n");
		} else {
			buffer.append("</script>\r\n");
		}
	}

	/**
	 * Writes a rectangle or line built by writeTableBorders. It works like writeDrawObj's shapes,
	 * but it adds no extra point to nonzero widths and uses drawRect instead of drawRect2 on
	 * canvas.
	 */
	private void writeBorderLine(int startX, int startY, AIDrawObj obj) {

		AIObjectStyle objectStyle = styleInfo.getObjectStyle(obj.style);
		AIBorderShape borderStyle = styleInfo.getBorderShape(objectStyle.borderShape);
		int fillColor = objectStyle.fillColor;
		double lineWidth = borderStyle.width;

		if (lineWidth == 0) {
			if (borderStyle.type == 8) {
				lineWidth = 3;
			} else {
				lineWidth = 1;
			}
		}
		// Positions become relative to the table origin passed in by the caller.
		int left = obj.getLeft() - startX;
		int top = obj.getTop() - startY;

		DecimalFormat numFormat = new DecimalFormat("0.00");

		if (obj.type == 1) {
			if (useVml) {
				buffer.append("<v:rect style=\"position:absolute;");
				buffer.append(String.format("left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:40", left, top, obj.width, obj.height));
				buffer.append("\"");

				if (fillColor == -1) {
					buffer.append(" filled=\"f\"");
				} else {
					buffer.append(String.format(" fillcolor=\"%s\"", AIFunction.getRGBString(fillColor)));
				}
				if (borderStyle.type == 0) {
					buffer.append(" stroked=\"f\">\r\n</v:rect>\n");
				} else {
					buffer.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\">\r\n</v:rect>\n", AIFunction.getRGBString(borderStyle.lineColor), lineWidth));
				}

			} else {
				if (borderStyle.type != 0) {
					buffer.append("drawRect(");
					buffer.append(numFormat.format((double) (left) * 96.0 / 72.0) + ", ");
					buffer.append(numFormat.format((double) (top) * 96.0 / 72.0) + ", ");
					buffer.append(numFormat.format((double) (obj.width) * 96.0 / 72.0) + ", ");
					buffer.append(numFormat.format((double) (obj.height) * 96.0 / 72.0) + ", ");
					buffer.append(numFormat.format((double) (lineWidth) * 96.0 / 72.0) + ", ");
					buffer.append(String.format("\"%s\", ", AIFunction.getRGBString(borderStyle.lineColor)));
					if (fillColor == -1) {
						buffer.append(String.format("\"\");\r\n"));
					} else {
						buffer.append(String.format("\"%s\");\r\n", AIFunction.getRGBString(fillColor)));
					}
				}
			}
		} else if (obj.type == 4) {
			
			// As in writeDrawObj, width and height are the line's end point relative to the table,
			// not its size.
			int width = obj.left + obj.width - startX;
			int height = obj.top + obj.height - startY;
			boolean flip = objectStyle.flip;
			if (useVml) {
				buffer.append("<v:line style=\"position:absolute;");
				buffer.append(String.format("left:0pt;top:0pt;width:%dpt;height:%dpt;", obj.width, obj.height));
				buffer.append("z-index:40\"");
				buffer.append(String.format(" from=\"%dpt,%dpt\" to=\"%dpt,%dpt\"", left, top, width, height));

				if (borderStyle.type == 0) {
					buffer.append(" stroked=\"f\" o:insetmode=\"auto\">\r\n</v:line>\n");
				} else {
					buffer.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\" o:insetmode=\"auto\">\r\n</v:line>\n", AIFunction
							.getRGBString(borderStyle.lineColor), lineWidth));
				}

			} else {
				if (flip) {
					buffer.append("drawLine2(");
					buffer.append(numFormat.format((double) (left) * 96.0 / 72.0) + ", ");
					buffer.append(numFormat.format((double) (height) * 96.0 / 72.0) + ", ");
					buffer.append(numFormat.format((double) (width) * 96.0 / 72.0) + ", ");
					buffer.append(numFormat.format((double) (top) * 96.0 / 72.0) + ", ");
				} else {
					buffer.append("drawLine2(");
					buffer.append(numFormat.format((double) (left) * 96.0 / 72.0) + ", ");
					buffer.append(numFormat.format((double) (top) * 96.0 / 72.0) + ", ");
					buffer.append(numFormat.format((double) (width) * 96.0 / 72.0) + ", ");
					buffer.append(numFormat.format((double) (height) * 96.0 / 72.0) + ", ");
				}
				buffer.append(numFormat.format((double) (lineWidth) * 96.0 / 72.0) + ", ");
				if (borderStyle.type == 0) {
					buffer.append("\"\");\r\n");
				} else {
					buffer.append(String.format("\"%s\");\r\n", AIFunction.getRGBString(borderStyle.lineColor)));
				}
			}
		}

	}

	/**
	 * Downloads an image to learn its pixel size. It returns null, after logging, on a non-200
	 * response or any failure, and disconnects whenever a connection was opened.
	 */
	private BufferedImage fetchImage(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("GET");

			// The caller's cookies are forwarded only when the image host equals the current
			// request's server name. Cookies with empty values are left out, giving a header like
			// a=1; b=2; .
			if (reqRes.getRequest().getCookies() != null && con.getURL().getHost().equalsIgnoreCase(reqRes.getRequest().getServerName())) {

				List<Cookie> cookieList = Arrays.asList(reqRes.getRequest().getCookies()); 
				Iterator<Cookie> iterator = cookieList.iterator();
				StringBuilder cookieString = new StringBuilder();
				while (iterator.hasNext()) {
					Cookie c = iterator.next();
					if (!c.getValue().equals("")) {
						cookieString.append(c.getName());
						cookieString.append("=");
						cookieString.append(c.getValue());
						cookieString.append("; ");
					}
				}

				con.setRequestProperty("Cookie", cookieString.toString());

			}

			int responseCode = con.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				logError("#1014 url image get failed....");
				return null;
			}

			// The stream is closed by try-with-resources; ImageIO.read returns null when no reader
			// recognises the data.
			try (InputStream in = con.getInputStream()) {
				return ImageIO.read(in);
			}
		} catch (Exception ex) {
			logError("#1015 " + url + " " + ex);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return null;
	}

	/**
	 * Fit factor for a box in points: pixel sizes are first converted with 72/96, then the smaller
	 * of the two ratios is returned. A 200 by 100 pixel image is 150 by 75 points; in a 300 by 100
	 * box the ratios are 2 and 1.333, so the image is scaled to 200 by 100 points.
	 */
	private static double imageScale(AIDrawObj obj, BufferedImage image) {
		// Zoom(to fit within rectangle)设置
		double iwidth = image.getWidth() * 72.0 / 96.0d;
		double iheight = image.getHeight() * 72.0 / 96.0d;
		double w = obj.width / iwidth;
		double h = obj.height / iheight;

		if (w < h) {
			return w;
		} else {
			return h;
		}
	}

	/**
	 * Maps the image alignment code to an "h,v" pair read by alignX and alignY; 4 and any unlisted
	 * value give 1,1, the centre.
	 */
	private static String imgAlignCode(int imgAlign) {
		if (imgAlign == 0) {
			return "0,0";
		} else if (imgAlign == 1) {
			return "0,1";
		} else if (imgAlign == 2) {
			return "0,2";
		} else if (imgAlign == 3) {
			return "1,0";
		} else if (imgAlign == 5) {
			return "1,2";
		} else if (imgAlign == 6) {
			return "2,0";
		} else if (imgAlign == 7) {
			return "2,1";
		} else if (imgAlign == 8) {
			return "2,2";
		}
		return "1,1";
	}

	/**
	 * Places an image horizontally: 0 keeps left, 1 centres, and any other value right-aligns. A
	 * 100pt image in a 300pt box at left 20 is placed at 120 when centred and at 220 when
	 * right-aligned.
	 */
	private static int alignX(int hAlign, int left, int width, int imageWidth) {
		if (hAlign == 0) {
			return left;
		} else if (hAlign == 1) {
			return left + (width - imageWidth) / 2;
		}
		return left + width - imageWidth;
	}

	/**
	 * Same rule vertically: 0 is top, 1 is centre, and other values are bottom.
	 */
	private static int alignY(int vAlign, int top, int height, int imageHeight) {
		if (vAlign == 0) {
			return top;
		} else if (vAlign == 1) {
			return top + (height - imageHeight) / 2;
		}
		return top + height - imageHeight;
	}

	/**
	 * Writes the content of a cell into buffer. Rotations of 90 or -90 get a private canvas whose
	 * script draws the text through rotatedTextScript. Every other rotation writes HTML text in a
	 * div sized from the borders and margins, with inline tags for runs whose character shape
	 * differs from the style's base shape.
	 */
	private void writeRotatedText(AIObjectStyle objectStyle, List<TextParagraph> textLines, int width, int height) {

		int objWidth = width;
		int objHeight = height;

		AIParaShape paraShape = styleInfo.getParaShape(objectStyle.paraShape);
		AIBorderShape topStyle, bottomStyle, leftStyle, rightStyle;

		// 顺/逆90左右方向度旋转
		if (paraShape.rotation == 90 || paraShape.rotation == -90) {

			// Margins are removed before sizing the canvas, so a 100pt wide cell with 2pt margins
			// on each side gets a 96pt canvas of 128px.
			objHeight = objHeight - paraShape.topMargin - paraShape.bottomMargin;
			objWidth = objWidth - paraShape.leftMargin - paraShape.rightMargin;

			StringBuilder sb = new StringBuilder();
			// A random integer names the canvas so that initCanvas can find it.
			Random random = new Random();
			int seed = random.nextInt();
			String canvasName = String.format("cell_%d", seed);
			sb.append("\r\n");
			sb.append("<canvas id=\"");
			sb.append(canvasName);
			sb.append("\" ");
			sb.append("width=\"");
			sb.append(String.format("%dpx", objWidth * 96 / 72));
			sb.append("\" height=\"");
			sb.append(String.format("%dpx", objHeight * 96 / 72));
			sb.append("\" style=\"position:relative;left:0pt;top:0pt;z-index:10;\">\r\n");

			sb.append("<script>\r\n");
			sb.append("initCanvas(\"");
			sb.append(canvasName);
			sb.append("\")\r\n");
			sb.append(String.format("setRotation(%d);\r\n", -paraShape.rotation));

			buffer.append(sb.toString());

			int xpos = 0;
			int ypos = 0;
			int innerWidth = objWidth;
			int innerHeight = objHeight;

			buffer.append(rotatedTextScript(objectStyle, textLines, xpos, ypos, innerWidth, innerHeight));

			buffer.append("</script>\r\n");
			buffer.append("</canvas>\r\n");

			return;
		} else {
			topStyle = styleInfo.getBorderShape(objectStyle.topBorder);
			bottomStyle = styleInfo.getBorderShape(objectStyle.bottomBorder);
			leftStyle = styleInfo.getBorderShape(objectStyle.leftBorder);
			rightStyle = styleInfo.getBorderShape(objectStyle.rightBorder);

			int topWidth = 0;
			int horzWidth = 0;

			// Border allowance: each drawn side adds its width plus 1, or 3 for type 8; a 1pt top
			// border and a 1pt bottom border give 4.
			if (topStyle.type != 0) {
				if (topStyle.type != 8) {
					topWidth = (int) topStyle.width + 1;
				} else {
					topWidth = 3;
				}
			}
			if (bottomStyle.type != 0) {
				if (bottomStyle.type != 8) {
					topWidth += (int) bottomStyle.width + 1;
				} else {
					topWidth += 3;
				}
			}
			if (leftStyle.type != 0) {
				if (leftStyle.type != 8) {
					horzWidth = (int) leftStyle.width + 1;
				} else {
					horzWidth = 3;
				}
			}
			if (rightStyle.type != 0) {
				if (rightStyle.type != 8) {
					horzWidth += (int) rightStyle.width + 1;
				} else {
					horzWidth += 3;
				}
			}

			// Half of the border allowance plus both margins is taken from each direction; with an
			// allowance of 4 and 2pt margins, marginV is 2+2+2 = 6.
			int marginV = topWidth / 2 + paraShape.topMargin + paraShape.bottomMargin;
			int marginH = horzWidth / 2 + paraShape.leftMargin + paraShape.rightMargin;

			// The div height is the text height plus 4, capped at the room left after the margins;
			// a result equal to the cell height is reduced by one point.
			int count = textLines.size();
			int totalHeight = 0;
			for (int idx = 0; idx < count; idx++) {
				TextParagraph para = textLines.get(idx);
				if (idx == count - 1) {
					totalHeight += para.getWidth(false);
				} else {
					totalHeight += para.getWidth(true);
				}
			}
			totalHeight = totalHeight + 4;
			if (totalHeight > objHeight - marginV) {
				totalHeight = objHeight - marginV;
			}
			if (totalHeight == objHeight)
				totalHeight = totalHeight - 1;

			// WYSIWYG adds white-space:pre so that spaces and line breaks in the runs keep their
			// layout.
			if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
				// 对象样式
				buffer.append(String.format("<div style=\"position:relative; width:%dpt; height:%dpt; white-space:pre;\">",
						objWidth - marginH, totalHeight));
			} else {
				// 对象样式
				buffer.append(String.format("<div style=\"position:relative; width:%dpt; height:%dpt;\">",
						objWidth - marginH, totalHeight));
			}

			// Runs are compared with the style's base character shape; only the differences are
			// written as inline markup, and everything else inherits from the cell class written
			// by writeStyles.
			AICharShape basicCharShape = styleInfo.getCharShape(objectStyle.charShape);

			int numLines = textLines.size();
			int maxHeight = 0;
			for (int idx = 0; idx < numLines; idx++) {
				TextParagraph para = textLines.get(idx);
				AICharShape charShape = null;

				// In WYSIWYG mode, maxHeight tracks the largest run height seen so far, carried
				// across paragraphs, and falls back to the base height for a paragraph with no
				// runs. It replaces the run's own size when a size difference is written.
				if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {

					int numRuns2 = para.getRunCount();

					for (int idx2 = 0; idx2 < numRuns2; idx2++) {
						TextRun run = para.getRun(idx2);
						charShape = styleInfo.getCharShape(run.getStyle());

						if (charShape.height > maxHeight) {
							maxHeight = charShape.height;
							styleInfo.getFontFace(charShape.fontface);
						}
					}

					if (numRuns2 == 0) {
						maxHeight = basicCharShape.height;
						styleInfo.getFontFace(basicCharShape.fontface);
					}
				}

				int numRuns = para.getRunCount();
				for (int idx2 = 0; idx2 < numRuns; idx2++) {
					TextRun run = para.getRun(idx2);
					charShape = styleInfo.getCharShape(run.getStyle());

					// Tags open in the order style span, b, i, u, sub or sup, and close in the
					// order u, i, b, sub or sup, then the style span; flags that are not set add
					// nothing.
					int differenceFlag = basicCharShape.getDifferenceFlag(charShape);

					if (differenceFlag != 0) {
						StringBuilder style = new StringBuilder();
						// 1: 字体, 2: 字号, 4: 颜色, 8: 粗体, 0x10: 斜体, 0x20: 下划线, 0x80: 上下标
						if ((differenceFlag & 1) == 1
								|| (differenceFlag & 2) == 2
								|| (differenceFlag & 4) == 4) {
							buffer.append("<span style='");
							if ((differenceFlag & 1) == 1) {
								style.append("font-family:").append(styleInfo.getFontFace(charShape.getFontFace()));
							}
							if ((differenceFlag & 2) == 2) {
								if (style.length() != 0)
									style.append(";");
								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
									style.append("font-size:").append(maxHeight).append(
											String.format("pt;line-height:%d%%", paraShape.lineSpacing));
								} else {
									style.append("font-size:").append(charShape.getHeight()).append(
											String.format("pt;line-height:%d%%", paraShape.lineSpacing));
								}
							}
							if ((differenceFlag & 4) == 4) {
								if (style.length() != 0)
									style.append(";");
								style.append("color:").append(AIFunction.getRGBString(charShape.fontColor)).append(";");
							}
							buffer.append(style + "'>");
						}
						if ((differenceFlag & 8) == 8) {
							if (charShape.bold == true)
								buffer.append("<b>");
							else
								buffer.append("<span style='font-weight:normal'>");
						}
						if ((differenceFlag & 0x10) == 0x10) {
							if (charShape.italic == true)
								buffer.append("<i>");
							else
								buffer.append("<span style='font-style:normal'>");
						}
						if ((differenceFlag & 0x20) == 0x20) {
							if (charShape.underline == true)
								buffer.append("<u>");
							else
								buffer.append("<span style='text-decoration:none'>");
						}
						if ((differenceFlag & 0x80) == 0x80) {
							if (charShape.fontScript == 1) {
								buffer.append("<sub>");
							} else if (charShape.fontScript == 2) {
								buffer.append("<sup>");
							}
						}

						// WYSIWYG text keeps plain spaces because of white-space:pre; otherwise
						// spaces become non-breaking.
						if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
							buffer.append(run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
						} else {
							buffer.append(run.getText().replaceAll("&", "&amp;").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">",
									"&gt;"));
						}

						if ((differenceFlag & 0x20) == 0x20) {
							if (charShape.underline == true)
								buffer.append("</u>");
							else
								buffer.append("</span>");
						}
						if ((differenceFlag & 0x10) == 0x10) {
							if (charShape.italic == true)
								buffer.append("</i>");
							else
								buffer.append("</span>");
						}
						if ((differenceFlag & 8) == 8) {
							if (charShape.bold == true)
								buffer.append("</b>");
							else
								buffer.append("</span>");
						}
						if ((differenceFlag & 0x80) == 0x80) {
							if (charShape.fontScript == 1) {
								buffer.append("</sub>");
							} else if (charShape.fontScript == 2) {
								buffer.append("</sup>");
							}
						}
						// The style span is closed only if a font, size or colour entry was
						// written.
						if (style.length() != 0) {
							buffer.append("</span>");
						}
					} else {
						if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
							buffer.append(run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
						} else {
							buffer.append(run.getText().replaceAll("&", "&amp;").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">",
									"&gt;"));
						}
					}
				}

				if (idx < numLines - 1 || para.wrapped) {
					buffer.append("<br/>");
				}
			}
			buffer.append("</div>");
		}
	}

	/**
	 * Builds canvas drawText calls for text on a rotated canvas, so each call passes the run's
	 * position along the line first and the line's position second. Lines stack along x, with each
	 * paragraph moving startX by its line-spaced width, and runs within a paragraph advance y by
	 * their spacing. Returns an empty string when there is no text.
	 */
	private String rotatedTextScript(AIObjectStyle objectStyle, List<TextParagraph> textLines, int xpos, int ypos, int width, int height) {
		StringBuilder sb = new StringBuilder();

		AIParaShape paraShape = styleInfo.getParaShape(objectStyle.paraShape);

		if (textLines == null || textLines.isEmpty())
			return sb.toString();
	
		int count = textLines.size();
		double textHeight = 0;

		for (int idx = 0; idx < count; idx++) {
			TextParagraph para = textLines.get(idx);
			if (idx == count - 1) {
				textHeight += para.width;
			} else {
				textHeight += (para.width * paraShape.lineSpacing / 100.0F);
			}
		}

		int y = 0;
		String align = "left";
		int startX;

		// startX places the first line across the rotated box. At 90 degrees, left alignment
		// starts at xpos, right at xpos+width-textHeight and centre halfway, all floored at 0; for
		// example, right alignment with width 100 and text 42 starts at 58. Other angles use
		// negated positions, with left and centre capped at 0, and left alignment adds 2 points
		// for two lines and 3 for more.
		if (paraShape.align == 0) {
		
			if (paraShape.rotation == 90) {
				startX = xpos;
			} else {
				if (count == 1) {
					startX = (int) -(xpos + textHeight);
				} else if (count == 2) {
					startX = (int) -(xpos + textHeight + 2);
				} else {
					startX = (int) -(xpos + textHeight + 3);
				}
				if (startX > 0) {
					startX = 0;
				}
			}
		} else if (paraShape.align == 2) {
			// 顺时针90度的右对称
			if (paraShape.rotation == 90) {
				startX = (int) (xpos + width - textHeight);
				if (startX < 0) {
					startX = 0;
				}
			} else {
				startX = -(xpos + width);
			}
		} else {
			if (paraShape.rotation == 90) {
				// 顺时针90度扭转中心
				startX = (int) (xpos + (width - textHeight) / 2);
				if (startX < 0) {
					startX = 0;
				}
			} else {
				startX = -(int) (xpos + (width + textHeight) / 2);
				if (startX > 0) {
					startX = 0;
				}
			}
		}

		DecimalFormat numFormat = new DecimalFormat("0.00");

		for (int idx = 0; idx < count; idx++) {
			TextParagraph para = textLines.get(idx);
			int numRuns = para.getRunCount();

			// y for each paragraph combines ypos, height and para.indent according to vertAlign
			// and the rotation, and is negative at 90 degrees. For example, vertAlign 1 at -90
			// degrees with height 100 and indent 40 gives y = ypos + 30.
			if (objectStyle.vertAlign == 2) {
				if (paraShape.rotation == 90) {
					y = -(ypos + height);
				} else {
					y = (int) (ypos + height - para.indent);
				}
			} else if (objectStyle.vertAlign == 0) {
				if (paraShape.rotation == 90) {
					y = -(int) (ypos + (para.indent));
				} else {
					y = ypos;
				}
			} else {
				if (paraShape.rotation == 90) {
					y = -(int) (ypos + (height - ((height - para.indent) / 2.0f)));
				} else {
					y = (int) (ypos + ((height - para.indent) / 2.0f));
				}
			}

			int yp = y;
			for (int idx2 = 0; idx2 < numRuns; idx2++) {

				TextRun run = para.getRun(idx2);

				// 文字样式
				AICharShape charShape = styleInfo.getCharShape(run.getStyle());

				// As elsewhere, 8pt is drawn at 11px; other sizes are points times 96/72.
				float pxPt = (float) (charShape.height * 96.0 / 72.0);
				if (charShape.height == 8) {
					pxPt = 11;
				}
				String fontstyle = "";
				String underline = "false";

				if (charShape.italic) {
					fontstyle = "italic ";
				}
				if (charShape.bold) {
					fontstyle = fontstyle + "bold ";
				}
				if (charShape.underline) {
					underline = "true";
				}

				String fontsize = "";

				// WYSIWYG writes the font size in whole pixels; otherwise it is written in points.
				if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
					fontsize = fontstyle + String.format("%.0f", pxPt) + "px ";
				} else {
					fontsize = fontstyle + (charShape.height) + "pt ";
				}

				String fontFace = fontsize + "\'" + styleInfo.getFontFace(charShape.fontface) + "'";
				String fontcolor = AIFunction.getRGBString(charShape.fontColor);

				// The arguments are swapped compared with unrotated text: the run position along
				// the line goes first and the line position second.
				sb.append("drawText(");
				sb.append(numFormat.format((double) ((yp) * 96.0 / 72.0)) + ", ");
				sb.append(numFormat.format((double) (startX) * 96.0 / 72.0) + ", ");

				if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
					sb.append(String.format("\"%s\", ", escapeJsString(AIFunction.trimRight(run.getText()))));
					sb.append(String.format("\"%s\", ", fontFace));
					sb.append(String.format("\"%s\", ", fontcolor));
					sb.append(String.format("\"%s\", ", align));
					sb.append(String.format("\"%s\", ", underline));
					sb.append(String.format("\"%s\");\r\n", charShape.height));
				} else {
					sb.append(String.format("\"%s\", ", escapeJsString(run.getText())));
					sb.append(String.format("\"%s\", ", fontFace));
					sb.append(String.format("\"%s\", ", fontcolor));
					sb.append(String.format("\"%s\", ", align));
					sb.append(String.format("\"%s\", ", underline));
					sb.append(String.format("\"%s\");\r\n", charShape.height));
				}
				yp += run.spacing;
			}

			// The next paragraph starts one line-spaced paragraph width further along x.
			startX += (para.getWidth(true));
		}
		return sb.toString();
	}

	// 输出带斜线的单元格
	@SneakyThrows
	private void writeCell(AICellObj cell, int height, int width, int x, int y) {

		// Writes one table cell with its content and then its diagonal borders. VML gets one
		// conditional-comment line per diagonal, positioned at (x, y) relative to the table.
		// Otherwise a canvas with a random id covers the cell and draws the diagonals with
		// drawLine2. The cell class ties it to the rules from writeStyles, and the cell is flushed
		// to writer before returning.
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(cell.style);

		buffer.append("<td");
		buffer.append(" class=\"");
		buffer.append("cell_style_" + cell.style);
		buffer.append("\"");
		// colspan and rowspan are written only when they differ from 1.
		if (cell.colSpan != 1) {
			buffer.append(" colspan=\"");
			buffer.append(cell.colSpan);
			buffer.append("\"");
		}
		if (cell.rowSpan != 1) {
			buffer.append(" rowspan=\"");
			buffer.append(cell.rowSpan);
			buffer.append("\"");
		}
		buffer.append(">");

		if (objectStyle.show == true) {
			List<TextParagraph> textLines = cell.getTextLineInfo(styleInfo);
			if (textLines != null && !textLines.isEmpty()) {

				boolean open = false;
		
				// 链接样式，
				if (objectStyle.link != 0) {
					// A link style with a non-empty URL wraps the content in an anchor whose URL
					// is HTML-escaped; the target new opens a blank window.
					AILinkInfo linkInfo = styleInfo.getLinkInfo(objectStyle.link);
					if (!linkInfo.url.equals("")) {
						if (linkInfo.getTarget().equals("new")) {
							buffer.append("<a href=\"");
							buffer.append(escapeHtml(linkInfo.url));
							buffer.append("\" target=\"_blank\" >");
						} else {
							buffer.append("<a href=\"");
							buffer.append(escapeHtml(linkInfo.url));
							buffer.append("\">");
						}
						open = true;
					}
				}
				// Content is written into buffer between the optional anchor tags, so open must
				// reflect whether an anchor was started.
				writeRotatedText(objectStyle, textLines, width, height);
				if (open) {
					buffer.append("</a>");
				}
			}
		}

		AIBorderShape slashBorder = styleInfo.getBorderShape(objectStyle.slashBorder);
		AIBorderShape bslashBorder = styleInfo.getBorderShape(objectStyle.bslashBorder);

		StringBuilder sb = new StringBuilder();

		if (slashBorder.type != 0 || bslashBorder.type != 0) { // slash or backslash
			if (useVml) {
			
				if (slashBorder.type != 0) { 
				     
					sb.append("<!--[if gte vml 1]>\r\n");
					sb.append("<v:line style=\"position:absolute;");
					// The slash uses flip:y over the cell box, while the backslash runs unflipped
					// from the top-left corner to the bottom-right corner.
					sb.append(String.format("left:%dpt;top:%dpt;width:%dpt;height:%dpt;", x, y, width, height));
				
					if (slashBorder.type != 0) {
						sb.append("flip:y;");
					}
					sb.append("z-index:40\"");
					sb.append(String.format(" from=\"0pt,0pt\" to=\"%dpt,%dpt\"", width, height));
					sb.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\" o:insetmode=\"auto\">\r\n", AIFunction.getRGBString(slashBorder.lineColor), borderWidth(slashBorder) ));
					sb.append("</v:line>\r\n");
					sb.append("<![endif]-->\r\n");
				}
				if (bslashBorder.type != 0 ) {
					sb.append("<!--[if gte vml 1]>\r\n");
					sb.append("<v:line style=\"position:absolute;");
					sb.append(String.format("left:%dpt;top:%dpt;width:%dpt;height:%dpt;", x, y, width, height));
					sb.append("z-index:40\"");
					sb.append(String.format(" from=\"0pt,0pt\" to=\"%dpt,%dpt\"", width, height));
					sb.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\" o:insetmode=\"auto\">\r\n", AIFunction.getRGBString(bslashBorder.lineColor), borderWidth(bslashBorder) ));
					sb.append("</v:line>\r\n");
					sb.append("<![endif]-->\r\n");
				}
			} else {
				Random random = new Random();
				int seed = random.nextInt();
				String canvasName = String.format("cell_%d", seed);

				
				sb.append("\r\n");
				sb.append("<canvas id=\"");
				sb.append(canvasName);
				sb.append("\" ");
				sb.append("width=\""); 
				// Canvas size converts the cell's points to pixels; a 60 by 30 point cell gets an
				// 80 by 40 pixel canvas, placed one point below the cell's top.
				sb.append(String.format("%dpx", width * 96 / 72));
				sb.append("\" height=\"");
				sb.append(String.format("%dpx", height * 96 / 72));
				sb.append("\" style=\"position:absolute;");
				sb.append(String.format("left:%dpt;top:%dpt;z-index:40;", x, y + 1));
				sb.append("\">\r\n<script>\r\n");
				sb.append("initCanvas(\"");
				sb.append(canvasName);
				sb.append("\")\r\n");

				DecimalFormat numFormat = new DecimalFormat("0.00");
	
				// The slash runs from the bottom-left (0, height) to the top-right (width, 0), and
				// the backslash from the top-left to the bottom-right, each with its own colour
				// and a width from borderWidth.
				if (slashBorder.type != 0 ) {
					sb.append("drawLine2(");
					sb.append(numFormat.format(0) + ", ");
					sb.append(numFormat.format((double) (height) * 96.0 / 72.0) + ", ");
					sb.append(numFormat.format((double) (width) * 96.0 / 72.0) + ", ");
					sb.append(numFormat.format((double) (0) +0 ) + ", ");
				
					sb.append(numFormat.format((double) (borderWidth(slashBorder)) * 96.0 / 72.0) + ", ");
					sb.append(String.format("\"%s\",1);\r\n", AIFunction.getRGBString(slashBorder.lineColor)));
				}
				if (bslashBorder.type != 0 ) {
					sb.append("drawLine2(");
					sb.append(numFormat.format(0) + ", ");
					sb.append(numFormat.format(0) + ", ");
					sb.append(numFormat.format((double) (width) * 96.0 / 72.0) + ", ");
					sb.append(numFormat.format((double) (height) * 96.0 / 72.0 ) + ", ");
				
					sb.append(numFormat.format((double) (borderWidth(bslashBorder)) * 96.0 / 72.0) + ", ");
					sb.append(String.format("\"%s\",1);\r\n", AIFunction.getRGBString(bslashBorder.lineColor)));
				}
				sb.append("</script>\r\n");
				sb.append("</canvas>\r\n");
			}
			buffer.append(sb.toString());

		}
	
		// Each cell is flushed on its own, so buffer is empty when the next cell starts.
		buffer.append("</td>\r\n");
		writer.print(buffer.toString());
		buffer.setLength(0);
	}

	/**
	 * Writes a cell without diagonals: class, spans, an optional link and the content from
	 * writeRotatedText, then flushes the cell.
	 */
	@SneakyThrows
	private void writeCell(AICellObj cell, int height, int width) {
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(cell.style);

		buffer.append("<td");
		buffer.append(" class=\"");
		buffer.append("cell_style_" + cell.style);
		buffer.append("\"");
		if (cell.colSpan != 1) {
			buffer.append(" colspan=\"");
			buffer.append(cell.colSpan);
			buffer.append("\"");
		}
		if (cell.rowSpan != 1) {
			buffer.append(" rowspan=\"");
			buffer.append(cell.rowSpan);
			buffer.append("\"");
		}
		buffer.append(">");

		if (objectStyle.show == true) {
			List<TextParagraph> textLines = cell.getTextLineInfo(styleInfo);
			if (textLines != null && !textLines.isEmpty()) {
				
				// 链接样式，
				boolean open = false;

				if (objectStyle.link != 0) {
					AILinkInfo linkInfo = styleInfo.getLinkInfo(objectStyle.link);
					if (!linkInfo.url.equals("")) {
						if (linkInfo.getTarget().equals("new")) {
							buffer.append("<a href=\"");
							buffer.append(escapeHtml(linkInfo.url));
							buffer.append("\" target=\"_blank\" >");
						} else {
							buffer.append("<a href=\"");
							buffer.append(escapeHtml(linkInfo.url));
							buffer.append("\">");
						}
						open = true;
					}
				}
				writeRotatedText(objectStyle, textLines, width, height);
				if (open) {
					buffer.append("</a>");
				}
			}
		}

		buffer.append("</td>\r\n");
		writer.print(buffer.toString());
		buffer.setLength(0);
	}

	/**
	 * Writes the doctype and the whole head: version comments, title, viewer scripts, configured
	 * extras, VML behaviour rules, a stylesheet chosen by mode, language and browser, and then the
	 * class rules from writeStyles. It clears the JSP writer's buffer before printing, so it must
	 * run before any report markup is written for the response.
	 */
	@SneakyThrows
	private void writeHeader() {
		buffer.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
		// A version string containing a slash is written as is; otherwise a fixed default is
		// written.
		if (AIScriptManager.AIManagerVersion.indexOf("/") != -1) {
			String version = AIScriptManager.AIManagerVersion;
			buffer.append(String.format("<!-- AIReport Version=%s -->\r\n", version));
		} else {
			buffer.append("<!-- AIReport Version=5.5.0.00 -->\r\n");
		}

		String trialStr = "Trial 여부=TRUE";
		String trialExpStr = "Trial 기간 만료일=";
		String relDateStr = "최종배포일=";
		// When the LicenseChecker.config text contains the trial marker, the eight characters that
		// follow each of its two labels are copied into a comment.
		if (LicenseChecker.config != null) {
			if (LicenseChecker.config.indexOf(trialStr) != -1) {
				int trialDateIdx = LicenseChecker.config.indexOf(trialExpStr);
				int relDateIdx = LicenseChecker.config.indexOf(relDateStr);

				String trialDate = LicenseChecker.config.substring(trialDateIdx + trialExpStr.length(),
						trialDateIdx + trialExpStr.length() + 8);
				String relDate = LicenseChecker.config.substring(relDateIdx + relDateStr.length(),
						relDateIdx + relDateStr.length() + 8);

				buffer.append(String.format("<!-- TrialExpiredDate=%s / 최종배포일자=%s -->\r\n",
						trialDate, relDate));
			}
		}

		if (reqRes.getBrowser().indexOf("MSIE") != -1) {
			buffer.append("<html lang=\"ko\" xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		} else {
			buffer.append("<html lang=\"ko\" xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		}
		buffer.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\r\n");
		buffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n");
		buffer.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\r\n");
		// The title is taken from the configuration text, between the product label and 2
		// characters before the language label, or a fixed preview title is used when no
		// configuration is loaded. A pageTitle from the request overrides it after HTML escaping.
		String productTitle = null;
		if (LicenseChecker.config != null) {
			int productIdx = LicenseChecker.config.indexOf("업무명=");
			int langIdx = LicenseChecker.config.indexOf("언어=");
			productTitle = LicenseChecker.config.substring(productIdx + 4, langIdx - 2);
		} else {
			productTitle = "디자이너 미리보기";
		}

		if (reqRes.pageTitle.equals("")) {
			buffer.append(String.format("<title>%s</title>\r\n", productTitle));
		} else {
			buffer.append(String.format("<title>%s</title>\r\n", escapeHtml(reqRes.pageTitle)));
		}

		if (reqRes.getParam("showSign").equals("true")) {
			buffer.append("<script type=\"text/javascript\" src=\"");
			buffer.append(AIScriptManager.aiURL.getInstallPath());
			buffer.append("common/js/");
			buffer.append("signature.nocache.js\"></script>\r\n");
		}

		buffer.append("<script type=\"text/javascript\" src=\"");
		buffer.append(AIScriptManager.aiURL.getInstallPath());
		buffer.append("common/js/");
		// The older jQuery build is chosen for IE8 compatibility mode and for MSIE6 to MSIE8; IE9
		// mode and all other browsers get the 1.9.1 build.
		if (ie8Mode) {
			buffer.append("jquery.min.js\"></script>\r\n");
		} else if (ie9Mode) {
			buffer.append("jquery-1.9.1.min.js\"></script>\r\n");
		} else {
			if (reqRes.getBrowser().equals("MSIE6") || reqRes.getBrowser().equals("MSIE7") || reqRes.getBrowser().equals("MSIE8")) {

				buffer.append("jquery.min.js\"></script>\r\n");
			} else {
				buffer.append("jquery-1.9.1.min.js\"></script>\r\n");
			}
		}

		buffer.append("<script type=\"text/javascript\" src=\"");
		buffer.append(AIScriptManager.aiURL.getInstallPath());
		buffer.append("common/js/");
		buffer.append("jquery-ui.min.js\"></script>\r\n");

		buffer.append("<script type=\"text/javascript\" src=\"");
		buffer.append(AIScriptManager.aiURL.getInstallPath());
		buffer.append("common/js/");
		buffer.append("jquery.contextMenu.js\"></script>\r\n");

		buffer.append("<script type=\"text/javascript\" src=\"");
		buffer.append(AIScriptManager.aiURL.getInstallPath());
		buffer.append("common/js/");
		buffer.append("syronex-colorpicker.js\"></script>\r\n");

		buffer.append("<script  type=\"text/javascript\" src=\"");
		buffer.append(AIScriptManager.aiURL.getInstallPath());
		buffer.append("common/js/");
		buffer.append("mousewheel.js\"></script>\r\n");

		buffer.append("<script  type=\"text/javascript\" src=\"");
		buffer.append(AIScriptManager.aiURL.getInstallPath());
		buffer.append("common/js/");
		buffer.append("AIDrawing2.js\"></script>\r\n");

		buffer.append("<script  type=\"text/javascript\" src=\"");
		buffer.append(AIScriptManager.aiURL.getInstallPath());
		buffer.append("common/js/");
		buffer.append("jquery.cookie.js\"></script>\r\n");
		// externalJs and externalCss from the configured properties are added as given when they
		// are non-empty.
		String externalJs = AIScriptManager.aiProps.getProperties("externalJs");
		if (externalJs != null && !externalJs.equals("")) {
			buffer.append("<script  type=\"text/javascript\" src=\"");
			buffer.append(externalJs);
			buffer.append("\"></script>\r\n");
		}

		String headerLine;
		// Caller-supplied header lines are copied verbatim after the scripts.
		if (headerLines.size() != 0) {
			for (int idx = 0; idx < headerLines.size(); idx++) {
				headerLine = headerLines.get(idx);
				buffer.append(headerLine);
				buffer.append("\r\n");
			}
		}

		// For MSIE, the VML behaviour is bound to each v: element type that the shape writers
		// emit.
		if (reqRes.getBrowser().indexOf("MSIE") != -1) {
			buffer.append("<!--[if IE]>\r\n");
			buffer.append("<style>\r\n");
			buffer.append("v\\:roundrect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			buffer.append("v\\:textbox {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			buffer.append("v\\:rect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			buffer.append("v\\:line {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			buffer.append("v\\:oval {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			buffer.append("v\\:stroke {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			buffer.append("</style>\r\n");
			buffer.append("<![endif]-->\r\n");
		}

		// 非简单模式时使用样式表文件
		if (!reqRes.getParam("simplemode").equals("true")) {
			// Outside simple mode a stylesheet is linked: the IE8 sheet for IE8 mode, a language
			// sheet for IE9 mode, the IE6 or IE8 sheet for those browsers, the Android sheets
			// chosen by the menubar setting, and otherwise a sheet by language, with ko and zh
			// sharing one.
			buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			buffer.append(AIScriptManager.aiURL.getInstallPath());
			buffer.append("common/css/");
			if (ie8Mode) {
				buffer.append("AIStyle_ie8.css\" />\r\n");

			} else if (ie9Mode) {
				if (langCode.equals("ko")) {
					buffer.append("AIStyle.css\" />\r\n");
				} else if (langCode.equals("zh")) {
					buffer.append("AIStyle.css\" />\r\n");
				} else if (langCode.equals("ar_SA")) {
					buffer.append("AIStyle_arab.css\" />\r\n");
				} else {
					buffer.append("AIStyle_en.css\" />\r\n");
				}
			} else {
				if (reqRes.getBrowser().equals("MSIE6") || reqRes.getBrowser().equals("MSIE7")) {
					buffer.append("AIStyle_ie6.css\" />\r\n");
				} else if (reqRes.getBrowser().equals("MSIE8")) {
					buffer.append("AIStyle_ie8.css\" />\r\n");
				} else {
					if (reqRes.getBrowser().indexOf("Android") != -1) {

						if (reqRes.getParam("showMenubar").equals("true")) {
							buffer.append("AIStyle_kitkat.css\" />\r\n");
						} else {
							buffer.append("AIStyle_kitkat_noMenu.css\" />\r\n");
						}
					} else {
						if (langCode.equals("ko")) {
							buffer.append("AIStyle.css\" />\r\n");
						} else if (langCode.equals("zh")) {
							buffer.append("AIStyle.css\" />\r\n");
						} else if (langCode.equals("ar_SA")) {
							buffer.append("AIStyle_arab.css\" />\r\n");
						} else {
							buffer.append("AIStyle_en.css\" />\r\n");
						}
					}
				}
			}
		} else {

			// Simple mode links no main stylesheet and instead inlines a print page rule and
			// minimal table rules.
			buffer.append("<style type=\"text/css\" media=\"print\">\r\n");
			buffer.append("<!--\r\n");
			buffer.append("@page{  size:auto; margin : 0.05mm  }\r\n");
			buffer.append("-->\r\n");
			buffer.append("</style>\r\n");

			// 简单模式的内嵌样式
			StringBuilder sbCss = new StringBuilder();

			sbCss.append("<style type=\"text/css\">\t\t\r\n");
			sbCss.append("#report {\t\t\r\n");
			sbCss.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sbCss.append("}\t\t\r\n");
			sbCss.append("\t\t\r\n");
			sbCss.append("#subreport>div {\t\t\r\n");
			sbCss.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sbCss.append("}\t\t\r\n");
			sbCss.append("\t\t\r\n");
			sbCss.append("#report table {\t\t\r\n");
			sbCss.append("\tmargin: 0pt;\t\r\n");
			sbCss.append("\tpadding: 0pt;\t\r\n");
			sbCss.append("\tborder-collapse: collapse;\t\r\n");
			sbCss.append("\ttable-layout: fixed;\t\r\n");
			sbCss.append("}\t\t\r\n");
			sbCss.append("\t\t\r\n");
			sbCss.append("#report tr {\t\t\r\n");
			sbCss.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sbCss.append("\tmargin: 0pt;\t\r\n");
			sbCss.append("\tpadding: 0pt;\t\r\n");
			sbCss.append("}\t\t\r\n");
			sbCss.append("\t\t\r\n");
			sbCss.append("#report td {\t\t\r\n");
			sbCss.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sbCss.append("\tmargin: 0pt;\t\r\n");
			sbCss.append("\twhite-space: normal;\t\r\n");
			sbCss.append("\tletter-spacing: -1px;\t\r\n");
			sbCss.append("\tword-spacing: 0px;\t\r\n");
			sbCss.append("}\t\t\r\n");
			sbCss.append("</style>\t\t\r\n");
			buffer.append(sbCss.toString());
		}

		buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		buffer.append(AIScriptManager.aiURL.getInstallPath());
		buffer.append("common/css/");
		buffer.append("syronex-colorpicker.css\" />\r\n");

		buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		buffer.append(AIScriptManager.aiURL.getInstallPath());
		buffer.append("common/css/");
		buffer.append("jquery-ui.css\" />\r\n");

		String externalCss = AIScriptManager.aiProps.getProperties("externalCss");
		if (externalCss != null && !externalCss.equals("")) {
			buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			buffer.append(externalCss);
			buffer.append("\" />\r\n");
		}

		// Footer lines are also written into the head, after the stylesheets.
		if (footerLines.size() != 0) {
			for (int idx = 0; idx < footerLines.size(); idx++) {
				headerLine = footerLines.get(idx);
				buffer.append(headerLine);
				buffer.append("\r\n");
			}
		}

		// Discards anything the JSP writer still holds unflushed, so that this head is the first
		// thing printed from its buffer.
		writer.clearBuffer();
		writer.print(buffer.toString());
		buffer.setLength(0);

		// The class rules follow the linked sheets, so at equal specificity they win; the head is
		// closed afterwards.
		writeStyles();

		writer.print("</head>\r\n");
	}

	/**
	 * Writes the closing part of the full document: placeholder divs, a script block with the
	 * viewer settings and action functions whose parameters are encrypted on the server, the
	 * viewer script chosen by mode and browser, and the code that reveals the report. As a side
	 * effect it saves the request parameters to a properties file under the PDF path and passes
	 * only the encrypted file path to the page.
	 */
	@SneakyThrows
	private void writeFooter() {
		buffer.append("<div id=\"pdfdiv\" align=\"center\" style=\"position:absolute;left:1px;top:1px;\" >");
		buffer.append("</div>");

		if (reqRes.getParam("showSign").equals("true")) {
			buffer.append("<div id=\"signaturePanel\" style=\"width:300px;height:200px;\" ></div>");

		}

		// A zoom_rate that atoi turns into 0, such as a missing value, means 100 percent.
		int baseZoomRate = AIFunction.atoi(reqRes.getParam("zoom_rate"));
		if (baseZoomRate == 0)
			baseZoomRate = 100;

		String signatureContext = AIScriptManager.aiProps.getProperties("signatureCallTag");
		if (signatureContext == null)
			signatureContext = "";

		buffer.append("<script type=\"text/javascript\" >\r\n");

		buffer.append("var langScCd \t\t= \"");
		// 语言代码来自请求，写入脚本字符串前转义
		buffer.append(langCode.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c"));
		buffer.append("\"; \r\n");

		buffer.append("var zoomRate \t\t= ");
		buffer.append(baseZoomRate);
		buffer.append(" / 100; \r\n");

		buffer.append("var zoomFlag \t\t= '");
		buffer.append("Normal");
		buffer.append("'; \r\n");

		buffer.append("var signatureContext \t\t= '");
		buffer.append(signatureContext);
		buffer.append("'; \r\n");

		buffer.append("var signatureParams \t\t= 'cgi_url=' + ");
		buffer.append("document.URL");
		buffer.append("; \r\n");

		// PDF 转换URL
		buffer.append("var pdfConverterURL \t\t= \"null\";\r\n");

		buffer.append("var startPage \t\t= 1;\r\n");
		buffer.append("var endPage \t\t= ");
		buffer.append(scriptManager.getPageSize());
		buffer.append("; \r\n");

		buffer.append("var currentPage \t= 1;\r\n");
		buffer.append("var textInsert  \t= 1;\r\n");
		buffer.append("var imageInsert \t= 1;\r\n");
		buffer.append("var pageWidth \t= ");
		buffer.append(pageWidthPx);
		buffer.append("; \r\n");

		// lemonade tells the client script whether the WYSIWYG property is set.
		if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
			buffer.append("var lemonade \t= true;\r\n");
		} else {
			buffer.append("var lemonade \t= false;\r\n");
		}

		// 布局设置
		if (reqRes.getParam("layout").equals("window")) {
			// layout window makes the report fill the window as a percentage; paper and any other
			// value fix it to the page width in pixels.
			buffer.append("var report_leftMargin = 0;\r\n");
			buffer.append("var report_width = '100';\r\n");
			buffer.append("var report_widthUnit = '%';\r\n");
		} else if (reqRes.getParam("layout").equals("paper")) {
			buffer.append("var report_width = ");
			buffer.append(pageWidthPx);
			buffer.append("; \r\n");
			buffer.append("var report_widthUnit = 'px';\r\n");
		} else {
			buffer.append("var report_width = ");
			buffer.append(pageWidthPx);
			buffer.append("; \r\n");
			buffer.append("var report_widthUnit = 'px';\r\n");
		}

		// The 55 pixel bottom margin applies only when the menubar is shown outside simple mode.
		if (reqRes.getParam("showMenubar").equals("true")) {

			if (reqRes.getParam("simplemode").equals("true")) {
				buffer.append("var bottomMargine \t= 0;\r\n");
			} else {
				buffer.append("var bottomMargine \t= 55;\r\n");
			}
		} else {
			buffer.append("var bottomMargine \t= 0;\r\n");
		}

		if (!reqRes.getParam("simplemode").equals("true")) {
			buffer.append("var simpleMode \t= false;\r\n");
		} else {
			buffer.append("var simpleMode \t= true;\r\n");
		}

		if (!reqRes.getParam("showPrintDialog").equals("true")) {
			buffer.append("var showPrintDialog \t= false;\r\n");
		} else {
			buffer.append("var showPrintDialog \t= true;\r\n");
		}

		// exeCallUrl joins the request base URL with the configured print call tag.
		buffer.append(String.format("var exeCallUrl = '%s';\r\n", reqRes.getURL2()+AIScriptManager.aiURL.getPrintCallTag()));
		buffer.append(String.format("var windowPrint = %b;\r\n", reqRes.windowPrint));
	
		if (reqRes.contextMenu) {
			buffer.append("var contextMenu \t= true;\r\n");
		} else {
			buffer.append("var contextMenu \t= false;\r\n");
		}

		// Orientation is taken from the first page's paper only.
		AIPaperInfo paperInfo = styleInfo.getPaperInfo(scriptManager.getPaperInfo(1));

		boolean landScape = paperInfo.getLandScape();

		if (landScape) {
			buffer.append("var landScape \t= true;\r\n");
		} else {
			buffer.append("var landScape \t= false;\r\n");
		}

		// The properties file name joins the PDF path, a random integer and a timestamp in the
		// pattern prop<int>-<yyMMddhhmmssSSS>.prop.
		String path = AIScriptManager.aiURL.getPdfPath()
				+ "prop" + String.format("%d", (new Random()).nextInt())
				+ "-" + formatDate("yyMMddhhmmssSSS") + ".prop";

		File propFile = new File(path);
		FileOutputStream propFos;
		Properties props = new Properties();

		try {
			// An I/O failure while opening the file is logged with 2010 and aborts the footer by
			// rethrowing.
			if (!propFile.exists()) {
				propFile.createNewFile();
			}

			propFos = new FileOutputStream(propFile);
		} catch (IOException e) {
			logger.error("2010 " + e);
			throw new Exception(e);
		}

		StringBuilder parameters = new StringBuilder();

		try {
		// Without a parameter decoder, the servlet parameter map is used: each name is appended as
		// &name=v1,v2 after conversion by toKorB, and reportMode is skipped here and in the
		// decoder path.
		if (reqRes.getParameterDecoder() == null) {
			Map<String, String[]> paramMap = reqRes.getRequest().getParameterMap();
			Set<String> keys = paramMap.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String paramName = it.next();
				String[] paramValues = paramMap.get(paramName);
				if (paramName.equals("reportMode")) {
					continue;
				}
				parameters.append("&");
				parameters.append(paramName);
				parameters.append("=");
				for (int i = 0; i < paramValues.length; i++) {
					parameters.append(reqRes.toKorB(paramValues[i]));

					if (i != paramValues.length - 1) {
						parameters.append(",");
					}
				}

				// Only the first raw value is stored, and a null first value is logged instead of
				// stored.
				if (paramValues[0] == null) {
					logError("#2011 " + paramName + " value is null");
				} else {
					props.setProperty("param_" + paramName, paramValues[0]);
				}
			}
			// HttpParameterDecoder records which of the two paths filled the file.
			props.setProperty("HttpParameterDecoder", "false");
		} else {
			// With a decoder, names come from the wrapper and each value is read through
			// getParameterB; every entry gets a trailing comma in this path.
			Enumeration reqParam = reqRes.getParameterNames();
			while (reqParam.hasMoreElements()) {
				String paramName = (String) reqParam.nextElement();
				String paramValue = reqRes.getParameterB(paramName);

				if (paramName.equals("reportMode")) {
					continue;
				}

				parameters.append("&");
				parameters.append(paramName);
				parameters.append("=");
				parameters.append(paramValue);
				parameters.append(",");
				props.setProperty("param_" + paramName, paramValue);
			}
			props.setProperty("HttpParameterDecoder", "true");
		}

		// The finally block closes the file stream whether or not storing succeeded.
		props.store(propFos, "AItoHtml make");
		} finally {
			propFos.close();
		}

		// The page receives only the file path encrypted by AICipherAES128, as propParameter.key.
		String cipherStr = AICipherAES128.encrypt(path);
		String propEncodeText = String.format("{ \"key\":\"%s\" }", cipherStr);

		buffer.append(String.format("var propParameter = %s;\r\n", propEncodeText));
		buffer.append(String.format("var AES128parameter = true;\r\n"));
		// The HTTP method defaults to GET and is passed to each client call.
		String method = reqRes.getRequest().getMethod();

		if (method == null) {
			method = "GET";
		}

		// Every action parameter string starts with fname set to the report file name, followed by
		// the action's own mode and reportParams, and the whole string is encrypted before being
		// embedded.
		String prefixParam = "fname=" + scriptManager.reportFilename + "&";
		String postParam = "";
		// partViewTag is required; without it the footer logs #3011 and fails.
		String partViewTag = AIScriptManager.aiProps.getProperties("partViewTag");
		if (partViewTag == null) {
			String errMsg = "#3011 partViewTag not configure...";
			logError(errMsg);
			throw new Exception(errMsg);
		}
		String reportParam = reqRes.getParameterB("reportParams");

		// 印刷(WINDOWPRINT)
		postParam = String.format("reportMode=WINDOWPRINT&reportParams=%s", reportParam);

		// The print parameter reuses the request's reportParams, while goScroll and PDFPrint below
		// use fixed report parameters.
		cipherStr = AICipherAES128.encrypt(prefixParam + postParam);

		String paramText = String.format("{ \"AICipher\":\"%s\" }", cipherStr);
		buffer.append(String.format("var printParameter = %s;\r\n", paramText));

		// goScroll fetches another page through goScrollAjax with reportMode HTML and the
		// requested page number.
		buffer.append("function goScroll(pageNum){\r\n");

		postParam = String.format("reportMode=HTML&reportParams=reportFileSave:true"); 
		cipherStr = AICipherAES128.encrypt(prefixParam + postParam);

		paramText = String.format("{ \"AICipher\":\"%s\" }", cipherStr);
		buffer.append(String.format("var callParameter = %s   ;\r\n", paramText));
		buffer.append(String.format("goScrollAjax('%s', callParameter, '%s', pageNum);", partViewTag, method));
		buffer.append("\r\n}");

		// PDF转换
		buffer.append("function PDFConvert(){\r\n");

		// Each conversion function embeds its own encrypted parameter object and calls
		// callRequestUrl with the part view tag and method; only reportMode and convertMode differ
		// between them.
		postParam = String.format("reportMode=PDF&reportParams=%s", reportParam);

		cipherStr = AICipherAES128.encrypt(prefixParam + postParam);

		paramText = String.format("{ \"AICipher\":\"%s\" }", cipherStr);
		buffer.append(String.format("var callParameter = %s   ;\r\n", paramText));
		buffer.append(String.format("callRequestUrl('%s', callParameter, '%s');", partViewTag, method));
		buffer.append("\r\n}");

		//直接印刷
		buffer.append("function PDFPrint(){\r\n");
		// PDFPrint asks for PDF output with init_mode:print_dialog and hands the parameters to
		// directPrint instead of callRequestUrl.
		postParam = String.format("reportMode=PDF&reportParams=init_mode:print_dialog,reportFileSave:true");
		cipherStr = AICipherAES128.encrypt(prefixParam + postParam);
		paramText = String.format("{ \"AICipher\":\"%s\" }", cipherStr);
		buffer.append(String.format("var callParameter = %s   ;\r\n", paramText));
		buffer.append("directPrint");
		buffer.append("(");
		buffer.append("callParameter,");
		buffer.append(String.format("\"%s\", \"%s\"", partViewTag, method));
		buffer.append(");");
		buffer.append("\r\n}");

		// Excel转换
		buffer.append("function ExcelConvert(){\r\n");

		postParam = String.format("reportMode=EXCEL&reportParams=%s", reportParam);

		cipherStr = AICipherAES128.encrypt(prefixParam + postParam);

		paramText = String.format("{ \"AICipher\":\"%s\" }", cipherStr);
		buffer.append(String.format("var callParameter = %s   ;\r\n", paramText));
		buffer.append(String.format("callRequestUrl('%s', callParameter, '%s');", partViewTag, method));
		buffer.append("\r\n}");

		// JungUm转换
		buffer.append("function jungUmConvert(){\r\n");

		postParam = String.format("reportMode=AR5&convertMode=GUL&reportParams=%s", reportParam);

		cipherStr = AICipherAES128.encrypt(prefixParam + postParam);

		paramText = String.format("{ \"AICipher\":\"%s\" }", cipherStr);
		buffer.append(String.format("var callParameter = %s   ;\r\n", paramText));
		buffer.append(String.format("callRequestUrl('%s', callParameter, '%s');", partViewTag, method));
		buffer.append("\r\n}");

		// Hwp转换
		buffer.append("function hwpConvert(){\r\n");

		postParam = String.format("reportMode=AR5&convertMode=HWP&reportParams=%s", reportParam);

		cipherStr = AICipherAES128.encrypt(prefixParam + postParam);

		paramText = String.format("{ \"AICipher\":\"%s\" }", cipherStr);
		buffer.append(String.format("var callParameter = %s   ;\r\n", paramText));
		buffer.append(String.format("callRequestUrl('%s', callParameter, '%s');", partViewTag, method));
		buffer.append("\r\n}");

		// Ms Word转换
		buffer.append("function mswordConvert(){\r\n");

		postParam = String.format("reportMode=AR5&convertMode=MSWORD&reportParams=%s", reportParam);

		cipherStr = AICipherAES128.encrypt(prefixParam + postParam);

		paramText = String.format("{ \"AICipher\":\"%s\" }", cipherStr);
		buffer.append(String.format("var callParameter = %s   ;\r\n", paramText));
		buffer.append(String.format("callRequestUrl('%s', callParameter, '%s');", partViewTag, method));
		buffer.append("\r\n}");

		// PowerPoint转换
		buffer.append("function powerPointConvert(){\r\n");

		postParam = String.format("reportMode=AR5&convertMode=PPT&reportParams=%s", reportParam);
		cipherStr = AICipherAES128.encrypt(prefixParam + postParam);

		paramText = String.format("{ \"AICipher\":\"%s\" }", cipherStr);
		buffer.append(String.format("var callParameter = %s   ;\r\n", paramText));
		buffer.append(String.format("callRequestUrl('%s', callParameter, '%s');", partViewTag, method));
		buffer.append("\r\n}");

		// 服务器端JungUm转换
		buffer.append("function serverJungumConvert(){\r\n");

		postParam = String.format("reportMode=AR5&convertMode=SERVERJUNGUM&reportParams=%s", reportParam);

		cipherStr = AICipherAES128.encrypt(prefixParam + postParam);

		paramText = String.format("{ \"AICipher\":\"%s\" }", cipherStr);
		buffer.append(String.format("var callParameter = %s   ;\r\n", paramText));
		buffer.append(String.format("callRequestUrl('%s', callParameter, '%s');", partViewTag, method));
		buffer.append("\r\n}");

		buffer.append("</script>\r\n");

		// 不显示菜单或简单模式
		if (reqRes.getParam("showMenubar").equals("false") || reqRes.getParam("simplemode").equals("true")) {
			// Without the menubar, or in simple mode, the frame or cross-domain viewer script is
			// loaded together with XDomain.js; otherwise the standard viewer script is loaded.
			// MSIE6 to MSIE8 outside IE9 mode get the variants without the _ie9 suffix.
			buffer.append("<script type=\"text/javascript\" src=\"");
			buffer.append(AIScriptManager.aiURL.getInstallPath());
			buffer.append("common/js/");

			if (reqRes.getParam("xdomain").equals("true")) {
				if ((reqRes.getBrowser().equals("MSIE6") || reqRes.getBrowser().equals("MSIE7")
						|| reqRes.getBrowser().equals("MSIE8")) && !ie9Mode) {
					buffer.append("newAireportXDomain.js\"></script>\r\n");
				} else {
					buffer.append("newAireportXDomain_ie9.js\"></script>\r\n");
				}
			} else {
				if ((reqRes.getBrowser().equals("MSIE6") || reqRes.getBrowser().equals("MSIE7")
						|| reqRes.getBrowser().equals("MSIE8")) && !ie9Mode) {
					buffer.append("newAireportFrame.js\"></script>\r\n");
				} else {
					buffer.append("newAireportFrame_ie9.js\"></script>\r\n");
				}
			}
			buffer.append("<script type=\"text/javascript\" src=\"");
			buffer.append(AIScriptManager.aiURL.getInstallPath());
			buffer.append("common/js/");
			buffer.append("XDomain.js\"></script>\r\n");
		} else { 
			buffer.append("<script type=\"text/javascript\" src=\"");
			buffer.append(AIScriptManager.aiURL.getInstallPath());
			buffer.append("common/js/");
			if ((reqRes.getBrowser().equals("MSIE6") || reqRes.getBrowser().equals("MSIE7")
					|| reqRes.getBrowser().equals("MSIE8")) && !ie9Mode) {

				buffer.append("newAireport.js\"></script>\r\n");
			} else {
				buffer.append("newAireport_ie9.js\"></script>\r\n");
			}
			  
		}

		// Closes the root container opened in writeReport.
		buffer.append("</div>\r\n");

		// Outside simple mode, the loading image is hidden and the root container shown once the
		// page has been parsed up to this point.
		if (!reqRes.getParam("simplemode").equals("true")) {
			buffer.append("<script language=\"javascript\">\r\n");

			buffer.append("document.getElementById('loading').style.display = \"none\";\r\n");

			buffer.append("document.getElementById('root').style.display = \"\";\r\n");
			buffer.append("</script>\r\n");
		}

		buffer.append("<script language=\"javascript\">\r\n");

		// After a signature succeeds, the page reloads the report URL with showSign:true replaced
		// by showSign:false.
		buffer.append("function onSignSuccess() {\r\n");
		buffer.append(" window.location.replace(\r\n");

		buffer.append("reportUrl.replace('showSign:true','showSign:false')");

		buffer.append(");\r\n");
		buffer.append("}\r\n");

		buffer.append("</script>\r\n");

		buffer.append("</body>\r\n");
		buffer.append("</html>\r\n");
		writer.print(buffer.toString());
		buffer.setLength(0);
	}

	/**
	 * Writes one CSS class per cell or box object style, named cell_style_ plus its position in
	 * the style iteration, which is the same index writeCell puts in class attributes. Each rule
	 * sets font, colour, alignment, padding, background and borders.
	 */
	@SneakyThrows
	private void writeStyles() {
		buffer.append("<style type=\"text/css\">\r\n");
		 
		Iterator<AIObjectStyle> oit = styleInfo.getObjectStyleIterator();
		// count is advanced before the type filter, so skipped styles still use up an index and
		// class numbers stay aligned with style positions.
		int count = -1;
		while (oit.hasNext()) {
			AIObjectStyle objectStyle = (AIObjectStyle) oit.next();
			
			count++;
			// Only styles of type 0, which are read with four edge borders, and type 1, which are
			// read with one box border, get rules.
			if (objectStyle.type != 0 && objectStyle.type != 1) {
				continue;
			}

			AICharShape charSt = styleInfo.getCharShape(objectStyle.charShape);
			AIParaShape paraSt = styleInfo.getParaShape(objectStyle.paraShape);
			AIBorderShape topStyle = null, bottomStyle = null, leftStyle = null, rightStyle = null, boxStyle = null;

			if (objectStyle.type == 0) { // cell
				leftStyle = styleInfo.getBorderShape(objectStyle.leftBorder);
				topStyle = styleInfo.getBorderShape(objectStyle.topBorder);
				rightStyle = styleInfo.getBorderShape(objectStyle.rightBorder);
				bottomStyle = styleInfo.getBorderShape(objectStyle.bottomBorder);
			} else {
				boxStyle = styleInfo.getBorderShape(objectStyle.borderShape);
			}
			buffer.append(".cell_style_");
			buffer.append(count);
			buffer.append("\r\n{\r\n");

			String fontFace = styleInfo.getFontFace(charSt.fontface);

			int size = charSt.height;
			// 8pt maps to 11px; other sizes are points times 96/72, so 12pt becomes 16px.
			float pxPt = (float) (charSt.height * 96.0 / 72.0);
			if (size == 8)
				pxPt = 11;

			buffer.append("   font:");
			if (charSt.italic)
				buffer.append("italic ");
			if (charSt.bold)
				buffer.append("bold ");

			// Font shorthand: in WYSIWYG mode 12pt becomes 16px with line height floor(16*160/100)
			// = 25px; otherwise it stays 12pt/160%.
			if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
				buffer.append(String.format("%.0fpx/%.0fpx ", pxPt, Math.floor(pxPt * paraSt.lineSpacing / 100.0F)));
			} else {
				buffer.append(String.format("%dpt/%d%% ", size, paraSt.lineSpacing));
			}

			buffer.append("\"");
			buffer.append(fontFace);
			buffer.append("\";\r\n");

			// Black is the default, so a colour is written only when it differs from black.
			if (charSt.fontColor != 0x000000) {
				buffer.append("   color:");
				buffer.append(AIFunction.getRGBString(charSt.fontColor));
				buffer.append(";\r\n");
			}
			if (charSt.underline) {
				buffer.append("   text-decoration:underline;\r\n");
			}

			if (paraSt.align == 1) {
				buffer.append("   text-align:center;\r\n");

			} else if (paraSt.align == 2) {
				buffer.append("   text-align:right;\r\n");
			}

			// vertAlign 0 and 2 map to top and bottom; other values leave the cell's default
			// vertical alignment.
			if (objectStyle.vertAlign == 0) {
				buffer.append("   vertical-align:top;\r\n");
			} else if (objectStyle.vertAlign == 2) {
				buffer.append("   vertical-align:bottom;\r\n");
			}

			// 上、右、下、左内边距
			double lineWidth1 = 0;
			// Padding values in CSS order top, right, bottom, left, starting from the paragraph's
			// side margins.
			double lineWidth2 = paraSt.rightMargin;
			double lineWidth3 = 0;
			double lineWidth4 = paraSt.leftMargin;

			// In WYSIWYG mode each padding is the margin less half of that side's border width
			// plus 1, floored at 0: a 3pt margin beside a 1pt border gives 3 - 1 = 2pt.
			if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
				if (objectStyle.type == 0) { // cell
					if (topStyle.type != 0) {
						double half = (topStyle.width + 1.0) / 2.0;
						if (paraSt.topMargin >= half) {
							lineWidth1 = paraSt.topMargin - half;
						} else {
							lineWidth1 = 0;
						}
					}

					if (rightStyle.type != 0) {
						double half = (rightStyle.width + 1.0) / 2.0;
						if (paraSt.rightMargin >= half) {
							lineWidth2 = paraSt.rightMargin - half;
						}
						else{
							lineWidth2 = 0;
						}
					}

					if (bottomStyle.type != 0) {
						double half = (bottomStyle.width + 1.0) / 2.0;
						if (paraSt.bottomMargin >= half) {
							lineWidth3 = paraSt.bottomMargin - half;
						}
						else{
							lineWidth3 = 0;
						}
					}

					if (leftStyle.type != 0) {
						double half = (leftStyle.width + 1.0) / 2.0;
						if (paraSt.leftMargin >= half) {
							lineWidth4 = paraSt.leftMargin - half;
						}
						else{
							lineWidth4 = 0;
						}
					}

				} else if (boxStyle.type != 0) { // Box
					double half = (boxStyle.width + 1.0) / 2.0;
					if (paraSt.topMargin >= half) {
						lineWidth1 = paraSt.topMargin - half;
					}
					else{
						lineWidth1 = 0;
					}
					if (paraSt.rightMargin >= half) {
						lineWidth2 = paraSt.rightMargin - half;
					}
					else{
						lineWidth2 = 0;
					}
					if (paraSt.bottomMargin >= half) {
						lineWidth3 = paraSt.bottomMargin - half;
					}
					else{
						lineWidth3 = 0;
					}
					if (paraSt.leftMargin >= half) {
						lineWidth4 = paraSt.leftMargin - half;
					}
					else{
						lineWidth4 = 0;
					}
				}

				buffer.append(String.format("   padding:%spt %spt %spt %spt; \r\n", lineWidth1, lineWidth2, lineWidth3, lineWidth4));
			} else {
				// Otherwise only right and left padding are set. A left border of width 1 makes
				// lineWidth4 2 and then 1, so padding-left is the margin less 1; with no left
				// border, lineWidth4 keeps the margin and padding-left comes out as 0.
				if (leftStyle != null && leftStyle.type != 0 && (lineWidth4 = leftStyle.width + 1.0) > 1.0) {
					lineWidth4 = lineWidth4 / 2;
				}
				buffer.append(String.format("   padding:0pt %spt 0pt %spt; \r\n", paraSt.rightMargin, paraSt.leftMargin - lineWidth4));
			}

			// A fill of 0xFFFFFFFF, which is -1 as an int, gives a transparent background.
			if (objectStyle.fillColor != 0xFFFFFFFF) {
				buffer.append("   background-color:");
				buffer.append(AIFunction.getRGBString(objectStyle.fillColor));
				buffer.append(";\r\n");
			} else {
				buffer.append("   background-color:transparent;\r\n");
			}

			double lineWidth;
			if (objectStyle.type == 0) { // cell
				// Four equal visible edges collapse into one border shorthand; otherwise each
				// visible edge gets its own rule. Widths are the border width plus 1, or 3 for
				// type 8, and types 3, 4 and 5 become dotted or dashed.
				if (topStyle.type != 0 && topStyle.equals(leftStyle) && topStyle.equals(bottomStyle) && topStyle.equals(rightStyle)) {
					lineWidth = topStyle.width + 1;
					if (topStyle.type == 8) {
						lineWidth = 3;
					}

					buffer.append("   border:");
					buffer.append(lineWidth);
					buffer.append("pt ");

					if (topStyle.type == 3) {
						buffer.append("dotted ");
					} else if (topStyle.type == 4 || topStyle.type == 5) {
						buffer.append("dashed ");
					} else {
						buffer.append("solid ");
					}
					buffer.append(AIFunction.getRGBString(topStyle.lineColor));
					buffer.append(";\r\n");
				} else {
					if (topStyle.type != 0) {
						lineWidth = topStyle.width + 1;
						if (topStyle.type == 8) {
							lineWidth = 3;
						}
						buffer.append("   border-top:");
						buffer.append(lineWidth);
						buffer.append("pt ");

						if (topStyle.type == 3) {
							buffer.append("dotted ");
						} else if (topStyle.type == 4 || topStyle.type == 5) {
							buffer.append("dashed ");
						} else {
							buffer.append("solid ");
						}
						buffer.append(AIFunction.getRGBString(topStyle.lineColor));
						buffer.append(";\r\n");
					}
					if (rightStyle.type != 0) {
						lineWidth = rightStyle.width + 1;
						if (rightStyle.type == 8) {
							lineWidth = 3;
						}
						buffer.append("   border-right:");
						buffer.append(lineWidth);
						buffer.append("pt ");

						if (rightStyle.type == 3) {
							buffer.append("dotted ");
						} else if (rightStyle.type == 4 || rightStyle.type == 5) {
							buffer.append("dashed ");
						} else {
							buffer.append("solid ");
						}
						buffer.append(AIFunction.getRGBString(rightStyle.lineColor));
						buffer.append(";\r\n");
					}

					if (bottomStyle.type != 0) {
						lineWidth = bottomStyle.width + 1;
						if (bottomStyle.type == 8) {
							lineWidth = 3;
						}
						buffer.append("   border-bottom:");
						buffer.append(lineWidth);
						buffer.append("pt ");

						if (bottomStyle.type == 3) {
							buffer.append("dotted ");
						} else if (bottomStyle.type == 4 || bottomStyle.type == 5) {
							buffer.append("dashed ");
						} else {
							buffer.append("solid ");
						}
						buffer.append(AIFunction.getRGBString(bottomStyle.lineColor));
						buffer.append(";\r\n");
					}

					if (leftStyle.type != 0) {
						lineWidth = leftStyle.width + 1;
						if (leftStyle.type == 8) {
							lineWidth = 3;
						}
						buffer.append("   border-left:");
						buffer.append(lineWidth);
						buffer.append("pt ");

						if (leftStyle.type == 3) {
							buffer.append("dotted ");
						} else if (leftStyle.type == 4 || leftStyle.type == 5) {
							buffer.append("dashed ");
						} else {
							buffer.append("solid ");
						}
						buffer.append(AIFunction.getRGBString(leftStyle.lineColor));
						buffer.append(";\r\n");
					}
				}
			} else {
				// Box styles use their single border on all four sides.
				if (boxStyle.type != 0) {
					lineWidth = boxStyle.width + 1;
					if (boxStyle.type == 8) {
						lineWidth = 3;
					}
					buffer.append("   border:");
					buffer.append(lineWidth);
					buffer.append("pt ");

					if (boxStyle.type == 3) {
						buffer.append("dotted ");
					} else if (boxStyle.type == 4 || boxStyle.type == 5) {
						buffer.append("dashed ");
					} else {
						buffer.append("solid ");
					}
					buffer.append(AIFunction.getRGBString(boxStyle.lineColor));
					buffer.append(";\r\n");
				}
			}
			buffer.append("}\r\n");
		}
		buffer.append("</style>\r\n");
		writer.print(buffer.toString());
		buffer.setLength(0);
	}

	/**
	 * Formats the current time with the given pattern; in SimpleDateFormat, hh is the 12-hour hour
	 * field.
	 */
	private static String formatDate(String format) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(cal.getTime());
	}

	/**
	 * Builds an image file name from a random int and the current time; an int of -12345 gives
	 * image-12345-<yyMMddhhmmssSSS>.jpg, because the minus sign stays in the name.
	 */
	private String newImageName() {
		Random r = new Random();
		int seed = r.nextInt();

		StringBuilder url = new StringBuilder();
		url.append("image").append(String.format("%d", seed));
		url.append("-").append(formatDate("yyMMddhhmmssSSS"));
		url.append(".jpg");
		return url.toString();
	}

	/**
	 * Prefixes every message with AItoHtml and logs it at error level.
	 */
	private void logError(Object msg) {
		logger.error("AItoHtml " + msg);
	}

	/**
	 * Escapes text for a quoted JavaScript literal inside a script element and returns null for
	 * null. Backslashes are doubled first so the backslashes added by later replacements are not
	 * doubled again, and < becomes \x3c so a closing script tag in the text does not end the
	 * element.
	 */
	private static String escapeJsString(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	/**
	 * Escapes text for HTML content or double-quoted attributes and returns null for null; & is
	 * replaced first so the entities added afterwards are not escaped a second time.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
