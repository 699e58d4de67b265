/*
 * Renders a report's tables as one HTML page that the browser turns into SpreadJS grids.
 * writeReport streams the document head, the loading and chart placeholders, an optional menu bar
 * and every page through writePage, which emits per-table JavaScript objects (config, meta with
 * column widths and cellStyles, and arrays of row cells) for the client loader. One shared
 * StringBuilder buffer is cleared, filled and flushed to the JspWriter in turn, so the output goes
 * out in pieces, in document order. A server property picks the closing part: writeAesScripts puts
 * encrypted print and Excel parameters into the page, while writePrintScripts first stores the
 * request parameters in a properties file and passes its encrypted path. writeReport nulls pages
 * and styleInfo at its end, so an instance serves one response.
 */
package com.valtator.manager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.SortedMap;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

/**
 * Writes the tables of a report as an HTML page driven by SpreadJS scripts.
 */
public final class XTabPageWriter {

  private static final Pattern NEW_LINES = Pattern.compile("\\r\\n|\\r|\\n");

  /**
   * True if methods compatible with only IE7 and IE8 are used.
   */
  private boolean isLegacyIE;
  /**
   * True if this page is top level(not embedded).
   */
  private boolean topLevel = true;
  /**
   * Whether the menu bar (header toggles, zoom, print and Excel buttons) is written. It defaults
   * to topLevel, and the xtabMenubar parameter can override it.
   */
  private boolean menubarVisible;
  /**
   * When set, the head script defines useFullWidth = true for the client scripts to read.
   */
  private boolean fullWidth;

  /**
   * The buffer used to handle response data.
   */
  private StringBuilder buffer = new StringBuilder(2048);

  /**
   * The height of the report.
   */
  private int pageHeight;

  /**
   * The width of the report.
   */
  private int pageWidth;

  /**
   * The counter will be used to identify the containers of xtab.
   */
  private int xtabCounter = 1;

  /**
   * The pages of the report.
   */
  private List<AIPage> pages;

  /**
   * The style list used to make style strings for HTML elements.
   */
  private AIStyleInfo styleInfo;

  /**
   * The object of request and response paramenters.
   */
  private AIreqres request;

  /**
   * The logger object to log messages to the log file.
   */
  private Logger logger;

  /**
   * The stream object to write the buffer to servlet output stream.
   */
  private JspWriter out;

  /**
   * Field filtering info. for current table (not page).
   */
  private boolean hasFilters;
  /**
   * One flag per grid column, set for NUMBER filter fields, so that writeCell adds the raw value
   * (v) only in those columns. It is null whenever the current table has no filters.
   */
  private boolean[] numericColumns;
  /**
   * These page-wide flags ensure each filter dialog and the xtabFunction.js include appear at most
   * once per response, however many filtered tables follow. Unlike hasFilters, they are never
   * reset between tables.
   */
  private boolean stringFilterEmitted;
  private boolean numberFilterEmitted;
  private boolean xtabScriptEmitted;

  /**
   * Constructor.
   * @param pages the pages of the report
   * @param styleInfo the style list used to make STYLE strings
   * @param bandInfo the info. about the current bands and rows
   * @param request the paramenters of HTTP.
   */
  public XTabPageWriter(List<AIPage> pages, AIStyleInfo styleInfo,
      AIBandInfo bandInfo, AIreqres request) {

    // Only references are kept here. writeReport reads them later, and releasePages drops them
    // when writing ends.
    this.pages = pages;
    this.styleInfo = styleInfo;
    this.request = request;
    this.logger = request.getLogger();

    // trim_ellipsis=false turns off the enabled flag of the AIStyleInfo object passed in. Because
    // only the reference is stored, the caller's object is changed too.
    if (request.getParam("trim_ellipsis").equals("false")) {
      this.styleInfo.enabled = false;
    }

    // An embedded grid (embedXtab=true) is not top level. That also hides the menu bar by default
    // and leaves the 'top' class off the report and subreport divs.
    String s = request.getParameterB("embedXtab");
    if ("true".equals(s)) this.topLevel = false;
    this.menubarVisible = this.topLevel;
    // xtabMenubar overrides the default only when it is exactly "true" or "false"; any other value
    // keeps what topLevel gave.
    s = request.getParameter("xtabMenubar");
    if (s != null) {
      if ("true".equals(s)) this.menubarVisible = true;
      else if ("false".equals(s)) this.menubarVisible = false;
    }

    s = request.getParameter("xtabFullWidth");
    if ("true".equals(s)) this.fullWidth = true;
  }

