/*
 * Renders the report pages held by an AIScriptManager into an .xlsx workbook with Apache POI's
 * streaming SXSSF API. The workbook is either saved below AIScriptManager.aiURL.getPdfPath() or
 * streamed into an HTTP response. Every export method follows the same order: create a fresh
 * workbook, optionally have the pages build their tables, and pool the column boundaries of the
 * pages that share a sheet into one sorted list. It then creates and sets up each sheet and calls
 * writePage once per page. writePage lays out rows, cells (writeCell) and drawing objects
 * (writeDrawObj) against that list. The instance fields carry this state between the methods, so
 * calls on one instance must not overlap.
 */
package com.valtator.manager;

import ai2.org.apache.poi.common.usermodel.HyperlinkType;
import ai2.org.apache.poi.ss.usermodel.BorderStyle;
import ai2.org.apache.poi.ss.usermodel.Cell;
import ai2.org.apache.poi.ss.usermodel.CellType;
import ai2.org.apache.poi.ss.usermodel.ClientAnchor;
import ai2.org.apache.poi.ss.usermodel.ClientAnchor.AnchorType;
import ai2.org.apache.poi.ss.usermodel.CreationHelper;
import ai2.org.apache.poi.ss.usermodel.DataFormat;
import ai2.org.apache.poi.ss.usermodel.FillPatternType;
import ai2.org.apache.poi.ss.usermodel.Font;
import ai2.org.apache.poi.ss.usermodel.HorizontalAlignment;
import ai2.org.apache.poi.ss.usermodel.Hyperlink;
import ai2.org.apache.poi.ss.usermodel.PrintSetup;
import ai2.org.apache.poi.ss.usermodel.RichTextString;
import ai2.org.apache.poi.ss.usermodel.Row;
import ai2.org.apache.poi.ss.usermodel.ShapeTypes;
import ai2.org.apache.poi.ss.usermodel.Sheet;
import ai2.org.apache.poi.ss.usermodel.VerticalAlignment;
import ai2.org.apache.poi.ss.usermodel.Workbook;
import ai2.org.apache.poi.ss.util.CellRangeAddress;
import ai2.org.apache.poi.ss.util.CellUtil;
import ai2.org.apache.poi.xssf.streaming.SXSSFDrawing;
import ai2.org.apache.poi.xssf.streaming.SXSSFSheet;
import ai2.org.apache.poi.xssf.streaming.SXSSFWorkbook;
import ai2.org.apache.poi.xssf.usermodel.TextDirection;
import ai2.org.apache.poi.xssf.usermodel.XSSFCellStyle;
import ai2.org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import ai2.org.apache.poi.xssf.usermodel.XSSFColor;
import ai2.org.apache.poi.xssf.usermodel.XSSFFont;
import ai2.org.apache.poi.xssf.usermodel.XSSFRichTextString;
import ai2.org.apache.poi.xssf.usermodel.XSSFShape;
import ai2.org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import ai2.org.apache.poi.xssf.usermodel.XSSFTextBox;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextAlignType;

import sun.net.www.protocol.https.Handler;

/**
 * The public export* methods are the entry points. Each one overwrites the workbook, sheet and
 * layout fields before writing, and the private methods read those fields instead of taking them
 * as arguments.
 */
public final class ExcelExporter {

	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	/**
	 * Sheet row where the next table starts. writePage advances it after each table, and the
	 * sheet-splitting exports reset it to 0 for every new sheet. Draw-object anchors add it to
	 * their table-local row indexes.
	 */
	private int rowOffset=0;
	/**
	 * Ascending column boundaries of every table that lands on the current sheet. Sheet column i
	 * spans from entry i to entry i + 1. writePage maps table edges to sheet columns with indexOf,
	 * and the anchor code uses binarySearch, which needs the sorted order.
	 */
	private java.util.List<Integer> columnPositions;
	/**
	 * Row boundaries of the table being written, set per table in writePage and read by
	 * writeDrawObj and writeBorderLine. They are table-local, which is why rowOffset is added to
	 * every row index taken from them.
	 */
	private java.util.List<Integer> rowPositions;
	private SXSSFWorkbook workbook;
	private CreationHelper creationHelper;
	/**
	 * Sheet being filled. Each export sets it before the first writePage call for that sheet.
	 */
	private SXSSFSheet sheet;
	/**
	 * Style chosen or built by the latest writeCell call.
	 */
	private XSSFCellStyle cellStyle;
	/**
	 * Row that writeCell adds its cell to. writePage sets it to the cell's row before each call.
	 */
	private Row row;
	private Cell cell;
	/**
	 * Cell styles keyed by "defaultStyle" or "cell_style_" plus the style id. Each object style
	 * therefore creates one workbook style, however many cells use it.
	 */
	private Map<String, XSSFCellStyle> styleCache = null;
	private AIreqres reqres;
	private Logger logger;
	/**
	 * Relative image path rebuilt by writeDrawObj for URL images. loadImage reads it when it
	 * serves the image from the servlet context instead of over HTTP.
	 */
	private StringBuilder urlPath;
	/**
	 * Last decoded image. loadImage or addImage set it only when the style keeps the aspect ratio,
	 * and writeDrawObj reads its pixel size to fit the picture.
	 */
	private BufferedImage image;
	/**
	 * Raw image bytes for URL loads, keyed by source string. The map is emptied completely once it
	 * holds more than 20 entries.
	 */
	private Map<String, byte[]> imageCache;
	private AIPage page;

	/**
	 * Takes the logger from reqres. When reqres.excelWordWrapTr is false, it turns every paragraph
	 * shape with wordWrap 1 into 0. writeCell treats 1 as no wrapping, so with that flag off every
	 * cell wraps. The change is made on the styleInfo objects themselves, so anything else sharing
	 * styleInfo sees it.
	 */
	public ExcelExporter(final AIScriptManager scriptManager, final AIStyleInfo styleInfo, final AIBandInfo bandInfo, final AIreqres reqres) {
		this.columnPositions = new ArrayList<Integer>();
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.styleCache = new HashMap<String, XSSFCellStyle>();
		this.reqres = reqres;
		this.logger = reqres.getLogger();
		imageCache = new HashMap<String, byte[]>();
		for(int i=0; i< this.styleInfo.paraShapes.size(); i++) {
			final AIParaShape ps = this.styleInfo.paraShapes.get(i);
			if(ps.wordWrap == 1 && reqres.excelWordWrapTr == false ){
				ps.wordWrap = 0;
			}
		}
	}

