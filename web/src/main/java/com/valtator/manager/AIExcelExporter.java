package com.valtator.manager;

import ai.org.apache.poi.hssf.usermodel.HSSFCell;
import ai.org.apache.poi.hssf.usermodel.HSSFCellStyle;
import ai.org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import ai.org.apache.poi.hssf.usermodel.HSSFDataFormat;
import ai.org.apache.poi.hssf.usermodel.HSSFFont;
import ai.org.apache.poi.hssf.usermodel.HSSFHyperlink;
import ai.org.apache.poi.hssf.usermodel.HSSFPalette;
import ai.org.apache.poi.hssf.usermodel.HSSFPatriarch;
import ai.org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import ai.org.apache.poi.hssf.usermodel.HSSFRichTextString;
import ai.org.apache.poi.hssf.usermodel.HSSFRow;
import ai.org.apache.poi.hssf.usermodel.HSSFShape;
import ai.org.apache.poi.hssf.usermodel.HSSFSheet;
import ai.org.apache.poi.hssf.usermodel.HSSFSimpleShape;
import ai.org.apache.poi.hssf.usermodel.HSSFTextbox;
import ai.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import ai.org.apache.poi.hssf.util.HSSFColor;
import ai.org.apache.poi.ss.usermodel.RichTextString;
import ai.org.apache.poi.ss.usermodel.Row;
import ai.org.apache.poi.ss.util.CellRangeAddress;
import ai.org.apache.poi.ss.util.CellUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import lombok.SneakyThrows;

/**
 * An instance is built for one request and its pages; the style and band info passed in are read,
 * and in places changed, while rendering.
 */
public final class AIExcelExporter
{
    private List<AIPage> pages;
    private AIStyleInfo styleInfo;
    private AIBandInfo bandInfo;
    /**
     * Custom palette slots that findPaletteColor overwrites in this order with new colours; once
     * all nine are used, later colours map to the nearest existing palette entry.
     */
    private static final short[] paletteIndexes = { 27, 32, 33, 34, 35, 36, 37, 38, 39 };
    /**
     * Position in paletteIndexes of the next slot findPaletteColor may overwrite; it runs from 0
     * to 9, and 9 means every slot is taken.
     */
    private int nextPaletteSlot = 0;
    /**
     * First sheet row for the next table. renderPage adds each table's row count (plus six spacer
     * rows unless excelMerge is true), and the multi-sheet methods set it back to 0 for each new
     * sheet; column widths are written only while it is 0.
     */
    private int rowOffset = 0;
    /**
     * Sorted x positions of every table edge on the current sheet, each kept once; index i is
     * Excel column i, so renderPage maps a table edge to a sheet column with indexOf.
     */
    private List<Integer> columnBounds = new ArrayList<Integer>();
    /**
     * Y edges of the table being rendered, set by renderPage; unlike columnBounds it belongs to
     * one table, so anchor code adds rowOffset to turn its indices into sheet rows.
     */
    private List<Integer> rowBounds;
    private HSSFWorkbook workbook;
    private HSSFSheet sheet;
    private HSSFPalette palette;
    /**
     * Scratch references shared between renderPage and renderCell: renderPage points row at the
     * sheet row, and renderCell creates the cell and picks or builds the style on it.
     */
    private HSSFCellStyle cellStyle;
    private HSSFRow row;
    private HSSFCell cell;
    /**
     * Cell styles already created, keyed by defaultStyle or cell_style_ plus the object style
     * index, so every cell with the same object style shares one workbook style.
     */
    private Map<String, HSSFCellStyle> cellStyles = null;

    private AIreqres request;
    private Logger logger;
    /**
     * Path part of the last URL image, set by renderDrawObj just before addImage reads it to look
     * for a local copy; null or empty means no local lookup.
     */
    private StringBuilder imageUrlPath;
    /**
     * Picture decoded by the last addImage call that asked to keep it; renderDrawObj reads its
     * pixel size to fit images that keep their aspect ratio.
     */
    private BufferedImage lastImage;
    /**
     * Downloaded image bytes keyed by URL, so an image used on many pages is fetched once;
     * addImage empties it when it already holds more than 20 entries.
     */
    private Map<String, byte[]> imageCache;
    public boolean exportEnabled;
    
    public AIExcelExporter(final List<AIPage> pages, final AIStyleInfo styleInfo, final AIBandInfo bandInfo, final AIreqres request) {

        this.pages = pages;
        this.styleInfo = styleInfo;
        this.bandInfo = bandInfo;
        this.cellStyles = new HashMap<String, HSSFCellStyle>();
        this.request = request;
        this.logger = request.getLogger();
        this.imageCache = new HashMap<String, byte[]>();
        // Every paragraph shape with wordWrap 1 is switched to 0 in the shared style info, so the
        // change is seen by anything that reads these shapes after construction; other values are
        // left as they are.
        for (int i = 0; i < this.styleInfo.paraShapes.size(); ++i) {
            final AIParaShape pS = this.styleInfo.paraShapes.get(i);
            if (pS.wordWrap == 1) {
                pS.wordWrap = 0;
            }
        }
    }
    
    /**
     * Writes all pages onto one sheet named Sheet1 and saves the file at the path from
     * resolveOutputPath. Tables follow one another down the sheet, so every table shares the
     * column grid built from all pages. rowOffset is not reset here and starts from its value when
     * the call begins. Checked exceptions, including a failed write, escape through SneakyThrows
     * without being declared.
     */
    @SneakyThrows
    public final String saveWorkbook() {
        this.workbook = new HSSFWorkbook();
        this.palette = this.workbook.getCustomPalette();
        this.sheet = this.workbook.createSheet("Sheet1");
        // Paper settings come from the last page only and are applied to the whole sheet.
        final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.pages.get(this.pages.size() - 1).getPaperInfo());
        // Each paper margin is divided by 72 before being passed to setMargin, which takes inches;
        // indices 0 to 5 pair with the left, right, top, bottom, header and footer getters used
        // here.
        this.sheet.setMargin((short)0, paperInfo.getLeftMargin() / 72.0);
        this.sheet.setMargin((short)1, paperInfo.getRightMargin() / 72.0);
        this.sheet.setMargin((short)2, paperInfo.getTopMargin() / 72.0);
        this.sheet.setMargin((short)3, paperInfo.getBottomMargin() / 72.0);
        this.sheet.setMargin((short)4, paperInfo.getHeaderMargin() / 72.0);
        this.sheet.setMargin((short)5, paperInfo.getFooterMargin() / 72.0);
        this.sheet.setHorizontallyCenter(true);
        final HSSFPrintSetup printSetup = this.sheet.getPrintSetup();
        printSetup.setPaperSize((short)paperInfo.getDmPaperSize());
        printSetup.setLandscape(paperInfo.getLandScape());
        // Print scale is fixed at 97 percent whatever the paper info says.
        printSetup.setScale((short)97);
        printSetup.setValidSettings(false);

        // In excelMerge mode the same three-slot array is passed for every page, so whatever
        // CreateTable writes into it carries over from one page to the next.
        final String[] tableIds = { "", "", "" };
        final int pageCount = this.pages.size();
        // CreateTable runs for every page before any page's tables are read below; excelMerge
        // equal to true selects the overload that also receives the page index and page count.
        for (int i = 0; i < pageCount; ++i) {
            final AIPage page = this.pages.get(i);
            if (this.request.getParam("excelMerge").equals("true")) {
                page.CreateTable(this.styleInfo, i, pageCount, false, tableIds);
            }
            else {
                page.CreateTable(this.styleInfo, pageCount, false);
            }
        }

        // All tables of all pages feed one column grid because they are stacked on the same sheet;
        // a CrossTable2 supplies its xBounds, and any other table is cast to AITableGrid for its
        // columnEdges.
        this.columnBounds.clear();
        for (int i = 0; i < pageCount; ++i) {
            final AIPage page = this.pages.get(i);
            final ListIterator<AITable> ti = page.getTableIterator();
            while (ti.hasNext()) {
                final AITable table = ti.next();
                if (table instanceof CrossTable2) {
                    this.columnBounds.addAll(((CrossTable2)table).xBounds);
                }
                else {
                    this.columnBounds.addAll(((AITableGrid)table).columnEdges);
                }
            }
        }
        Collections.sort(this.columnBounds);
        // After sorting, the tail from the index AIFunction.unique returns is cleared, so an edge
        // shared by several tables becomes one boundary; edges 0,50,100 and 0,60,100 give the grid
        // 0,50,60,100, which is three sheet columns.
        this.columnBounds.subList(AIFunction.unique(this.columnBounds, 0), this.columnBounds.size()).clear();

        for (int i = 0; i < pageCount; ++i) {
            final AIPage page = this.pages.get(i);
            // Pages are rendered in list order and rowOffset carries on from page to page, so
            // later pages land below earlier ones.
            this.renderPage(page);
        }


        final String saveName = this.resolveOutputPath();
        // The file is opened only after the whole workbook has been built, so a rendering failure
        // leaves no partial file behind.
        final FileOutputStream stream = new FileOutputStream(saveName);

        try {
            this.workbook.write(stream);
        }
        catch (IOException e) {
            this.logError("#1010 " + e);
            throw new Exception(e);
        }
        finally {
            // The stream is closed whether or not the write succeeded; an IOException from write
            // is logged with #1010 and rethrown wrapped.
            stream.close();
        }

        // Result is a one-element JSON array whose targetURL is the full path of the saved file.
        final String resultJsonArray = "[{\"targetURL\": \"" + saveName + "\"}]";
        return resultJsonArray;
    }
    
    
/**
 * Saves a workbook with one sheet for each run of pages that share a band name. A page starts a
 * new sheet when the band name of its first object with a non-empty band name differs from the
 * previous one, and that band name becomes the sheet name. Pages before the first such page belong
 * to no sheet and are not rendered, and if no page yields a band name the workbook gets no sheet
 * at all.
 */
@SneakyThrows
public final String saveSheetsByObjectName() {
    this.workbook = new HSSFWorkbook();
    this.palette = this.workbook.getCustomPalette();
    final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.pages.get(this.pages.size() - 1).getPaperInfo());

    final Vector sheetIdx = new Vector();
    final Vector sheetName = new Vector();
    String currentName = "";
    final int pageCount = this.pages.size();
    final String[] tableIds = { "", "", "" };

        for (int i = 0; i < pageCount; ++i) {
            final AIPage page = this.pages.get(i);
            
            // A new sheet starts where the sheet name of the page's first named object changes.
            final List interObjects = page.objects;
            // Objects are scanned in list order and the scan stops at the first one whose name
            // maps to a band; a page with no such object extends the current sheet. Example: band
            // names A, none, A, B on pages 0 to 3 record starts at 0 (A) and 3 (B), so sheet A
            // holds pages 0 to 2.
            for (int j = 0; j < interObjects.size(); ++j) {
                final InterObject el = (InterObject)interObjects.get(j);
                    final String bandName = this.bandInfo.findBandName(el.getObjectName());
                    if (!bandName.equals("")) {
                        if (!bandName.equals(currentName)) {
                            sheetIdx.add(i); 
                            sheetName.add(bandName);
                            currentName = bandName;
                        }
                        break;
                    }
            }

            if (this.request.getParam("excelMerge").equals("true")) {
                page.CreateTable(this.styleInfo, i, pageCount, false, tableIds);
            }
            else {
                page.CreateTable(this.styleInfo, pageCount, false);
            }
        }

              // Create a sheet for each sheet number.
              int range;
              // Sheet k covers pages from sheetIdx[k] up to but not including sheetIdx[k+1], and
              // the last sheet runs to the final page; with starts 0 and 3 and five pages the
              // sheets hold pages 0-2 and 3-4.
              final int nSheets = range = sheetIdx.size();
              for (int sheet = 0; sheet < range; ++sheet) {
                  final int firstPage = (int)sheetIdx.get(sheet);
                  int finalPage; // End page (exclusive) of current sheet
                  if (sheet < nSheets - 1) {
                      finalPage = (int)sheetIdx.get(sheet + 1);
                  }
                  else {
                      finalPage = this.pages.size();
                  }
      
                  // Create column edge array.
                  this.columnBounds.clear();
                  // Only the tables of this sheet's pages feed its column grid, so each sheet's
                  // column widths fit its own tables.
                  for (int pg = firstPage; pg < finalPage; ++pg) {
                      final AIPage page2 = this.pages.get(pg);
                      final ListIterator<AITable> ti = page2.getTableIterator();
                      while (ti.hasNext()) {
                          final AITable table = ti.next();
                          if (table instanceof CrossTable2) {
                              this.columnBounds.addAll(((CrossTable2)table).xBounds);
                          }
                          else {
                              this.columnBounds.addAll(((AITableGrid)table).columnEdges);
                          }
                      }
                  }
                  Collections.sort(this.columnBounds);
                  this.columnBounds.subList(AIFunction.unique(this.columnBounds, 0), this.columnBounds.size()).clear();
      
                  // Each sheet starts at row 0, which also makes renderPage write column widths
                  // for the first table of the sheet.
                  this.rowOffset = 0;
                  // POI's createSheet throws IllegalArgumentException for a repeated or invalid
                  // name, and nothing here catches it, so two separate runs with the same band
                  // name stop the export at this call.
                  this.sheet = this.workbook.createSheet((String) sheetName.get(sheet));
                  this.sheet.setMargin((short)0, paperInfo.getLeftMargin() / 72.0);
                  this.sheet.setMargin((short)1, paperInfo.getRightMargin() / 72.0);
                  this.sheet.setMargin((short)2, paperInfo.getTopMargin() / 72.0);
                  this.sheet.setMargin((short)3, paperInfo.getBottomMargin() / 72.0);
                  this.sheet.setMargin((short)4, paperInfo.getHeaderMargin() / 72.0);
                  this.sheet.setMargin((short)5, paperInfo.getFooterMargin() / 72.0);
                  this.sheet.setHorizontallyCenter(true);
                  final HSSFPrintSetup printSetup = this.sheet.getPrintSetup();
                  printSetup.setPaperSize((short)paperInfo.getDmPaperSize());
                  printSetup.setLandscape(paperInfo.getLandScape());
                  printSetup.setScale((short)97);
                  printSetup.setValidSettings(false);
      
                  for (int page3 = firstPage; page3 < finalPage; ++page3) {
                      renderPage(this.pages.get(page3));
                  }
              }

     // Saving, error handling and the returned JSON work as in saveWorkbook.
     final String saveName = this.resolveOutputPath();
     final FileOutputStream stream = new FileOutputStream(saveName);
     try {
              this.workbook.write(stream);
          }
          catch (IOException e) {
             this.logError("#1010 " + e);
              throw new Exception(e);
          }
          finally {
              stream.close();
          }
    final String resultJsonArray = "[{\"targetURL\": \"" + saveName + "\"}]";
    return resultJsonArray;
}