  /**
   * Writes HTML response using supplied JspWriter.
   * @param out The stream object to write the buffer to servlet output stream.
   */
  public final void writeReport(JspWriter out) throws Exception {

    logDebug("started");

    this.out = out;

    // Only MSIE7 and MSIE8 (compared upper-cased) count as legacy. For them the page uses the HTML
    // 4.01 doctype, skips the theme stylesheet, loads the Silverlight loader scripts, disables
    // filters and writes font sizes in pixels.
    String s = this.request.getBrowser().toUpperCase();
    if (s.equals("MSIE7") || s.equals("MSIE8")) {
      this.isLegacyIE = true;
    }

    final String INDENT_1 = "    ";

    // The buffer is shared by every write step, so each chunk begins by clearing it; otherwise
    // earlier output would be sent again.
    this.buffer.setLength(0);
    if (this.isLegacyIE) {
      this.buffer.append(
        "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" ");
      this.buffer.append(
        "\"http://www.w3.org/TR/html4/strict.dtd\">\n");
    }
    else {
      this.buffer.append("<!DOCTYPE html>\n");
    }
    this.buffer.append("<html>\n<head>\n");
    this.buffer.append("<meta http-equiv='X-UA-Compatible' ");
    this.buffer.append("content='IE=edge'>\n");
    this.buffer.append("<title>AIReport::보고서뷰어</title>\n");

    String installPath = AIScriptManager.aiURL.getInstallPath();
    // staticHeight is the vertical space outside the grids, handed to the client script: two
    // margins plus 2, plus 57 when the menu bar shows. With the default gap of 3 and a menu bar
    // this is 3*2+2+57 = 65.
    int gap = 3;
    if (this.styleInfo.owner != null) gap = this.styleInfo.owner.margin;

    int staticHeight = (gap << 1) + 2;
    if (this.menubarVisible) staticHeight += 40+17;

    s = "";
    if (this.fullWidth) s = INDENT_1+"var useFullWidth = true;\n";

    // The head script declares the globals the grid scripts share (installPath, staticHeight, the
    // scratch array xz). It also defines xtabBinded, which hides the loading image and shows root
    // with display:block.
    this.buffer.append(
      "<script type='text/javascript'>\n").
      append(INDENT_1+"var installPath = '").append(installPath).append("';\n").
      append(INDENT_1+"var staticHeight = ").append(staticHeight).append(";\n").
      append(s).
      append(INDENT_1+"var xz = null;\n"+INDENT_1+"var langScCd = 'ko';\n\n" +
        INDENT_1+"function xtabBinded() {\n" +
        INDENT_1+INDENT_1+"document.getElementById('loading').style.display = 'none';\n" +
        INDENT_1+INDENT_1+"document.getElementById('root').style.display = 'block';\n" +
        INDENT_1+"}\n</script>\n");

    // jQuery is loaded before jQuery UI and the SpreadJS plugin, which extend it. All of these
    // come before the local xtab binder, loader, chart and menu scripts.
    String commonPath = installPath+"common/";
    this.buffer.append(
      "<link type='text/css' rel='stylesheet' charset='utf-8' href='").
      append(commonPath).append("css/AIXTab.css'>\n");
    this.buffer.append(
      "<script type='text/javascript' src='").
      append(commonPath).append("js/jquery-1.9.1.min.js'></script>\n");
    this.buffer.append(
      "<link type='text/css' rel='stylesheet' href='").
      append(commonPath).append("css/jquery-ui-1.10.4.min.css'>\n");
    this.buffer.append(
      "<script type='text/javascript' ").
      append("src='").
      append(commonPath).append("js/jquery-ui-1.10.4.min.js'></script>\n");
    // The Wijmo theme stylesheet is skipped for legacy IE. Otherwise it uses the owner's
    // wijmoTheme, or arctic when there is no owner.
    if (! this.isLegacyIE) {
      String theme = "arctic";
      if (this.styleInfo.owner != null) theme = this.styleInfo.owner.wijmoTheme;
      this.buffer.append(
        "<link type='text/css' rel='stylesheet' href='").
        append(commonPath).append("SpreadJS/css/").
        append(theme).append("/jquery-wijmo.css'>\n");
    }
    this.buffer.append(
      "<link type='text/css' rel='stylesheet' href='").
      append(commonPath).append("SpreadJS/css/jquery.wijmo.wijspread.3.20143.14.css'>\n");
    this.buffer.append(
      "<script type='text/javascript' ").
      append("src='").
      append(commonPath).append("SpreadJS/scripts/jquery.wijmo.wijspread.3.20143.14.min.js'></script>\n");
    if (this.isLegacyIE) {
      this.buffer.append(
        "<script type='text/javascript' ").
        append("src='").
        append(commonPath).append("SpreadJS/scripts/silverlightLoader.js'></script>\n");
      this.buffer.append(
        "<script type='text/javascript' ").
        append("src='").
        append(commonPath).append("SpreadJS/scripts/ssbridge.js'></script>\n");
    }
    this.buffer.append(
      "<script type='text/javascript' charset='utf-8' ").
      append("src='").
      append(commonPath).append("js/xtabBinder.js'></script>\n");
    this.buffer.append(
      "<script type='text/javascript' charset='utf-8' ").
      append("src='").
      append(commonPath).append("js/xtabLoader.js'></script>\n");

    this.buffer.append(
      "<link type='text/css' rel='stylesheet' href='").
      append(commonPath).append("contextMenu/jquery.contextMenu.css'>\n");
    this.buffer.append(
      "<script type='text/javascript' ").
      append("src='").
      append(commonPath).append("contextMenu/jquery.contextMenu.js'></script>\n");

    this.buffer.append(
      "<script type='text/javascript' ").
      append("src='").
      append(commonPath).append("js/chartjs-1.0.2.min.js'></script>\n");
    this.buffer.append(
      "<script type='text/javascript' ").
      append("src='").
      append(commonPath).append("js/xtabChart.js'></script>\n");

    this.buffer.append(
      "<script type='text/javascript' src='").
      append(commonPath).append("js/jquery.cookie.js'></script>\n");
    this.buffer.append(
      "<script type='text/javascript' charset='utf-8' ").
      append("src='").
      append(commonPath).append("js/xtabMenu.js'></script>\n");

    this.buffer.append("</head>\n");
    // The complete head is printed and flushed before any body markup is generated, so the client
    // receives it while pages are still being rendered.
    this.out.print(this.buffer.toString());
    this.out.flush();

    out.print("<body style='font-size:10px;'>\n");
    this.out.flush();

    commonPath = AIScriptManager.aiURL.getInstallPath()+"common/";

    this.buffer.setLength(0);
    // There are two fixed overlays centred on the window. 'loading' is visible from the start;
    // 'loading3' starts hidden and is left for client scripts to show.
    this.buffer.append("<div id='loading' ").
      append("style='position:fixed; top:50%; left:50%; margin-top:-10px; ").
      append("margin-left:-110px; z-index:10000;'>\n");
    this.buffer.append("<img src='").append(commonPath).
      append("images/loadingbar2.gif' ").
      append("alt='보고서 Loading중'>\n");
    this.buffer.append("</div><!-- end of loading -->\n");

    this.buffer.append("<div id='loading3' ").
      append("style='position:fixed; top:50%; left:50%; margin-top:-10px; ").
      append("margin-left:-110px; z-index:10000; display:none;'>\n");
    this.buffer.append("<img src='").append(commonPath).
      append("images/loadingbar3.gif' ").
      append("alt='excel 변환중'>\n");
    this.buffer.append("</div><!-- end of loading -->\n");

    // This chart panel starts hidden. Its radio values 1, 2 and 3 select line, bar and pie charts,
    // the link calls redrawChart(true) to swap rows and columns, and the canvas and legend panel
    // hold the drawing.
    this.buffer.
      append("<div id='chartContainer' style='display:none;'>").
      append("<table><tr><td colspan='2'>").
      append("<div style='border:2px solid #BDB76B; margin:5px 0 10px 0; line-height:30px;'>").
      append("<input name='chartType' type='radio' value='1' tabindex='-1'>Line").
      append("<input name='chartType' type='radio' value='2' tabindex='-1'>Bar").
      append("<input name='chartType' type='radio' value='3' tabindex='-1'>Pie").
      append("<div style='display:inline-block; margin-left:30px;'>").
      append("<a id='switchDir' href='#' onclick='redrawChart(true);' tabindex='-1' ").
      append("style='text-decoration:none; color:#337ab7;'>행과 열 바꾸기</a></div>").
      append("</div></td></tr><tr><td>").
      append("<canvas id='chartCanvas' style='width:300px;'></canvas>").
      append("</td><td>").
      append("<div id='legendPanel' ").
      append("style='width:130px; max-height:250px; overflow-y:auto; margin-left:10px;'>").
      append("</div></td></tr></table></div>\n");

    // Legacy IE hides root with visibility, and the closing script written by writePrintScripts or
    // writeAesScripts makes it visible again. Other browsers hide it with display:none, which
    // xtabBinded reverses.
    if (this.isLegacyIE) this.buffer.append("<div id='root' style='visibility:hidden;'>\n");
    else this.buffer.append("<div id='root' style='display:none;'>\n");

    this.out.print(this.buffer.toString());
    this.out.flush();

    // The menu bar is written inside root, so it stays hidden together with the grids until root
    // is shown.
    if (this.menubarVisible) this.writeMenuBar();

    // The 'report' and 'subreport' divs wrap all pages. They get class 'top' only on a top-level
    // page, and the closing-scripts method closes them.
    this.buffer.setLength(0);
    this.buffer.append("<div id='report'");
    if (this.topLevel) this.buffer.append(" class='top'");
    this.buffer.append(">\n");
    this.buffer.append("<div id='subreport'");
    if (this.topLevel) this.buffer.append(" class='top'");
    this.buffer.append(">\n");

    this.out.print(this.buffer.toString());
    this.out.flush();

    int len = this.pages.size();
    AIPage page;

    // If a page fails, the report references are released and the exception is rethrown. The
    // response then ends partway through, with only the chunks already flushed.
    for (int i = 0; i < len; i++) {
      page = this.pages.get(i);
      try {
        this.writePage(page);
      }
      catch (Exception ex) {
        this.logError(ex.getMessage());
        this.releasePages();
        throw ex;
      }
    }

    // the server property decides whether AES128 parameters are used
    if (AIScriptManager.aiProps.getProperties("AES128parameter") != null)
      this.writeAesScripts();
    else
      this.writePrintScripts();

    // releasePages runs after the closing scripts; those scripts use only pageWidth and
    // pageHeight, which it leaves untouched.
    out.flush();
    this.releasePages();

    logDebug("ended");

  }

  /**
   * This nulls the page list and style info, so calling writeReport again on the same instance
   * fails at pages.size().
   */
  private void releasePages() {
    this.pages = null;
    this.styleInfo = null;
  }

  /**
   * Writes a report page to the response.
   */
  private void writePage(AIPage page) throws IOException {

    // The page size in points (MM_POINT) is taken only while pageWidth is still 0, that is, from
    // the first page. It is then reused for every later page's width and for the print parameters.
    AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(page.getPaperInfo());

    if (this.pageWidth == 0) {
      this.pageHeight = (int) paperInfo.getHeight(AIPaperInfo.MM_POINT, true);
      this.pageWidth = (int) paperInfo.getWidth(AIPaperInfo.MM_POINT, true);
    }

    final int pageNum = page.getPageNum();

    // Each page gets a div with id aip<pageNum>, e.g. aip1, whose width is the page width in
    // pixels.
    this.out.print("<div id='aip");
    this.out.print(pageNum);
    this.out.print("' style='width:");
    this.out.print(toPixels(this.pageWidth));
    this.out.print("px;'>\n");
    this.out.flush();

    List xBounds, yBounds;
    List cells;
    List drawObjects = null;
    boolean crossTable = false;
    int valueHdPos = -1;
    int frozenRows = 0, frozenCols = 0;

    AITable table;
    CrossTable2 tv = null;
    String title;
    int len;
    int rows, cols;

    int filterRowFields = 0;
    int[] filterFields = null;
    String[] filterTypes = null;
    SortedMap<Integer,String> filters = null;
    SortedMap<Integer,String[]> filterValues = null;
    String[][] sumTexts = null;
    final String INDENT_1 = "    ",
                 INDENT_2 = INDENT_1+INDENT_1;
    String s = null;

    for (final ListIterator iter = page.getTableIterator(); iter.hasNext();) {
      // CrossTable2 or AITableGrid
      table = (AITable) iter.next();

      // Per-table state is reset here so that a plain grid following a crosstab does not inherit
      // filters, numeric columns, frozen panes or the value-header position.
      this.hasFilters = false;
      this.numericColumns = null;
      valueHdPos = -1;
      frozenRows = 0;
      frozenCols = 0;

      if (table instanceof CrossTable2) {
        crossTable = true;

        tv = (CrossTable2) table;
        drawObjects = tv.drawObjects;

        // rows of AICellObj
        cells = tv.cells;

        xBounds = tv.xBounds;
        yBounds = tv.yBounds;
        title = tv.title;

        filters = tv.getFilteringFields();
        filterValues = tv.getFilteringValues();

        // For a crosstab, rows and cols first count header fields: row fields plus one if a
        // visible value header sits at position 0, column fields plus one otherwise. frozenRows
        // takes the column count and frozenCols the row count. Example: 2 row fields, 1 column
        // field and a value header at position 0 give rows 3 and cols 1, hence frozenRows 1 and
        // frozenCols 3, while filterRowFields keeps the unadjusted 2.
        rows = tv.rowFields.size();
        cols = tv.colFields.size();
        filterRowFields = rows;
        if (tv.valueHeaderVisible == 1) {
          if (tv.valueHeaderPosition == 0) ++rows;
          else ++cols;
          valueHdPos = tv.valueHeaderPosition;
        }

        frozenRows = cols;
        frozenCols = rows;

        // Filtering is enabled only for a crosstab that reports filtering fields, and never for
        // legacy IE.
        if (filters != null && ! this.isLegacyIE) this.hasFilters = true;
      }
      else {
        crossTable = false;
        drawObjects = ((AITableGrid) table).drawObjects;

        cells = ((AITableGrid) table).cells;
        xBounds = ((AITableGrid) table).columnEdges;
        yBounds = ((AITableGrid) table).rowEdges;
        title = ((AITableGrid) table).tableName;
      }

      // (row+1) , (col+1)
      cols = xBounds.size() - 1;
      // The bounds lists hold cell edges, so n+1 edges give n cells: column edges 0, 72, 144 give
      // cols 2. These counts replace the header counts above, which live on only in frozenRows and
      // frozenCols.
      rows = yBounds.size() - 1;

      table.getLeft();
      table.getTop();

      if (this.hasFilters) {

        // xtabFunction.js is included once per response, just before the markup of the first
        // filtered table.
        if (! this.xtabScriptEmitted) {
          this.out.print("<script type='text/javascript' charset='utf-8' ");
          this.out.print("src='");
          this.out.print(AIScriptManager.aiURL.getInstallPath());
          this.out.print("common/js/xtabFunction.js'></script>\n");
          this.out.flush();
          this.xtabScriptEmitted = true;
        }

        // The filter arrays run parallel in the SortedMap's ascending key order. A map {2:NUMBER,
        // 0:STRING} yields filterFields [0,2], filterTypes ['STRING','NUMBER'] and matching
        // sumTexts slots.
        len = filters.size();
        filterFields = new int[len];
        filterTypes = new String[len];
        sumTexts = new String[len][];
        this.numericColumns = new boolean[cols];

        s = "filter-dialog-string";
        int i = 0;
        for (final Map.Entry<Integer,String> entry : filters.entrySet()) {
          filterFields[i] = (Integer) entry.getKey();
          filterTypes[i] = entry.getValue();

          // Every STRING field shares one hidden dialog (f-d-s-form with rflist and srchKey). It
          // is written the first time any table needs it.
          if ("STRING".equals(filterTypes[i])) {
            if (! this.stringFilterEmitted) {
              this.out.print("<div id='");
              this.out.print(s);
              this.out.print("' title='선택값이나 특정값으로 행 필터링' style='display:none;'>\n");
              this.out.print("<form id='f-d-s-form'>\n");
              this.out.print("<table style='width:300px;height:52px;'>\n");
              this.out.print("  <col style='width:150px;'>\n");
              this.out.print("  <col style='width:70px;'>\n");
              this.out.print("  <col style='width:70px;'>\n");
              this.out.print("  <tr style='height:25px;'>\n");
              this.out.print("    <td><select id='rflist' ");
              this.out.print("onclick=\"onFDConditionClick(true, 'f-d-s-form', 'rflist', 'srchKey')\" ");
              this.out.print("style='width:140px;'></select></td>\n");
              this.out.print("    <td><input type='radio' name='condition' value='1' autofocus ");
              this.out.print("onclick=\"onFDConditionClick(true, 'f-d-s-form', 'rflist', 'srchKey')\">");
              this.out.print("선택행만</td>\n");
              this.out.print("    <td><input type='radio' name='condition' value='2' ");
              this.out.print("onclick=\"onFDConditionClick(true, 'f-d-s-form', 'rflist', 'srchKey')\">");
              this.out.print("제외하고</td>\n");
              this.out.print("  </tr>\n");
              this.out.print("  <tr style='height:25px;'>\n");
              this.out.print("    <td><input type='text' id='srchKey' ");
              this.out.print("onclick=\"onFDConditionClick(false, 'f-d-s-form', 'rflist', 'srchKey')\" ");
              this.out.print("placeholder='특정값으로 필터링' style='width:136px;'></td>\n");
              this.out.print("    <td><input type='radio' name='condition' value='3' ");
              this.out.print("onclick=\"onFDConditionClick(false, 'f-d-s-form', 'rflist', 'srchKey')\">");
              this.out.print("포함행만</td>\n");
              this.out.print("    <td><input type='radio' name='condition' value='4' ");
              this.out.print("onclick=\"onFDConditionClick(false, 'f-d-s-form', 'rflist', 'srchKey')\">");
              this.out.print("없는행만</td>\n");
              this.out.print("  </tr>\n");
              this.out.print("</table>\n");
              this.out.print("</form>\n");
              this.out.print("</div>\n");
              this.out.flush();
              this.stringFilterEmitted = true;
            }
          }
          else if ("NUMBER".equals(filterTypes[i])) {
            // The filter field index is used directly as a grid column index to mark numeric
            // columns. The shared number dialog (f-d-n-form, rflist-n, srchKey-n) is written only
            // once.
            this.numericColumns[filterFields[i]] = true;
            if (! this.numberFilterEmitted) {
              this.out.print("<div id='filter-dialog-number' title='선택값이나 비교값으로 행 필터링' style='display:none;'>\n");
              this.out.print("<form id='f-d-n-form'>\n");
              this.out.print("<table style='width:300px;height:52px;'>\n");
              this.out.print("  <col style='width:150px;'>\n");
              this.out.print("  <col style='width:70px;'>\n");
              this.out.print("  <col style='width:70px;'>\n");
              this.out.print("  <tr style='height:25px;'>\n");
              this.out.print("    <td><select id='rflist-n' ");
              this.out.print("onclick=\"onFDConditionClick(true, 'f-d-n-form', 'rflist-n', 'srchKey-n')\" ");
              this.out.print("style='width:140px;'></select></td>\n");
              this.out.print("    <td><input type='radio' name='condition' value='1' autofocus ");
              this.out.print("onclick=\"onFDConditionClick(true, 'f-d-n-form', 'rflist-n', 'srchKey-n')\">");
              this.out.print("선택값만</td>\n");
              this.out.print("    <td><input type='radio' name='condition' value='2' ");
              this.out.print("onclick=\"onFDConditionClick(true, 'f-d-n-form', 'rflist-n', 'srchKey-n')\">");
              this.out.print("다른값만</td>\n");
              this.out.print("  </tr>\n");
              this.out.print("  <tr style='height:25px;'>\n");
              this.out.print("    <td><input type='text' id='srchKey-n' ");
              this.out.print("onclick=\"onFDConditionClick(false, 'f-d-n-form', 'rflist-n', 'srchKey-n')\" ");
              this.out.print("placeholder='비교값으로 필터링' style='width:136px;'></td>\n");
              this.out.print("    <td><input type='radio' name='condition' value='3' ");
              this.out.print("onclick=\"onFDConditionClick(false, 'f-d-n-form', 'rflist-n', 'srchKey-n')\">");
              this.out.print("큰값만</td>\n");
              this.out.print("    <td><input type='radio' name='condition' value='4' ");
              this.out.print("onclick=\"onFDConditionClick(false, 'f-d-n-form', 'rflist-n', 'srchKey-n')\">");
              this.out.print("작은값만</td>\n");
              this.out.print("  </tr>\n");
              this.out.print("</table>\n");
              this.out.print("</form>\n");
              this.out.print("</div>\n");
              this.out.flush();
              this.numberFilterEmitted = true;
            }
          }

          // Each filter field gets its sum texts from the filtering values. A field with no entry
          // gets an empty array, so sumTexts always has one inner array per filter field.
          sumTexts[i] = filterValues.get(filterFields[i]);
          if (sumTexts[i] == null) sumTexts[i] = new String[0];

          ++i;
        }
      }

      // The margin and border colour default to 3 px and #cc00ff unless the style info has an
      // owner.
      int padding = 3;
      String borderColor = "#cc00ff";
      if (this.styleInfo.owner != null) {
        padding = this.styleInfo.owner.margin;
        borderColor = this.styleInfo.owner.borderColor;
      }

      this.out.print("<div class='xtcontainer' ");
      this.out.print("style='margin:");
      this.out.print(padding);
      this.out.print("px; border-color:");
      this.out.print(borderColor);
      this.out.print(";'>\n");

      // container width
      String widthStyle = "";
      // The container width is the page width in pixels, minus the margin on both sides, minus 3.
      // A 595 pt page gives 793 px, and with padding 3 that is 793-6-3 = 784px.
      int w = toPixels(this.pageWidth);

      w = w - (padding << 1);
      w -= 3;
      widthStyle = w+"px";

      // Ids run xtab1, xtab2 and so on. The counter spans every page of the response, so no two
      // grids share an id or their derived globals (config_, css_, _meta).
      String id = "xtab"+this.xtabCounter++;

      this.out.print( "<div id='" );
      this.out.print( id );
      this.out.print( "'" );

      this.out.print(" style=\"");
      this.out.print("width:");
      this.out.print(widthStyle);
      this.out.print( ";\"" );

      this.out.print("></div>\n");

      this.out.print("<script type='text/javascript'>\n");
      this.out.print("    var config_");
      this.out.print(id);
      this.out.print(" = {\n");
      // Selection, grid-line and frozen-line colours, plus the hidden-header flags, are written
      // only for a crosstab with a non-empty gridLineColor; otherwise config is an empty object.
      // The optional flags put their own leading comma in front, so no trailing comma is left.
      if (crossTable && tv.gridLineColor.length() > 0) {
        this.buffer.setLength(0);
        this.buffer.append(INDENT_2).append("selectionBorderColor:'").
          append(tv.selectionBorderColor).append("',\n");
        this.buffer.append(INDENT_2).append("selectionBackColor:'").
          append(tv.selectionBackColor).append("',\n");
        this.buffer.append(INDENT_2).append("gridLineColor:'").
          append(tv.gridLineColor).append("',\n");
        this.buffer.append(INDENT_2).append("frozenLineColor:'").
          append(tv.frozenLineColor).append("'");
        if (! tv.rowHeaderVisible) {
          this.buffer.append(",\n");
          this.buffer.append(INDENT_2).append("rowHeaderVisible:false");
        }
        if (! tv.columnHeaderVisible) {
          this.buffer.append(",\n");
          this.buffer.append(INDENT_2).append("columnHeaderVisible:false");
        }
        this.buffer.append('\n');
        this.out.print(this.buffer.toString());
      }
      this.out.print(INDENT_1+"};\n");

      // Each grid gets a CSS rule for its own context-menu class, <id>-context-menu. The font and
      // size come from the owner, with fallback fonts appended; appendStyleElement is called with
      // the rule text.
      String font = "돋움", fontSize = "11pt";
      if (this.styleInfo.owner != null) {
        font = this.styleInfo.owner.contextFontName;
        fontSize = this.styleInfo.owner.contextFontSize;
      }
      this.out.print(INDENT_1+"var css_");
      this.out.print(id);
      this.out.print(" = \"");
      s = "."+id+"-context-menu {font-family:'"+font;
      s += "',Verdana,Arial,Helvetica,sans-serif;font-size:";
      s += fontSize+";}";
      this.out.print(s+"\";\n");

      this.out.print(INDENT_1+"appendStyleElement(css_");
      this.out.print(id);
      this.out.print(");\n");

      this.out.print("</script>\n");
      this.out.flush();

      // The meta object tells the binder the grid size and frozen panes; encVersion is fixed at
      // 100. valueHDPos is written only when a value header is visible.
      this.buffer.setLength(0);
      this.buffer.append("<script type='text/javascript'>\n");
      this.buffer.append(INDENT_1+"var ").append(id).append("_meta = {\n");
      this.buffer.append(INDENT_2).append("encVersion: 100,\n");
      this.buffer.append(INDENT_2).append("rows: ").append(rows).append(", cols: ").
        append(cols).append(",\n");
      this.buffer.append(INDENT_2).append("frozenRows: ").append(frozenRows).
        append(", frozenCols: ").append(frozenCols).append(",\n");
      if (valueHdPos != -1) {
        this.buffer.append(INDENT_2).append("valueHDPos: ").
          append(valueHdPos).append(",\n");
      }
      // Each column width is the difference between neighbouring edges, converted to pixels. Edges
      // 0 and 72 give a width of 72 pt, written as 96.
      this.buffer.append(INDENT_2).append("colWidths: [");
      for (int w1, i = 0; i < cols; i++) {
        if (i > 0) this.buffer.append(',');
        w1 = (Integer) xBounds.get(i+1) - (Integer) xBounds.get(i);
        this.buffer.append(toPixels(w1));
      }
      this.buffer.append("],\n");
      // cellStyles is the style table that the s value of each cell indexes.
      this.buffer.append(INDENT_2).append("cellStyles: [");
      this.writeCellStyles();
      this.buffer.append(']');

      // filterOpt carries rowFields and the parallel indexes, types and sumTexts arrays. Each sum
      // text passes through jsString, and a null element is written as 'null' through
      // String.valueOf.
      if (this.hasFilters) {
        this.buffer.append(",\n");
        this.buffer.append(INDENT_2).append("filterOpt: {");
        this.buffer.append("rowFields:").append(filterRowFields);
        this.buffer.append(",indexes:[");
        for (int i = 0; i < filterFields.length; i++) {
          if (i > 0) this.buffer.append(',');
          this.buffer.append(filterFields[i]);
        }
        this.buffer.append("],types:[");
        for (int i = 0; i < filterTypes.length; i++) {
          if (i > 0) this.buffer.append(',');
          this.buffer.append("'").append(filterTypes[i]).append("'");
        }
        this.buffer.append("],sumTexts:[");
        for (int i = 0; i < sumTexts.length; i++) {
          if (i > 0) this.buffer.append(',');
          this.buffer.append('[');
          for (int j = 0; j < sumTexts[i].length; j++) {
            if (j > 0) this.buffer.append(',');
            this.buffer.append("'").append(jsString(String.valueOf(sumTexts[i][j]))).append("'");
          }
          this.buffer.append(']');
        }
        this.buffer.append("]}");
      }

      this.buffer.append('\n');
      this.buffer.append(INDENT_1+"};\n");
      // The global xz is reused as scratch space for each table. Each row is built in the buffer
      // and flushed on its own, so the buffer never holds more than one row.
      this.buffer.append(INDENT_1+"xz = new Array(").append(rows).append(");\n");
      this.out.print(this.buffer.toString());
      this.out.flush();

      // Only non-null cells are emitted. The first such cell in a row also carries rh, the row
      // height in pixels taken from the yBounds edges. A row whose cells are all null becomes an
      // empty array with no height.
      for (int i = 0; i < rows; i++) {
        this.buffer.setLength(0);
        List rowCells = (List) cells.get(i);

        this.buffer.append("xz[").append(i).append("] = [");
        boolean first = true;

        for (int j = 0; j < cols; j++) {
          AICellObj cell = (AICellObj) rowCells.get(j);
          if (cell == null) continue;

          if (! first) this.buffer.append(',');
          this.buffer.append('{');
          if (first) {
            this.buffer.append("rh:").
              append(
                toPixels((Integer) yBounds.get(i+1) - (Integer) yBounds.get(i))).
              append(',');
            first = false;
          }
          this.writeCell(cell, i, j);
          this.buffer.append('}');
        }
        this.buffer.append("];\n");
        this.out.print(this.buffer.toString());
        this.out.flush();
      }

      // The finished array is moved to window.<id>, and xz is cleared for the next table. On
      // window load the binder gets the id, meta, data and config, and afterwards the config and
      // meta globals are set to null.
      this.out.print(INDENT_1+"window.");
      this.out.print(id);
      this.out.print(" = xz;\n");
      this.out.print(INDENT_1+"xz = null;\n");

      this.out.print(INDENT_1+"$(window).load(function() {\n");
      this.out.print(INDENT_2+"aiXtabLoader.createBinder('");
      this.out.print(id);
      this.out.print("', ");
      this.out.print(id);
      this.out.print("_meta, ");
      this.out.print("window.");
      this.out.print(id);
      this.out.print(", config_");
      this.out.print(id);
      this.out.print(");\n");
      this.out.print(INDENT_2+"syncHDViewImage(config_");
      this.out.print(id);
      this.out.print(");\n");
      this.out.print(INDENT_2+"config_");
      this.out.print(id);
      this.out.print(" = ");
      this.out.print(id);
      this.out.print("_meta = null;\n");
      this.out.print(INDENT_1+"});\n");

      this.out.print("</script>\n");
      this.out.print("</div><!-- end of aiTable -->\n");
      this.out.flush();

      table.getBottom();

    }

    this.out.print("</div><!-- end of page-div -->\n");
    this.out.flush();

  }

  /**
   * Fills an object literal that writePage has already opened. i holds 'row,col', plus
   * ',rowSpan,colSpan' only when either span exceeds 1: a cell at 2,3 spanning two rows gives
   * i:'2,3,2,1'. s is the index into cellStyles.
   */
  private void writeCell(AICellObj cell, int row, int col) {
    this.buffer.append("i:'");
    this.buffer.append(row).append(',').append(col);
    if (cell.rowSpan > 1 || cell.colSpan > 1) {
      this.buffer.append(',').append(cell.rowSpan).
        append(',').append(cell.colSpan);
    }
    this.buffer.append("'");
    this.buffer.append(",s:").append(cell.style);

    AIObjectStyle os = this.styleInfo.getObjectStyle(cell.style);
    // A style with show off stops after i and s, so no text, value or link is written for that
    // cell.
    if (! os.show) return;

    // Text is rebuilt from the laid-out paragraphs: the runs are escaped and joined, and the two
    // characters \n are added only after wrapped lines, which makes a line break in the JS
    // literal. If the text is non-empty but no line info exists, t:'' is written.
    if (cell.getText().length() > 0) {
      this.buffer.append(",t:'");
      List lines = cell.getTextLineInfo(this.styleInfo);
      if (lines != null && ! lines.isEmpty()) {
        TextRun run;
        int nruns;
        TextParagraph line;
        String text;
        int len = lines.size();
        for (int i = 0; i < len; i++) {
          line = (TextParagraph) lines.get(i);
          nruns = line.getRunCount();
          for (int j = 0; j < nruns; j++) {
            run = line.getRun(j);
            text = run.getText();
            text = jsString(text);
            this.buffer.append(text);
          }
          if (line.wrapped) this.buffer.append("\\n");
        }
      }
      this.buffer.append("'");
    }

    // Raw values appear only in numeric filter columns. A String value becomes the marker 'S', and
    // any other value is written with toString, e.g. 1234.5 gives v:1234.5.
    if (this.hasFilters &&
        this.numericColumns[col] && cell.value != null) {
      if (cell.value instanceof String) this.buffer.append(",v:'S'");
      else this.buffer.append(",v:").append(cell.value.toString());
    }

    // A link is written only for a non-zero link index whose url is non-empty. lk holds [type, 0
    // for target "new" and 1 otherwise, title, url]; the title gets only its single quotes
    // escaped, while the url goes through jsString.
    if (
      os.link != 0
    ) {
      AILinkInfo linkInfo = this.styleInfo.getLinkInfo(os.link);
      if (! linkInfo.url.equals("")) {
        this.buffer.append(",lk:[");
        this.buffer.append(linkInfo.type).append(',');

        if ("new".equals(linkInfo.target)) this.buffer.append("0,'");
        else this.buffer.append("1,'");
        this.buffer.append(linkInfo.title.replace("'", "\\'")).append("','");
        this.buffer.append(jsString(linkInfo.url)).append("']");
      }
    }
  }

  /**
   * Writes one entry per style, in iterator order, so array positions match the style numbers that
   * cells write as s. The first style always becomes the placeholder {} whatever it contains.
   */
  private void writeCellStyles() {

    boolean first = true;
    for (final Iterator iter=this.styleInfo.getObjectStyleIterator();
         iter.hasNext(); ) {
      AIObjectStyle os = (AIObjectStyle) iter.next();
      if (first) {
        this.buffer.append("{}");
        first = false;
        continue;
      }
      this.buffer.append(',');
      this.buffer.append('{');
      // Only type 0 styles get font, alignment, padding, fill and border properties. Any other
      // type is written as {}.
      if (os.type == 0) {
        final AICharShape cs = this.styleInfo.getCharShape(os.charShape);
        final AIParaShape ps = this.styleInfo.getParaShape(os.paraShape);

        this.buffer.append("ft: \"");

        if (cs.italic) {
          this.buffer.append("italic ");
        }
        if (cs.bold) {
          this.buffer.append("bold ");
        }
        // Legacy IE gets pixel font sizes and other browsers get points: a height of 12 becomes
        // 16px or 12pt.
        if (this.isLegacyIE)
          this.buffer.append(toPixels(cs.height)).append("px '");
        else
          this.buffer.append(cs.height).append("pt '");

        this.buffer.append(this.styleInfo.getFontFace(cs.fontface)).append("'\"");
        // A font colour of 0 is left out. A fill of -1 means no background and is also left out.
        if (cs.fontColor != 0) {
          this.buffer.append(", fc: '").
            append(AIFunction.getRGBString(cs.fontColor)).append("'");
        }
        this.buffer.append(", aln: [");
        this.buffer.append(ps.align).append(',').append(os.vertAlign);
        this.buffer.append(']');

        // Padding is written only when the left or right margin is non-zero.
        if (ps.leftMargin != 0 || ps.rightMargin != 0) {
          this.buffer.append(", pd: [");
          this.buffer.append(ps.leftMargin).append(',').append(ps.rightMargin);
          this.buffer.append(']');
        }

        if (os.fillColor != -1) {
          this.buffer.append(", bc: '").
            append(AIFunction.getRGBString(os.fillColor)).append("'");
        }

        // Borders are written in top, right, bottom, left order. A type 1 border of width 0 or 1
        // with colour 0 becomes an empty []; any other border becomes [type,width,'#colour'], with
        // '' for colour 0.
        AIBorderShape[] bds = new AIBorderShape[4];
        bds[0] = this.styleInfo.getBorderShape(os.topBorder);
        bds[1] = this.styleInfo.getBorderShape(os.rightBorder);
        bds[2] = this.styleInfo.getBorderShape(os.bottomBorder);
        bds[3] = this.styleInfo.getBorderShape(os.leftBorder);

        this.buffer.append(", bdr: [");
        AIBorderShape bs;
        for (int i = 0; i < bds.length; i++) {
          bs = bds[i];
          if (i > 0) this.buffer.append(',');
          if (
            bs.type == 1 &&
            (bs.width == 0 || bs.width == 1) &&
            bs.lineColor == 0
            ) this.buffer.append("[]");
          else {
            this.buffer.append('[');
            this.buffer.append(bs.type).append(',');
            this.buffer.append(bs.width).append(',');
            if (bs.lineColor == 0) this.buffer.append("''");
            else this.buffer.append("'").
              append(AIFunction.getRGBString(bs.lineColor)).append("'");
            this.buffer.append(']');
          }
        }
        this.buffer.append(']');
      }
      this.buffer.append('}');
    }
  }

  /**
   * Builds a 797x57 bar with images from images/KO/. Auto side margins centre it on a top-level
   * page, and a 3px margin is used when embedded. The buttons call client functions; PDFPrint and
   * ExcelConvert among them are defined later by the closing-scripts method.
   */
  private void writeMenuBar() throws IOException {

    this.buffer.setLength(0);
    String path = AIScriptManager.aiURL.getInstallPath()+"common/images/KO/";

    String s = (this.topLevel ? "auto" : "3px");
    this.buffer.
      append("<div id='menubar' style='width:797px; ").
      append("height:57px; margin:0 ").append(s).append(";'>\n");

    this.buffer.
      append("<div id='menuWrap' style='position:absolute; overflow:hidden;'>\n");

    this.buffer.append("<ul>\n");
    this.buffer.append("<li><input type='image' id='rowHD' src='").append(path).
      append("rowHdHide.png");
    this.buffer.append("' style='position:absolute;left:35px;top:16px;' ").
      append("onclick='rowHdViewClicked()' ");
    this.buffer.append("title='행헤더 보이기/숨기기'></li>\n");
    this.buffer.append("<li><input type='image' id='colHD' src='").append(path).
      append("colHdHide.png");
    this.buffer.append("' style='position:absolute;left:152px;top:16px;' ").
      append("onclick='colHdViewClicked()' ");
    this.buffer.append("title='열헤더 보이기/숨기기'></li>\n");
    this.buffer.append("</ul>\n");

    this.buffer.append("<ul>\n");
    this.buffer.append("<li><input type='image' id='zoomOut' src='").append(path).
      append("zoomout.png");
    this.buffer.append("' style='position:absolute;left:325px;top:16px;' ").
      append("onclick='zoomClicked(1)' ");
    this.buffer.append("title='축소하기'></li>\n");
    this.buffer.append("<li><select id='vSize' ").
      append("style='position:absolute;left:395px;top:16px;' ").
      append("onchange='zoomClicked(0)'>");
    // The zoom select offers 50% to 150% in steps of 10, which is 11 options, with 100% selected.
    for (int i = 50; i <= 150; i += 10) {
      this.buffer.append("<option value='").append(i).append("'");
      if (i == 100) this.buffer.append(" selected");
      this.buffer.append('>');
      this.buffer.append(i).append("%</option>");
    }
    this.buffer.append("</select></li>\n");
    this.buffer.append("<li><input type='image' id='zoomIn' src='").append(path).
      append("zoomin.png");
    this.buffer.append("' style='position:absolute;left:468px;top:16px;' ").
      append("onclick='zoomClicked(2)' ");
    this.buffer.append("title='확대하기'></li>\n");
    this.buffer.append("</ul>\n");

    this.buffer.append("<ul>\n");
    this.buffer.append("<li><input type='image' id='print' src='").append(path).
      append("print.png");
    this.buffer.append("' style='position:absolute;left:600px;top:16px;' ").
      append("onclick='PDFPrint()' ");
    this.buffer.append("title='인쇄하기'></li>\n");
    this.buffer.append("<li><input type='image' id='excelConvert' src='").append(path).
      append("excel.png");
    this.buffer.append("' style='position:absolute;left:675px;top:16px;' ").
      append("onclick='ExcelConvert()' ");
    this.buffer.append("title='엑셀로 저장'></li>\n");
    this.buffer.append("</ul>\n");

    this.buffer.append("<img src='").append(path).append("bar_xt.png");
    this.buffer.append("' width='797' height='57'>\n");

    this.buffer.append("</div></div><!-- end of menubar -->\n");
    out.print(this.buffer.toString());

    out.flush();
  }

  /**
   * Closes the subreport, report and root divs and adds the legacy reveal script, the hidden
   * dataUpload form and pdfdiv. It then saves the request parameters to a properties file and
   * writes PDFPrint and ExcelConvert, which refer to that file by its encrypted path.
   */
  private void writePrintScripts() throws Exception {

    this.buffer.setLength(0);
    this.buffer.append("</div><!-- end of subreport -->\n");
    this.buffer.append("</div><!-- end of report -->\n");
    this.buffer.append("</div><!-- end of root -->\n");
    if (this.isLegacyIE) {
      this.buffer.append("<script type='text/javascript'>\n");
      this.buffer.
        append("    document.getElementById('loading').style.display = 'none';\n");
      this.buffer.
        append("    document.getElementById('root').style.visibility = 'visible';\n");
      this.buffer.append("</script>\n");
    }
    this.buffer.append("<form name='dataUpload' ");
    this.buffer.append("method='POST'>\n");
    this.buffer.append("<input type='hidden' name='data'>\n");
    this.buffer.append("</form>\n");
    this.buffer.
      append("<div id=\"pdfdiv\" align=\"center\" ").
      append("style=\"position:absolute;left:1pt;top:1pt;\">");
    this.buffer.append("</div>\n");

    // The file name is pdfPath + "prop" + a random int + "-" + a timestamp down to milliseconds +
    // ".prop". The int may be negative, giving for example prop-42-....
    String fileName = AIScriptManager.aiURL.getPdfPath();
    Random rndm = new Random();
    int j = rndm.nextInt();
    String randomPart = String.format("%d", j);
    fileName +=
      "prop" + randomPart + "-" +
      new
      SimpleDateFormat("yyMMddhhmmssSSS")
      .format(Calendar.getInstance().getTime()) +
      ".prop";

    File attachFile = new File(fileName);
    FileInputStream fis = null;
    FileOutputStream fos = null;
    Properties pro = new Properties();
    String parameterTranferMethod;
    try {
    try {
      if (!attachFile.exists()) attachFile.createNewFile();
      fis = new FileInputStream(attachFile);
      fos = new FileOutputStream(attachFile);
      pro.load(new BufferedInputStream(fis));
    } catch (IOException ie) {
      this.logger.error("2010 " + ie);
      throw new Exception(ie);
    }
    finally {
      if(fis != null) fis.close();
      if(fos != null) fis.close();
    }
    fis.close();

    StringBuffer buf = new StringBuffer();
    Enumeration e;
    String e_str;
    String value;

    // Without a parameter decoder, each servlet parameter except reportMode is stored as
    // param_<name> with its first value only, and a null first value is logged instead of stored.
    // With a decoder, each decoded name is stored with getParameterB's value. HttpParameterDecoder
    // records which path was taken.
    if (this.request.getParameterDecoder() == null) {
      Map pa = this.request.getRequest().getParameterMap();
      // without a parameter decoder the servlet parameter map is used
      for (Iterator iter = pa.keySet().iterator(); iter.hasNext(); ) {
        e_str = (String) iter.next();
        String[] values = (String[]) pa.get(e_str);
        if (e_str.equals("reportMode")) continue;  //"reportMode"는 header에서 안보낸다.
        buf.append("&").append(e_str).append("=");
        for (int i = 0; i < values.length;  i++) {
          buf.append(request.toKorB(values[i]));
          if (i != values.length - 1) buf.append(",");
        }
        value = values[0];
        if (value == null) {
          this.logError("#2011 " + e_str + " value is null");
        }
        else {
          pro.setProperty("param_" + e_str, value);
        }
      }
      pro.setProperty("HttpParameterDecoder", "false");
    }
    else {
      for (e = this.request.getParameterNames(); e.hasMoreElements(); ) {
        e_str = (String) e.nextElement();
        String parameterB = request.getParameterB(e_str);
        if (e_str.equals("reportMode")) continue;
        buf.append("&");
        buf.append(e_str).append("=").append(parameterB).append(",");
        pro.setProperty("param_"+e_str, parameterB);
      }
      pro.setProperty("HttpParameterDecoder", "true");
    }

    // The page size in points is added only when the request does not already supply AIpageWidth
    // or AIpageHeight.
    if (this.request.getParameterB("AIpageWidth").equals(""))
      pro.setProperty("param_AIpageWidth", String.format("%s", this.pageWidth));
    if (this.request.getParameterB("AIpageHeight").equals(""))
      pro.setProperty("param_AIpageHeight", String.format("%s", this.pageHeight));

    // The url property joins getURL2 with this request's URI.
    pro.setProperty("url", this.request.getURL2() + this.request.getRequest().getRequestURI());

    // Without a decoder, the method is GET unless a parameterTranferMethod is configured. A
    // configured value is upper-cased, and anything other than GET becomes POST, so "put" gives
    // POST. With a decoder, the request's own HTTP method is used, or GET when it is null.
    if (this.request.getParameterDecoder() == null) {
      if (AIScriptManager.aiProps.getProperties("parameterTranferMethod") == null) {
        parameterTranferMethod = "GET";
        pro.setProperty("parameterTranferMethod", parameterTranferMethod);
      }
      else {
        parameterTranferMethod = AIScriptManager.aiProps.getProperties("parameterTranferMethod").toUpperCase();
        if (!parameterTranferMethod.toUpperCase().equals("GET")) parameterTranferMethod = "POST";
        parameterTranferMethod = parameterTranferMethod.toUpperCase();
        pro.setProperty("parameterTranferMethod", parameterTranferMethod);
      }
    }
    else {
      String httpMethod = this.request.getRequest().getMethod();
      if (httpMethod == null) {
        httpMethod = "GET";
      }
      parameterTranferMethod = httpMethod.toUpperCase();
      pro.setProperty("parameterTranferMethod", parameterTranferMethod);
    }

    // The charSetEncoding property defaults to utf-8 unless the server configures one.
    if (AIScriptManager.aiProps.getProperties("charSetEncoding") == null)
      pro.setProperty("charSetEncoding", "utf-8");
    else pro.setProperty("charSetEncoding", AIScriptManager.aiProps.getProperties("charSetEncoding"));

    // The properties are written to the file only after every parameter and setting above has been
    // set.
    pro.store(fos, "");
    fis.close();
    fos.close();
    } finally {
      if (fos != null) fos.close();
    }

    this.buffer.append("<script type=\"text/javascript\">\n");
    this.buffer.append("function PDFPrint(){\n");

    // The key is the AES-encrypted file path. PDF printing sends reportMode=PDF, the key and
    // reportFlag=pdfserversave.
    String key = AICipherAES128.encrypt(fileName);
    String url = AIScriptManager.aiURL.getPrintCallTag();
    String queryString = String.format("reportMode=PDF&key=%s&reportFlag=pdfserversave", key);


    // The ajaxPdfPrintNew arguments are, in order: the print tag with nameTag, the print url, the
    // transfer method, the query string, then page width and height in points.
    this.buffer.append("ajaxPdfPrintNew");
    this.buffer.append("(");
    this.buffer.append("'");
    this.buffer.append(AIScriptManager.aiURL.getPrintCallTag());
    // nameTag is joined with & when the print tag already contains a query string, and with ?
    // otherwise.
    if (AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1 )
      this.buffer.append("&nameTag=");
    else this.buffer.append("?nameTag=");
    this.buffer.append("'");
    this.buffer.append(",");
    this.buffer.append("'");
    this.buffer.append(url);
    this.buffer.append("'");
    this.buffer.append(",");
    this.buffer.append("'");
    this.buffer.append(parameterTranferMethod);
    this.buffer.append("'");
    this.buffer.append(",");
    this.buffer.append("'");
    this.buffer.append(queryString);
    this.buffer.append("'");
    this.buffer.append(",");
    this.buffer.append(this.pageWidth);
    this.buffer.append(",");
    this.buffer.append(this.pageHeight);
    this.buffer.append(");");
    this.buffer.append("\n}");

    this.buffer.append("function ExcelConvert(){\r\n");
    // ExcelConvert sends a JSON object with the URL-encoded key to the absolute print URL, built
    // from getURL2 plus the print tag, using the same transfer method.
    String callParameter = String.format("{ \"reportMode\":\"EXCEL\", \"key\":\"%s\" }",
            URLEncoder.encode(key, "UTF-8"));
    this.buffer.append(String.format("var callParameter = %s   ;\r\n", callParameter));
    String print_url = this.request.getURL2()+ AIScriptManager.aiURL.getPrintCallTag();
    this.buffer.append(String.format("callRequestUrl('%s', callParameter, '%s');", jsString(print_url), parameterTranferMethod));
    this.buffer.append("\n}");

    this.buffer.append("</script>\n");

    // aireport_xtab.js is included after the inline functions, just before the body closes.
    this.buffer.append("<script type=\"text/javascript\" src=\"");
    this.buffer.append(AIScriptManager.aiURL.getInstallPath());
    this.buffer.append("common/js/");
    this.buffer.append("aireport_xtab.js\"></script>\n");

    this.buffer.append("</body>\n");
    this.buffer.append("</html>\n");

    out.print(this.buffer.toString());
    out.flush();
  }

  /**
   * Writes the same closing markup as writePrintScripts, but no file is written. Instead, each
   * action's query string is AES-encrypted and embedded as an { "AICipher": ... } object for
   * window print, PDF printing and Excel saving.
   */
  private void writeAesScripts() throws Exception {

    this.buffer.setLength(0);
    this.buffer.append("</div><!-- end of subreport -->\n");
    this.buffer.append("</div><!-- end of report -->\n");
    this.buffer.append("</div><!-- end of root -->\n");
    if (this.isLegacyIE) {
      this.buffer.append("<script type='text/javascript'>\n");
      this.buffer.
        append("    document.getElementById('loading').style.display = 'none';\n");
      this.buffer.
        append("    document.getElementById('root').style.visibility = 'visible';\n");
      this.buffer.append("</script>\n");
    }
    this.buffer.append("<form name='dataUpload' ");
    this.buffer.append("method='POST'>\n");
    this.buffer.append("<input type='hidden' name='data'>\n");
    this.buffer.append("</form>\n");
    this.buffer.
      append("<div id=\"pdfdiv\" align=\"center\" ").
      append("style=\"position:absolute;left:1pt;top:1pt;\">");
    this.buffer.append("</div>\n");

    this.buffer.append("<script type=\"text/javascript\">\n");
    this.buffer.append(String.format("var AES128parameter = true;\r\n"));
    this.buffer.append(String.format("var windowPrint = %b;\r\n", this.request.windowPrint));

    //header parameter Decoding....
    String header_paramters = "";
    String reportParams = "";
    // Decoder parameters become a query prefix, skipping reportMode, while reportParams is held
    // apart. Names a=1, b=2 and reportParams=x give "a=1&b=2&" and x. Without a decoder both stay
    // empty.
    if (this.request.getParameterDecoder() != null ) {
      for (Iterator paramItr = this.request.getParameterDecoder().getParameterNames();
        paramItr.hasNext(); )   {
        String key =(String) paramItr.next();

        if (key.equals("reportMode")) continue;  //"reportMode"는 header에서 안보낸다.

        if (key.equals("reportParams"))
          reportParams = this.request.getParameter(key);
        else
          header_paramters += String.format("%s=%s&", key, this.request.getParameter(key));
      }
    }


    String reportParameters = "";
    if (reportParams.equals("")) reportParameters = "";
    else reportParameters = "reportParams=" + reportParams;

    // With the example above, the window-print string is
    // "a=1&b=2&reportMode=WINDOWPRINT&reportParams=x". With no reportParams it ends at
    // "WINDOWPRINT&".
    String queryString = String.format("%sreportMode=WINDOWPRINT&%s"
            , header_paramters
            , reportParameters);
    String cipherText = AICipherAES128.encrypt(queryString);
    String jsonString = String.format("{ \"AICipher\":\"%s\" }", cipherText);

    this.buffer.append(String.format("var printParameter = %s;\r\n", jsonString));

    //PDF print , Excel saving
    String pageSize = String.format("AIpageWidth=%s&AIpageHeight=%s&", this.pageWidth, this.pageHeight);

    this.buffer.append("function PDFPrint(){\r\n");
    String printMode = "";
    // PDF printing adds init_mode:print_dialog to reportParams, giving
    // "reportParams=x,init_mode:print_dialog" or "reportParams=init_mode:print_dialog" when there
    // are none. The page size in points comes just before it.
    if (reportParams.equals("")) printMode = "reportParams=init_mode:print_dialog";
    else printMode = "reportParams=" + reportParams + ",init_mode:print_dialog";
    queryString = String.format("%sreportMode=PDF&%s%s", header_paramters, pageSize, printMode);

    cipherText = AICipherAES128.encrypt(queryString);
    jsonString = String.format("{ \"AICipher\":\"%s\" }", cipherText);

    this.buffer.append(String.format("var callParameter = %s   ;\r\n", jsonString));

    this.buffer.append("directPrint");
    this.buffer.append("(");
    this.buffer.append("callParameter");
    this.buffer.append(");");

    this.buffer.append("\r\n}");

    this.buffer.append("function ExcelConvert(){\r\n");
    queryString = String.format("%sreportMode=EXCEL&%s", header_paramters, reportParameters);

    cipherText = AICipherAES128.encrypt(queryString);
    jsonString = String.format("{ \"AICipher\":\"%s\" }", cipherText);

    this.buffer.append(String.format("var callParameter = %s   ;\r\n", jsonString));

    // Unlike the file-based path, Excel saving always posts to this request's own URL with POST.
    this.buffer.append(String.format("callRequestUrl('%s', callParameter, '%s');",
            jsString(String.valueOf(this.request.getRequest().getRequestURL())), "POST"));

    this.buffer.append("\r\n}");

    this.buffer.append("</script>\n");

    this.buffer.append("<script type=\"text/javascript\" src=\"");
    this.buffer.append(AIScriptManager.aiURL.getInstallPath());
    this.buffer.append("common/js/");
    this.buffer.append("aireport_xtab.js\"></script>\n");

    this.buffer.append("</body>\n");
    this.buffer.append("</html>\n");

    out.print(this.buffer.toString());
    out.flush();
  }

  /**
   * Converts 72-per-inch points to 96-per-inch pixels, rounded: 72 gives 96, and 595 gives 793.33,
   * rounded to 793.
   */
  private static int toPixels(float p72) {
    return Math.round(p72*96/72);
  }

  /**
   * Escapes a value for use inside a quoted JavaScript string literal.
   */
  private static String jsString(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        default:
          if (c < 0x20 || c == '<' || c == '>' || c == '&' ||
              c == '\u2028' || c == '\u2029') {
            sb.append(String.format("\\u%04x", (int) c));
          }
          else sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Logs debug-level logging message.
   */
  private void logDebug(Object obj) {

    // The debug check keeps the message string from being built when debug logging is off. Both
    // log helpers prefix AItoXTab.
    if (this.logger.isDebugEnabled()) this.logger.debug("AItoXTab "+obj);
  }

  /**
   * Logs error-level logging message.
   */
  private void logError(Object obj) {

    this.logger.error("AItoXTab "+obj);
  }
}
