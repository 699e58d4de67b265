/*
 * Builds the HTML page of a grid report viewer and streams it to a JSP writer as it goes. The
 * constructor reads request parameters that set the embedding, menu bar and full-width flags.
 * render then writes the head, a loading overlay, the optional menu bar, and for every table on
 * every page a container div plus script blocks with grid metadata, cell styles, filter options
 * and row data, which a client-side loader binds on window load. Every writer method clears and
 * reuses the single htmlBuffer, so each one prints its contents before the next block starts. A
 * property picks the footer: one variant stores request parameters in a server-side property file
 * and embeds an encrypted key to it, the other embeds encrypted parameter strings directly.
 */
package com.valtator.manager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspWriter;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * AIXTab 뷰어 HTML 작성
 */
public final class XTabHtmlWriter {
	private static final Pattern NEW_LINE = Pattern.compile("\\r\\n|\\r|\\n");

	/**
	 * Stays true unless the embedXtab parameter is exactly "true"; it adds class 'top' to the
	 * report divs and centres the menu bar instead of giving it a 3px margin.
	 */
	private boolean standalone = true;
	/**
	 * Starts equal to standalone and can be forced either way by xtabMenubar; writeHeader also
	 * adds the bar's 57px height to staticHeight when it is set.
	 */
	private boolean menubarVisible;
	/**
	 * Set only by xtabFullWidth="true"; it makes writeHeader declare the client variable
	 * useFullWidth.
	 */
	private boolean fullWidth;
	/**
	 * One buffer shared by all writer methods, starting at 2048 chars; each block begins with
	 * setLength(0), so its text must be printed before another method resets it.
	 */
	private StringBuilder htmlBuffer = new StringBuilder(2*1024);
	/**
	 * Page height and width come from the first rendered page only and are reused for every later
	 * page div and in the footer's page-size parameters.
	 */
	private int paperHeight;
	private int paperWidth;
	private JspWriter writer;
	/**
	 * Numbers the viewer divs xtab1, xtab2 and so on across all pages, so the script variables of
	 * each table (config_, css_, _meta) stay distinct within one document.
	 */
	private int xtabCounter = 1;
	private List<AIPage> pages;
	private AIStyleInfo styleInfo;
	private AIreqres requestInfo;
	private Logger logger;
	/**
	 * Set in render when the upper-cased browser string is MSIE7 or MSIE8. It switches the
	 * doctype, hides root by visibility instead of display, writes font sizes in px, turns off
	 * filters and the theme stylesheet, and loads the bridge scripts.
	 */
	private boolean legacyIE;
	
	// 각 Table 출력 시점 설정값
	private boolean hasFilters;
	/**
	 * Rebuilt for each filtered table, one slot per grid column, true where the filter type is
	 * NUMBER; appendCell reads it to decide whether to emit a raw value.
	 */
	private boolean[] numericColumns;
	
	// 컬럼 필터 재생성 방지 플래그
	private boolean stringFilterAdded;	// 문자열 타입
	/**
	 * Both dialog flags persist across tables and pages, so each filter dialog div, with its fixed
	 * element ids, is written at most once per document.
	 */
	private boolean numberFilterAdded;	// 숫자 타입
	
	// 보고서 내 최초 스크립트 로드 플래그
	private boolean scriptLoaded;
	
	/**
	 * AIXTab 뷰어 작성용 생성자
	 *
	 * @param pages 전체 보고서 데이터
	 * @param aiSyleInfo 스타일
	 * @param bandInfo Band 명세
	 * @param requestInfo 요청정보
	 */
	public XTabHtmlWriter(List<AIPage> pages, AIStyleInfo aiSyleInfo, AIBandInfo bandInfo, AIreqres requestInfo) {
		// styleInfo is kept by reference and may be changed just below when trim_ellipsis asks for
		// it.
		this.pages = pages;
		this.styleInfo = aiSyleInfo;
		this.requestInfo = requestInfo;
		this.logger = requestInfo.getLogger();
		
		// Only the exact value "false" turns off the style info's enabled flag; any other value
		// leaves it unchanged.
		String trim_ellipsis = requestInfo.getParam("trim_ellipsis");
		if (trim_ellipsis.equals("false")) {
			styleInfo.enabled = false;
		}
		// AIXTab에서 Embed 구분
		String e = requestInfo.getParameterB("embedXtab");
		// Only the exact string "true" marks the viewer as embedded; any other value, null
		// included, keeps it standalone.
		if ("true".equals(e)) {
			standalone = false;
		}
		// By default the menu bar shows on a standalone page and hides in an embedded one, before
		// the explicit override below.
		menubarVisible = standalone;
				
		// 메뉴바 표시 설정
		String menubar = requestInfo.getParameter("xtabMenubar");
		// A value other than "true" or "false" keeps the default chosen from standalone.
		if (menubar != null) {
			if ("true".equals(menubar)) {
				menubarVisible = true;
			} else if ("false".equals(menubar)) {
				menubarVisible = false;
			}
		}

		// 전폭 사용
		if ("true".equals(requestInfo.getParameter("xtabFullWidth"))) {
			// Only the exact value "true" enables full width.
			this.fullWidth = true;
		}
	}