/**
 * Saves a workbook whose sheet breaks follow a name prefix read from each page's first table, with
 * sheet names taken from sheetNameList by sheet position. The prefix is the text before the first
 * underscore in the name of the table's first cell or, when that gives nothing, of its first draw
 * object. sheetNameList needs at least as many entries as there are sheet starts.
 */
@SneakyThrows
public final String saveNamedSheets(final ArrayList<String> sheetNameList) {
     this.workbook = new HSSFWorkbook();
     this.palette = this.workbook.getCustomPalette();
     final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.pages.get(this.pages.size() - 1).getPaperInfo());
     
       final Vector sheetIdx = new Vector();
       final Vector sheetName = new Vector();  // "Sheet" tag.
       String currentName = ""; // Current object name
       final int pageCount = this.pages.size();
       final String[] tableIds = { "", "", "" };
       for (int i = 0; i < pageCount; ++i) {
           final AIPage page = this.pages.get(i);
           // Only the first table of a page is consulted, and it is cast to AITableGrid, so this
           // mode expects that type in the first position.
           AITableGrid table_0 = (AITableGrid) page.tableContainer.get(0);
           String namePrefix = "";
           // Sheet name = cellName
           if (table_0.cells.size() != 0) {
               AICellObj sampleCell = table_0.cells.get(0).get(0);
               // Takes the text up to the first underscore, e.g. R3 from R3_title.
               namePrefix = sampleCell.name.substring(0, sampleCell.name.indexOf("_"));
           }
           // Sheet name = drawObjectName
           if (namePrefix.equals("")) {
               // Reached when the table has no cell rows or the first cell's name starts with an
               // underscore; then the first draw object's name is cut the same way.
               AIDrawObj sampleObj = table_0.drawObjects.get(0);
               namePrefix = sampleObj.name.substring(0, sampleObj.name.indexOf("_"));
           }
           // A page whose prefix is empty or equal to the previous one continues the current
           // sheet.
           if (!namePrefix.equals("") && !namePrefix.equals(currentName)) {
               sheetIdx.add(i); 
               // The generated label drops the prefix's first character, so prefix R3 gives
               // Report3.
               sheetName.add(String.format("Report%s", namePrefix.substring(1)));
               currentName = namePrefix;
           }
           if (this.request.getParam("excelMerge").equals("true")) {
               page.CreateTable(this.styleInfo, i, pageCount, false, tableIds);
           }
           else {
               page.CreateTable(this.styleInfo, pageCount, false);
           }
       }

       // Create a sheet for each sheet number.
       int range;
       final int nSheets = range = sheetIdx.size();
       for (int sheet = 0; sheet < range; ++sheet) {
           final int firstPage = (int)sheetIdx.get(sheet);
           int finalPage; // End page (exclusive) of current sheet
           if (sheet < nSheets - 1) {
               finalPage = (int)sheetIdx.get(sheet + 1);
           }
           else {
               finalPage = this.pages.size();
           }

           // Create column edge array.
           this.columnBounds.clear();
           for (int pg = firstPage; pg < finalPage; ++pg) {
               final AIPage page2 = this.pages.get(pg);
               final ListIterator<AITable> ti = page2.getTableIterator();
               while (ti.hasNext()) {
                   final AITable table = ti.next();
                   if (table instanceof CrossTable2) {
                       this.columnBounds.addAll(((CrossTable2)table).xBounds);
                   }
                   else {
                       this.columnBounds.addAll(((AITableGrid)table).columnEdges);
                   }
               }
           }
           Collections.sort(this.columnBounds);
           this.columnBounds.subList(AIFunction.unique(this.columnBounds, 0), this.columnBounds.size()).clear();

           this.rowOffset = 0;
           try {
               String objName = sheetNameList.get(sheet);
               	// A list entry that contains the lower-case text sheet anywhere takes the
               	// generated Report label; any other entry is used as the sheet name itself.
               	if(objName.indexOf("sheet") != -1) {
                    this.sheet = this.workbook.createSheet((String) sheetName.get(sheet));
	           	}
	           	else {
                    this.sheet = this.workbook.createSheet(sheetNameList.get(sheet));
	           	}
           }
           catch (IllegalArgumentException e) { 
               // When createSheet rejects the name, for example because it is already used, the
               // list entry plus a two-digit counter is tried from 01 to 99, so Sales becomes
               // Sales01, then Sales02. The retries use the list entry even when the first attempt
               // used the generated label.
               int sheetTry = 1;
               while (sheetTry < 100) {
                   try {
                       this.sheet = this.workbook.createSheet(sheetNameList.get(sheet) + String.format("%02d", sheetTry));
                       break;
                   }
                   catch (IllegalArgumentException etry) {
                       this.logError("#1016 " + etry);
                       ++sheetTry;
                   }
               }
               // sheetTry reaches 100 only when all 99 suffixed names were rejected; the export
               // then stops with an exception.
               if (sheetTry == 100) {
                   this.logError("#1017 sheet name error...");
                   throw new Exception("Missing sheet name");
               }
           }
           this.sheet.setMargin((short)0, paperInfo.getLeftMargin() / 72.0);
           this.sheet.setMargin((short)1, paperInfo.getRightMargin() / 72.0);
           this.sheet.setMargin((short)2, paperInfo.getTopMargin() / 72.0);
           this.sheet.setMargin((short)3, paperInfo.getBottomMargin() / 72.0);
           this.sheet.setMargin((short)4, paperInfo.getHeaderMargin() / 72.0);
           this.sheet.setMargin((short)5, paperInfo.getFooterMargin() / 72.0);
           this.sheet.setHorizontallyCenter(true);
           final HSSFPrintSetup printSetup = this.sheet.getPrintSetup();
           printSetup.setPaperSize((short)paperInfo.getDmPaperSize());
           printSetup.setLandscape(paperInfo.getLandScape());
           printSetup.setScale((short)97);
           printSetup.setValidSettings(false);

           // Pages of this sheet are rendered in order, each table moving rowOffset further down.
           for (int page3 = firstPage; page3 < finalPage; ++page3) {
               renderPage(this.pages.get(page3));
           }       
          }
         final String saveName = this.resolveOutputPath();
         final FileOutputStream stream = new FileOutputStream(saveName);
         try {
                  this.workbook.write(stream);
              }
              catch (IOException e) {
                 this.logError("#1010 " + e);
                  throw new Exception(e);
       }
       finally {
           stream.close();
       }
         String resultJsonArray = "[{\"targetURL\": \"" + saveName + "\"}]";
         return resultJsonArray;
     }

/**
 * Saves a workbook with one sheet per page, named sheet1, sheet2 and so on by page position.
 * Tables are built, the column grid collected and the page rendered in one pass per page, so each
 * sheet's columns fit only that page's tables.
 */
@SneakyThrows
public final String saveSheetPerPage() {
    this.workbook = new HSSFWorkbook();
    this.palette = this.workbook.getCustomPalette();
    // Starts the first sheet at row 0 so renderPage writes its column widths.
    this.rowOffset = 0;
    final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.pages.get(this.pages.size() - 1).getPaperInfo());
    final int pageCount = this.pages.size();
    final String[] tableIds = { "", "", "" };
    for (int i = 0; i < pageCount; ++i) {
        final AIPage page = this.pages.get(i);
        if (this.request.getParam("excelMerge").equals("true")) {
            page.CreateTable(this.styleInfo, i, pageCount, false, tableIds);
        }
        else {
            page.CreateTable(this.styleInfo, pageCount, false);
        }
        // The column grid is rebuilt from this page's tables alone before its sheet is created.
        this.columnBounds.clear();
        final ListIterator<AITable> ti = page.getTableIterator();
        while (ti.hasNext()) {
            final AITable table = ti.next();
            if (table instanceof CrossTable2) {
                this.columnBounds.addAll(((CrossTable2)table).xBounds);
            }
            else {
                this.columnBounds.addAll(((AITableGrid)table).columnEdges);
            }
        }
        Collections.sort(this.columnBounds);
        this.columnBounds.subList(AIFunction.unique(this.columnBounds, 0), this.columnBounds.size()).clear();
    	
        // Names come from the page position counted from 1, so they never repeat and createSheet
        // needs no retry here.
        final String sheetName = String.format("sheet%d", i + 1);
    	this.sheet = this.workbook.createSheet(sheetName);
        this.sheet.setMargin((short)0, paperInfo.getLeftMargin() / 72.0);
        this.sheet.setMargin((short)1, paperInfo.getRightMargin() / 72.0);
        this.sheet.setMargin((short)2, paperInfo.getTopMargin() / 72.0);
        this.sheet.setMargin((short)3, paperInfo.getBottomMargin() / 72.0);
        this.sheet.setMargin((short)4, paperInfo.getHeaderMargin() / 72.0);
        this.sheet.setMargin((short)5, paperInfo.getFooterMargin() / 72.0);
        this.sheet.setHorizontallyCenter(true);
        final HSSFPrintSetup printSetup = this.sheet.getPrintSetup();
        printSetup.setPaperSize((short)paperInfo.getDmPaperSize());
        printSetup.setLandscape(paperInfo.getLandScape());
        printSetup.setScale((short)97);
        printSetup.setValidSettings(false);
        renderPage(page);
        // Reset after each page so the next page's sheet starts at row 0 and gets its own column
        // widths.
        this.rowOffset = 0;
             }
    final String saveName = this.resolveOutputPath();
    final FileOutputStream stream = new FileOutputStream(saveName);
    
    try {
             this.workbook.write(stream);
         }
         catch (IOException e) {
            this.logError("#1010 " + e);
             throw new Exception(e);
     }
     finally {
         stream.close();
     }
    final String resultJsonArray = "[{\"targetURL\": \"" + saveName + "\"}]";
    return resultJsonArray;
}

/**
 * Chooses the output file under the configured output directory: the file-name part of
 * excelfilename, else of excelsavename, else a generated name. A parameter whose value is the text
 * null counts as unset. Only getName is kept, so /a/b/report.xls becomes report.xls inside the
 * output directory.
 */
private String resolveOutputPath() {
    String saveName;
    if (!this.request.getParam("excelfilename").equals("null")) {
        if (this.request.getParam("excelfilename").indexOf("/") == -1) {
            saveName = AIScriptManager.aiURL.getPdfPath() + new File(this.request.getParam("excelfilename")).getName();
        }
        else {
            saveName = AIScriptManager.aiURL.getPdfPath() + new File(this.request.getParam("excelfilename")).getName();
        }
    }
    else if (!this.request.getParam("excelsavename").equals("null")) {
        final String s = this.request.getParam("excelsavename");
        if (s.indexOf("/") == -1) {
            saveName = AIScriptManager.aiURL.getPdfPath() + new File(s).getName();
        }
        else {
            saveName = AIScriptManager.aiURL.getPdfPath() + new File(s).getName();
        }
    }
    else {
        saveName = AIScriptManager.aiURL.getPdfPath() + this.generateFileName();
    }
    
    // If the name is taken, a counter in parentheses is placed before the first .xls, so
    // out/report.xls becomes out/report(1).xls, then out/report(2).xls; a name without .xls gets
    // the counter at its end.
    final File newFile = new File(saveName);
    if (newFile.exists()) {
        // Numbered alternatives are probed; the first free one is returned.
        int fileCount = 1;
        int fileExtLengthIndex = saveName.indexOf(".xls");
        if (fileExtLengthIndex < 0) {
            fileExtLengthIndex = saveName.length();
        }
        while (true) {
            final String addedCountPath = String.format("%s(%s)%s", saveName.substring(0, fileExtLengthIndex), fileCount, saveName.substring(fileExtLengthIndex));
            final File addedCountFile = new File(addedCountPath);
            // After 100 taken numbered names, a freshly generated name is returned without
            // checking whether it exists.
            if (fileCount > 100) {
                return new StringBuilder().append(AIScriptManager.aiURL.getPdfPath()).append(this.generateFileName()).toString();
            }
            if (!addedCountFile.exists()) {
                return addedCountPath;
            }
            ++fileCount;
        }
    }
    return saveName;
}

