package com.valtator.manager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

public final class AIHtmlWriter {

	public AIHtmlWriter(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo,
			AIreqres request, ArrayList<String> headScripts,
			ArrayList<String> headStyles) {
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		logger = request.getLogger();
		this.headScripts = headScripts;
		this.headStyles = headStyles;
		this.printUrl = null;
		Boolean.valueOf(true);
		this.pageWidth = 0;
		this.pageHeight = 0;
		new HashMap<>();
		
		//made for text trim ellipsis(...)
		if(this.request.getParam("trim_ellipsis").equals("false")) {
			this.styleInfo.enabled = false;
		}
	}

	public AIHtmlWriter(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo,
			AIreqres request, ArrayList<String> headScripts,
			ArrayList<String> headStyles, String printUrl) {
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		this.logger = request.getLogger();
		this.headScripts = headScripts;
		this.headStyles = headStyles;
		this.printUrl = printUrl;
		Boolean.valueOf(false);
		pageWidth = 0;
		pageHeight = 0;
		new HashMap<>();
		
		//made for text trim ellipsis(...)
		if(this.request.getParam("trim_ellipsis").equals("false")) {
			this.styleInfo.enabled = false;
		}
	}

	public final void render(JspWriter out) {
		compatIE8Mode = request.isCompatibleIE8Mode();
		ie9Mode = request.isCompatibleIE9Mode();
		// Page size is computed once, from paper info 1, and reused by later calls to render on
		// this writer.
		if (pageWidth == 0) {
			AIPaperInfo pInfo = styleInfo.getPaperInfo(scriptManager
					.getPaperInfo(1));
			// points to pixels (96 dpi / 72 pt per inch)
			pageHeight = (int) Math.round((pInfo.getHeight(1, true)) * 96.0
					/ 72.0);
			// Points become pixels by x * 96 / 72, so a 595 pt width gives round(793.33) = 793 px.
			pageWidth = (int) Math.round((pInfo.getWidth(1, true)) * 96.0
					/ 72.0);
		}

		this.out = out;

		String browser = request.getBrowser().toUpperCase();
		// In IE9 mode the flag is cleared; otherwise only MSIE5 to MSIE8 set it, and other
		// browsers keep the current value.
		if (ie9Mode) {
			initialized = false;
		} else {
			if (browser.indexOf("MSIE") != -1) {
				if (browser.equals("MSIE5") || browser.equals("MSIE6")
						|| browser.equals("MSIE7") || browser.equals("MSIE8")) {
					initialized = true;
				}
			}
		}

		// Only the first Accept-Language entry is used, so "en-US,en;q=0.9" gives "en-US"; with no
		// header it falls back to "ko-KR".
		if (request.getRequest().getHeader("Accept-Language") != null) {
			String[] str = request.getRequest().getHeader("Accept-Language")
					.split(",");
			language = str[0];
		} else {
			language = "ko-KR";
		}

		String langScCd = request.getParameter("AIReportLangScCd");

		if (langScCd == null) {
			langScCd = (String) request.getRequest()
					.getAttribute("AIReportLangScCd");
		}

		// AIReportLangScCd, as a parameter or else as a request attribute, overrides the header
		// language.
		if (langScCd != null) {
			language = langScCd;
		}

		// The "ko" match ignores case; the "zh" match below needs exact case.
		if (language.toLowerCase().equals("ko-kr")) {
			language = "ko";
		}

		if (language.equals("zh-CN") || language.equals("zh-TW")
				|| language.equals("zh-HK")) {
			language = "zh";
		}

		html = new StringBuilder();

		writeHeader();

		AIScriptManager.aiProps.getProperties("converterServerIp");

		// With simplemode "true", no menu or toolbar is written; the header and report divs are
		// still written.
		if (!request.getParam("simplemode").equals("true")) {
			String menu = request.getParameter("menu");
			if (menu == null)
				menu = "";

			if (menu.equals("old")) {
				writeViewerBody();
			} else {
				if (browser.equals("MSIE6") || browser.equals("MSIE7")
						|| browser.equals("MSIE8")
						|| browser.indexOf("ANDROID") != -1) {
					if (ie9Mode) {
						boolean bToolBarOut = true;
						if (bToolBarOut) {
							writeToolbar();
						} else {
							writeViewerBody();
						}
					} else {
						writeViewerBody();
					}
				} else {
					boolean bToolBarOut = true;
					if (bToolBarOut) {
						writeToolbar();
					} else {
						writeViewerHtml();
					}
				}
			}
		}

		out.print("<div id=\"report\" name=\"report\" >\r\n");
		out.print(String.format(
				"<div id=\"subreport\" pageWidth=\"%s\" pageHeight=\"%s\">\r\n",
				pageWidth, pageHeight));

		// Page numbers start at 1, so index i maps to page i + 1.
		int pageSize = scriptManager.getPageSize();
		for (int i = 0; i < pageSize; i++) {
			AIPage page = scriptManager.getPage(i + 1);

			// Tables are built here only for store type 0 and only when the page has objects.
			if (scriptManager.getReportStoreType() == 0) {
				if (!page.objects.isEmpty()) {
					page.CreateTable(styleInfo, bandInfo, pageSize, true);
				}
			}

			renderPage(page);

			// 현재 page에 대한 table, object의 점용범위를 해제한다.
			page.close();
		}

		out.print("</div>\r\n");
		out.print("</div><!--End of Report div-->\r\n");

		writeViewerHtml();
	}