	@SneakyThrows
	public final void render(JspWriter writer) {
		this.writer = writer;
		
		//뷰어 로컬화 설정
		String language;
		// Uses only the first entry of Accept-Language, so "en-US,en;q=0.9" gives "en-US"; a
		// missing header gives "ko-KR". Only the exact "ko-KR" selects the Korean alert text.
		if(requestInfo.getRequest().getHeader("Accept-Language") != null){
			language = requestInfo.getRequest().getHeader("Accept-Language").split(",")[0];
		} else {
			language = "ko-KR";
		}	
		
		// The spreadJS property gates the whole viewer: any value other than "true", null
		// included, produces a page holding only an alert and no report.
		String value_spread = AIScriptManager.aiProps.getProperties("spreadJS");
		
		if (!"true".equals(value_spread)) {
			// legacyIE is still false at this point, so this short page always gets the plain
			// HTML5 header.
			writeHeader();
			this.writer.print("<body>\r\n");
			this.writer.print("<script language=\"javascript\">\r\n");
			if(language.equals("ko-KR")){
				this.writer.print("alert('권한이 없어 실행할 수 없습니다.')\r\n");
			} else {
				this.writer.print("alert('Can not run because it is not authorized.')\r\n");
			}
			this.writer.print("</script>\r\n");
			this.writer.print("</body>\r\n");
			this.writer.print("</html>\r\n");
		} else {

		// Only the exact upper-cased strings MSIE7 and MSIE8 count as legacy; other IE versions
		// take the modern path.
		String browser = requestInfo.getBrowser().toUpperCase();

		if (browser.equals("MSIE7") || browser.equals("MSIE8")) {
			legacyIE = true;
		}
		
		// The header is written after legacyIE is set, because its doctype, stylesheets and
		// scripts depend on it.
		writeHeader();
		this.writer.print("<body style='font-size:10px;'>\n");
		// Each block is flushed so the browser receives the head and the loading image while later
		// tables are still being built.
		this.writer.flush();
		
		// Resource URLs in the body are built from the install path plus "common/".
		String resPrefix = AIScriptManager.aiURL.getInstallPath() + "common/";
		
		// 로딩 이미지 표시
		htmlBuffer.setLength(0);
		htmlBuffer.append("<div id='loading' style='position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000;'>\n");
		htmlBuffer.append("<img src='").append(resPrefix).append("images/loadingbar2.gif' alt='보고서 Loading중'>\n");
		htmlBuffer.append("</div><!-- end of loading -->\n");
		// excel loading 이미지
		htmlBuffer.append("<div id='loading3' style='position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;'>\n");
		htmlBuffer.append("<img src='").append(resPrefix).append("images/loadingbar3.gif' alt='excel 변환중'>\n");
		htmlBuffer.append("</div><!-- end of loading -->\n");

		//Chart Area
		htmlBuffer.append("<div id='chartContainer' style='display:none;'><table><tr><td colspan='2'><div style='border:2px solid #BDB76B; margin:5px 0 10px 0; line-height:30px;'><input name='chartType' type='radio' value='1' tabindex='-1'>Line<input name='chartType' type='radio' value='2' tabindex='-1'>Bar<input name='chartType' type='radio' value='3' tabindex='-1'>Pie<div style='display:inline-block; margin-left:30px;'><a id='switchDir' href='#' onclick='redrawChart(true);' tabindex='-1' style='text-decoration:none; color:#337ab7;'>행과 열 바꾸기</a></div></div></td></tr><tr><td><canvas id='chartCanvas' style='width:300px;'></canvas></td><td><div id='legendPanel' style='width:130px; max-height:250px; overflow-y:auto; margin-left:10px;'></div></td></tr></table></div>\n");
		
		//root
		if (legacyIE) {
			// Legacy IE hides root with visibility; the footer's inline script later makes it
			// visible. Other browsers use display:none, which the header's xtabBinded function
			// switches to block.
			htmlBuffer.append("<div id='root' style='visibility:hidden;'>\n");
		} else {
			htmlBuffer.append("<div id='root' style='display:none;'>\n");
		}
		
		// The root div stays open here and is closed by whichever footer runs.
		this.writer.print(htmlBuffer.toString());
		this.writer.flush();

		// 메뉴바
		if (menubarVisible) {
			// The menu bar sits inside root, so it stays hidden together with the report until
			// binding finishes.
			writeMenuBar();
		}

		// Report div 시작
		htmlBuffer.setLength(0);
		// The report and subreport divs opened here are closed by the footer, after all pages.
		htmlBuffer.append("<div id='report'");
		if (standalone) {
			htmlBuffer.append(" class='top'");
		}
		htmlBuffer.append(">\n");
		htmlBuffer.append("<div id='subreport'");
		if (standalone) {
			htmlBuffer.append(" class='top'");
		}
		htmlBuffer.append(">\n");
		writer.print(htmlBuffer.toString());
		writer.flush();

		int paperCnt = pages.size();
		// Pages are rendered in list order. On any failure the message is logged, resources are
		// released and the same exception is rethrown, so no footer is written.
		for(int i=0; i<paperCnt; i++) {
			AIPage paper = pages.get(i);
			try {
				renderPage(paper);
			} catch(Exception e) {
				logError(e.getMessage());
				releaseResources();
				throw e;
			}
		}

		// AES128 설정에 따라 footer 작성 방식 선택
		String aes128Parameter = AIScriptManager.aiProps.getProperties("AES128parameter");
		// Only the exact value "true" picks the encrypted-parameter footer; otherwise the
		// property-file footer runs.
		if("true".equals(aes128Parameter)){
			writeFooterDirectPrint();
		} else {
			writeFooterWithPropFile();
		}
		
		writer.flush();

		// Runs after the footer, which still needs styleInfo-free data only (paper size and
		// request info).
		releaseResources();
		} 
	}

	/**
	 * Drops the page list and style info after rendering; a later render or renderPage on this
	 * instance would find them null.
	 */
	private void releaseResources() {
		this.pages = null;
		this.styleInfo = null;
	}