/**
 * Sets the attachment file name, content type and a download cookie on the response held by the
 * request wrapper. The name is the last slash-separated part of excelfilename, else excelsavename,
 * else the servlet path. Every jsp in the resulting header text becomes xls, so list.jsp is sent
 * as list.xls. Must run before anything is written to the response body.
 */
@SneakyThrows
private void setDownloadHeaders() {
    String headerValue = null;
    try {
        if (!this.request.getParam("excelfilename").equals("null")) {
            final String filePath = this.request.getParam("excelfilename");
            final String[] nameArr = filePath.split("/");
            // For browser strings containing Firefox or Safari, the name's bytes in the platform
            // default charset are reread as Latin-1; every other browser gets the name URL-encoded
            // as UTF-8.
            if (this.request.getBrowser().indexOf("Firefox") != -1) {
                headerValue = "attachment; filename=" + new String(nameArr[nameArr.length - 1].getBytes(), "latin1");
            }
            else if (this.request.getBrowser().indexOf("Safari") != -1) {
                headerValue = "attachment; filename=" + new String(nameArr[nameArr.length - 1].getBytes(), "latin1");
            }
            else {
                headerValue = "attachment; filename=" + URLEncoder.encode(nameArr[nameArr.length - 1], "utf-8");
            }
            headerValue = headerValue.replaceAll("jsp", "xls");
            
        } 
        else {
            final String fileNameInfo = this.request.getParam("excelsavename");
            if (!fileNameInfo.equals("null")) {
                final String filePath = fileNameInfo;
                final String[] nameArr = filePath.split("/");
                if (this.request.getBrowser().indexOf("Firefox") != -1) {
                    headerValue = "attachment; filename=" + new String(nameArr[nameArr.length - 1].getBytes(), "latin1");
                }
                else if (this.request.getBrowser().indexOf("Safari") != -1) {
                    headerValue = "attachment; filename=" + new String(nameArr[nameArr.length - 1].getBytes(), "latin1");
                }
                else {
                    headerValue = "attachment; filename=" + URLEncoder.encode(nameArr[nameArr.length - 1], "utf-8");
                }
                headerValue = headerValue.replaceAll("jsp", "xls");
            }
            else {
                // With neither parameter set, the last segment of the servlet path is used as it
                // is, e.g. /report/list.jsp gives list.jsp, then list.xls after the replacement
                // below.
                final String filePath = this.request.getRequest().getServletPath();
                final String[] nameArr = filePath.split("/");
                final String extendedName = nameArr[nameArr.length - 1];
                headerValue = "attachment; filename=" + extendedName;
                headerValue = headerValue.replaceAll("jsp", "xls");
            }
        }
    }
    catch (Exception e) {
        this.logError("#1010 " + e);
        throw new Exception(e);
    }
        // Line breaks are removed so the file name cannot inject extra headers.
        final String saveName = headerValue.replaceAll("\\+", " ").replaceAll("[\\r\\n]", "");
        this.request.getResponse().setHeader("Content-Disposition", saveName);
        this.request.getResponse().setContentType("application/vnd.ms-excel");
        // Set with setHeader, so it replaces any Set-Cookie header already present on the response
        // rather than adding one.
        this.request.getResponse().setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");
    
}

/**
 * Streams the single-sheet export to the given response, using the same one-sheet layout as
 * saveWorkbook. Headers go to the response held by the request while the bytes go to the response
 * parameter, so both are expected to be the same response. The whole workbook is buffered in
 * memory and written in one go; failures are logged and rethrown.
 */
@SneakyThrows
public final void writeWorkbookToResponse(final HttpServletResponse response) {

    // Headers are set first: once body bytes are flushed the response is committed and later
    // headers would no longer reach the client.
    this.setDownloadHeaders();
    
    
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    this.workbook = new HSSFWorkbook();
    this.palette = this.workbook.getCustomPalette();
    this.sheet = this.workbook.createSheet("Sheet1");
    final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.pages.get(this.pages.size() - 1).getPaperInfo());
    this.sheet.setMargin((short)0, paperInfo.getLeftMargin() / 72.0);
    this.sheet.setMargin((short)1, paperInfo.getRightMargin() / 72.0);
    this.sheet.setMargin((short)2, paperInfo.getTopMargin() / 72.0);
    this.sheet.setMargin((short)3, paperInfo.getBottomMargin() / 72.0);
    this.sheet.setMargin((short)4, paperInfo.getHeaderMargin() / 72.0);
    this.sheet.setMargin((short)5, paperInfo.getFooterMargin() / 72.0);
    this.sheet.setHorizontallyCenter(true);
    final HSSFPrintSetup printSetup = this.sheet.getPrintSetup();
    printSetup.setPaperSize((short)paperInfo.getDmPaperSize());
    printSetup.setLandscape(paperInfo.getLandScape());
    printSetup.setScale((short)97);
    printSetup.setValidSettings(false);
    final int pageCount = this.pages.size();
    final String[] tableIds = { "", "", "" };
    for (int i = 0; i < pageCount; ++i) {
        final AIPage page = this.pages.get(i);
        if (this.request.getParam("excelMerge").equals("true")) {
            page.CreateTable(this.styleInfo, i, pageCount, false, tableIds);
        }
        else {
            page.CreateTable(this.styleInfo, pageCount, false);
        }
    }
    this.columnBounds.clear();
    for (int i = 0; i < pageCount; ++i) {
        final AIPage page = this.pages.get(i);
        final ListIterator<AITable> ti = page.getTableIterator();
        while (ti.hasNext()) {
            final AITable table = ti.next();
            if (table instanceof CrossTable2) {
                this.columnBounds.addAll(((CrossTable2)table).xBounds);
            }
            else {
                this.columnBounds.addAll(((AITableGrid)table).columnEdges);
            }
        }
    }
    Collections.sort(this.columnBounds);
    this.columnBounds.subList(AIFunction.unique(this.columnBounds, 0), this.columnBounds.size()).clear();
    for (int i = 0; i < pageCount; ++i) {
        final AIPage page = this.pages.get(i);
        this.renderPage(page);
    }
    try{
    this.workbook.write(o);
    }
    catch(IOException e){
    	this.logError("#1010 " + e);
    	throw new Exception(e);
    }
    // The complete file is held as one byte array before anything is sent, so a rendering error
    // surfaces before any body bytes reach the client.
    final byte[] b = o.toByteArray();

    try {
        // getOutputStream returns the same stream on each call, so write, flush and close all act
        // on one stream.
        response.getOutputStream().write(b);
        response.getOutputStream().flush();
        response.getOutputStream().close();
    } catch (IOException e) {
    	this.logError("#1015 " + e);
    	throw new Exception(e);
    }
}

/**
 * Response counterpart of saveSheetsByObjectName: the same band-name sheet breaks, sheet names and
 * rendering, with the bytes streamed after setDownloadHeaders instead of saved to a file.
 */
@SneakyThrows
public final void writeObjectSheetsToResponse(final HttpServletResponse response) {
	this.setDownloadHeaders();
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    this.workbook = new HSSFWorkbook();
    this.palette = this.workbook.getCustomPalette();
    final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.pages.get(this.pages.size() - 1).getPaperInfo());

    final Vector sheetIdx = new Vector();
    final Vector sheetName = new Vector();
    String currentName = "";
    final int pageCount = this.pages.size();
    final String[] tableIds = { "", "", "" };
    for (int i = 0; i < pageCount; ++i) {
        final AIPage page = this.pages.get(i);
        
        // A new sheet starts where the sheet name of the page's first named object changes.
        final List interObjects = page.objects;
        for (int j = 0; j < interObjects.size(); ++j) {
            final InterObject el = (InterObject)interObjects.get(j);
            final String bandName = this.bandInfo.findBandName(el.getObjectName());
            if (!bandName.equals("")) {
                if (!bandName.equals(currentName)) {
                    sheetIdx.add(i); 
                    sheetName.add(bandName);
                    currentName = bandName;
                }
                break;
            }
        }
        if (this.request.getParam("excelMerge").equals("true")) {
            page.CreateTable(this.styleInfo, i, pageCount, false, tableIds);
        }
        else {
            page.CreateTable(this.styleInfo, pageCount, false);
        }
    }

    int range;
    // Sheet k runs from sheetIdx[k] to the next start, or to the last page for the final sheet, as
    // in saveSheetsByObjectName.
    final int nSheets = range = sheetIdx.size();
    for (int sheet = 0; sheet < range; ++sheet) {
        final int firstPage = (int)sheetIdx.get(sheet);
        int finalPage; // End page (exclusive) of current sheet
        if (sheet < nSheets - 1) {
            finalPage = (int)sheetIdx.get(sheet + 1);
        }
        else {
            finalPage = this.pages.size();
        }

        // Create column edge array.
        this.columnBounds.clear();
        for (int pg = firstPage; pg < finalPage; ++pg) {
            final AIPage page2 = this.pages.get(pg);
            final ListIterator<AITable> ti = page2.getTableIterator();
            while (ti.hasNext()) {
                final AITable table = ti.next();
                if (table instanceof CrossTable2) {
                    this.columnBounds.addAll(((CrossTable2)table).xBounds);
                }
                else {
                    this.columnBounds.addAll(((AITableGrid)table).columnEdges);
                }
            }
        }
        Collections.sort(this.columnBounds);
        this.columnBounds.subList(AIFunction.unique(this.columnBounds, 0), this.columnBounds.size()).clear();

        this.rowOffset = 0;
        // A band name that starts two separate runs makes createSheet throw here, ending the
        // export.
        this.sheet = this.workbook.createSheet((String) sheetName.get(sheet));
        this.sheet.setMargin((short)0, paperInfo.getLeftMargin() / 72.0);
        this.sheet.setMargin((short)1, paperInfo.getRightMargin() / 72.0);
        this.sheet.setMargin((short)2, paperInfo.getTopMargin() / 72.0);
        this.sheet.setMargin((short)3, paperInfo.getBottomMargin() / 72.0);
        this.sheet.setMargin((short)4, paperInfo.getHeaderMargin() / 72.0);
        this.sheet.setMargin((short)5, paperInfo.getFooterMargin() / 72.0);
        this.sheet.setHorizontallyCenter(true);
        final HSSFPrintSetup printSetup = this.sheet.getPrintSetup();
        printSetup.setPaperSize((short)paperInfo.getDmPaperSize());
        printSetup.setLandscape(paperInfo.getLandScape());
        printSetup.setScale((short)97);
        printSetup.setValidSettings(false);

        for (int page3 = firstPage; page3 < finalPage; ++page3) {
            renderPage(this.pages.get(page3));
        }
    }

    try{
    	this.workbook.write(o);
    	}
    	catch(IOException e){
    		this.logError("#1010 " + e);
    		throw new Exception(e);
    	}
   final byte[] b = o.toByteArray();
    try {
        response.getOutputStream().write(b);
        response.getOutputStream().flush();
        response.getOutputStream().close();
    }
    catch (IOException e) {
    	this.logError("#1015 " + e);
    	throw new Exception(e);
    }
}

