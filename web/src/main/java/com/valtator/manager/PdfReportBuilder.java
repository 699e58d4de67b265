/*
 * Renders the pages held by an AIScriptManager into a PDF with the lowagie Document, PdfWriter and
 * PdfContentByte classes, and delivers it as a servlet response, a temporary or named server file,
 * a Base64 string, or a set of page-range files. Every output method keeps the same order: create
 * a Document and PdfWriter, open the document, fetch the direct content, then for each page
 * optionally build its tables with CreateTable, pass it to renderPage, and finally close the
 * document. renderPage sizes the page and sends each table to renderTable or renderTableSplit,
 * which draw fills, shapes, images, text and borders. Report coordinates grow downward from the
 * top, so every drawing call flips y by subtracting from pageHeight, or from tableHeight when
 * drawing into a PdfTemplate. Per-run state (writer, canvas, page size, watermark flag, image
 * cache) lives in fields, so calls on one builder must not overlap.
 */
package com.valtator.manager;

import ai.com.lowagie.text.BadElementException;
import ai.com.lowagie.text.Chunk;
import ai.com.lowagie.text.Document;
import ai.com.lowagie.text.DocumentException;
import ai.com.lowagie.text.Font;
import ai.com.lowagie.text.Image;
import ai.com.lowagie.text.Phrase;
import ai.com.lowagie.text.Rectangle;
import ai.com.lowagie.text.pdf.BaseFont;
import ai.com.lowagie.text.pdf.ColumnText;
import ai.com.lowagie.text.pdf.DefaultFontMapper;
import ai.com.lowagie.text.pdf.PdfAction;
import ai.com.lowagie.text.pdf.PdfBoolean;
import ai.com.lowagie.text.pdf.PdfContentByte;
import ai.com.lowagie.text.pdf.PdfName;
import ai.com.lowagie.text.pdf.PdfTemplate;
import ai.com.lowagie.text.pdf.PdfWriter;