	/**
	 * Writes one page div and, for every table on it, a container div, the dialogs and scripts for
	 * filters, a config object, a context-menu CSS rule, a meta object and one script statement
	 * per row. The client loader later binds them by the generated viewer name.
	 */
	@SneakyThrows
	private void renderPage(AIPage paper) {
		// Paper info is looked up in the style info through the page's paper reference.
		AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(paper.getPaperInfo());
		// A width of 0 means unset, so only the first page fixes the size; every page div then
		// uses that same width.
		if(this.paperWidth == 0) {
			this.paperHeight = (int)paperInfo.getHeight(AIPaperInfo.MM_POINT, true);
			this.paperWidth = (int)paperInfo.getWidth(AIPaperInfo.MM_POINT, true);
		}
		// Page div id is "aip" plus the page number, with the width converted from points to
		// pixels.
		this.writer.print("<div id='aip");
		this.writer.print(paper.getPageNum());
		this.writer.print("' style='width:");
		this.writer.print(toPixels(this.paperWidth));
		this.writer.print("px;'>\n");
		this.writer.flush();
		//
		String name;
		List<?> drawObjects;
		List<?> cells;
		List<Integer> colEdges;
		List<Integer> rowEdges;
		CrossTable2 mt;
		int frozenRows, frozenCols;
		int rowFields, colFields;

		ListIterator<AITable> iter = paper.getTableIterator();
		while(iter.hasNext()) {
			AITable table = iter.next();
			// These locals, plus hasFilters and numericColumns, are reset for each table so
			// settings from a filtered cross table cannot leak into the next one.
			mt = null;
			frozenRows = frozenCols = 0;
			// 필터 옵션에 쓰는 행 필드 수 (값 헤더 제외)
			int rowFieldCount = 0;
			
			int hdPos = -1;
			this.hasFilters = false;

			int[] filterIndexes = null;
			String[] filterTypes = null;
			SortedMap<Integer, String> filterTypeMap = null;
			SortedMap<Integer, String[]> sumTextMap = null;
			String[][] filterSumTexts = null;
			this.numericColumns = null;

			boolean merged = false;

			// 데이터(Table or CrossTable2)별 정보 확인
			if(table instanceof CrossTable2) {
				mt = (CrossTable2)table;
				merged = true;

				drawObjects = mt.drawObjects;
				cells = mt.cells;
				colEdges = mt.xBounds;
				rowEdges = mt.yBounds;
				name = mt.title;
				
				// 컬럼 필터 Dialog에 표시될 데이터
				filterTypeMap = mt.getFilteringFields();
				sumTextMap = mt.getFilteringValues();
				
				// rowFieldCount keeps the field count from before the value-header increment,
				// since the filter options want row fields only.
				rowFields = mt.rowFields.size();
				colFields = mt.colFields.size();
				rowFieldCount = rowFields;
				
				// A visible value header adds one header line on the row side when its position is
				// 0, otherwise on the column side. Example: 2 row fields, 1 column field, header
				// at position 0 gives frozenCols 3, frozenRows 1, valueHDPos 0 and filter
				// rowFields 2.
				if (mt.valueHeaderVisible == 1) {
					if (mt.valueHeaderPosition == 0) rowFields++;
					else colFields++;
					hdPos = mt.valueHeaderPosition;
				}
				// Column fields fill the top header rows and row fields fill the left header
				// columns, so they give the frozen row and column counts respectively.
				frozenRows = colFields;
				frozenCols = rowFields;
				
				// Filters are turned on only when the cross table returns a filtering-field map
				// and the browser is not legacy IE.
				if (filterTypeMap != null && !this.legacyIE) {
					this.hasFilters = true;
				}
			} else {
				AITableGrid rt = (AITableGrid)table;

				drawObjects = rt.drawObjects;
				cells = rt.cells;
				colEdges = rt.columnEdges;
				rowEdges = rt.rowEdges;
				name = rt.tableName;
			}

			// Edge lists hold one more boundary than there are cells: column edges [0,50,120] mean
			// 2 columns of widths 50 and 70.
			int colCount = colEdges.size()-1;
			int rowCount = rowEdges.size()-1;

			int left = table.getLeft();
			int top = table.getTop();

			if (hasFilters) {
				// The filter script is loaded once per document, before the first filtered table.
				if (!scriptLoaded) {
					this.writer.print("<script type='text/javascript' charset='utf-8' src='");
					this.writer.print(AIScriptManager.aiURL.getInstallPath());
					this.writer.print("common/js/xtabFunction.js'></script>\n");
					this.writer.flush();
					scriptLoaded = true;
				}
				
				// The three filter arrays are parallel, one slot per filter field. numericColumns
				// is indexed by the map keys, so those keys must be column indexes below colCount.
				int filterCnt = filterTypeMap.size();
				filterIndexes = new int[filterCnt];
				filterTypes = new String[filterCnt];
				filterSumTexts = new String[filterCnt][];
				this.numericColumns = new boolean[colCount];

				int x = 0;
				// The sorted map yields ascending column indexes, and x keeps indexes, types and
				// sum texts aligned at the same position.
				for (Map.Entry<Integer, String> entry : filterTypeMap.entrySet()) {
					filterIndexes[x] = (int) entry.getKey();
					filterTypes[x] = entry.getValue();
					
					// Each dialog kind is written once per document. Types other than STRING or
					// NUMBER get no dialog but still go into the arrays.
					if ("STRING".equals(filterTypes[x])) {
						if (!stringFilterAdded) {
							this.writer.print("<div id='filter-dialog-string' title='선택값이나 특정값으로 행 필터링' style='display:none;'>\n");
							this.writer.print("<form id='f-d-s-form'>\n");
							this.writer.print("<table style='width:300px;height:52px;'>\n");
							this.writer.print("  <col style='width:150px;'>\n");
							this.writer.print("  <col style='width:70px;'>\n");
							this.writer.print("  <col style='width:70px;'>\n");
							this.writer.print("  <tr style='height:25px;'>\n");
							this.writer.print("    <td><select id='rflist' onclick=\"onFDConditionClick(true, 'f-d-s-form', 'rflist', 'srchKey')\" style='width:140px;'></select></td>\n");
							this.writer.print("    <td><input type='radio' name='condition' value='1' autofocus onclick=\"onFDConditionClick(true, 'f-d-s-form', 'rflist', 'srchKey')\">선택행만</td>\n");
							this.writer.print("    <td><input type='radio' name='condition' value='2' onclick=\"onFDConditionClick(true, 'f-d-s-form', 'rflist', 'srchKey')\">제외하고</td>\n");
							this.writer.print("  </tr>\n");
							this.writer.print("  <tr style='height:25px;'>\n");
							this.writer.print("    <td><input type='text' id='srchKey' onclick=\"onFDConditionClick(false, 'f-d-s-form', 'rflist', 'srchKey')\" placeholder='특정값으로 필터링' style='width:136px;'></td>\n");
							this.writer.print("    <td><input type='radio' name='condition' value='3' onclick=\"onFDConditionClick(false, 'f-d-s-form', 'rflist', 'srchKey')\">포함행만</td>\n");
							this.writer.print("    <td><input type='radio' name='condition' value='4' onclick=\"onFDConditionClick(false, 'f-d-s-form', 'rflist', 'srchKey')\">없는행만</td>\n");
							this.writer.print("  </tr>\n");
							this.writer.print("</table>\n");
							this.writer.print("</form>\n");
							this.writer.print("</div>\n");
							this.writer.flush();

							stringFilterAdded = true;
						}
					} else if ("NUMBER".equals(filterTypes[x])) {
						// Marking the column makes appendCell emit raw values for its cells, which
						// the numeric comparison filter needs.
						this.numericColumns[filterIndexes[x]] = true;
						if (!numberFilterAdded) {
							this.writer.print("<div id='filter-dialog-number' title='선택값이나 비교값으로 행 필터링' style='display:none;'>\n");
							this.writer.print("<form id='f-d-n-form'>\n");
							this.writer.print("<table style='width:300px;height:52px;'>\n");
							this.writer.print("  <col style='width:150px;'>\n");
							this.writer.print("  <col style='width:70px;'>\n");
							this.writer.print("  <col style='width:70px;'>\n");
							this.writer.print("  <tr style='height:25px;'>\n");
							this.writer.print("    <td><select id='rflist-n' onclick=\"onFDConditionClick(true, 'f-d-n-form', 'rflist-n', 'srchKey-n')\" style='width:140px;'></select></td>\n");
							this.writer.print("    <td><input type='radio' name='condition' value='1' autofocus onclick=\"onFDConditionClick(true, 'f-d-n-form', 'rflist-n', 'srchKey-n')\">선택값만</td>\n");
							this.writer.print("    <td><input type='radio' name='condition' value='2' onclick=\"onFDConditionClick(true, 'f-d-n-form', 'rflist-n', 'srchKey-n')\">다른값만</td>\n");
							this.writer.print("  </tr>\n");
							this.writer.print("  <tr style='height:25px;'>\n");
							this.writer.print("    <td><input type='text' id='srchKey-n' onclick=\"onFDConditionClick(false, 'f-d-n-form', 'rflist-n', 'srchKey-n')\" placeholder='비교값으로 필터링' style='width:136px;'></td>\n");
							this.writer.print("    <td><input type='radio' name='condition' value='3' onclick=\"onFDConditionClick(false, 'f-d-n-form', 'rflist-n', 'srchKey-n')\">큰값만</td>\n");
							this.writer.print("    <td><input type='radio' name='condition' value='4' onclick=\"onFDConditionClick(false, 'f-d-n-form', 'rflist-n', 'srchKey-n')\">작은값만</td>\n");
							this.writer.print("  </tr>\n");
							this.writer.print("</table>\n");
							this.writer.print("</form>\n");
							this.writer.print("</div>\n");
							this.writer.flush();

							numberFilterAdded = true;
						}
					}
					// A column without an entry in the sum-text map gets an empty array, so the
					// sumTexts output always has one list per filter.
					filterSumTexts[x] = sumTextMap.get(filterIndexes[x]);
					// 합계 텍스트가 없으면 빈 배열 사용
					if (filterSumTexts[x] == null) {
						filterSumTexts[x] = new String[0];
					}
					x++;
				}
			}

			// Container 처리
			int margin = 3;
			// Without an owner style, the container uses a 3px margin and the fixed border colour.
			String cssColor = "#cc00ff";
			if (styleInfo.owner != null) {
				margin = styleInfo.owner.margin;
				cssColor = styleInfo.owner.borderColor;
			}
			htmlBuffer.setLength(0);
			// The container div stays open until the end of this table's scripts.
			htmlBuffer.append("<div class='xtcontainer' style='margin:").append(margin).append("px; ");
			htmlBuffer.append("border-color:").append(cssColor).append(";'>\n");
			this.writer.print(htmlBuffer.toString());
			
			// Grid width is the page width in pixels minus both margins and 3 more pixels.
			// Example: width 595 gives 793px, and with margin 3 that is 793 - 6 - 3 = 784px.
			int gridWidth = toPixels(this.paperWidth) - (margin << 1) - 3;
			String gridWidthPx = gridWidth + "px";
			// Post-increment, so the first table is xtab1 and the counter then moves to 2.
			String viewerDiv = "xtab" + xtabCounter++;

			this.writer.print("<div id='"+viewerDiv+"'");
			this.writer.print(" style=\"width:"+gridWidthPx+";\"");
			this.writer.print("></div>\n");
			this.writer.print("<script type='text/javascript'>\n");
			// The config object is filled only for cross tables with a non-empty grid line colour;
			// in every other case it is written as an empty object, leaving the client defaults in
			// place.
			this.writer.print("    var config_"+viewerDiv+" = {\n");
			
			// 기본설정과 다를 경우에만 옵션 적용
			if (merged && mt.gridLineColor.length() > 0) {
				htmlBuffer.setLength(0);
				htmlBuffer.append("        selectionBorderColor:'").append(mt.selectionBorderColor);
				htmlBuffer.append("',\n        selectionBackColor:'").append(mt.selectionBackColor);
				htmlBuffer.append("',\n        gridLineColor:'").append(mt.gridLineColor);
				htmlBuffer.append("',\n        frozenLineColor:'").append(mt.frozenLineColor).append("'");
				
				// The header-visibility keys are written only when a header is hidden; true is the
				// client default.
				if (!mt.rowHeaderVisible) htmlBuffer.append(",\n        rowHeaderVisible:false");
				if (!mt.columnHeaderVisible) htmlBuffer.append(",\n        columnHeaderVisible:false");
				htmlBuffer.append('\n');
				this.writer.print(htmlBuffer.toString());
			}
			
			this.writer.print("    };\n");
			
			// Context-menu font defaults to a fixed face at 11pt unless an owner style supplies
			// both.
			String ctxMenuFont = "돋움";
			String ctxMenuFontSize = "11pt";
			if (styleInfo.owner != null) {
				ctxMenuFont = styleInfo.owner.contextFontName;
				ctxMenuFontSize = styleInfo.owner.contextFontSize;
			}

			// ContextMenu 스타일 추가
			this.writer.print("    var css_"+viewerDiv+" = \"");
			// The CSS class name derives from the viewer name, for example ".xtab1-context-menu",
			// so each table's menu can be styled on its own.
			String contextMenu = "."+viewerDiv+"-context-menu {font-family:'"+ctxMenuFont+"',Verdana,Arial,Helvetica,sans-serif;font-size:"+ctxMenuFontSize+";}";
			this.writer.print(contextMenu+"\";\n");
			this.writer.print("    appendStyleElement(css_"+viewerDiv+");\n");

			this.writer.print("</script>\n");
			this.writer.flush();
			
			htmlBuffer.setLength(0);
			htmlBuffer.append("<script type='text/javascript'>\n");
			htmlBuffer.append("    var ").append(viewerDiv).append("_meta = {\n");
			// encVersion is a fixed value the client reads together with the meta data.
			htmlBuffer.append("        encVersion: 100,\n");
			htmlBuffer.append("        rows: ").append(rowCount).append(", cols: ").append(colCount).append(",\n");
			htmlBuffer.append("        frozenRows: "+frozenRows+", frozenCols: "+frozenCols+",\n");
			// valueHDPos appears only when a value header is visible (hdPos differs from -1).
			if (hdPos != -1) {
				htmlBuffer.append("        valueHDPos: "+hdPos+",\n");
			}
			
			// 컬럼 너비
			htmlBuffer.append("        colWidths: [");
			// Each width is the gap between neighbouring edges, converted to pixels: edges 0 and
			// 72 give 96.
			for(int x = 0; x < colCount; x++) {
				if (x > 0) htmlBuffer.append(',');
				// 각 셀셋의 앞 범위값 사용
				int colWidth = (int)colEdges.get(x+1) - (int)colEdges.get(x);
				htmlBuffer.append(toPixels(colWidth));
			}
			htmlBuffer.append("],\n");
			
			// 필요한 CellStyle만 미리 작성
			htmlBuffer.append("        cellStyles: [");
			appendCellStyles();
			htmlBuffer.append(']');
			
			// 필터 정보 작성
			if (hasFilters) {						
				// filterOpt carries rowFields, then the indexes, types and sumTexts lists, matched
				// by position.
				htmlBuffer.append(",\n        filterOpt: {");
				htmlBuffer.append("rowFields:").append(rowFieldCount);
				
				htmlBuffer.append(",indexes:[");
				for (int x = 0; x < filterIndexes.length; x++) {
					if (x > 0) htmlBuffer.append(',');
					htmlBuffer.append(filterIndexes[x]);
				}
				htmlBuffer.append("],types:[");
				for (int x = 0; x < filterTypes.length; x++) {
					if (x > 0) htmlBuffer.append(',');
					htmlBuffer.append("'").append(filterTypes[x]).append("'");
				}
				htmlBuffer.append("],sumTexts:[");
				for (int x = 0; x < filterSumTexts.length; x++) {
					if (x > 0) htmlBuffer.append(',');
					htmlBuffer.append('[');
					for (int y = 0; y < filterSumTexts[x].length; y++) {
						if (y > 0) htmlBuffer.append(',');
						// String.valueOf turns a null entry into "null". Backslashes are escaped
						// before quotes so the backslash added for a quote is not doubled: it's
						// becomes it\'s.
						String sumText = String.valueOf(filterSumTexts[x][y]).replace("\\", "\\\\").replace("'", "\\'");
						htmlBuffer.append("'").append(sumText).append("'");
					}
					htmlBuffer.append(']');
				}
				htmlBuffer.append("]}");
			}
			
			htmlBuffer.append("\n    };\n");

			// xz is the global placeholder declared in the header; each row below is assigned to
			// it in its own statement.
			htmlBuffer.append("    xz = new Array("+rowCount+");\n");
			
			this.writer.print(htmlBuffer.toString());
			this.writer.flush();
			
			// Every row is built and flushed on its own, so the buffer holds only one row at a
			// time even for large grids.
			for(int y = 0; y < rowCount; y++) {
				htmlBuffer.setLength(0);
				
				@SuppressWarnings("unchecked")
				List<AICellObj> row = (List<AICellObj>)cells.get(y);
				htmlBuffer.append("xz[").append(y).append("] = [");
				boolean first = true;
				for(int x = 0; x < colCount; x++) {
					AICellObj cell = row.get(x);
					// Null cells are left out entirely, so a row's array can be shorter than
					// colCount; each cell object therefore names its own position in i.
					if (cell == null) continue;
					if (!first) htmlBuffer.append(',');
					
					htmlBuffer.append('{');
					// 첫번째 셀에서만 행 높이 출력
					if (first) {
						// 각 로우셋의 앞 범위값 사용
						int rowHeight = (int)rowEdges.get(y+1) - (int)rowEdges.get(y);
						htmlBuffer.append("rh:").append(toPixels(rowHeight)).append(',');
						first = false;
					}
					appendCell(cell, y, x);
					htmlBuffer.append('}');
				}
				htmlBuffer.append("];\n");
				this.writer.print(htmlBuffer.toString());
				this.writer.flush();
			}
			// 미사용 변수 삭제
			this.writer.print("    window."+viewerDiv+" = xz;\n    xz = null;\n"+
			"    $(window).load(function() {\n"+
			"        aiXtabLoader.createBinder('"+viewerDiv+"', "+viewerDiv+"_meta, window."+viewerDiv+", config_"+viewerDiv+");\n"+
			"        syncHDViewImage(config_"+viewerDiv+");\n"+
			"        config_"+viewerDiv+" = "+viewerDiv+"_meta = null;\n"+
			"    });\n");
			// This closes the script that moved the rows to window.<viewer>, cleared xz, and
			// queued a window-load handler. That handler passes meta, rows and config to the
			// binder, syncs the header images, then nulls config and meta.
			this.writer.print("</script>\n");
			this.writer.print("</div><!-- end of aiTable -->\n");
			this.writer.flush();
			top = table.getBottom();
		}
		// Closes the page div opened at the top of this method.
		writer.print("</div><!-- end of page-div -->\n");
		writer.flush();
	}