@SneakyThrows
public final void writeNamedSheetsToResponse(final HttpServletResponse response, final ArrayList<String> sheetNameList) {
    this.setDownloadHeaders();
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    this.workbook = new HSSFWorkbook();
    this.palette = this.workbook.getCustomPalette();
    final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.pages.get(this.pages.size() - 1).getPaperInfo());
        final Vector sheetIdx = new Vector();
        final Vector sheetName = new Vector();  // "Sheet" tag.
        String currentName = ""; // Current object name
        final int pageCount = this.pages.size();
        final String[] tableIds = { "", "", "" };
        for (int i = 0; i < pageCount; ++i) {
            final AIPage page = this.pages.get(i);
            AITableGrid table_0 = (AITableGrid) page.tableContainer.get(0);
            String namePrefix = "";
            // Sheet name = cellName
            if (table_0.cells.size() != 0) {
                AICellObj sampleCell = table_0.cells.get(0).get(0);
                namePrefix = sampleCell.name.substring(0, sampleCell.name.indexOf("_"));
            }
            // Sheet name = drawObjectName
            if (namePrefix.equals("")) {
                AIDrawObj sampleObj = table_0.drawObjects.get(0);
                namePrefix = sampleObj.name.substring(0, sampleObj.name.indexOf("_"));
            }
            if (!namePrefix.equals("") && !namePrefix.equals(currentName)) {
                sheetIdx.add(i); 
                sheetName.add(String.format("Report%s", namePrefix.substring(1)));
                currentName = namePrefix;
            }
            if (this.request.getParam("excelMerge").equals("true")) {
                page.CreateTable(this.styleInfo, i, pageCount, false, tableIds);
            }
            else {
                page.CreateTable(this.styleInfo, pageCount, false);
            }
        }
        int range;
        final int nSheets = range = sheetIdx.size();
        for (int sheet = 0; sheet < range; ++sheet) {
            final int firstPage = (int)sheetIdx.get(sheet);
            int finalPage; // End page (exclusive) of current sheet
            if (sheet < nSheets - 1) {
                finalPage = (int)sheetIdx.get(sheet + 1);
            }
            else {
                finalPage = this.pages.size();
            }
            this.columnBounds.clear();  // Create column edge array.
            for (int pg = firstPage; pg < finalPage; ++pg) {
                final AIPage page2 = this.pages.get(pg);
                final ListIterator<AITable> ti = page2.getTableIterator();
                while (ti.hasNext()) {
                    final AITable table = ti.next();
                    if (table instanceof CrossTable2) {
                        this.columnBounds.addAll(((CrossTable2)table).xBounds);
                    }
                    else {
                        this.columnBounds.addAll(((AITableGrid)table).columnEdges);
                    }
                }
            }
            Collections.sort(this.columnBounds);
            this.columnBounds.subList(AIFunction.unique(this.columnBounds, 0), this.columnBounds.size()).clear();
            this.rowOffset = 0;
            try {
                String objName = sheetNameList.get(sheet);
                // A list entry containing sheet takes the generated Report label; any other entry
                // is the sheet name itself.
                if(objName.indexOf("sheet") != -1){
                    this.sheet = this.workbook.createSheet((String) sheetName.get(sheet));
                }
                else {
                    this.sheet = this.workbook.createSheet(sheetNameList.get(sheet));
                 }
            }
            catch (IllegalArgumentException e) {
            	// Retries append 01 to 99 to the list entry until createSheet accepts one; after
            	// 99 rejections the export stops.
            	int sheetTry = 1;
            	while (sheetTry < 100) {
            		try {
            			this.sheet = this.workbook.createSheet(sheetNameList.get(sheet) + String.format("%02d", sheetTry));
                        break;
            		}
            		catch (IllegalArgumentException etry) {
            			this.logError("#1016 " + etry);
            			++sheetTry;
            		}
            	}
            	if (sheetTry == 100) {
            		this.logError("#1017 Missing sheet name...");
            		throw new Exception("Missing sheet name");
            	}
            }
            this.sheet.setMargin((short)0, paperInfo.getLeftMargin() / 72.0);
            this.sheet.setMargin((short)1, paperInfo.getRightMargin() / 72.0);
            this.sheet.setMargin((short)2, paperInfo.getTopMargin() / 72.0);
            this.sheet.setMargin((short)3, paperInfo.getBottomMargin() / 72.0);
            this.sheet.setMargin((short)4, paperInfo.getHeaderMargin() / 72.0);
            this.sheet.setMargin((short)5, paperInfo.getFooterMargin() / 72.0);
            this.sheet.setHorizontallyCenter(true);
            final HSSFPrintSetup printSetup = this.sheet.getPrintSetup();
            printSetup.setPaperSize((short)paperInfo.getDmPaperSize());
            printSetup.setLandscape(paperInfo.getLandScape());
            printSetup.setScale((short)97);
            printSetup.setValidSettings(false);
            for (int page3 = firstPage; page3 < finalPage; ++page3) {
                renderPage(this.pages.get(page3));
            }
        }

    try{
    	this.workbook.write(o);
    	}
    catch(IOException e){
    	this.logError("#1010 " + e);
    	throw new Exception(e);
    }
   final byte[] b = o.toByteArray();
    try {
        response.getOutputStream().write(b);
        response.getOutputStream().flush();
        response.getOutputStream().close();
    }
    catch (IOException e) {
    	this.logError("#1015 " + e);
    	throw new Exception(e);
    }
}


/**
 * Response counterpart of saveSheetPerPage: one sheet per page named sheet1, sheet2 and so on,
 * each with a column grid from that page alone.
 */
@SneakyThrows
public final void writePageSheetsToResponse(final HttpServletResponse response) {
	this.setDownloadHeaders();
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    this.workbook = new HSSFWorkbook();
    this.palette = this.workbook.getCustomPalette();
    this.rowOffset = 0;
    final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.pages.get(this.pages.size() - 1).getPaperInfo());
    
    final int pageCount = this.pages.size();
    final String[] tableIds = { "", "", "" };
    for (int i = 0; i < pageCount; ++i) {
        final AIPage page = this.pages.get(i);
        if (this.request.getParam("excelMerge").equals("true")) {
            page.CreateTable(this.styleInfo, i, pageCount, false, tableIds);
        }
        else {
            page.CreateTable(this.styleInfo, pageCount, false);
        }
        this.columnBounds.clear();
        final ListIterator<AITable> ti = page.getTableIterator();
        while (ti.hasNext()) {
            final AITable table = ti.next();
            if (table instanceof CrossTable2) {
                this.columnBounds.addAll(((CrossTable2)table).xBounds);
            }
            else {
                this.columnBounds.addAll(((AITableGrid)table).columnEdges);
            }
        }
        Collections.sort(this.columnBounds);
        this.columnBounds.subList(AIFunction.unique(this.columnBounds, 0), this.columnBounds.size()).clear();
        
        final String sheetName = String.format("sheet%d", i + 1);
        this.sheet = this.workbook.createSheet(sheetName);
        this.sheet.setMargin((short)0, paperInfo.getLeftMargin() / 72.0);
        this.sheet.setMargin((short)1, paperInfo.getRightMargin() / 72.0);
        this.sheet.setMargin((short)2, paperInfo.getTopMargin() / 72.0);
        this.sheet.setMargin((short)3, paperInfo.getBottomMargin() / 72.0);
        this.sheet.setMargin((short)4, paperInfo.getHeaderMargin() / 72.0);
        this.sheet.setMargin((short)5, paperInfo.getFooterMargin() / 72.0);
        this.sheet.setHorizontallyCenter(true);
        final HSSFPrintSetup printSetup = this.sheet.getPrintSetup();
        printSetup.setPaperSize((short)paperInfo.getDmPaperSize());
        printSetup.setLandscape(paperInfo.getLandScape());
        printSetup.setScale((short)97);
        printSetup.setValidSettings(false);
        renderPage(page);
        this.rowOffset = 0;
       }
       try{
    	this.workbook.write(o);
    	}
    catch(IOException e){
    	this.logError("#1010 " + e);
    	throw new Exception(e);
    }
   final byte[] b = o.toByteArray();
    try {
        response.getOutputStream().write(b);
        response.getOutputStream().flush();
        response.getOutputStream().close();
    }
    catch (IOException e) {
    	this.logError("#1015 " + e);
    	throw new Exception(e);
    }
}

/**
 * Writes every table of a page onto the current sheet starting at rowOffset. For each table it
 * sets column widths (first table on a sheet only), creates one row per pair of y edges, draws
 * objects with negative z order, fills the cells, draws the remaining objects, and then moves
 * rowOffset below the table. rowBounds is replaced per table and stays set for the draw helpers
 * called in between.
 */
private void renderPage(final AIPage page) {
    this.styleInfo.getPaperInfo(page.getPaperInfo());
    final ListIterator<AITable> ti = page.getTableIterator();
    while (ti.hasNext()) {
     final AITable table = ti.next();
    
     List<Integer> xBounds;
     List<AIDrawObj> drawObjects;
     List<List<AICellObj>> cells;
     if (table instanceof CrossTable2) {
         this.rowBounds = ((CrossTable2)table).yBounds;
         xBounds = ((CrossTable2)table).xBounds;
         drawObjects = ((CrossTable2)table).drawObjects;
         cells = ((CrossTable2)table).cells;
     }
     else {
         this.rowBounds = ((AITableGrid)table).rowEdges;
         xBounds = ((AITableGrid)table).columnEdges;
         drawObjects = ((AITableGrid)table).drawObjects;
         cells = ((AITableGrid)table).cells;
     }

     // Set column widths once per sheet.
     if (this.rowOffset == 0) {
      // Widths use the sheet-wide grid, not this table's edges; each edge gap is multiplied by
      // 48.761904 and truncated, so a gap of 100 gives a width of 4876.
      final int nColumns = this.columnBounds.size() - 1;
      for (int i = 0; i < nColumns; ++i) {
          this.sheet.setColumnWidth(i, (int)(48.761904 * (this.columnBounds.get(i + 1) - this.columnBounds.get(i))));
      }
     }

     // Adjust row height.
     final int nRows = this.rowBounds.size() - 1;
     // Rows are created fresh for this table's span, each as high as the gap between neighbouring
     // y edges passed as points, e.g. edges 0, 18, 40 give rows of 18 and 22.
     for (int i = 0; i < nRows; ++i) {
      this.row = this.sheet.createRow(i + this.rowOffset);
      this.row.setHeightInPoints(this.rowBounds.get(i + 1) - this.rowBounds.get(i));
     }

     // Draw object rendering.
     final Map<String, AIDrawObj> backDrawing = new TreeMap<String, AIDrawObj>();
     final Map<String, AIDrawObj> frontDrawing = new TreeMap<String, AIDrawObj>();
     // Objects are split by z index and ordered through TreeMap string keys: back keys are
     // z+99999, front keys z, both zero-padded to five digits and followed by the object's 1-based
     // position. Example: z -1 on the third object gives 99998@00003 and z -2 gives 99997@..., so
     // more negative z is drawn first, and equal z keeps list order.
     int order = 0;
     final ListIterator<AIDrawObj> di = drawObjects.listIterator();
     while (di.hasNext()) {
      final AIDrawObj object = di.next();
      ++order;
      final int styleIndex = object.style;
      final AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(styleIndex);
      // imageZIndex is parsed with AIFunction.atoi; objects whose z parses to 0 or more go into
      // the front group.
      final int zOrder = AIFunction.atoi(objectStyle.imageZIndex);
      if (zOrder < 0) {
       backDrawing.put(String.format("%05d@%05d", zOrder + 99999, order), object);
      }
      else {
       frontDrawing.put(String.format("%05d@%05d", zOrder, order), object);
      }
     }
     
     // Back objects are drawn in ascending key order, lowest z first, before any cell of this
     // table is written.
     for (final String key : backDrawing.keySet()) {
      final AIDrawObj drawObj = backDrawing.get(key);
      final int styleIndex2 = drawObj.style;
      this.styleInfo.getObjectStyle(styleIndex2);
      this.renderDrawObj(drawObj);
     }

     // Cell rendering.
     final int nColumns2 = xBounds.size() - 1;
     // Each table row is walked column by column; a null entry in the cell grid produces no sheet
     // cell.
     for (int row = 0; row < nRows; ++row) {
      final List<AICellObj> cellRow = cells.get(row);
      // this.row is pointed at the sheet row so renderCell can create its cell on it.
      this.row = this.sheet.getRow(row + this.rowOffset);
      for (int column = 0; column < nColumns2; ++column) {
       final AICellObj gridCell = cellRow.get(column);
       if (gridCell != null) {
        final int nativeRow = row + this.rowOffset;
        final int rowSpan = gridCell.rowSpan;
        // Table columns are translated into sheet columns through the shared grid: with table
        // edges 0,50,100 and sheet edges 0,30,50,80,100, a cell in table column 0 with colSpan 1
        // starts at sheet column 0 and spans indexOf(50) - 0 = 2 sheet columns.
        final int nativeColumn = this.columnBounds.indexOf(xBounds.get(column));
        final int colSpan = this.columnBounds.indexOf(xBounds.get(column + gridCell.colSpan)) - nativeColumn;
        this.renderCell(nativeRow, nativeColumn, rowSpan, colSpan, gridCell);
       }
      }
     }

     // Draw object rendering.
     for (final String key : frontDrawing.keySet()) {
      final AIDrawObj drawObj = frontDrawing.get(key);
      this.renderDrawObj(drawObj);
     }

     // Table 간 간격
     if (this.request.getParam("excelMerge").equals("true")) {
      // In excelMerge mode tables follow each other directly; otherwise six empty rows are left
      // between tables, so a 10-row table at offset 0 moves the offset to 16.
      this.rowOffset = this.rowOffset + nRows;
  }
  else {
   this.rowOffset = this.rowOffset + nRows + 6;
  }
    
    }
}

