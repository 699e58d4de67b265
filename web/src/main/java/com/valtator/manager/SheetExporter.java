/*
 * Turns a paged report held by the script manager into an xlsx workbook with POI's streaming SXSSF
 * API, and either saves it in the server's output folder or streams it as a servlet download. Each
 * entry point first builds page tables when the report store type is 0. It then collects, sorts
 * and trims the column edges of the pages that share a sheet into columnPositions, and calls
 * fillPage for each page. fillPage sizes columns and rows, draws floating objects ordered by
 * z-index, and writes each cell through writeCell, which uses a cache of cell styles keyed by
 * report style id. rowOffset holds the next free sheet row across the tables and pages of one
 * sheet and is reset whenever a new sheet starts. Because sh, row, columnPositions and
 * rowPositions are shared fields, an instance serves one export at a time, and errors are logged
 * with numbered codes and rethrown unchecked through rethrow.
 */
package com.valtator.manager;

import ai2.org.apache.poi.common.usermodel.HyperlinkType;
import ai2.org.apache.poi.ss.usermodel.BorderStyle;
import ai2.org.apache.poi.ss.usermodel.Cell;
import ai2.org.apache.poi.ss.usermodel.CellType;
import ai2.org.apache.poi.ss.usermodel.ClientAnchor.AnchorType;
import ai2.org.apache.poi.ss.usermodel.FillPatternType;
import ai2.org.apache.poi.ss.usermodel.HorizontalAlignment;
import ai2.org.apache.poi.ss.usermodel.CellStyle;
import ai2.org.apache.poi.ss.usermodel.CreationHelper;
import ai2.org.apache.poi.ss.usermodel.DataFormat;
import ai2.org.apache.poi.ss.usermodel.Font;
import ai2.org.apache.poi.ss.usermodel.Hyperlink;
import ai2.org.apache.poi.ss.usermodel.PrintSetup;
import ai2.org.apache.poi.ss.usermodel.RichTextString;
import ai2.org.apache.poi.ss.usermodel.Row;
import ai2.org.apache.poi.ss.usermodel.Sheet;
import ai2.org.apache.poi.ss.usermodel.VerticalAlignment;
import ai2.org.apache.poi.ss.usermodel.Workbook;
import ai2.org.apache.poi.ss.util.CellRangeAddress;
import ai2.org.apache.poi.ss.util.CellUtil;
import ai2.org.apache.poi.xssf.streaming.SXSSFSheet;
import ai2.org.apache.poi.xssf.streaming.SXSSFWorkbook;
import ai2.org.apache.poi.xssf.usermodel.XSSFCellStyle;
import ai2.org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import ai2.org.apache.poi.xssf.usermodel.XSSFColor;
import ai2.org.apache.poi.xssf.usermodel.XSSFDrawing;
import ai2.org.apache.poi.xssf.usermodel.XSSFFont;
import ai2.org.apache.poi.xssf.usermodel.XSSFRichTextString;
import ai2.org.apache.poi.xssf.usermodel.XSSFShape;
import ai2.org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import ai2.org.apache.poi.xssf.usermodel.XSSFTextBox;

import java.awt.image.BufferedImage;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextAlignType;

public final class SheetExporter {

    /** Logger instance to record diagnostic and error information. */
    private Logger logger;

    // POI
    private SXSSFWorkbook wb;
    /**
     * Made from wb at the start of every export; writeCell uses it for hyperlinks and toRichText
     * for rich strings, so it must be set before fillPage runs.
     */
    private CreationHelper creationHelper;
    /**
     * Sheet currently being filled; every entry point reassigns it before its pages are rendered,
     * and fillPage, writeCell, drawObject and drawBorderLine all write to whatever it holds at
     * that moment.
     */
    private SXSSFSheet sh;
    /**
     * Sheet row the next cell goes into; fillPage points it at the right row before each writeCell
     * call, and writeCell creates its POI cell on it.
     */
    private Row row;
    /**
     * POI cell last created by writeCell, which refers to it as this.cell because its parameter
     * named cell is the report cell object.
     */
    private Cell cell;

 // style
    /** Style of the cell being written. */
    private XSSFCellStyle cellStyle;

    /** Cache for reusing cell styles across the exported workbook. */
    private Map<String, XSSFCellStyle> cellStyleCache = null;

    /** Request holding the export parameters. */
    private AIreqres request;

    /** Sorted, unique column positions of the current sheet. */
    private List<Integer> columnPositions = new ArrayList<>();

    /** Row positions of the table being written. */
    private List<Integer> rowPositions;

    /** Last image read, used for keeping the aspect ratio. */
    private BufferedImage image;

    /** 특정 이미지가 두번 이상 나왔을 경우에, 처음 나왔을때 이미지를 저장한다.<br/> 이미지의 주소와 이미지의 <code>byte[]</code>방식으로 내용을 저장한다. */
    private Map<String, byte[]> imageCache;

    /** Relative path built for the last URL image. */
    private StringBuilder imageUrlPath;

    /** Script manager holding the report pages. */
    private AIScriptManager scriptManager;

    /** Sheet row where the next table starts. */
    private int rowOffset = 0;


    /**
     * Stores the collaborators, starts empty style and image caches and takes the logger from the
     * request, so request must not be null.
     */
    public SheetExporter(AIScriptManager scriptManager, AIStyleInfo styleInfo,
            AIBandInfo bandInfo, AIreqres request) {
        this.scriptManager = scriptManager;
        this.styleInfo = styleInfo;
        this.cellStyleCache = new HashMap<String, XSSFCellStyle>();
        this.request = request;
        this.logger = request.getLogger();

        this.imageCache = new HashMap<String, byte[]>();

        // Every paragraph shape whose wordWrap is 1 is set to 0 in place on the passed styleInfo,
        // so the change stays in that object after export.
        for (int i = 0; i < styleInfo.paraShapes.size(); i++) {
            AIParaShape ps = styleInfo.paraShapes.get(i);
            if (ps.wordWrap == 1) {
                ps.wordWrap = 0;
            }
        }
    }

    /**
     * Renders every page onto one sheet named Sheet1, writes the workbook into the server output
     * folder and returns a one-element JSON array whose targetURL is the written path. All pages
     * share one merged column grid, and their tables stack downward through rowOffset. Any
     * failure, checked or not, leaves through rethrow.
     */
    public final String saveToFile() {
        try {
            // A window of -1 turns off SXSSF's automatic flushing, so rows stay in memory until
            // fillPage calls flushRows after each table; writeCell relies on this to reach every
            // row of a merged region.
            wb = new SXSSFWorkbook(-1);
            // writeCell and toRichText use creationHelper, so it must be set before any page is
            // filled.
            creationHelper = this.wb.getCreationHelper();
            sh = wb.createSheet("Sheet1");
            // Paper settings come from the first page only and apply to the whole sheet.
            AIPaperInfo paper = styleInfo.getPaperInfo(scriptManager.getPaperInfo(1));

            // POI takes margins in inches, so dividing by 72 reads the paper margins as points; a
            // left margin of 36 becomes 0.5 inch.
            sh.setMargin(Sheet.LeftMargin, paper.getLeftMargin() / 72.0);
            sh.setMargin(Sheet.RightMargin, paper.getRightMargin() / 72.0);
            sh.setMargin(Sheet.TopMargin, paper.getTopMargin() / 72.0);
            sh.setMargin(Sheet.BottomMargin, paper.getBottomMargin() / 72.0);
            sh.setMargin(Sheet.HeaderMargin, paper.getHeaderMargin() / 72.0);
            sh.setMargin(Sheet.FooterMargin, paper.getFooterMargin() / 72.0);
            sh.setHorizontallyCenter(true);
            PrintSetup printSetup = sh.getPrintSetup();
            printSetup.setPaperSize((short) paper.getDmPaperSize());
            printSetup.setLandscape(paper.getLandScape());
            printSetup.setScale((short) 97);
            printSetup.setValidSettings(false);

            // The list is a field that outlives earlier calls, so it is cleared before the
            // positions of all pages are added below.
            columnPositions.clear();
            int iPageNo = scriptManager.getPageSize();

            int iStoreType = scriptManager.getReportStoreType();
            // For store types other than 0 with excelMerge true, only the report's last page
            // (index iPageNo - 1) is flagged for merging, and no tables are built in the loop
            // below.
            if (iStoreType != 0
                    && request.getParam("excelMerge").equals("true")) {
                scriptManager.setExcelMerge(iPageNo - 1, true);
            }

            // The same three-element cellNames array goes to CreateTable for every page in merge
            // mode, so whatever one call leaves in it is what the next page receives.
            String[] cellNames = {"", "", ""};
            for (int iPage = 0; iPage < iPageNo; iPage++) {
                // Tables are built only for store type 0 and only on pages with objects;
                // excelMerge true selects the five-argument overload.
                if (iStoreType == 0) {
                    if (!scriptManager.getPage(iPage + 1).objects.isEmpty()) {
                        if (request.getParam("excelMerge").equals("true"))
                            scriptManager.getPage(iPage + 1).CreateTable(this.styleInfo, iPageNo, iPage, false, cellNames);
                        else
                            scriptManager.getPage(iPage + 1).CreateTable(this.styleInfo, iPageNo, false);
                    }
                }

                // Column positions of every page go into one list, because all pages land on the
                // same sheet and must share one column grid.
                columnPositions.addAll(scriptManager.getPageColPos(iPage + 1));
            }

            // remove duplicates
            Collections.sort(columnPositions);
            // Everything from the index AIFunction.unique returns onward is cut off, leaving only
            // the leading part of the sorted list; drawObject's binarySearch needs this list
            // sorted.
            columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();

            // Rendering is a second pass: fillPage sets column widths from the full merged list on
            // the first table, so every page's positions must be collected first. Each page is
            // closed as soon as it is filled.
            for (int iPage = 0; iPage < iPageNo; iPage++) {
                AIPage page = scriptManager.getPage(iPage + 1);
                fillPage(page);
                // free resources...
                page.close();
            }

            // 다운로드 아닐때 -> 실제 파일에 저장될 파일명 결정
            String outFile = resolveOutputPath();

            // The stream is closed in finally, and the workbook is closed and disposed there as
            // well; dispose removes SXSSF's temporary files even when writing failed.
            FileOutputStream out = new FileOutputStream(outFile);
            try {
                wb.write(out);
            } catch (final IOException ioex) {
                // A write failure is logged as #1010 and wrapped in a checked Exception, which the
                // outer catch passes on unchanged through rethrow.
                logError("#1010 "+ioex);
                throw new Exception(ioex);
            } finally {
                out.close();
                wb.close();
                wb.dispose();
            }

            // The result is JSON text such as [{"targetURL": "/out/report(1).xlsx"}], built by
            // concatenating the path.
            return "[{\"targetURL\": \"" + outFile + "\"}]";
        } catch (Throwable t) {
            // rethrow throws t itself, checked exceptions included; the throw keyword in front
            // only tells the compiler that the method ends here.
            throw rethrow(t);
        }
    }