	/**
	 * Writes the members of one cell object, without its braces. i is 'row,col', with row and
	 * column span added when either exceeds 1: a cell at 2,3 spanning 2 rows gives i:'2,3,2,1'. s
	 * is the style index. When the style's show flag is false the method stops there, so hidden
	 * cells carry no text, value or link.
	 */
	private void appendCell(AICellObj obj, int row, int col) {
		htmlBuffer.append("i:'");
		htmlBuffer.append(row).append(',').append(col);
		if (obj.rowSpan > 1 || obj.colSpan > 1) {
			htmlBuffer.append(',').append(obj.rowSpan).append(',').append(obj.colSpan);
		}
		htmlBuffer.append("'");
		htmlBuffer.append(",s:").append(obj.style);
		AIObjectStyle os = styleInfo.getObjectStyle(obj.style);
		if(!os.show) {
			return;
		}

		// 텍스트 타입
		if (obj.getText().length() > 0) {
			// The text is rebuilt from the paragraph runs rather than taken whole, so line breaks
			// follow the paragraph layout from the style info.
			htmlBuffer.append(",t:'");

			List<TextParagraph> textList = obj.getTextLineInfo(this.styleInfo);
			if(textList != null && !textList.isEmpty()) {
				for(int x = 0, xLimit = textList.size(); x < xLimit; x++) {
					TextParagraph textElement = textList.get(x);
					for(int i = 0, iLimit = textElement.getRunCount(); i < iLimit; i++) {
						TextRun element = textElement.getRun(i);
						String text = element.getText();

						//text에 \ 또는 '가 포함되어 있을 때 처리
						text = text.replace("\\", "\\\\").replace("'", "\\'");

						htmlBuffer.append(text);
					}
					if(textElement.wrapped) {
						// 개행 추가
						htmlBuffer.append("\\n");
					}
				}
			}
			htmlBuffer.append("'");
		}
		
		// 필요한 셀만 원본값 지정
		if (hasFilters && numericColumns[col] && obj.value != null) {
			if (obj.value instanceof String) {
				htmlBuffer.append(",v:'S'");	// 문자형 가정
			} else {
				htmlBuffer.append(",v:").append(obj.value.toString());
			}
		}

		//하이퍼링크 정보 작성
		if(os.link != 0){
			AILinkInfo linkInfo = styleInfo.getLinkInfo(os.link);
			String url = linkInfo.url;
			if (!url.equals("")) {
				htmlBuffer.append(",lk:[");
				htmlBuffer.append(linkInfo.type).append(',');
				if("new".equals(linkInfo.target)) {
					htmlBuffer.append("0,'");
				} else {
					htmlBuffer.append("1,'");
				}
				
				//title에 \ 또는 '가 포함되어 있을 때 처리
				String title = linkInfo.title.replace("\\", "\\\\").replace("'", "\\'");
				htmlBuffer.append(title).append("','");
				
				htmlBuffer.append(url.replace("\\", "\\\\").replace("'", "\\'")).append("']");
			}
		}
	}