// Render a table cell (except for objects).
@SneakyThrows
private void renderCell(final int row, final int column, final int rowSpan, final int colSpan, final AICellObj cellObj) {


      // Cells whose object style has show false are skipped entirely, leaving no sheet cell. The
      // method relies on this.row pointing at the sheet row, which renderPage sets just before the
      // call; it creates the cell, applies a cached or newly built style, merges the region for
      // spans, sets the value and adds diagonal lines.
      final AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(cellObj.style);
      if (!objectStyle.show) {
        return;
      }

    // Style cache key: object style 0 uses defaultStyle and others cell_style_N, so a workbook
    // style is built once per object style index.
    String key;
    if (cellObj.style == 0) {
        key = "defaultStyle";
    }
    else {
        key = "cell_style_" + cellObj.style;
    }
    // style generation
    this.cell = this.row.createCell(column);
    this.cellStyle = this.cellStyles.get(key);
    // A URL hyperlink is attached to every cell whose style has a link index, even when the style
    // itself comes from the cache.
    if (objectStyle.link != 0) {
        final AILinkInfo linkinfo = this.styleInfo.getLinkInfo(objectStyle.link);
        HSSFHyperlink link = new HSSFHyperlink(1);
        link.setAddress(linkinfo.url);
        this.cell.setHyperlink(link);
    }
    // Built only for the first cell with this key; later cells with the same object style reuse
    // it, so everything read below comes from the first cell's style indexes.
    if (this.cellStyle == null) {
        this.cellStyle = this.workbook.createCellStyle();
        this.cellStyles.put(key, this.cellStyle);
        final AICharShape charShape = this.styleInfo.getCharShape(objectStyle.charShape);
        final AIParaShape paraShape = this.styleInfo.getParaShape(objectStyle.paraShape);
        // fillColor -1 means no fill; any other colour is mapped through the custom palette and
        // given a fill pattern so it shows.
        if (objectStyle.fillColor != -1) {
            this.cellStyle.setFillForegroundColor(this.findPaletteColor(objectStyle.fillColor));
            this.cellStyle.setFillPattern((short)1);
        }
        // Only paragraph alignments 1 and 2 get their own HSSF code; every other value, including
        // unknown ones, falls back to code 1.
        if (paraShape.align == 1) {
            this.cellStyle.setAlignment((short)2);
        }
        else if (paraShape.align == 2) {
            this.cellStyle.setAlignment((short)3);
        }
        else {
            this.cellStyle.setAlignment((short)1);
        }
        // The style's vertAlign is passed through unchanged, whereas text boxes in renderDrawObj
        // add 1 to it.
        this.cellStyle.setVerticalAlignment((short)objectStyle.vertAlign);
        
        // Weight 400 is normal and 700 bold; font height is in twentieths of a point, so a height
        // of 10 becomes 200, or 180 when the request sets excelFontResize.
        short fontWeight = 400;
        final short fontColor = this.findPaletteColor(charShape.fontColor);
        final int fontFaceIndex = charShape.fontface;
        final String fontName = this.styleInfo.getFontFace(fontFaceIndex);
        byte underlining = 0;
        if (charShape.bold) {
            fontWeight = 700;
        }
        if (charShape.underline) {
            underlining = 1;
        }
        short fixedHeight;
        if (this.request.excelFontResize) {
            fixedHeight = (short)(20 * (charShape.height - 1));
        }
        else {
            fixedHeight = (short)(20 * charShape.height);
        }

        // An existing workbook font with the same attributes is reused, keeping the font table
        // small; the lookup and the new font both use type offset 0.
        HSSFFont font = this.workbook.findFont(fontWeight, fontColor, fixedHeight, fontName, charShape.italic, false, (short)0, underlining);
        if (font == null) {
            font = this.workbook.createFont();
            font.setFontName(fontName);
            font.setColor(fontColor);
            font.setFontHeight(fixedHeight);
            font.setBoldweight(fontWeight);
            font.setItalic(charShape.italic);
            font.setUnderline(underlining);
        }
        this.cellStyle.setFont(font);
        
        // displayFormat
        final String strDecimalRound = this.styleInfo.request.getParam("decimal_round");
        final String strSkipDecimal = this.styleInfo.request.getParam("skip_Decimal_Point");
        // decimal_round and skip_Decimal_Point count only when exactly true or false, anything
        // else means false, and a missing Accept-Language header falls back to ko-KR for the
        // number format locale.
        final String excel_round = (strDecimalRound.equals("true") || strDecimalRound.equals("false")) ? strDecimalRound : "false";
        final String excel_skip = (strSkipDecimal.equals("true") || strSkipDecimal.equals("false")) ? strSkipDecimal : "false";
        final String langInfo = this.styleInfo.request.getRequest().getHeader("Accept-Language");
         final String language = (langInfo != null) ? langInfo : "ko-KR";
        final AITextFormat tf = new AITextFormat(Boolean.valueOf(excel_round), Boolean.valueOf(excel_skip), AIFunction.getLocale(language));
        final int typeFlag = tf.defineFormat(objectStyle.displayFormat);
        // A data format is set only when defineFormat returns non-zero and the format type is 1 or
        // 4; other display formats leave the cell with the default format.
        if (typeFlag != 0) {
            final int ftype = tf.getFormatType();
            if (ftype == 1 || ftype == 4) {
             final HSSFDataFormat format = this.workbook.createDataFormat();
             // getFormat reuses an existing entry in the workbook's format table when the same
             // format string is already there.
             this.cellStyle.setDataFormat(format.getFormat(tf.getStrFormat()));
            }
        }
        // border shape
        if (objectStyle.type == 0) {
            // Object style type 0 takes each side's border from its own border shape; any other
            // type uses one shape for all four sides. Border type 0 leaves that side without a
            // border.
            AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.leftBorder);
            if (borderShape.type != 0) {
                this.cellStyle.setBorderLeft(toExcelBorderStyle(borderShape.type, borderShape.width));
                this.cellStyle.setLeftBorderColor(this.findPaletteColor(borderShape.lineColor));
            }
            borderShape = this.styleInfo.getBorderShape(objectStyle.topBorder);
            if (borderShape.type != 0) {
                this.cellStyle.setBorderTop(toExcelBorderStyle(borderShape.type, borderShape.width));
                this.cellStyle.setTopBorderColor(this.findPaletteColor(borderShape.lineColor));
            }
            borderShape = this.styleInfo.getBorderShape(objectStyle.rightBorder);
            if (borderShape.type != 0) {
                this.cellStyle.setBorderRight(toExcelBorderStyle(borderShape.type, borderShape.width));
                this.cellStyle.setRightBorderColor(this.findPaletteColor(borderShape.lineColor));
            }
            borderShape = this.styleInfo.getBorderShape(objectStyle.bottomBorder);
            if (borderShape.type != 0) {
                this.cellStyle.setBorderBottom(toExcelBorderStyle(borderShape.type, borderShape.width));
                this.cellStyle.setBottomBorderColor(this.findPaletteColor(borderShape.lineColor));
            }
        }
        else {
            // With one shape for all sides, border type 0 leaves all four sides without a border.
            final AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
            if (borderShape.type != 0) {
                final short excelStyle = toExcelBorderStyle(borderShape.type, borderShape.width);
                final short excelColor = this.findPaletteColor(borderShape.lineColor);
                this.cellStyle.setBorderLeft(excelStyle);
                this.cellStyle.setLeftBorderColor(excelColor);
                this.cellStyle.setBorderTop(excelStyle);
                this.cellStyle.setTopBorderColor(excelColor);
                this.cellStyle.setBorderRight(excelStyle);
                this.cellStyle.setRightBorderColor(excelColor);
                this.cellStyle.setBorderBottom(excelStyle);
                this.cellStyle.setBottomBorderColor(excelColor);
            }
        }
    }
    // For spans, every covered cell gets the style, with CellUtil creating missing rows and cells,
    // because the outer border of a merged region is drawn from the individual cells. Example: row
    // 4, rowSpan 2, column 1, colSpan 3 merges rows 4-5 and columns 1-3.
    if (rowSpan > 1 || colSpan > 1) {
        sheet.addMergedRegion(new CellRangeAddress(row, row + rowSpan - 1, column, column + colSpan - 1));
        for (int r = row; r < row+rowSpan; r++) {
            Row nRow = CellUtil.getRow(r, sheet);
            for (int c = column; c < column+colSpan; c++) {
                CellUtil.getCell(nRow, c).setCellStyle(cellStyle);
            }
        }
    } else {
        this.cell.setCellStyle(this.cellStyle);
    }

    this.styleInfo.getParaShape(objectStyle.paraShape);
    // CellUtil swaps this cell's style for an equal one that also wraps text, finding or creating
    // it in the workbook; in a merged region only the top-left cell gets the wrapping style.
    CellUtil.setCellStyleProperty(this.cell, this.workbook, "wrapText", true);

    // Parse value.
    if (cellObj.value != null) {
        // Integer, Long, Float and Double values are stored as numbers converted to double; every
        // other value goes through getTextLineInfo and rich text, and gets no value when that
        // yields no lines.
        if (cellObj.value instanceof Integer || cellObj.value instanceof Double || cellObj.value instanceof Float || cellObj.value instanceof Long) {
            this.cell.setCellType(0);
            double numValue = 0.0;
            if (cellObj.value instanceof Integer) {
                numValue = (double)(int)cellObj.value;
            }
            else if (cellObj.value instanceof Double) {
                numValue = (double)cellObj.value;
            }
            else if (cellObj.value instanceof Float) {
                numValue = (double)(float)cellObj.value;
            }
            else if (cellObj.value instanceof Long) {
                numValue = (double)(long)cellObj.value;
            }
            this.cell.setCellValue(numValue);
        }
        else {
            this.cell.setCellType(1);
            final List textLines = cellObj.getTextLineInfo(this.styleInfo);
            if (textLines != null && !textLines.isEmpty()) {
                final RichTextString richValue = this.buildRichText(textLines);
                this.cell.setCellValue(richValue);
            }
        }
    }
    // Diagonal borders are drawn as line shapes over the cell's span rather than as cell borders:
    // slashBorder runs from the top right corner (column+colSpan, row) to the bottom left (column,
    // row+rowSpan), bslashBorder from top left to bottom right.
    AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.slashBorder);
    if (borderShape.type != 0) {
        HSSFPatriarch drawing = this.sheet.getDrawingPatriarch();
        if (drawing == null) {
            drawing = this.sheet.createDrawingPatriarch();
        }
        HSSFClientAnchor anchor;
        try {
            anchor = drawing.createAnchor(0, 0, 0, 0, (short)column + colSpan, row, (short)column, row + rowSpan);
        }
        catch (Exception e) {
            this.logError("#1213 " + e);
            throw new Exception(e);
           }
        anchor.setAnchorType(0);
        HSSFSimpleShape shape = drawing.createSimpleShape(anchor);
        shape.setShapeType(20);
        
        HSSFShape line = shape;
        if (line != null) {

            // Line width is the border width times 12700, the EMU count per point, so width 1
            // gives 12700.
            this.applyBorderLine(line, borderShape);
            line.setLineStyleColor(AIFunction.getRed(borderShape.lineColor), AIFunction.getGreen(borderShape.lineColor), AIFunction.getBlue(borderShape.lineColor));
            line.setLineWidth((int)(12700.0 * borderShape.width));
        }
    }

    borderShape = this.styleInfo.getBorderShape(objectStyle.bslashBorder);
    if (borderShape.type != 0) {
        HSSFPatriarch drawing = this.sheet.getDrawingPatriarch();
        if (drawing == null) {
            drawing = this.sheet.createDrawingPatriarch();
        }
        HSSFClientAnchor anchor;
        try {
            anchor = drawing.createAnchor(0, 0, 0, 0, (short)column, row, (short)(column + colSpan), row + rowSpan);
        }
        catch (Exception e) {
            this.logError("#1214 " + e);
            throw new Exception(e);
           }
        anchor.setAnchorType(0);
        HSSFSimpleShape shape = drawing.createSimpleShape(anchor);
        shape.setShapeType(20);
        HSSFShape line = shape;
        if (line != null) {
            this.applyBorderLine(line, borderShape);
            line.setLineStyleColor(AIFunction.getRed(borderShape.lineColor), AIFunction.getGreen(borderShape.lineColor), AIFunction.getBlue(borderShape.lineColor));
            line.setLineWidth((int)(12700.0 * borderShape.width));
        }
    }
}

/**
 * Maps a border type to a shape line style: types 2, 4 and 5 are not told apart, type 3 gets its
 * own style, and any other type, including 1, gets style 0.
 */
private static void applyBorderLine(final HSSFShape line, final AIBorderShape borderShape) {
    if (borderShape.type == 3) {
     line.setLineStyle(5);
    }
    else if (borderShape.type == 2) {
     line.setLineStyle(7);
    }
    else if (borderShape.type == 4) {
     line.setLineStyle(7);
    }
    else if (borderShape.type == 5) {
     line.setLineStyle(7);
    }
    else {
     line.setLineStyle(0);
    }
}