    /**
     * Writes one sheet for each run of consecutive pages with the same sheet name. Each sheet is
     * named after its run and gets a column grid from that run's own tables; the file is then
     * saved as in saveToFile, and the same targetURL JSON is returned.
     */
    public final String saveSheetsByGroup() {
        try {
            wb = new SXSSFWorkbook(-1);
            creationHelper = this.wb.getCreationHelper();

            AIPaperInfo paper = styleInfo.getPaperInfo(scriptManager.getPaperInfo(1));
            // targetFirstPageNo holds the zero-based first page of each run, and sheetlabel holds
            // that run's name at the same index; both are raw Vectors read back with casts.
            Vector targetFirstPageNo = new Vector();
            Vector sheetlabel = new Vector();

            int iPageNo = scriptManager.getPageSize();
            String beforeCellName = "";
            int iStoreType = scriptManager.getReportStoreType();
            String[] cellNames = {"", "", ""};
            // First pass: tables are built and pages are split into runs. Example: sheet names A,
            // A, B over three pages give the starts 0 and 2 with the labels A and B.
            for(int iPage = 0; iPage < iPageNo; iPage++){

                if (iStoreType == 0) {
                    if (!scriptManager.getPage(iPage + 1).objects.isEmpty()) {
                        if (request.getParam("excelMerge").equals("true"))
                            scriptManager.getPage(iPage + 1).CreateTable(this.styleInfo, iPageNo, iPage, false, cellNames);
                        else
                            scriptManager.getPage(iPage + 1).CreateTable(this.styleInfo, iPageNo, false);
                    }
                }

                String currentGroup = scriptManager.getSheetName(iPage + 1);
                // A run starts at page 0 and wherever a page's sheet name differs from the
                // previous page's.
                if(iPage == 0 || !currentGroup.equals(beforeCellName)){
                    targetFirstPageNo.add(iPage);
                    sheetlabel.add(currentGroup);
                    beforeCellName = currentGroup;
                }

            }

            // pageNo is the number of runs, which is also the number of sheets created.
            int pageNo = targetFirstPageNo.size();

            for(int iCount = 0; iCount < pageNo; iCount++){
                // A run covers pages first to last - 1, where last is the next run's start, or the
                // page count for the final run. With starts 0 and 2 over 5 pages, the runs are
                // pages 0–1 and 2–4.
                int first = (int)targetFirstPageNo.get(iCount);

                int last;
                if(iCount < pageNo - 1){
                    last = (int)targetFirstPageNo.get(iCount + 1);
                }else{
                    last = scriptManager.getPageSize();
                }

                // With store type 0 and excelMerge true, the last page of each run is flagged for
                // merging.
                if (iStoreType == 0 && request.getParam("excelMerge").equals("true"))
                    scriptManager.setExcelMerge(last - 1, true);

                // Both are reset for each sheet: columns come only from this run's pages, and rows
                // start again at the top.
                columnPositions.clear();

                rowOffset = 0;

                // collect the column positions of the group's pages
                for(int iPage = first; iPage < last; iPage++){
                	AIPage page = scriptManager.getPage(iPage + 1);

                    // The tables are read from the page: cross tables give xBounds, and any other
                    // table is cast to AITableGrid for its columnEdges.
                    ListIterator tblIter = page.getTableIterator();
                    AITable tbl;
                    while (tblIter.hasNext()) {
                        tbl = (AITable) tblIter.next();
                        if (tbl instanceof CrossTable2)
                            columnPositions.addAll(((CrossTable2) tbl).xBounds);
                        else
                            columnPositions.addAll(((AITableGrid) tbl).columnEdges);
                    }
                }

                Collections.sort(columnPositions);
                columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();
                String currentGroup = (String)sheetlabel.get(iCount);

                // sh must hold the new sheet before the run's pages are filled, since fillPage
                // writes to whatever sheet sh holds.
                sh = wb.createSheet(currentGroup);
                sh.setMargin(Sheet.LeftMargin, paper.getLeftMargin() / 72.0);
                sh.setMargin(Sheet.RightMargin, paper.getRightMargin() / 72.0);
                sh.setMargin(Sheet.TopMargin, paper.getTopMargin() / 72.0);
                sh.setMargin(Sheet.BottomMargin, paper.getBottomMargin() / 72.0);
                sh.setMargin(Sheet.HeaderMargin, paper.getHeaderMargin() / 72.0);
                sh.setMargin(Sheet.FooterMargin, paper.getFooterMargin() / 72.0);
                sh.setHorizontallyCenter(true);
                PrintSetup printSetup = sh.getPrintSetup();
                printSetup.setPaperSize((short) paper.getDmPaperSize());
                printSetup.setLandscape(paper.getLandScape());
                printSetup.setScale((short) 97);
                printSetup.setValidSettings(false);

                // render
                for(int iPage = first; iPage < last; iPage++){
                	// Second pass over the run: each page is filled onto the new sheet, its tables
                	// stacking through rowOffset, and is then closed.
                	AIPage page = scriptManager.getPage(iPage + 1);
                	fillPage(page);
                	page.close();
                }

            }

            // 다운로드 아닐때 -> 실제 파일에 저장될 파일명 결정
            String outFile = resolveOutputPath();

            // Same write, close and dispose sequence as saveToFile, with the same #1010 logging on
            // a failed write.
            FileOutputStream out = new FileOutputStream(outFile);
            try {
                wb.write(out);
            } catch (final IOException ioex) {
                logError("#1010 "+ioex);
                throw new Exception(ioex);
            } finally {
                out.close();
                wb.close();
                wb.dispose();
            }

            return "[{\"targetURL\": \"" + outFile + "\"}]";
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }



    /**
     * Groups pages by a key taken from the name of the first table's top-left cell, or of its
     * first drawn object. It creates one sheet per group, named from pageArr at the group's index,
     * so pageArr needs at least one entry per group. When POI rejects a name, numbered variants
     * are tried.
     */
    public final String saveNamedSheets(ArrayList<String> pageArr){
        try {
            wb = new SXSSFWorkbook(-1); // xlsx
            creationHelper = this.wb.getCreationHelper();

            AIPaperInfo paper = styleInfo.getPaperInfo(scriptManager.getPaperInfo(1));
            Vector targetFirstPageNo = new Vector();
            Vector sheetlabel = new Vector();

            String beforeCellName = "";
            int iPageNo = scriptManager.getPageSize();
            int iStoreType = scriptManager.getReportStoreType();
            String[] cellNames = {"", "", ""};

            for(int iPage = 0; iPage < iPageNo; iPage++){
            	AIPage page = scriptManager.getPage(iPage + 1);
            	// Only the first table of each page is inspected, and it must be an AITableGrid
            	// for the cast to succeed.
            	AITableGrid pageTable = (AITableGrid)page.tableContainer.get(0);
            	String currCellName = "";

            	if(pageTable.cells.size() != 0){
            		// The group key is the part of the cell name before the first underscore, e.g.
            		// R12_amount gives R12.
            		AICellObj cells = pageTable.cells.get(0).get(0);
            		if (cells != null)
            		    currCellName = cells.name.substring(0, cells.name.indexOf("_"));
                }

            	if(currCellName.equals("")){
            		// 빈 셀일경우 그려진 도형의 이름으로..
            		AIDrawObj dobj = pageTable.drawObjects.get(0);
            		// A cell name that starts with an underscore also yields an empty key, so it
            		// too falls back to the first drawn object's name prefix.
            		currCellName = dobj.name.substring(0, dobj.name.indexOf("_"));
            	}

            	// A page whose key matches the previous page's joins the current group. A new key
            	// opens a group labelled Report plus the key without its first character, so R12
            	// becomes Report12.
            	if(!currCellName.equals("") && !currCellName.equals(beforeCellName)){
            		targetFirstPageNo.add(iPage);
            		sheetlabel.add(String.format("Report%s", currCellName.substring(1)));
            		beforeCellName = currCellName;
            	}

                if (iStoreType == 0) {
                   if (!page.objects.isEmpty()) {
                       // Unlike saveToFile, the five-argument CreateTable is called here with the
                       // page index before the page count.
                       if (request.getParam("excelMerge").equals("true")) {
                           page.CreateTable(this.styleInfo, iPage, iPageNo, false, cellNames);
                       } else {
                           page.CreateTable(this.styleInfo, iPageNo, false);
                       }
                   }
                }

            }

            // Group boundaries work as in saveSheetsByGroup: each group ends where the next
            // begins, and the last group ends at the page count.
            int pageNo = targetFirstPageNo.size();

            for(int iCount = 0; iCount < pageNo; iCount++){
                int first = (int)targetFirstPageNo.get(iCount);

                int last;
                if(iCount < pageNo - 1){
                    last = (int)targetFirstPageNo.get(iCount + 1);
                }else{
                    last = scriptManager.getPageSize();
                }

                columnPositions.clear();

                // Column positions come from this group's pages only, read from their tables.
                for(int iPage = first; iPage < last; iPage++){
                	AIPage page = scriptManager.getPage(iPage + 1);

                    ListIterator tblIter = page.getTableIterator();
                    AITable tbl;
                    while (tblIter.hasNext()) {
                        tbl = (AITable) tblIter.next();
                        if (tbl instanceof CrossTable2)
                            columnPositions.addAll(((CrossTable2) tbl).xBounds);
                        else
                            columnPositions.addAll(((AITableGrid) tbl).columnEdges);
                    }
                }

                Collections.sort(columnPositions);
                columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();
                // rowOffset is reset so the new sheet starts at row 0 and fillPage sets its column
                // widths.
                rowOffset = 0;
                try{
                    // A pageArr entry containing sheet, such as sheet3, means the generated Report
                    // label is used; any other entry is taken as the sheet name itself.
                    if(pageArr.get(iCount).indexOf("sheet") != -1){
                        sh = wb.createSheet((String)sheetlabel.get(iCount));
                    }else{
                        sh = wb.createSheet(pageArr.get(iCount));
                    }
                }catch(IllegalArgumentException ilax){
                    // After a rejected name, the suffixes 01 to 99 are tried on the pageArr entry,
                    // not on the generated label, e.g. Sales01, then Sales02. Each rejection is
                    // logged as #1016. If all 99 fail, i ends at 100 and the export stops with an
                    // exception.
                    int i = 1;
                    while (i < 100) {
                        try{
                            sh = wb.createSheet(pageArr.get(iCount) + String.format("%02d", i));
                        }catch(IllegalArgumentException ilax2){
                            logError("#1016 "+ilax2);
                            i++;
                            continue;
                        }
                        break;
                    }

                    if(i == 100){
                    	logError("#1017 sheet name error...");
                    	throw new Exception("Missing sheet name");
                    }
                }

                // Margins and print setup are applied per sheet from the first page's paper, the
                // same as in the other entry points.
                sh.setMargin(Sheet.LeftMargin, paper.getLeftMargin() / 72.0);
                sh.setMargin(Sheet.RightMargin, paper.getRightMargin() / 72.0);
                sh.setMargin(Sheet.TopMargin, paper.getTopMargin() / 72.0);
                sh.setMargin(Sheet.BottomMargin, paper.getBottomMargin() / 72.0);
                sh.setMargin(Sheet.HeaderMargin, paper.getHeaderMargin() / 72.0);
                sh.setMargin(Sheet.FooterMargin, paper.getFooterMargin() / 72.0);
                sh.setHorizontallyCenter(true);
                PrintSetup printSetup = sh.getPrintSetup();
                printSetup.setPaperSize((short) paper.getDmPaperSize());
                printSetup.setLandscape(paper.getLandScape());
                printSetup.setScale((short) 97);
                printSetup.setValidSettings(false);

                // render
                for(int iPage = first; iPage < last; iPage++){
                	AIPage page = scriptManager.getPage(iPage + 1);
                    fillPage(page);
                    // free resources...
                    page.close();
                }

            }

            // 다운로드 아닐때 -> 실제 파일에 저장될 파일명 결정
            String outFile = resolveOutputPath();

            // Same write, close and dispose sequence as saveToFile.
            FileOutputStream out = new FileOutputStream(outFile);
            try {
                wb.write(out);
            } catch (final IOException ioex) {
                logError("#1010 "+ioex);
                throw new Exception(ioex);
            } finally {
                out.close();
                wb.close();
                wb.dispose();
            }

            return "[{\"targetURL\": \"" + outFile + "\"}]";
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Puts each page on its own sheet named sheet1, sheet2 and so on, with a column grid from that
     * page's tables alone, then saves the file as saveToFile does.
     */
    public final String saveSheetPerPage() {
        try {
            wb = new SXSSFWorkbook(-1);
            creationHelper = this.wb.getCreationHelper();
            rowOffset = 0;
            AIPaperInfo paper = styleInfo.getPaperInfo(scriptManager.getPaperInfo(1));

            int iPageNo = scriptManager.getPageSize();
            int iStoreType = scriptManager.getReportStoreType();
            String[] cellNames = {"", "", ""};
            for (int iPage = 0; iPage < iPageNo; iPage++) {
            	AIPage page = scriptManager.getPage(iPage + 1);
    	        // Tables are built page by page inside the same loop that renders them, so each
    	        // page is built just before it is filled.
    	        if (iStoreType == 0) {
    	            if (!page.objects.isEmpty()) {
    	                if (request.getParam("excelMerge").equals("true"))
    	                    page.CreateTable(this.styleInfo, iPage, iPageNo, false, cellNames);
    	                else
    	                    page.CreateTable(this.styleInfo, iPageNo, false);
    	            }
    	        }

    	        // Cleared for every page, because each sheet has its own column grid.
    	        columnPositions.clear();
    		    // This flags the report's last page, not the current one, and runs again on each
    		    // pass of the loop.
    		    if (iStoreType != 0
    		            && request.getParam("excelMerge").equals("true")) {
    		        scriptManager.setExcelMerge(iPageNo - 1, true);
    		    }

                // Column edges come from this page's tables: xBounds for cross tables, columnEdges
                // for the rest.
                ListIterator tblIter = page.getTableIterator();
                AITable tbl;
                while (tblIter.hasNext()) {
                    tbl = (AITable) tblIter.next();
                    if (tbl instanceof CrossTable2) {
                        columnPositions.addAll(((CrossTable2) tbl).xBounds);
                    } else {
                        columnPositions.addAll(((AITableGrid) tbl).columnEdges);
                    }
                }
                // remove duplicates
                Collections.sort(columnPositions);
                columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();

    			// Sheet numbers are one-based: page index 0 becomes sheet1.
    			String sheetName = String.format("sheet%d", iPage + 1);
    			sh = wb.createSheet(sheetName);
    			sh.setMargin(Sheet.LeftMargin, paper.getLeftMargin() / 72.0);
    			sh.setMargin(Sheet.RightMargin, paper.getRightMargin() / 72.0);
    			sh.setMargin(Sheet.TopMargin, paper.getTopMargin() / 72.0);
    			sh.setMargin(Sheet.BottomMargin, paper.getBottomMargin() / 72.0);
    			sh.setMargin(Sheet.HeaderMargin, paper.getHeaderMargin() / 72.0);
    			sh.setMargin(Sheet.FooterMargin, paper.getFooterMargin() / 72.0);
    			sh.setHorizontallyCenter(true);
    			PrintSetup printSetup = sh.getPrintSetup();
    			printSetup.setPaperSize((short) paper.getDmPaperSize());
    			printSetup.setLandscape(paper.getLandScape());
    			printSetup.setScale((short) 97);
    			printSetup.setValidSettings(false);

    			// fill page object to workbook
    			fillPage(page);
    			// free resources...
    			page.close();

                // Reset after each page so the next sheet's first table starts at row 0 and sets
                // that sheet's column widths.
                rowOffset = 0;
            }

            // 다운로드 아닐때 -> 실제 파일에 저장될 파일명 결정
            String outFile = resolveOutputPath();

            FileOutputStream out = new FileOutputStream(outFile);
            try {
                wb.write(out);
            } catch (final IOException ioex) {
                logError("#1010 "+ioex);
                throw new Exception(ioex);
            } finally {
                out.close();
                wb.close();
                wb.dispose();
            }

            return "[{\"targetURL\": \"" + outFile + "\"}]";
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Determines the path of the Excel file written on the server.
     *
     * @return the path to use when writing the Excel workbook.
     */
    private String resolveOutputPath() {
        // Names are taken in the order excelfilename, then excelsavename, then a generated one; a
        // parameter whose value is the text null counts as not given.
        String outFile;
        // 다운로드 아닐때 -> 실제 파일에 저장될 파일명 결정 [
        if (!request.getParam("excelfilename").equals("null")) {
            // getName keeps only the last path component, so a value like dir/report.xlsx becomes
            // report.xlsx, appended directly to getPdfPath.
            outFile = AIScriptManager.aiURL.getPdfPath()
                    + new File(request.getParam("excelfilename")).getName();
        } else {
            if (!request.getParam("excelsavename").equals("null")) {
                String filename = request.getParam("excelsavename");
                outFile = AIScriptManager.aiURL.getPdfPath() + new File(filename).getName();
            } else {
                // generated file name in the server's output folder
                outFile = AIScriptManager.aiURL.getPdfPath() + buildFileName();
            }
        }
        // file already exists -> insert a new ordinal into the filename (ex : name(*).xlsx )
        File file = new File(outFile);

        // A name that already exists gets an ordinal before .xlsx: out.xlsx tries out(1).xlsx,
        // then out(2).xlsx and so on; a name without .xlsx gets the ordinal at its end.
        if (file.exists()) {
            int ord = 1;
            int insertedIndex = outFile.indexOf(".xlsx");
            if (insertedIndex == -1)
                insertedIndex = outFile.length();
            String newName = null;
            while (true) {
                newName = String.format("%s(%s)%s", outFile.substring(0, insertedIndex), ord, outFile.substring(insertedIndex));
                file = new File(newName);
                // The ord > 100 check runs after the name is built, so ordinals 1 to 100 are tried
                // before falling back to a fresh generated name, whose existence is not checked.
                if (ord > 100) {
                    outFile = AIScriptManager.aiURL.getPdfPath() + buildFileName();
                    break;
                }
                if (!file.exists()) {
                    outFile = newName;
                    break;
                }
                ord++;
            }
        }
        // ]
        return outFile;
    }

    /**
     * Populates the servlet response headers for download.
     */
    private void setDownloadHeaders() {
        // Picks the Content-Disposition file name from excelfilename, else excelsavename, else the
        // servlet path, keeping only the part after the last slash.
        try{
            // Stays empty only if no branch below assigns it.
            String fileEncode = "";
            try{
                // 다운로드 할때
                if (!request.getParam("excelfilename").equals(
                        "null")) {
                    String[] tmpSplit = request.getParam("excelfilename").
                            split("/");
                    // Firefox and Safari get the name's bytes in the platform default charset
                    // reinterpreted as latin1; every other browser gets the name URL-encoded as
                    // UTF-8.
                    if (request.getBrowser().indexOf("Firefox") != -1) {
                        fileEncode = "attachment; filename=" +
                                new String(tmpSplit[
                                           tmpSplit.length - 1].getBytes(),
                                           "latin1");
                    }
                    // Safari
                    else if (request.getBrowser().indexOf("Safari") != -1) {
                        fileEncode = "attachment; filename=" +
                                new String(tmpSplit[
                                           tmpSplit.length - 1].getBytes(),
                                           "latin1");
                    } else {
                        fileEncode = "attachment; filename=" +
                                URLEncoder.encode(tmpSplit[
                                                  tmpSplit.length - 1], "utf-8");
                    }
                    // replaceAll swaps every occurrence of jsp, so report.jsp becomes report.xlsx.
                    fileEncode = fileEncode.replaceAll("jsp", "xlsx");
                } else {
                    String headSAveName = request.getParam("excelsavename");
                    if (!headSAveName.equals("null")) {

                        String[] tmpSplit = headSAveName.split("/");
                        if (request.getBrowser().indexOf("Firefox") != -1) {
                            fileEncode = "attachment; filename=" +
                                    new String(tmpSplit[
                                               tmpSplit.length - 1].getBytes(),
                                               "latin1");
                        }
                        // Safari
                        else if (request.getBrowser().indexOf("Safari") != -1) {
                            fileEncode = "attachment; filename=" +
                                    new String(tmpSplit[
                                               tmpSplit.length - 1].getBytes(),
                                               "latin1");
                        } else {
                            fileEncode = "attachment; filename=" +
                                    URLEncoder.encode(tmpSplit[
                                                      tmpSplit.length - 1], "utf-8");
                        }
                        fileEncode = fileEncode.replaceAll("jsp", "xlsx");
                    } else {
                        // With neither name parameter set, the last segment of the servlet path is
                        // used without encoding, e.g. /reports/sales.jsp gives sales.xlsx.
                        String[] tmpSplit = request.getRequest().getServletPath().split("/");
                        String fileName = tmpSplit[tmpSplit.length - 1];

                        fileEncode = "attachment; filename=" + fileName;
                        fileEncode = fileEncode.replaceAll("jsp", "xlsx");
                    }
                }
            } catch(final Exception ex){
                logError("#1010 "+ex);
                throw new Exception(ex);
            }

            // line breaks would split the response header
            fileEncode = fileEncode.replaceAll("\\+", " ").replaceAll("[\r\n]", "");

            // URLEncoder writes spaces as plus signs, which the replacement above turns back into
            // spaces. Headers must be set before the workbook is written to the response body,
            // since a committed response ignores later header changes.
            this.request.getResponse().setHeader("Content-Disposition", fileEncode);
            this.request.getResponse().setContentType("application/vnd.ms-excel");
            // A fileDownloadToken=success cookie on path / is sent with the file.
            this.request.getResponse().setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");
        }catch(Throwable t){
            throw rethrow(t);
        }
    }

    /**
     * Write the workbook using a single sheet holding every page.
     *
     * @param response servlet response used for streaming.
     */
    public final void writeSingleSheet(final HttpServletResponse response) {
        try {
            // Headers come first because wb.write below streams the body, and after that the
            // response can no longer take headers.
            setDownloadHeaders();

            wb = new SXSSFWorkbook(-1);
            creationHelper = this.wb.getCreationHelper();
            sh = wb.createSheet("Sheet1");
            AIPaperInfo paper = styleInfo.getPaperInfo(scriptManager.getPaperInfo(1));
            sh.setMargin(Sheet.LeftMargin, paper.getLeftMargin() / 72.0);
            sh.setMargin(Sheet.RightMargin, paper.getRightMargin() / 72.0);
            sh.setMargin(Sheet.TopMargin, paper.getTopMargin() / 72.0);
            sh.setMargin(Sheet.BottomMargin, paper.getBottomMargin() / 72.0);
            sh.setMargin(Sheet.HeaderMargin, paper.getHeaderMargin() / 72.0);
            sh.setMargin(Sheet.FooterMargin, paper.getFooterMargin() / 72.0);
            sh.setHorizontallyCenter(true);
            PrintSetup printSetup = sh.getPrintSetup();
            printSetup.setPaperSize((short) paper.getDmPaperSize());
            printSetup.setLandscape(paper.getLandScape());
            printSetup.setScale((short) 97);
            printSetup.setValidSettings(false);

            // Column positions of all pages are merged into one grid for the single sheet, as in
            // saveToFile.
            columnPositions.clear();
            int iPageNo = scriptManager.getPageSize();

            int iStoreType = scriptManager.getReportStoreType();
    		if (iStoreType != 0
    		        && request.getParam("excelMerge").equals("true")) {
    		    scriptManager.setExcelMerge(iPageNo - 1, true);
    		}

            String[] cellNames = {"", "", ""};
            for (int iPage = 0; iPage < iPageNo; iPage++) {

                if (iStoreType == 0) {
                   if (!scriptManager.getPage(iPage + 1).objects.isEmpty()) {
                       if (request.getParam("excelMerge").equals("true"))
                           scriptManager.getPage(iPage + 1).CreateTable(
                                   this.styleInfo, iPageNo, iPage, false, cellNames);
                       else
                           scriptManager.getPage(iPage + 1).CreateTable(this.styleInfo, iPageNo, false);
                   }
                }
                // Positions come from getPageColPos for each page, not from iterating the tables.
                columnPositions.addAll(scriptManager.getPageColPos(iPage + 1));
            }

            Collections.sort(columnPositions);
            columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();

            for (int iPage = 0; iPage < iPageNo; iPage++) {
            	AIPage page = scriptManager.getPage(iPage + 1);
                fillPage(page);
                // free resources...
                page.close();
            }

            try {
                // The workbook is streamed directly into the response body; a write failure is
                // logged as #1010 and rethrown.
                wb.write(response.getOutputStream());
            } catch (final IOException ioex) {
                logError("#1010 "+ioex);
                throw new Exception(ioex);
            }
            wb.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Streaming form of saveSheetsByGroup: it sets the download headers, groups consecutive pages
     * by sheet name and writes one sheet per group to the response. Each group's column positions
     * come from getPageColPos rather than from iterating the tables.
     */
    public final void writeGroupedSheets(final HttpServletResponse response) {
        try {
            // Headers must be set before wb.write starts the response body.
            setDownloadHeaders();

            wb = new SXSSFWorkbook(-1);
            creationHelper = this.wb.getCreationHelper();
            AIPaperInfo paper = styleInfo.getPaperInfo(scriptManager.getPaperInfo(1));
            Vector targetFirstPageNo = new Vector();
            Vector sheetlabel = new Vector();

            int iPageNo = scriptManager.getPageSize();
            String beforeCellName = "";
            int iStoreType = scriptManager.getReportStoreType();
            String[] cellNames = {"", "", ""};
            for(int iPage = 0; iPage < iPageNo; iPage++){

                if (iStoreType == 0) {
                   if (!scriptManager.getPage(iPage + 1).objects.isEmpty()) {
                       if (request.getParam("excelMerge").equals("true"))
                           scriptManager.getPage(iPage + 1).CreateTable(
                                   this.styleInfo, iPageNo, iPage, false, cellNames);
                       else
                           scriptManager.getPage(iPage + 1).CreateTable(this.styleInfo, iPageNo, false);
                   }
                }

                String currentGroup = scriptManager.getSheetName(iPage + 1);
                if(iPage == 0 || !currentGroup.equals(beforeCellName)){
                    targetFirstPageNo.add(iPage);
                    sheetlabel.add(currentGroup);
                    beforeCellName = currentGroup;
                }
            }

            int pageNo = targetFirstPageNo.size();

            for(int iCount = 0; iCount < pageNo; iCount++){
                int first = (int)targetFirstPageNo.get(iCount);

                int last;
                if(iCount < pageNo - 1){
                    last = (int)targetFirstPageNo.get(iCount + 1);
                }else{
                    last = scriptManager.getPageSize();
                }

                // As in saveSheetsByGroup, the last page of each run is flagged when the store
                // type is 0 and excelMerge is true.
                if (iStoreType == 0 && request.getParam("excelMerge").equals("true"))
                    scriptManager.setExcelMerge(last - 1, true);

                columnPositions.clear();

                for(int iPage = first; iPage < last; iPage++){
                	scriptManager.getPage(iPage + 1);
                    // Only the pages of this group contribute columns to the sheet's grid.
                    columnPositions.addAll(scriptManager.getPageColPos(iPage + 1));
                }

                Collections.sort(columnPositions);
                columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();
                // Rows start again at 0 on each new sheet, which also makes fillPage set the
                // column widths.
                rowOffset = 0;

                String currentGroup = (String)sheetlabel.get(iCount);
                sh = wb.createSheet(currentGroup);
                sh.setMargin(Sheet.LeftMargin, paper.getLeftMargin() / 72.0);
                sh.setMargin(Sheet.RightMargin, paper.getRightMargin() / 72.0);
                sh.setMargin(Sheet.TopMargin, paper.getTopMargin() / 72.0);
                sh.setMargin(Sheet.BottomMargin, paper.getBottomMargin() / 72.0);
                sh.setMargin(Sheet.HeaderMargin, paper.getHeaderMargin() / 72.0);
                sh.setMargin(Sheet.FooterMargin, paper.getFooterMargin() / 72.0);
                sh.setHorizontallyCenter(true);
                PrintSetup printSetup = sh.getPrintSetup();
                printSetup.setPaperSize((short) paper.getDmPaperSize());
                printSetup.setLandscape(paper.getLandScape());
                printSetup.setScale((short) 97);
                printSetup.setValidSettings(false);

                // render
                for(int iPage = first; iPage < last; iPage++){
                	AIPage page = scriptManager.getPage(iPage + 1);
                    fillPage(page);
                    // free resources...
                    page.close();
                }
            }

            try {
                // Streams the finished workbook into the response after all groups are rendered.
                wb.write(response.getOutputStream());
            } catch (final IOException ioex) {
                logError("#1010 "+ioex);
                throw new Exception(ioex);
            }
            wb.close();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Streaming form of saveNamedSheets, with the same first-cell key grouping and pageArr naming.
     * Here CreateTable runs for store type 0 even on pages without objects.
     */
    public final void writeNamedSheets(final HttpServletResponse response, ArrayList<String> pageArr) {
        try {
            setDownloadHeaders();

            wb = new SXSSFWorkbook(-1);
            creationHelper = this.wb.getCreationHelper();

            AIPaperInfo paper = styleInfo.getPaperInfo(scriptManager.getPaperInfo(1));
            Vector targetFirstPageNo = new Vector();
            Vector sheetlabel = new Vector();

            String beforeCellName = "";
            int iPageNo = scriptManager.getPageSize();
            int iStoreType = scriptManager.getReportStoreType();
            String[] cellNames = {"", "", ""};
            for(int iPage = 0; iPage < iPageNo; iPage++){
            	AIPage page = scriptManager.getPage(iPage + 1);
            	// Only the first table of the page is read for the key, and it must be an
            	// AITableGrid.
            	AITableGrid pageTable = (AITableGrid)page.tableContainer.get(0);

            	String currCellName = "";
            	if(pageTable.cells.size() != 0){
            		AICellObj cells = pageTable.cells.get(0).get(0);
                    // A null top-left cell leaves the key empty, so the drawn-object fallback
                    // below applies.
                    if(cells == null)
                        currCellName = "";
                    else
            		    currCellName = cells.name.substring(0, cells.name.indexOf("_"));
                }

            	if(currCellName.equals("")){
            		// 빈 셀일경우 그려진 도형의 이름으로..
            		AIDrawObj dobj = pageTable.drawObjects.get(0);
            		currCellName = dobj.name.substring(0, dobj.name.indexOf("_"));
            	}

            	if(!currCellName.equals("") && !currCellName.equals(beforeCellName)){
            		targetFirstPageNo.add(iPage);
            		sheetlabel.add(String.format("Report%s", currCellName.substring(1)));
            		beforeCellName = currCellName;
            	}

                // Tables are built in this first pass, before any column positions are read from
                // them.
                if (iStoreType == 0) {
                    if (request.getParam("excelMerge").equals("true"))
                        page.CreateTable(this.styleInfo, iPage, iPageNo, false, cellNames);
                    else
                    	page.CreateTable(this.styleInfo, iPageNo, false);
                }
            }

            int pageNo = targetFirstPageNo.size();

            for(int iCount = 0; iCount < pageNo; iCount++){
                int first = (int)targetFirstPageNo.get(iCount);

                int last;
                if(iCount < pageNo - 1){
                    last = (int)targetFirstPageNo.get(iCount + 1);
                }else{
                    last = scriptManager.getPageSize();
                }

                columnPositions.clear();

                for(int iPage = first; iPage < last; iPage++){
                	AIPage page = scriptManager.getPage(iPage + 1);

                    ListIterator tblIter = page.getTableIterator();
                    AITable tbl;
                    while (tblIter.hasNext()) {
                        tbl = (AITable) tblIter.next();
                        if (tbl instanceof CrossTable2)
                            columnPositions.addAll(((CrossTable2) tbl).xBounds);
                        else
                            columnPositions.addAll(((AITableGrid) tbl).columnEdges);
                    }
                }

                Collections.sort(columnPositions);
                columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size()).clear();
                rowOffset = 0;

                try{
                    // An entry containing sheet selects the generated Report label; any other
                    // entry names the sheet directly, with 01 to 99 suffixes tried if POI rejects
                    // it.
                    if(pageArr.get(iCount).indexOf("sheet") != -1){
                        sh = wb.createSheet((String)sheetlabel.get(iCount));
                    }else{
                        sh = wb.createSheet(pageArr.get(iCount));
                    }
                }catch(IllegalArgumentException ilax){
                    int i = 1;
                    while (i < 100) {
                        try{
                            sh = wb.createSheet(pageArr.get(iCount) + String.format("%02d", i));
                        }catch(IllegalArgumentException ilax2){
                            logError("#1016 "+ilax2);
                            i++;
                            continue;
                        }
                        break;
                    }

                    if(i == 100){
                    	logError("#1017 Missing sheet name...");
                    	throw new Exception("Missing sheet name");
                    }
                }
                sh.setMargin(Sheet.LeftMargin, paper.getLeftMargin() / 72.0);
                sh.setMargin(Sheet.RightMargin, paper.getRightMargin() / 72.0);
                sh.setMargin(Sheet.TopMargin, paper.getTopMargin() / 72.0);
                sh.setMargin(Sheet.BottomMargin, paper.getBottomMargin() / 72.0);
                sh.setMargin(Sheet.HeaderMargin, paper.getHeaderMargin() / 72.0);
                sh.setMargin(Sheet.FooterMargin, paper.getFooterMargin() / 72.0);
                sh.setHorizontallyCenter(true);
                PrintSetup printSetup = sh.getPrintSetup();
                printSetup.setPaperSize((short) paper.getDmPaperSize());
                printSetup.setLandscape(paper.getLandScape());
                printSetup.setScale((short) 97);
                printSetup.setValidSettings(false);

                // render
                for(int iPage = first; iPage < last; iPage++){
                	AIPage page = scriptManager.getPage(iPage + 1);
                    fillPage(page);
                    // free resources...
                    page.close();
                }
            }

            // On success, the workbook is written, closed and disposed, which removes SXSSF's
            // temporary files, and the method returns.
            try {
                wb.write(response.getOutputStream());
                wb.close();
                wb.dispose();
                return;
            } catch (final IOException ioex) {
                logError("#1010 "+ioex);
                throw new Exception(ioex);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Writes each page into a distinct Excel sheet.
     *
     * @param response servlet response used for streaming.
     */
    public final void writePagePerSheet(final HttpServletResponse response) {
        try {
            // Headers go out first; then every page becomes its own sheet named sheet1, sheet2 and
            // so on, each with columns from its own tables.
            setDownloadHeaders();

            wb = new SXSSFWorkbook(-1);
            creationHelper = this.wb.getCreationHelper();
            rowOffset = 0;
            AIPaperInfo paper =
                    styleInfo.getPaperInfo(scriptManager.getPaperInfo(1));

            int iPageNo = scriptManager.getPageSize();

            int iStoreType = scriptManager.getReportStoreType();
            String[] cellNames = {"", "", ""};
            for (int iPage = 0; iPage < iPageNo; iPage++) {
            	AIPage page = scriptManager.getPage(iPage + 1);
                if (iStoreType == 0) {
                   if (!page.objects.isEmpty()) {
                       if (request.getParam("excelMerge").equals("true")) {
                           page.CreateTable(this.styleInfo, iPage, iPageNo, false, cellNames);
                       } else {
                           page.CreateTable(this.styleInfo, iPageNo, false);
                       }
                   }
                }
                // Cleared for each page, since every sheet gets its own column grid.
                columnPositions.clear();
                // As in saveSheetPerPage, this flags the report's last page on every pass.
                if (iStoreType != 0 && request.getParam("excelMerge").equals("true")) {
                    scriptManager.setExcelMerge(iPageNo - 1, true);
                }


                ListIterator tblIter = page.getTableIterator();
                AITable tbl;
                while (tblIter.hasNext()) {
                    tbl = (AITable) tblIter.next();
                    if (tbl instanceof CrossTable2) {
                        columnPositions.addAll(((CrossTable2) tbl).xBounds);
                    } else {
                        columnPositions.addAll(((AITableGrid) tbl).columnEdges);
                    }
                }
                // remove duplicates
                Collections.sort(columnPositions);
                columnPositions.subList(AIFunction.unique(columnPositions, 0), columnPositions.size())
                        .clear();

                // Page index 0 becomes sheet1.
                String sheetName = String.format("sheet%d", iPage + 1);
                sh = wb.createSheet(sheetName);
                sh.setMargin(Sheet.LeftMargin, paper.getLeftMargin() / 72.0);
                sh.setMargin(Sheet.RightMargin, paper.getRightMargin() / 72.0);
                sh.setMargin(Sheet.TopMargin, paper.getTopMargin() / 72.0);
                sh.setMargin(Sheet.BottomMargin, paper.getBottomMargin() / 72.0);
                sh.setMargin(Sheet.HeaderMargin, paper.getHeaderMargin() / 72.0);
                sh.setMargin(Sheet.FooterMargin, paper.getFooterMargin() / 72.0);
                sh.setHorizontallyCenter(true);
                PrintSetup printSetup = sh.getPrintSetup();
                printSetup.setPaperSize((short) paper.getDmPaperSize());
                printSetup.setLandscape(paper.getLandScape());
                printSetup.setScale((short) 97);
                printSetup.setValidSettings(false);

                // fill page object to workbook
                fillPage(page);
                // free resources...
                page.close();

                // Reset so the next page's sheet starts at row 0 and gets its column widths set.
                rowOffset = 0;
            }

            try {
                // Streams the workbook, then closes and disposes it before returning.
                wb.write(response.getOutputStream());
                wb.close();
                wb.dispose();
                return;
            } catch (final IOException ioex) {
                logError("#1010 "+ioex);
                throw new Exception(ioex);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Style tables shared with the page builders; object styles, char and paragraph shapes,
     * borders, fonts, bin data and links are all looked up here by id.
     */
    private AIStyleInfo styleInfo;

    /**
     * Writes every table of a page onto sh, starting at row rowOffset. Columns are sized once per
     * sheet, rows are created and sized, objects with negative z-index are drawn first, then
     * cells, then the remaining objects; finally rowOffset moves past the table. rowPositions is
     * set here for each table, so drawObject places objects against the table being written.
     */
    private void fillPage(AIPage pi) throws IOException {
        this.styleInfo.getPaperInfo(pi.getPaperInfo());
        // loop through tables and fill the workbook
        ListIterator tblIter = pi.getTableIterator();
        AITable tbl = null;
        List xaxis = null;
        List drawObjects = null;
        List cellsArray = null;
        while (tblIter.hasNext()) {
            tbl = (AITable) tblIter.next();
            // Cross tables and grid tables expose the same four lists under different names;
            // rowPositions goes into the field because drawObject and drawBorderLine read it.
            if (tbl instanceof CrossTable2) {
                rowPositions = ((CrossTable2) tbl).yBounds;
                xaxis = ((CrossTable2) tbl).xBounds;
                drawObjects = ((CrossTable2) tbl).drawObjects;
                cellsArray = ((CrossTable2) tbl).cells;
            } else {
                rowPositions = ((AITableGrid) tbl).rowEdges;
                xaxis = ((AITableGrid) tbl).columnEdges;
                drawObjects = ((AITableGrid) tbl).drawObjects;
                cellsArray = ((AITableGrid) tbl).cells;
            }

            // Widths are set only for the first table on a sheet (rowOffset 0), from the
            // sheet-wide columnPositions, so later tables reuse that grid. Each width is the gap
            // between edges times 42.666666, truncated: edges 0 and 60 give 2559.
            if (rowOffset == 0) {
                // setup columns widths (cellWidth[_x+1] - cellWidth[_x])
                final int cols = columnPositions.size() - 1;
                for (int x = 0; x < cols; x++) {
                    sh.setColumnWidth(x, (int) (42.666666 * (columnPositions
                            .get(x + 1) - columnPositions.get(x))));
                }
            }

            // setup row heights (cellHeigth[_y+1] - cellHeigth[_y])
            final int rows = rowPositions.size() - 1;
            // Rows are created at y + rowOffset so a later table starts below the earlier ones;
            // the height is the gap between edges in points, e.g. edges 20 and 38 give 18.
            for (int y = 0; y < rows; y++) {
                row = sh.createRow(y + rowOffset);
                row.setHeightInPoints(rowPositions.get(y + 1) - rowPositions.get
                                      (y));
            }

            // draw objects ordered by z-index; negative ones go below the cells
            TreeMap<String, AIDrawObj> orderedObjects = new TreeMap<String, AIDrawObj>();
            TreeMap<String, AIDrawObj> beforeOrderedObjects = new TreeMap<String, AIDrawObj>();

            // seq counts objects in list order and serves as the key's tie-breaker, so objects
            // with equal z-index keep their list order.
            int seq = 0;
            ListIterator el = drawObjects.listIterator();
            while (el.hasNext()) {
                AIDrawObj elObj = (AIDrawObj) el.next();
                seq++;
                int objID = elObj.style;
                AIObjectStyle objStyle = this.styleInfo.getObjectStyle(objID);
                int zIndex = AIFunction.atoi(objStyle.imageZIndex);
                // Negative z-indexes are shifted by 99999 and kept in their own map; keys are
                // zero-padded so string order matches numeric order. Example: z -1 at seq 3 gives
                // 99998@00003, and z 2 at seq 1 gives 00002@00001 in the other map.
                if (zIndex < 0) {
                    zIndex += 99999;
                    beforeOrderedObjects.put(String.format("%05d@%05d", zIndex, seq), elObj);
                } else {
                    orderedObjects.put(String.format("%05d@%05d", zIndex, seq), elObj);
                }
            }


            // These objects are drawn before any cell of the table is written, in ascending key
            // order.
            Iterator<String> objectIter = beforeOrderedObjects.keySet().iterator();
            while (objectIter.hasNext()) {
                String key = objectIter.next();
                AIDrawObj drawObject = beforeOrderedObjects.get(key);

                int objID = drawObject.style;
                this.styleInfo.getObjectStyle(objID);
                drawObject(drawObject);
            }
            // cols comes from this table's own x-axis, while sheet columns are found by looking
            // the table's edges up in the sheet-wide columnPositions.
            int cols = xaxis.size() - 1;
            for (int y = 0; y < rows; y++) {

                // cellsArray holds one list per table row; null entries in it are skipped.
                List cellArray = (List) cellsArray.get(y);
                row = sh.getRow(y + rowOffset);
                row.setHeightInPoints(rowPositions.get(y + 1) - rowPositions.get
                                      (y));
                for (int x = 0; x < cols; x++) {
                    AICellObj cell = null;
                    if ( (cell = (AICellObj) cellArray.get(x)) != null) {
                        int cellRow = y + rowOffset;
                        // Column and span are translated into the merged grid. With
                        // columnPositions [0,50,80,100] and a table x-axis [0,80,100], a cell at x
                        // 0 with colSpan 1 starts at column 0 and spans indexOf(80) - 0 = 2 sheet
                        // columns.
                        int cellCol0 = columnPositions.indexOf(xaxis.get(x));
                        // The row span is used as it is, because a table's rows map one to one
                        // onto sheet rows from rowOffset.
                        int cellRowSpan = cell.rowSpan;
                        int cellColSpan = columnPositions.indexOf(xaxis.get(x +
                                cell.
                                colSpan)) - cellCol0;

                        writeCell(cellRow, cellCol0, cellRowSpan,
                                  cellColSpan,
                                  cell);
                    }
                }
            }
            // Objects with zero or positive z-index are drawn after all cells, in ascending key
            // order.
            objectIter = orderedObjects.keySet().iterator();
            while (objectIter.hasNext()) {
                String key = objectIter.next();
                AIDrawObj drawObject = orderedObjects.get(key);

                drawObject(drawObject);
            }

            // With excelMerge true, the next table follows directly below; otherwise six blank
            // rows separate tables, so a 10-row table at rowOffset 0 moves it to 16.
            if (request.getParam("excelMerge").equals("true"))
                rowOffset += rows;
            else
                rowOffset += rows + 6; // 6 empty rows between tables
            // Flushing moves this table's rows out of memory; since nothing is flushed earlier,
            // writeCell could still reach every row of the table for merged regions.
            sh.flushRows();
            }
        }

/**
 * Writes one report cell at sheet position (row, col), spanning rowSpan rows and colSpan columns.
 * It skips hidden styles, builds or reuses the POI style for the report style id, adds any
 * hyperlink, merges spans, and stores the value as a number or as rich text. Slash and backslash
 * borders are drawn as line shapes. this.row must already be the sheet row at row, since the cell
 * is created on it.
 */
private void writeCell(int row, int col, int rowSpan, int colSpan, AICellObj cell) {
		XSSFDrawing patriarch;
        AIObjectStyle cellObjStyle = styleInfo.getObjectStyle(cell.style);
        if (!cellObjStyle.show) {
            return;
        }
        // Style id 0 maps to the key defaultStyle and any other id to cell_style_ plus the id, so
        // all cells with one id share a single XSSFCellStyle, and any change to it affects all of
        // them.
        String cellStyleKey = null;
        if (cell.style == 0)
            cellStyleKey = "defaultStyle";
        else
            cellStyleKey = "cell_style_" + cell.style;

        // The cell is created before the style check, so a hyperlink can be attached even when the
        // style comes from the cache.
        this.cell = this.row.createCell(col);
        cellStyle = this.cellStyleCache.get(cellStyleKey);

        // A link id other than 0 adds a URL hyperlink with the linked address to this cell only;
        // hyperlinks are set per cell and are not part of the cached style.
        if (cellObjStyle.link != 0) {
            AILinkInfo linkInfo = this.styleInfo.getLinkInfo(cellObjStyle.link);
            Hyperlink hyperlink = creationHelper.createHyperlink(HyperlinkType.URL);
            hyperlink.setAddress(linkInfo.url);
            this.cell.setHyperlink(hyperlink);
        }

        // The style is built only on a cache miss; it is cached before it is filled, and this
        // block runs once per style id.
        if (this.cellStyle == null) {
            cellStyle = (XSSFCellStyle)wb.createCellStyle();
            this.cellStyleCache.put(cellStyleKey, cellStyle);

            AIObjectStyle obj = styleInfo.getObjectStyle(cell.style);
            AICharShape charShape = styleInfo.getCharShape(obj.charShape);
            AIParaShape paraShape = styleInfo.getParaShape(obj.paraShape);

            // A fillColor of -1 means no fill; any other value becomes a solid fill in that
            // colour.
            if (obj.fillColor != -1) {
                cellStyle.setFillForegroundColor(toXssfColor(obj.fillColor));
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }

            // Paragraph align 1 is centre, 2 is right and anything else left; vertAlign goes
            // through VerticalAlignment.forInt, where 0 is top, 1 centre and 2 bottom.
            if (paraShape.align == 1)
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
            else if (paraShape.align == 2)
                cellStyle.setAlignment(HorizontalAlignment.RIGHT);
            else
                cellStyle.setAlignment(HorizontalAlignment.LEFT);
                cellStyle.setVerticalAlignment(VerticalAlignment.forInt(obj.vertAlign));
            int fontBold = (charShape.bold) ? 700 : 400;
            XSSFColor fontColor = toXssfColor(charShape.fontColor);
            String fontFace = styleInfo.getFontFace(charShape.fontface);
            int fontUnderline = (charShape.underline) ? 1 : 0;
            short findHeight;
            // The short overload of setFontHeight takes twentieths of a point, so height 10 gives
            // 200 (10 pt), or 180 (9 pt) when excelFontResize shrinks fonts by one point.
            if (this.request.excelFontResize)
                findHeight = (short) ((charShape.height - 1) * 20);
            else
                findHeight = (short) (charShape.height * 20);

            // Each new style gets a new font of its own; the findFont reuse in toRichText is not
            // used here.
            XSSFFont font = (XSSFFont) wb.createFont();
                font.setFontName(fontFace);
                font.setColor(fontColor);
                font.setFontHeight(findHeight);
                font.setBold(fontBold == 700);
                font.setItalic(charShape.italic);
                font.setUnderline((byte) fontUnderline);

            cellStyle.setFont(font);

            // Both flags accept only true or false; any other text falls back to false before
            // being parsed.
            String decVal = this.styleInfo.request.getParam("decimal_round");
            String skipDecimal = this.styleInfo.request.getParam(
                    "skip_Decimal_Point");
            if (!decVal.equals("true") && !decVal.equals("false")) {
                decVal = "false";
            }
            if (!skipDecimal.equals("true") && !skipDecimal.equals("false")) {
                skipDecimal = "false";
            }

            // The number and date locale comes from the raw Accept-Language header, with ko-KR
            // when the header is missing.
            String lang = this.styleInfo.request.getRequest().getHeader("Accept-Language");
            if (lang == null) {
                lang = "ko-KR";
            }
            AITextFormat formatter = new AITextFormat(Boolean.valueOf(decVal)
                    .booleanValue(),
                    Boolean.valueOf(skipDecimal).booleanValue(),
                    AIFunction.getLocale(lang));

            // A non-zero defineFormat result means the display format was recognised; only types 1
            // and 4 get an Excel data format, so other formats leave the cell's default.
            if (formatter.defineFormat(obj.displayFormat) != 0) {
                switch (formatter.getFormatType()) {
                    // 날짜나 숫자 처리의 경우 format일 경우 applied excel formatter.
                    case 1: // DateFormat
                    case 4: // NumberFormat
                        DataFormat dataFormat = wb.createDataFormat();
                        cellStyle.setDataFormat(dataFormat.getFormat(formatter.getStrFormat()));
                        break;
                    default:

                }
            }
            // Object type 0 takes each of its four sides from a separate border shape; any other
            // type uses one borderShape for all four sides. A border type of 0 leaves that side
            // unset.
            if (obj.type == 0) {
                AIBorderShape border = styleInfo
                        .getBorderShape(obj.leftBorder);
                if (border.type != 0) {
                    this.cellStyle.setBorderLeft(toBorderType(border.type,
                            border.width));
                    this.cellStyle.setLeftBorderColor(toXssfColor(border.lineColor));
                }
                border = styleInfo.getBorderShape(obj.topBorder);
                if (border.type != 0) {
                    this.cellStyle.setBorderTop(toBorderType(border.type,
                            border.width));
                    this.cellStyle.setTopBorderColor(toXssfColor(border.lineColor));
                }
                border = styleInfo.getBorderShape(obj.rightBorder);
                if (border.type != 0) {
                    this.cellStyle.setBorderRight(toBorderType(border.type,
                            border.width));
                    this.cellStyle.setRightBorderColor(toXssfColor(border.lineColor));
                }
                border = styleInfo.getBorderShape(obj.bottomBorder);
                if (border.type != 0) {
                    this.cellStyle.setBorderBottom(toBorderType(border.type,
                            border.width));
                    this.cellStyle.setBottomBorderColor(toXssfColor(border.lineColor));
                }
            } else {
                AIBorderShape border = styleInfo
                        .getBorderShape(obj.borderShape);
                if (border.type != 0) {
                    BorderStyle bt = toBorderType(border.type, border.width);
                    XSSFColor color = toXssfColor(
                            border.lineColor);
                    cellStyle.setBorderLeft(bt);
                    cellStyle.setLeftBorderColor(color);

                    cellStyle.setBorderTop(bt);
                    cellStyle.setTopBorderColor(color);

                    cellStyle.setBorderRight(bt);
                    cellStyle.setRightBorderColor(color);

                    cellStyle.setBorderBottom(bt);
                    cellStyle.setBottomBorderColor(color);
                }
            }
        }

        // Spans over one become a merged region, and the style is put on every cell in it, because
        // Excel draws a merged region's borders from the cells along its edges. Row 4, col 2,
        // rowSpan 2 and colSpan 3 give rows 4–5 and columns 2–4.
        if (colSpan > 1 || rowSpan > 1) {
            // every cell of the merged region gets the style
            sh.addMergedRegion(new CellRangeAddress(row, row + rowSpan - 1, col
                    , col + colSpan - 1));
            for (int x = row; x < row + rowSpan; x++) {
                // CellUtil.getRow and getCell create a missing row or cell, so covered positions
                // exist even where no report cell was written.
                Row sheetRow = CellUtil.getRow(x, this.sh);
                for (int y = col; y < col + colSpan; y++) {
                    CellUtil.getCell(sheetRow, y).setCellStyle(this.cellStyle);
                }
            }
        } else {
            this.cell.setCellStyle(this.cellStyle);
        }

		styleInfo.getParaShape(cellObjStyle.paraShape);
		// Wrap text is set on the shared style, so it holds for every cell with this style id.
		cellStyle.setWrapText(true);

        // Integer, Double, Float and Long values are stored as numbers so the data format applies
        // and Excel can calculate with them. Every other value, null included, goes through the
        // text lines as rich text, and an empty line list leaves the cell without a value.
        if (cell.value != null && (cell.value instanceof Integer || cell.value instanceof Double || cell.value instanceof Float || cell.value instanceof Long)) {
        	this.cell.setCellType(CellType.NUMERIC); // VALUE IS NUMERIC
			double numValue = 0;
			if (cell.value instanceof Integer)
				numValue = (Integer) cell.value;
			else if (cell.value instanceof Double)
				numValue = (Double) cell.value;
			else if (cell.value instanceof Float)
				numValue = (Float) cell.value;
			else if (cell.value instanceof Long)
				numValue = (Long) cell.value;

			this.cell.setCellValue(numValue);

        } else {
        	this.cell.setCellType(CellType.STRING);
			// The text lines are laid out using the shared style tables, and toRichText turns them
			// into one string with per-run fonts.
			List textInfo = cell.getTextLineInfo(this.styleInfo);
			if (textInfo != null && !textInfo.isEmpty())
				this.cell.setCellValue(toRichText(textInfo));
        }

        // The slash line spans the cell's full area with zero offsets; flipping it horizontally
        // makes it run along the opposite diagonal from the backslash line below.
        AIBorderShape border = this.styleInfo.getBorderShape(cellObjStyle.slashBorder);
        if (border.type != 0) {
            this.sh.createDrawingPatriarch();
            patriarch = this.sh.getDrawingPatriarch();
            XSSFClientAnchor anchor = (XSSFClientAnchor) patriarch.createAnchor
                    (0, 0, 0, 0, col, row, col + colSpan, row + rowSpan);
            XSSFSimpleShape shape1 = null;

            shape1 = patriarch.createSimpleShape(anchor);
            shape1.setShapeType(1); // line
            shape1.getCTShape().getSpPr().getXfrm().setFlipH(true);
            if (shape1 != null) {
                applyLineStyle(shape1, border);
                shape1.setLineStyleColor(AIFunction.getRed(border.lineColor), AIFunction.getGreen(border.lineColor), AIFunction.getBlue(border.lineColor));
                // The shape gets the border width plus one point.
                shape1.setLineWidth(border.width + 1.0);
            }
        }
        // The backslash line uses the same anchor without the flip, so with both borders set the
        // two lines cross.
        border = this.styleInfo.getBorderShape(cellObjStyle.bslashBorder);
        if (border.type != 0) {
            this.sh.createDrawingPatriarch();
            patriarch = this.sh.getDrawingPatriarch();
            XSSFClientAnchor anchor = (XSSFClientAnchor) patriarch.createAnchor
                    (0, 0, 0, 0, col, row, col + colSpan, row + rowSpan);
            XSSFSimpleShape shape2 = null;

            shape2 = patriarch.createSimpleShape(anchor);
            shape2.setShapeType(1); // line
            if (shape2 != null) {
                applyLineStyle(shape2, border);
                shape2.setLineStyleColor(AIFunction.getRed(border.lineColor), AIFunction.getGreen(border.lineColor), AIFunction.getBlue(border.lineColor));
                shape2.setLineWidth(border.width + 1.0);
            }
        }
    }

    /**
     * Maps a report border type to a drawing line style code: 1 gives 0, 3 gives 7, and 2, 4 and 5
     * give 2; anything else gives 0. Type 8 also sets a 3-point width.
     */
    private static void applyLineStyle(final XSSFSimpleShape shape, final AIBorderShape border) {
        if (border.type == 1)
            shape.setLineStyle(0);
        else if (border.type == 3)
            shape.setLineStyle(7);
        else if (border.type == 2)
            shape.setLineStyle(2);
        else if (border.type == 4)
            shape.setLineStyle(2);
        else if (border.type == 5)
            shape.setLineStyle(2);
        else
            shape.setLineStyle(0);
        if (border.type == 8) {
            shape.setLineWidth(3.0);
        }
    }

    /**
     * Joins the lines into one string with a newline after each wrapped line, then applies a font
     * to each run's character range in order. cursorPos must advance exactly as the text was
     * built, so the last run of a wrapped line also covers its newline. Example: lines ab
     * (wrapped) and cd give ab\ncd; ab covers 0 to 3 and cd covers 3 to 5.
     */
    private RichTextString toRichText(final List<TextParagraph> lines) {
        StringBuilder buf = new StringBuilder();
        int paraSize = lines.size();
        for (int i = 0; i < paraSize; i++) {
            buf.append(lines.get(i).getText());
            if (lines.get(i).wrapped)
                buf.append("\n");
        }
        XSSFRichTextString richText = (XSSFRichTextString) this.creationHelper.createRichTextString(buf.toString());

        // cursorPos is the start of the next run in the joined string.
        int cursorPos = 0;
        for (int i = 0; i < paraSize; i++) {
            TextParagraph para = lines.get(i);
            int size = para.getRunCount();
            for (int x = 0; x < size; x++) {
                TextRun tr = para.getRun(x);
                int obj = tr.getStyle();
                AICharShape charShape = this.styleInfo.getCharShape(obj);

                int fontBold = (charShape.bold) ? 700 : 400;
                XSSFColor fontColor = toXssfColor(charShape.fontColor);
                // POI type offset 1 is superscript and 2 subscript; report value 1 becomes 2 and 2
                // becomes 1, and any other value means no offset.
                short fontScript = 0;
                if (charShape.fontScript == 1) {
                    fontScript = 2;
                } else if (charShape.fontScript == 2) {
                    fontScript = 1;
                }
                String fontFace = this.styleInfo.getFontFace(charShape.fontface);
                int fontUnderline = (charShape.underline) ? 1 : 0;
                int findHeight;
                // Here the height stays in points (10, or 9 with excelFontResize), because
                // findFont compares it with getFontHeightInPoints and the int argument below
                // selects the points overload of setFontHeight.
                if (this.request.excelFontResize)
                    findHeight  = charShape.height - 1;
                else
                    findHeight = charShape.height;

                // Existing fonts are reused when every attribute matches, which keeps the
                // workbook's font count from growing with every run.
                XSSFFont font = findFont((short) fontBold, fontColor, (short) findHeight, fontFace, charShape.italic, false, fontScript, (byte) fontUnderline);
                if (font == null) {
                    font = this.wb.getXSSFWorkbook().createFont();
                    font.setFontName(fontFace);
                    font.setColor(fontColor);
                    font.setFontHeight(findHeight);
                    font.setBold(fontBold == 700);
                    font.setItalic(charShape.italic);
                    font.setUnderline((byte) fontUnderline);
                    font.setTypeOffset(fontScript);
                }
                // Only the last run of a wrapped line reaches one character further, to cover the
                // newline added after it.
                if (x == size - 1 && para.wrapped) {
                    richText.applyFont(cursorPos, cursorPos + tr.text.length() + 1, font);
                    cursorPos += tr.text.length() + 1;
                } else {
                    richText.applyFont(cursorPos, cursorPos + tr.text.length(), font);
                    cursorPos += tr.text.length();
                }
            }
        }
        return richText;
    }

    /**
     * Scans all workbook fonts in order and returns the first whose weight, colour, height in
     * points, name, italic, type offset and underline all match and which has no strikeout;
     * returns null when none does.
     */
    private XSSFFont findFont(final short boldWeight, final XSSFColor color, final short heightPoints, final String name, final boolean italic, final boolean strikeout, final short typeOffset, final byte underline) {
        short numberOfFonts = this.wb.getNumberOfFonts();
        for (short i = 0; i < numberOfFonts; i++) {
            XSSFFont font = this.wb.getXSSFWorkbook().getFontAt(i);
            if ((font.getBold() ? 700 : 400) == boldWeight
                    && font.getXSSFColor().equals(
                                   color)
                    && font.getFontHeightInPoints() == heightPoints
                    && font.getFontName().
                    equals(name)
                    && font.getItalic() == italic
                    && !font.getStrikeout()
                    && font.getTypeOffset() == typeOffset
                    && font.getUnderline() == underline) {
                return font;
            }
        }
        return null;
    }

    /**
     * Converts the given point value to English Metric Units (EMU). 1 point equals 20 twips and 1 twip equals 635 EMU.
     */
    private static int toEmu(final int value) {
        // Example: 3 points give 3 × 20 × 635 = 38100 EMU; the product is rounded before the int
        // cast.
        return (int) Math.round(value * 20.0 * 635.0);
    }

    /**
     * Renders the object to the Excel file.
     */
    private void drawObject(final AIDrawObj obj) {
    	// Turns the object's rectangle in points into a two-cell anchor, then builds it by type:
    	// 1, 2 and 3 are filled shapes with an optional text box, 4 a line, 5 and 9 pictures, 6
    	// charts and 7 barcodes. Shape styling and picture borders follow the switch, and any
    	// failure is rethrown unchecked.
    	try{
	        XSSFDrawing patriarch;
	        XSSFClientAnchor anchor;
	        int insertedPictureIndex = -1;
	        AIObjectStyle objStyle = styleInfo.getObjectStyle(obj.style);
	        if (!objStyle.show) {
	            return;
	        }
	        // background image
	        if (obj.getType() == 9) {
	            String attrName = this.request.getParam("excelBgImg");
	            if (!attrName.equals("visible")) {
	                return;
	            }
	        }

	        int x = obj.getLeft();
	        int y = obj.getTop();
	        int width = obj.getWidth();
	        int height = obj.getHeight();
	        int obX2 = x + width;
	        int obY2 = y + height;
	        int colOffset = 0;
	        int colOffset2 = 0;
	        // This local rowOffset is the offset inside the start row and hides the field; the
	        // field is read below as this.rowOffset to move the anchor down to the current table's
	        // rows.
	        int rowOffset = 0;
	        int rowOffset2 = 0;

	        // Finds the row edge at or above y. binarySearch returns -(insertion point) - 1 when y
	        // is not an edge, so -r - 2 is the edge before it. With rowPositions [0,20,40] and y
	        // 25, r is -3, so rowStart is 1 and the offset is 5 points; an exact hit keeps offset
	        // 0.
	        int rowStart = Collections.binarySearch(rowPositions, y);
	        if (rowStart < 0) {
	            rowStart = (-rowStart) - 2;
	            rowOffset = y - rowPositions.get(rowStart);
	        }
	        int rowEnd = Collections.binarySearch(rowPositions, obY2);
	        if (rowEnd < 0) {
	            rowEnd = (-rowEnd) - 2;
	            rowOffset2 = obY2 - rowPositions.get(rowEnd);
	        }

	        // Columns are searched in the sheet-wide columnPositions, which holds the table's
	        // edges after merging.
	        int colStart = Collections.binarySearch(columnPositions, x);
	        if (colStart < 0) {
	            colStart = (-colStart) - 2;
	            colOffset = x - columnPositions.get(colStart);
	        }
	        int colEnd = Collections.binarySearch(columnPositions, obX2);
	        if (colEnd < 0) {
	            colEnd = (-colEnd) - 2;
	            colOffset2 = obX2 - columnPositions.get(colEnd);
	        }

	        this.sh.createDrawingPatriarch();
	        patriarch = this.sh.getDrawingPatriarch();
	        // Offsets are in points and are converted to EMU in the call; row indexes are shifted
	        // by this.rowOffset so the anchor lands in the current table's rows.
	        anchor = (XSSFClientAnchor) patriarch.createAnchor(
	                toEmu(colOffset), toEmu(rowOffset), toEmu(colOffset2), toEmu(rowOffset2),
	                (short) colStart, rowStart + this.rowOffset, (short) colEnd, rowEnd + this.rowOffset);
	        // MOVE_AND_RESIZE makes the drawing move and resize with the cells it is anchored to.
	        anchor.setAnchorType(AnchorType.MOVE_AND_RESIZE);

	        XSSFShape shape1 = null;
	        XSSFSimpleShape shape = null;
	        XSSFTextBox box = null;
	        List textArray = null;

	        int type = obj.getType();

	        switch (type) {
	            case 1:
	                textArray = obj.getTextLineInfo(styleInfo);
	                shape = patriarch.createSimpleShape(anchor);
	                shape1 = shape;
	                shape.setShapeType(5);
	                // A text box is laid over the same anchor only when the object has text lines;
	                // it is filled after the switch.
	                if (textArray != null && (!textArray.isEmpty())) {
	                    box = patriarch.createTextbox(anchor);
	                }
	                break;
	            case 2:
	                textArray = obj.getTextLineInfo(styleInfo);
	                shape = patriarch.createSimpleShape(anchor);
	                shape1 = shape;
	                shape.setShapeType(26);
	                if (textArray != null && (!textArray.isEmpty())) {
	                    box = patriarch.createTextbox(anchor);
	                }
	                break;
	            case 3:
	                textArray = obj.getTextLineInfo(styleInfo);
	                shape = patriarch.createSimpleShape(anchor);
	                shape1 = shape;
	                shape.setShapeType(35);
	                if (textArray != null && (!textArray.isEmpty())) {
	                    box = patriarch.createTextbox(anchor);
	                }
	                break;
	            case 4: // line
	                shape = patriarch.createSimpleShape(anchor);
	                // flip chooses shape code 2 instead of 1 for the line.
	                if (objStyle.flip) {
	                    shape.setShapeType(2);
	                } else {
	                    shape.setShapeType(1);
	                }
	                shape1 = shape;
	                break;
	            case 5:
	            case 9:
	                if (objStyle.binData.equals("url")) {

	                    imageUrlPath = null;
	                    StringBuilder sb = null;
	                    String imagePath = null;
	                    String path = URLDecoder.decode(obj.getText());
	                    // local image
	                    if (path.startsWith("file://")) {
	                        StringBuilder sb1 = new StringBuilder();
	                        sb1.append(AIScriptManager.aiURL.getFlashCallTag());
	                        if (AIScriptManager.aiURL.getFlashCallTag().indexOf(
	                                "?") != -1) {
	                            sb1.append("&nameTag=");
	                        } else {
	                            sb1.append("?nameTag=");
	                        }
	                        sb1.append(AICipherAES128.encrypt(path.substring(7)));
	                        imagePath = sb1.toString();
	                    } else {
	                        // URL image
	                        if (objStyle.imageSource.equals("")) {
	                            imagePath = obj.getText();
	                        } else {
	                            imagePath = objStyle.imageSource;
	                        }
	                        String absUrl = AIScriptManager.aiProps.getProperties(
	                                "imageAbsoluteURL");
	                        if (absUrl == null) {
	                            if (!objStyle.absoluteURL) {
	                                String[] tmpArray = imagePath.split("/");
	                                sb = new StringBuilder();
	                                for (int i = obj.getText().toLowerCase()
	                                        .indexOf("http") !=
	                                        -1 ? 3 : 1;
	                                        i < tmpArray.length; i++) {
	                                   sb.append("/");
	                                   sb.append(tmpArray[i]);
	                                }
	                                imagePath = this.request.getURL()
	                                        + sb.toString();
	                            }
	                        }
	                    }

	                    // imageUrlPath keeps the rebuilt relative path, or null when none was
	                    // built, for loadImage's lookup among local resources.
	                    imageUrlPath = sb;
	                    try {
	                        // A failure while loading a url image is swallowed and leaves no
	                        // picture, so a missing image does not stop the export.
	                        insertedPictureIndex = loadImage(0, imagePath,
	                                objStyle.imgConstRate);
	                    } catch (Exception e) {
	                        insertedPictureIndex = -1;
	                    }
	                } else if (objStyle.binData.equals("stream")) {
	                    // stream means base64 in the object text, file a local path, and any other
	                    // value names a bin data entry holding base64; a missing entry ends the
	                    // method without drawing.
	                    insertedPictureIndex = loadImage(2, obj.getText(),
	                            objStyle.imgConstRate);
	                } else if (objStyle.binData.equals("file")) {
	                    insertedPictureIndex = loadImage(1, obj.getText(),
	                            objStyle.imgConstRate);
	                } else {
	                    AIBinData binData = styleInfo.getBinData(objStyle.binData);
	                    if (binData == null)
	                        return;
	                    insertedPictureIndex = loadImage(2,
	                            binData.data, objStyle.imgConstRate);
	                }
	                // With imgConstRate, the picture is fitted inside the object with its aspect
	                // ratio kept. Example: a 200×100 px image is 150×75 pt; in a 100×100 pt object
	                // scaleW is 0.667 and scaleH 1.333, so it becomes 100×50 pt. this.image holds
	                // the last image decoded with type true.
	                if (objStyle.imgConstRate && this.image != null) {
	                    // 1 pixel = 0.75 point
	                    double width1 = (double) this.image.getWidth() * 72.0 / 96.0;
	                    double height1 = (double) this.image.getHeight() * 72.0 / 96.0;

	                    double width2 = obj.width;
	                    double height2 = obj.height;
	                    // the smaller scale keeps the whole image inside the object
	                    double scaleW = width2 / width1;
	                    double scaleH = height2 / height1;
	                    double scale = scaleW < scaleH ? scaleW : scaleH;
	                    int constW = (int) (width1 * scale);
	                    int constH = (int) (height1 * scale);
	                    String scaleAreaAlign;

	                    // imgAlign 0–8 picks a horizontal and a vertical slot, each 0, 1 or 2,
	                    // written as h,v; any other value centres both ways.
	                    switch (objStyle.imgAlign) {
	                        case 0:
	                            scaleAreaAlign = "0,0";
	                            break;
	                        case 1:
	                            scaleAreaAlign = "0,1";
	                            break;
	                        case 2:
	                            scaleAreaAlign = "0,2";
	                            break;
	                        case 3:
	                            scaleAreaAlign = "1,0";
	                            break;
	                        case 4:
	                            scaleAreaAlign = "1,1";
	                            break;
	                        case 5:
	                            scaleAreaAlign = "1,2";
	                            break;
	                        case 6:
	                            scaleAreaAlign = "2,0";
	                            break;
	                        case 7:
	                            scaleAreaAlign = "2,1";
	                            break;
	                        case 8:
	                            scaleAreaAlign = "2,2";
	                            break;
	                        default:
	                            scaleAreaAlign = "1,1";
	                            break;
	                    }

	                    // The first character is the horizontal slot and the text after the comma
	                    // the vertical one, e.g. 1,2 gives horz 1 and vert 2.
	                    int horz = Integer.parseInt(scaleAreaAlign.substring(0, 1));
	                    int vert = Integer.parseInt(scaleAreaAlign.substring(2));
	                    // Slot 1 centres and slot 2 pushes to the far edge; an object width of 100
	                    // and a fitted width of 50 with slot 1 move x by 25.
	                    switch (horz) {
	                        // 정렬 기준이 left 인경우에는 처리가 필요없다.
	                        case 1:
	                            x += (obj.width - constW) / 2;
	                            break;
	                        case 2:
	                            x += (obj.width - constW);
	                            break;
	                    }
	                    switch (vert) {
	                        // 정렬 기준이 top 인경우에는 처리가 필요없다.
	                        case 1:
	                            y += (obj.height - constH) / 2;
	                            break;
	                        case 2:
	                            y += (obj.height - constH);
	                            break;
	                    }
	                    width = (int) (width1 * scale);
	                    height = (int) (height1 * scale);
	                    obX2 = x + width;
	                    obY2 = y + height;
	                    rowOffset = 0;
	                    rowOffset2 = 0;
	                    colOffset = 0;
	                    colOffset2 = 0;
	                    // The anchor is rebuilt from the fitted rectangle with the same edge
	                    // search, replacing the one made for the full object box.
	                    rowStart = Collections.binarySearch(rowPositions, y);
	                    if (rowStart < 0) {
	                        rowStart = (-rowStart) - 2;
	                        rowOffset = y - rowPositions.get(rowStart);
	                    }
	                    rowEnd = Collections.binarySearch(rowPositions, obY2);
	                    if (rowEnd < 0) {
	                        rowEnd = (-rowEnd) - 2;
	                        rowOffset2 = obY2 - rowPositions.get(rowEnd);
	                    }
	                    colStart = Collections.binarySearch(columnPositions, x);
	                    if (colStart < 0) {
	                        colStart = (-colStart) - 2;
	                        colOffset = x - columnPositions.get(colStart);
	                    }
	                    colEnd = Collections.binarySearch(columnPositions, obX2);
	                    if (colEnd < 0) {
	                        colEnd = (-colEnd) - 2;
	                        colOffset2 = obX2 - columnPositions.get(colEnd);
	                    }
	                    anchor = (XSSFClientAnchor) patriarch.createAnchor(
	                            toEmu(colOffset), toEmu(rowOffset),
	                            toEmu(colOffset2), toEmu(rowOffset2),
	                            (short) colStart, rowStart + this.rowOffset,
	                            (short) colEnd, rowEnd + this.rowOffset);
	                }
	                // Without a loaded picture the anchor stays empty and nothing is drawn.
	                if (insertedPictureIndex != -1)
	                    patriarch.createPicture(anchor, insertedPictureIndex);
	                break;
	            // Without bin data nothing is drawn; the chart text and bin data are passed to the
	            // chart renderer.
	            case 6: { // chart
	                AIBinData binData = styleInfo.getBinData(objStyle.binData);
	                String context = obj.getText();
	                String chartTool = null;
	                if (binData == null) {
	                    return;
	                }
	                // Bin data type 2 or 6 selects JFreeChart, 7 ChartDirector, and any other type
	                // the generic chart.
	                if ((binData.type == 2) || (binData.type == 6))
	                    chartTool = "JFreeChart";
	                else if (binData.type == 7)
	                    chartTool = "ChartDirector";
	                else
	                    chartTool = "AIChart";

	                 // When the script manager has a report file, the chart picture is taken from
	                 // obj.value as base64 image bytes, and the method returns before the shape
	                 // styling below.
	                 if (this.scriptManager.reportFile != null){
	                           insertedPictureIndex = addImage(Base64
	                                   .decode(((String) obj.value).getBytes(
	                                           "UTF-8")), objStyle.imgConstRate);
	                           if (insertedPictureIndex != -1)
	                               patriarch.createPicture(anchor, insertedPictureIndex);
	                           return;
	               } else {
	                    // Otherwise the chart is rendered to a file, and loadImage reads it from
	                    // that path.
	                    if (chartTool.indexOf("JFreeChart") != -1) {

	                        JFreeChartImage chart = new JFreeChartImage(x,
	                                y, obj.width, obj.height,
	                                context, binData.data, this.request, objStyle
	                                , styleInfo, obj.getName());
	                        String renderData = chart.render("PATH");
	                        insertedPictureIndex = loadImage(1, renderData, false);
	                    } else if (chartTool.indexOf("ChartDirector") != -1) {
	                        ChartDirectorImage chart = new ChartDirectorImage(x, y,
	                                obj.width, obj.height,
	                                context, binData.data, this.request, objStyle
	                                , styleInfo, obj.getName());
	                        String renderData = chart.render("PATH");
	                        insertedPictureIndex = loadImage(1, renderData, false);
	                    } else {
	                        GenericChartImage chart = new GenericChartImage(x, y, obj.width,
	                                obj.height, context,
	                                binData.data, this.request, objStyle
	                                , styleInfo, obj.getName());
	                        String renderData = chart.render("PATH");

	                        insertedPictureIndex = loadImage(1, renderData, false);
	                    }
	                    if (insertedPictureIndex != -1)
	                        patriarch.createPicture(anchor, insertedPictureIndex);
	               }
	                break;
	            }
	            // Empty text or missing bin data draws nothing. Like charts, a report file means
	            // pre-rendered base64 in obj.value; otherwise the barcode is rendered to a file,
	            // and a failure there is logged as #1140-1 and skips the object.
	            case 7: { // barcode
	                AIBinData binData = styleInfo.getBinData(objStyle.binData);
	                String context = obj.getText();
	                if (context.equals(""))
	                    return;
	                if (binData == null) {
	                    return;
	                }
	                 if (this.scriptManager.reportFile != null){
	                           insertedPictureIndex = addImage(Base64
	                                   .decode(((String) obj.value).getBytes(
	                                           "UTF-8")), objStyle.imgConstRate);
	                           if (insertedPictureIndex != -1)
	                               patriarch.createPicture(anchor, insertedPictureIndex);
	                           return;
	                 } else {
	                    BarcodeGenerator barcode;
	                    barcode = new BarcodeGenerator(x, y, obj.width, obj.height,
	                            context, binData.data, this.request);
	                    try {
	                        insertedPictureIndex = loadImage(1,
	                                barcode.render("PATH"), false);
	                    } catch (Exception e1) {
	                        logError("#1140-1 "+e1);
	                        return;
	                    }
	                    if (insertedPictureIndex != -1)
	                        patriarch.createPicture(anchor, insertedPictureIndex);
	                 }
	                break;
	            }
	        }

	        // Only types 1 to 4 set shape1; lines get no fill, and the other shapes take fillColor
	        // or no fill when it is -1.
	        if (shape1 != null) {
	            if (type != 4) {
	                if (objStyle.fillColor != -1)
	                    shape1.setFillColor(AIFunction.getRed(objStyle.fillColor),
	                            AIFunction.getGreen(objStyle.fillColor),
	                            AIFunction.getBlue(objStyle.fillColor));
	                else
	                    shape1.setNoFill(true);
	            }
	            // Border type 0 sets line style 0 with no colour or width; other types use the
	            // same code table as applyLineStyle, a width of border width plus one point, and 3
	            // points for type 8.
	            AIBorderShape border = styleInfo.getBorderShape(objStyle.borderShape);
	            if (border.type == 0) {
	                shape1.setLineStyle(0);
	            } else {
	                if (border.type == 1)
	                    shape1.setLineStyle(0);
	                else if (border.type == 3)
	                    shape1.setLineStyle(7);
	                else if (border.type == 2)
	                    shape1.setLineStyle(2);
	                else if (border.type == 4)
	                    shape1.setLineStyle(2);
	                else if (border.type == 5)
	                    shape1.setLineStyle(2);
	                else
	                    shape1.setLineStyle(0);
	                shape1.setLineStyleColor(AIFunction.getRed(border.lineColor), AIFunction.getGreen(border.lineColor), AIFunction.getBlue(border.lineColor));
	                shape1.setLineWidth(border.width + 1.0);
	                if (border.type == 8) {
	                    shape1.setLineWidth(3.00);
	                }
	            }
	        }
	        // The text box gets the object's runs as rich text; vertAlign 0 is top, 1 centre and
	        // anything else bottom.
	        if (box != null) {
	            styleInfo.getCharShape(objStyle.charShape);
	            AIParaShape paraShape = styleInfo.getParaShape(objStyle.paraShape);

	            box.setText((XSSFRichTextString) toRichText(textArray));
	            if (objStyle.vertAlign == 0) {
	                box.setVerticalAlignment(VerticalAlignment.TOP);
	            } else if (objStyle.vertAlign == 1) {
	                box.setVerticalAlignment(VerticalAlignment.CENTER);
	            } else {
	                box.setVerticalAlignment(VerticalAlignment.BOTTOM);
	            }
	            // Horizontal alignment is written into the underlying XML of the first paragraph
	            // of the text body only.
	            if (paraShape.align == 1) {
	                box.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.CTR);
	            } else if (paraShape.align == 2) {
	                 box.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.R);
	            } else {
	                 box.getCTShape().getTxBody().getPArray(0).addNewPPr().setAlgn(STTextAlignType.L);
	            }
	            // Insets are taken directly from the paragraph shape's four margins.
	            box.setLeftInset(paraShape.leftMargin);
	            box.setTopInset(paraShape.topMargin);
	            box.setRightInset(paraShape.rightMargin);
	            box.setBottomInset(paraShape.bottomMargin);

	        }
	        // Pictures and background images with any border set get their borders from
	        // drawBorderObjects, after the picture, so the lines are created on top of it.
	        if (type == 5
	                || type == 9) {
	            if (objStyle.borderShape != 0 || objStyle.leftBorder != 0
	                    || objStyle.topBorder != 0
	                    || objStyle.rightBorder != 0
	                    || objStyle.bottomBorder != 0) {
	                drawBorderObjects(obj);
	            }
	        }
	    }catch (Throwable t) {
			throw rethrow(t);
		}
    }

    /** Draws the borders of an image object as separate shapes. */
    private void drawBorderObjects(final AIDrawObj dnObj) {
        // A whole-box border becomes one unfilled rectangle (type 1) of the same size. Otherwise
        // each side that is set becomes a zero-width or zero-height line (type 4) along that edge,
        // using a copy of the style whose borderShape is that side's border.
        AIObjectStyle objStyle = styleInfo
                .getObjectStyle(dnObj.style);
        AIDrawObj drawObj = null;

        // Example: a 100×50 box at (10,20) gets its rectangle at the same place and size; with
        // side borders, its right line runs from (110,20) to (110,70).
        if (objStyle.borderShape != 0) {
            drawObj = new AIDrawObj();
            drawObj.type = 1;
            drawObj.left = dnObj.left;
            drawObj.top = dnObj.top;
            drawObj.width = dnObj.width;
            drawObj.height = dnObj.height;
            drawObj.style = dnObj.style;
            drawBorderLine(drawObj);
        } else {
            // Each side line registers a new object style through addObjectStyle, so the style
            // list in styleInfo grows with each bordered picture drawn.
            if (objStyle.leftBorder != 0) {
                drawObj = new AIDrawObj();
                drawObj.type = 4;
                drawObj.left = dnObj.left;
                drawObj.top = dnObj.top;
                drawObj.width = 0;
                drawObj.height = dnObj.height;

                AIObjectStyle newobjStyle = new AIObjectStyle(objStyle);
                newobjStyle.borderShape = objStyle.leftBorder;
                drawObj.style = this.styleInfo.addObjectStyle(newobjStyle);
                drawBorderLine(drawObj);
            }
            if (objStyle.rightBorder != 0) {
                drawObj = new AIDrawObj();
                drawObj.type = 4;
                drawObj.left = dnObj.left + dnObj.width;
                drawObj.top = dnObj.top;
                drawObj.width = 0;
                drawObj.height = dnObj.height;

                AIObjectStyle newobjStyle = new AIObjectStyle(objStyle);
                newobjStyle.borderShape = objStyle.rightBorder;
                drawObj.style = this.styleInfo.addObjectStyle(newobjStyle);
                drawBorderLine(drawObj);
            }
            if (objStyle.topBorder != 0) {
                drawObj = new AIDrawObj();
                drawObj.type = 4;
                drawObj.left = dnObj.left;
                drawObj.top = dnObj.top;
                drawObj.width = dnObj.width;
                drawObj.height = 0;

                AIObjectStyle newobjStyle = new AIObjectStyle(objStyle);
                newobjStyle.borderShape = objStyle.topBorder;
                drawObj.style = this.styleInfo.addObjectStyle(newobjStyle);
                drawBorderLine(drawObj);
            }
            if (objStyle.bottomBorder != 0) {
                drawObj = new AIDrawObj();
                drawObj.type = 4;
                drawObj.left = dnObj.left;
                drawObj.top = dnObj.top + dnObj.height;
                drawObj.width = dnObj.width;
                drawObj.height = 0;

                AIObjectStyle newobjStyle = new AIObjectStyle(objStyle);
                newobjStyle.borderShape = objStyle.bottomBorder;
                drawObj.style = this.styleInfo.addObjectStyle(newobjStyle);
                drawBorderLine(drawObj);
            }
        }
    }

    /**
     * Draws one border shape of an image object.
     */
    private void drawBorderLine(final AIDrawObj obj) {
        // Uses the same edge search as drawObject, but converts offsets to EMU as they are
        // computed and leaves the anchor type at POI's default.
        XSSFDrawing patriarch;
        XSSFClientAnchor anchor;
        AIObjectStyle focusObjStyle = styleInfo.getObjectStyle(obj.style);
        int x = obj.getLeft();
        int y = obj.getTop();
        int width = obj.getWidth();
        int height = obj.getHeight();
        int obX2 = x + width;
        int obY2 = y + height;
        int colOffset = 0;
        int colOffset2 = 0;
        int rowOffset = 0;
        int rowOffset2 = 0;

        // With rowPositions [0,20,40] and y 25, rowStart is 1 and the offset is toEmu(5) = 63500.
        int rowStart = Collections.binarySearch(rowPositions, y);
        if (rowStart < 0) {
            rowStart = (-rowStart) - 2;
            rowOffset = toEmu(y - rowPositions.get(rowStart));
        }

        int rowEnd = Collections.binarySearch(rowPositions, obY2);
        if (rowEnd < 0) {
            rowEnd = (-rowEnd) - 2;
            rowOffset2 = toEmu(obY2 - rowPositions.get(rowEnd));
        }

        int colStart = Collections.binarySearch(columnPositions, x);
        if (colStart < 0) {
            colStart = (-colStart) - 2;
            colOffset = toEmu(x - columnPositions.get(colStart));
        }

        int colEnd = Collections.binarySearch(columnPositions, obX2);
        if (colEnd < 0) {
            colEnd = (-colEnd) - 2;
            colOffset2 = toEmu(obX2 - columnPositions.get(colEnd));
        }

        this.sh.createDrawingPatriarch();
        patriarch = this.sh.getDrawingPatriarch();
        // The offsets are already in EMU, so they go into the anchor unchanged.
        anchor = (XSSFClientAnchor) patriarch.createAnchor(colOffset,
                rowOffset,
                colOffset2,
                rowOffset2,
                (short) colStart, rowStart + this.rowOffset, (short) colEnd,
                rowEnd + this.rowOffset);
        XSSFSimpleShape shape = null;
        // Type 1 becomes shape code 5 and type 4 shape code 1; any other type draws nothing.
        if (obj.type == 1) {
            shape = patriarch.createSimpleShape(anchor);
            shape.setShapeType(5);
        } else if (obj.type == 4) {
            shape = patriarch.createSimpleShape(anchor);
            shape.setShapeType(1);
        }

        if (shape == null)
            return;

        // No fill, so the picture underneath shows through the rectangle.
        shape.setNoFill(true);

        AIBorderShape border = styleInfo
                .getBorderShape(focusObjStyle.borderShape);
        // Unlike drawObject, border type 0 uses line style -1 here, and the width below is the
        // border width without the extra point.
        if (border.type == 0) {
            shape.setLineStyle(-1);

        } else {
            if (border.type == 1)
                shape.setLineStyle(0);
            else if (border.type == 3)
                shape.setLineStyle(7);
            else if (border.type == 2)
                shape.setLineStyle(2);
            else if (border.type == 4)
                shape.setLineStyle(2);
            else if (border.type == 5)
                shape.setLineStyle(2);
            else
                shape.setLineStyle(0);

            shape.setLineStyleColor(AIFunction.getRed(border.lineColor),
                    AIFunction.getGreen(border.lineColor),
                    AIFunction.getBlue(border.lineColor));
            // Type 8 overrides the width with 3 points.
            shape.setLineWidth(border.width);
            if (border.type == 8) {
                shape.setLineWidth(3.00);
            }
        }
    }

    /**
     * AIFunction splits the packed colour into red, green and blue; the byte casts keep the low
     * eight bits, so 255 is stored as -1 and still read as 255. The null argument means no indexed
     * colour map.
     */
    private static XSSFColor toXssfColor(final int color) {
        int r = AIFunction.getRed(color);
        int g = AIFunction.getGreen(color);
        int b = AIFunction.getBlue(color);
        return new XSSFColor(new byte[]{(byte) r, (byte) g, (byte) b}, null);
    }

    /**
     * Maps a report border type and width to a POI BorderStyle code. Type 1 gives THIN below 1.5,
     * MEDIUM from 1.5 up to 3 and THICK from 3; type 2 gives MEDIUM_DASHED from 1.5, else DASHED.
     * Type 3 gives DOTTED, 4 and 5 DASHED, 8 MEDIUM, and anything else NONE. Type 1 with width 2.0
     * gives code 2, MEDIUM.
     */
    private static BorderStyle toBorderType(final int borderStyle, double width) {
        short ret = 0;
        if (borderStyle == 1) {
            if (1.5 <= width && width < 3.0) {
                ret = 2;
            } else if (3.0 <= width) {
                ret = 5;
            } else {
                ret = 1;
            }
        } else if (borderStyle == 8) {
            ret = 2;
        } else if (borderStyle == 2) {
            if (1.5 <= width) {
                ret = 8;
            } else {
                ret = 3;
            }
        } else if (borderStyle == 3) {
            ret = 4;
        } else if (borderStyle == 4) {
            ret = 3;

        } else if (borderStyle == 5) {
            ret = 3;
        }
        return BorderStyle.valueOf(ret);
    }

    /**
     * Loads an image into the workbook.
     *
     * @param mode 0 = URL, 1 = local file, 2 = base64 data
     * @return the picture index, or -1
     */
    private int loadImage(final int mode, final String imageSource, final boolean type) {
    	// Reads image bytes by mode. When type is true, it also decodes them into this.image for
    	// aspect-ratio fitting. It then adds the bytes to the workbook as a picture and returns
    	// its index. Null bytes give -1, as does a failed addPicture, logged as #1051.
    	try{
	        int returnValue = -1;

	        byte[] buf = null;
	        InputStream is = null;

	        try {
	            HttpURLConnection conn = null;
	            if (mode == 0) { // URL [
	                // With urlImageToLocalFileImage configured and a relative path kept by
	                // drawObject, the image is looked up among the web application's resources by
	                // the path's last segment instead of over HTTP.
	                if (AIScriptManager.aiProps.getProperties(
	                        "urlImageToLocalFileImage") !=
	                        null && this.imageUrlPath != null &&
	                        this.imageUrlPath.length() != 0) {
	                    String[] tmpSplit = this.imageUrlPath.toString().
	                            split("/");
	                    ServletContext servletContext = this.request.getPageContext().getServletContext();
	                    is = findResourceStream("/", tmpSplit[
	                            tmpSplit.length - 1],
	                            servletContext);
	                    if (is != null)
	                        buf = AIFunction.readStreamAll(is);
	                } else {
	                    String imageSource_s = imageSource;
	                    // Other URL images are cached by source. The cache is emptied once it
	                    // holds more than 20 entries, so it never exceeds 21.
	                    if ( (buf = (byte[]) this.imageCache.get(imageSource_s)) ==
	                            null) {
	                        try {
	                          String domainName = AIScriptManager.aiProps.getProperties("domainName");
	                          String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");
	                          // When both domainName and ipAddress are configured, the domain in
	                          // the URL is replaced by the IP before connecting.
	                          if(domainName != null && ipAddress != null){
	                              imageSource_s = imageSource_s.replace(domainName, ipAddress);
	                          }
	                          URL url;
	                          url = new URL(imageSource_s);
	                          conn = (HttpURLConnection) url.openConnection();
	                          conn.setRequestMethod("GET");
	                          conn.setRequestProperty("Content-Type",
	                                  "application/x-www-form-urlencoded; charset=utf-8");
	                          conn.setUseCaches(false);
	                          conn.setDoOutput(true);
	                          conn.setDoInput(true);

	                          // The current request's cookies with non-empty values are sent as
	                          // name=value; pairs, and only when the image host is this server's
	                          // name or the configured IP.
	                          Cookie[] cookies = request.getRequest().getCookies();
	                          if (cookies != null && (url.getHost().equalsIgnoreCase(request.getRequest().getServerName())
	                                  || url.getHost().equals(ipAddress))) {
	                              Iterator cit = Arrays.asList(cookies).iterator();
	                              StringBuilder stringBuffer = new StringBuilder();
	                              while (cit.hasNext()) {
	                                  Cookie cookie = (Cookie) cit.next();
	                                  if (!cookie.getValue().equals("")) {
	                                      stringBuffer.append(cookie.getName());
	                                      stringBuffer.append("=");
	                                      stringBuffer.append(cookie.getValue());
	                                      stringBuffer.append("; ");

	                                  }
	                              }
	                              conn.setRequestProperty("Cookie",
	                                      stringBuffer.toString());
	                          }
	                          // A status other than 200 is only logged as #1010.
	                          int response = conn.getResponseCode();
	                          if (response != HttpURLConnection.HTTP_OK) {
	                              logError("#1010 url image get failed....");
	                          }
	                    } catch (Exception e2) {
	                        logError("#1015 "+e2);
	                    }
	                    // The body is read whatever the status, and the bytes are cached under the
	                    // source after any domain replacement.
	                    buf = AIFunction.readStreamAll(conn.getInputStream());
	                    if (this.imageCache.size()>20){
	                        this.imageCache.clear();
	                    }
	                    this.imageCache.put(imageSource_s, buf);
	                }
	            }

	        } else if (mode == 1) { // local file
	            try {
	                    // A missing file is logged with its path as #1029 and #1030 and leaves buf
	                    // null, so -1 is returned.
	                    buf = AIFunction.readStreamAll(is = new FileInputStream(imageSource));
	            } catch (FileNotFoundException fnfex) {
	                logError("#1029 "+ imageSource);
	                logError("#1030 "+fnfex);
	            }
	        } else if (mode == 2) { // ai stream(bindata)
	            // CRLF pairs are removed before the base64 text is decoded.
	            String data = imageSource.replaceAll("\r\n", "");
	            buf = Base64.decode(data.getBytes("UTF-8"));
	        }
	        } finally {
	            // The stream opened by the resource lookup or the file read is closed here; a
	            // failure to close returns -1 even when bytes were read.
	            if (is != null) {
	                try {
	                    is.close();
	                } catch (final IOException ioex) {
	                    logError("#1045 "+ioex);
	                    return -1;
	                }
	            }
	        }

	        if (buf != null) {
	            // this.image is replaced only when type is true, so drawObject's fitting uses the
	            // last image decoded that way.
	            if (type) {
	                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
	                this.image = ImageIO.read(bais);
	            }
	            try {
	                // Every image is added with the PNG picture type, whatever its actual format.
	                returnValue = this.wb.addPicture(buf, Workbook.PICTURE_TYPE_PNG);
	            } catch (Exception e) {
	                logError("#1051 "+e);
	                returnValue = -1;
	            }
	        }

	        return returnValue;
    	}catch(Throwable t){
    		throw rethrow(t);
    	}
    }

    /**
     * Adds already decoded image bytes to the workbook.
     *
     * @return the picture index, or -1
     */
    private int addImage(final byte[] arg, final boolean type) {
    	// Same as the end of loadImage for bytes already decoded: an optional decode into
    	// this.image, then addPicture as PNG, with -1 for null bytes or a failed add.
    	try{
	        int returnValue = -1;

	        byte[] buf = arg;

	        if (buf != null) {
	            if (type) {
	                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
	                this.image = ImageIO.read(bais);
	            }
	            try {
	                returnValue = this.wb.addPicture(buf, Workbook.PICTURE_TYPE_PNG);
	            } catch (Exception e) {
	                logError("#1051 "+e);
	                returnValue = -1;
	            }
	        }

	        return returnValue;
    	} catch(Throwable t){
    		throw rethrow(t);
    	}
    }

    /**
     * Searches the servlet context's resource paths under inputPath: first any entry of this
     * directory ending with strFind, then each subdirectory recursively in the set's iteration
     * order. It returns the first stream found, or null.
     */
    private InputStream findResourceStream(final String inputPath, final String strFind, final ServletContext servletContext) {
        Set set = servletContext.getResourcePaths(inputPath);
        if (set == null)
           return null;

        List dirSet = new ArrayList(set.size());

        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            String tempPath = (String) iterator.next();
            // Matching is by suffix, so a search for a.png also matches a path ending in data.png.
            if (tempPath.endsWith(strFind)) {
               return servletContext.getResourceAsStream(tempPath);
            }

            // Entries ending in a slash are directories, which are searched only after this level
            // has no match.
            if (tempPath.charAt(tempPath.length() - 1) == '/') {
                dirSet.add(tempPath);
            }
        }

        // The first subdirectory that yields a stream ends the search.
        iterator = dirSet.iterator();
        while (iterator.hasNext()) {
            InputStream returnStream = findResourceStream((String) iterator.next(), strFind, servletContext);
            if (returnStream != null) return returnStream;
        }

        return null;
    }

    /**
     * A new SimpleDateFormat is built on every call, so no formatter instance is shared; in the
     * callers' pattern, hh is the 12-hour clock.
     */
    private static String formatTimestamp(final String format) {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(today.getTime());
    }

    /**
     * Constructs a filename using the current time and a random number.
     *
     * @return the generated filename.
     */
    private String buildFileName() {
        // The name is a base, a random int, a dash, the timestamp and .xlsx; a negative random
        // value adds its own minus sign, as in AItoExcel-42-<timestamp>.xlsx.
        Random rd = new Random();
        int val = rd.nextInt();
        StringBuilder sb = new StringBuilder();
        // Presence is checked with getParameter, and the value is read with getParameterB; getName
        // keeps only its last path component as the base.
        if (request.getParameter("filename") != null) {
            sb.append(new File(request.getParameterB("filename")).getName());
            sb.append(String.format("%d", val));
            sb.append("-");
            sb.append(formatTimestamp("yyMMddhhmmssSSS"));
            sb.append(".xlsx");
        } else {
            sb.append("AItoExcel");
            sb.append(String.format("%d", val));
            sb.append("-");
            sb.append(formatTimestamp("yyMMddhhmmssSSS"));
            sb.append(".xlsx");
        }
        return sb.toString();
    }

    /**
     * Logs an error message to the underlying request logger.
     *
     * @param message message to record.
     */
    private void logError(final Object message) {
        // Every message goes to the request's logger at error level with the AItoEXCEL prefix.
        this.logger.error("AItoEXCEL "+message);
    }

    /**
     * Rethrows any throwable without declaring it.
     *
     * @param throwable original issue.
     * @param <T> throwable type used to bypass the checked exception rules.
     * @return never returns; always throws the provided throwable.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged;
        // callers write throw rethrow(t) so the compiler treats the call as ending the method.
        throw (T) throwable;
    }

}