	// 행 데이터별 스타일 시작은 1
	private void appendCellStyles() {
		// The first style from the iterator is written as {} so that array positions match style
		// numbers. Styles with a type other than 0 also come out as {}.
		boolean first = true;
		Iterator<AIObjectStyle> csiter = styleInfo.getObjectStyleIterator();
		while(csiter.hasNext()) {
			AIObjectStyle os = csiter.next();
			
			if (first) {
				first = false;
				htmlBuffer.append("{}");
				continue;
			}
			htmlBuffer.append(',');
			htmlBuffer.append('{');
			if(os.type == 0) {
				AICharShape cs = styleInfo.getCharShape(os.charShape);
				AIParaShape ps = styleInfo.getParaShape(os.paraShape);

				// ft is a CSS font shorthand such as "italic bold 10pt 'Face'". Legacy IE gets
				// pixels instead, so 10pt becomes 13px (10*96/72 = 13.33, rounded).
				htmlBuffer.append("ft: \"");

				// italic, bold
				if(cs.italic) {
					htmlBuffer.append("italic ");
				}
				if(cs.bold) {
					htmlBuffer.append("bold ");
				}

				//font size
				if (legacyIE) {
					htmlBuffer.append(toPixels(cs.height)).append("px '");
				} else {
					htmlBuffer.append(cs.height).append("pt '");
				}
				
				// font name
				htmlBuffer.append(styleInfo.getFontFace(cs.fontface)).append("'\"");

				// 기본값과 다를 경우에만 작성
				if (cs.fontColor != 0) {
					// A font colour of 0 is left out and the client default applies.
					htmlBuffer.append(", fc: '").append(AIFunction.getRGBString(cs.fontColor)).append("'");
				}
				
				// aln: 수평정렬, 수직정렬
				htmlBuffer.append(", aln: [");
				// Horizontal alignment comes from the paragraph shape and vertical alignment from
				// the object style.
				htmlBuffer.append(ps.align).append(',').append(os.vertAlign);
				htmlBuffer.append(']');

				// 여백 데이터 있으면 생성
				if (ps.leftMargin != 0 || ps.rightMargin != 0) {
					// Padding is written only when the left or right paragraph margin is non-zero.
					htmlBuffer.append(", pd: [");
					htmlBuffer.append(ps.leftMargin).append(',').append(ps.rightMargin);
					htmlBuffer.append(']');
				}

				// 셀 배경색 설정
				if (os.fillColor != -1) {
					// A fill colour of -1 means no background, so bc is left out.
					htmlBuffer.append(", bc: '").append(AIFunction.getRGBString(os.fillColor)).append("'");
				}
				
				// The border order top, right, bottom, left matches the CSS box order the client
				// expects.
				AIBorderShape[] bdr = new AIBorderShape[4];
				bdr[0] = styleInfo.getBorderShape(os.topBorder);
				bdr[1] = styleInfo.getBorderShape(os.rightBorder);
				bdr[2] = styleInfo.getBorderShape(os.bottomBorder);
				bdr[3] = styleInfo.getBorderShape(os.leftBorder);
				
				htmlBuffer.append(", bdr: [");
				for (int x = 0; x < bdr.length; x++) {
					AIBorderShape border = bdr[x];
					if (x > 0) htmlBuffer.append(',');
					
					// type 1에 설정값 까지 기본값인 경우
					if (border.type == 1 && (border.width == 0 || border.width == 1) && border.lineColor == 0) {
						// A type-1 border of width 0 or 1 in colour 0 is written as [] to keep the
						// output short. Any other border is [type,width,'colour'], with '' for
						// colour 0; type 2, width 1, colour 0 gives [2,1,''].
						htmlBuffer.append("[]");
					} else {
						htmlBuffer.append('[');
						htmlBuffer.append(border.type).append(',');
						htmlBuffer.append(border.width).append(',');
						if (border.lineColor == 0) {
							// 검은색일 경우 미작성
							htmlBuffer.append("''");
						} else {
							htmlBuffer.append("'").append(AIFunction.getRGBString(border.lineColor)).append("'");
						}
						htmlBuffer.append(']');
					}
				}
				htmlBuffer.append(']');
			}
			htmlBuffer.append('}');
		}
	}