// Parse cell line.
private RichTextString buildRichText(final List<TextParagraph> textLines) {
    // Builds one rich string: line texts are joined with a newline after each line marked wrapped,
    // then each run gets a font matching its char shape. offset walks the joined text in step with
    // the runs, so run texts must add up to each line's text. Example: a wrapped line with runs a
    // and b, then a line cd, gives ab followed by a newline and cd, with fonts on [0,1), [1,3)
    // including the newline, then the runs of cd from 3.
    final StringBuilder rawText = new StringBuilder();
    final int nLines = textLines.size();
    for (int i = 0; i < nLines; ++i) {
     rawText.append(textLines.get(i).getText());
     if (textLines.get(i).wrapped) {
      rawText.append("\n");
     }
    }

    final HSSFRichTextString rtf = new HSSFRichTextString(rawText.toString());
    int offset = 0;
    for (int i = 0; i < nLines; ++i) {
        final TextParagraph line = textLines.get(i);
        final int nRuns = line.getRunCount();
        for (int j = 0; j < nRuns; ++j) {
            final TextRun run = line.getRun(j);
            final int styleIndex = run.getStyle();
            final AICharShape runCharShape = this.styleInfo.getCharShape(styleIndex);
            short fontWeight = 400;
            // If the colour cannot be mapped, palette index 0 is used and the stack trace is
            // printed.
            short fontColor = 0;
            try {
                
                fontColor = this.findPaletteColor(runCharShape.fontColor);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // fontScript 1 and 2 map to type offsets 2 and 1; any other value gives offset 0.
            short typeOffset;
            if (runCharShape.fontScript == 1) {
                typeOffset = 2;
            }
            else if (runCharShape.fontScript == 2) {
                typeOffset = 1;
            }
            else {
                typeOffset = 0;
            }
            final int fontFaceIndex = runCharShape.fontface;
            final String fontName = this.styleInfo.getFontFace(fontFaceIndex);
            byte underlining = 0;
            if (runCharShape.bold) {
                fontWeight = 700;
            }
            if (runCharShape.underline) {
                underlining = 1;
            }
            short fixedHeight;
            if (this.request.excelFontResize) {
                fixedHeight = (short)(20 * (runCharShape.height - 1));
            }
            else {
                fixedHeight = (short)(20 * runCharShape.height);
            }
            // Fonts are matched on all attributes, including the type offset, before a new one is
            // created.
            HSSFFont font = this.workbook.findFont(fontWeight, fontColor, fixedHeight, fontName, runCharShape.italic, false, typeOffset, underlining);
            if (font == null) {
                font = this.workbook.createFont();
                font.setFontName(fontName);
                font.setColor(fontColor);
                font.setFontHeight(fixedHeight);
                font.setBoldweight(fontWeight);
                font.setItalic(runCharShape.italic);
                font.setUnderline(underlining);
                font.setTypeOffset(typeOffset);
            }
            // The last run of a wrapped line also covers the newline added after it, keeping
            // offset aligned with the joined text.
            if ((j == nRuns - 1) && textLines.get(i).wrapped) {
                rtf.applyFont(offset, offset + run.text.length() + 1, font);
                offset += run.text.length() + 1;
            }
            else {
                rtf.applyFont(offset, offset + run.text.length(), font);
                offset += run.text.length();
            }
        }
    }
    return rtf;
}

/**
 * Places one draw object on the sheet as a shape, text box, line or picture, anchored to the cells
 * its page coordinates fall into. Hidden objects are skipped, and type 9 objects appear only when
 * excelBgImg is visible. After the type-specific part, rectangles and text boxes get fill, outline
 * and text, and images with borders get them from renderObjectBorders.
 */
@SneakyThrows
private void renderDrawObj(final AIDrawObj drawObj) {
    final AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(drawObj.style);
    if (!objectStyle.show) {
        return;
    }
    if (drawObj.getType() == 9 && !this.request.getParam("excelBgImg").equals("visible")) {
        return;
    }

    int leftPos = drawObj.getLeft();
    int topPos = drawObj.getTop();
    int rightPos = leftPos + drawObj.getWidth();
    int bottomPos = topPos + drawObj.getHeight();
    int leftOffset = 0;
    int topOffset = 0;
    int rightOffset = 0;
    int bottomOffset = 0;
    // Edges are located in rowBounds and columnBounds by binary search: an exact hit uses that
    // edge with offset 0, otherwise the edge below is taken and the remainder is scaled to HSSF's
    // 0-255 row and 0-1023 column fractions. Example: rowBounds 0,20,40 and top 30 give insertion
    // point 2, edge index 1 and offset (30-20)/(40-20)*255 = 127.
    int topCellIdx = Collections.binarySearch(this.rowBounds, topPos);
    if (topCellIdx < 0) {
        topCellIdx = -(topCellIdx + 2);
        topOffset = (int)((double)(topPos - this.rowBounds.get(topCellIdx)) / (this.rowBounds.get(topCellIdx + 1) - this.rowBounds.get(topCellIdx)) * 255.0);
    }
    int bottomCellIdx = Collections.binarySearch(this.rowBounds, bottomPos);
    if (bottomCellIdx < 0) {
        bottomCellIdx = -(bottomCellIdx + 2);
        bottomOffset = (int)((double)(bottomPos - this.rowBounds.get(bottomCellIdx)) / (this.rowBounds.get(bottomCellIdx + 1) - this.rowBounds.get(bottomCellIdx)) * 255.0);
    }
    int leftCellIdx = Collections.binarySearch(this.columnBounds, leftPos);
    if (leftCellIdx < 0) {
        leftCellIdx = -(leftCellIdx + 2);
        leftOffset = (int)((double)(leftPos - this.columnBounds.get(leftCellIdx)) / (this.columnBounds.get(leftCellIdx + 1) - this.columnBounds.get(leftCellIdx)) * 1023.0);
    }
    int rightCellIdx = Collections.binarySearch(this.columnBounds, rightPos);
    if (rightCellIdx < 0) {
        rightCellIdx = -(rightCellIdx + 2);
        rightOffset = (int)((double)(rightPos - this.columnBounds.get(rightCellIdx)) / (this.columnBounds.get(rightCellIdx + 1) - this.columnBounds.get(rightCellIdx)) * 1023.0);
    }
    HSSFPatriarch drawing = this.sheet.getDrawingPatriarch();
    if (drawing == null) {
        drawing = this.sheet.createDrawingPatriarch();
    }
    HSSFClientAnchor anchor = null;
    try {
        // Row indices are table-relative, so rowOffset is added to reach the sheet row; column
        // indices already refer to the sheet-wide grid.
        anchor = drawing.createAnchor(leftOffset, topOffset, rightOffset, bottomOffset, (short)leftCellIdx, topCellIdx + this.rowOffset, (short)rightCellIdx, bottomCellIdx + this.rowOffset);
    }
    catch (Exception e) {
        this.logError("#1210 " + e);
        throw new Exception(e);
       }
    anchor.setAnchorType(0);
    final int type = drawObj.getType();
    HSSFShape rectangle = null;
    HSSFTextbox textBox = null;
    List textLines = null;
    
    
    
    // Types 1 and 2 become a plain shape of the same type when they have no text, and a text box,
    // which then also carries fill and outline, when they do.
    if (type == 1) {
        textLines = drawObj.getTextLineInfo(this.styleInfo);
        if (textLines == null || textLines.isEmpty()) {
          HSSFSimpleShape shape = drawing.createSimpleShape(anchor);
          shape.setShapeType(1);
          rectangle = shape;
        }
        else {
            rectangle = (textBox = drawing.createTextbox(anchor));
        }
    }
    else if (type == 2) {
        textLines = drawObj.getTextLineInfo(this.styleInfo);
        if (textLines == null || textLines.isEmpty()) {
         HSSFSimpleShape shape = drawing.createSimpleShape(anchor);
         shape.setShapeType(2);
        rectangle = shape;
        }
        else {
            rectangle = (textBox = drawing.createTextbox(anchor));
        }
    }
    else if (type == 3) {
        // Type 3 keeps its shape and adds a separate text box over the middle two thirds of it.
        HSSFSimpleShape shape = drawing.createSimpleShape(anchor);
        shape.setShapeType(3);
        rectangle = shape;
        textLines = drawObj.getTextLineInfo(this.styleInfo);
        if (textLines != null && !textLines.isEmpty()) {
            // The text box covers the inner two thirds of the shape.
            int textRight = leftPos + drawObj.getWidth() / 6 + drawObj.getWidth() * 2 / 3;
            // Example: width 60 at left 100 gives a text box from 110 to 150; its anchor is found
            // with the same edge search as the shape.
            int textLeft = leftPos + drawObj.getWidth() / 6;
            int textBottom = topPos + drawObj.getHeight() / 6 + drawObj.getHeight() * 2 / 3;
            int textTop = topPos + drawObj.getHeight() / 6;
            int textTopOffset = 0;
            int textBottomOffset = 0;
            int textLeftOffset = 0;
            int textRightOffset = 0;
            int texttopCellIdx = Collections.binarySearch(this.rowBounds, textTop);
            if (texttopCellIdx < 0) {
                texttopCellIdx = -(texttopCellIdx + 2);
                textTopOffset = (int)((double)(textTop - this.rowBounds.get(texttopCellIdx)) / (this.rowBounds.get(texttopCellIdx + 1) - this.rowBounds.get(texttopCellIdx)) * 255.0);
            }
            int textbottomCellIdx = Collections.binarySearch(this.rowBounds, textBottom);
            if (textbottomCellIdx < 0) {
                textbottomCellIdx = -(textbottomCellIdx + 2);
                textBottomOffset = (int)((double)(textBottom - this.rowBounds.get(textbottomCellIdx)) / (this.rowBounds.get(textbottomCellIdx + 1) - this.rowBounds.get(textbottomCellIdx)) * 255.0);
            }
            int textleftCellIdx = Collections.binarySearch(this.columnBounds, textLeft);
            if (textleftCellIdx < 0) {
                textleftCellIdx = -(textleftCellIdx + 2);
                textLeftOffset = (int)((double)(textLeft - this.columnBounds.get(textleftCellIdx)) / (this.columnBounds.get(textleftCellIdx + 1) - this.columnBounds.get(textleftCellIdx)) * 1023.0);
            }
            int textrightCellIdx = Collections.binarySearch(this.columnBounds, textRight);
            if (textrightCellIdx < 0) {
                textrightCellIdx = -(textrightCellIdx + 2);
                textRightOffset = (int)((double)(textRight - this.columnBounds.get(textrightCellIdx)) / (this.columnBounds.get(textrightCellIdx + 1) - this.columnBounds.get(textrightCellIdx)) * 1023.0);
            }
            HSSFClientAnchor child_anchor = null;
            try {
            	child_anchor = drawing.createAnchor(textLeftOffset, textTopOffset, textRightOffset, textBottomOffset,(short)textleftCellIdx, texttopCellIdx + this.rowOffset, (short)textrightCellIdx, textbottomCellIdx + this.rowOffset);
            }
            catch(Exception e) {
            	this.logError("#1220 " + e);
            	throw new Exception(e);
               }
            child_anchor.setAnchorType(0);
            textBox = drawing.createTextbox(child_anchor);
        }
    }
    else if (type == 4) {
        // A flipped line swaps its start and end columns, turning the diagonal the other way; the
        // in-cell offsets stay where they were.
        if (objectStyle.flip) {

            try {
            	anchor = drawing.createAnchor(leftOffset, topOffset, rightOffset, bottomOffset, (short)rightCellIdx, topCellIdx + this.rowOffset, (short)leftCellIdx, bottomCellIdx + this.rowOffset);
            }
            catch(Exception e) {
            	this.logError("#1211 " + e);
            	throw new Exception(e);
               }
        }
        HSSFSimpleShape shape = drawing.createSimpleShape(anchor);
        shape.setShapeType(20);
        rectangle = shape;
    }
    else if (type == 5 || type == 9) {   // image
        int imgIdx = -1;
        // Images come from a URL, a base64 stream in the object text, a file path in the object
        // text, or named binary data in the style info; missing binary data ends the method
        // without drawing.
        if (objectStyle.binData.equals("url")) {
         StringBuilder urlPathBuff = null;
         String newUrl = null;
         this.imageUrlPath = null;
         final String oldUrl = URLDecoder.decode(drawObj.getText());
         if (oldUrl.startsWith("file://")) {
             final StringBuilder buffer = new StringBuilder();
             buffer.append(AIScriptManager.aiURL.getFlashCallTag());
             if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
              buffer.append("&nameTag=");
             }
             else {
              buffer.append("?nameTag=");
             }
             buffer.append(AICipherAES128.encrypt(oldUrl.substring(7)));
             newUrl = buffer.toString();
         }
         else {
             String bestUrl = null;
             // The style's imageSource is used instead of the object text when it is not empty.
             if (objectStyle.imageSource.equals("")) {
              bestUrl = drawObj.getText();
             }
             else {
              bestUrl = objectStyle.imageSource;
             }
             final String predefinedUrl = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");
             if (predefinedUrl == null) {
              if (!objectStyle.absoluteURL) {
               final String[] array = bestUrl.split("/");
               int startIndex = 1;
               urlPathBuff = new StringBuilder();
               if (bestUrl.toLowerCase().indexOf("http") != -1) {
                startIndex = 3;
               }
               for (int i = startIndex; i < array.length; ++i) {
                urlPathBuff.append("/");
                urlPathBuff.append(array[i]);
               }
               newUrl = this.request.getURL() + urlPathBuff.toString();
              }
              else {
               newUrl = bestUrl;
              }
             }
             else {
              newUrl = bestUrl;
             }
         }
         this.imageUrlPath = urlPathBuff;
         try {
          // imgConstRate decides whether addImage keeps the decoded picture for the fitting step
          // below.
          imgIdx = this.addImage(0, newUrl, objectStyle.imgConstRate);
         }
         catch (Exception e) {
          // A failed URL image is dropped without rethrowing; the object then gets no picture.
          imgIdx = -1;
         }
        }
        else if (objectStyle.binData.equals("stream")) {
            final String imageStream = drawObj.getText();
            imgIdx = this.addImage(2, imageStream, objectStyle.imgConstRate);
        }
        else if (objectStyle.binData.equals("file")) {
            final String imageFile = drawObj.getText();
            imgIdx = this.addImage(1, imageFile, objectStyle.imgConstRate);
        }
        else {
         final AIBinData binData = this.styleInfo.getBinData(objectStyle.binData);
         if (binData == null) {
          return;
         }

         imgIdx = this.addImage(2, binData.data, objectStyle.imgConstRate);
        }

        // Size control part...
    int imageWidth = drawObj.width;
    int dimOffsetX = 0;
    int imageHeight = drawObj.height;
    int dimOffsetY = 0;
    // When the style keeps the aspect ratio and a picture was decoded, the anchor is recomputed
    // for the image scaled to fit inside the object. Pixel sizes are multiplied by 72/96 and the
    // smaller scale factor wins: a 192x96 picture becomes 144x72, and in a 72x72 object scaleX 0.5
    // and scaleY 1 give a 72x36 picture.
    if (objectStyle.imgConstRate && this.lastImage != null) {
     final double pdfPicX = this.lastImage.getWidth() * 72.0 / 96.0;
     final double pdfPicY = this.lastImage.getHeight() * 72.0 / 96.0;
     final double pdfObjX = drawObj.width;
     final double pdfObjY = drawObj.height;
     final double scaleX = pdfObjX / pdfPicX;
     final double scaleY = pdfObjY / pdfPicY;
     double scaleFactor;
     if (scaleX < scaleY) {
      scaleFactor = scaleX;
     }
     else {
      scaleFactor = scaleY;
     }
     final int pdfNewPicX = (int)(pdfPicX * scaleFactor);
     final int pdfNewPicY = (int)(pdfPicY * scaleFactor);
     // imgAlign 0 to 8 becomes a pair whose first digit is align/3 and second align%3; 4 and any
     // value outside 0 to 8 give 1,1.
     String alignInfo = null;
     final int align = objectStyle.imgAlign;
     if (align == 0) {
      alignInfo = "0,0";
     }
     else if (align == 1) {
      alignInfo = "0,1";
     }
     else if (align == 2) {
      alignInfo = "0,2";
     }
     else if (align == 3) {
      alignInfo = "1,0";
     }
     else if (align != 4) {
      if (align == 5) {
       alignInfo = "1,2";
      }
      else if (align == 6) {
       alignInfo = "2,0";
      }
      else if (align == 7) {
       alignInfo = "2,1";
      }
      else if (align == 8) {
       alignInfo = "2,2";
      }
      else {
       alignInfo = "1,1";
      }
     }
     else {
      alignInfo = "1,1";
     }
     // The first digit moves the picture horizontally and the second vertically: 0 keeps it at the
     // start, 1 centres it, 2 pushes it to the end. In the 72x36 example a second digit of 1 moves
     // the top down by (72-36)/2 = 18.
     final int hPosition = Integer.parseInt(alignInfo.substring(0, 1));
     final int vPosition = Integer.parseInt(alignInfo.substring(2));
     if (hPosition != 0) {
      if (hPosition == 1) {
       leftPos += (drawObj.width - pdfNewPicX) / 2;
      }
      else {
       leftPos += drawObj.width - pdfNewPicX;
      }
     }
     if (vPosition != 0) {
      if (vPosition == 1) {
       topPos += (drawObj.height - pdfNewPicY) / 2;
      }
      else {
       topPos += drawObj.height - pdfNewPicY;
      }
     }

     rightPos = leftPos + pdfNewPicX;
     bottomPos = topPos + pdfNewPicY;
     // Same edge search as above, now on the fitted picture rectangle.
     topCellIdx = Collections.binarySearch(this.rowBounds, topPos);
     if (topCellIdx < 0) {
      topCellIdx = -(topCellIdx + 2);
      topOffset = (int)((double)(topPos - this.rowBounds.get(topCellIdx)) / (this.rowBounds.get(topCellIdx + 1) - this.rowBounds.get(topCellIdx)) * 255.0);
     }
     bottomCellIdx = Collections.binarySearch(this.rowBounds, bottomPos);
     if (bottomCellIdx < 0) {
      bottomCellIdx = -(bottomCellIdx + 2);
      bottomOffset = (int)((double)(bottomPos - this.rowBounds.get(bottomCellIdx)) / (this.rowBounds.get(bottomCellIdx + 1) - this.rowBounds.get(bottomCellIdx)) * 255.0);
     }
     leftCellIdx = Collections.binarySearch(this.columnBounds, leftPos);
     if (leftCellIdx < 0) {
      leftCellIdx = -(leftCellIdx + 2);
      leftOffset = (int)((double)(leftPos - this.columnBounds.get(leftCellIdx)) / (this.columnBounds.get(leftCellIdx + 1) - this.columnBounds.get(leftCellIdx)) * 1023.0);
     }
     rightCellIdx = Collections.binarySearch(this.columnBounds, rightPos);
     if (rightCellIdx < 0) {
      rightCellIdx = -(rightCellIdx + 2);
      rightOffset = (int)((double)(rightPos - this.columnBounds.get(rightCellIdx)) / (this.columnBounds.get(rightCellIdx + 1) - this.columnBounds.get(rightCellIdx)) * 1023.0);
     }
     anchor = drawing.createAnchor(leftOffset, topOffset, rightOffset, bottomOffset, (short)leftCellIdx, topCellIdx + this.rowOffset, (short)rightCellIdx, bottomCellIdx + this.rowOffset);
    }
        // Nothing is drawn when the image could not be loaded.
        if (imgIdx != -1) {
            drawing.createPicture(anchor, imgIdx);
        }
    }
    else if (type == 6) {   // Chart image
        // Charts are rendered to an image file by one of three renderers chosen by the binary data
        // type (2 or 6, 7, anything else) and then added as a picture at the object's anchor;
        // missing binary data draws nothing.
        final AIBinData binData2 = this.styleInfo.getBinData(objectStyle.binData);
        final String options = drawObj.getText();
        if (binData2 == null) {
         return;
        }
        String chartPackage;
        if (binData2.type == 2 || binData2.type == 6) {
         chartPackage = "JFreeChart";
        }
        else if(binData2.type == 7){
        	chartPackage = "ChartDirector";
        }
        else {
          chartPackage = "AIChart";
      }
        int imgIdx2;
        if (chartPackage.indexOf("JFreeChart") != -1) {
            final JFreeChartImage chart = new JFreeChartImage(leftPos, topPos, drawObj.width, drawObj.height, options, binData2.data, this.request, objectStyle, this.styleInfo, drawObj.getName());
            final String imagePath = chart.render("PATH");
            imgIdx2 = this.addImage(1, imagePath, false);
        }
        else if(chartPackage.indexOf("ChartDirector") != -1){
        	final ChartDirectorImage chart = new ChartDirectorImage(leftPos, topPos, drawObj.width, drawObj.height, options, binData2.data, this.request, objectStyle, this.styleInfo, drawObj.getName());
            final String imagePath = chart.render("PATH");
            imgIdx2 = this.addImage(1, imagePath, false);
            }
        else {
        	final GenericChartImage chart = new GenericChartImage(leftPos, topPos, drawObj.width, drawObj.height, options, binData2.data, this.request, objectStyle, this.styleInfo, drawObj.getName());
            final String imagePath = chart.render("PATH");
            imgIdx2 = this.addImage(1, imagePath, false);
         }
        if (imgIdx2 != -1) {
            drawing.createPicture(anchor, imgIdx2);
        }
    }
    else if (type == 7) {
        final AIBinData binData2 = this.styleInfo.getBinData(objectStyle.binData);
        final String options = drawObj.getText();
        // Barcodes need both non-empty options text and binary data; a render or load failure is
        // logged and the object skipped.
        if (options.equals("")) {
        	return;
        }
        if (binData2 == null) {
        	return;
        }
        int imgIdx3 = 0;
        final BarcodeGenerator barcode = new BarcodeGenerator(leftPos, topPos, drawObj.width, drawObj.height, options, binData2.data, this.request);
        try {
          imgIdx3 = this.addImage(1, barcode.render("PATH"), false);
        }
        catch(Exception e) {
        	this.logError("#1140-1 " + e);
        	return;
        }
        if (imgIdx3 != -1) {
            drawing.createPicture(anchor, imgIdx3);
        }
    }

    // fillColor -1 leaves shapes unfilled. For type 3 the separate text box takes the shape's fill
    // but gets no outline.
    if (rectangle != null) {
        if (objectStyle.fillColor != -1) {
            rectangle.setFillColor(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor));
            if (textBox != null && rectangle != textBox) {
                textBox.setFillColor(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor));
            }
        }
        else {
            rectangle.setNoFill(true);
            if (textBox != null && rectangle != textBox) {
                textBox.setNoFill(true);
            }
        }
        final AIBorderShape borderShape2 = this.styleInfo.getBorderShape(objectStyle.borderShape);
        // Border type 0 hides the outline. Shape outlines are one point wider than the border
        // width, so width 1 gives 25400 EMU, and type 8 is fixed at 3 points; a type not listed
        // keeps the default line style but still gets colour and width.
        if (borderShape2.type == 0) {
            rectangle.setLineStyle(-1);
        }
        else {
            if (borderShape2.type == 1) {
                rectangle.setLineStyle(0);
            }
            else if (borderShape2.type == 3) {
                rectangle.setLineStyle(5);
            }
            else if (borderShape2.type == 2) {
                rectangle.setLineStyle(7);
            }
            else if (borderShape2.type == 4) {
                rectangle.setLineStyle(7);
            }
            else if (borderShape2.type == 5) {
                rectangle.setLineStyle(7);
            }
            rectangle.setLineStyleColor(AIFunction.getRed(borderShape2.lineColor), AIFunction.getGreen(borderShape2.lineColor), AIFunction.getBlue(borderShape2.lineColor));
            rectangle.setLineWidth((int)(12700.0 * (borderShape2.width + 1.0)));
            if (borderShape2.type == 8) {
             rectangle.setLineWidth((int)(12700.0 * (3.0)));
            }
        }
        if (textBox != null && rectangle != textBox) {
            textBox.setLineStyle(-1);
        }
    }
    if (textBox != null) {
        this.styleInfo.getCharShape(objectStyle.charShape);
        final AIParaShape paraShape = this.styleInfo.getParaShape(objectStyle.paraShape);
        if (paraShape.align == 1) {
            textBox.setHorizontalAlignment((short)2);
        }
        else if (paraShape.align == 2) {
            textBox.setHorizontalAlignment((short)3);
        }
        else {
            textBox.setHorizontalAlignment((short)1);
        }
        // Text box vertical alignment is the style's vertAlign plus 1, unlike cells, which take it
        // unchanged.
        textBox.setVerticalAlignment((short)(objectStyle.vertAlign + 1));
        textBox.setString(this.buildRichText(textLines));
        // Inner margins of 25400 EMU, two points at 12700 per point, on every side.
        textBox.setMarginLeft(25400);
        textBox.setMarginTop(25400);
        textBox.setMarginRight(25400);
        textBox.setMarginBottom(25400);
    }
    // Only image objects get separate borders, and only when the style names an overall border or
    // at least one side.
    if ((type == 5 || type == 9) && (objectStyle.borderShape != 0 || objectStyle.leftBorder != 0 || objectStyle.topBorder != 0 || objectStyle.rightBorder != 0 || objectStyle.bottomBorder != 0)) {
       this.renderObjectBorders(drawObj);
    }
}