import com.bcqre.lib.EzIssuerJava;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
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

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class PdfReportBuilder {
   /**
    * Supplies the pages (numbered from 1), the page count, the store type and reportFile; a
    * non-null reportFile makes chart and barcode images come pre-rendered from object values
    * instead of being generated.
    */
   private AIScriptManager scriptManager;
   /**
    * Style tables looked up by the integer style, border, char, paragraph, link and bin data ids
    * stored on objects; expandBorders and expandBordersToTemplate add new object styles to it on
    * every call.
    */
   private AIStyleInfo styleInfo;
   private AIBandInfo bandInfo;
   /**
    * document, pdfWriter and contentByte are replaced at the start of each output method;
    * contentByte is the page canvas that every drawing call without a template writes to.
    */
   private Document document = null;
   private PdfWriter pdfWriter = null;
   private PdfContentByte contentByte = null;
   private DefaultFontMapper fontMapper = null;
   /**
    * Size in points of the PDF page being drawn, set by renderPage for every page; a report y
    * measured down from the top becomes pageHeight minus that y on the page.
    */
   private long pageHeight = 0L;
   private long pageWidth = 0L;
   /**
    * Last row edge of the cross table being split; it takes the place of pageHeight when drawing
    * into that table's template, so template y is tableHeight minus the report y.
    */
   private long tableHeight = 0L;
   private AIreqres request;
   private Logger logger;
   /**
    * Set as soon as any visible object, cell or cell fill is drawn; the blank-document guards in
    * convert2 and writePageRangeToFile test it after the page loop.
    */
   private boolean contentDrawn;
   /**
    * Page total handed to CreateTable: the whole report's page count, or the size of the page
    * range in writePageRangeToFile.
    */
   private int pageCount = 0;
   /**
    * Set by renderTable when it holds back a z-index 99 image named AI_WATERMARK1; renderPage
    * resets it for each page and, when set, draws that watermark after all tables.
    */
   private boolean hasWatermark = false;
   /**
    * Cleared only in convert2's bcqreHTML copy-protection mode, where it makes the page loop skip
    * CreateTable for every page.
    */
   private Boolean tablesEnabled;
   /**
    * Images fetched over HTTP, keyed by the final URL string; emptied completely once it grows
    * past 20 entries and kept for the life of this builder.
    */
   private Map<String, Image> imageCache;

   /**
    * Stores the collaborators and takes the logger from the request; the font mapper is the static
    * one on AIScriptManager, shared by every builder and later passed to createGraphics. The image
    * cache starts empty.
    */
   public PdfReportBuilder(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres request) {
      this.scriptManager = scriptManager;
      this.styleInfo = styleInfo;
      this.bandInfo = bandInfo;
      this.request = request;
      this.logger = request.getLogger();
      this.contentDrawn = false;
      this.fontMapper = AIScriptManager.fontMapper;
      this.tablesEnabled = true;
      this.imageCache = new HashMap<>();
      // A trim_ellipsis parameter equal to "false" switches off styleInfo.enabled; this changes
      // the passed AIStyleInfo object itself, so any other holder of that same object sees the
      // change too.
      if (this.request.getParam("trim_ellipsis").equals("false")) {
         this.styleInfo.enabled = false;
      }

   }

   /**
    * Streams the PDF straight into the servlet response. It first builds the Content-Disposition
    * filename, then sets headers, configures the writer, renders every page and closes the
    * document, which writes the remaining bytes to the response stream. Always returns null; a
    * failure is logged with a numbered code and rethrown unchecked through rethrowUnchecked.
    */
   public final String writeToResponse(HttpServletResponse response) {
      try {
         String disposition;
         // The literal string "null" is treated as no value here, not Java null; pdffilename is
         // tried first, pdfsavename next and the servlet path last.
         if (!this.request.getParam("pdffilename").equals("null")) {
            // Only the last segment after a slash becomes the filename, e.g.
            // "out/reports/sales.jsp" gives "sales.jsp" before the extension swap below.
            String[] parts = this.request.getParam("pdffilename").split("/");
            String header;
            // The first two browser checks send the name's bytes in the platform default charset
            // reread as latin1; every other browser gets it URL-encoded in UTF-8, which turns
            // spaces into "+".
            if (this.request.getBrowser().indexOf("Firefox") != -1) {
               header = "attachment; filename=" + new String(parts[parts.length - 1].getBytes(), "latin1");
            } else if (this.request.getBrowser().indexOf("Safari") != -1) {
               header = "attachment; filename=" + new String(parts[parts.length - 1].getBytes(), "latin1");
            } else {
               header = "attachment; filename=" + URLEncoder.encode(parts[parts.length - 1], "utf-8");
            }

            // Every "jsp" in the header text becomes "pdf", so a name taken from a JSP path such
            // as "report.jsp" is served as "report.pdf"; the replacement applies to any "jsp"
            // inside the name as well.
            disposition = header.replaceAll("jsp", "pdf");
         } else {
            String saveName;
            if (!(saveName = this.request.getParam("pdfsavename")).equals("null")) {
               String[] parts = saveName.split("/");
               String header;
               if (this.request.getBrowser().indexOf("Firefox") != -1) {
                  header = "attachment; filename=" + new String(parts[parts.length - 1].getBytes(), "latin1");
               } else if (this.request.getBrowser().indexOf("Safari") != -1) {
                  header = "attachment; filename=" + new String(parts[parts.length - 1].getBytes(), "latin1");
               } else {
                  header = "attachment; filename=" + URLEncoder.encode(parts[parts.length - 1], "utf-8");
               }

               disposition = header.replaceAll("jsp", "pdf");
            } else {
               // Without either name parameter the name comes from the last segment of the servlet
               // path, e.g. "/reports/sales.jsp" gives "sales.pdf" after the replacement.
               String[] parts = this.request.getRequest().getServletPath().split("/");
               String servletName = parts[parts.length - 1];
               disposition = ("attachment; filename=" + servletName).replaceAll("jsp", "pdf");
            }
         }

         // Turns the "+" that URLEncoder writes for spaces back into spaces, e.g. "my+report.pdf"
         // becomes "my report.pdf"; a literal "+" in a latin1 name is changed the same way.
         String header = disposition.replaceAll("\\+", " ");
         // In print_dialog mode the disposition header is left out, so no attachment header is
         // sent; the other headers and the cookie are still set.
         if (!this.request.init_mode.equals("print_dialog")) {
            response.setHeader("Content-Disposition", header);
         }

         response.setHeader("Content-Description", "JSP Generated Data");
         response.setContentType("application/pdf");
         // The fileDownloadToken cookie with value success is set before any PDF byte is written,
         // since headers must precede the response body.
         response.setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");

         try {
            this.document = new Document();
            this.pdfWriter = PdfWriter.getInstance(this.document, response.getOutputStream());
            // Viewer preferences ask the reader to use its default print scaling and to choose the
            // paper tray by the PDF page size.
            this.pdfWriter.addViewerPreference(PdfName.PRINTSCALING, PdfName.APPDEFAULT);
            this.pdfWriter.addViewerPreference(PdfName.PICKTRAYBYPDFSIZE, PdfBoolean.PDFTRUE);
            // Only print_dialog mode gets an open action, built from PdfAction(5), which the
            // viewer runs when the file is opened.
            if (this.request.init_mode.equals("print_dialog")) {
               PdfAction action = new PdfAction(5);
               this.pdfWriter.setOpenAction(action);
            }

            String password;
            // A non-empty userpassword becomes the user password, encoded as UTF-8 bytes, with a
            // null owner password. Otherwise, when the request does not mark the PDF editable,
            // encryption is applied with no user password and the same permission and strength
            // arguments. An editable PDF without a password is written unencrypted.
            if (!(password = this.request.getParam("userpassword")).equals("")) {
               this.pdfWriter.setEncryption(password.getBytes("utf-8"), null, 2052, 2);
            } else if (!this.request.pdfEditable) {
               this.pdfWriter.setEncryption(null, null, 2052, 2);
            }
         } catch (DocumentException ex) {
            this.logError("#1010 " + ex);
            // Wrapped in a plain Exception so the outer catch hands it to rethrowUnchecked; the
            // same pattern repeats in every output method.
            throw new Exception(ex);
         }

         try {
            this.document.open();
            this.contentByte = this.pdfWriter.getDirectContent();
            // The page count is stored before the loop because CreateTable receives it as the page
            // total for each page.
            int pageSize = this.scriptManager.getPageSize();
            this.pageCount = pageSize;

            for (int i = 0; i < pageSize; ++i) {
               // AIScriptManager.getPage counts pages from 1, so loop index i asks for page i + 1.
               AIPage page = this.scriptManager.getPage(i + 1);
               // For store type 0, tables are built from the page's objects just before drawing;
               // pages with no objects, and every page of other store types, go to renderPage
               // without this step.
               if (this.scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
                  page.CreateTable(this.styleInfo, this.bandInfo, this.pageCount, false);
               }

               this.renderPage(page);
               page.close();
            }

            // Closing the document finishes the PDF structure and writes the last bytes to the
            // response stream; nothing may be drawn after this.
            this.document.close();
            return null;
         } catch (Exception ex) {
            this.logError("#################9999 " + ex);
            throw new Exception(ex);
         }
      } catch (Throwable thrown) {
         // rethrowUnchecked throws the original Throwable, checked or not, without declaring it;
         // the throw keyword here only satisfies the compiler, because that call never returns.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Renders to a temporary file under the configured PDF path and then copies that file into the
    * response, deleting it afterwards. Unlike writeToResponse it sends no Content-Disposition or
    * Content-Description header. Returns null; failures are rethrown unchecked.
    */
   public final String writeToResponseFile(HttpServletResponse response) {
      try {
         response.setContentType("application/pdf");
         response.setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");
         // The temporary name is "aireport", a random int, "-", a timestamp in the pattern
         // yyMMddhhmmssSSS and ".pdf"; a negative random int puts a minus sign right after
         // "aireport".
         int nextInt = new Random().nextInt();
         StringBuilder path = new StringBuilder();
         path.append("aireport").append(String.format("%d", Integer.valueOf(nextInt))).append("-").append(formatTimestamp("yyMMddhhmmssSSS"));
         // insert(0, ...) prepends the PDF directory after the name is built; nothing is added
         // between the two, so that directory string has to end with a separator.
         path.insert(0, AIScriptManager.aiURL.getPdfPath()).append(".pdf");
         FileOutputStream stream = new FileOutputStream(path.toString());

         try {
            this.document = new Document();
            this.pdfWriter = PdfWriter.getInstance(this.document, stream);
            this.pdfWriter.addViewerPreference(PdfName.PRINTSCALING, PdfName.APPDEFAULT);
            this.pdfWriter.addViewerPreference(PdfName.PICKTRAYBYPDFSIZE, PdfBoolean.PDFTRUE);
            // Viewer preferences, open action and encryption follow exactly the same rules as in
            // writeToResponse.
            if (this.request.init_mode.equals("print_dialog")) {
               PdfAction action = new PdfAction(5);
               this.pdfWriter.setOpenAction(action);
            }

            String password;
            if (!(password = this.request.getParam("userpassword")).equals("")) {
               this.pdfWriter.setEncryption(password.getBytes("utf-8"), null, 2052, 2);
            } else if (!this.request.pdfEditable) {
               this.pdfWriter.setEncryption(null, null, 2052, 2);
            }
         } catch (DocumentException ex) {
            this.logError("#1010 " + ex);
            throw new Exception(ex);
         }

         try {
            this.document.open();
            this.contentByte = this.pdfWriter.getDirectContent();
            int pageSize = this.scriptManager.getPageSize();
            this.pageCount = pageSize;

            for (int i = 0; i < pageSize; ++i) {
               AIPage page = this.scriptManager.getPage(i + 1);
               if (this.scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
                  page.CreateTable(this.styleInfo, this.bandInfo, this.pageCount, false);
               }

               this.renderPage(page);
               page.close();
            }

            this.document.close();
         } catch (Exception ex) {
            // The file stream is closed before rethrowing so the handle is not left open.
            stream.close();
            this.logError("#################9999 " + ex);
            throw new Exception(ex);
         }

         // The writer's file stream must be closed before the file is reopened for reading, so the
         // copy sees every byte the writer produced.
         stream.close();
         BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
         BufferedInputStream in = openFileStream(path.toString());
         // Copies in 512-byte chunks; read returns -1 only at end of file, and each pass writes
         // exactly the count that was read.
         byte[] buffer = new byte[512];
         int read;

         try {
            while ((read = in.read(buffer)) != -1) {
               out.write(buffer, 0, read);
            }
         } finally {
            // The finally block closes both streams and deletes the temporary file even when the
            // copy to the client fails partway.
            in.close();
            out.close();
            new File(path.toString()).delete();
         }
         return null;
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Opens a buffered stream on the given path; a failure such as a missing file is wrapped in a
    * new Exception and thrown on to the caller.
    */
   private static BufferedInputStream openFileStream(String path) throws Exception {
      try {
         try {
            return new BufferedInputStream(new FileInputStream(path));
         } catch (Exception ex) {
            throw new Exception(ex);
         }
      } catch (Throwable ex) {
         throw ex;
      }
   }

   /**
    * Renders the whole report into memory and returns it Base64-encoded as a string. No viewer
    * preferences, open action or encryption are set here, unlike the response methods.
    */
   public final String toBase64String() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();

         try {
            this.document = new Document();
            this.pdfWriter = PdfWriter.getInstance(this.document, stream);
         } catch (DocumentException ex) {
            this.logError("convertBase64String #1010 " + ex);
            throw new Exception(ex);
         }

         try {
            this.document.open();
            this.contentByte = this.pdfWriter.getDirectContent();
            int pageSize = this.scriptManager.getPageSize();
            this.pageCount = pageSize;

            // Same page loop as writeToResponse: pages 1 to n, tables built for store type 0 pages
            // that have objects, each page drawn and then closed.
            for (int i = 0; i < pageSize; ++i) {
               AIPage page = this.scriptManager.getPage(i + 1);
               if (this.scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
                  page.CreateTable(this.styleInfo, this.bandInfo, this.pageCount, false);
               }

               this.renderPage(page);
               page.close();
            }

            this.document.close();
         } catch (Exception ex) {
            this.logError("convertBase64String 9999 " + ex);
            throw new Exception(ex);
         }

         // The bytes are taken after document.close, when the PDF is complete; closing a
         // ByteArrayOutputStream has no effect on the data it holds.
         byte[] bytes = stream.toByteArray();
         stream.close();
         // Base64.encode returns bytes, which are turned into the returned string as UTF-8.
         return new String(Base64.encode(bytes), "UTF-8");
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Renders the report to a new file in the PDF directory, named like writeToResponseFile's
    * temporary file, and returns that full path; like toBase64String it sets no viewer preferences
    * or encryption.
    */
   public final String saveToFile() {
      try {
         int nextInt = new Random().nextInt();
         StringBuilder path = new StringBuilder();
         path.append("aireport").append(String.format("%d", Integer.valueOf(nextInt))).append("-").append(formatTimestamp("yyMMddhhmmssSSS"));
         path.insert(0, AIScriptManager.aiURL.getPdfPath()).append(".pdf");
         FileOutputStream stream = new FileOutputStream(path.toString());

         try {
            this.document = new Document();
            this.pdfWriter = PdfWriter.getInstance(this.document, stream);
         } catch (DocumentException ex) {
            // If the writer cannot be created the file stream is closed before the error is
            // rethrown, so no handle stays open.
            stream.close();
            this.logError("convertFileSave #1010 " + ex);
            throw new Exception(ex);
         }

         try {
            this.document.open();
            this.contentByte = this.pdfWriter.getDirectContent();
            int pageSize = this.scriptManager.getPageSize();
            this.pageCount = pageSize;

            // Same page loop as the other output methods; the file is complete once document.close
            // returns.
            for (int i = 0; i < pageSize; ++i) {
               AIPage page = this.scriptManager.getPage(i + 1);
               if (this.scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
                  page.CreateTable(this.styleInfo, this.bandInfo, this.pageCount, false);
               }

               this.renderPage(page);
               page.close();
            }

            this.document.close();
         } catch (Exception ex) {
            stream.close();
            this.logError("convertFileSave 9999 " + ex);
            throw new Exception(ex);
         }

         stream.close();
         return path.toString();
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Saves the PDF in the PDF directory and returns a JSON array with one targetURL entry,
    * optionally wrapped in a JSONP callback. Steps: choose a free file name, set up encryption,
    * open the document, set the open action, optionally prepare copy-protection bitmaps through
    * EzIssuerJava, render each page and stamp its barcode images, close, then encrypt the returned
    * path for the server-save modes.
    */
   public final String convert2() {
      try {
         this.logDebug("convert @7010 start");
         String basePath;
         if (!this.request.getParam("pdffilename").equals("null")) {
            // new File(...).getName() keeps only the last name part of the parameter, so a value
            // like "a/b/report.pdf" is saved as "report.pdf" directly in the PDF directory.
            basePath = AIScriptManager.aiURL.getPdfPath() + new File(this.request.getParam("pdffilename")).getName();
         } else if (!this.request.getParam("pdfsavename").equals("null")) {
            basePath = AIScriptManager.aiURL.getPdfPath() + new File(this.request.getParam("pdfsavename")).getName();
         } else {
            // With neither name parameter, generateFileName builds a random, time-stamped name.
            basePath = AIScriptManager.aiURL.getPdfPath() + this.generateFileName();
         }

         this.logDebug("convert @7011 step5");
         String target;
         if (new File(basePath).exists()) {
            // find a free name of the form "name(n).pdf"
            int suffix = 1;
            // The suffix is inserted before the first ".pdf"; a name without ".pdf" gets it at the
            // very end, e.g. "report" becomes "report(1)".
            int extIndex = basePath.indexOf(".pdf");
            if (extIndex == -1) {
               extIndex = basePath.length();
            }

            while (true) {
               target = String.format("%s(%s)%s", basePath.substring(0, extIndex), Integer.valueOf(suffix), basePath.substring(extIndex));
               // Suffixes 1 to 100 are tried in order; when the suffix reaches 101 the formatted
               // name is discarded and a freshly generated name is used instead.
               if (suffix > 100) {
                  target = AIScriptManager.aiURL.getPdfPath() + this.generateFileName();
                  break;
               }

               if (!new File(target).exists()) {
                  break;
               }

               ++suffix;
            }
         } else {
            target = basePath;
         }

         FileOutputStream stream = new FileOutputStream(target);
         try {

         try {
            this.document = new Document();
            this.pdfWriter = PdfWriter.getInstance(this.document, stream);
            this.pdfWriter.addViewerPreference(PdfName.PRINTSCALING, PdfName.APPDEFAULT);
            this.pdfWriter.addViewerPreference(PdfName.PICKTRAYBYPDFSIZE, PdfBoolean.PDFTRUE);
            String reportFlag;
            // getParameter can return null for reportFlag, so it is normalised to an empty string
            // before the string comparisons below.
            if ((reportFlag = this.request.getParameter("reportFlag")) == null) {
               reportFlag = "";
            }

            // Outside server-save (reportFlag pdfserversave) and printmode pdfsave, the same
            // password rules as writeToResponse apply. In those two modes userpassword is ignored,
            // and only the no-password encryption is used when the PDF is not editable.
            if (!reportFlag.equals("pdfserversave") && !this.request.getParam("printmode").equals("pdfsave")) {
               String password;
               if (!(password = this.request.getParam("userpassword")).equals("")) {
                  this.pdfWriter.setEncryption(password.getBytes("utf-8"), null, 2052, 2);
               } else if (!this.request.pdfEditable) {
                  this.pdfWriter.setEncryption(null, null, 2052, 2);
               }
            } else if (!this.request.pdfEditable) {
               this.pdfWriter.setEncryption(null, null, 2052, 2);
            }
         } catch (DocumentException ex) {
            this.logError("#1010 " + ex);
            throw new Exception(ex);
         }

         this.logDebug("convert @7011 step1");
         this.document.open();
         this.contentByte = this.pdfWriter.getDirectContent();
         String reportFlag;
         if ((reportFlag = this.request.getParameter("reportFlag")) == null) {
            reportFlag = "";
         }

         // The open action is set after document.open here. For server-save it is added when
         // showPrintDialog is "true" or the browser string does not contain the tested name;
         // printmode pdfsave uses the same test; every other mode gets no open action.
         if (reportFlag.equals("pdfserversave")) {
            if (this.request.getParam("showPrintDialog").equals("true") || this.request.getBrowser().indexOf("MSIE") == -1) {
               PdfAction action = new PdfAction(5);
               this.pdfWriter.setOpenAction(action);
            }
         } else if (this.request.getParam("printmode").equals("pdfsave") && (this.request.getParam("showPrintDialog").equals("true") || this.request.getBrowser().indexOf("MSIE") == -1)) {
            PdfAction action = new PdfAction(5);
            this.pdfWriter.setOpenAction(action);
         }

         this.logDebug("convert @7011 step2");
         List<String> imagePaths = null;
         // Copy-protection mode bcqreHTML renders the report to HTML, hands that HTML with barcode
         // settings to EzIssuerJava to write one bitmap per page, and stamps those bitmaps onto
         // the pages in the loop below. It works only for store type 0 and throws otherwise,
         // before any page is drawn.
         if (this.request.getParam("copyprotection").equals("bcqreHTML")) {
            if (this.scriptManager.getReportStoreType() != 0) {
               this.logError("convert() #5555 reportFile not supported...");
               throw new Exception("reportFile not supported...");
            }

            // ReportXmlWriter renders the report to an HTML string; a failure is logged and ends
            // the whole conversion.
            ReportXmlWriter xmlWriter = new ReportXmlWriter(this.scriptManager, this.styleInfo, this.bandInfo, this.request);
            String html;

            try {
               html = xmlWriter.render();
            } catch (Exception ex) {
               this.logError("convert() #1011 " + ex);
               throw new Exception(ex);
            }

            // Turning tablesEnabled off makes the page loop below skip CreateTable for every page
            // in this mode.
            this.tablesEnabled = false;
            String imageDir = AIScriptManager.aiProps.getProperties("pdfPath");
            String barcodeType = "";
            String barcodeOptions = "";
            String barcodeData = "";
            int pageSize = this.scriptManager.getPageSize();

            // Finds the barcode settings: on each page with image entries, the last entry of type
            // barcode wins, and the scan stops after the first page that leaves barcodeData
            // non-empty. If no page has a barcode entry, all three strings stay empty.
            for (int i = 0; i < pageSize; ++i) {
               AIPage page;
               if ((page = this.scriptManager.getPage(i + 1)).bcqreImageContainer.size() != 0) {
                  for (PageImageEntry entry : page.bcqreImageContainer) {
                     if (entry.type.equals("barcode")) {
                        barcodeType = entry.barcodeType;
                        barcodeOptions = entry.barcodeOptions;
                        barcodeData = entry.barcodeData;
                     }
                  }

                  if (!barcodeData.equals("")) {
                     break;
                  }
               }
            }

            String configPath;
            if ((configPath = AIScriptManager.aiProps.getProperties("bcqreHtmlConfigPath")) == null) {
               configPath = "";
            }

            String loadResult;
            // A failed profile load is recognised by "FAIL" in the returned text; it is logged and
            // processing continues.
            if ((loadResult = EzIssuerJava.LoadProfile1(configPath)).indexOf("FAIL") != -1) {
               this.logError("convert() #1011 [\uc124\uc815\ud30c\uc77c \ub85c\ub4dc \uc2e4\ud328]");
               this.logError("convert() #1012 " + loadResult);
            }

            // Bitmap names start with "bcqre", a random int, "-" and a timestamp, and live in the
            // directory given by the pdfPath property.
            int nextInt = new Random().nextInt();
            StringBuilder prefix = new StringBuilder();
            prefix.append("bcqre").append(String.format("%d", Integer.valueOf(nextInt))).append("-").append(formatTimestamp("yyMMddhhmmssSSS"));
            // barcodeData is split on literal dollar signs, one piece per page, and the count is
            // capped at the page count. Each used slot is then overwritten with an output bitmap
            // path, e.g. data "a$b$c" with two pages yields paths ending in prefix + "1.bmp" and
            // prefix + "2.bmp".
            String[] pageImages = barcodeData.split("\\$");
            imagePaths = new ArrayList<>();
            int count = pageImages.length;
            if (pageImages.length > this.scriptManager.getPageSize()) {
               count = this.scriptManager.getPageSize();
            }

            for (int i = 0; i < count; ++i) {
               StringBuilder imagePath = new StringBuilder();
               imagePath.append(imageDir).append(prefix.toString()).append(String.format("%d", Integer.valueOf(i + 1))).append(".bmp");
               pageImages[i] = imagePath.toString();
               imagePaths.add(pageImages[i]);
            }

            // Both lists are dollar-separated with a trailing dollar: for two pages fileList is
            // "p1$p2$" and defaults is "default$default$", one entry per bitmap.
            String fileList = "";
            StringBuilder defaults = new StringBuilder();

            for (int i = 0; i < count; ++i) {
               fileList = fileList + pageImages[i] + "$";
               defaults.append("default$");
            }

            String createResult;
            // CreateMatrixOrgDataByte gets the barcode type and options, the per-page defaults,
            // the HTML and the output file list; as with the profile load, a "FAIL" result is only
            // logged.
            if ((createResult = EzIssuerJava.CreateMatrixOrgDataByte(barcodeType, barcodeOptions, defaults.toString(), "HTML%$", html, fileList)).indexOf("FAIL") != -1) {
               this.logError("convert() #1013 [\ubc14\ucf54\ub4dc \uc0dd\uc131 \uc2e4\ud328]");
               this.logError("convert() #1014 " + createResult);
            }

            this.logDebug("convert @7011 step3");
         }

         this.request.getParam("copyprotection");
         int pageSize = this.scriptManager.getPageSize();
         this.pageCount = pageSize;

         // Same per-page loop as the other outputs, except that CreateTable also depends on
         // tablesEnabled and copy-protection images are stamped after each page's normal content.
         for (int i = 0; i < pageSize; ++i) {
            AIPage page = this.scriptManager.getPage(i + 1);
            if (this.scriptManager.getReportStoreType() == 0 && this.tablesEnabled && !page.objects.isEmpty()) {
               page.CreateTable(this.styleInfo, this.bandInfo, this.pageCount, false);
            }

            this.renderPage(page);
            if (page.bcqreImageContainer.size() != 0) {
               // Stamped after renderPage so the bitmaps lie over the page content; the 0-based
               // page index selects which generated bitmap a barcode entry uses.
               this.addBarcodeImages(i, page, imagePaths);
            }

            page.close();
         }

         // an empty document still needs one drawing operation to be valid
         if (!this.contentDrawn) {
            // applyFillAndStroke with no fill colour and no shape only saves and restores state,
            // so this 1x1 rectangle path is written but never painted and leaves no visible mark.
            this.contentByte.rectangle(1.0F, 1.0F, 1.0F, 1.0F);
            this.applyFillAndStroke(null, -1, null);
         }

         this.document.close();
         // The file stream is closed here and again in the finally block; closing a
         // FileOutputStream that is already closed has no effect.
         stream.close();
         // For server-save and printmode pdfsave the returned target is the
         // AICipherAES128-encrypted path, not the plain file path.
         if (reportFlag != null && reportFlag.equals("pdfserversave")) {
            target = AICipherAES128.encrypt(target);
         } else if (this.request.getParam("printmode").equals("pdfsave")) {
            target = AICipherAES128.encrypt(target);
         }

         this.logDebug("convert @7011 step end");
         // For cross-domain requests the callback name is stripped to letters, digits, underscore,
         // dot and dollar, e.g. "cb(1);x" becomes "cb1x"; a non-empty result wraps the JSON as
         // cb1x([{...}]).
         if (this.request.crossDomain) {
            String callback = this.request.getRequest().getParameter("callback");
            if (callback != null) {
               callback = callback.replaceAll("[^A-Za-z0-9_.$]", "");
            }

            String sessionId = this.request.getRequest().getSession().getId();
            // An existing SET-COOKIE header is replaced by one carrying the current session id
            // with the secure and HttpOnly attributes; if none was set, none is added.
            if (this.request.getResponse().containsHeader("SET-COOKIE")) {
               this.request.getResponse().setHeader("SET-COOKIE", "JSESSIONID=" + sessionId + ";secure;HttpOnly");
            }

            if (callback != null && !callback.isEmpty()) {
               return String.format("%s([{\"targetURL\": \"%s\"}])", callback, target);
            }
         }

         // Without a usable callback the plain array is returned, of the form [{"targetURL":
         // "<path>"}].
         return "[{\"targetURL\": \"" + target + "\"}]";
         } finally {
            stream.close();
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Stamps copy-protection bitmaps onto the current page from the page's image entries. Positions
    * come from the entries' string fields through atoi and are flipped with pageHeight, so
    * renderPage must already have set it for this page. A barcode entry draws the bitmap for this
    * page index; a copyprotection entry draws the second-to-last and last generated bitmaps as its
    * first and second marks.
    */
   private void addBarcodeImages(int pageIndex, AIPage page, List<String> imagePaths) {
      List container = page.bcqreImageContainer;

      for (int n = 0; n < container.size(); ++n) {
         PageImageEntry entry;
         if ((entry = (PageImageEntry) container.get(n)).type.equals("barcode")) {
            int top = AIFunction.atoi(entry.top);
            int left = AIFunction.atoi(entry.left);
            int width = AIFunction.atoi(entry.width);
            int height = AIFunction.atoi(entry.height);
            // Report y grows downward, so the image's lower edge is top + height and its PDF y is
            // pageHeight minus that, e.g. pageHeight 842, top 100, height 50 gives y 692.
            int bottom = top + height;
            Image image = null;

            try {
               image = Image.getInstance(imagePaths.get(pageIndex));
            } catch (Exception ex) {
               this.logError("#1016 " + ex);
            }

            try {
               this.contentByte.addImage(image, width, 0.0F, 0.0F, height, left, this.pageHeight - bottom);
            } catch (DocumentException ex) {
               this.logError("#1017 " + ex);
            }
         } else if (entry.type.equals("copyprotection")) {
            int top = AIFunction.atoi(entry.top);
            int left = AIFunction.atoi(entry.left);
            int width = AIFunction.atoi(entry.width);
            int height = AIFunction.atoi(entry.height);
            int bottom = top + height;
            int right = left + width;
            // With both marks the first bitmap is placed at the entry's left edge and the second
            // immediately to its right, starting at left + width; with only one mark that bitmap
            // goes at the left edge.
            if (entry.hasFirstMark && entry.hasSecondMark) {
               Image image = null;

               try {
                  image = Image.getInstance(imagePaths.get(imagePaths.size() - 2));
               } catch (Exception ex) {
                  this.logError("#1018 " + ex);
               }

               try {
                  this.contentByte.addImage(image, width, 0.0F, 0.0F, height, left, this.pageHeight - bottom);
               } catch (DocumentException ex) {
                  this.logError("#1019 " + ex);
               }

               Image image1 = null;

               try {
                  image1 = Image.getInstance(imagePaths.get(imagePaths.size() - 1));
               } catch (Exception ex) {
                  this.logError("#1018 " + ex);
               }

               try {
                  this.contentByte.addImage(image1, width, 0.0F, 0.0F, height, right, this.pageHeight - bottom);
               } catch (DocumentException ex) {
                  this.logError("#1019 " + ex);
               }
            }

            if (entry.hasFirstMark && !entry.hasSecondMark) {
               Image image = null;

               try {
                  image = Image.getInstance(imagePaths.get(imagePaths.size() - 2));
               } catch (Exception ex) {
                  this.logError("#1018 " + ex);
               }

               try {
                  this.contentByte.addImage(image, width, 0.0F, 0.0F, height, left, this.pageHeight - bottom);
               } catch (DocumentException ex) {
                  this.logError("#1019 " + ex);
               }
            }

            if (!entry.hasFirstMark && entry.hasSecondMark) {
               Image image = null;

               try {
                  image = Image.getInstance(imagePaths.get(imagePaths.size() - 1));
               } catch (Exception ex) {
                  this.logError("#1018 " + ex);
               }

               try {
                  this.contentByte.addImage(image, width, 0.0F, 0.0F, height, left, this.pageHeight - bottom);
               } catch (DocumentException ex) {
                  this.logError("#1019 " + ex);
               }
            }
         }
      }

   }

   /**
    * Writes one PDF per entry of fileNames, where startPages holds each file's first page, counted
    * from 1. File i covers pages from startPages[i] up to just before startPages[i + 1], and the
    * last file runs to the final page, e.g. starts 1, 4, 9 with 10 pages give pages 1-3, 4-8 and
    * 9-10. Both lists need the same length.
    */
   public final String writeSplitFiles(List<String> fileNames, List<Integer> startPages) {
      List<Boolean> results = new ArrayList<>();
      int size = fileNames.size();

      for (int i = 0; i < size; ++i) {
         try {
            boolean created;
            if (i != size - 1) {
               // Page numbers become 0-based, end-exclusive indexes for writePageRangeToFile, e.g.
               // starts 4 and 9 give the range 3 to 8.
               created = this.writePageRangeToFile(fileNames.get(i), startPages.get(i).intValue() - 1, startPages.get(i + 1).intValue() - 1);
            } else {
               created = this.writePageRangeToFile(fileNames.get(i), startPages.get(i).intValue() - 1, this.scriptManager.getPageSize());
            }

            results.add(Boolean.valueOf(created));
         } catch (Exception ex) {
            // A failure in one file is logged and recorded as false; the remaining files are still
            // written.
            this.logError("#3001 " + ex);
            results.add(Boolean.valueOf(false));
         }
      }

      // Builds the JSON array by hand in input order; a failed file gets the fixed text "#ERROR
      // pdf creation failed..." in place of its name, and entries are comma-separated with no
      // comma after the last.
      StringBuilder builder = new StringBuilder();
      builder.append("[");

      for (int i = 0; i < size; ++i) {
         if (results.get(i)) {
            builder.append("{");
            builder.append("\"targetURL\": \"");
            builder.append(fileNames.get(i));
            builder.append("\"}");
         } else {
            builder.append("{");
            builder.append("\"targetURL\": \"");
            builder.append("#ERROR pdf creation failed...\"");
            builder.append("}");
         }

         if (i != size - 1) {
            builder.append(",");
         }
      }

      builder.append("]");
      return builder.toString();
   }

   /**
    * Renders pages fromPage to toPage - 1 (0-based) into memory and only then writes the finished
    * bytes to fileName in one go, so an error during rendering creates no file. Returns false on
    * any error after logging it.
    */
   private boolean writePageRangeToFile(String fileName, int fromPage, int toPage) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      try {
         this.document = new Document();
         this.pdfWriter = PdfWriter.getInstance(this.document, stream);
      } catch (DocumentException ex) {
         this.logError("#3010 " + ex);
         return false;
      }

      try {
         this.document.open();
         this.contentByte = this.pdfWriter.getDirectContent();
         // CreateTable sees the size of this range as the page total.
         this.pageCount = toPage - fromPage;

         for (int i = fromPage; i < toPage; ++i) {
            AIPage page;
            int pageNum = (page = this.scriptManager.getPage(i + 1)).getPageNum();
            // While CreateTable runs, the page number is set to the page's position in this range
            // (1 for the first page of every file), and it is restored before drawing so the page
            // keeps its report-wide number.
            page.setPageNum(i - fromPage + 1);
            if (this.scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
               page.CreateTable(this.styleInfo, this.bandInfo, this.pageCount, false);
            }

            page.setPageNum(pageNum);
            this.renderPage(page);
         }

         // Same blank-document guard as in convert2: a 1x1 path that is never painted.
         if (!this.contentDrawn) {
            this.contentByte.rectangle(1.0F, 1.0F, 1.0F, 1.0F);
            this.applyFillAndStroke(null, -1, null);
         }

         this.document.close();
         byte[] bytes = stream.toByteArray();
         FileOutputStream out = new FileOutputStream(fileName);
         out.write(bytes);
         out.close();
         stream.close();
         return true;
      } catch (Exception ex) {
         this.logError("#3020 " + ex);
         return false;
      }
   }

   /**
    * Sizes and starts a new PDF page for the report page, draws its tables in comparator order,
    * and finally draws a top-level watermark if renderTable held one back.
    */
   private void renderPage(AIPage page) {
      // Explicit AIpageWidth and AIpageHeight are used only when both parse to non-zero values and
      // split mode is on; otherwise the page's paper info gives the size in points.
      int width = AIFunction.atoi(this.request.getParameterB("AIpageWidth"));
      int height = AIFunction.atoi(this.request.getParameterB("AIpageHeight"));
      if (width != 0 && height != 0 && this.request.pdfSplit) {
         this.pageHeight = height;
         this.pageWidth = width;
      } else {
         AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(page.getPaperInfo());
         this.pageHeight = paperInfo.getHeight(AIPaperInfo.MM_POINT, true);
         this.pageWidth = paperInfo.getWidth(AIPaperInfo.MM_POINT, true);
      }

      // The size must be set before newPage, because the size in effect when newPage runs is the
      // one the new page receives.
      this.document.setPageSize(new Rectangle(this.pageWidth, this.pageHeight));
      this.document.newPage();
      // Reset for every page so only this page's tables decide whether a watermark is drawn last.
      this.hasWatermark = false;
      List tables = page.getTable();
      // Tables are drawn in the order TableOrderComparator gives; the list returned by getTable is
      // sorted in place.
      Collections.sort(tables, new TableOrderComparator(this));

      for (int i = 0; i < tables.size(); ++i) {
         AITable table = (AITable) tables.get(i);
         int right = table.getRight();
         int bottom = table.getBottom();
         // A table that fits within the page is drawn normally; an oversized one is split across
         // extra pages only in split mode, and otherwise drawn anyway with whatever lies beyond
         // the page edge outside the visible page.
         if (right <= this.pageWidth && bottom <= this.pageHeight) {
            this.renderTable(table);
         } else if (this.request.pdfSplit) {
            this.renderTableSplit(table);
         } else {
            this.renderTable(table);
         }
      }

      // a watermark with z-index 99 is drawn last, on top of everything else
      if (this.hasWatermark) {
         // Only the first matching watermark on the page is drawn: drawn stops the outer loop and
         // break ends the inner one.
         boolean drawn = false;
         ListIterator tableIterator = page.getTableIterator();

         while (tableIterator.hasNext() && !drawn) {
            AITable table = (AITable) tableIterator.next();
            // Both table kinds keep their objects in a drawObjects list; any table that is not a
            // CrossTable2 is cast to AITableGrid.
            ListIterator iterator = (table instanceof CrossTable2 ? ((CrossTable2) table).drawObjects : ((AITableGrid) table).drawObjects).listIterator();

            while (iterator.hasNext()) {
               AIDrawObj obj;
               if ((obj = (AIDrawObj) iterator.next()).getType() == 9) {
                  AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(obj.style);
                  if (obj.getName().equals("AI_WATERMARK1") && objectStyle.imageZIndex.equals("99")) {
                     this.drawObjectWithTemplate(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj, null);
                     drawn = true;
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Draws one table on the page canvas in layers: negative z-index objects, cell fills, cell
    * contents with side borders, the shared grid borders, then the remaining objects in z-index
    * order. A z-index 99 object named AI_WATERMARK1 is skipped and flagged so renderPage draws it
    * last. When the AILineG2D property is set, objects and cells go through the Graphics2D path
    * instead.
    */
   private void renderTable(AITable table) {
      List drawObjects;
      List cells;
      List columnEdges;
      List rowEdges;
      if (table instanceof CrossTable2) {
         drawObjects = ((CrossTable2) table).drawObjects;
         cells = ((CrossTable2) table).cells;
         columnEdges = ((CrossTable2) table).xBounds;
         rowEdges = ((CrossTable2) table).yBounds;
      } else {
         drawObjects = ((AITableGrid) table).drawObjects;
         cells = ((AITableGrid) table).cells;
         columnEdges = ((AITableGrid) table).columnEdges;
         rowEdges = ((AITableGrid) table).rowEdges;
      }

      // objects ordered by z-index; negative ones go behind the cells
      TreeMap<String, AIDrawObj> frontObjects = new TreeMap<>();
      TreeMap<String, AIDrawObj> backObjects = new TreeMap<>();
      int order = 0;
      ListIterator iterator = drawObjects.listIterator();

      while (iterator.hasNext()) {
         AIDrawObj obj = (AIDrawObj) iterator.next();
         ++order;
         AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(obj.style);
         int zIndex;
         if ((zIndex = AIFunction.atoi(objectStyle.imageZIndex)) < 0) {
            // Keys compare as strings, so both parts are zero-padded to five digits and equal
            // z-indexes keep list order through the counter. A negative z-index is shifted by
            // 99999, e.g. -1 gives 99998 and -5 gives 99994, so the most negative object is drawn
            // first; z-index 3 at position 7 gives "00003@00007".
            backObjects.put(String.format("%05d@%05d", Integer.valueOf(zIndex + 99999), Integer.valueOf(order)), obj);
            continue;
         }

         frontObjects.put(String.format("%05d@%05d", Integer.valueOf(zIndex), Integer.valueOf(order)), obj);
      }

      for (String key : backObjects.keySet()) {
         AIDrawObj obj = backObjects.get(key);
         if (AIScriptManager.aiProps.getProperties("AILineG2D") != null) {
            this.drawObjectDirect(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj);
            continue;
         }

         this.drawObjectWithTemplate(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj, null);
      }

      // Each edge list has one more entry than there are columns or rows, e.g. 5 column edges
      // bound 4 columns.
      int colCount = columnEdges.size() - 1;
      int rowCount = rowEdges.size() - 1;

      for (int row = 0; row < rowCount; ++row) {
         List rowCells = (List) cells.get(row);

         for (int col = 0; col < colCount; ++col) {
            AICellObj cell;
            // Null slots are skipped. A cell's size runs from its own edge to the edge colSpan or
            // rowSpan steps further, e.g. column edges 0, 50, 120, 200 with colSpan 2 at column 1
            // give x 50 and width 150.
            if ((cell = (AICellObj) rowCells.get(col)) != null) {
               int x = (Integer) columnEdges.get(col);
               int y = (Integer) rowEdges.get(row);
               this.drawCellFill(x, y, (Integer) columnEdges.get(col + cell.getColSpan()) - x, (Integer) rowEdges.get(row + cell.getRowSpan()) - y, cell, null);
            }
         }
      }

      // horizontalBorders[r][c] holds the border id of the segment on row edge r above column c,
      // and verticalBorders[c][r] the one on column edge c beside row r; 0 means no line. Each
      // segment is drawn once below, so two cells sharing an edge produce a single line.
      List<List<Integer>> horizontalBorders = new ArrayList<>();

      for (int row = 0; row < rowCount + 1; ++row) {
         List<Integer> line = new ArrayList<>();

         for (int col = 0; col < colCount + 1; ++col) {
            line.add(Integer.valueOf(0));
         }

         horizontalBorders.add(line);
      }

      List<List<Integer>> verticalBorders = new ArrayList<>();

      for (int col = 0; col < colCount + 1; ++col) {
         List<Integer> line = new ArrayList<>();

         for (int row = 0; row < rowCount + 1; ++row) {
            line.add(Integer.valueOf(0));
         }

         verticalBorders.add(line);
      }

      for (int row = 0; row < rowCount; ++row) {
         List rowCells = (List) cells.get(row);

         for (int col = 0; col < colCount; ++col) {
            AICellObj cell;
            if ((cell = (AICellObj) rowCells.get(col)) != null) {
               cell.getText();
               int x = (Integer) columnEdges.get(col);
               int y = (Integer) rowEdges.get(row);
               int width = (Integer) columnEdges.get(col + cell.getColSpan()) - x;
               int height = (Integer) rowEdges.get(row + cell.getRowSpan()) - y;
               // AILineG2D selects drawObjectDirect, which draws through Graphics2D; otherwise
               // cells go through drawObjectWithTemplate with a null template, meaning the page
               // canvas.
               if (AIScriptManager.aiProps.getProperties("AILineG2D") != null) {
                  this.drawObjectDirect(x, y, width, height, cell);
               } else {
                  this.drawObjectWithTemplate(x, y, width, height, cell, null);
               }

               // Cells are visited row by row, left to right, so when two cells name different
               // borders for a shared edge, the later cell's non-zero id is the one kept.
               this.recordCellBorders(cell, row, col, horizontalBorders, verticalBorders);
            }
         }
      }

      // Horizontal segments run one column wide between consecutive column edges, so a spanning
      // cell's top border is drawn as several adjoining segments.
      for (int row = 0; row < rowCount + 1; ++row) {
         List<Integer> line = horizontalBorders.get(row);

         for (int col = 0; col < colCount; ++col) {
            int borderId;
            if ((borderId = line.get(col).intValue()) != 0) {
               int x = (Integer) columnEdges.get(col);
               this.drawGridLine(true, x, (Integer) rowEdges.get(row), (Integer) columnEdges.get(col + 1) - x, 0, borderId, null);
            }
         }
      }

      // Vertical segments likewise cover one row each, from row edge r down to r + 1.
      for (int col = 0; col < colCount + 1; ++col) {
         List<Integer> line = verticalBorders.get(col);

         for (int row = 0; row < rowCount; ++row) {
            int borderId;
            if ((borderId = line.get(row).intValue()) != 0) {
               int x = (Integer) columnEdges.get(col);
               int y = (Integer) rowEdges.get(row);
               this.drawGridLine(false, x, y, 0, (Integer) rowEdges.get(row + 1) - y, borderId, null);
            }
         }
      }

      for (String key : frontObjects.keySet()) {
         AIDrawObj obj;
         // Front objects draw after the grid so they cover cell borders; the z-index 99 watermark
         // is left for renderPage, which draws it after every table on the page.
         if ((obj = frontObjects.get(key)).getType() == 9) {
            AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(obj.style);
            if (obj.getName().equals("AI_WATERMARK1") && objectStyle.imageZIndex.equals("99")) {
               this.hasWatermark = true;
               continue;
            }
         }

         if (AIScriptManager.aiProps.getProperties("AILineG2D") != null) {
            this.drawObjectDirect(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj);
            continue;
         }

         this.drawObjectWithTemplate(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj, null);
      }
   }

   /**
    * Used in split mode for a table larger than the page. A CrossTable2 is drawn whole into one
    * PdfTemplate and then cut into page-sized parts, each placed on a new PDF page with a "row -
    * column" label. Any other table is drawn straight onto the current page in layers, without
    * splitting.
    */
   private void renderTableSplit(AITable table) {
      try {
         if (table instanceof CrossTable2) {
            List drawObjects = ((CrossTable2) table).drawObjects;
            List cells = ((CrossTable2) table).cells;
            List columnEdges = ((CrossTable2) table).xBounds;
            List rowEdges = ((CrossTable2) table).yBounds;
            // tableHeight is the last row edge; drawing calls flip template y with it just as
            // pageHeight flips page y.
            this.tableHeight = ((Integer) rowEdges.get(rowEdges.size() - 1)).intValue();
            // The template is one unit larger than the last edge in each direction.
            int templateWidth = (Integer) columnEdges.get(columnEdges.size() - 1) + 1;
            int templateHeight = (Integer) rowEdges.get(rowEdges.size() - 1) + 1;
            // A part may be at most the page width less 20 and the page height less 40 points;
            // parts are placed 10 points from the left and 25 from the bottom, and the label sits
            // at y 10.
            int maxWidth = (int) this.document.getPageSize().getWidth() - 20;
            int maxHeight = (int) this.document.getPageSize().getHeight() - 40;
            List<Integer> columnBreaks = new ArrayList<>();
            List<Integer> rowBreaks = new ArrayList<>();
            columnBreaks.add((Integer) columnEdges.get(0));
            rowBreaks.add((Integer) rowEdges.get(0));

            // split positions so that each part fits on one page
            for (int i = 0; i < columnEdges.size(); ++i) {
               int x = (Integer) columnEdges.get(i);
               // A break is set at the previous edge whenever this edge lies more than maxWidth
               // past the last break, and the final edge always closes the list. E.g. edges 0,
               // 100, 250, 400, 600 with maxWidth 300 give breaks 0, 250, 400, 600. Only one break
               // is added per edge, so a single column wider than maxWidth still forms one
               // oversized part.
               if (x - columnBreaks.get(columnBreaks.size() - 1).intValue() > maxWidth) {
                  columnBreaks.add((Integer) columnEdges.get(i - 1));
               }

               if (i == columnEdges.size() - 1) {
                  columnBreaks.add((Integer) columnEdges.get(i));
               }
            }

            for (int i = 0; i < rowEdges.size(); ++i) {
               int y = (Integer) rowEdges.get(i);
               // Rows are broken the same way against maxHeight.
               if (y - rowBreaks.get(rowBreaks.size() - 1).intValue() > maxHeight) {
                  rowBreaks.add((Integer) rowEdges.get(i - 1));
               }

               if (i == rowEdges.size() - 1) {
                  rowBreaks.add((Integer) rowEdges.get(i));
               }
            }

            // Everything is drawn once into this template; each part below reuses it through
            // addTemplate instead of drawing the table again.
            PdfTemplate template = this.contentByte.createTemplate(templateWidth, templateHeight);
            ListIterator iterator = drawObjects.listIterator();

            while (iterator.hasNext()) {
               AIDrawObj obj;
               // Type 9 objects go in first, so cell fills, cell contents, borders and then the
               // other objects are drawn over them.
               if ((obj = (AIDrawObj) iterator.next()).getType() == 9) {
                  this.drawObjectWithTemplate(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj, template);
               }
            }

            int colCount = columnEdges.size() - 1;
            int rowCount = rowEdges.size() - 1;

            for (int row = 0; row < rowCount; ++row) {
               List rowCells = (List) cells.get(row);

               for (int col = 0; col < colCount; ++col) {
                  AICellObj cell;
                  if ((cell = (AICellObj) rowCells.get(col)) != null) {
                     int x = (Integer) columnEdges.get(col);
                     int y = (Integer) rowEdges.get(row);
                     this.drawCellFill(x, y, (Integer) columnEdges.get(col + cell.getColSpan()) - x, (Integer) rowEdges.get(row + cell.getRowSpan()) - y, cell, template);
                  }
               }
            }

            List<List<Integer>> horizontalBorders = new ArrayList<>();

            for (int row = 0; row < rowCount + 1; ++row) {
               List<Integer> line = new ArrayList<>();

               for (int col = 0; col < colCount + 1; ++col) {
                  line.add(Integer.valueOf(0));
               }

               horizontalBorders.add(line);
            }

            List<List<Integer>> verticalBorders = new ArrayList<>();

            for (int col = 0; col < colCount + 1; ++col) {
               List<Integer> line = new ArrayList<>();

               for (int row = 0; row < rowCount + 1; ++row) {
                  line.add(Integer.valueOf(0));
               }

               verticalBorders.add(line);
            }

            for (int row = 0; row < rowCount; ++row) {
               List rowCells = (List) cells.get(row);

               for (int col = 0; col < colCount; ++col) {
                  AICellObj cell;
                  if ((cell = (AICellObj) rowCells.get(col)) != null) {
                     int x = (Integer) columnEdges.get(col);
                     int y = (Integer) rowEdges.get(row);
                     this.drawObjectWithTemplate(x, y, (Integer) columnEdges.get(col + cell.getColSpan()) - x, (Integer) rowEdges.get(row + cell.getRowSpan()) - y, cell, template);
                     this.recordCellBorders(cell, row, col, horizontalBorders, verticalBorders);
                  }
               }
            }

            for (int row = 0; row < rowCount + 1; ++row) {
               List<Integer> line = horizontalBorders.get(row);

               for (int col = 0; col < colCount; ++col) {
                  int borderId;
                  if ((borderId = line.get(col).intValue()) != 0) {
                     int x = (Integer) columnEdges.get(col);
                     this.drawGridLine(true, x, (Integer) rowEdges.get(row), (Integer) columnEdges.get(col + 1) - x, 0, borderId, template);
                  }
               }
            }

            for (int col = 0; col < colCount + 1; ++col) {
               List<Integer> line = verticalBorders.get(col);

               for (int row = 0; row < rowCount; ++row) {
                  int borderId;
                  if ((borderId = line.get(row).intValue()) != 0) {
                     int x = (Integer) columnEdges.get(col);
                     int y = (Integer) rowEdges.get(row);
                     this.drawGridLine(false, x, y, 0, (Integer) rowEdges.get(row + 1) - y, borderId, template);
                  }
               }
            }

            ListIterator iterator1 = drawObjects.listIterator();

            while (iterator1.hasNext()) {
               AIDrawObj obj;
               if ((obj = (AIDrawObj) iterator1.next()).getType() != 9) {
                  this.drawObjectWithTemplate(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj, template);
               }
            }

            // one page per part, numbered "row - column"
            for (int rowPart = 1; rowPart < rowBreaks.size(); ++rowPart) {
               for (int colPart = 0; colPart < columnBreaks.size() - 1; ++colPart) {
                  // rowPart starts at 1 because each part lies between breaks rowPart - 1 and
                  // rowPart; part width and height are the distances between neighbouring breaks.
                  int partHeight = rowBreaks.get(rowPart).intValue() - rowBreaks.get(rowPart - 1).intValue();
                  int partWidth = columnBreaks.get(colPart + 1).intValue() - columnBreaks.get(colPart).intValue();
                  PdfTemplate part = this.contentByte.createTemplate(partWidth, partHeight);
                  // Template y grows upward from the table bottom, so the strip between row breaks
                  // b0 and b1 occupies tableHeight - b1 up to tableHeight - b0, and shifting by
                  // -(tableHeight - b1) puts its lower edge at 0. E.g. tableHeight 1000 and breaks
                  // 0, 700, 1000: the first strip shifts down 300, the second not at all; columns
                  // shift left by their starting break.
                  part.addTemplate(template, -columnBreaks.get(colPart).intValue(), -(this.tableHeight - rowBreaks.get(rowPart).intValue()));
                  this.document.newPage();
                  // The last row of parts is usually shorter; raising it by maxHeight - partHeight
                  // lines its top up with the top of full-height parts at y 25 + maxHeight.
                  if (rowPart == rowBreaks.size() - 1) {
                     this.contentByte.addTemplate(part, 10.0F, 25 + (maxHeight - partHeight));
                  } else {
                     this.contentByte.addTemplate(part, 10.0F, 25.0F);
                  }

                  // The label is the 1-based row part and column part, e.g. the second column of
                  // the first row reads "1 - 2", drawn in 9-point default font near the bottom
                  // centre.
                  String label = String.format("%d - %d", Integer.valueOf(rowPart), Integer.valueOf(colPart + 1));
                  BaseFont font = BaseFont.createFont();
                  this.contentByte.setFontAndSize(font, 9.0F);
                  this.contentByte.beginText();
                  this.contentByte.moveText(this.pageWidth / 2L - 10L, 10.0F);
                  this.contentByte.showText(label);
                  this.contentByte.endText();
               }
            }

            return;
         }

         // For non-cross tables this path draws directly on the page with a null template, in the
         // order: type 9 objects, cell fills, cells, then the other objects.
         List drawObjects = ((AITableGrid) table).drawObjects;
         List cells = ((AITableGrid) table).cells;
         List columnEdges = ((AITableGrid) table).columnEdges;
         List rowEdges = ((AITableGrid) table).rowEdges;
         ListIterator iterator = drawObjects.listIterator();

         while (iterator.hasNext()) {
            AIDrawObj obj;
            if ((obj = (AIDrawObj) iterator.next()).getType() == 9) {
               this.drawObjectWithTemplate(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj, null);
            }
         }

         int colCount = columnEdges.size() - 1;
         int rowCount = rowEdges.size() - 1;

         for (int row = 0; row < rowCount; ++row) {
            List rowCells = (List) cells.get(row);

            for (int col = 0; col < colCount; ++col) {
               AICellObj cell;
               if ((cell = (AICellObj) rowCells.get(col)) != null) {
                  int x = (Integer) columnEdges.get(col);
                  int y = (Integer) rowEdges.get(row);
                  this.drawCellFill(x, y, (Integer) columnEdges.get(col + cell.getColSpan()) - x, (Integer) rowEdges.get(row + cell.getRowSpan()) - y, cell, null);
               }
            }
         }

         for (int row = 0; row < rowCount; ++row) {
            List rowCells = (List) cells.get(row);

            for (int col = 0; col < colCount; ++col) {
               AICellObj cell;
               if ((cell = (AICellObj) rowCells.get(col)) != null) {
                  int x = (Integer) columnEdges.get(col);
                  int y = (Integer) rowEdges.get(row);
                  int width = (Integer) columnEdges.get(col + cell.getColSpan()) - x;
                  int height = (Integer) rowEdges.get(row + cell.getRowSpan()) - y;
                  if (AIScriptManager.aiProps.getProperties("AILineG2D") != null) {
                     this.drawObjectDirect(x, y, width, height, cell);
                  } else {
                     this.drawObjectWithTemplate(x, y, width, height, cell, null);
                  }
               }
            }
         }

         ListIterator iterator1 = drawObjects.listIterator();

         while (iterator1.hasNext()) {
            AIDrawObj obj;
            if ((obj = (AIDrawObj) iterator1.next()).getType() != 9) {
               if (AIScriptManager.aiProps.getProperties("AILineG2D") != null) {
                  this.drawObjectDirect(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj);
                  continue;
               }

               this.drawObjectWithTemplate(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj, null);
            }
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Fills a cell's background when its style is type 0 with a fill colour, where -1 means no
    * fill. The rectangle's y is its lower edge flipped, e.g. pageHeight 842, top 100, height 20
    * gives 722. A visible cell marks contentDrawn even when nothing is filled.
    */
   private void drawCellFill(int left, int top, int width, int height, AICellObj cell, PdfTemplate template) {
      AIObjectStyle objectStyle;
      if (!(objectStyle = this.styleInfo.getObjectStyle(cell.style)).show) {
         return;
      }

      this.contentDrawn = true;
      int type;
      if ((type = objectStyle.type) == 0 && objectStyle.fillColor != -1) {
         if (template == null) {
            this.contentByte.rectangle(left, this.pageHeight - (top + height), width, height);
         } else {
            template.rectangle(left, this.tableHeight - (top + height), width, height);
         }

         this.applyFillAndStroke(template, objectStyle.fillColor, null);
      }
   }

   /**
    * Draws one object or cell with path operations, on the page canvas when template is null and
    * into the template otherwise, flipping y with pageHeight or tableHeight to match. The style's
    * type selects the drawing: 0 cell borders, 1 rectangle, 2 rounded rectangle, 3 ellipse, 4
    * line, 6 chart, 7 barcode; types 5 and 9 load images chosen by the style's binData. Types 0 to
    * 3 then get their text, and types 5 and 9 their borders.
    */
   private void drawObjectWithTemplate(int left, int top, int width, int height, AIObject object, PdfTemplate template) {
      try {
         int style;
         List textLineInfo;
         if (object instanceof AIDrawObj) {
            style = ((AIDrawObj) object).style;
            textLineInfo = ((AIDrawObj) object).getTextLineInfo(this.styleInfo);
         } else {
            style = ((AICellObj) object).style;
            textLineInfo = ((AICellObj) object).getTextLineInfo(this.styleInfo);
         }

         AIObjectStyle objectStyle;
         // A hidden style draws nothing and leaves contentDrawn unchanged.
         if (!(objectStyle = this.styleInfo.getObjectStyle(style)).show) {
            return;
         }

         int bottom = top + height;
         int right = left + width;
         this.contentDrawn = true;
         int type;
         if ((type = objectStyle.type) == 0) {
            // Line cap 2 is the PDF projecting square cap, which extends each line end by half the
            // line width so borders meeting at a corner close without a gap.
            this.contentByte.setLineCap(2);
            if (template != null) {
               template.setLineCap(2);
            }

            AIBorderShape leftShape;
            // Each side is a separate path with its own applyFillAndStroke call, so each side can
            // use its own border shape; shape type 0 means no line on that side.
            if ((leftShape = this.styleInfo.getBorderShape(objectStyle.leftBorder)).type != 0) {
               if (template == null) {
                  this.contentByte.moveTo(left, this.pageHeight - bottom);
                  this.contentByte.lineTo(left, this.pageHeight - top);
               } else {
                  template.moveTo(left, this.tableHeight - bottom);
                  template.lineTo(left, this.tableHeight - top);
               }

               this.applyFillAndStroke(template, -1, leftShape);
            }

            AIBorderShape topShape;
            if ((topShape = this.styleInfo.getBorderShape(objectStyle.topBorder)).type != 0) {
               if (template == null) {
                  this.contentByte.moveTo(left, this.pageHeight - top);
                  this.contentByte.lineTo(right, this.pageHeight - top);
               } else {
                  template.moveTo(left, this.tableHeight - top);
                  template.lineTo(right, this.tableHeight - top);
               }

               this.applyFillAndStroke(template, -1, topShape);
            }

            AIBorderShape rightShape;
            if ((rightShape = this.styleInfo.getBorderShape(objectStyle.rightBorder)).type != 0) {
               if (template == null) {
                  this.contentByte.moveTo(right, this.pageHeight - top);
                  this.contentByte.lineTo(right, this.pageHeight - bottom);
               } else {
                  template.moveTo(right, this.tableHeight - top);
                  template.lineTo(right, this.tableHeight - bottom);
               }

               this.applyFillAndStroke(template, -1, rightShape);
            }

            AIBorderShape bottomShape;
            if ((bottomShape = this.styleInfo.getBorderShape(objectStyle.bottomBorder)).type != 0) {
               if (template == null) {
                  this.contentByte.moveTo(right, this.pageHeight - bottom);
                  this.contentByte.lineTo(left, this.pageHeight - bottom);
               } else {
                  template.moveTo(right, this.tableHeight - bottom);
                  template.lineTo(left, this.tableHeight - bottom);
               }

               this.applyFillAndStroke(template, -1, bottomShape);
            }

            AIBorderShape slashShape;
            // The slash runs from the top-right to the bottom-left corner, and the backslash below
            // from top-left to bottom-right.
            if ((slashShape = this.styleInfo.getBorderShape(objectStyle.slashBorder)).type != 0) {
               if (template == null) {
                  this.contentByte.moveTo(right, this.pageHeight - top);
                  this.contentByte.lineTo(left, this.pageHeight - bottom);
               } else {
                  template.moveTo(right, this.tableHeight - top);
                  template.lineTo(left, this.tableHeight - bottom);
               }

               this.applyFillAndStroke(template, -1, slashShape);
            }

            AIBorderShape backslashShape;
            if ((backslashShape = this.styleInfo.getBorderShape(objectStyle.bslashBorder)).type != 0) {
               if (template == null) {
                  this.contentByte.moveTo(left, this.pageHeight - top);
                  this.contentByte.lineTo(right, this.pageHeight - bottom);
               } else {
                  template.moveTo(left, this.tableHeight - top);
                  template.lineTo(right, this.tableHeight - bottom);
               }

               this.applyFillAndStroke(template, -1, backslashShape);
            }
         } else if (type == 1) {
            AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
            // The shape is drawn when there is a fill colour or a visible border;
            // applyFillAndStroke then fills, strokes or does both.
            if (objectStyle.fillColor != -1 || borderShape.type != 0) {
               if (template == null) {
                  this.contentByte.rectangle(left, this.pageHeight - bottom, width, height);
               } else {
                  template.rectangle(left, this.tableHeight - bottom, width, height);
               }

               this.applyFillAndStroke(template, objectStyle.fillColor, borderShape);
            }
         } else if (type == 2) {
            AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
            if (objectStyle.fillColor != -1 || borderShape.type != 0) {
               // The corner radius is half the arc size when the arc is smaller than both sides,
               // otherwise half the shorter side. E.g. a 100x40 box with arcSize 20 gets radius
               // 10, and with arcSize 60 it gets 20.
               float radius = objectStyle.arcSize < width && objectStyle.arcSize < height ? objectStyle.arcSize / 2.0F
                     : width < height ? width / 2.0F : height / 2.0F;
               if (template == null) {
                  // The path starts just right of the top-left corner and goes clockwise; each
                  // corner is a single curveTo that uses the box corner as its control point.
                  this.contentByte.moveTo(left + radius, this.pageHeight - top);
                  this.contentByte.lineTo(right - radius, this.pageHeight - top);
                  this.contentByte.curveTo(right, this.pageHeight - top, right, this.pageHeight - top - radius);
                  this.contentByte.lineTo(right, this.pageHeight - bottom + radius);
                  this.contentByte.curveTo(right, this.pageHeight - bottom, right - radius, this.pageHeight - bottom);
                  this.contentByte.lineTo(left + radius, this.pageHeight - bottom);
                  this.contentByte.curveTo(left, this.pageHeight - bottom, left, this.pageHeight - bottom + radius);
                  this.contentByte.lineTo(left, this.pageHeight - top - radius);
                  this.contentByte.curveTo(left, this.pageHeight - top, left + radius, this.pageHeight - top);
               } else {
                  template.moveTo(left + radius, this.tableHeight - top);
                  template.lineTo(right - radius, this.tableHeight - top);
                  template.curveTo(right, this.tableHeight - top, right, this.tableHeight - top - radius);
                  template.lineTo(right, this.tableHeight - bottom + radius);
                  template.curveTo(right, this.tableHeight - bottom, right - radius, this.tableHeight - bottom);
                  template.lineTo(left + radius, this.tableHeight - bottom);
                  template.curveTo(left, this.tableHeight - bottom, left, this.tableHeight - bottom + radius);
                  template.lineTo(left, this.tableHeight - top - radius);
                  template.curveTo(left, this.tableHeight - top, left + radius, this.tableHeight - top);
               }

               this.applyFillAndStroke(template, objectStyle.fillColor, borderShape);
            }
         } else if (type == 3) {
            AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
            if (objectStyle.fillColor != -1 || borderShape.type != 0) {
               if (template == null) {
                  // ellipse takes two opposite corners of the bounding box, here top-left and
                  // bottom-right after flipping.
                  this.contentByte.ellipse(left, this.pageHeight - top, right, this.pageHeight - bottom);
               } else {
                  template.ellipse(left, this.tableHeight - top, right, this.tableHeight - bottom);
               }

               this.applyFillAndStroke(template, objectStyle.fillColor, borderShape);
            }
         } else if (type == 4) {
            AIBorderShape borderShape;
            if ((borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape)).type != 0) {
               // A line goes from top-left to bottom-right, or from bottom-left to top-right when
               // the style is flipped.
               if (objectStyle.flip) {
                  if (template == null) {
                     this.contentByte.moveTo(left, this.pageHeight - bottom);
                     this.contentByte.lineTo(right, this.pageHeight - top);
                  } else {
                     template.moveTo(left, this.tableHeight - bottom);
                     template.lineTo(right, this.tableHeight - top);
                  }
               } else if (template == null) {
                  this.contentByte.moveTo(left, this.pageHeight - top);
                  this.contentByte.lineTo(right, this.pageHeight - bottom);
               } else {
                  template.moveTo(left, this.tableHeight - top);
                  template.lineTo(right, this.tableHeight - bottom);
               }

               this.applyFillAndStroke(template, -1, borderShape);
            }
         } else if (type != 5 && type != 9) {
            if (type == 6) {
               // With a report file loaded, the chart is not generated again: the object's value
               // holds the image as Base64 text, which is decoded and placed directly.
               if (this.scriptManager.reportFile != null) {
                  Image instance;
                  try {
                     instance = Image.getInstance(Base64.decode(((String) ((AIDrawObj) object).value).getBytes("UTF-8")));
                  } catch (Exception ex) {
                     this.logError("#1120 " + ex);
                     return;
                  }

                  try {
                     if (template == null) {
                        this.contentByte.addImage(instance, width, 0.0F, 0.0F, height, left, this.pageHeight - bottom);
                        return;
                     }

                     template.addImage(instance, width, 0.0F, 0.0F, height, left, this.tableHeight - bottom);
                     return;
                  } catch (DocumentException ex) {
                     this.logError("#1135 " + ex);
                     return;
                  }
               }

               AIBinData binData = this.styleInfo.getBinData(objectStyle.binData);
               String text = object.getText();
               if (binData == null) {
                  return;
               }

               String chartEngine;
               // Bin data type 2 or 6 selects JFreeChartImage, 7 selects ChartDirectorImage and
               // any other type GenericChartImage; each renders to a file whose path
               // render("PATH") returns and Image.getInstance then loads.
               if (binData.type != 2 && binData.type != 6) {
                  if (binData.type == 7) {
                     chartEngine = "ChartDirector";
                  } else {
                     chartEngine = "AIChart";
                  }
               } else {
                  chartEngine = "JFreeChart";
               }

               String imagePath;
               if (chartEngine.indexOf("JFreeChart") != -1) {
                  JFreeChartImage generator = new JFreeChartImage(left, top, width, height, text, binData.data, this.request, objectStyle, this.styleInfo, ((AIDrawObj) object).getName());

                  try {
                     imagePath = generator.render("PATH");
                  } catch (Exception ex) {
                     this.logError("#1110 " + ex);
                     return;
                  }
               } else if (chartEngine.indexOf("ChartDirector") != -1) {
                  ChartDirectorImage generator = new ChartDirectorImage(left, top, width, height, text, binData.data, this.request, objectStyle, this.styleInfo, ((AIDrawObj) object).getName());

                  try {
                     imagePath = generator.render("PATH");
                  } catch (Exception ex) {
                     this.logError("#9993 " + ex);
                     return;
                  }
               } else {
                  GenericChartImage generator = new GenericChartImage(left, top, width, height, text, binData.data, this.request, objectStyle, this.styleInfo, ((AIDrawObj) object).getName());

                  try {
                     imagePath = generator.render("PATH");
                  } catch (Exception ex) {
                     this.logError("#9993 " + ex);
                     return;
                  }
               }

               Image instance;
               try {
                  instance = Image.getInstance(imagePath);
               } catch (Exception ex) {
                  this.logError("#1120 " + ex);
                  return;
               }

               try {
                  if (template == null) {
                     this.contentByte.addImage(instance, width, 0.0F, 0.0F, height, left, this.pageHeight - bottom);
                  } else {
                     template.addImage(instance, width, 0.0F, 0.0F, height, left, this.tableHeight - bottom);
                  }
               } catch (DocumentException ex) {
                  this.logError("#1135 " + ex);
                  return;
               }
            } else if (type == 7) {
               AIBinData binData = this.styleInfo.getBinData(objectStyle.binData);
               String text;
               // A barcode with empty text draws nothing, and the method returns before the text
               // and border steps.
               if ((text = object.getText()).equals("")) {
                  return;
               }

               if (binData == null || binData.equals("")) {
                  return;
               }

               if (this.scriptManager.reportFile != null) {
                  Image instance;
                  try {
                     instance = Image.getInstance(Base64.decode(((String) ((AIDrawObj) object).value).getBytes("UTF-8")));
                  } catch (BadElementException ex) {
                     this.logError("#1120 " + ex);
                     return;
                  } catch (Exception ex) {
                     this.logError("#1130 " + ex);
                     return;
                  }

                  try {
                     if (template == null) {
                        this.contentByte.addImage(instance, width, 0.0F, 0.0F, height, left, this.pageHeight - bottom);
                        return;
                     }

                     template.addImage(instance, width, 0.0F, 0.0F, height, left, this.tableHeight - bottom);
                     return;
                  } catch (DocumentException ex) {
                     this.logError("#1135 " + ex);
                     return;
                  }
               }

               // Without a report file, BarcodeImageBuilder renders the text with the bin data
               // settings to an image file, which is then loaded and stretched to the box.
               BarcodeImageBuilder generator = new BarcodeImageBuilder(left, top, width, height, text, binData.data, this.request);
               String imagePath;
               try {
                  imagePath = generator.render("PATH");
               } catch (Exception ex) {
                  this.logError("#1140-1 " + ex);
                  return;
               }

               Image instance;
               try {
                  instance = Image.getInstance(imagePath);
               } catch (BadElementException ex) {
                  this.logError("#1145 " + ex);
                  return;
               } catch (MalformedURLException ex) {
                  this.logError("#1150 " + ex);
                  return;
               } catch (IOException ex) {
                  this.logError("#1155 " + ex);
                  return;
               }

               try {
                  if (template == null) {
                     this.contentByte.addImage(instance, width, 0.0F, 0.0F, height, left, this.pageHeight - bottom);
                  } else {
                     template.addImage(instance, width, 0.0F, 0.0F, height, left, this.tableHeight - bottom);
                  }
               } catch (DocumentException ex) {
                  this.logError("#1160 " + ex);
                  return;
               }
            }
         } else if (objectStyle.binData.equals("url")) {
            // For binData "url" the object's text is the image address; empty text draws nothing.
            if (object.getText().equals("")) {
               return;
            }

            StringBuilder relativePath = new StringBuilder();
            String decoded;
            String imageUrl;
            if ((decoded = URLDecoder.decode(object.getText())).startsWith("file://")) {
               // local files are served through the flash call tag with an encrypted name
               StringBuilder callUrl = new StringBuilder();
               callUrl.append(this.request.getURL());
               callUrl.append(AIScriptManager.aiURL.getFlashCallTag());
               if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
                  callUrl.append("&nameTag=");
               } else {
                  callUrl.append("?nameTag=");
               }

               callUrl.append(AICipherAES128.encrypt(decoded.substring(7)));
               imageUrl = callUrl.toString();
            } else {
               String source;
               // The style's imageSource, when set, overrides the object's text as the image
               // address.
               if (objectStyle.imageSource.equals("")) {
                  source = object.getText();
               } else {
                  source = objectStyle.imageSource;
               }

               // Unless imageAbsoluteURL is configured or the style marks the address absolute, it
               // is rebased onto this request's URL: the address is split on "/" and pieces from
               // index 1 on are kept, or from index 3 when "http" appears, which drops scheme,
               // empty piece and server name. E.g. "/img/a.png" keeps "/img/a.png".
               if (AIScriptManager.aiProps.getProperties("imageAbsoluteURL") == null) {
                  if (!objectStyle.absoluteURL) {
                     String[] parts = source.split("/");
                     int start = 1;
                     if (source.toLowerCase().indexOf("http") != -1) {
                        start = 3;
                     }

                     for (int n = start; n < parts.length; ++n) {
                        relativePath.append("/");
                        relativePath.append(parts[n]);
                     }

                     imageUrl = this.request.getURL() + relativePath.toString();
                  } else {
                     imageUrl = source;
                  }
               } else {
                  imageUrl = source;
               }
            }

            String domainName = AIScriptManager.aiProps.getProperties("domainName");
            String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");
            // When both domainName and ipAddress are configured, every occurrence of the domain
            // text in the URL is replaced by the address text.
            if (domainName != null && ipAddress != null) {
               imageUrl = imageUrl.replace(domainName, ipAddress);
            }

            Image image = null;
            // With urlImageToLocalFileImage set and a rebased path, the image is read from the web
            // application's resources instead of over HTTP, searched by the last path piece only;
            // this path does not use the cache. If no resource matches, image stays null and is
            // reported below.
            if (AIScriptManager.aiProps.getProperties("urlImageToLocalFileImage") != null && relativePath.length() != 0) {
               String[] parts = relativePath.toString().split("/");
               ServletContext servletContext = this.request.getPageContext().getServletContext();
               InputStream stream = this.findResourceStream("/", parts[parts.length - 1], servletContext);
               if (stream != null) {
                  try {
                     image = Image.getInstance(AIFunction.readStreamAll(stream));
                  } catch (Exception ex) {
                     this.logError("#1015-1 " + relativePath + " " + ex);
                  } finally {
                     stream.close();
                  }
               }
            } else if ((image = this.imageCache.get(imageUrl)) == null) {
               // Reached only when the cache holds no image for this exact URL string.
               try {
                  HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                  connection.setRequestMethod("GET");
                  // Cookies of the current request with non-empty values are forwarded as
                  // "name=value; " pairs, but only when the image host matches the request's
                  // server name, ignoring case.
                  if (this.request.getRequest().getCookies() != null && connection.getURL().getHost().equalsIgnoreCase(this.request.getRequest().getServerName())) {
                     Iterator iterator = Arrays.asList(this.request.getRequest().getCookies()).iterator();
                     StringBuilder cookies = new StringBuilder();

                     while (iterator.hasNext()) {
                        Cookie cookie;
                        if (!(cookie = (Cookie) iterator.next()).getValue().equals("")) {
                           cookies.append(cookie.getName());
                           cookies.append("=");
                           cookies.append(cookie.getValue());
                           cookies.append("; ");
                        }
                     }

                     connection.setRequestProperty("Cookie", cookies.toString());
                  }

                  // Any status other than 200 logs and returns, so nothing is drawn for this
                  // object.
                  if (connection.getResponseCode() != 200) {
                     this.logError("#1014 url image get failed....");
                     return;
                  }

                  image = Image.getInstance(AIFunction.readStreamAll(connection.getInputStream()));
                  // The cache is emptied completely once it holds more than 20 images, before the
                  // new one is added, so it never exceeds 21 entries; e.g. a 22nd distinct URL
                  // leaves the cache holding only that one.
                  if (this.imageCache.size() > 20) {
                     this.imageCache.clear();
                  }

                  this.imageCache.put(imageUrl, image);
               } catch (Exception ex) {
                  this.logError("#1015-1 " + imageUrl + " " + ex);
                  return;
               }
            }

            if (image == null) {
               this.logError("#1040-3 img is null");
               return;
            }

            // Without imgConstRate the image is stretched to the full box.
            int drawWidth = width;
            int drawHeight = height;
            // With a constant ratio the image keeps its aspect: its pixel size is read as 96 dpi
            // and converted to points, scaled by computeImageScale, then placed inside the box by
            // the alignment code. E.g. a 400x200 pixel image is 300x150 points; in a 150x150 box
            // the scale is 0.5, giving 150x75.
            if (objectStyle.imgConstRate) {
               double naturalWidth = image.getWidth() * 72.0 / 96.0;
               double naturalHeight = image.getHeight() * 72.0 / 96.0;
               double scale = computeImageScale((AIDrawObj) object, image);
               drawWidth = (int) (naturalWidth * scale);
               drawHeight = (int) (naturalHeight * scale);
               String align = imageAlignCode(objectStyle.imgAlign);
               // The code has the form "h,v": character 0 is the horizontal and character 2 the
               // vertical alignment.
               int horizontal = Integer.parseInt(align.substring(0, 1));
               int vertical = Integer.parseInt(align.substring(2));
               left = alignHorizontal(horizontal, left, width, drawWidth);
               bottom = alignVertical(vertical, bottom, height, drawHeight);
            }

            try {
               if (template == null) {
                  this.contentByte.addImage(image, drawWidth, 0.0F, 0.0F, drawHeight, left, this.pageHeight - bottom);
               } else {
                  template.addImage(image, drawWidth, 0.0F, 0.0F, drawHeight, left, this.tableHeight - bottom);
               }
            } catch (DocumentException ex) {
               this.logError("#1040-4 " + ex);
               return;
            } catch (Exception ex) {
               this.logError("#1042 " + ex);
               return;
            }
         } else if (objectStyle.binData.equals("stream")) {
            // For binData "stream" the object's text holds the image as Base64; CRLF pairs are
            // removed before decoding.
            String text = object.getText();
            byte[] bytes;
            try {
               bytes = Base64.decode(text.replaceAll("\r\n", "").getBytes());
            } catch (Exception ex) {
               this.logError("#1045 " + ex);
               return;
            }

            Image instance;
            try {
               instance = Image.getInstance(bytes);
            } catch (BadElementException ex) {
               this.logError("#1050 " + ex);
               return;
            } catch (MalformedURLException ex) {
               this.logError("#1055 " + ex);
               return;
            } catch (IOException ex) {
               this.logError("#1060 " + ex);
               return;
            }

            int drawWidth = width;
            int drawHeight = height;
            if (objectStyle.imgConstRate) {
               double naturalWidth = instance.getWidth() * 72.0 / 96.0;
               double naturalHeight = instance.getHeight() * 72.0 / 96.0;
               double scale = computeImageScale((AIDrawObj) object, instance);
               drawWidth = (int) (naturalWidth * scale);
               drawHeight = (int) (naturalHeight * scale);
               String align = imageAlignCode(objectStyle.imgAlign);
               int horizontal = Integer.parseInt(align.substring(0, 1));
               int vertical = Integer.parseInt(align.substring(2));
               left = alignHorizontal(horizontal, left, width, drawWidth);
               bottom = alignVertical(vertical, bottom, height, drawHeight);
            }

            try {
               if (template == null) {
                  this.contentByte.addImage(instance, drawWidth, 0.0F, 0.0F, drawHeight, left, this.pageHeight - bottom);
               } else {
                  template.addImage(instance, drawWidth, 0.0F, 0.0F, drawHeight, left, this.tableHeight - bottom);
               }
            } catch (DocumentException ex) {
               this.logError("#1065 " + ex);
               return;
            }
         } else if (objectStyle.binData.equals("file")) {
            object.getText();
         } else {
            AIBinData binData;
            // Any other binData value names an entry in the style's bin data table; a null lookup
            // draws nothing.
            if ((binData = this.styleInfo.getBinData(objectStyle.binData)) == null) {
               return;
            }

            byte[] bytes;
            try {
               bytes = Base64.decode(binData.data.replaceAll("\r\n", "").getBytes());
            } catch (Exception ex) {
               this.logError("#1070 " + ex);
               return;
            }

            Image instance;
            try {
               instance = Image.getInstance(bytes);
            } catch (BadElementException ex) {
               this.logError("#1075 " + ex);
               return;
            } catch (MalformedURLException ex) {
               this.logError("#1080 " + ex);
               return;
            } catch (IOException ex) {
               this.logError("#1085 " + ex);
               return;
            }

            int drawWidth = width;
            int drawHeight = height;
            if (objectStyle.imgConstRate) {
               double naturalWidth = instance.getWidth() * 72.0 / 96.0;
               double naturalHeight = instance.getHeight() * 72.0 / 96.0;
               double scale = computeImageScale((AIDrawObj) object, instance);
               drawWidth = (int) (naturalWidth * scale);
               drawHeight = (int) (naturalHeight * scale);
               String align = imageAlignCode(objectStyle.imgAlign);
               int horizontal = Integer.parseInt(align.substring(0, 1));
               int vertical = Integer.parseInt(align.substring(2));
               left = alignHorizontal(horizontal, left, width, drawWidth);
               bottom = alignVertical(vertical, bottom, height, drawHeight);
            }

            try {
               if (template == null) {
                  this.contentByte.addImage(instance, drawWidth, 0.0F, 0.0F, drawHeight, left, this.pageHeight - bottom);
               } else {
                  template.addImage(instance, drawWidth, 0.0F, 0.0F, drawHeight, left, this.tableHeight - bottom);
               }
            } catch (DocumentException ex) {
               this.logError("#1090 " + ex);
               return;
            }
         }

         // Text is drawn only for types 0 to 3; the corners passed are top-left and bottom-right
         // in PDF coordinates, flipped with the same base as the shape.
         if (type < 4 && textLineInfo != null && !textLineInfo.isEmpty()) {
            if (template == null) {
               this.writeTextLines(objectStyle, textLineInfo, new Point(left, (int) this.pageHeight - top), new Point(right, (int) this.pageHeight - bottom), template);
            } else {
               this.writeTextLines(objectStyle, textLineInfo, new Point(left, (int) this.tableHeight - top), new Point(right, (int) this.tableHeight - bottom), template);
            }
         }

         // Images of type 5 or 9 get their borders drawn afterwards, on top of the image, whenever
         // the style names a frame or any side border.
         if ((type == 5 || type == 9) && (objectStyle.borderShape != 0 || objectStyle.leftBorder != 0 || objectStyle.topBorder != 0 || objectStyle.rightBorder != 0 || objectStyle.bottomBorder != 0)) {
            this.expandBordersToTemplate((AIDrawObj) object, template);
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Turns an image object's borders into Graphics2D shapes. A frame border becomes one rectangle
    * with the object's own style and ends the method, so side borders are then not drawn;
    * otherwise each side border becomes a zero-width or zero-height line. Each side line gets a
    * copy of the style whose borderShape is that side's border id, added to styleInfo through
    * addObjectStyle every time.
    */
   private void expandBorders(AIDrawObj obj) {
      AIObjectStyle objectStyle;
      if ((objectStyle = this.styleInfo.getObjectStyle(obj.style)).borderShape != 0) {
         AIDrawObj shape = new AIDrawObj();
         shape.type = 1;
         shape.left = obj.left;
         shape.top = obj.top;
         shape.width = obj.width;
         shape.height = obj.height;
         shape.style = obj.style;
         this.drawShapeObject(shape);
         return;
      }

      if (objectStyle.leftBorder != 0) {
         AIDrawObj line = new AIDrawObj();
         line.type = 4;
         line.left = obj.left;
         line.top = obj.top;
         line.width = 0;
         line.height = obj.height;
         AIObjectStyle lineStyle = new AIObjectStyle(objectStyle);
         lineStyle.borderShape = objectStyle.leftBorder;
         line.style = this.styleInfo.addObjectStyle(lineStyle);
         this.drawShapeObject(line);
      }

      if (objectStyle.rightBorder != 0) {
         AIDrawObj line = new AIDrawObj();
         line.type = 4;
         line.left = obj.left + obj.width;
         line.top = obj.top;
         line.width = 0;
         line.height = obj.height;
         AIObjectStyle lineStyle = new AIObjectStyle(objectStyle);
         lineStyle.borderShape = objectStyle.rightBorder;
         line.style = this.styleInfo.addObjectStyle(lineStyle);
         this.drawShapeObject(line);
      }

      if (objectStyle.topBorder != 0) {
         AIDrawObj line = new AIDrawObj();
         line.type = 4;
         line.left = obj.left;
         line.top = obj.top;
         line.width = obj.width;
         line.height = 0;
         AIObjectStyle lineStyle = new AIObjectStyle(objectStyle);
         lineStyle.borderShape = objectStyle.topBorder;
         line.style = this.styleInfo.addObjectStyle(lineStyle);
         this.drawShapeObject(line);
      }

      if (objectStyle.bottomBorder != 0) {
         AIDrawObj line = new AIDrawObj();
         line.type = 4;
         line.left = obj.left;
         line.top = obj.top + obj.height;
         line.width = obj.width;
         line.height = 0;
         AIObjectStyle lineStyle = new AIObjectStyle(objectStyle);
         lineStyle.borderShape = objectStyle.bottomBorder;
         line.style = this.styleInfo.addObjectStyle(lineStyle);
         this.drawShapeObject(line);
      }
   }

   /**
    * Same expansion as expandBorders, but drawn with path operations onto the given template, or
    * onto the page canvas when it is null.
    */
   private void expandBordersToTemplate(AIDrawObj obj, PdfTemplate template) {
      AIObjectStyle objectStyle;
      if ((objectStyle = this.styleInfo.getObjectStyle(obj.style)).borderShape != 0) {
         AIDrawObj shape = new AIDrawObj();
         shape.type = 1;
         shape.left = obj.left;
         shape.top = obj.top;
         shape.width = obj.width;
         shape.height = obj.height;
         shape.style = obj.style;
         this.drawShapeObjectToTemplate(shape, template);
         return;
      }

      if (objectStyle.leftBorder != 0) {
         AIDrawObj line = new AIDrawObj();
         line.type = 4;
         line.left = obj.left;
         line.top = obj.top;
         line.width = 0;
         line.height = obj.height;
         AIObjectStyle lineStyle = new AIObjectStyle(objectStyle);
         lineStyle.borderShape = objectStyle.leftBorder;
         line.style = this.styleInfo.addObjectStyle(lineStyle);
         this.drawShapeObjectToTemplate(line, template);
      }

      if (objectStyle.rightBorder != 0) {
         AIDrawObj line = new AIDrawObj();
         line.type = 4;
         line.left = obj.left + obj.width;
         line.top = obj.top;
         line.width = 0;
         line.height = obj.height;
         AIObjectStyle lineStyle = new AIObjectStyle(objectStyle);
         lineStyle.borderShape = objectStyle.rightBorder;
         line.style = this.styleInfo.addObjectStyle(lineStyle);
         this.drawShapeObjectToTemplate(line, template);
      }

      if (objectStyle.topBorder != 0) {
         AIDrawObj line = new AIDrawObj();
         line.type = 4;
         line.left = obj.left;
         line.top = obj.top;
         line.width = obj.width;
         line.height = 0;
         AIObjectStyle lineStyle = new AIObjectStyle(objectStyle);
         lineStyle.borderShape = objectStyle.topBorder;
         line.style = this.styleInfo.addObjectStyle(lineStyle);
         this.drawShapeObjectToTemplate(line, template);
      }

      if (objectStyle.bottomBorder != 0) {
         AIDrawObj line = new AIDrawObj();
         line.type = 4;
         line.left = obj.left;
         line.top = obj.top + obj.height;
         line.width = obj.width;
         line.height = 0;
         AIObjectStyle lineStyle = new AIObjectStyle(objectStyle);
         lineStyle.borderShape = objectStyle.bottomBorder;
         line.style = this.styleInfo.addObjectStyle(lineStyle);
         this.drawShapeObjectToTemplate(line, template);
      }
   }

   /**
    * Draws a rectangle (type 1) or line (type 4) with Graphics2D on a page-sized template added at
    * the origin. Graphics2D on a PdfTemplate uses a top-left origin with y downward, so report
    * coordinates go in without flipping. Other types draw nothing.
    */
   private void drawShapeObject(AIDrawObj obj) {
      AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(obj.style);
      int left = obj.left;
      int top = obj.top;
      int width = obj.width;
      int height = obj.height;
      if (obj.type == 1) {
         Rectangle pageSize = this.document.getPageSize();
         PdfTemplate template = this.contentByte.createTemplate(pageSize.getWidth(), pageSize.getHeight());
         Graphics2D graphics = template.createGraphics(pageSize.getWidth(), pageSize.getHeight(), this.fontMapper);
         AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
         if (objectStyle.fillColor != -1) {
            graphics.setPaint(new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor)));
            graphics.fill(new Rectangle2D.Double(left, top, width, height));
         }

         if (borderShape.type != 0) {
            applyStroke(graphics, borderShape);
            graphics.draw(new Rectangle2D.Double(left, top, width, height));
         }

         this.contentByte.addTemplate(template, 0.0F, 0.0F);
         graphics.dispose();
         return;
      }

      if (obj.type == 4) {
         Rectangle pageSize = this.document.getPageSize();
         PdfTemplate template = this.contentByte.createTemplate(pageSize.getWidth(), pageSize.getHeight());
         Graphics2D graphics = template.createGraphics(pageSize.getWidth(), pageSize.getHeight(), this.fontMapper);
         AIBorderShape borderShape;
         if ((borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape)).type != 0) {
            applyStroke(graphics, borderShape);
            graphics.draw(new Line2D.Double(left, top, left + width, top + height));
         }

         this.contentByte.addTemplate(template, 0.0F, 0.0F);
         graphics.dispose();
      }
   }

   /**
    * Path-operation version of drawShapeObject: a type 1 rectangle is filled and/or stroked, and a
    * type 4 line goes from (left, top) to (left + width, top + height), so zero width gives a
    * vertical line and zero height a horizontal one.
    */
   private void drawShapeObjectToTemplate(AIDrawObj obj, PdfTemplate template) {
      AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(obj.style);
      int left = obj.left;
      int top = obj.top;
      int height = obj.height;
      int width = obj.width;
      int bottom = top + height;
      int right = left + width;
      if (obj.type == 1) {
         AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
         if (objectStyle.fillColor != -1 || borderShape.type != 0) {
            if (template == null) {
               this.contentByte.rectangle(left, this.pageHeight - bottom, width, height);
            } else {
               template.rectangle(left, this.tableHeight - bottom, width, height);
            }

            this.applyFillAndStroke(template, objectStyle.fillColor, borderShape);
         }

         return;
      }

      AIBorderShape borderShape;
      if (obj.type == 4 && (borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape)).type != 0) {
         if (template == null) {
            this.contentByte.moveTo(left, this.pageHeight - top);
            this.contentByte.lineTo(right, this.pageHeight - bottom);
         } else {
            template.moveTo(left, this.tableHeight - top);
            template.lineTo(right, this.tableHeight - bottom);
         }

         this.applyFillAndStroke(template, -1, borderShape);
      }
   }

   // scale that fits the image (converted from 96 to 72 dpi) into the object's box
   private static double computeImageScale(AIDrawObj obj, Image image) {
      // Both scales use the object's own width and height fields, and the smaller wins so the
      // whole image fits. E.g. natural 300x150 points in a 150x150 box gives 0.5 and 1.0, so 0.5.
      double naturalWidth = image.getWidth() * 72.0 / 96.0;
      double naturalHeight = image.getHeight() * 72.0 / 96.0;
      double scaleX = obj.width / naturalWidth;
      double scaleY = obj.height / naturalHeight;
      double scale;
      if (scaleX < scaleY) {
         scale = scaleX;
      } else {
         scale = scaleY;
      }

      return scale;
   }

   // maps the image alignment index to "horizontal,vertical"
   private static String imageAlignCode(int align) {
      // Index 0 to 8 is read as horizontal * 3 + vertical, e.g. 5 gives "1,2" (centre, bottom) and
      // 6 gives "2,0" (right, top); 4 and every value outside 0 to 8 give "1,1", the centre.
      String code;
      if (align == 0) {
         code = "0,0";
      } else if (align == 1) {
         code = "0,1";
      } else if (align == 2) {
         code = "0,2";
      } else if (align == 3) {
         code = "1,0";
      } else {
         if (align != 4) {
            if (align == 5) {
               return "1,2";
            }

            if (align == 6) {
               return "2,0";
            }

            if (align == 7) {
               return "2,1";
            }

            if (align == 8) {
               return "2,2";
            }
         }

         code = "1,1";
      }

      return code;
   }

   /**
    * Horizontal alignment 0 keeps the left edge, 1 centres and any other value right-aligns. E.g.
    * box 150 wide and image 100: centring adds 25 and right-aligning 50; integer division drops
    * half units.
    */
   private static int alignHorizontal(int align, int left, int boxWidth, int imageWidth) {
      if (align != 0) {
         if (align == 1) {
            left += (boxWidth - imageWidth) / 2;
         } else {
            left += boxWidth - imageWidth;
         }
      }

      return left;
   }

   /**
    * bottom is in top-down report units. Vertical 0 raises the image's lower edge by the spare
    * height so its top meets the box top, 1 raises it by half, and 2 leaves it on the box bottom.
    * E.g. top 100, box height 150, image 75: bottom 250 becomes 175 for 0 and 213 for 1, since 75
    * / 2 is 37.
    */
   private static int alignVertical(int align, int bottom, int boxHeight, int imageHeight) {
      if (align == 0) {
         bottom -= boxHeight - imageHeight;
      } else if (align == 1) {
         bottom -= (boxHeight - imageHeight) / 2;
      }

      return bottom;
   }

   /**
    * Writes a cell's four border ids into the shared grids: top and bottom edges over each column
    * it spans, left and right edges over each row it spans. An id of 0 writes nothing, so an
    * earlier neighbour's entry stays. E.g. a cell at row 1, column 2 with colSpan 2 and top border
    * 5 sets horizontalBorders[1][2] and [1][3] to 5; its bottom border goes on row edge 1 +
    * rowSpan.
    */
   private void recordCellBorders(AICellObj cell, int row, int col, List<List<Integer>> horizontalBorders, List<List<Integer>> verticalBorders) {
      AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(cell.style);

      for (int side = 0; side < 2; ++side) {
         int borderId = 0;
         int line = 0;
         int position = col;
         int end = col + cell.colSpan;
         if (side == 0) {
            line = row;
            borderId = objectStyle.topBorder;
         } else if (side == 1) {
            line = row + cell.rowSpan;
            borderId = objectStyle.bottomBorder;
         }

         if (borderId != 0) {
            for (; position < end; ++position) {
               horizontalBorders.get(line).set(position, borderId);
            }
         }
      }

      for (int side = 0; side < 2; ++side) {
         int borderId = 0;
         int line = 0;
         int position = row;
         int end = row + cell.rowSpan;
         if (side == 0) {
            line = col;
            borderId = objectStyle.leftBorder;
         } else if (side == 1) {
            line = col + cell.colSpan;
            borderId = objectStyle.rightBorder;
         }

         if (borderId != 0) {
            for (; position < end; ++position) {
               verticalBorders.get(line).set(position, borderId);
            }
         }
      }
   }

   /**
    * Searches the servlet context for a resource whose path ends with fileName: each directory's
    * entries are checked first, then its subdirectories (entries ending in "/") are searched in
    * the order the set returns them. Returns the first match opened as a stream, or null when
    * nothing matches or a path has no listing; the caller closes the stream.
    */
   private InputStream findResourceStream(String path, String fileName, ServletContext context) {
      Set resourcePaths;
      if ((resourcePaths = context.getResourcePaths(path)) == null) {
         return null;
      }

      List<String> directories = new ArrayList<>(resourcePaths.size());

      for (String resource : (Set<String>) resourcePaths) {
         if (resource.endsWith(fileName)) {
            return context.getResourceAsStream(resource);
         }

         if (resource.charAt(resource.length() - 1) == '/') {
            directories.add(resource);
         }
      }

      for (String directory : directories) {
         InputStream stream;
         if ((stream = this.findResourceStream(directory, fileName, context)) != null) {
            return stream;
         }
      }

      return null;
   }

   /**
    * Paints the path just built on the target, the page canvas when template is null, so it must
    * be called right after the path is constructed. Fill colour -1 means no fill and a null or
    * type 0 shape means no stroke. The graphics state is saved and restored around the paint, so
    * colour, width and dash never carry over to the next shape.
    */
   private void applyFillAndStroke(PdfTemplate template, int fillColor, AIBorderShape shape) {
      if (template == null) {
         this.contentByte.saveState();
         if (fillColor != -1) {
            this.contentByte.setColorFill(new Color(AIFunction.getRed(fillColor), AIFunction.getGreen(fillColor), AIFunction.getBlue(fillColor)));
         }

         if (shape != null && shape.type != 0) {
            this.contentByte.setColorStroke(new Color(AIFunction.getRed(shape.lineColor), AIFunction.getGreen(shape.lineColor), AIFunction.getBlue(shape.lineColor)));
            // Widths 1 to 4 are used exactly, while 0 or any other value becomes 0.4. Shape type 8
            // then forces width 2, and types 3, 4 and 5 set dash patterns of 1 on 2 off or 3 on 3
            // off.
            if (shape.width != 0.0) {
               if (shape.width == 1.0) {
                  this.contentByte.setLineWidth(1.0F);
               } else if (shape.width == 2.0) {
                  this.contentByte.setLineWidth(2.0F);
               } else if (shape.width == 3.0) {
                  this.contentByte.setLineWidth(3.0F);
               } else if (shape.width == 4.0) {
                  this.contentByte.setLineWidth(4.0F);
               } else {
                  this.contentByte.setLineWidth(0.4F);
               }
            } else {
               this.contentByte.setLineWidth(0.4F);
            }

            if (shape.type == 8) {
               this.contentByte.setLineWidth(2.0F);
            } else if (shape.type == 3) {
               this.contentByte.setLineDash(new float[]{1.0F, 2.0F}, 0.0F);
            } else if (shape.type == 4) {
               this.contentByte.setLineDash(new float[]{3.0F, 3.0F}, 0.0F);
            } else if (shape.type == 5) {
               this.contentByte.setLineDash(new float[]{3.0F, 3.0F}, 0.0F);
            }
         }

         // fillStroke paints fill and outline in one operation when both are present; otherwise
         // fill or stroke alone, or nothing.
         if (fillColor != -1 && shape != null && shape.type != 0) {
            this.contentByte.fillStroke();
         } else if (fillColor != -1) {
            this.contentByte.fill();
         } else if (shape != null && shape.type != 0) {
            this.contentByte.stroke();
         }

         this.contentByte.restoreState();
         return;
      }

      // The template branch applies the same colour, width, dash and paint rules to the
      // PdfTemplate.
      template.saveState();
      if (fillColor != -1) {
         template.setColorFill(new Color(AIFunction.getRed(fillColor), AIFunction.getGreen(fillColor), AIFunction.getBlue(fillColor)));
      }

      if (shape != null && shape.type != 0) {
         template.setColorStroke(new Color(AIFunction.getRed(shape.lineColor), AIFunction.getGreen(shape.lineColor), AIFunction.getBlue(shape.lineColor)));
         if (shape.width != 0.0) {
            if (shape.width == 1.0) {
               template.setLineWidth(1.0F);
            } else if (shape.width == 2.0) {
               template.setLineWidth(2.0F);
            } else if (shape.width == 3.0) {
               template.setLineWidth(3.0F);
            } else if (shape.width == 4.0) {
               template.setLineWidth(4.0F);
            } else {
               template.setLineWidth(0.4F);
            }
         } else {
            template.setLineWidth(0.4F);
         }

         if (shape.type == 8) {
            template.setLineWidth(2.0F);
         } else if (shape.type == 3) {
            template.setLineDash(new float[]{1.0F, 2.0F}, 0.0F);
         } else if (shape.type == 4) {
            template.setLineDash(new float[]{3.0F, 3.0F}, 0.0F);
         } else if (shape.type == 5) {
            template.setLineDash(new float[]{3.0F, 3.0F}, 0.0F);
         }
      }

      if (fillColor != -1 && shape != null && shape.type != 0) {
         template.fillStroke();
      } else if (fillColor != -1) {
         template.fill();
      } else if (shape != null && shape.type != 0) {
         template.stroke();
      }

      template.restoreState();
   }

   /**
    * Graphics2D counterpart of drawObjectWithTemplate, used when the AILineG2D property is set; it
    * always draws on the page. Every shape gets its own page-sized template with top-left origin
    * coordinates, added at the origin, while images still go through addImage with flipped
    * coordinates. Charts read their engine name from serialized bin data, and URL images are
    * always fetched over HTTP through the cache.
    */
   private void drawObjectDirect(int left, int top, int width, int height, AIObject object) {
      int style;
      List textLineInfo;
      if (object instanceof AIDrawObj) {
         style = ((AIDrawObj) object).style;
         textLineInfo = ((AIDrawObj) object).getTextLineInfo(this.styleInfo);
      } else {
         style = ((AICellObj) object).style;
         textLineInfo = ((AICellObj) object).getTextLineInfo(this.styleInfo);
      }

      AIObjectStyle objectStyle;
      if (!(objectStyle = this.styleInfo.getObjectStyle(style)).show) {
         return;
      }

      int bottom = top + height;
      int right = left + width;
      this.contentDrawn = true;
      int type;
      if ((type = objectStyle.type) == 0) {
         Rectangle pageSize = this.document.getPageSize();
         // Each side border is its own Line2D with its own stroke, so sides can differ in colour,
         // width and dash.
         PdfTemplate template = this.contentByte.createTemplate(pageSize.getWidth(), pageSize.getHeight());
         Graphics2D graphics = template.createGraphics(pageSize.getWidth(), pageSize.getHeight(), this.fontMapper);
         AIBorderShape leftShape;
         if ((leftShape = this.styleInfo.getBorderShape(objectStyle.leftBorder)).type != 0) {
            applyStroke(graphics, leftShape);
            graphics.draw(new Line2D.Double(left, bottom, left, top));
         }

         AIBorderShape topShape;
         if ((topShape = this.styleInfo.getBorderShape(objectStyle.topBorder)).type != 0) {
            applyStroke(graphics, topShape);
            graphics.draw(new Line2D.Double(left, top, right, top));
         }

         AIBorderShape rightShape;
         if ((rightShape = this.styleInfo.getBorderShape(objectStyle.rightBorder)).type != 0) {
            applyStroke(graphics, rightShape);
            graphics.draw(new Line2D.Double(right, top, right, bottom));
         }

         AIBorderShape bottomShape;
         if ((bottomShape = this.styleInfo.getBorderShape(objectStyle.bottomBorder)).type != 0) {
            applyStroke(graphics, bottomShape);
            graphics.draw(new Line2D.Double(left, bottom, right, bottom));
         }

         AIBorderShape slashShape;
         if ((slashShape = this.styleInfo.getBorderShape(objectStyle.slashBorder)).type != 0) {
            applyStroke(graphics, slashShape);
            graphics.draw(new Line2D.Double(right, top, left, bottom));
         }

         AIBorderShape backslashShape;
         if ((backslashShape = this.styleInfo.getBorderShape(objectStyle.bslashBorder)).type != 0) {
            applyStroke(graphics, backslashShape);
            graphics.draw(new Line2D.Double(left, top, right, bottom));
         }

         this.contentByte.addTemplate(template, 0.0F, 0.0F);
         graphics.dispose();
      } else if (type == 1) {
         Rectangle pageSize = this.document.getPageSize();
         PdfTemplate template = this.contentByte.createTemplate(pageSize.getWidth(), pageSize.getHeight());
         Graphics2D graphics = template.createGraphics(pageSize.getWidth(), pageSize.getHeight(), this.fontMapper);
         AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
         if (objectStyle.fillColor != -1) {
            graphics.setPaint(new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor)));
            graphics.fill(new Rectangle2D.Double(left, top, width, height));
         }

         if (borderShape.type != 0) {
            applyStroke(graphics, borderShape);
            graphics.draw(new Rectangle2D.Double(left, top, width, height));
         }

         this.contentByte.addTemplate(template, 0.0F, 0.0F);
         graphics.dispose();
      } else if (type == 2) {
         Rectangle pageSize = this.document.getPageSize();
         PdfTemplate template = this.contentByte.createTemplate(pageSize.getWidth(), pageSize.getHeight());
         Graphics2D graphics = template.createGraphics(pageSize.getWidth(), pageSize.getHeight(), this.fontMapper);
         AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
         // The test compares arcSize scaled by 1.3 and rounded with the box, but the arc uses
         // arcSize / 2, which RoundRectangle2D reads as the corner arc's diameter. E.g. arcSize 20
         // gives scaledArc 26, which fits a 100x30 box, so arc is 10; in a 100x25 box it falls
         // back to half the shorter side, 12.5.
         float scaledArc = Math.round(objectStyle.arcSize * 1.3);
         float arc = scaledArc < width && scaledArc < height ? objectStyle.arcSize / 2.0F
               : width < height ? width / 2.0F : height / 2.0F;
         if (objectStyle.fillColor != -1) {
            graphics.setPaint(new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor)));
            graphics.fill(new RoundRectangle2D.Double(left, top, width, height, arc, arc));
         }

         if (borderShape.type != 0) {
            applyStroke(graphics, borderShape);
            graphics.draw(new RoundRectangle2D.Double(left, top, width, height, arc, arc));
         }

         this.contentByte.addTemplate(template, 0.0F, 0.0F);
         graphics.dispose();
      } else if (type == 3) {
         Rectangle pageSize = this.document.getPageSize();
         PdfTemplate template = this.contentByte.createTemplate(pageSize.getWidth(), pageSize.getHeight());
         Graphics2D graphics = template.createGraphics(pageSize.getWidth(), pageSize.getHeight(), this.fontMapper);
         AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
         Ellipse2D.Double ellipse = new Ellipse2D.Double(left, top, width, height);
         if (objectStyle.fillColor != -1) {
            graphics.setPaint(new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor)));
            graphics.fill(ellipse);
         }

         if (borderShape.type != 0) {
            applyStroke(graphics, borderShape);
            graphics.draw(ellipse);
         }

         this.contentByte.addTemplate(template, 0.0F, 0.0F);
         graphics.dispose();
      } else if (type == 4) {
         Rectangle pageSize = this.document.getPageSize();
         PdfTemplate template = this.contentByte.createTemplate(pageSize.getWidth(), pageSize.getHeight());
         Graphics2D graphics = template.createGraphics(pageSize.getWidth(), pageSize.getHeight(), this.fontMapper);
         AIBorderShape borderShape;
         if ((borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape)).type != 0) {
            if (objectStyle.flip) {
               applyStroke(graphics, borderShape);
               graphics.draw(new Line2D.Double(left, bottom, right, top));
            } else {
               applyStroke(graphics, borderShape);
               graphics.draw(new Line2D.Double(left, top, right, bottom));
            }
         }

         this.contentByte.addTemplate(template, 0.0F, 0.0F);
         graphics.dispose();
      } else if (type != 5 && type != 9) {
         if (type == 6) {
            AIBinData binData = this.styleInfo.getBinData(objectStyle.binData);
            String text = object.getText();
            if (binData == null) {
               return;
            }

            ByteArrayInputStream stream;
            try {
               // The bin data is Base64 with newlines removed; the decoded bytes hold a
               // Java-serialized String read back with ObjectInputStream. That string picks
               // JFreeChartImage when it contains the engine name tested below, and ChartFxImage
               // otherwise.
               byte[] bytes = Base64.decode(binData.data.replaceAll("\n", "").getBytes());
               stream = new ByteArrayInputStream(bytes);
            } catch (Exception ex) {
               this.logError("#1095 " + ex);
               return;
            }

            String chartType;
            try {
               chartType = (String) new ObjectInputStream(stream).readObject();
            } catch (IOException ex) {
               this.logError("#1100 " + ex);
               return;
            } catch (ClassNotFoundException ex) {
               this.logError("#1105 " + ex);
               return;
            }

            // Empty text draws nothing; this is checked only after the chart type has been read.
            if (text.equals("")) {
               return;
            }

            String imagePath;
            if (chartType.indexOf("JFreeChart") != -1) {
               JFreeChartImage generator = new JFreeChartImage(left, top, width, height, text, binData.data, this.request, objectStyle);

               try {
                  imagePath = generator.render("PATH");
               } catch (Exception ex) {
                  this.logError("#1110 " + ex);
                  return;
               }
            } else {
               ChartFxImage generator = new ChartFxImage(left, top, width, height, text, binData.data, this.request);

               try {
                  if (false) {
                     throw (MalformedURLException) null;
                  }

                  imagePath = generator.render("PATH");
               } catch (MalformedURLException ex) {
                  this.logError("#1115 " + ex);
                  return;
               }
            }

            Image instance;
            try {
               instance = Image.getInstance(imagePath);
            } catch (BadElementException ex) {
               this.logError("#1120 " + ex);
               return;
            } catch (MalformedURLException ex) {
               this.logError("#1125 " + ex);
               return;
            } catch (IOException ex) {
               this.logError("#1130 " + ex);
               return;
            }

            try {
               this.contentByte.addImage(instance, width, 0.0F, 0.0F, height, left, this.pageHeight - bottom);
            } catch (DocumentException ex) {
               this.logError("#1135 " + ex);
               return;
            }
         } else if (type == 7) {
            AIBinData binData = this.styleInfo.getBinData(objectStyle.binData);
            String text = object.getText();
            if (binData == null || binData.equals("")) {
               return;
            }

            BarcodeImageBuilder generator = new BarcodeImageBuilder(left, top, width, height, text, binData.data, this.request);
            String imagePath;
            try {
               imagePath = generator.render("PATH");
            } catch (Exception ex) {
               this.logError("#1140-2 " + ex);
               return;
            }

            Image instance;
            try {
               instance = Image.getInstance(imagePath);
            } catch (BadElementException ex) {
               this.logError("#1145 " + ex);
               return;
            } catch (MalformedURLException ex) {
               this.logError("#1150 " + ex);
               return;
            } catch (IOException ex) {
               this.logError("#1155 " + ex);
               return;
            }

            try {
               this.contentByte.addImage(instance, width, 0.0F, 0.0F, height, left, this.pageHeight - bottom);
            } catch (DocumentException ex) {
               this.logError("#1160 " + ex);
               return;
            }
         }
      } else if (objectStyle.binData.equals("url")) {
         if (object.getText().equals("")) {
            return;
         }

         String decoded;
         String imageUrl;
         // The URL is built exactly as in drawObjectWithTemplate, without the local-resource
         // lookup.
         if ((decoded = URLDecoder.decode(object.getText())).startsWith("file://")) {
            StringBuilder callUrl = new StringBuilder();
            callUrl.append(this.request.getURL());
            callUrl.append(AIScriptManager.aiURL.getFlashCallTag());
            if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
               callUrl.append("&nameTag=");
            } else {
               callUrl.append("?nameTag=");
            }

            callUrl.append(AICipherAES128.encrypt(decoded.substring(7)));
            imageUrl = callUrl.toString();
         } else {
            String source;
            if (objectStyle.imageSource.equals("")) {
               source = object.getText();
            } else {
               source = objectStyle.imageSource;
            }

            if (AIScriptManager.aiProps.getProperties("imageAbsoluteURL") == null) {
               if (!objectStyle.absoluteURL) {
                  String[] parts = source.split("/");
                  StringBuilder relativePath = new StringBuilder();
                  int start = 1;
                  if (source.toLowerCase().indexOf("http") != -1) {
                     start = 3;
                  }

                  for (int n = start; n < parts.length; ++n) {
                     relativePath.append("/");
                     relativePath.append(parts[n]);
                  }

                  imageUrl = this.request.getURL() + relativePath.toString();
               } else {
                  imageUrl = source;
               }
            } else {
               imageUrl = source;
            }
         }

         Image image;
         if ((image = this.imageCache.get(imageUrl)) == null) {
            try {
               // This request also sets a form content type, disables caching and enables output
               // before the GET; cookie forwarding, the 200 check and the cache follow the same
               // rules as the template path.
               HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
               connection.setRequestMethod("GET");
               connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
               connection.setUseCaches(false);
               connection.setDoOutput(true);
               connection.setDoInput(true);
               if (this.request.getRequest().getCookies() != null && connection.getURL().getHost().equalsIgnoreCase(this.request.getRequest().getServerName())) {
                  Iterator iterator = Arrays.asList(this.request.getRequest().getCookies()).iterator();
                  StringBuilder cookies = new StringBuilder();

                  while (iterator.hasNext()) {
                     Cookie cookie;
                     if (!(cookie = (Cookie) iterator.next()).getValue().equals("")) {
                        cookies.append(cookie.getName());
                        cookies.append("=");
                        cookies.append(cookie.getValue());
                        cookies.append("; ");
                     }
                  }

                  connection.setRequestProperty("Cookie", cookies.toString());
               }

               if (connection.getResponseCode() != 200) {
                  this.logError("#1014 url image get failed....");
                  return;
               }

               image = Image.getInstance(AIFunction.readStreamAll(connection.getInputStream()));
               if (this.imageCache.size() > 20) {
                  this.imageCache.clear();
               }

               this.imageCache.put(imageUrl, image);
            } catch (Exception ex) {
               this.logError("#1015-2 " + ex);
               return;
            }
         }

         int drawWidth = width;
         int drawHeight = height;
         // Same constant-ratio scaling and alignment as drawObjectWithTemplate, written inline
         // instead of through alignHorizontal and alignVertical.
         if (objectStyle.imgConstRate) {
            double naturalWidth = image.getWidth() * 72.0 / 96.0;
            double naturalHeight = image.getHeight() * 72.0 / 96.0;
            double scale = computeImageScale((AIDrawObj) object, image);
            drawWidth = (int) (naturalWidth * scale);
            drawHeight = (int) (naturalHeight * scale);
            String align = imageAlignCode(objectStyle.imgAlign);
            int horizontal = Integer.parseInt(align.substring(0, 1));
            int vertical = Integer.parseInt(align.substring(2));
            if (horizontal != 0) {
               if (horizontal == 1) {
                  left += (width - drawWidth) / 2;
               } else {
                  left += width - drawWidth;
               }
            }

            if (vertical == 0) {
               bottom -= height - drawHeight;
            } else if (vertical == 1) {
               bottom -= (height - drawHeight) / 2;
            }
         }

         if (image == null) {
            this.logError("#1040-1 img is null");
            return;
         }

         try {
            this.contentByte.addImage(image, drawWidth, 0.0F, 0.0F, drawHeight, left, this.pageHeight - bottom);
         } catch (Exception ex) {
            this.logError("#1040-2 " + ex);
            return;
         }
      } else if (objectStyle.binData.equals("stream")) {
         String text = object.getText();
         byte[] bytes;
         try {
            // Stream and named bin data images follow the template path's steps and are always
            // placed on the page canvas.
            bytes = Base64.decode(text.replaceAll("\r\n", "").getBytes());
         } catch (Exception ex) {
            this.logError("#1045 " + ex);
            return;
         }

         Image instance;
         try {
            instance = Image.getInstance(bytes);
         } catch (BadElementException ex) {
            this.logError("#1050 " + ex);
            return;
         } catch (MalformedURLException ex) {
            this.logError("#1055 " + ex);
            return;
         } catch (IOException ex) {
            this.logError("#1060 " + ex);
            return;
         }

         int drawWidth = width;
         int drawHeight = height;
         if (objectStyle.imgConstRate) {
            double naturalWidth = instance.getWidth() * 72.0 / 96.0;
            double naturalHeight = instance.getHeight() * 72.0 / 96.0;
            double scale = computeImageScale((AIDrawObj) object, instance);
            drawWidth = (int) (naturalWidth * scale);
            drawHeight = (int) (naturalHeight * scale);
            String align = imageAlignCode(objectStyle.imgAlign);
            int horizontal = Integer.parseInt(align.substring(0, 1));
            int vertical = Integer.parseInt(align.substring(2));
            if (horizontal != 0) {
               if (horizontal == 1) {
                  left += (width - drawWidth) / 2;
               } else {
                  left += width - drawWidth;
               }
            }

            if (vertical == 0) {
               bottom -= height - drawHeight;
            } else if (vertical == 1) {
               bottom -= (height - drawHeight) / 2;
            }
         }

         try {
            this.contentByte.addImage(instance, drawWidth, 0.0F, 0.0F, drawHeight, left, this.pageHeight - bottom);
         } catch (DocumentException ex) {
            this.logError("#1065 " + ex);
            return;
         }
      } else if (objectStyle.binData.equals("file")) {
         object.getText();
      } else {
         AIBinData binData;
         if ((binData = this.styleInfo.getBinData(objectStyle.binData)) == null) {
            return;
         }

         byte[] bytes;
         try {
            bytes = Base64.decode(binData.data.replaceAll("\r\n", "").getBytes());
         } catch (Exception ex) {
            this.logError("#1070 " + ex);
            return;
         }

         Image instance;
         try {
            instance = Image.getInstance(bytes);
         } catch (BadElementException ex) {
            this.logError("#1075 " + ex);
            return;
         } catch (MalformedURLException ex) {
            this.logError("#1080 " + ex);
            return;
         } catch (IOException ex) {
            this.logError("#1085 " + ex);
            return;
         }

         int drawWidth = width;
         int drawHeight = height;
         if (objectStyle.imgConstRate) {
            double naturalWidth = instance.getWidth() * 72.0 / 96.0;
            double naturalHeight = instance.getHeight() * 72.0 / 96.0;
            double scale = computeImageScale((AIDrawObj) object, instance);
            drawWidth = (int) (naturalWidth * scale);
            drawHeight = (int) (naturalHeight * scale);
            String align = imageAlignCode(objectStyle.imgAlign);
            int horizontal = Integer.parseInt(align.substring(0, 1));
            int vertical = Integer.parseInt(align.substring(2));
            if (horizontal != 0) {
               if (horizontal == 1) {
                  left += (width - drawWidth) / 2;
               } else {
                  left += width - drawWidth;
               }
            }

            if (vertical == 0) {
               bottom -= height - drawHeight;
            } else if (vertical == 1) {
               bottom -= (height - drawHeight) / 2;
            }
         }

         try {
            this.contentByte.addImage(instance, drawWidth, 0.0F, 0.0F, drawHeight, left, this.pageHeight - bottom);
         } catch (DocumentException ex) {
            this.logError("#1090 " + ex);
            return;
         }
      }

      // Text corners are flipped with pageHeight, since this path never draws into a template.
      if (type < 4 && textLineInfo != null && !textLineInfo.isEmpty()) {
         this.writeTextLines(objectStyle, textLineInfo, new Point(left, (int) this.pageHeight - top), new Point(right, (int) this.pageHeight - bottom), null);
      }

      // Image borders expand into Graphics2D shapes through expandBorders.
      if ((type == 5 || type == 9) && (objectStyle.borderShape != 0 || objectStyle.leftBorder != 0 || objectStyle.topBorder != 0 || objectStyle.rightBorder != 0 || objectStyle.bottomBorder != 0)) {
         this.expandBorders((AIDrawObj) object);
      }
   }

   /**
    * Draws one border segment from the shared grids: a horizontal one runs right from (x, y) by
    * lineWidth, a vertical one from y + lineHeight up to y, both flipped with the page or table
    * height. The border id is looked up in styleInfo for colour, width and dash.
    */
   private void drawGridLine(boolean horizontal, int x, int y, int lineWidth, int lineHeight, int borderId, PdfTemplate template) {
      if (template == null) {
         if (horizontal) {
            this.contentByte.moveTo(x, this.pageHeight - y);
            this.contentByte.lineTo(x + lineWidth, this.pageHeight - y);
         } else {
            this.contentByte.moveTo(x, this.pageHeight - (y + lineHeight));
            this.contentByte.lineTo(x, this.pageHeight - y);
         }
      } else if (horizontal) {
         template.moveTo(x, this.tableHeight - y);
         template.lineTo(x + lineWidth, this.tableHeight - y);
      } else {
         template.moveTo(x, this.tableHeight - (y + lineHeight));
         template.lineTo(x, this.tableHeight - y);
      }

      this.applyFillAndStroke(template, -1, this.styleInfo.getBorderShape(borderId));
   }

   /**
    * Sets paint and stroke on a Graphics2D for a border shape; a null or type 0 shape leaves the
    * graphics unchanged. Widths 1 to 4 are exact, 0 or others give 0.5, and type 8 forces 2.
    * Dashed types 3, 4 and 5 ignore the width and use 0.5 with square caps (2) and mitre joins
    * (0): 1 on 2 off for type 3, 3 on 3 off for types 4 and 5.
    */
   private static void applyStroke(Graphics2D graphics, AIBorderShape shape) {
      BasicStroke stroke = null;
      if (shape != null && shape.type != 0) {
         graphics.setPaint(new Color(AIFunction.getRed(shape.lineColor), AIFunction.getGreen(shape.lineColor), AIFunction.getBlue(shape.lineColor)));
         if (shape.width == 0.0) {
            stroke = new BasicStroke(0.5F);
         } else if (shape.width == 1.0) {
            stroke = new BasicStroke(1.0F);
         } else if (shape.width == 2.0) {
            stroke = new BasicStroke(2.0F);
         } else if (shape.width == 3.0) {
            stroke = new BasicStroke(3.0F);
         } else if (shape.width == 4.0) {
            stroke = new BasicStroke(4.0F);
         } else {
            stroke = new BasicStroke(0.5F);
         }

         if (shape.type == 8) {
            stroke = new BasicStroke(2.0F);
         }

         if (shape.type == 3) {
            stroke = new BasicStroke(0.5F, 2, 0, 10.0F, new float[]{1.0F, 2.0F}, 0.0F);
         } else if (shape.type == 4) {
            stroke = new BasicStroke(0.5F, 2, 0, 10.0F, new float[]{3.0F, 3.0F}, 0.0F);
         } else if (shape.type == 5) {
            stroke = new BasicStroke(0.5F, 2, 0, 10.0F, new float[]{3.0F, 3.0F}, 0.0F);
         }
      }

      if (stroke != null) {
         graphics.setStroke(stroke);
      }
   }

   /**
    * Lays out pre-broken text lines in a box given by its top-left and bottom-right corners in PDF
    * coordinates. Each line becomes a Phrase of Chunks, one per non-empty run, with font, colour,
    * script rise and link taken from the run's char shape. Horizontal lines are placed with
    * ColumnText, stepping y down by each line's height; text rotated by 90 or -90 degrees uses
    * showTextAligned and steps x instead.
    */
   private void writeTextLines(AIObjectStyle style, List<TextParagraph> lines, Point topLeft, Point bottomRight, PdfTemplate template) {
      try {
         if (lines == null || lines.size() == 0) {
            return;
         }

         float left = topLeft.x;
         float top = topLeft.y;
         float right = bottomRight.x;
         float bottom = bottomRight.y;
         AIParaShape paraShape;
         // Rotations other than 90 and -90 are laid out as horizontal text.
         if ((paraShape = this.styleInfo.getParaShape(style.paraShape)).rotation != 90 && paraShape.rotation != -90) {
            if (template == null) {
               this.contentByte.saveState();
            } else {
               template.saveState();
            }

            // Margins shrink the box; y grows upward here, so the top margin is subtracted from
            // the top and the bottom margin added to the bottom.
            float textLeft = left + paraShape.leftMargin;
            float textTop = top - paraShape.topMargin;
            float textRight = right - paraShape.rightMargin;
            float textBottom = bottom + paraShape.bottomMargin;
            int size = lines.size();
            int totalHeight = 0;

            // The block height sums getWidth(true) for every line but the last and getWidth(false)
            // for the last, the same values used to step between lines below; the cast truncates
            // each running total.
            for (int n = 0; n < size; ++n) {
               if (n == size - 1) {
                  totalHeight = (int) (totalHeight + lines.get(n).getWidth(false));
               } else {
                  totalHeight = (int) (totalHeight + lines.get(n).getWidth(true));
               }
            }

            float y = textTop;
            // Vertical alignment 0 starts at the text top, 2 places the block so it ends at the
            // text bottom, and anything else centres it. E.g. text top 700, bottom 600, block 40:
            // centred starts at 670 and bottom-aligned at 640.
            if (style.vertAlign != 0) {
               if (style.vertAlign == 2) {
                  y = textBottom + totalHeight;
               } else {
                  y = textTop - (textTop - textBottom - totalHeight) / 2.0F;
               }
            }

            // A block taller than the box starts at the top and runs out below it, instead of
            // rising above the box.
            if (y > textTop) {
               y = textTop;
            }

            for (int n = 0; n < size; ++n) {
               TextParagraph line = lines.get(n);
               int runCount = line.getRunCount();
               float x;
               // Paragraph align 1 centres and 2 right-aligns, using the line's indent as its
               // extent; e.g. a box from 100 to 300 with indent 80 starts at 160 centred and 220
               // right-aligned. Other values start at the left margin.
               if (paraShape.align == 1) {
                  x = textLeft + (textRight - textLeft - line.indent) / 2.0F;
               } else if (paraShape.align == 2) {
                  x = textLeft + (textRight - textLeft - line.indent);
               } else {
                  x = textLeft;
               }

               Phrase phrase = new Phrase();

               for (int r = 0; r < runCount; ++r) {
                  TextRun run = lines.get(n).runs.get(r);
                  AICharShape charShape = this.styleInfo.getCharShape(run.getStyle());
                  int height = charShape.height;
                  // Sub- and superscript runs use 70 percent of the font height, truncated, e.g.
                  // 12 becomes 8.
                  if (charShape.fontScript != 0) {
                     height = (int) (height * 0.7);
                  }

                  int fontStyle = charShape.getStyle(false);
                  Color color = new Color(AIFunction.getRed(charShape.fontColor), AIFunction.getGreen(charShape.fontColor), AIFunction.getBlue(charShape.fontColor));
                  String fontFace = this.styleInfo.getFontFace(charShape.fontface);
                  Font font;
                  if ((font = TextHandler.createPdfFont(fontFace, height, fontStyle, color)) == null) {
                     this.logError("[AItoPDF2X::writeTextEx(...)][I][" + fontFace + " not found]");
                     return;
                  }

                  String text = run.getText();
                  // Only the last run of a line is right-trimmed, so spaces between runs are kept.
                  if (r == runCount - 1) {
                     text = AIFunction.trimRight(text);
                  }

                  if (!text.equals("") && text != null) {
                     float spacing = 0.0F;
                     // With the WYSIWYG property, character spacing makes the run match its stored
                     // width: the width at full font height is measured as width(text + "M") minus
                     // width("M"), and the difference from run.spacing is spread over the
                     // characters. E.g. stored 60, measured 50, five characters gives 2 points
                     // each.
                     if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                        float measured = font.getBaseFont().getWidthPoint(text + "M", charShape.height) - font.getBaseFont().getWidthPoint("M", charShape.height);
                        spacing = (run.spacing - measured) / text.length();
                     }

                     Chunk chunk = new Chunk(text, font);
                     if (style.link != 0) {
                        chunk.setAnchor(this.styleInfo.getLinkInfo(style.link).url);
                     }

                     int riseBase = charShape.height;
                     // Script 1 lowers the chunk by a quarter of the full height and script 2
                     // raises it by half, e.g. height 12 gives -3 or +6.
                     if (charShape.fontScript == 1) {
                        chunk.setTextRise(-(riseBase / 4));
                     } else if (charShape.fontScript == 2) {
                        chunk.setTextRise(riseBase / 2);
                     }

                     if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                        (template == null ? this.contentByte : template).setCharacterSpacing(spacing);
                     }

                     phrase.add(chunk);
                  }
               }

               ColumnText column;
               if (template == null) {
                  column = new ColumnText(this.contentByte);
               } else {
                  column = new ColumnText(template);
               }

               column.setRunDirection(2);
               column.setUseAscender(true);
               // The column spans x to x + 20000 and textBottom - 20000 up to y, so a line is
               // never wrapped or clipped; useAscender puts the first line's ascender, not its
               // baseline, at y.
               column.setSimpleColumn(phrase, x, textBottom - 20000.0F, x + 20000.0F, y, 0.0F, 0);
               column.go(false);
               if (n < size - 1) {
                  // y moves down by this line's height only between lines, matching the block
                  // height computed above.
                  y -= (float) (int) line.getWidth(true);
               }
            }

            // Restoring the state also drops the character spacing set for WYSIWYG runs.
            if (template == null) {
               this.contentByte.restoreState();
               return;
            }

            template.restoreState();
         } else {
            // rotated text (+90 / -90 degrees), always drawn on the page content
            if (template == null) {
               this.contentByte.saveState();
            } else {
               template.saveState();
            }

            float textLeft = left + paraShape.leftMargin;
            float textTop = top - paraShape.topMargin;
            float textRight = right - paraShape.rightMargin;
            float textBottom = bottom + paraShape.bottomMargin;
            int size = lines.size();
            int totalHeight = 0;

            for (int n = 0; n < size; ++n) {
               if (n == size - 1) {
                  totalHeight = (int) (totalHeight + lines.get(n).getWidth(false));
               } else {
                  totalHeight = (int) (totalHeight + lines.get(n).getWidth(true));
               }
            }

            float y;
            // vertAlign picks the y where every rotated line is anchored: the middle of the box
            // for 1, the bottom for 2, the top otherwise.
            if (style.vertAlign == 1) {
               y = textTop - (textTop - textBottom) / 2.0F;
            } else if (style.vertAlign == 2) {
               y = textBottom;
            } else {
               y = textTop;
            }

            int offset = 0;

            for (int n = 0; n < size; ++n) {
               TextParagraph line = lines.get(n);
               int runCount = line.getRunCount();
               // maxHeight is the largest char height among the line's runs and sets how far the
               // baseline sits from the line's edge.
               int maxHeight = 0;

               for (int r = 0; r < runCount; ++r) {
                  TextRun run = lines.get(n).runs.get(r);
                  AICharShape charShape;
                  if ((charShape = this.styleInfo.getCharShape(run.getStyle())).height > maxHeight) {
                     maxHeight = charShape.height;
                  }
               }

               float x;
               // Lines are stacked across the box, with offset growing by each line's height. At
               // 90 degrees lines start at the left edge and move right; at -90 they start from
               // the right side and move left, mirrored with the block width totalHeight. E.g.
               // rotation 90, left-aligned, textLeft 100, maxHeight 12: the first line sits at x
               // 111.
               if (paraShape.rotation == 90) {
                  if (paraShape.align == 1) {
                     x = textLeft + (textRight - textLeft - totalHeight) / 2.0F + offset + maxHeight - 1.0F;
                  } else if (paraShape.align == 2) {
                     x = textLeft + (textRight - textLeft - totalHeight) + offset + maxHeight - 1.0F;
                  } else {
                     x = textLeft + offset + maxHeight - 1.0F;
                  }
               } else if (paraShape.align == 1) {
                  x = textLeft + (textRight - textLeft + totalHeight) / 2.0F - offset - maxHeight + 1.0F;
               } else if (paraShape.align == 2) {
                  x = textRight - offset - maxHeight + 1.0F;
               } else {
                  x = textLeft + totalHeight - offset - maxHeight + 1.0F;
               }

               Phrase phrase = new Phrase();

               for (int r = 0; r < runCount; ++r) {
                  TextRun run = lines.get(n).runs.get(r);
                  AICharShape charShape = this.styleInfo.getCharShape(run.getStyle());
                  int height = charShape.height;
                  if (charShape.fontScript != 0) {
                     height = (int) (height * 0.7);
                  }

                  int fontStyle = charShape.getStyle(false);
                  Color color = new Color(AIFunction.getRed(charShape.fontColor), AIFunction.getGreen(charShape.fontColor), AIFunction.getBlue(charShape.fontColor));
                  String fontFace = this.styleInfo.getFontFace(charShape.fontface);
                  Font font;
                  if ((font = TextHandler.createPdfFont(fontFace, height, fontStyle, color)) == null) {
                     this.logError("[AItoPDF2X::writeTextEx(...)][I][" + fontFace + " not found]");
                     return;
                  }

                  String text = run.getText();
                  if (r == runCount - 1) {
                     text = AIFunction.trimRight(text);
                  }

                  if (!text.equals("") && text != null) {
                     float spacing = 0.0F;
                     if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                        float measured = font.getBaseFont().getWidthPoint(text + "M", charShape.height) - font.getBaseFont().getWidthPoint("M", charShape.height);
                        spacing = (run.spacing - measured) / text.length();
                     }

                     Chunk chunk = new Chunk(text, font);
                     if (style.link != 0) {
                        chunk.setAnchor(this.styleInfo.getLinkInfo(style.link).url);
                     }

                     int riseBase = charShape.height;
                     if (charShape.fontScript == 1) {
                        chunk.setTextRise(-(riseBase / 4));
                     } else if (charShape.fontScript == 2) {
                        chunk.setTextRise(riseBase / 2);
                     }

                     if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                        this.contentByte.setCharacterSpacing(spacing);
                     }

                     phrase.add(chunk);
                  }
               }

               // At 90 degrees text reads upward, so top alignment uses right-aligned text ending
               // at y and bottom alignment left-aligned text starting at y; at -90 degrees text
               // reads downward and the mapping is reversed. Centre (1) stays centred either way.
               if (paraShape.rotation == 90) {
                  if (style.vertAlign == 1) {
                     ColumnText.showTextAligned(this.contentByte, 1, phrase, x, y, paraShape.rotation);
                  } else if (style.vertAlign != 2) {
                     ColumnText.showTextAligned(this.contentByte, 2, phrase, x, y, paraShape.rotation);
                  } else {
                     ColumnText.showTextAligned(this.contentByte, 0, phrase, x, y, paraShape.rotation);
                  }
               } else if (style.vertAlign == 1) {
                  ColumnText.showTextAligned(this.contentByte, 1, phrase, x, y, paraShape.rotation);
               } else if (style.vertAlign == 2) {
                  ColumnText.showTextAligned(this.contentByte, 2, phrase, x, y, paraShape.rotation);
               } else {
                  ColumnText.showTextAligned(this.contentByte, 0, phrase, x, y, paraShape.rotation);
               }

               if (n < size - 1) {
                  offset += (int) line.getWidth(true);
               }
            }

            if (template == null) {
               this.contentByte.restoreState();
               return;
            }

            template.restoreState();
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Formats the current time with the given pattern; in yyMMddhhmmssSSS, hh is the 12-hour clock,
    * so a morning and an evening time can give the same digits.
    */
   private static String formatTimestamp(String pattern) {
      Calendar calendar = Calendar.getInstance();
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      return format.format(calendar.getTime());
   }

   /**
    * Builds a PDF name from the base name of the filename parameter, or "AItoPDF" when it is
    * absent, followed by a random int, "-" and a timestamp; new File(...).getName() removes any
    * directory part of the parameter.
    */
   private String generateFileName() {
      int nextInt = new Random().nextInt();
      StringBuilder builder = new StringBuilder();
      if (this.request.getParameter("filename") != null) {
         builder.append(new File(this.request.getParameterB("filename")).getName()).append(String.format("%d", Integer.valueOf(nextInt))).append("-").append(formatTimestamp("yyMMddhhmmssSSS")).append(".pdf");
      } else {
         builder.append("AItoPDF").append(String.format("%d", Integer.valueOf(nextInt))).append("-").append(formatTimestamp("yyMMddhhmmssSSS")).append(".pdf");
      }

      return builder.toString();
   }

   /**
    * Debug messages are logged only when debug logging is on; both log methods prefix "AItoPDF ".
    */
   private void logDebug(Object message) {
      if (this.logger.isDebugEnabled()) {
         this.logger.debug("AItoPDF " + message);
      }

   }

   private void logError(Object message) {
      this.logger.error("AItoPDF " + message);
   }

   /**
    * Throws the given Throwable unchanged: T is inferred as RuntimeException at each call, and the
    * cast to T is unchecked after erasure, so checked exceptions pass through without being
    * declared. The method never returns normally, which is why callers write throw
    * rethrowUnchecked(...).
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