	/**
	 * Writes everything from the doctype to </head>: client variables, the xtabBinded callback,
	 * and the stylesheets and scripts, chosen by legacyIE, menubarVisible, fullWidth and the owner
	 * style.
	 */
	@SneakyThrows
	private void writeHeader() {
		htmlBuffer.setLength(0);
		
		// Legacy IE는 HTML 4.01 Strict DOCTYPE 사용
		if (legacyIE) {
			htmlBuffer.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n");
		} else {
			htmlBuffer.append("<!DOCTYPE html>\n");
		}
		htmlBuffer.append("<html>\n<head>\n");
		htmlBuffer.append("<meta http-equiv='X-UA-Compatible' content='IE=edge'>\n");
		htmlBuffer.append("<title>AIReport::보고서뷰어</title>\n");
		
		String resPrefix = AIScriptManager.aiURL.getInstallPath();

		// 문서의 상대위치 계산
		int margin = 3;
		if (styleInfo.owner != null) {
			margin = styleInfo.owner.margin;
		}
		// staticHeight is 2 plus both margins, plus the 57px menu bar when shown. Margin 3 with a
		// menu bar gives 2 + 6 + 57 = 65.
		int staticHeight = 2 + (margin << 1);
		if (menubarVisible) staticHeight += 57;

		String fullWidthScript = "";
		if (fullWidth) {
			fullWidthScript = "    var useFullWidth = true;\n";
		}

		htmlBuffer.append("<script type='text/javascript'>\n");
		htmlBuffer.append("    var installPath = '").append(resPrefix).append("';\n");
		htmlBuffer.append("    var staticHeight = ").append(staticHeight).append(";\n");
		htmlBuffer.append(fullWidthScript);
		// xz is declared here so the row scripts in renderPage can assign to it.
		htmlBuffer.append("    var xz = null;\n");

		// The client language code is fixed and does not follow Accept-Language.
		htmlBuffer.append("    var langScCd = 'ko';\n\n");

		// xtabBinded hides the loading image and shows root. The legacy IE path does the same
		// inline in the footer.
		htmlBuffer.append("    function xtabBinded() {\n");
		htmlBuffer.append("        document.getElementById('loading').style.display = 'none';\n");
		htmlBuffer.append("        document.getElementById('root').style.display = 'block';\n");
		htmlBuffer.append("    }\n");
		htmlBuffer.append("</script>\n");


		String commonPath = resPrefix + "common/";
		htmlBuffer.append("<link type='text/css' rel='stylesheet' charset='utf-8' href='").append(commonPath).append("css/AIXTab.css'>\n");
		
		//JQuery, JQuery-ui 부분
		htmlBuffer.append("<script type='text/javascript' src='").append(commonPath).append("js/jquery-1.9.1.min.js'></script>\n");
		htmlBuffer.append("<link type='text/css' rel='stylesheet' href='").append(commonPath).append("css/jquery-ui-1.10.4.min.css'>\n");
		htmlBuffer.append("<script type='text/javascript' src='").append(commonPath).append("js/jquery-ui-1.10.4.min.js'></script>\n");

		// Legacy IE 미지원
		if (!legacyIE) {
			// The theme stylesheet is skipped for legacy IE; otherwise the owner's theme name
			// replaces the default folder.
			String theme = "arctic";
			if (styleInfo.owner != null) {
				theme = styleInfo.owner.wijmoTheme;
			}
			htmlBuffer.append("<link type='text/css' rel='stylesheet' href='").append(commonPath).append("SpreadJS/css/").append(theme).append("/jquery-wijmo.css'>\n");
		}

		htmlBuffer.append("<link type='text/css' rel='stylesheet' href='").append(commonPath).append("SpreadJS/css/jquery.wijmo.wijspread.3.20143.14.css'>\n");
		htmlBuffer.append("<script type='text/javascript' src='").append(commonPath).append("SpreadJS/scripts/jquery.wijmo.wijspread.3.20143.14.min.js'></script>\n");
		
		if (legacyIE) {
			// The bridge scripts load only for legacy IE.
			htmlBuffer.append("<script type='text/javascript' src='").append(commonPath).append("SpreadJS/scripts/silverlightLoader.js'></script>\n");
			htmlBuffer.append("<script type='text/javascript' src='").append(commonPath).append("SpreadJS/scripts/ssbridge.js'></script>\n");
		}
		
		htmlBuffer.append("<script type='text/javascript' charset='utf-8' src='").append(commonPath).append("js/xtabBinder.js'></script>\n");
		htmlBuffer.append("<script type='text/javascript' charset='utf-8' src='").append(commonPath).append("js/xtabLoader.js'></script>\n");
		htmlBuffer.append("<link type='text/css' rel='stylesheet' href='").append(commonPath).append("contextMenu/jquery.contextMenu.css'>\n");
		htmlBuffer.append("<script type='text/javascript' src='").append(commonPath).append("contextMenu/jquery.contextMenu.js'></script>\n");
		//Chart.js 사용
		htmlBuffer.append("<script type='text/javascript' src='").append(commonPath).append("js/chartjs-1.0.2.min.js'></script>\n");
		htmlBuffer.append("<script type='text/javascript' src='").append(commonPath).append("js/xtabChart.js'></script>\n");
		htmlBuffer.append("<script type='text/javascript' src='").append(commonPath).append("js/jquery.cookie.js'></script>\n");

		htmlBuffer.append("<script type='text/javascript' charset='utf-8' src='").append(commonPath).append("js/xtabMenu.js'></script>\n");
		htmlBuffer.append("</head>\n");

		this.writer.print(htmlBuffer.toString());
		this.writer.flush();
	}

	/**
	 * Builds a fixed 797x57 menu bar whose absolutely positioned image buttons call the client
	 * functions for header toggles, zoom, print and Excel. Its margin is auto when standalone and
	 * 3px when embedded.
	 */
	@SneakyThrows
	private void writeMenuBar() {
		htmlBuffer.setLength(0);

		String resPrefix = AIScriptManager.aiURL.getInstallPath() + "common/images/KO/";

		String margin = "auto";
		if (!standalone) margin = "3px";
		htmlBuffer.append("<div id='menubar' style='width:797px; height:57px; margin:0 ").append(margin).append(";'>\n");
		htmlBuffer.append("<div id='menuWrap' style='position:absolute; overflow:hidden;'>\n");

		htmlBuffer.append("<ul>\n");
		htmlBuffer.append("<li><input type='image' id='rowHD' src='").append(resPrefix).append("rowHdHide.png");
		htmlBuffer.append("' style='position:absolute;left:35px;top:16px;' onclick='rowHdViewClicked()' title='행헤더 보이기/숨기기'></li>\n");
		htmlBuffer.append("<li><input type='image' id='colHD' src='").append(resPrefix).append("colHdHide.png");
		htmlBuffer.append("' style='position:absolute;left:152px;top:16px;' onclick='colHdViewClicked()' title='열헤더 보이기/숨기기'></li>\n");
		htmlBuffer.append("</ul>\n");

		htmlBuffer.append("<ul>\n");
		htmlBuffer.append("<li><input type='image' id='zoomOut' src='").append(resPrefix).append("zoomout.png");
		htmlBuffer.append("' style='position:absolute;left:325px;top:16px;' onclick='zoomClicked(1)' title='축소하기'></li>\n");
		htmlBuffer.append("<li><select id='vSize' style='position:absolute;left:395px;top:16px;' onchange='zoomClicked(0)'>");
		// The zoom list runs from 50 to 150 in steps of 10, 11 options in all, with 100
		// preselected.
		for (int x = 50; x <= 150; x += 10) {
			htmlBuffer.append("<option value='").append(x).append("'");
			if (x == 100) {
				htmlBuffer.append(" selected");
			}
			htmlBuffer.append('>').append(x).append("%</option>");
		}
		htmlBuffer.append("</select></li>\n");
		htmlBuffer.append("<li><input type='image' id='zoomIn' src='").append(resPrefix).append("zoomin.png");
		htmlBuffer.append("' style='position:absolute;left:468px;top:16px;' onclick='zoomClicked(2)' title='확대하기'></li>\n");
		htmlBuffer.append("</ul>\n");

		htmlBuffer.append("<ul>\n");
		htmlBuffer.append("<li><input type='image' id='print' src='").append(resPrefix).append("print.png");
		htmlBuffer.append("' style='position:absolute;left:600px;top:16px;' onclick='PDFPrint()' title='인쇄하기'></li>\n");
		htmlBuffer.append("<li><input type='image' id='excelConvert' src='").append(resPrefix).append("excel.png");
		htmlBuffer.append("' style='position:absolute;left:675px;top:16px;' onclick='ExcelConvert()' title='엑셀로 저장'></li>\n");
		htmlBuffer.append("</ul>\n");

		htmlBuffer.append("<img src='").append(resPrefix).append("bar_xt.png"); // 메뉴바 배경 이미지
		htmlBuffer.append("' width='797' height='57'>\n");
		htmlBuffer.append("</div>"); // menuWrap 끝
		htmlBuffer.append("</div><!-- end of menubar -->\n");

		this.writer.print(htmlBuffer.toString());
		this.writer.flush();
	}