/**
 * Draws an image's borders as extra shapes. An overall borderShape gives one unfilled rectangle
 * over the image using the image's own style; otherwise each set side becomes a zero-width or
 * zero-height line at that edge. Each side line gets a copy of the object style with borderShape
 * replaced by that side's shape, added to the shared style info, so each call grows its style list
 * by up to four entries.
 */
private void renderObjectBorders(final AIDrawObj drawObj) {
    final AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(drawObj.style);
    AIObjectStyle borderStyle = null;
    if (objectStyle.borderShape != 0) {
        final AIDrawObj newDrawObj = new AIDrawObj();
        newDrawObj.type = 1;
        newDrawObj.left = drawObj.left;
        newDrawObj.top = drawObj.top;
        newDrawObj.width = drawObj.width;
        newDrawObj.height = drawObj.height;
        newDrawObj.style = drawObj.style;
        this.renderBorderLine(newDrawObj);
    } else{
    	if (objectStyle.leftBorder != 0) {
    		final AIDrawObj newDrawObj = new AIDrawObj();
    		newDrawObj.type = 4;
    		newDrawObj.left = drawObj.left;
    		newDrawObj.top = drawObj.top;
    		newDrawObj.width = 0;
    		newDrawObj.height = drawObj.height;
    		borderStyle = new AIObjectStyle(objectStyle);
    		borderStyle.borderShape = objectStyle.leftBorder;
    		newDrawObj.style = this.styleInfo.addObjectStyle(borderStyle);
    		this.renderBorderLine(newDrawObj);
    	}
    	if (objectStyle.rightBorder != 0) {
    		final AIDrawObj newDrawObj = new AIDrawObj();
    		newDrawObj.type = 4;
    		// The right line sits at left plus width, and the bottom line further down at top plus
    		// height.
    		newDrawObj.left = drawObj.left + drawObj.width;
    		newDrawObj.top = drawObj.top;
    		newDrawObj.width = 0;
    		newDrawObj.height = drawObj.height;
    		borderStyle = new AIObjectStyle(objectStyle);
    		borderStyle.borderShape = objectStyle.rightBorder;
    		newDrawObj.style = this.styleInfo.addObjectStyle(borderStyle);
    		this.renderBorderLine(newDrawObj);
    	}
    	if (objectStyle.topBorder != 0) {
    		final AIDrawObj newDrawObj = new AIDrawObj();
    		newDrawObj.type = 4;
    		newDrawObj.left = drawObj.left;
    		newDrawObj.top = drawObj.top;
    		newDrawObj.width = drawObj.width;
    		newDrawObj.height = 0;
    		borderStyle = new AIObjectStyle(objectStyle);
    		borderStyle.borderShape = objectStyle.topBorder;
    		newDrawObj.style = this.styleInfo.addObjectStyle(borderStyle);
    		this.renderBorderLine(newDrawObj);
    	}
    	if (objectStyle.bottomBorder != 0) {
    		final AIDrawObj newDrawObj = new AIDrawObj();
    		newDrawObj.type = 4;
    		newDrawObj.left = drawObj.left;
    		newDrawObj.top = drawObj.top + drawObj.height;
    		newDrawObj.width = drawObj.width;
    		newDrawObj.height = 0;
    		borderStyle = new AIObjectStyle(objectStyle);
    		borderStyle.borderShape = objectStyle.bottomBorder;
    		newDrawObj.style = this.styleInfo.addObjectStyle(borderStyle);
    		this.renderBorderLine(newDrawObj);
        }
    }
}