	@SneakyThrows
	public final String exportToFile() {
		// A window of -1 turns off SXSSF's automatic row flushing. Rows stay in memory until
		// writePage calls flushRows after each table, so merges, styles and row lookups can still
		// reach any row of the table being written.
		this.workbook = new SXSSFWorkbook(-1);
		this.creationHelper = workbook.getCreationHelper();

		this.sheet = (SXSSFSheet) workbook.createSheet("Sheet1");

		// Paper settings come from page 1 only. setMargin takes inches, so each value is divided
		// by 72: a margin of 36 becomes 0.5.
		final AIPaperInfo papinfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));
		sheet.setMargin(Sheet.LeftMargin, papinfo.getLeftMargin() / 72.0);
		sheet.setMargin(Sheet.RightMargin, papinfo.getRightMargin() / 72.0);
		sheet.setMargin(Sheet.TopMargin, papinfo.getTopMargin() / 72.0);
		sheet.setMargin(Sheet.BottomMargin, papinfo.getBottomMargin() / 72.0);
		sheet.setMargin(Sheet.HeaderMargin, papinfo.getHeaderMargin() / 72.0);
		sheet.setMargin(Sheet.FooterMargin, papinfo.getFooterMargin() / 72.0);
		sheet.setHorizontallyCenter(true);
		PrintSetup printSetup = sheet.getPrintSetup();
		printSetup.setPaperSize((short)papinfo.getDmPaperSize());
		printSetup.setLandscape(papinfo.getLandScape());
		// The print scale is fixed at 97 percent for every sheet, whatever the paper size.
		printSetup.setScale((short)97);
		printSetup.setValidSettings(false);

		this.columnPositions.clear();
		int pageCount = this.scriptManager.getPageSize();

		int storeType = this.scriptManager.getReportStoreType();

		// For stored reports (store type other than 0) with merging requested, the last page index
		// is flagged once, before any page is written.
		if(storeType != 0) {
			if(reqres.getParam("excelMerge").equals("true")) {
				this.scriptManager.setExcelMerge(pageCount - 1, true);
			}
		}
		String [] params = {"","",""};
		// Pages are 1-based in AIScriptManager, hence nindex + 1. With store type 0, each page
		// that has objects builds its tables first, and the merge variant also receives the page
		// index and the shared params array.
		for (int nindex = 0; nindex < pageCount; nindex++) {
			if(storeType == 0) {
				if(!this.scriptManager.getPage(nindex + 1).objects.isEmpty()) {
					if(reqres.getParam("excelMerge").equals("true")) {
						this.scriptManager.getPage(nindex + 1).CreateTable(styleInfo, pageCount, nindex, false, params);
					} else {
						this.scriptManager.getPage(nindex + 1).CreateTable(styleInfo, pageCount, false);
					}
				}
			}
			// The boundaries of all pages are pooled because every page shares the one sheet and
			// therefore one set of column widths.
			columnPositions.addAll(scriptManager.getPageColPos(nindex + 1));
		}
		// After sorting, the list is cut at the index returned by AIFunction.unique and everything
		// past it is dropped. This leaves the ascending list that writePage and the anchor
		// searches depend on.
		Collections.sort(columnPositions);
		columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();

		// Each page is written below the previous one through rowOffset and closed right after it
		// has been written.
		for (int nindex = 0; nindex < pageCount; nindex++) {
			final AIPage pg = this.scriptManager.getPage(nindex + 1);
			this.writePage(pg);
			pg.close();
		}

		final String nxlsfile = resolveFilePath();

		// The stream is closed on both paths. On a write failure the workbook is closed as well,
		// and the IOException is rethrown wrapped.
		FileOutputStream fileOut = new FileOutputStream(nxlsfile);

		try {
			this.workbook.write(fileOut);
		} catch (final IOException e) {
			logError("#1010 " + e);
			fileOut.close();
			this.workbook.close();
			throw new Exception(e);
		}
		fileOut.close();
		this.workbook.close();

		// The path is inserted as is. For example, path p gives [{"targetURL": "p"}].
		return new StringBuilder().append("[{\"targetURL\": \"").append(nxlsfile).append("\"}]").toString();
	}

	/**
	 * Splits the pages into sheets by AIScriptManager.getSheetName, so a run of consecutive pages
	 * with the same name becomes one sheet of that name. The workbook is saved as in exportToFile.
	 */
	@SneakyThrows
	public final String exportSheetsBySheetName() {
		this.workbook = new SXSSFWorkbook(-1);
		this.creationHelper = this.workbook.getCreationHelper();

		final AIPaperInfo papinfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));

		Vector<Integer> sheetBoundaries = new Vector<Integer>();
		Vector<String> sheetNames = new Vector<String>();
		String prevSheetName = "";

		int storeType = this.scriptManager.getReportStoreType();
		String sname;
		final int pageCount = this.scriptManager.getPageSize();
		String [] params = {"","",""};
		for (int nindex = 0; nindex < pageCount; nindex++) {
			if(storeType == 0) {
				if(!this.scriptManager.getPage(nindex + 1).objects.isEmpty()) {
					if(reqres.getParam("excelMerge").equals("true")) {
						this.scriptManager.getPage(nindex + 1).CreateTable(styleInfo, pageCount, nindex, false, params);
					} else {
						this.scriptManager.getPage(nindex + 1).CreateTable(styleInfo, pageCount, false);
					}
				}
			}
			// A group starts at page 0 and wherever a page's name differs from the previous
			// page's, so only adjacent pages merge. Names A, A, B give boundaries 0 and 2: sheet A
			// holds pages 0 to 1 and sheet B holds page 2.
			sname = this.scriptManager.getSheetName(nindex + 1);

			if (nindex == 0 || sname.equals(prevSheetName) == false) {
				sheetBoundaries.add(nindex);
				sheetNames.add(sname);
				prevSheetName = sname;
			}
		}

		// Each group runs from its boundary up to, but not including, the next boundary. The last
		// group ends at the page count.
		int softotal = sheetBoundaries.size();
		for (int n=0; n<softotal; n++) {
			final int spagenum = sheetBoundaries.get(n);
			final int epagenum;
			if(n<softotal-1) {
				epagenum = sheetBoundaries.get(n+1);
			}
			else {
				epagenum = this.scriptManager.getPageSize();
			}

			// With store type 0 and merging requested, the last page of each group is flagged, so
			// every sheet's final page carries the merge setting.
			if(storeType == 0) {
				if(reqres.getParam("excelMerge").equals("true")) {
					this.scriptManager.setExcelMerge(epagenum - 1, true);
				}
			}
			this.columnPositions.clear();

			// Column boundaries come from the tables of this group's pages only, so each sheet
			// gets its own widths. Cross tables supply xBounds and grid tables supply columnEdges.
			for (int pnum=spagenum; pnum < epagenum; pnum++) {
				final AIPage pg = this.scriptManager.getPage(pnum + 1);
				Iterator tableItor = pg.getTableIterator();

				while(tableItor.hasNext()){
					AITable it = (AITable) tableItor.next();
					if(it instanceof CrossTable2) {
						this.columnPositions.addAll( ((CrossTable2)it).xBounds );
					}
					else {
						this.columnPositions.addAll( ((AITableGrid)it).columnEdges );
					}
				}
			}
			Collections.sort(columnPositions);
			columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();

			// writesheet...
			this.rowOffset = 0;
			// The sheet starts at row 0 because rowOffset was just reset. This also makes
			// writePage set column widths for its first table.
			this.sheet = (SXSSFSheet) this.workbook.createSheet(sheetNames.get(n));
			sheet.setMargin(Sheet.LeftMargin, papinfo.getLeftMargin() / 72.0);
			sheet.setMargin(Sheet.RightMargin, papinfo.getRightMargin() / 72.0);
			sheet.setMargin(Sheet.TopMargin, papinfo.getTopMargin() / 72.0);
			sheet.setMargin(Sheet.BottomMargin, papinfo.getBottomMargin() / 72.0);
			sheet.setMargin(Sheet.HeaderMargin, papinfo.getHeaderMargin() / 72.0);
			sheet.setMargin(Sheet.FooterMargin, papinfo.getFooterMargin() / 72.0);
			sheet.setHorizontallyCenter(true);
			PrintSetup printSetup = sheet.getPrintSetup();
			printSetup.setPaperSize((short)papinfo.getDmPaperSize());
			printSetup.setLandscape(papinfo.getLandScape());
			printSetup.setScale((short)97);
			printSetup.setValidSettings(false);

			for (int pnum=spagenum; pnum < epagenum; pnum++) {
				final AIPage pg = this.scriptManager.getPage(pnum + 1);
				this.writePage(pg);
				pg.close();
			}
		}


		// write file...
		final String nxlsfile = resolveFilePath();

		FileOutputStream fileOut = new FileOutputStream(nxlsfile);
		try {
			this.workbook.write(fileOut);
		} catch (final IOException e) {
			logError("#1010 " + e);
			fileOut.close();
			this.workbook.close();
			throw new Exception(e);
		}
		fileOut.close();
		this.workbook.close();

		return new StringBuilder().append("[{\"targetURL\": \"")
				.append(nxlsfile).append("\"}]").toString();
	}

	/**
	 * Splits pages into sheets by a key taken from each page's first table. Sheet n is named
	 * sn.get(n), unless that entry contains "sheet"; then the derived name, "Report" plus the key,
	 * is used. The workbook is saved as in exportToFile.
	 */
	@SneakyThrows
	public final String exportNamedSheets(ArrayList<String> sn) {
		this.workbook = new SXSSFWorkbook(-1);
		this.creationHelper = this.workbook.getCreationHelper();

		final AIPaperInfo papinfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));

		Vector<Integer> sheetBoundaries = new Vector<Integer>();
		Vector<String> sheetNames = new Vector<String>();
		String prevSheetName = "";

		final int pageCount = this.scriptManager.getPageSize();
		int storeType = this.scriptManager.getReportStoreType();
		String [] params = {"","",""};
		String sheetName = "";
		for (int nindex = 0; nindex < pageCount; nindex++) {
			final AIPage pg = this.scriptManager.getPage(nindex + 1);
			// The key is the text before the first underscore in the name of the grid's top-left
			// cell. If there are no cells, or that cell is null, the first draw object's name is
			// used instead. A name without an underscore makes substring throw
			// StringIndexOutOfBoundsException.
			AITableGrid td = (AITableGrid) pg.tableContainer.get(0);
			sheetName = "";
			if(td.cells.size()!=0) {
				if(td.cells.get(0).get(0) == null) {
					sheetName = "";
				} else {
					sheetName = td.cells.get(0).get(0).name.substring(0, td.cells.get(0).get(0).name.indexOf("_"));
				}
			}
			if(sheetName.equals("")) {
				sheetName = td.drawObjects.get(0).name.substring(0, td.drawObjects.get(0).name.indexOf("_"));
			}

			// A new group starts only for a non-empty key that differs from the last one. Its
			// default name drops the key's first character, so key S12 becomes Report12.
			if (sheetName.equals("") == false && sheetName.equals(prevSheetName) == false) {
				sheetBoundaries.add(nindex);
				sheetNames.add(String.format("Report%s", sheetName.substring(1)));
				prevSheetName = sheetName;
			}
			// Tables are built only after the key has been read from the page's table container.
			if(storeType == 0 && !pg.objects.isEmpty()) {
				if(reqres.getParam("excelMerge").equals("true")) {
					pg.CreateTable(styleInfo, nindex, pageCount, false, params);
				} else {
					pg.CreateTable(styleInfo, pageCount, false);
				}
			}
		}


		int softotal = sheetBoundaries.size();
		for (int n=0; n<softotal; n++) {
			final int spagenum = sheetBoundaries.get(n);
			final int epagenum;
			if(n<softotal-1) {
				epagenum = sheetBoundaries.get(n+1);
			}
			else {
				epagenum = this.scriptManager.getPageSize();
			}

			this.columnPositions.clear();

			for (int pnum=spagenum; pnum < epagenum; pnum++) {
				final AIPage pg = this.scriptManager.getPage(pnum + 1);
				Iterator tableItor = pg.getTableIterator();

				while(tableItor.hasNext()){
					AITable it = (AITable) tableItor.next();
					if(it instanceof CrossTable2) {
						this.columnPositions.addAll( ((CrossTable2)it).xBounds );
					}
					else {
						this.columnPositions.addAll( ((AITableGrid)it).columnEdges );
					}
				}
			}

			Collections.sort(columnPositions);
			columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();

			// writesheet...
			this.rowOffset = 0;
			// POI rejects a sheet name it cannot accept, including one already used in the
			// workbook, with IllegalArgumentException. The fallback then appends 01 to 99 to
			// sn.get(n), so a taken "Sales" is retried as Sales01, Sales02 and so on. If all 99
			// fail, x ends at 100 and the export stops.
			try{
				// sn must hold an entry for every group, matched by position. An entry that
				// contains "sheet" selects the derived name.
				if(sn.get(n).indexOf("sheet") != -1) {
					this.sheet = (SXSSFSheet) this.workbook.createSheet(sheetNames.get(n));
				} else {
					this.sheet = (SXSSFSheet) this.workbook.createSheet(sn.get(n));
				}
			} catch(IllegalArgumentException e) {
				int x = 1;
				for(; x<100; x++) {
					try {
						this.sheet = (SXSSFSheet) this.workbook.createSheet(sn.get(n) + String.format("%02d", x));
					} catch(IllegalArgumentException ex) {
						logError("#1016 " + ex);
						continue;
					}
					break;
				}
				if(x == 100) {
					// 에러처리
					logError("#1017 sheet name error...");
					throw new Exception("Missing sheet name");
				}
			}
			sheet.setMargin(Sheet.LeftMargin, papinfo.getLeftMargin() / 72.0);
			sheet.setMargin(Sheet.RightMargin, papinfo.getRightMargin() / 72.0);
			sheet.setMargin(Sheet.TopMargin, papinfo.getTopMargin() / 72.0);
			sheet.setMargin(Sheet.BottomMargin, papinfo.getBottomMargin() / 72.0);
			sheet.setMargin(Sheet.HeaderMargin, papinfo.getHeaderMargin() / 72.0);
			sheet.setMargin(Sheet.FooterMargin, papinfo.getFooterMargin() / 72.0);
			sheet.setHorizontallyCenter(true);
			PrintSetup printSetup = sheet.getPrintSetup();
			printSetup.setPaperSize((short)papinfo.getDmPaperSize());
			printSetup.setLandscape(papinfo.getLandScape());
			printSetup.setScale((short)97);
			printSetup.setValidSettings(false);

			for (int pnum=spagenum; pnum < epagenum; pnum++) {
				final AIPage pg = this.scriptManager.getPage(pnum + 1);
				this.writePage(pg);
				pg.close();
			}
		}

		final String nxlsfile = resolveFilePath();

		FileOutputStream fileOut = new FileOutputStream(nxlsfile);

		try {
			this.workbook.write(fileOut);
		} catch (final IOException e) {
			logError("#1010 " + e);
			fileOut.close();
			this.workbook.close();
			throw new Exception(e);
		}
		fileOut.close();
		this.workbook.close();

		return new StringBuilder().append("[{\"targetURL\": \"")
				.append(nxlsfile).append("\"}]").toString();
	}

	/**
	 * Puts every page on its own sheet, named sheet1, sheet2 and so on. Each sheet's widths come
	 * from that page's tables only. The workbook is saved as in exportToFile.
	 */
	@SneakyThrows
	public final String exportSheetPerPage() {
		this.workbook = new SXSSFWorkbook(-1);
		this.creationHelper = this.workbook.getCreationHelper();
		this.rowOffset = 0;

		AIPaperInfo papinfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));

		final int pageCount = this.scriptManager.getPageSize();
		int storeType = this.scriptManager.getReportStoreType();

		String [] params = {"","",""};
		for (int pnum = 0; pnum < pageCount; pnum++) {
			final AIPage pg = this.scriptManager.getPage(pnum + 1);
			if(storeType == 0) {
				if(!pg.objects.isEmpty()) {
					if(reqres.getParam("excelMerge").equals("true")) {
						pg.CreateTable(styleInfo, pnum, pageCount, false, params);
					} else {
						pg.CreateTable(styleInfo, pageCount, false);
					}
				}
			}

			this.columnPositions.clear();
			if(storeType != 0) {
				if(reqres.getParam("excelMerge").equals("true")) {
					this.scriptManager.setExcelMerge(pageCount - 1, true);
				}
			}

			Iterator tableItor = pg.getTableIterator();
			while(tableItor.hasNext()){
				AITable it = (AITable) tableItor.next();
				if(it instanceof CrossTable2) {
					this.columnPositions.addAll( ((CrossTable2)it).xBounds );
				}
				else {
					this.columnPositions.addAll( ((AITableGrid)it).columnEdges );
				}
			}
			Collections.sort(columnPositions);
			columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();


			// Sheet names are 1-based: page index 0 becomes sheet1.
			final String sheetname = String.format("sheet%d", pnum + 1);
			this.sheet = (SXSSFSheet) workbook.createSheet(sheetname);

			sheet.setMargin(Sheet.LeftMargin, papinfo.getLeftMargin() / 72.0);
			sheet.setMargin(Sheet.RightMargin, papinfo.getRightMargin() / 72.0);
			sheet.setMargin(Sheet.TopMargin, papinfo.getTopMargin() / 72.0);
			sheet.setMargin(Sheet.BottomMargin, papinfo.getBottomMargin() / 72.0);
			sheet.setMargin(Sheet.HeaderMargin, papinfo.getHeaderMargin() / 72.0);
			sheet.setMargin(Sheet.FooterMargin, papinfo.getFooterMargin() / 72.0);
			sheet.setHorizontallyCenter(true);
			PrintSetup printSetup = sheet.getPrintSetup();
			printSetup.setPaperSize((short)papinfo.getDmPaperSize());
			printSetup.setLandscape(papinfo.getLandScape());
			printSetup.setScale((short)97);
			printSetup.setValidSettings(false);

			this.writePage(pg);
			pg.close();
			// Resetting rowOffset after each page makes the next sheet start at row 0 and set its
			// own column widths.
			this.rowOffset = 0;
		}

		final String nxlsfile = resolveFilePath();

		FileOutputStream fileOut = new FileOutputStream(nxlsfile);

		try {
			this.workbook.write(fileOut);
		} catch (final IOException e) {
			logError("#1010 " + e);
			fileOut.close();
			this.workbook.close();
			throw new Exception(e);
		}
		fileOut.close();
		this.workbook.close();

		return new StringBuilder().append("[{\"targetURL\": \"")
				.append(nxlsfile).append("\"}]").toString();
	}

	/**
	 * Chooses the output path in this order: excelfilename, then excelsavename, then a generated
	 * name. Each parameter is skipped when its value is the text "null". A value containing "/" is
	 * used as a full path; otherwise it is appended to AIScriptManager.aiURL.getPdfPath().
	 */
	private String resolveFilePath() {
		String nxlsfile = null;

		if(!reqres.getParam("excelfilename").equals("null")) {
			if(reqres.getParam("excelfilename").indexOf("/") != -1) {
				nxlsfile = reqres.getParam("excelfilename");
			} else {
				nxlsfile = AIScriptManager.aiURL.getPdfPath() + reqres.getParam("excelfilename");
			}
		} else if(!reqres.getParam("excelsavename").equals("null")) {
			String rt = reqres.getParam("excelsavename");
			if(rt.indexOf("/") != -1)
				nxlsfile = rt;
			else
				nxlsfile = AIScriptManager.aiURL.getPdfPath() + rt;


		} else {
			nxlsfile = AIScriptManager.aiURL.getPdfPath() + createFileName();
		}

		// The chosen path must lie strictly below the pdf path. Otherwise an
		// IllegalArgumentException ends the export before any file is opened.
		if(!isInsidePdfPath(nxlsfile)) {
			logError("#1018 invalid excel file path: " + nxlsfile);
			throw new IllegalArgumentException("Invalid excel file path");
		}

		File fc = null;

		fc = new File(nxlsfile);
		// If the file exists, a counter in parentheses is inserted before the first ".xlsx", or
		// appended when there is none. For example, out/r.xlsx is probed as out/r(1).xlsx,
		// out/r(2).xlsx and so on until a free name turns up.
		if(fc.exists()) {
			// a numbered alternative is probed and returned in place of the original path
			String nxlt;
			String nxlss = null;
			int count = 1;
			int index = nxlsfile.indexOf(".xlsx");
			if(index == -1) {
				index = nxlsfile.length();
			}
			while(true){
				nxlt = String.format("%s(%s)%s", nxlsfile.substring(0,index), count, nxlsfile.substring(index));
				nxlss = nxlt;
				fc = new File(nxlss);
				// Once the counter passes 100, numbering stops and a fresh generated name in the
				// pdf path is used.
				if(count>100){
					nxlss = new StringBuilder().append(AIScriptManager.aiURL.getPdfPath())
							.append(createFileName()).toString();
					break;
				}

				if(fc.exists() == false){
					break;
				}
				count++;
			}
			nxlsfile = nxlss;
		}
		return nxlsfile;
	}

	/**
	 * Both paths are made absolute and normalized, so "." and ".." segments are resolved before
	 * comparing. Path.startsWith compares whole name elements. With base /data/pdf:
	 * /data/pdf/a.xlsx passes; /data/pdf/../a.xlsx becomes /data/a.xlsx and fails;
	 * /data/pdfx/a.xlsx fails; the base itself fails.
	 */
	private static boolean isInsidePdfPath(final String path) {
		final Path base = Paths.get(AIScriptManager.aiURL.getPdfPath()).toAbsolutePath().normalize();
		final Path target = Paths.get(path).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Sets the attachment headers for the streaming exports, so it must run before anything is
	 * written to the response body. The file name is the last "/" segment of excelfilename, else
	 * of excelsavename, else of the request's servlet path.
	 */
	@SneakyThrows
	private void setDownloadHeaders() {
		StringBuilder downloadContent = null;
		String disposition = null;
		String [] reportname = null;
		try {
			if(!reqres.getParam("excelfilename").equals("null")) {
				reportname = reqres.getParam("excelfilename").split("/");
				// For the two browsers matched by name, the name's bytes in the default charset
				// are re-read as latin1. Every other browser gets the name URL-encoded as UTF-8.
				if(reqres.getBrowser().indexOf("Firefox") != -1) {
					disposition = new StringBuilder().append("attachment; filename=")
							.append(new String(reportname[reportname.length-1].getBytes(),
									"latin1")).toString();
				} else if(reqres.getBrowser().indexOf("Safari") != -1) {
					disposition = new StringBuilder().append("attachment; filename=")
							.append(new String(reportname[reportname.length-1].getBytes(),
									"latin1")).toString();
				} else {
					disposition = new StringBuilder().append("attachment; filename=")
							.append(URLEncoder.encode(reportname[reportname.length-1], "utf-8")).toString();
				}
				// replaceAll swaps every "jsp" in the header text for "xlsx", so report.jsp
				// becomes report.xlsx.
				downloadContent = new StringBuilder(disposition.replaceAll("jsp", "xlsx"));
			} else if(!reqres.getParam("excelsavename").equals("null")) {
				reportname = reqres.getParam("excelsavename").split("/");
				if(reqres.getBrowser().indexOf("Firefox") != -1) {
					disposition = new StringBuilder().append("attachment; filename=")
							.append(new String(reportname[reportname.length-1].getBytes(),
									"latin1")).toString();
				} else if(reqres.getBrowser().indexOf("Safari") != -1) {
					disposition = new StringBuilder().append("attachment; filename=")
							.append(new String(reportname[reportname.length-1].getBytes(),
									"latin1")).toString();
				} else {
					disposition = new StringBuilder().append("attachment; filename=")
							.append(URLEncoder.encode(reportname[reportname.length-1], "utf-8")).toString();
				}
				downloadContent = new StringBuilder(disposition.replaceAll("jsp", "xlsx"));
			} else {
				reportname = reqres.getRequest().getServletPath().split("/");
				disposition = new StringBuilder().append("attachment; filename=")
						.append(reportname[reportname.length-1]).toString();
				downloadContent = new StringBuilder(disposition.replaceAll("jsp", "xlsx"));
			}
		} catch (final Exception e) {
			logError("#1010 " + e);
			throw new Exception(e);
		}
		// URLEncoder writes spaces as "+", so every plus sign is turned back into a space before
		// the header is set.
		String pValue = downloadContent.toString().replaceAll("\\+", " ");
		reqres.getResponse().setHeader("Content-Disposition", pValue);
		reqres.getResponse().setHeader("Content-Transper-Encoding", "binary");
		reqres.getResponse().setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		reqres.getResponse().setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");
	}

	/**
	 * Streams a single-sheet workbook, laid out as in exportToFile, into the HTTP response after
	 * setting the download headers.
	 */
	@SneakyThrows
	public final void exportToResponse(final HttpServletResponse response) {
		setDownloadHeaders();

		this.workbook = new SXSSFWorkbook(-1);
		this.creationHelper = this.workbook.getCreationHelper();

		this.sheet = (SXSSFSheet) workbook.createSheet("Sheet1");

		final AIPaperInfo papinfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));
		sheet.setMargin(Sheet.LeftMargin, papinfo.getLeftMargin() / 72.0);
		sheet.setMargin(Sheet.RightMargin, papinfo.getRightMargin() / 72.0);
		sheet.setMargin(Sheet.TopMargin, papinfo.getTopMargin() / 72.0);
		sheet.setMargin(Sheet.BottomMargin, papinfo.getBottomMargin() / 72.0);
		sheet.setMargin(Sheet.HeaderMargin, papinfo.getHeaderMargin() / 72.0);
		sheet.setMargin(Sheet.FooterMargin, papinfo.getFooterMargin() / 72.0);
		sheet.setHorizontallyCenter(true);
		PrintSetup printSetup = sheet.getPrintSetup();
		printSetup.setPaperSize((short)papinfo.getDmPaperSize());
		printSetup.setLandscape(papinfo.getLandScape());
		printSetup.setScale((short)97);
		printSetup.setValidSettings(false);


		this.columnPositions.clear();
		final int pageCount = this.scriptManager.getPageSize();

		int storeType = this.scriptManager.getReportStoreType();
		if(storeType != 0) {
			if(reqres.getParam("excelMerge").equals("true")) {
				this.scriptManager.setExcelMerge(pageCount - 1, true);
			}
		}
		String [] params = {"","",""};
		for (int nindex = 0; nindex < pageCount; nindex++) {
			if(storeType == 0) {
				if(!this.scriptManager.getPage(nindex + 1).objects.isEmpty()) {
					if(reqres.getParam("excelMerge").equals("true")) {
						this.scriptManager.getPage(nindex + 1).CreateTable(styleInfo, pageCount, nindex, false, params);
					} else {
						this.scriptManager.getPage(nindex + 1).CreateTable(styleInfo, pageCount, false);
					}
				}
			}
			columnPositions.addAll(scriptManager.getPageColPos(nindex + 1));
		}
		Collections.sort(columnPositions);
		columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();

		for (int nindex = 0; nindex < pageCount; nindex++) {
			final AIPage pg = this.scriptManager.getPage(nindex + 1);
			this.writePage(pg);
			pg.close();
		}

		FileOutputStream fileOut = null;
		BufferedInputStream fis = null;


		BufferedOutputStream out = null;
		String nxlsfile = null;

		try {
			// When response.context.length.set is "true", the workbook is first saved through
			// resolveFilePath so its byte size is known for Content-Length. The file is then
			// copied to the response in 1024-byte chunks. Otherwise the workbook is written
			// straight to the response stream without a length.
			if ("true".equals(AIScriptManager.aiProps.getProperties("response.context.length.set"))) {
				nxlsfile = resolveFilePath();
				fileOut = new FileOutputStream(nxlsfile);
				this.workbook.write(fileOut);
				this.workbook.close();
				fileOut.close();

				out = new BufferedOutputStream(response.getOutputStream());
				fis = openInputStream(nxlsfile);
				File f = new File(nxlsfile);
				response.setContentLength((int) f.length());

				int bytesRead = 0;
				byte [] buffer = new byte[1024];
				while((bytesRead = fis.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
				}
				out.flush();
				out.close();
				fis.close();
			} else {
				this.workbook.write(response.getOutputStream());
				this.workbook.close();

				response.getOutputStream().flush();
				response.getOutputStream().close();
			}
		} catch (final IOException e) {
			// On failure, only the file streams opened here are closed before the wrapped
			// exception is rethrown.
			if(fileOut != null) {
				fileOut.close();
			}
			if(fis != null) {
				fis.close();
			}
			logError("#1010 " + e);
			throw new Exception(e);
		}
	}

	@SneakyThrows
	private static BufferedInputStream openInputStream(String nxfile) {
		BufferedInputStream ret = null;
		try {
			ret = new BufferedInputStream(new FileInputStream(nxfile));
		} catch (final FileNotFoundException e) {
			throw e;
		} catch (final IOException e) {
			throw e;
		}
		return ret;
	}

	/**
	 * Groups pages into sheets by getSheetName, as exportSheetsBySheetName does, but takes each
	 * group's column boundaries from getPageColPos. The workbook is then streamed into the
	 * response.
	 */
	@SneakyThrows
	public final void exportSingleSheetToResponse(final HttpServletResponse response) {
		setDownloadHeaders();

		this.workbook = new SXSSFWorkbook(-1);
		this.creationHelper = this.workbook.getCreationHelper();

		final AIPaperInfo papinfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));

		Vector<Integer> sheetBoundaries = new Vector<Integer>();
		Vector<String> sheetNames = new Vector<String>();
		String prevSheetName = "";

		int storeType = this.scriptManager.getReportStoreType();

		String sname;
		final int pageCount = this.scriptManager.getPageSize();
		String [] params = {"","",""};
		for (int nindex = 0; nindex < pageCount; nindex++) {
			if(storeType == 0) {
				if(!this.scriptManager.getPage(nindex + 1).objects.isEmpty()) {
					if(reqres.getParam("excelMerge").equals("true")) {
						this.scriptManager.getPage(nindex + 1).CreateTable(styleInfo, pageCount, nindex, false, params);
					} else {
						this.scriptManager.getPage(nindex + 1).CreateTable(styleInfo, pageCount, false);
					}
				}
			}

			sname = this.scriptManager.getSheetName(nindex + 1);
			if (nindex == 0 || sname.equals(prevSheetName) == false) {
				sheetBoundaries.add(nindex);
				sheetNames.add(sname);
				prevSheetName = sname;
			}
		}

		int softotal = sheetBoundaries.size();
		for (int n=0; n<softotal; n++) {
			final int spagenum = sheetBoundaries.get(n);
			final int epagenum;
			if(n<softotal-1) {
				epagenum = sheetBoundaries.get(n+1);
			}
			else {
				epagenum = this.scriptManager.getPageSize();
			}

			if(storeType == 0) {
				if(reqres.getParam("excelMerge").equals("true")) {
					this.scriptManager.setExcelMerge(epagenum - 1, true);
				}
			}
			this.columnPositions.clear();

			for (int pnum=spagenum; pnum < epagenum; pnum++) {

				this.scriptManager.getPage(pnum + 1);
				columnPositions.addAll(scriptManager.getPageColPos(pnum + 1));
			}
			Collections.sort(columnPositions);
			columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();

			// writesheet...
			this.rowOffset = 0;
			this.sheet = (SXSSFSheet) this.workbook.createSheet(sheetNames.get(n));
			sheet.setMargin(Sheet.LeftMargin, papinfo.getLeftMargin() / 72.0);
			sheet.setMargin(Sheet.RightMargin, papinfo.getRightMargin() / 72.0);
			sheet.setMargin(Sheet.TopMargin, papinfo.getTopMargin() / 72.0);
			sheet.setMargin(Sheet.BottomMargin, papinfo.getBottomMargin() / 72.0);
			sheet.setMargin(Sheet.HeaderMargin, papinfo.getHeaderMargin() / 72.0);
			sheet.setMargin(Sheet.FooterMargin, papinfo.getFooterMargin() / 72.0);
			sheet.setHorizontallyCenter(true);
			PrintSetup printSetup = sheet.getPrintSetup();
			printSetup.setPaperSize((short)papinfo.getDmPaperSize());
			printSetup.setLandscape(papinfo.getLandScape());
			printSetup.setScale((short)97);
			printSetup.setValidSettings(false);

			for (int pnum=spagenum; pnum < epagenum; pnum++) {
				final AIPage pg = this.scriptManager.getPage(pnum + 1);
				this.writePage(pg);
				pg.close();
			}
		}


		// write file...
		try {
			// Only the workbook is closed afterwards; the response stream is neither flushed nor
			// closed here.
			this.workbook.write(response.getOutputStream());
		} catch (final IOException e) {
			logError("#1010 " + e);
			throw new Exception(e);
		}
		this.workbook.close();
	}

	/**
	 * Uses the same key-based grouping and sheet naming as exportNamedSheets, then writes the
	 * workbook to the response.
	 */
	@SneakyThrows
	public final void exportNamedSheetsToResponse(final HttpServletResponse response, ArrayList<String> sn) {
		setDownloadHeaders();

		this.workbook = new SXSSFWorkbook(-1);
		this.creationHelper = this.workbook.getCreationHelper();

		final AIPaperInfo papinfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));

		Vector<Integer> sheetBoundaries = new Vector<Integer>();
		Vector<String> sheetNames = new Vector<String>();
		String prevSheetName = "";

		int storeType = this.scriptManager.getReportStoreType();

		final int pageCount = this.scriptManager.getPageSize();
		String [] params = {"","",""};
		String sheetName = "";
		for (int nindex = 0; nindex < pageCount; nindex++) {
			final AIPage pg = this.scriptManager.getPage(nindex + 1);
			AITableGrid td = (AITableGrid) pg.tableContainer.get(0);
			sheetName ="";
			if(td.cells.size()!=0) {
				if(td.cells.get(0).get(0) == null) {
					sheetName = "";
				} else {
					sheetName = td.cells.get(0).get(0).name.substring(0, td.cells.get(0).get(0).name.indexOf("_"));
				}
			}
			if(sheetName.equals("")) {
				sheetName = td.drawObjects.get(0).name.substring(0, td.drawObjects.get(0).name.indexOf("_"));
			}
			if (sheetName.equals("") == false && sheetName.equals(prevSheetName) == false) {
				sheetBoundaries.add(nindex);
				sheetNames.add(String.format("Report%s", sheetName.substring(1)));
				prevSheetName = sheetName;
			}
			// Here tables are built for every page when the store type is 0, whether or not the
			// page has objects.
			if(storeType == 0) {
				if(reqres.getParam("excelMerge").equals("true")) {
					pg.CreateTable(styleInfo, nindex, pageCount, false, params);
				} else {
					pg.CreateTable(styleInfo, pageCount, false);
				}
			}
		}


		int softotal = sheetBoundaries.size();
		for (int n=0; n<softotal; n++) {
			final int spagenum = sheetBoundaries.get(n);
			final int epagenum;
			if(n<softotal-1) {
				epagenum = sheetBoundaries.get(n+1);
			}
			else {
				epagenum = this.scriptManager.getPageSize();
			}

			this.columnPositions.clear();

			for (int pnum=spagenum; pnum < epagenum; pnum++) {
				final AIPage pg = this.scriptManager.getPage(pnum + 1);
				Iterator tableItor = pg.getTableIterator();

				while(tableItor.hasNext()){
					AITable it = (AITable) tableItor.next();
					if(it instanceof CrossTable2) {
						this.columnPositions.addAll( ((CrossTable2)it).xBounds );
					}
					else {
						this.columnPositions.addAll( ((AITableGrid)it).columnEdges );
					}
				}
			}
			Collections.sort(columnPositions);
			columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();

			// writesheet...
			this.rowOffset = 0;
			try{
				if(sn.get(n).indexOf("sheet") != -1) {
					this.sheet = (SXSSFSheet) this.workbook.createSheet(sheetNames.get(n));
				} else {
					this.sheet = (SXSSFSheet) this.workbook.createSheet(sn.get(n));
				}
			} catch(IllegalArgumentException e) {
				int x = 1;
				for(; x<100; x++) {
					try {
						this.sheet = (SXSSFSheet) this.workbook.createSheet(sn.get(n) + String.format("%02d", x));
					} catch(IllegalArgumentException ex) {
						logError("#1016 " + ex);
						continue;
					}
					break;
				}
				if(x == 100) {
					// 에러처리
					logError("#1017 Missing sheet name...");
					throw new Exception("Missing sheet name");
				}
			}
			sheet.setMargin(Sheet.LeftMargin, papinfo.getLeftMargin() / 72.0);
			sheet.setMargin(Sheet.RightMargin, papinfo.getRightMargin() / 72.0);
			sheet.setMargin(Sheet.TopMargin, papinfo.getTopMargin() / 72.0);
			sheet.setMargin(Sheet.BottomMargin, papinfo.getBottomMargin() / 72.0);
			sheet.setMargin(Sheet.HeaderMargin, papinfo.getHeaderMargin() / 72.0);
			sheet.setMargin(Sheet.FooterMargin, papinfo.getFooterMargin() / 72.0);
			sheet.setHorizontallyCenter(true);
			PrintSetup printSetup = sheet.getPrintSetup();
			printSetup.setPaperSize((short)papinfo.getDmPaperSize());
			printSetup.setLandscape(papinfo.getLandScape());
			printSetup.setScale((short)97);
			printSetup.setValidSettings(false);

			for (int pnum=spagenum; pnum < epagenum; pnum++) {
				final AIPage pg = this.scriptManager.getPage(pnum + 1);
				this.writePage(pg);
				pg.close();
			}
		}

		// write file...
		try {
			this.workbook.write(response.getOutputStream());
		} catch (final IOException e) {
			logError("#1010 " + e);
			throw new Exception(e);
		}
		this.workbook.close();
		// dispose removes the temporary files SXSSF kept for flushed rows.
		this.workbook.dispose();
	}

	/**
	 * Puts one sheet per page, as exportSheetPerPage does, but writes the workbook into the
	 * response.
	 */
	@SneakyThrows
	public final void exportSheetPerPageToResponse(final HttpServletResponse response) {
		setDownloadHeaders();

		this.workbook = new SXSSFWorkbook(-1);
		this.creationHelper = this.workbook.getCreationHelper();
		this.rowOffset = 0;

		AIPaperInfo papinfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));

		final int pageCount = this.scriptManager.getPageSize();
		int storeType = this.scriptManager.getReportStoreType();
		String [] params = {"","",""};
		for (int pnum = 0; pnum < pageCount; pnum++) {
			final AIPage pg = this.scriptManager.getPage(pnum + 1);
			if(storeType == 0) {
				if(!pg.objects.isEmpty()) {
					if(reqres.getParam("excelMerge").equals("true")) {
						pg.CreateTable(styleInfo, pnum, pageCount, false, params);
					} else {
						pg.CreateTable(styleInfo, pageCount, false);
					}
				}
			}
			this.columnPositions.clear();
			if(storeType != 0) {
				if(reqres.getParam("excelMerge").equals("true")) {
					this.scriptManager.setExcelMerge(pageCount - 1, true);
				}
			}
			final Iterator tableItor = pg.getTableIterator();

			while(tableItor.hasNext()){
				AITable it = (AITable) tableItor.next();
				if(it instanceof CrossTable2) {
					this.columnPositions.addAll( ((CrossTable2)it).xBounds );
				}
				else {
					this.columnPositions.addAll( ((AITableGrid)it).columnEdges );
				}
			}
			Collections.sort(columnPositions);
			columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();

			final String sheetname = String.format("sheet%d", pnum + 1);
			this.sheet = (SXSSFSheet) this.workbook.createSheet(sheetname);

			sheet.setMargin(Sheet.LeftMargin, papinfo.getLeftMargin() / 72.0);
			sheet.setMargin(Sheet.RightMargin, papinfo.getRightMargin() / 72.0);
			sheet.setMargin(Sheet.TopMargin, papinfo.getTopMargin() / 72.0);
			sheet.setMargin(Sheet.BottomMargin, papinfo.getBottomMargin() / 72.0);
			sheet.setMargin(Sheet.HeaderMargin, papinfo.getHeaderMargin() / 72.0);
			sheet.setMargin(Sheet.FooterMargin, papinfo.getFooterMargin() / 72.0);
			sheet.setHorizontallyCenter(true);
			PrintSetup printSetup = sheet.getPrintSetup();
			printSetup.setPaperSize((short)papinfo.getDmPaperSize());
			printSetup.setLandscape(papinfo.getLandScape());
			printSetup.setScale((short)97);
			printSetup.setValidSettings(false);
			this.writePage(pg);
			pg.close();
			this.rowOffset = 0;
		}

		try {
			this.workbook.write(response.getOutputStream());
		} catch (final IOException e) {
			logError("#1010 " + e);
			throw new Exception(e);
		}
		this.workbook.close();
		this.workbook.dispose();
	}


	/**
	 * Writes every table of a page starting at rowOffset, in this order: column widths for a
	 * sheet's first table, rows with heights, back draw objects, cells, and front draw objects.
	 * Then it advances rowOffset and flushes the rows. Along the way it sets page, rowPositions
	 * and row, which writeCell and writeDrawObj read.
	 */
	@SneakyThrows
	private void writePage(final AIPage pg) {

		this.page = pg;

		this.styleInfo.getPaperInfo(pg.getPaperInfo());
		List<Integer> colEdges;
		List drawObjs;
		List cells;

		final Iterator tableItor = pg.getTableIterator();

		while(tableItor.hasNext()){
			AITable it = (AITable) tableItor.next();

			// Cross tables and grid tables keep the same four pieces of layout under different
			// field names, and both are read into the same locals.
			if(it instanceof CrossTable2) {
				this.rowPositions = ((CrossTable2)it).yBounds;
				colEdges = ((CrossTable2)it).xBounds;
				drawObjs = ((CrossTable2)it).drawObjects;
				cells = ((CrossTable2)it).cells;
			}
			else {
				this.rowPositions = ((AITableGrid)it).rowEdges;
				colEdges = ((AITableGrid)it).columnEdges;
				drawObjs = ((AITableGrid)it).drawObjects;
				cells = ((AITableGrid)it).cells;
			}

			// Widths are set once per sheet, when the first table starts at row 0. Each width is
			// 42.666666 times the gap between two pooled boundaries, truncated, so a gap of 60
			// gives 2559.
			if (this.rowOffset == 0) {
				final int widthCount = columnPositions.size() - 1;
				for (int nn = 0; nn < widthCount; nn++) {
					sheet.setColumnWidth(nn, (int) (42.666666 * (columnPositions.get(nn + 1) - columnPositions.get(nn))));
				}

			}

			final int heightCount = this.rowPositions.size() - 1;

			// All rows of the table are created up front, so the cell loop and the merge loop in
			// writeCell can fetch them by index.
			for (int rowIndex = 0; rowIndex < heightCount; rowIndex++) {
				this.row = this.sheet.createRow(rowIndex + rowOffset);
				// Row height is the gap between row boundaries, in points: boundaries 10 and 28
				// give an 18-point row.
				this.row.setHeightInPoints(rowPositions.get(rowIndex + 1) - rowPositions.get(rowIndex));
			}

			// TreeMap 컨테이너 생성...
			final TreeMap<String, AIDrawObj> imageObjsInFront = new TreeMap<String, AIDrawObj>();
			final TreeMap<String, AIDrawObj> imageObjsInBack = new TreeMap<String, AIDrawObj>();
			int ocount=0;

			final Iterator ic = drawObjs.listIterator();

			while (ic.hasNext()) {
				final AIDrawObj dobj = (AIDrawObj) ic.next();
				ocount++;

				// Draw objects are sorted by their style's imageZIndex into two TreeMaps with
				// zero-padded keys. String order therefore equals numeric order, and ocount keeps
				// source order among equal indexes. Negative indexes go behind, keyed 99999 +
				// index: -2 on the third object gives 99997@00003, which sorts before -1's
				// 99998@00001. Indexes of zero and above go in front: index 0 on the fourth object
				// gives 00000@00004.
				final int objectStyle = dobj.style;
				final AIObjectStyle obst = this.styleInfo.getObjectStyle(objectStyle);
				final int imageZIndex = AIFunction.atoi(obst.imageZIndex);

				if (imageZIndex < 0) {
					imageObjsInBack.put(String.format("%05d@%05d", 99999 + imageZIndex, ocount),dobj);
				} else {
					imageObjsInFront.put(String.format("%05d@%05d", imageZIndex, ocount), dobj);
				}
			}

			// 뒤에 배치되어 있는 이미지 출력...
			for (final String key:imageObjsInBack.keySet()) {
				// Back objects are created before any cell is written, and front objects after the
				// last cell.
				final AIDrawObj dobj = imageObjsInBack.get(key);
				final int objectStyle = dobj.style;
				this.styleInfo.getObjectStyle(objectStyle);
				this.writeDrawObj(dobj);
			}

			final int colCount = colEdges.size() - 1;
			for (int rowIndex = 0; rowIndex < heightCount; rowIndex++) {

				// cells holds one list per table row. A null entry marks a slot with nothing to
				// write, such as one covered by another cell's span.
				final List<AICellObj> crows = (List<AICellObj>) cells.get(rowIndex);
				this.row = this.sheet.getRow(rowIndex + rowOffset);
				this.row.setHeightInPoints(rowPositions.get(rowIndex + 1) - rowPositions.get(rowIndex));

				for(int colIndex =0; colIndex < colCount; colIndex++) {
					AICellObj celloI = crows.get(colIndex);
					if(celloI != null) {
						int realIndex = rowIndex + rowOffset;
						int rowSpan = celloI.rowSpan;
						// Table columns are mapped onto the pooled sheet columns. Take colEdges 0,
						// 40, 100 and columnPositions 0, 40, 70, 100: a one-column cell at table
						// column 1 starts at sheet column 1 and ends at index 3, so colSpan is 2.
						// rowSpan is used as is, because rows are not pooled.
						final int startCol = columnPositions.indexOf(colEdges.get(colIndex));
						final int colSpan = columnPositions.indexOf(colEdges.get(colIndex + celloI.colSpan)) - startCol;
						this.writeCell(realIndex, startCol, rowSpan, colSpan, celloI);
					}
				}

			}

			for (final String key:imageObjsInFront.keySet()) {
				final AIDrawObj dobj = imageObjsInFront.get(key);
				this.writeDrawObj(dobj);
			}

			//각 페이지마다 데이터 추가시 공백 추가

			if(reqres.getParam("excelMerge").equals("true")) {
				// With merging, each table follows straight on. Otherwise six blank rows separate
				// it from the next, so after a 10-row table starting at row 0 the next table
				// starts at row 16 instead of 10.
				this.rowOffset += heightCount;
			} else {
				this.rowOffset += heightCount + 6;
			}
			// Flushing hands the finished rows to SXSSF's temporary storage, after which they can
			// no longer be changed. That is why each table is completed before this call.
			this.sheet.flushRows();
		}
	}


	/**
	 * Creates the cell at column c of this.row, then reuses or builds its style and adds a
	 * hyperlink when the style has one. It merges spans, writes a number or rich text, and adds
	 * diagonal lines as drawing shapes. r must be this.row's index: the merge region and diagonals
	 * use r, while the cell comes from this.row.
	 */
	private void writeCell(final int r, final int c, final int rowSpan, final int colSpan, final AICellObj celli) {

		final String styleName;
		// A style whose show flag is off ends the call before any cell is created, so the slot
		// stays empty and unstyled.
		final AIObjectStyle aios = this.styleInfo.getObjectStyle(celli.style);
		//cell style
		if(!aios.show) return;

		if (celli.style == 0) {
			styleName = "defaultStyle";
		} else {
			styleName = new StringBuilder().append("cell_style_").append(celli.style)
					.toString();
		}

		// The top-left cell is created here. For spans, the merge loop below fetches or creates
		// the other covered cells.
		this.cell = this.row.createCell(c);
		this.cellStyle = styleCache.get(styleName);

		// The link target is the link info's URL, with "?" and its params appended when params is
		// not empty. Links are set per cell and are not cached with the style.
		if(aios.link != 0) {
			AILinkInfo lif = this.styleInfo.getLinkInfo(aios.link);
			final Hyperlink link = this.creationHelper.createHyperlink(HyperlinkType.URL);
			if(!"".equals(lif.params)) {
				link.setAddress(lif.url + "?" + lif.params);
			}
			else {
				link.setAddress(lif.url);
			}
			this.cell.setHyperlink(link);
		}
		// A new style is registered in the cache before its properties are filled in. Later cells
		// with the same style id reuse it unchanged.
		if (this.cellStyle == null)

		{
			// create new
			final AIObjectStyle obs = this.styleInfo.getObjectStyle(celli.style);

			this.cellStyle = (XSSFCellStyle) this.workbook.createCellStyle();
			this.styleCache.put(styleName, this.cellStyle);

			final AICharShape charInfo = this.styleInfo.getCharShape(obs.charShape);
			final AIParaShape paraInfo = this.styleInfo.getParaShape(obs.paraShape);

			//cell background color
			if ( obs.fillColor != -1 ) {
				// A fill color of -1 means no fill.
				this.cellStyle.setFillForegroundColor(toXssfColor(obs.fillColor));
				this.cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			}

			// wordWrap 1 turns wrapping off and any other value turns it on; the constructor
			// decides when 1 is cleared.
			if(paraInfo.wordWrap == 1) {
				cellStyle.setWrapText(false);
			} else {
				cellStyle.setWrapText(true);
			}

			// HorizontalAlignment
			if (paraInfo.align == 1) {
				// align 1 centers and 2 right-aligns; anything else left-aligns. The vertAlign
				// mapping below follows the same pattern with center, bottom and top.
				this.cellStyle.setAlignment(HorizontalAlignment.CENTER);
			} else if (paraInfo.align == 2) {
				this.cellStyle.setAlignment(HorizontalAlignment.RIGHT);
			} else {
				this.cellStyle.setAlignment(HorizontalAlignment.LEFT);
			}

			//cell VerticalAlignment
			if(obs.vertAlign == 1) {
				cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			} else if (obs.vertAlign == 2) {
				cellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
			} else {
				cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
			}

			// Only rotations of exactly 90 or -90 are carried over, and -90 is passed to POI as
			// 180. Any other angle leaves the text unrotated.
			if(paraInfo.rotation == 90) {
				cellStyle.setRotation((short) 90);
			} else if(paraInfo.rotation == -90) {
				cellStyle.setRotation((short) 180);
			}

			//Font property
			boolean bold = false;
			final XSSFColor xcolor = toXssfColor(charInfo.fontColor);
			final String fontface = this.styleInfo.getFontFace(charInfo.fontface);

			byte fonttype = Font.U_NONE;
			if (charInfo.bold) {
				bold = true;
			}

			if (charInfo.underline) {
				fonttype = Font.U_SINGLE;
			}
			// font height in twips, one point smaller when excelFontResize is set
			short h;
			// setFontHeight(short) takes twentieths of a point, so a 10-point font gives 200, or
			// 180 with excelFontResize.
			boolean fontSizeCheck = reqres.excelFontResize;
			if (fontSizeCheck == true ) {
	            h = (short) ((charInfo.height-1) * 20);

	        } else {
	            h = (short) (charInfo.height * 20);
	        }

			// Each new cell style gets its own newly created font; only createRichText looks for
			// an existing font.
			final XSSFFont font =  (XSSFFont) workbook.createFont();
			font.setFontName(fontface);
			font.setColor(xcolor);
			font.setFontHeight(h);
			font.setBold(bold);
			font.setItalic(charInfo.italic);
			font.setUnderline(fonttype);
			this.cellStyle.setFont(font);

			// decimal_round and skip_Decimal_Point count only when they are exactly "true" or
			// "false"; any other value becomes "false".
			String decimal = styleInfo.request.getParam("decimal_round");
			String isslip = styleInfo.request.getParam("skip_Decimal_Point");

			if (!decimal.equals("true") && !decimal.equals("false")) {
				decimal = "false";
			}

			if (!isslip.equals("true") && !isslip.equals("false")) {
				isslip = "false";
			}

			// The locale for number formats comes from the Accept-Language header, or ko-KR when
			// the header is missing.
			String locale1 = styleInfo.request.getRequest().getHeader("Accept-Language");

			if (locale1 == null){
				locale1 = "ko-KR";
			}

			final boolean bFPosition = Boolean.valueOf(decimal).booleanValue(), bZeroPoint = Boolean.valueOf(isslip).booleanValue();
			final AITextFormat anTf = new AITextFormat(bFPosition, bZeroPoint, AIFunction.getLocale(locale1) );

			// Only format types 1 and 4 become Excel data formats. Other display formats leave the
			// style's number format at the default.
			if(anTf.defineFormat(obs.displayFormat) != 0 ) {
				final int formatType = anTf.getFormatType();
				if ( formatType == 1 || formatType == 4 ) {
					final DataFormat formatter = this.workbook.createDataFormat();
					this.cellStyle.setDataFormat(formatter.getFormat(anTf.getStrFormat()));
				}
			}

			// Style type 0 takes a separate border shape per side, and a side whose shape type is
			// 0 gets no border. Any other style type applies its one border shape to all four
			// sides.
			if( obs.type == 0 ) {
				AIBorderShape vborder;
				vborder = styleInfo.getBorderShape(obs.leftBorder);
				if(vborder.type != 0) {
					final BorderStyle xstyle = toBorderStyle( vborder.type, vborder.width);
					final XSSFColor Bxcolor = toXssfColor(vborder.lineColor);

					this.cellStyle.setBorderLeft(xstyle);
					this.cellStyle.setLeftBorderColor(Bxcolor);
				}

				vborder = styleInfo.getBorderShape(obs.topBorder);
				if (vborder.type != 0) {
					final BorderStyle xstyle = toBorderStyle( vborder.type, vborder.width);
					final XSSFColor Bxcolor = toXssfColor(vborder.lineColor);
					this.cellStyle.setBorderTop(xstyle);
					this.cellStyle.setTopBorderColor(Bxcolor);
				}

				vborder = styleInfo.getBorderShape(obs.rightBorder);
				if ( vborder.type != 0) {
					final BorderStyle xstyle = toBorderStyle( vborder.type, vborder.width);
					final XSSFColor Bxcolor = toXssfColor(vborder.lineColor);
					this.cellStyle.setBorderRight(xstyle);
					this.cellStyle.setRightBorderColor(Bxcolor);
				}
				vborder = styleInfo.getBorderShape(obs.bottomBorder);
				if ( vborder.type != 0) {
					final BorderStyle xstyle = toBorderStyle( vborder.type, vborder.width);
					final XSSFColor Bxcolor = toXssfColor(vborder.lineColor);
					this.cellStyle.setBorderBottom(xstyle);
					this.cellStyle.setBottomBorderColor(Bxcolor);
				}

			}else {
				final AIBorderShape bshape = styleInfo.getBorderShape(obs.borderShape);
				if( bshape.type != 0 ) {
					final BorderStyle xstyle = toBorderStyle( bshape.type, bshape.width);
					final XSSFColor Bxcolor = toXssfColor(bshape.lineColor);

					this.cellStyle.setBorderLeft(xstyle);
					this.cellStyle.setLeftBorderColor(Bxcolor);
					this.cellStyle.setBorderTop(xstyle);
					this.cellStyle.setTopBorderColor(Bxcolor);
					this.cellStyle.setBorderRight(xstyle);
					this.cellStyle.setRightBorderColor(Bxcolor);
					this.cellStyle.setBorderBottom(xstyle);
					this.cellStyle.setBottomBorderColor(Bxcolor);
				}
			}

		}

		//cell "merge"
		if(rowSpan > 1 || colSpan > 1) {
			// The region covers rows r to r + rowSpan - 1 and columns c to c + colSpan - 1, so
			// rowSpan 2 and colSpan 3 at (4, 1) merge rows 4–5 and columns 1–3. Every covered cell
			// gets the style so borders show along the whole merged edge. CellUtil creates any row
			// or cell that is missing.
			this.sheet.addMergedRegion(new CellRangeAddress(r, r + rowSpan - 1, c, c + colSpan - 1));
			for(int rowi = r; rowi < r + rowSpan; rowi++ ) {
				Row currRow = CellUtil.getRow(rowi, this.sheet);
				for(int coli = c; coli < c + colSpan; coli++) {
					Cell currCell = CellUtil.getCell(currRow, coli);
					currCell.setCellStyle(this.cellStyle);
				}
			}
		} else{
			this.cell.setCellStyle(this.cellStyle);
		}

		// Only Integer, Double, Float and Long values become numeric cells. null, strings and
		// every other type take the text path, and an empty or null paragraph list leaves the cell
		// blank but styled.
		if (celli.value != null && (celli.value instanceof Integer || celli.value instanceof Double || celli.value instanceof Float || celli.value instanceof Long)) {
			this.cell.setCellType(CellType.NUMERIC);
			double x = 0.0;
			if(celli.value instanceof Integer) {
				x = ((Integer) celli.value).doubleValue();
			}else if(celli.value instanceof Double) {
				x = (Double) celli.value;
			}else if(celli.value instanceof Float) {
				x = ((Float) celli.value).doubleValue();
			}else if(celli.value instanceof Long) {
				x = ((Long) celli.value).doubleValue();
			}
			this.cell.setCellValue(x);
		} else {
			this.cell.setCellType(CellType.STRING);
			final java.util.List<TextParagraph> paragraphs = celli.getTextLineInfo(this.styleInfo);
			if (paragraphs != null) {
				if (!paragraphs.isEmpty()) {
					this.cell.setCellValue(createRichText(paragraphs));
				}
			}
		}


		// 대각선 라인 처리...
		AIBorderShape bshape = styleInfo.getBorderShape(aios.slashBorder);
		// The slash line is flipped horizontally, so it runs the opposite way from the
		// bslashBorder line below. Both anchors end at column c + colSpan and row r + rowSpan with
		// zero offsets, which is the far corner of the cell or merged area.
		if( bshape.type != 0) {
			XSSFSimpleShape shape=null;
			SXSSFDrawing drawing = this.sheet.createDrawingPatriarch();
			final ClientAnchor anchor = drawing.createAnchor(0,0,0,0,c, r, c + colSpan, r + rowSpan);
			shape = this.sheet.getDrawingPatriarch().createSimpleShape((XSSFClientAnchor)anchor);
			shape.setShapeType(ShapeTypes.LINE);
			shape.getCTShape().getSpPr().getXfrm().setFlipH(true);

			if ( shape != null ) {
				applyBorderLineStyle(shape, bshape);
				shape.setLineStyleColor(AIFunction.getRed(bshape.lineColor), AIFunction.getGreen(bshape.lineColor) , AIFunction.getBlue(bshape.lineColor));
				shape.setLineWidth(bshape.width+1.0);
			}
		}

		bshape = styleInfo.getBorderShape(aios.bslashBorder);
		if( bshape.type != 0) {
			XSSFSimpleShape shape=null;
			SXSSFDrawing drawing = this.sheet.createDrawingPatriarch();
			ClientAnchor anchor = drawing.createAnchor(0,0,0,0,c, r, c + colSpan, r + rowSpan);
			shape = this.sheet.getDrawingPatriarch().createSimpleShape((XSSFClientAnchor)anchor);
			shape.setShapeType(ShapeTypes.LINE);

			if ( shape != null ) {
				applyBorderLineStyle(shape, bshape);
				shape.setLineStyleColor(AIFunction.getRed(bshape.lineColor), AIFunction.getGreen(bshape.lineColor) , AIFunction.getBlue(bshape.lineColor));
				shape.setLineWidth(bshape.width+1.0);
			}

		}

	}
	/**
	 * Maps a border shape type to a drawing line style: type 3 gives style 7, types 2, 4 and 5
	 * give 2, and type 1 and every other type give 0. Type 8 also sets a line width of 3.0.
	 */
	private static void applyBorderLineStyle(XSSFSimpleShape shape, AIBorderShape	bshape) {

		if (bshape.type == 1 ) {
			shape.setLineStyle(0);
		} else if(bshape.type == (int) 3 ) {
			shape.setLineStyle(7);
		} else if( bshape.type == (int) 2 ){
			shape.setLineStyle(2);
		} else if( bshape.type == (int) 4 ){
			shape.setLineStyle(2);
		} else if( bshape.type == (int) 5 ){
			shape.setLineStyle(2);
		} else {
			shape.setLineStyle(0);
		}

		// double border
		if(bshape.type == 8) {
			shape.setLineWidth(3.0);
		}
	}

	/**
	 * Joins the paragraphs into one string, adding "\n" after each wrapped paragraph, then applies
	 * a font to each run's character range in order. The running index stays aligned only while a
	 * paragraph's runs add up to its getText() text. The last run of a wrapped paragraph also
	 * covers the newline. For example, a wrapped paragraph AB with runs A and B, followed by
	 * paragraph C, gives AB\nC with fonts on 0–1, 1–3 and 3–4.
	 */
	private RichTextString createRichText(final List<TextParagraph> paragraphs) {
		final StringBuilder sb = new StringBuilder();
		final int paragraphCount = paragraphs.size();
		for (int pindex = 0; pindex < paragraphCount; pindex++) {
			sb.append(paragraphs.get(pindex).getText());
			if (paragraphs.get(pindex).wrapped) {
				sb.append("\n");
			}
		}

		final XSSFRichTextString rt = (XSSFRichTextString) this.creationHelper.createRichTextString(sb.toString());

		int index = 0;
		for (int nindex = 0; nindex < paragraphCount; nindex++) {
			final TextParagraph paragraph = paragraphs.get(nindex);
			final int runCount = paragraph.getRunCount();
			for (int rnindex = 0; rnindex < runCount; rnindex++) {
				final TextRun run = paragraph.getRun(rnindex);
				final int charIndex = run.getStyle();
				final AICharShape charInfo = this.styleInfo.getCharShape(charIndex);
				boolean bold = false;
				final XSSFColor xcolor = toXssfColor(charInfo.fontColor);
				final int fontScript;
				// fontScript 1 is subscript and 2 is superscript; anything else is normal.
				if (charInfo.fontScript == 1) {
					fontScript = Font.SS_SUB;
				} else if (charInfo.fontScript == 2) {
					fontScript = Font.SS_SUPER;
				} else {
					fontScript = Font.SS_NONE;
				}
				final String fontface = this.styleInfo.getFontFace(charInfo.fontface);
				byte fonttype = Font.U_NONE;
				if (charInfo.bold) {
					bold = true;
				}
				if (charInfo.underline) {
					fonttype = Font.U_SINGLE;
				}
				// font height in points, one point smaller when excelFontResize is set
				int h;
				if (reqres.excelFontResize == true ) {
		            h = charInfo.height-1;
		        } else {
		            h = charInfo.height;
		        }
				// An existing workbook font with the same attributes is reused. Otherwise a new
				// font is created on the underlying XSSF workbook, where the next findFont scan
				// will see it.
				XSSFFont f = findFont(bold, xcolor, (short)h, fontface, charInfo.italic, false, (short)fontScript, fonttype);
				if (f == null) {
					f =  (XSSFFont) workbook.getXSSFWorkbook().createFont();
					f.setFontName(fontface);
					f.setColor(xcolor);
					// h is an int here, so the double overload of setFontHeight applies and the
					// value is taken in points. writeCell, by contrast, passes twentieths of a
					// point.
					f.setFontHeight(h);
					f.setBold(bold);
					f.setItalic(charInfo.italic);
					f.setUnderline(fonttype);
					f.setTypeOffset((short) fontScript);
				}
				if ((rnindex == runCount - 1) && (paragraph.wrapped == true)) {
					rt.applyFont(index, index + run.text.length() + 1, f);
					index = index + run.text.length() + 1;
				} else {
					rt.applyFont(index, index + run.text.length(), f);
					index = index + run.text.length();
				}

			}
		}

		return rt;
	}

	/**
	 * Scans all workbook fonts in index order once per text run. It returns the first font that is
	 * not struck out and whose bold, color, height in points, name, italic, type offset and
	 * underline equal the arguments, or null when none matches.
	 */
	private XSSFFont findFont(boolean bold,  XSSFColor color, short fontHeight, String name, boolean italic, boolean strikeout, short typeOffset, byte underline) {
		final short fontCount = workbook.getNumberOfFonts();
		for (short i = 0; i < fontCount; i++) {

			XSSFFont f = (XSSFFont) workbook.getXSSFWorkbook().getFontAt(i);

			if ((f.getBold() == bold) &&
					(f.getXSSFColor().equals(color)) &&
					(f.getFontHeightInPoints() == fontHeight) &&
					(f.getFontName().equals(name)) &&
					(f.getItalic() == italic) &&
					(f.getStrikeout() == false) &&
					(f.getTypeOffset() == typeOffset) &&
					(f.getUnderline() == underline)) {
				return f;
			}
		}
		return null;
	}


	/**
	 * Multiplies by 20 and by 635, that is by 12700, giving the EMU offsets that anchors take: 3
	 * becomes 38100. Inputs above 169,093 no longer fit in an int.
	 */
	private static int toEmu(final int objectTwip){
		return (int) Math.round(objectTwip * 20.0 * 635.0);
	}

	/**
	 * Places one draw object on the sheet. It finds the cells holding the object's corners, builds
	 * an anchor, and then creates a shape, text box or picture according to the object's type.
	 * Finally it styles the result and, for images, adds border lines. Types 1, 2 and 3 are a
	 * rectangle, rounded rectangle and ellipse; 4 is a line; 5 and 9 are images; 6 is a chart; 7
	 * is a barcode. Other types create nothing.
	 */
	@SneakyThrows
	private void writeDrawObj(final AIDrawObj dobj) {

		final AIObjectStyle aios = this.styleInfo.getObjectStyle(dobj.style);
		if(!aios.show) return;
		// background image (type 9) only when requested
		if(dobj.getType() == 9 && !(reqres.getParam("excelBgImg")).equals("visible"))
			return;

		// The object's box gives the two corners that are searched for below; right and bottom are
		// left plus width and top plus height.
		final int left = dobj.getLeft(), top = dobj.getTop();
		final int right = left + dobj.getWidth(), bottom = top + dobj.getHeight();

		int rrindex, colrindex;
		int rcindex, colcindex;

		int left_offset = 0, right_offset = 0;
		int top_offset = 0, bottom_offset = 0;


		// Each corner is located with binarySearch. On a miss it returns -(insertion point) - 1,
		// and -(result + 2) turns that into the index of the last boundary below the value; the
		// distance to that boundary becomes the offset. With boundaries 0, 50, 100 and left 70,
		// the search returns -3, giving index 1 and offset 20. An exact hit keeps its index and an
		// offset of 0.
		if ((rcindex = Collections.binarySearch(rowPositions, top)) < 0) {
			rcindex = -(rcindex + 2);
			top_offset = top - rowPositions.get(rcindex);
		}
		if ((rrindex = Collections.binarySearch(rowPositions, bottom)) < 0) {
			rrindex = -(rrindex + 2);
			bottom_offset = bottom - rowPositions.get(rrindex);
		}
		if ((colcindex = Collections.binarySearch(columnPositions, left)) < 0) {
			colcindex = -(colcindex + 2);
			left_offset = left - columnPositions.get(colcindex);
		}
		if ((colrindex = Collections.binarySearch(columnPositions, right)) < 0) {
			colrindex = -(colrindex + 2);
			right_offset = right - columnPositions.get(colrindex);
		}

		final SXSSFDrawing drawing = this.sheet.createDrawingPatriarch();

		// Rows are table-local, so rowOffset is added to both row indexes; columns already refer
		// to the pooled sheet columns.
		ClientAnchor anchor = drawing.createAnchor(toEmu(left_offset),
				toEmu(top_offset), toEmu(right_offset),
				toEmu(bottom_offset),
				(short) colcindex, rcindex+ this.rowOffset,
				(short) colrindex, rrindex + this.rowOffset);

		// MOVE_AND_RESIZE makes the object follow changes to the sizes of the cells it is anchored
		// to.
		anchor.setAnchorType(AnchorType.MOVE_AND_RESIZE);

		XSSFShape shape=null;

		XSSFTextBox txtBox = null;
		java.util.List<TextParagraph> paragraphs = null;

		final int type = dobj.getType();

		// For the three box shapes, a separate text box with the same anchor is added when the
		// object has text. It is filled near the end of this method.
		if(type == 1){
			paragraphs = dobj.getTextLineInfo(this.styleInfo);
			final XSSFSimpleShape ooshape = this.sheet.getDrawingPatriarch().createSimpleShape((XSSFClientAnchor) anchor);
			ooshape.setShapeType(ShapeTypes.RECT);
			shape = ooshape;
			if (paragraphs != null) {
				if (!paragraphs.isEmpty()) {
					txtBox = this.sheet.getDrawingPatriarch().createTextbox((XSSFClientAnchor) anchor);
				}
			}
		} else if(type == 2) {
			paragraphs = dobj.getTextLineInfo(this.styleInfo);
			final XSSFSimpleShape ooshape = this.sheet.getDrawingPatriarch().createSimpleShape((XSSFClientAnchor) anchor);
			ooshape.setShapeType(ShapeTypes.ROUND_RECT);
			shape = ooshape;
			if (paragraphs != null) {
				if (!paragraphs.isEmpty()) {
					txtBox = this.sheet.getDrawingPatriarch().createTextbox((XSSFClientAnchor) anchor);
				}
			}
		} else if(type == 3) {
			paragraphs = dobj.getTextLineInfo(this.styleInfo);
			final XSSFSimpleShape ooshape = this.sheet.getDrawingPatriarch().createSimpleShape((XSSFClientAnchor) anchor);
			ooshape.setShapeType(ShapeTypes.ELLIPSE);
			shape = ooshape;
			if (paragraphs != null) {
				if (!paragraphs.isEmpty()) {
					txtBox = this.sheet.getDrawingPatriarch().createTextbox((XSSFClientAnchor) anchor);
				}
			}
		} else if(type == 4) {
			XSSFSimpleShape ooshape = this.sheet.getDrawingPatriarch().createSimpleShape((XSSFClientAnchor) anchor);

			// flip picks the mirrored line, which runs between the other pair of corners.
			if (aios.flip) {
				ooshape.setShapeType(ShapeTypes.LINE_INV);
			} else {
				ooshape.setShapeType(ShapeTypes.LINE);
			}
			shape = ooshape;
		} else if(type == 5 || type == 9) {
			int idx;

			// binData chooses where the image bytes come from: "url" fetches or reads a path,
			// "stream" decodes the object's text, and "file" reads the text as a file path. Any
			// other value names bin data in styleInfo, and missing bin data ends the method
			// without drawing.
			if(aios.binData.equals("url")) {
				// url load...
				String path = null;
				this.urlPath = null;

				StringBuilder pathBuilder = null;

				path = URLDecoder.decode(dobj.getText(),"utf-8");

				if(path.startsWith("file://")) { //로컬 파일들은 url 잘라서..
					this.urlPath = null;
					try {
						idx = loadImage(1, path.substring(7), aios);
					} catch (final Exception e) {
						idx = -1;
					}
				}
				else {
					if(aios.imageSource.equals("")) {
						path = dobj.getText();
					}
					else {
						path = aios.imageSource;
					}
					if (AIScriptManager.aiProps.getProperties("imageAbsoluteURL") == null) {
						if (aios.absoluteURL == false) {
							final String [] tmpPaths = path.split("/");
							pathBuilder = new StringBuilder();
							int startidx = 1;

						if(path.toLowerCase().indexOf("http") != -1) {
							startidx = 3;
						}
							for ( int n=startidx; n < tmpPaths.length; n++ ) {
								pathBuilder.append("/");
								pathBuilder.append(tmpPaths[n]);
							}

							path = new StringBuilder().append(reqres.getURL()).append(pathBuilder.toString()).toString();
						}
					}

					// The rebuilt relative part is kept for loadImage's servlet-context route; it
					// is null when no rebuild took place.
					this.urlPath = pathBuilder;
					try {
						idx = loadImage(0, path, aios);
					} catch (final Exception e) {
						idx = -1;
					}
				}
			} else if(aios.binData.equals("stream")) {
				// use binary source...
				idx = loadImage(2, dobj.getText(), aios);
			} else if(aios.binData.equals("file")) {
				// use file source...
				idx = loadImage(1, dobj.getText(), aios);
			}
			else {
				final AIBinData bdata = this.styleInfo.getBinData(aios.binData);
				if (bdata == null) {
					return;
				}
				idx = loadImage(2, bdata.data, aios);
			}

			// With imgConstRate, the picture is scaled to fit the object while keeping its
			// proportions, using the pixel size of this.image from loadImage. Pixel sizes are
			// multiplied by 72/96, and the smaller of the width and height ratios is applied. A
			// 200 x 100 image becomes 150 x 75; in a 300 x 300 object the ratios are 2 and 4, so
			// it is drawn 300 x 150.
			if(aios.imgConstRate && this.image !=null) {
				final double i1WidthPX = this.image.getWidth();
				final double i1HeightPX = this.image.getHeight();

				final double i1Width = i1WidthPX * 72.0/96.0;
				final double i1Height = i1HeightPX * 72.0/96.0;

				final BufferedImage tempImage = this.image;
				final double tempi1Width = tempImage.getWidth() * 72.0/96.0;
				final double tempi1Height = tempImage.getHeight() * 72.0/96.0;

				final double widthRate = dobj.width / tempi1Width;
				final double heightRate = dobj.height / tempi1Height;
				final double whichOne = widthRate < heightRate ? widthRate : heightRate;
				final int imgWidth = (int)(whichOne * i1Width);
				final int imgHeight = (int)(whichOne * i1Height);

				String horiVerti = "";
				final int imgAlign = aios.imgAlign;

				// imgAlign 0–8 sets the horizontal position to imgAlign / 3 and the vertical
				// position to imgAlign % 3, where 0 is start, 1 middle and 2 end. Any other value
				// centers both ways.
				if(imgAlign == 0) {
					horiVerti = "0,0";
				}
				else if(imgAlign == 1) {
					horiVerti = "0,1";
				}
				else if(imgAlign == 2) {
					horiVerti = "0,2";
				}
				else if(imgAlign == 3) {
					horiVerti = "1,0";
				}
				else if(imgAlign == 4) {
					horiVerti = "1,1";
				}
				else if(imgAlign == 5) {
					horiVerti = "1,2";
				}
				else if(imgAlign == 6) {
					horiVerti = "2,0";
				}
				else if(imgAlign == 7) {
					horiVerti = "2,1";
				}
				else if(imgAlign == 8) {
					horiVerti = "2,2";
				}
				else {
					horiVerti = "1,1";
				}

				final int horizontal = Integer.parseInt(horiVerti.substring(0, 1));
				final int vertical = Integer.parseInt(horiVerti.substring(2));

				// The leftover space is split according to the position. Centered, the 300 x 150
				// picture above starts (300 - 150) / 2 = 75 below the object's top.
				int posX = left, posY = top;
				if (horizontal == 0) {//horizontal is left
				}
				else if (horizontal == 1) {//horizontal is middle
					posX = left + ((dobj.width - imgWidth) / 2);
				}
				else {//horizontal is right
					posX = left + (dobj.width - imgWidth);
				}

				if (vertical == 0) {//vertical is top

				}
				else if (vertical == 1) {//vertical is middle
					posY = top + ((dobj.height - imgHeight) / 2);
				}
				else {//vertical is bottom
					posY = top + (dobj.height - imgHeight);
				}

				final int xleft = posX;
				final int xright = posX + imgWidth;
				final int xtop = posY;
				final int xbottom = posY + imgHeight;

				int xrrindex, xcolrindex;
				int xrcindex, xcolcindex;

				int xleft_offset = 0, xright_offset = 0;
				int xtop_offset = 0, xbottom_offset = 0;

				if ((xrcindex = Collections.binarySearch(rowPositions, xtop)) < 0) {
					xrcindex = -(xrcindex + 2);
					xtop_offset = xtop - rowPositions.get(xrcindex);
				}
				if ((xrrindex = Collections.binarySearch(rowPositions, xbottom)) < 0) {
					xrrindex = -(xrrindex + 2);
					xbottom_offset = xbottom - rowPositions.get(xrrindex);
				}
				if ((xcolcindex = Collections.binarySearch(columnPositions, xleft)) < 0) {
					xcolcindex = -(xcolcindex + 2);
					xleft_offset = xleft - columnPositions.get(xcolcindex);
				}
				if ((xcolrindex = Collections.binarySearch(columnPositions, xright)) < 0) {
					xcolrindex = -(xcolrindex + 2);
					xright_offset = xright - columnPositions.get(xcolrindex);
				}

				// The fitted box replaces the object's anchor and is located with the same search
				// as above; its anchor type is not set again.
				anchor = drawing.createAnchor(toEmu(xleft_offset),
						toEmu(xtop_offset), toEmu(xright_offset),
						toEmu(xbottom_offset),
						(short) xcolcindex, xrcindex + this.rowOffset,
						(short) xcolrindex, xrrindex + this.rowOffset);
			}

			// An index of -1 from a failed load means no picture is added.
			if (idx != -1) {
				drawing.createPicture(anchor, idx);
			}
		} else if(type == 6) {
			// chart
			final AIBinData bdata = this.styleInfo.getBinData(aios.binData);
			final String chartData = dobj.getText();
			int idx;

			if(bdata == null) return;
			final String chartEngine;
			// bdata.type 2 or 6, type 7, and any other value select JFreeChartImage,
			// ChartDirectorImage and GenericChartImage respectively below.
			if(bdata.type == 2 || bdata.type == 6) {
				chartEngine = "JFreeChart";
			} else if(bdata.type == 7) {
				chartEngine = "ChartDirector";
			} else {
				chartEngine = "AIChart";
			}

			if(this.scriptManager.reportFile != null) {
				// stored reports carry the rendered image in the object value
				idx = addImage(Base64.decode(((String)dobj.value).getBytes("UTF-8")), aios.imgConstRate);
				if (idx != -1) {
					drawing.createPicture(anchor, idx);
				}
				return;
			}

			// imgConstRate is switched off on the shared style before rendering. The rendered file
			// therefore fills the anchor as is, and later objects with this style are not fitted
			// either.
			aios.imgConstRate = false;
			// Each renderer receives the object's box, its data text and the bin data.
			// render("PATH") yields a file path that loadImage then reads.
			if (chartEngine.indexOf("JFreeChart") != -1)
				idx = loadImage(1, new JFreeChartImage(left, top, dobj.width, dobj.height, chartData, bdata.data, this.reqres, aios, this.styleInfo, dobj.getName()).render("PATH"), aios);
			else if (chartEngine.indexOf("ChartDirector") != -1)
				idx = loadImage(1, new ChartDirectorImage(left, top, dobj.width, dobj.height, chartData, bdata.data, this.reqres, aios, this.styleInfo, dobj.getName()).render("PATH"), aios);
			else
				idx = loadImage(1, new GenericChartImage(left, top, dobj.width, dobj.height, chartData, bdata.data, this.reqres, aios, this.styleInfo, dobj.getName()).render("PATH"), aios);

			if (idx != -1) {
				drawing.createPicture(anchor, idx);
			}
		} else if(type == 7) {
			// barcode
			final AIBinData bdata = this.styleInfo.getBinData(aios.binData);
			final String data = dobj.getText();
			int idx;
			// An empty barcode text or missing bin data ends the method without drawing. A render
			// or load failure is logged and also draws nothing.
			if(data.equals("")) return;
			if(bdata == null) return;

			if(this.scriptManager.reportFile != null) {
				idx = addImage(Base64.decode(((String)dobj.value).getBytes("UTF-8")), aios.imgConstRate);
				if (idx != -1) {
					drawing.createPicture(anchor, idx);
				}
				return;
			}

			aios.imgConstRate = false;

			final BarcodeImageBuilder barcode = new BarcodeImageBuilder(left, top, dobj.width, dobj.height, data, bdata.data, this.reqres);
			try {
				idx = loadImage(1, barcode.render("PATH"), aios);
			} catch(final Exception e) {
				logError("#1140-1 " + e);
				return;
			}

			if (idx != -1) {
				drawing.createPicture(anchor, idx);
			}
		}

		// Fill and border apply only to the shapes of types 1 to 4. Lines skip the fill, and a
		// fill color of -1 means no fill.
		if(shape != null) {
			if (type != 4) {
				if (aios.fillColor != -1) {
					shape.setFillColor(AIFunction.getRed(aios.fillColor), AIFunction.getGreen(aios.fillColor), AIFunction.getBlue(aios.fillColor));
				} else {
					shape.setNoFill(true);
				}
			}

			final AIBorderShape bshape = styleInfo.getBorderShape(aios.borderShape);
			// Border type 0 sets line style 0 and leaves color and width untouched. Other types
			// map to styles as in applyBorderLineStyle, with width + 1.0, and type 8 ends at 3.0
			// because that value is set last.
			if(bshape.type == 0) {
				shape.setLineStyle(0);
			}
			else {
				if (bshape.type == 1) {
					shape.setLineStyle(0);
				} else if (bshape.type == (int) 3) {
					shape.setLineStyle(7);
				} else if (bshape.type == (int) 2) {
					shape.setLineStyle(2);
				} else if (bshape.type == (int) 4) {
					shape.setLineStyle(2);
				} else if (bshape.type == (int) 5) {
					shape.setLineStyle(2);
				} else {
					shape.setLineStyle(0);
				}

				shape.setLineStyleColor(AIFunction.getRed(bshape.lineColor), AIFunction.getGreen(bshape.lineColor), AIFunction.getBlue(bshape.lineColor));
				shape.setLineWidth(bshape.width + 1.0);

				// double border
				if (bshape.type == 8) {
					shape.setLineWidth(3.0);
				}
			}
		}


		//Set texts, if shape or textbox also exists...
		if(txtBox != null ){
			this.styleInfo.getCharShape(aios.charShape);
			final AIParaShape paraInfo = this.styleInfo.getParaShape(aios.paraShape);

			// The text box takes the rich text and uses the paragraph shape's four margins as
			// insets.
			txtBox.setText((XSSFRichTextString)createRichText(paragraphs));
			txtBox.setLeftInset(paraInfo.leftMargin);
			txtBox.setTopInset(paraInfo.topMargin);
			txtBox.setRightInset(paraInfo.rightMargin);
			txtBox.setBottomInset(paraInfo.bottomMargin);

			// With the text turned a quarter turn, the two axes trade roles. The object's
			// vertAlign sets the paragraph alignment, and the paragraph's align sets the box's
			// vertical anchor, mirrored between -90 and 90. Rotations other than 0, 90 and -90 get
			// no alignment. Paragraph alignment is set only on the first paragraph of the box.
			if(paraInfo.rotation != 0) {
				if (paraInfo.rotation == -90) {

					if (aios.vertAlign == 0) {
						txtBox.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.L);
					} else if (aios.vertAlign == 1) {
						txtBox.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.CTR);
					} else {
						txtBox.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.R);
					}

					if(paraInfo.align == 1) {
						txtBox.setVerticalAlignment(VerticalAlignment.CENTER);
					} else if(paraInfo.align == 2) {
						txtBox.setVerticalAlignment(VerticalAlignment.TOP);
					} else{
						txtBox.setVerticalAlignment(VerticalAlignment.BOTTOM);
					}

					txtBox.setTextDirection(TextDirection.VERTICAL);
				} else if (paraInfo.rotation == 90) {

					if (aios.vertAlign == 0) {
						txtBox.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.R);
					} else if (aios.vertAlign == 1) {
						txtBox.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.CTR);
					} else {
						txtBox.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.L);
					}

					if(paraInfo.align == 1) {
						txtBox.setVerticalAlignment(VerticalAlignment.CENTER);
					} else if(paraInfo.align == 2) {
						txtBox.setVerticalAlignment(VerticalAlignment.BOTTOM);
					} else{
						txtBox.setVerticalAlignment(VerticalAlignment.TOP);
					}

					txtBox.setTextDirection(TextDirection.VERTICAL_270);
				}
			} else {

				// Unrotated text uses vertAlign for the box's vertical anchor and align for the
				// first paragraph: 1 centers, 2 right-aligns, and anything else left-aligns.
				if(aios.vertAlign == 0) {
					txtBox.setVerticalAlignment(VerticalAlignment.TOP);
				}
				else if(aios.vertAlign == 1) {
					txtBox.setVerticalAlignment(VerticalAlignment.CENTER);
				}
				else {
					txtBox.setVerticalAlignment(VerticalAlignment.BOTTOM);
				}

				if(paraInfo.align == 1) {
					txtBox.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.CTR);
				} else if(paraInfo.align == 2) {
					txtBox.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.R);
				} else {
					txtBox.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.L);
				}

			}

		}

		//border 처리...
		if(type == 5 || type == 9) {
			// Images get their frame from separate border objects drawn after the picture.
			if(aios.borderShape!=0 || aios.leftBorder != 0 || aios.topBorder != 0 || aios.rightBorder != 0 || aios.bottomBorder!= 0) {
				this.writeBorderObjects(dobj);
			}
		}

	}

	/**
	 * Turns an image's border settings into draw objects for writeBorderLine. A non-zero
	 * borderShape gives one rectangle with the image's own style and box. Otherwise, each non-zero
	 * side gives a zero-width or zero-height line along that edge.
	 */
	private void writeBorderObjects(final AIDrawObj dobj) {

		final AIObjectStyle aios = this.styleInfo.getObjectStyle(dobj.style);
		AIDrawObj line;

		if(aios.borderShape != 0 ) {
			// rectangle around the whole object
			line = new AIDrawObj();
			line.type = 1;
			line.left = dobj.left;
			line.top = dobj.top;
			line.width = dobj.width;
			line.height = dobj.height;
			line.style = dobj.style;

			this.writeBorderLine(line);
		}
		else {
			// separate lines for each side
			if(aios.leftBorder != 0) {
				line = new AIDrawObj();
				line.type = 4;
				line.left = dobj.left;
				line.top = dobj.top;
				line.width = 0 ;
				line.height = dobj.height;

				// Each side line gets a copy of the image style whose borderShape is that side's
				// border. The copy is registered through addObjectStyle so writeBorderLine can
				// look it up by id, and a new style is added on every call.
				final AIObjectStyle nobj = new AIObjectStyle(aios);
				nobj.borderShape = aios.leftBorder;
				line.style = styleInfo.addObjectStyle(nobj);

				this.writeBorderLine(line);
			}

			if(aios.rightBorder != 0) {
				line = new AIDrawObj();
				line.type = 4;
				// The right line sits at left + width as a vertical segment of width 0; the bottom
				// line below sits at top + height with height 0.
				line.left = dobj.left + dobj.width;
				line.top = dobj.top;
				line.width = 0 ;
				line.height = dobj.height;

				final AIObjectStyle nobj = new AIObjectStyle(aios);
				nobj.borderShape = aios.rightBorder;
				line.style = styleInfo.addObjectStyle(nobj);

				this.writeBorderLine(line);
			}

			if(aios.topBorder != 0) {
				line = new AIDrawObj();
				line.type = 4;
				line.left = dobj.left;
				line.top = dobj.top;
				line.width = dobj.width ;
				line.height = 0;

				final AIObjectStyle nobj = new AIObjectStyle(aios);
				nobj.borderShape = aios.topBorder;
				line.style = styleInfo.addObjectStyle(nobj);

				this.writeBorderLine(line);
			}

			if(aios.bottomBorder != 0) {
				line = new AIDrawObj();
				line.type = 4;
				line.left = dobj.left;
				line.top = dobj.top + dobj.height;
				line.width = dobj.width ;
				line.height = 0;

				final AIObjectStyle nobj = new AIObjectStyle(aios);
				nobj.borderShape = aios.bottomBorder;
				line.style = styleInfo.addObjectStyle(nobj);

				this.writeBorderLine(line);
			}
		}
	}

	/**
	 * Anchors a type-1 rectangle or type-4 line the same way writeDrawObj does and gives it its
	 * style's border, with no fill. A zero-width or zero-height box lands on the same column or
	 * row at both ends, which gives a straight vertical or horizontal line. Other types create
	 * nothing.
	 */
	private void writeBorderLine(final AIDrawObj dobj) {
		final AIObjectStyle aios = this.styleInfo.getObjectStyle(dobj.style);

		final int left = dobj.getLeft(), top = dobj.getTop();
		final int right = left + dobj.getWidth(), bottom = top + dobj.getHeight();

		int rrindex, colrindex;
		int rcindex, colcindex;

		int left_offset = 0, right_offset = 0;
		int top_offset = 0, bottom_offset = 0;


		if ((rcindex = Collections.binarySearch(rowPositions, top)) < 0) {
			rcindex = -(rcindex + 2);
			top_offset = top - rowPositions.get(rcindex);
		}
		if ((rrindex = Collections.binarySearch(rowPositions, bottom)) < 0) {
			rrindex = -(rrindex + 2);
			bottom_offset = bottom - rowPositions.get(rrindex);
		}
		if ((colcindex = Collections.binarySearch(columnPositions, left)) < 0) {
			colcindex = -(colcindex + 2);
			left_offset = left - columnPositions.get(colcindex);
		}
		if ((colrindex = Collections.binarySearch(columnPositions, right)) < 0) {
			colrindex = -(colrindex + 2);
			right_offset = right - columnPositions.get(colrindex);
		}

		final SXSSFDrawing drawing = this.sheet.createDrawingPatriarch();

		ClientAnchor anchor = drawing.createAnchor(toEmu(left_offset),
				toEmu(top_offset), toEmu(right_offset),
				toEmu(bottom_offset),
				(short) colcindex, rcindex+ this.rowOffset,
				(short) colrindex, rrindex + this.rowOffset);

		anchor.setAnchorType(AnchorType.MOVE_AND_RESIZE);

		XSSFShape shape=null;

		if(dobj.type == 1) {
			final XSSFSimpleShape ooshape = this.sheet.getDrawingPatriarch().createSimpleShape((XSSFClientAnchor) anchor);
			ooshape.setShapeType(ShapeTypes.RECT);
			shape = ooshape;
		} else if(dobj.type == 4){
			final XSSFSimpleShape ooshape = this.sheet.getDrawingPatriarch().createSimpleShape((XSSFClientAnchor) anchor);
			ooshape.setShapeType(ShapeTypes.LINE);
			shape = ooshape;
		}

		if (shape != null ) {
			shape.setNoFill(true);
			final AIBorderShape bshape = styleInfo.getBorderShape(aios.borderShape);
			// Border type 0 hides the line with style -1 and skips color and width.
			if(bshape.type == 0) {
				shape.setLineStyle(-1);
				return;
			}
			if (bshape.type == 1 ) {
				shape.setLineStyle(0);
			} else if(bshape.type == (int) 3 ) {
				shape.setLineStyle(7);
			} else if( bshape.type == (int) 2 ){
				shape.setLineStyle(2);
			} else if( bshape.type == (int) 4 ){
				shape.setLineStyle(2);
			} else if( bshape.type == (int) 5 ){
				shape.setLineStyle(2);
			} else {
				shape.setLineStyle(0);
			}

			shape.setLineStyleColor(AIFunction.getRed(bshape.lineColor), AIFunction.getGreen(bshape.lineColor) , AIFunction.getBlue(bshape.lineColor));
			shape.setLineWidth(bshape.width + 1.0);
			// double border
			if (bshape.type == 8) {
				// Here the 3.0 width for type 8 is set after the general width, so it takes
				// effect.
				shape.setLineWidth(3.0);
			}
		}

	}

	/**
	 * Splits the color with AIFunction.getRed, getGreen and getBlue and wraps the result as an
	 * XSSFColor through java.awt.Color. Color throws IllegalArgumentException for a component
	 * outside 0–255.
	 */
	private static XSSFColor toXssfColor(final int cellColor) {
		final int R,G,B;
		R = AIFunction.getRed(cellColor);
		G = AIFunction.getGreen(cellColor);
		B = AIFunction.getBlue(cellColor);
		final Color color = new Color(R,G,B);
		return new XSSFColor(color);
	}

	/**
	 * Maps a border type and width to a POI cell border style. Type 1 is thin below 1.5, medium
	 * from 1.5 up to 3.0, and thick from 3.0, so widths 0.5, 2.0 and 3.0 give THIN, MEDIUM and
	 * THICK. Type 8 is MEDIUM; type 2 is MEDIUM_DASHED from 1.5 and DASHED below; type 3 is
	 * DOTTED; types 4 and 5 are DASHED; any other type is NONE.
	 */
	private static BorderStyle toBorderStyle(final int atype, final double width) {
		BorderStyle xstyle = BorderStyle.NONE;
		if (atype == 1){
			if (1.5 <= width && width < 3.0) {
				xstyle = BorderStyle.MEDIUM;
			} else if (3.0 <= width) {
				xstyle = BorderStyle.THICK;
			} else {
				xstyle = BorderStyle.THIN;
			}
		} else if(atype == 8) {
			xstyle = BorderStyle.MEDIUM;
		} else if( atype == 2) {
			if ( 1.5 <= width) {
				xstyle = BorderStyle.MEDIUM_DASHED;
			} else {
				xstyle = BorderStyle.DASHED;
			}
		} else if( atype == 3 ) {
			xstyle = BorderStyle.DOTTED;
		} else if( atype == 4 ) {
			xstyle = BorderStyle.DASHED;
		} else if( atype == 5 ) {
			xstyle = BorderStyle.DASHED;
		}
		return xstyle;
	}

	// type: 0 = url, 1 = file path, 2 = base64 data
	@SneakyThrows
	private int loadImage(int type, String data, AIObjectStyle aios) {
        // Gets image bytes from the given source and adds them to the workbook as a PNG picture.
        // It returns the picture index, or -1 when nothing could be read or added. With
        // aios.imgConstRate the bytes are also decoded into this.image for fitting in
        // writeDrawObj. Only URL loads use imageCache.
        byte[] bytes = null;
        int pictureIdx = 0;
		InputStream istream = null;
		HttpURLConnection urlConnection = null;
		try{
			switch(type) {
			case 0:
				// The servlet-context route is used only when urlImageToLocalFileImage is set,
				// imageAbsoluteURL is not, and the style is not absolute. It reads urlPath with
				// the context path removed, so writeDrawObj must have rebuilt urlPath for this
				// image.
				if (  AIScriptManager.aiProps.getProperties("urlImageToLocalFileImage") != null &&
						AIScriptManager.aiProps.getProperties("imageAbsoluteURL") == null && aios.absoluteURL == false ) {
					// Web context를 활용하여 파일 스트림 가져오기
					bytes = this.imageCache.get(data);
					if(bytes == null) {
						ServletContext oContext = this.reqres.getPageContext().getServletContext();
						String ctxPath = oContext.getContextPath();
						istream = oContext.getResourceAsStream(this.urlPath.toString().replaceFirst(ctxPath, ""));
						if(istream == null) {
							logError("#1011 local file image get failed....");
							return -1;
						}
						bytes = AIFunction.readStreamAll(istream);
						istream.close();

						// The cache is emptied whenever a miss finds more than 20 entries, so it
						// never holds more than 21.
						if(this.imageCache.size() > 20) this.imageCache.clear();
						this.imageCache.put(data, bytes);
					}
				} else {
					bytes = this.imageCache.get(data);
					if (bytes == null) {
						try {
							String domainName = AIScriptManager.aiProps.getProperties("domainName");
							String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");
							// When domainName and ipAddress are both configured, every occurrence
							// of the domain in the URL is replaced by the address before
							// connecting.
							if( domainName != null && ipAddress != null ) {
								data = data.replace(domainName, ipAddress);
							}
							String serverKind = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind");
							String[] paramString;
							// When the server kind setting contains the matched server text and
							// names a host after a comma, the request goes over HTTPS to that
							// host. The optional third part is the port (-1 selects the default),
							// the data text is the file part, and the JDK's https handler is used.
							// In every other case the URL is opened as given.
							if(serverKind != null) {
								if(serverKind.indexOf("weblogic") != -1) {
									paramString = serverKind.split(",");
									if(paramString.length > 1) {
										urlConnection = (HttpURLConnection)new URL("https", paramString[1], (paramString.length > 2) ? AIFunction.atoi(paramString[2]) : -1,
													data, new Handler()).openConnection();
									}
									else {
										urlConnection = (HttpURLConnection)new URL(data).openConnection();
									}
								}
								else {
									urlConnection = (HttpURLConnection)new URL(data).openConnection();
								}
							}
							else {
								urlConnection = (HttpURLConnection)new URL(data).openConnection();
							}
							urlConnection.setRequestMethod("GET");
							urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
							urlConnection.setUseCaches(false);
							urlConnection.setDoOutput(true);
							urlConnection.setDoInput(true);

							StringBuilder cook = null;
							final String imageHost = urlConnection.getURL().getHost();
							// Request cookies with non-empty values are forwarded only when the
							// image host equals the request's server name, ignoring case, or
							// equals the configured ipAddress. The header reads like a=1; b=2;
							// with a trailing separator.
							if(reqres.getRequest().getCookies() != null
									&& (imageHost.equalsIgnoreCase(reqres.getRequest().getServerName()) || imageHost.equals(ipAddress))) {
								Iterator itor = Arrays.asList(reqres.getRequest().getCookies()).iterator();
								cook = new StringBuilder();
								while(itor.hasNext()) {
									Cookie ck = (Cookie) itor.next();
									if(!ck.getValue().equals("")) {
										cook.append(ck.getName());
										cook.append("=");
										cook.append(ck.getValue());
										cook.append("; ");
									}
								}
								urlConnection.setRequestProperty("Cookie", cook.toString());
							}
							// A non-200 status is only logged, and reading continues below.
							int responseCode = urlConnection.getResponseCode();
							if(responseCode != HttpURLConnection.HTTP_OK) {
								logError("#1010 url image get failed....");
							}

						} catch(Exception e) {
							logError("#1015 " + e);
						}
						// Errors in the block above are logged and reading still goes on. An
						// exception from getInputStream leaves through @SneakyThrows, and
						// writeDrawObj's catch around URL loads turns it into -1.
						istream = urlConnection.getInputStream();
						bytes = AIFunction.readStreamAll(istream);

						if(this.imageCache.size() > 20) this.imageCache.clear();
						this.imageCache.put(data, bytes);
					}
				}
				break;
			case 2:
				// line breaks are stripped before decoding
				String tmpData = data.replaceAll("\r\n", "");
				bytes = Base64.decode(tmpData.getBytes("UTF-8"));
				break;
			case 1:
				try {
					// A missing file is logged and yields -1; other read errors leave through
					// @SneakyThrows.
					istream = new FileInputStream(data);
					bytes = AIFunction.readStreamAll(istream);
				} catch (FileNotFoundException e) {
					logError("#1029 " + data);
					logError("#1030 " + e);
					return -1;
				}
				break;
			default:
				break;
			}

			if(bytes != null) {
				if(aios.imgConstRate) {
					this.image = ImageIO.read(new ByteArrayInputStream(bytes));
				}
				try {
					// The bytes are registered as PNG whatever their actual format. A POI failure
					// is logged and yields -1.
					pictureIdx = this.workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
				} catch(Exception e) {
					logError("#1051 " + e);
					return -1;
				}
			} else {
				return -1;
			}

		} finally {
			// The finally block closes whatever stream is still open. A close failure returns -1,
			// which replaces the index.
			if(istream != null) {
				try {
					istream.close();
					istream = null;
				} catch (IOException e) {
					logError("#1045 " + e);
					return -1;
				}
			}
		}

        return pictureIdx;
    }

	/**
	 * Registers already decoded bytes, such as stored chart and barcode images, as a PNG picture.
	 * Null bytes or a POI failure give -1, and chkConstRate also decodes the bytes into
	 * this.image.
	 */
	@SneakyThrows
	private int addImage(byte[] imgBuf, boolean chkConstRate) {
		byte[] bytes = null;
		int pictureIdx = 0;

		bytes = imgBuf;
		if(bytes != null) {
			if(chkConstRate) {
				this.image = ImageIO.read(new ByteArrayInputStream(bytes));
			}
			try {
				pictureIdx = this.workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
			} catch(Exception e) {
				logError("#1051 " + e);
				return -1;
			}
		} else {
			return -1;
		}

		return pictureIdx;
	}

	/**
	 * Formats the current local time with SimpleDateFormat. createFileName passes yyMMddhhmmssSSS,
	 * in which hh is the hour on the 12-hour clock.
	 */
	private static String formatCurrentTime(String format) {
		final Calendar calendar = Calendar.getInstance();
		final SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(calendar.getTime());
	}

	/**
	 * Builds a file name from a base, a random int, a dash, the time stamp and ".xlsx". The random
	 * int can be negative, so a minus sign can appear. The base is the last path element of the
	 * filename parameter, taken by File.getName, or AItoExcel when that parameter is absent.
	 */
	private String createFileName() {
		final Random ran = new Random();
		final int ranVal = ran.nextInt();

		final StringBuilder str = new StringBuilder();
		if (this.reqres.getParameter("filename") != null)
		{
			str.append(new File(this.reqres.getParameterB("filename")).getName()).append(String.format("%d", ranVal)).append("-").append(formatCurrentTime("yyMMddhhmmssSSS")).append(".xlsx");
		}
		else
		{
			str.append("AItoExcel").append(String.format("%d", ranVal)).append("-").append(formatCurrentTime("yyMMddhhmmssSSS")).append(".xlsx");
		}
		return str.toString();

	}

	/**
	 * Every message goes to the request's logger at error level with an AItoEXCEL prefix.
	 */
	private void logError(Object msg) {
		logger.error("AItoEXCEL " + msg);
	}

}