	/*
	 * 서버에 prop 파일을 생성하여 보고서를 호출하는 footer 작성 (AES128parameter 미사용 시)
	 * 요청 parameter를 prop 파일에 기록한다.
	 */
	@SuppressWarnings("unchecked")
	@SneakyThrows
	private void writeFooterWithPropFile() {
		// The closing tags and scripts are buffered and printed only after the property file has
		// been stored; any Throwable is rethrown unchecked, and then nothing from this footer is
		// printed.
		String filePath = "";
		htmlBuffer.setLength(0);

		htmlBuffer.append("</div><!-- end of subreport -->\n");
		htmlBuffer.append("</div><!-- end of report -->\n");
		htmlBuffer.append("</div><!-- end of root -->\n");

		// Legacy IE
		if (legacyIE) {
			htmlBuffer.append("<script type='text/javascript'>\n");
			htmlBuffer.append("    document.getElementById('loading').style.display = 'none';\n");
			htmlBuffer.append("    document.getElementById('root').style.visibility = 'visible';\n");
			htmlBuffer.append("</script>\n");
		}

		htmlBuffer.append("<form name='dataUpload' method='POST'>\n");
		htmlBuffer.append("<input type='hidden' name='data'>\n");
		htmlBuffer.append("</form>\n");
		htmlBuffer.append("<div id=\"pdfdiv\" align=\"center\" style=\"position:absolute;left:1pt;top:1pt;\">");
		htmlBuffer.append("</div>\n");


		try {
			// The file sits in the PDF path directory and is named "prop", a signed random int,
			// "-", a 15-digit timestamp and ".prop". A random value of 42 gives "prop42-" followed
			// by the stamp.
			String uriPath = AIScriptManager.aiURL.getPdfPath();

			Random rnd = new SecureRandom();
			int rand = rnd.nextInt();
			String randValue = String.format("%d", rand);
			String prefix = "prop" + randValue + "-";
			String datePattern = "yyMMddhhmmssSSS";

			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
			String dimestamp = sdf.format(cal.getTime());
			String propPath = prefix + dimestamp + ".prop";

			filePath = uriPath + propPath;
			File f = new File(filePath);
			FileOutputStream os = null;
			FileInputStream in = null;

			// prop collects the entries that prop.store later writes into the file.
			Properties prop = new Properties();
			try {
			try {
				if (!f.exists()) {
					f.createNewFile();
				}
				in = new FileInputStream(f);
				os = new FileOutputStream(f);
				prop.load(new BufferedInputStream(in));
			} catch (IOException e) {
				logger.error("2010 " + e);
				throw new Exception(e);
			} finally {
				if (in != null) {
					in.close();
				}
				if (os != null) {
					in.close();
				}
			}
			in.close();
			in.close();

			StringBuffer sb = new StringBuffer();

			// Property로 저장하는 Parameter설정
			if (requestInfo.getParameterDecoder() == null) {
				Map<String, String[]> parameterMap = requestInfo.getRequest().getParameterMap();
				Set<String> set = parameterMap.keySet();
				for (String key : set) {
					String[] strs = parameterMap.get(key);

					if (!key.equals("reportMode")) {
						sb.append("&");
						sb.append(key);
						sb.append("=");

						// 리스트 정보를 문자열로 삽입
						for (int i = 0; i < strs.length; i++) {
							sb.append(requestInfo.toKorB(strs[i]));
							if (i != strs.length - 1)
								sb.append(",");
						}

						if (strs[0] == null) {
							logError("#2011 " + key + " value is null");
							continue;
						}

						prop.setProperty("param_" + key, strs[0]);
					}
				}
				prop.setProperty("HttpParameterDecoder", "false");
			} else {
				Enumeration<String> parameterNames = requestInfo.getParameterNames();
				while (parameterNames.hasMoreElements()) {
					String key = parameterNames.nextElement();
					String keyValue = requestInfo.getParameterB(key);

					if (!key.equals("reportMode")) {
						sb.append("&");
						sb.append(key);
						sb.append("=");
						sb.append(keyValue);
						sb.append(",");
						prop.setProperty("param_" + key, keyValue);
					}
				}
				prop.setProperty("HttpParameterDecoder", "true");
			}

			// 크기 파라미터 명시적 설정
			String pageWidth = requestInfo.getParameterB("AIpageWidth");
			// The page size from the first page is written only when the request's own value is
			// empty, so explicit request sizes carry over as ordinary params.
			if (pageWidth.equals("")) {
				prop.setProperty("param_AIpageWidth", String.format("%s", paperWidth));
			}

			String pageHeight = requestInfo.getParameterB("AIpageHeight");
			if (pageHeight.equals("")) {
				prop.setProperty("param_AIpageHeight", String.format("%s", paperHeight));
			}

			// prop파일에 기록되어 있는 URL 정보로 Report Server를 호출한다.
			prop.setProperty("url", requestInfo.getURL2() + requestInfo.getRequest().getRequestURI());

			// Without a decoder, the configured parameterTranferMethod is used: null means GET,
			// and anything other than GET in any case means POST. With a decoder, the request's
			// HTTP method is upper-cased, and null falls back to GET.
			String parameterTranferMethod = "";
			if (requestInfo.getParameterDecoder() == null) {
				if (AIScriptManager.aiProps.getProperties("parameterTranferMethod") == null) {
					parameterTranferMethod = "GET";
					prop.setProperty("parameterTranferMethod", parameterTranferMethod);
				} else {
					parameterTranferMethod = AIScriptManager.aiProps.getProperties("parameterTranferMethod").toUpperCase();
					if (!parameterTranferMethod.toUpperCase().equals("GET"))
						parameterTranferMethod = "POST";
					parameterTranferMethod = parameterTranferMethod.toUpperCase();
					prop.setProperty("parameterTranferMethod", parameterTranferMethod);
				}
			} else {
				if ((parameterTranferMethod = requestInfo.getRequest().getMethod()) == null) {
					parameterTranferMethod = "GET";
				}
				parameterTranferMethod = parameterTranferMethod.toUpperCase();
				prop.setProperty("parameterTranferMethod", parameterTranferMethod);
			}

			// Charset defaults to utf-8 when the property is not configured.
			if (AIScriptManager.aiProps.getProperties("charSetEncoding") == null) {
				prop.setProperty("charSetEncoding", "utf-8");
			} else {
				prop.setProperty("charSetEncoding", AIScriptManager.aiProps.getProperties("charSetEncoding"));
			}

			// The properties are written to the file through os.
			prop.store(os, "");
			in.close();
			os.close();

			htmlBuffer.append("<script type=\"text/javascript\">\n");
			htmlBuffer.append(String.format("var AES128parameter = false;\r\n"));
			htmlBuffer.append(String.format("var windowPrint = %b;\r\n", requestInfo.windowPrint));

			//보고서뷰어 PDF Print 메소드		
			htmlBuffer.append("function PDFPrint(){\n");
			// The file path, encrypted, becomes the key. PDFPrint calls ajaxPdfPrintNew with the
			// print call tag plus "?nameTag=", or "&nameTag=" when the tag already has a query,
			// then the tag, the method, the PDF parameters and the page width and height.
			String propKey = AICipherAES128.encrypt(filePath);		
			String printCallTag = AIScriptManager.aiURL.getPrintCallTag();

			String pdfParams = String.format("reportMode=PDF&key=%s&reportFlag=pdfserversave", propKey);
			htmlBuffer.append("ajaxPdfPrintNew").append("(");
			htmlBuffer.append("'").append(AIScriptManager.aiURL.getPrintCallTag());

			if(AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1){
				htmlBuffer.append("&nameTag=");
			} else {
				htmlBuffer.append("?nameTag=");
			}
			htmlBuffer.append("'").append(",");		
			htmlBuffer.append("'").append(printCallTag).append("'").append(",");
			htmlBuffer.append("'").append(parameterTranferMethod).append("'").append(",");
			htmlBuffer.append("'").append(pdfParams).append("'");
			htmlBuffer.append(",");		

			htmlBuffer.append(paperWidth).append(",").append(paperHeight);		
			htmlBuffer.append(");");

			htmlBuffer.append("\n}");


			// ExcelConvert Method
			htmlBuffer.append("function ExcelConvert(){\r\n");
			// The key is URL-encoded into a JSON-like object, and ExcelConvert sends it to the
			// base URL plus the print call tag using the chosen method.
			String aiCipher = String.format("{ \"reportMode\":\"EXCEL\", \"key\":\"%s\" }", URLEncoder.encode(propKey, "UTF-8"));
			htmlBuffer.append(String.format("var callParameter = %s   ;\r\n", aiCipher));
			htmlBuffer.append(String.format("callRequestUrl('%s', callParameter, '%s');", requestInfo.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), parameterTranferMethod));
			htmlBuffer.append("\n}");
			htmlBuffer.append("</script>\n");

			// The client script is loaded after the function definitions and before the body
			// closes.
			final String jsFile = "aireport_xtab.js";
			htmlBuffer.append("<script type=\"text/javascript\" src=\"");
			htmlBuffer.append(AIScriptManager.aiURL.getInstallPath()).append("common/js/")
			.append(jsFile).append("\"></script>\n");

			htmlBuffer.append("</body>\n");
			htmlBuffer.append("</html>\n");
			} finally {
				if (os != null) {
					os.close();
				}
			}
		} catch (Throwable t) {
			// rethrow passes checked throwables on unchanged, without wrapping them.
			throw rethrow(t);
		}
		this.writer.print(htmlBuffer.toString());
		this.writer.flush();
	}

	/*
	 * AES128로 암호화한 파라미터로 보고서를 호출하는 footer 작성
	 */
	@SneakyThrows
	private void writeFooterDirectPrint() {
		// Writes the same closing markup, then embeds three encrypted parameter strings for window
		// print, PDF and Excel instead of a file key; no file is written.
		htmlBuffer.setLength(0);
		
		htmlBuffer.append("</div><!-- end of subreport -->\n");
		htmlBuffer.append("</div><!-- end of report -->\n");
		htmlBuffer.append("</div><!-- end of root -->\n");
		
		// Legacy IE
		if (legacyIE) {
			htmlBuffer.append("<script type='text/javascript'>\n");
			htmlBuffer.append("    document.getElementById('loading').style.display = 'none';\n");
			htmlBuffer.append("    document.getElementById('root').style.visibility = 'visible';\n");
			htmlBuffer.append("</script>\n");
		}
		
		htmlBuffer.append("<form name='dataUpload' method='POST'>\n");
		htmlBuffer.append("<input type='hidden' name='data'>\n");
		htmlBuffer.append("</form>\n");
		htmlBuffer.append("<div id=\"pdfdiv\" align=\"center\" style=\"position:absolute;left:1pt;top:1pt;\">");
		htmlBuffer.append("</div>\n");		

		//보고서뷰어 PDF Print 메소드
		htmlBuffer.append("<script type=\"text/javascript\">\n");
		htmlBuffer.append(String.format("var AES128parameter = true;\r\n"));
		htmlBuffer.append(String.format("var windowPrint = %b;\r\n", requestInfo.windowPrint));

		String addParam = "";
		String reportParamsValue = "";

		// reportParams를 제외한 파라미터를 모음
		if(requestInfo.getParameterDecoder() != null){
			Iterator<String> parameterNames = requestInfo.getParameterDecoder().getParameterNames();
			StringBuilder addParamBuilder = new StringBuilder();
			while(parameterNames.hasNext()){
				String paramName = parameterNames.next();
				if(!paramName.equals("reportMode")){
					if(paramName.equals("reportParams"))
						reportParamsValue = requestInfo.getParameter(paramName);
					else addParamBuilder.append(String.format("%s=%s&", paramName, requestInfo.getParameter(paramName)));
				}
			}
			addParam = addParamBuilder.toString();		
		}	

		//리포트 파라미터는 따로 설정
		String reportParams = "";

		if(!reportParamsValue.equals("")){
			reportParams = "reportParams="+reportParamsValue;
		}

		//WINDOWPRINT
		String cipherKey = addParam + "reportMode=WINDOWPRINT&" + reportParams;			
		String encValue = AICipherAES128.encrypt(cipherKey);
		String wprint = String.format("{ \"AICipher\":\"%s\" }", encValue);
		htmlBuffer.append(String.format("var printParameter = %s;\r\n", wprint));	
		
		//PDF
		String aiPrint = String.format("AIpageWidth=%s&AIpageHeight=%s&", paperWidth, paperHeight);
		htmlBuffer.append("function PDFPrint(){\r\n");
		String pdfReportParams;
		if(reportParamsValue.equals("")){
			pdfReportParams = "reportParams=init_mode:print_dialog";
		}else{
			pdfReportParams = "reportParams="+ reportParamsValue + ",init_mode:print_dialog";
		}
		cipherKey = addParam + "reportMode=PDF&" + aiPrint + pdfReportParams;
		encValue = AICipherAES128.encrypt(cipherKey);
		String aiCipher = String.format("{ \"AICipher\":\"%s\" }", encValue);
		htmlBuffer.append(String.format("var callParameter = %s   ;\r\n", aiCipher));

		htmlBuffer.append("directPrint").append("(");
		htmlBuffer.append("callParameter");
		htmlBuffer.append(");");
		htmlBuffer.append("\r\n}");
		
		// ExcelConvert Method
		htmlBuffer.append("function ExcelConvert(){\r\n");
		// Excel reuses addParam and reportParams and always posts to the current request URL.
		cipherKey = addParam + "reportMode=EXCEL&" + reportParams;
		encValue = AICipherAES128.encrypt(cipherKey);
		aiCipher = String.format("{ \"AICipher\":\"%s\" }", encValue);
		htmlBuffer.append(String.format("var callParameter = %s   ;\r\n", aiCipher));
		htmlBuffer.append(String.format("callRequestUrl('%s', callParameter, '%s');", requestInfo.getRequest().getRequestURL(), "POST"));
		htmlBuffer.append("\r\n}");
		
		htmlBuffer.append("</script>\n");

		final String jsFile = "aireport_xtab.js";
		htmlBuffer.append("<script type=\"text/javascript\" src=\"");
		htmlBuffer.append(AIScriptManager.aiURL.getInstallPath()).append("common/js/")
		.append(jsFile).append("\"></script>\n");
		htmlBuffer.append("</body>\n");
		htmlBuffer.append("</html>\n");

		this.writer.print(htmlBuffer.toString());
		this.writer.flush();
	}

	/**
	 * Converts points to CSS pixels at 96/72 and rounds: 72 gives 96, 10 gives 13, 0 gives 0.
	 */
	private static int toPixels(float points) {
		return Math.round(points * 96.0F / 72.0F);
	}
	
	/**
	 * Adds a fixed prefix so these entries can be picked out in the shared request logger.
	 */
	private void logError(Object o) {
		logger.error(new StringBuilder("AItoXTab ").append(o).toString());
	}

	// 검사 예외를 선언 없이 다시 던짐
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable leaves as it is; the
		// RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