/**
 * Draws the rectangle (type 1) or line (type 4) built by renderObjectBorders, anchored with the
 * same edge search as renderDrawObj. Shapes are always unfilled, and unlike renderDrawObj the line
 * width is the border width itself, without the extra point.
 */
@SneakyThrows
private void renderBorderLine(final AIDrawObj drawObj) {
    final AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(drawObj.style);
    int leftPos = drawObj.getLeft();
    int topPos = drawObj.getTop();
    int rightPos = leftPos + drawObj.getWidth();
    int bottomPos = topPos + drawObj.getHeight();
    int leftOffset = 0;
    int topOffset = 0;
    int rightOffset = 0;
    int bottomOffset = 0;
    int topCellIdx = Collections.binarySearch(this.rowBounds, topPos);
    if (topCellIdx < 0) {
        topCellIdx = -(topCellIdx + 2);
        topOffset = (int)((double)(topPos - this.rowBounds.get(topCellIdx)) / (this.rowBounds.get(topCellIdx + 1) - this.rowBounds.get(topCellIdx)) * 255.0);
    }
    int bottomCellIdx = Collections.binarySearch(this.rowBounds, bottomPos);
    if (bottomCellIdx < 0) {
        bottomCellIdx = -(bottomCellIdx + 2);
        bottomOffset = (int)((double)(bottomPos - this.rowBounds.get(bottomCellIdx)) / (this.rowBounds.get(bottomCellIdx + 1) - this.rowBounds.get(bottomCellIdx)) * 255.0);
    }
    int leftCellIdx = Collections.binarySearch(this.columnBounds, leftPos);
    if (leftCellIdx < 0) {
        leftCellIdx = -(leftCellIdx + 2);
        leftOffset = (int)((double)(leftPos - this.columnBounds.get(leftCellIdx)) / (this.columnBounds.get(leftCellIdx + 1) - this.columnBounds.get(leftCellIdx)) * 1023.0);
    }
    int rightCellIdx = Collections.binarySearch(this.columnBounds, rightPos);
    if (rightCellIdx < 0) {
        rightCellIdx = -(rightCellIdx + 2);
        rightOffset = (int)((double)(rightPos - this.columnBounds.get(rightCellIdx)) / (this.columnBounds.get(rightCellIdx + 1) - this.columnBounds.get(rightCellIdx)) * 1023.0);
    }
    HSSFPatriarch drawing = this.sheet.getDrawingPatriarch();
    if (drawing == null) {
        drawing = this.sheet.createDrawingPatriarch();
    }
    HSSFClientAnchor anchor = null;
    try {
    	anchor = drawing.createAnchor(leftOffset, topOffset, rightOffset, bottomOffset, (short)leftCellIdx, topCellIdx + this.rowOffset, (short)rightCellIdx, bottomCellIdx + this.rowOffset);
    }
    catch(Exception e) {
    	this.logError("#1210-2 " + e);
    	throw new Exception(e);
       }
    anchor.setAnchorType(0);
    HSSFShape rectangle = null;
    if (drawObj.type == 1) {
        HSSFSimpleShape shape = drawing.createSimpleShape(anchor);
        shape.setShapeType(1);
        rectangle = shape;
    }
    else if (drawObj.type == 4) {
        HSSFSimpleShape shape = drawing.createSimpleShape(anchor);
        shape.setShapeType(20);
        rectangle = shape;
    }
    if (rectangle != null) {
        rectangle.setNoFill(true);
        final AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
        if (borderShape.type == 0) {
            rectangle.setLineStyle(-1);
        }
        else {
            if (borderShape.type == 1) {
                rectangle.setLineStyle(0);
            }
            else if (borderShape.type == 3) {
                rectangle.setLineStyle(5);
            }
            else if (borderShape.type == 2) {
                rectangle.setLineStyle(7);
            }
            else if (borderShape.type == 4) {
                rectangle.setLineStyle(7);
            }
            else if (borderShape.type == 5) {
                rectangle.setLineStyle(7);
            }
            rectangle.setLineStyleColor(AIFunction.getRed(borderShape.lineColor), AIFunction.getGreen(borderShape.lineColor), AIFunction.getBlue(borderShape.lineColor));
            rectangle.setLineWidth((int)(12700.0 * borderShape.width));
        }
    }
}

/**
 * Returns the palette index for an RGB colour. While free slots remain, an exact palette match is
 * reused and otherwise the next slot is overwritten with the colour; once all nine slots are used,
 * the closest palette colour is returned, so later colours may be approximated. Example: the first
 * colour not in the palette takes index 27, the second 32.
 */
private short findPaletteColor(final int color) {
    final byte red = (byte)AIFunction.getRed(color);
    final byte green = (byte)AIFunction.getGreen(color);
    final byte blue = (byte)AIFunction.getBlue(color);
    HSSFColor c = null;
    if (this.nextPaletteSlot < 9) {
        c = this.palette.findColor(red, green, blue);
        if (c == null) {
            this.palette.setColorAtIndex(paletteIndexes[this.nextPaletteSlot], red, green, blue);
            c = this.palette.getColor(paletteIndexes[this.nextPaletteSlot]);
            ++this.nextPaletteSlot;
        }
    }
    else {
        c = this.palette.findSimilarColor(red, green, blue);
    }
    return c.getIndex();
}

/**
 * Converts a border type and width to an HSSF cell border code. Type 1 steps with width (below
 * 1.5, from 1.5 to under 3, and 3 or more give three codes), type 2 changes at width 1.5, types 3,
 * 4, 5 and 8 ignore width, and any other type gives 0. Example: type 1 with width 2.0 gives 2.
 */
private static short toExcelBorderStyle(final int type, final double width) {
    int result = 0;
    if (type == 1) {
        if (1.5 <= width && width < 3.0) {
            result = 2;
        }
        else if (3.0 <= width) {
            result = 5;
        }
        else {
            result = 1;
        }
    }
    else if (type == 8) {
        result = 2;
    }
    else if (type == 2) {
        if (1.5 <= width) {
            result = 8;
        }
        else {
            result = 3;
        }
    }
    else if (type == 3) {
        result = 4;
    }
    else if (type == 4) {
        result = 3;
    }
    else if (type == 5) {
        result = 3;
    }
    return (short)result;
}

/**
 * Loads image bytes and adds them to the workbook as a picture, returning POI's picture index, or
 * -1 when nothing could be loaded or added. srcType 0 reads a URL, 1 a file path and 2 base64
 * text; any other value gives -1. When retainLastImage is true the bytes are also decoded into
 * lastImage for aspect-ratio fitting.
 */
@SneakyThrows
private int addImage(final int srcType, final String image, final boolean retainLastImage) {
    byte[] imageData = null;
    InputStream stream = null;
    HttpURLConnection con = null;
    try {
        if (srcType == 0) {
            byte[] buffer = null;
            // With urlImageToLocalFileImage configured and a path recorded by renderDrawObj, the
            // web application's resources are searched for a file ending with the last path
            // segment instead of fetching over HTTP; when none is found imageData stays null and
            // -1 is returned.
            if (AIScriptManager.aiProps.getProperties("urlImageToLocalFileImage") != null && this.imageUrlPath != null && this.imageUrlPath.length() != 0) {
                final String[] array = this.imageUrlPath.toString().split("/");
                final ServletContext sc = this.request.getPageContext().getServletContext();
                final InputStream is = this.findResourceStream("/", array[array.length - 1], sc);
                stream = is;
                if (is != null) {
                    imageData = AIFunction.readStreamAll(is);
                }
            }
            else {
                imageData = this.imageCache.get(image);
                if (imageData == null) {
                    String newHttpImgUrl = image;
                    try {
                     // When both domainName and ipAddress are configured, every occurrence of the
                     // first in the URL is replaced by the second before connecting.
                     final String oldName = AIScriptManager.aiProps.getProperties("domainName");
                     final String newName = AIScriptManager.aiProps.getProperties("ipAddress");
                     if (oldName != null && newName != null) {
                      newHttpImgUrl = image.replace(oldName, newName);
                     }
                     final URL url = new URL(newHttpImgUrl);
                     con = (HttpURLConnection)url.openConnection();
                     con.setRequestMethod("GET");
                     con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                     con.setUseCaches(false);
                     con.setDoOutput(true);
                     con.setDoInput(true);
                     // The caller's cookies with non-empty values are forwarded as name=value
                     // pairs only when the image URL's host equals the host of the request URL.
                     if (this.request.getRequest().getCookies() != null && new URL(image).getHost().equalsIgnoreCase(new URL(String.valueOf(this.request.getURL())).getHost())) {
                      final List cookieList = Arrays.asList(this.request.getRequest().getCookies());
                      final Iterator iter = cookieList.iterator();
                      final StringBuilder stringBuilder = new StringBuilder();
                      while (iter.hasNext()) {
                       final Cookie cookie = (Cookie)iter.next();
                       if (!cookie.getValue().equals("")) {
                        stringBuilder.append(cookie.getName());
                        stringBuilder.append("=");
                        stringBuilder.append(cookie.getValue());
                        stringBuilder.append("; ");
                       }
                      }
                      con.setRequestProperty("Cookie", stringBuilder.toString());
                     }
                     final int resCode = con.getResponseCode();
                     // A non-200 status is only logged here; the read below still runs, and
                     // HttpURLConnection throws from getInputStream for error statuses, which
                     // leaves this method by exception.
                     if (resCode != 200) {
                      this.logError("#1010 url image get failed....");
                     }
                    }
                    catch (Exception e) {
                     this.logError("#1015 " + e);
                    }
                    buffer = AIFunction.readStreamAll(con.getInputStream());

                    // The cache is emptied when it already holds more than 20 entries, then the
                    // new bytes are stored under the URL actually fetched.
                    if (this.imageCache.size() > 20) {
                    this.imageCache.clear();
                    }
                    this.imageCache.put(newHttpImgUrl, buffer);
                    imageData = buffer;
                }
            }

        }
        else if (srcType == 1) {
            try {
             stream = new FileInputStream(image);
             imageData = AIFunction.readStreamAll(stream);
            }
            catch (FileNotFoundException e2) {
             // A missing file is logged with its path and leaves imageData null, so -1 is
             // returned.
             this.logError("#1029 " + image);
             this.logError("#1030 " + e2);
            }
        }
        else if (srcType == 2) {
            // CRLF pairs are removed before base64 decoding.
            final String temp = image.replaceAll("\r\n", "");
            imageData = Base64.decode(temp.getBytes());
        }
    }
    finally {
        // A failure to close the stream returns -1 even when the bytes were read.
        if (stream != null) {
         try {
          stream.close();
         }
         catch (IOException e) {
          this.logError("#1045 " + e);
          return -1;
         }
        }
    }

    if (imageData != null) {
        if (retainLastImage) {
         this.lastImage = ImageIO.read(new ByteArrayInputStream(imageData));
        }
        try {
         // Every picture is added with the same picture type code 6, whatever the source format;
         // an error from POI is logged and gives -1.
         return this.workbook.addPicture(imageData, 6);
        }
        catch (Exception e3) {
         this.logError("#1051 " + e3);
         return -1;
        }
    }
    return -1;
}

/**
 * Searches the web application's resources below curDir for the first path ending with the given
 * name. All entries of a directory are checked before any subdirectory is entered, then
 * subdirectories are searched recursively in the order getResourcePaths returns them; null means
 * no match. Because it matches on suffix, a.png also matches xa.png.
 */
private InputStream findResourceStream(final String curDir, final String path, final ServletContext ctx) {
    final Set<String> resList = ctx.getResourcePaths(curDir);
    if (resList == null) {
        return null;
    }
    final List<String> dirs = new ArrayList<String>(resList.size());
    for (final String resName : resList) {
        String p;
        if (resName.endsWith(p = path)) {
            return ctx.getResourceAsStream(resName);
        }
        if (resName.charAt(resName.length() - 1) == '/') {
            dirs.add(resName);
        }
    }
    InputStream is;
    for (final String nextDir : dirs) {
        is = null;
        if ((is = this.findResourceStream(nextDir, path, ctx)) != null) {
            return is;
        }
    }
    return null;
}

/**
 * Formats the current local time with the given SimpleDateFormat pattern.
 */
private static String formatCurrentTime(final String fmt) {
    final Calendar calendar = Calendar.getInstance();
    final SimpleDateFormat format = new SimpleDateFormat(fmt);
    return format.format(calendar.getTime());
}

/**
 * Builds a file name from the file-name part of the filename parameter, or AItoExcel when it is
 * absent, followed by a random int that may be negative, a dash, the 15-character time as
 * yyMMddhhmmssSSS and .xls; for example AItoExcel and -1234 give AItoExcel-1234- followed by the
 * time and .xls.
 */
private String generateFileName() {
    final Random rand = new Random();
    final int n = rand.nextInt();
    final StringBuilder buffer = new StringBuilder();
    if (this.request.getParameter("filename") != null) {
        buffer.append(new File(String.valueOf(this.request.getParameterB("filename"))).getName()).append(String.format("%d", n)).append("-").append(formatCurrentTime("yyMMddhhmmssSSS")).append(".xls");
    }
    else {
        buffer.append("AItoExcel").append(String.format("%d", n)).append("-").append(formatCurrentTime("yyMMddhhmmssSSS")).append(".xls");
    }
    return buffer.toString();
}

/**
 * Every message is logged at error level with an AItoEXCEL prefix; callers put a numeric tag such
 * as #1010 in front of the detail.
 */
private void logError(final Object message) {
    this.logger.error("AItoEXCEL " + message);
}
}