	private void renderPage(AIPage page) {
		try {
			this.page = page;

			AIPaperInfo pInfo = styleInfo.getPaperInfo(page.getPaperInfo());
			int padding_bottom;
			int startY = 0;
			try {
				int tableNum = page.getTable().size();

				// The bottom padding is the page height minus the last table's bottom, so 842 and
				// 700 give 142. With no tables it is the height plus 10.
				if (tableNum != 0) {
					AITable table = (AITable) page.getTable().get(tableNum - 1);
					padding_bottom = (int) pInfo.getHeight(1, true)
							- table.getBottom();
				} else {
					padding_bottom = (int) pInfo.getHeight(1, true) + 10;
				}
			} catch (Exception e) {
				logError("#1001 " + e);
				throw (new Exception(e));
			}
			int pageNum = page.getPageNum();
			out.print("<div ");
			out.print("id=\"");
			out.print(String.format("p%d", pageNum));
			out.print("\"");
			// Both showMenubar branches print the same markup. Simplemode drops padding-bottom
			// only on page 1; later pages always get it.
			if (pageNum == 1) {
				if (request.getParam("showMenubar").equals("false")) {
					if (!request.getParam("simplemode").equals("true")) {
						out.print(" style=\"position:relative;margin-top:20pt;width:");
					} else {
						out.print(" style=\"position:relative;margin-top:0pt;width:");
					}
					out.print(pInfo.getWidth(1, true));
					if (!request.getParam("simplemode").equals("true")) {
						out.print("pt;padding-bottom:");
						out.print(padding_bottom);
					}
					out.print("pt\">\r\n");
				} else {
					if (!request.getParam("simplemode").equals("true")) {
						out.print(" style=\"position:relative;margin-top:20pt;width:");
					} else {
						out.print(" style=\"position:relative;margin-top:0pt;width:");
					}
					out.print(pInfo.getWidth(1, true));
					if (!request.getParam("simplemode").equals("true")) {
						out.print("pt;padding-bottom:");
						out.print(padding_bottom);
					}
					out.print("pt\">\r\n");
				}
			} else {
				if (!request.getParam("simplemode").equals("true")) {
					out.print(" style=\"position:relative;margin-top:20pt;width:");
				} else {
					out.print(" style=\"position:relative;margin-top:0pt;width:");
				}
				out.print(pInfo.getWidth(1, true));
				out.print("pt;padding-bottom:");
				out.print(padding_bottom);
				out.print("pt\">\r\n");
			}

			// Each table receives the previous table's bottom, and 0 for the first table.
			int last = 0;
			ListIterator i = page.getTableIterator();
			while (i.hasNext()) {
				AITable table = (AITable) i.next();
				renderTable(last, table);
				last = table.getBottom();
			}

			out.print("</div><!--End of Page div-->\r\n");
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	private AIBandInfo bandInfo;
	private JspWriter out = null;
	private boolean initialized = false;
	private StringBuilder html;
	private AIreqres request;
	private Logger logger;
	private ArrayList<String> headScripts = null;
	private ArrayList<String> headStyles = null;
	private String printUrl = null;
	private int pageHeight = 0;
	private int pageWidth = 0;
	private boolean compatIE8Mode = false;
	private boolean ie9Mode = false;
	private String language;
	private AIPage page;
}
