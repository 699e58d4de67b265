/*
 * Turns a paginated report held by AIScriptManager into a single XML document and delivers it to
 * the HTTP response, to a temp file or to the caller. buildDocument and writeResponse both walk
 * every page in the same way. Each page gets a PaperInfo and Page marker, then writePageTables
 * lays out each table's back objects, grid cells and front objects through writeObject, and the
 * page's secure images follow. buildStyleMappingTable then appends the fonts, shapes, styles and
 * binary data that the obj_style_N references point into. Every writer appends to the shared
 * xmlBuffer, which each top-level call recreates, so the buffer belongs to the most recent call
 * only. writeResponse finally chooses a delivery path from request parameters and properties:
 * plain XML, no output, or a binary packet holding an encrypted key, file name and document.
 */
package com.valtator.manager;

import ai.com.lowagie.text.Image;

import com.valtator.manager.aiutil.CompressedResponseStream;
import com.bcqre.lib.EzIssuerJava;
import com.bcqre.lib.common.BarCodeData;
import com.bcqre.lib.common.utill;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

import sun.misc.BASE64Encoder;

/**
 * Each instance is tied to one request/response pair and one report's style and band data. The
 * mutable fields below carry state between the page loop and the writers, so successive calls on
 * one instance are not independent of each other.
 */
public final class ReportXmlWriter
{
  private AIScriptManager scriptManager;
  private AIStyleInfo styleInfo;
  private AIBandInfo bandInfo;
  private JspWriter writer = null;
  /**
   * Output of the current call. buildDocument and writeResponse replace it, and the write helpers
   * and writeSecureImages' snapshot append to it or read it, so those helpers only work after one
   * of the two has created it.
   */
  private StringBuilder xmlBuffer;
  private AIreqres reqRes;
  private Logger logger;
  /**
   * Both version numbers are written verbatim into the scriptVersion and docVersion attributes of
   * the AIReport element.
   */
  private int scriptVersion = 32;
  private int docVersion = 6;
  /**
   * Copied from styleInfo.reportName at construction, so later changes to the style info do not
   * reach the title attribute.
   */
  private String reportTitle;
  /**
   * Set only by exportToFile and never cleared, so once it is set every later writeResponse on
   * this instance saves the packet to disk instead of sending it.
   */
  private boolean toFileMode;
  /**
   * Path of the last file written. It stays at its previous value, initially empty, when
   * writeResponse returns before reaching the packet branch.
   */
  private String outputPath;
  /**
   * Recomputed at the start of each writeResponse; only the packet branch reads it.
   */
  private boolean compressEnabled;
  private CompressedResponseStream compressor;
  /**
   * Set by writePageTables when a page holds the flagged watermark object, and read by
   * buildStyleMappingTable. Because the style table is built after the page loop, it sees the
   * state left by the last page written.
   */
  private boolean hasWatermark = false;
  /**
   * When true, buildStyleMappingTable leaves out the band XML and buildDocument leaves out the
   * markAnyImage element. Callers must set it before rendering starts.
   */
  public boolean skipStyleMapping = false;

  /**
   * Keeps the collaborators as given and takes the logger from reqRes, so logError works from the
   * first call onward.
   */
  public ReportXmlWriter(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres reqRes)
  {
    this.scriptManager = scriptManager;
    this.styleInfo = styleInfo;
    this.bandInfo = bandInfo;
    this.reqRes = reqRes;
    this.logger = reqRes.getLogger();

    this.reportTitle = styleInfo.reportName;
    this.toFileMode = false;
    this.outputPath = "";

    // A trim_ellipsis parameter of exactly false switches off enabled on the shared styleInfo
    // object itself, so the change is visible to every other holder of that object, not just this
    // writer.
    if(this.reqRes.getParam("trim_ellipsis").equals("false")) 
    {
    	this.styleInfo.enabled = false;
    }
  }

  /**
   * Runs the full writeResponse, which may already have sent bytes to the response, and then
   * returns the complete XML text from xmlBuffer. This happens in every delivery mode, including
   * the encrypted-packet mode. If writeResponse throws, nothing is returned.
   */
  public final String render()
  {
    writeResponse(this.styleInfo.name);
    return this.xmlBuffer.toString();
  }

  /**
   * Switches this instance to file mode before writing, so the packet branch of writeResponse
   * saves a temp .AR5 file and its path is returned. When writeResponse leaves earlier, for a
   * copyprotection value or a LOCAL, SERVER or CHAIN convertMode, the returned path is whatever
   * outputPath held before.
   */
  public final String exportToFile(String name, boolean unused)
  {
    this.toFileMode = true;
    writeResponse(name);
    return this.outputPath;
  }

  /**
   * Writes the plain XML from buildDocument as UTF-8 to a fresh temp path and returns that path.
   * The stream is closed in finally, so a failed write still releases the file handle before the
   * IOException propagates.
   */
  public final String writeToFile(String name)
    throws IOException
  {
    String document = buildDocument(name);
    FileOutputStream fileStream;
    // createTempPath always ends in .AR5; the replace turns a name such as AItoAR5-42-<stamp>.AR5
    // into AItoAR5-42-<stamp>.xml.
    this.outputPath = createTempPath();
    this.outputPath = this.outputPath.replace(".AR5", ".xml");
    fileStream = new FileOutputStream(this.outputPath);
    try {
      fileStream.write(document.getBytes("utf-8"));
    } finally {
      fileStream.close();
    }
    return this.outputPath;
  }

  /**
   * Builds the full XML in a fresh xmlBuffer and returns it without writing it anywhere. Its page
   * loop differs from writeResponse in three ways. CreateTable always gets true as its last
   * argument. A markAnyImage element follows each page when scriptManager.markAnyImage is set and
   * skipStyleMapping is false. A page is closed only when reqres.copyProtection equals the literal
   * text null.
   */
  public final String buildDocument(String name)
  {
    this.xmlBuffer = new StringBuilder();
    this.xmlBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AIDocument>\n");
    this.xmlBuffer.append(String.format("<AIReport scriptVersion=\"%d\" docVersion=\"%d\" title=\"%s\">\n", new Object[] { Integer.valueOf(this.scriptVersion), Integer.valueOf(this.docVersion), this.reportTitle }));

    // A non-empty defaultText replaces all page content with a single NoneData element, and in
    // that case the style mapping table is not written either.
    if (this.styleInfo.defaultText.length() != 0)
      this.xmlBuffer.append(String.format("<NoneData stream=\"%s\"/>", new Object[] { this.styleInfo.defaultText }));
    else
    {
      // Pages are fetched 1-based: with a getPageSize() of 3, getPage is called with 1, 2 and 3,
      // while the loop index stays 0-based.
      int pageCount = this.scriptManager.getPageSize();

      for (int pageIndex = 0; pageIndex < pageCount; pageIndex++)
      {
        AIPage page = this.scriptManager.getPage(pageIndex + 1);

        AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(page.getPaperInfo());
        String orientation;
        if (paperInfo.getLandScape())
          orientation = "HORIZONTAL";
        else {
          orientation = "VERTICAL";
        }
        // The size attribute is width x height in the MM_LOMETRIC unit, so a width of 2100 and a
        // height of 2970 give size="2100x2970". The four margins are joined by spaces in left,
        // top, right, bottom order.
        this.xmlBuffer.append(String.format("<PaperInfo name=\"%s\" size=\"%dx%d\" value=\"%d\" orientation=\"%s\" margin=\"%d %d %d %d\"/>\n", new Object[] { paperInfo.getPaperName(), Long.valueOf(paperInfo.getWidth(AIPaperInfo.MM_LOMETRIC, false)), Long.valueOf(paperInfo.getHeight(AIPaperInfo.MM_LOMETRIC, false)), Integer.valueOf(paperInfo.getDmPaperSize()), orientation, Integer.valueOf(paperInfo.getLeftMargin()), Integer.valueOf(paperInfo.getTopMargin()), Integer.valueOf(paperInfo.getRightMargin()), Integer.valueOf(paperInfo.getBottomMargin()) }));

        this.xmlBuffer.append(String.format("<Page number=\"%d\"/>\n", new Object[] { Integer.valueOf(pageIndex + 1) }));

        // Tables are rebuilt from the style and band data only for store type 0. Other store types
        // go straight to writePageTables with whatever tables the page already holds.
        if (this.scriptManager.getReportStoreType() == 0)
        {
          page.CreateTable(this.styleInfo, this.bandInfo, pageCount, true);
        }
        writePageTables(page);
        // Within a page, watermark entries follow the tables. bcqre images follow only when the
        // copyprotection parameter is bcqre and the page has bcqre images.
        if (!page.secureImageContainer.isEmpty()) {
          writeWatermarks(page.secureImageContainer);
        }
        if ((this.reqRes.getParam("copyprotection").equals("bcqre")) && (!page.bcqreImageContainer.isEmpty())) {
          writeSecureImages(page.bcqreImageContainer);
        }
        if ((this.scriptManager.markAnyImage != null) && (!this.skipStyleMapping))
          this.xmlBuffer.append(String.format("<markAnyImage  wmLeft=\"%d\" wmTop=\"%d\" cpLeft=\"%d\" cpTop=\"%d\" cpWidth=\"%d\" cpHeight=\"%d\" piLeft=\"%d\" piTop=\"%d\">KeyValue</markAnyImage>\n", new Object[] { Integer.valueOf(this.scriptManager.markAnyImage.wmLeft), Integer.valueOf(this.scriptManager.markAnyImage.wmTop), Integer.valueOf(this.scriptManager.markAnyImage.cpLeft), Integer.valueOf(this.scriptManager.markAnyImage.cpTop), Integer.valueOf(this.scriptManager.markAnyImage.cpWidth), Integer.valueOf(this.scriptManager.markAnyImage.cpHeight), Integer.valueOf(this.scriptManager.markAnyImage.piLeft), Integer.valueOf(this.scriptManager.markAnyImage.piTop) }));
        // The comparison is with the four-letter text null, not with a null reference, so an
        // absent value and the text null are treated differently.
        if (this.scriptManager.reqres.copyProtection.equals("null"))
            page.close();
      }
      // Written once after all pages, so its type override sees hasWatermark as the last page left
      // it.
      this.xmlBuffer.append(buildStyleMappingTable());
    }

    this.xmlBuffer.append("</AIReport>\n");
    this.xmlBuffer.append("</AIDocument>\n");

    return this.xmlBuffer.toString();
  }

  /**
   * Builds the XML the same way as buildDocument and then delivers it according to request
   * parameters: to the response, to a file, or nowhere. On success the finished XML always stays
   * in xmlBuffer, where render reads it.
   */
  public final void writeResponse(String name)
  {
    try
    {
      // Only the presence of the ContentCompress property matters; any value, even an empty one,
      // turns on compression for the packet branch.
      if(AIScriptManager.aiProps.getProperties("ContentCompress") != null)
      {
    	  compressEnabled = true;
      }
      else
      {
    	  compressEnabled = false;
      }

      // Recreated on every call, so a second call on the same instance starts from an empty
      // document rather than appending to the first.
      this.xmlBuffer = new StringBuilder();
      this.xmlBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AIDocument>\n");
      this.xmlBuffer.append(String.format("<AIReport scriptVersion=\"%d\" docVersion=\"%d\" title=\"%s\">\n", new Object[] { Integer.valueOf(this.scriptVersion), Integer.valueOf(this.docVersion), this.reportTitle }));

      if (this.styleInfo.defaultText.length() != 0)
        this.xmlBuffer.append(String.format("<NoneData stream=\"%s\"/>", new Object[] { this.styleInfo.defaultText }));
      else
      {
        int pageCount = this.scriptManager.getPageSize();

        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++)
        {
          AIPage page = this.scriptManager.getPage(pageIndex + 1);

          AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(page.getPaperInfo());
          String orientation;
          if (paperInfo.getLandScape())
            orientation = "HORIZONTAL";
          else {
            orientation = "VERTICAL";
          }
          this.xmlBuffer.append(String.format("<PaperInfo name=\"%s\" size=\"%dx%d\" value=\"%d\" orientation=\"%s\" margin=\"%d %d %d %d\"/>\n", new Object[] { paperInfo.getPaperName(), Long.valueOf(paperInfo.getWidth(AIPaperInfo.MM_LOMETRIC, false)), Long.valueOf(paperInfo.getHeight(AIPaperInfo.MM_LOMETRIC, false)), Integer.valueOf(paperInfo.getDmPaperSize()), orientation, Integer.valueOf(paperInfo.getLeftMargin()), Integer.valueOf(paperInfo.getTopMargin()), Integer.valueOf(paperInfo.getRightMargin()), Integer.valueOf(paperInfo.getBottomMargin()) }));

          this.xmlBuffer.append(String.format("<Page number=\"%d\"/>\n", new Object[] { Integer.valueOf(pageIndex + 1) }));

          if (this.scriptManager.getReportStoreType() == 0)
          {
        	// One particular value of the crossTable.binary.type property makes CreateTable
        	// receive false; every other value gives true. The same property also switches the
        	// band XML call in buildStyleMappingTable.
        	if("samsungMES".equals(AIScriptManager.aiProps.getProperties("crossTable.binary.type")))
        	{
        		page.CreateTable(this.styleInfo, this.bandInfo, pageCount, false);
        	}
        	else
        	{
        		page.CreateTable(this.styleInfo, this.bandInfo, pageCount, true);
        	}
          }
          writePageTables(page);
          if (!page.secureImageContainer.isEmpty()) {
            writeWatermarks(page.secureImageContainer);
          }
          if ((this.reqRes.getParam("copyprotection").equals("bcqre")) && (!page.bcqreImageContainer.isEmpty())) {
            writeSecureImages(page.bcqreImageContainer);
          }
          // Unlike buildDocument, every page is closed right after it has been written.
          page.close();
        }
        this.xmlBuffer.append(buildStyleMappingTable());
      }

      this.xmlBuffer.append("</AIReport>\n");
      this.xmlBuffer.append("</AIDocument>\n");
      // The delivery checks run in this order and the first match wins. The first copyprotection
      // value and bcqre send the plain XML, bcqreHTML sends nothing, and otherwise convertMode
      // decides.
      if (this.reqRes.getParam("copyprotection").equals("markAny"))
      {
        // Closing the response stream commits the response, so nothing further can be written to
        // it afterwards.
        OutputStream out = this.reqRes.getResponse().getOutputStream();
        out.write(this.xmlBuffer.toString().getBytes("UTF-8"));
        out.flush();
        out.close();

        return;
      }
      // Returns without any output, leaving the XML only in xmlBuffer for render to return.
      if (this.reqRes.getParam("copyprotection").equals("bcqreHTML")) {
        return;
      }
      if (this.reqRes.getParam("copyprotection").equals("bcqre"))
      {
        OutputStream out = this.reqRes.getResponse().getOutputStream();
        out.write(this.xmlBuffer.toString().getBytes("UTF-8"));
        out.flush();
        out.close();

        return;
      }

      // Matching is by substring, and LOCAL is tested first. A value such as LOCAL_CHAIN therefore
      // returns without output instead of taking the CHAIN branch.
      String mode = reqRes.getParameterB("convertMode");
      //local mode : return
      if(mode.indexOf("LOCAL") != -1) return;
      //server mode : return
      else if(mode.indexOf("SERVER") != -1) return;
      // chain mode : plain XML response
      else if(mode.indexOf("CHAIN") != -1)
      {
	      // CHAIN mode sends the same plain UTF-8 XML as the copyprotection branches above, with
	      // no packet framing.
	      OutputStream out = this.reqRes.getResponse().getOutputStream();
	      out.write(this.xmlBuffer.toString().getBytes("UTF-8"));
	      out.flush();
	      out.close();
	      return;
      }
      else
      {
          // Every other convertMode builds the binary viewer packet. The key, the file name and
          // the document all pass through the one cipher instance, in that order, while the
          // parameter block stays unencrypted.
          String key = "0000000000000000";

          StreamCipher cipher = new StreamCipher(0);

          ByteArrayOutputStream packet = new ByteArrayOutputStream();
          
	      try
	      {
	        // The document bytes are taken once here, and both the length field and the encrypted
	        // body below use them.
	        byte[] documentBytes = this.xmlBuffer.toString().getBytes("UTF-8");
	
	        StringBuilder params = new StringBuilder();
	        // The block starts with script_type=1, and every further pair is prefixed by a space,
	        // for example " script_type=1 init_mode=P auth_no=6007 rows=10".
	        params.append(" script_type=1");
	
	        // Every request parameter is copied in enumeration order, except reportMode,
	        // reportParams and any parameter whose value is null.
	        for (Enumeration parameterNames = this.reqRes.getParameterNames(); parameterNames.hasMoreElements(); )
	        {
	          String paramName = (String)parameterNames.nextElement();
	          
	  		  if( paramName.equals("reportMode") == true )
	  		  {
	  			  continue;
	  		  }
	  		  else if( paramName.equals("reportParams") == true )
	  		  {
	  			  continue;
	  		  }
	          String paramValue = this.reqRes.getParameter(paramName);
	          if(paramValue == null)
	          {
	        	  continue;
	          }
	          // init_mode values are mapped to one-letter codes. An unrecognised value other than
	          // view drops the parameter entirely, and auth_no is then not written either.
	          if (paramName.equals("init_mode"))
	          {
	            String modeCode = "";
	            if (paramValue.equals("print_dialog")) modeCode = "D";
	            else if (paramValue.equals("print")) modeCode = "R";
	            else if (paramValue.equals("excel")) modeCode = "E";
	            else if (paramValue.equals("pdf")) modeCode = "F";
	            else if (paramValue.equals("html")) modeCode = "H";
	            else if (paramValue.equals("jungum")) modeCode = "J";
	            else if (paramValue.equals("hwp")) modeCode = "W";
	            else if (paramValue.equals("tif")) modeCode = "T";
	            else if (paramValue.equals("save")) modeCode = "S";
	            else {
	              // This continue skips the whole parameter when the value matches none of the
	              // codes above; only view falls through, and it maps to P.
	              if (!paramValue.equals("view")) continue; modeCode = "P";
	            }
	            params.append(" ");
	            params.append(paramName);
	            params.append("=");
	            params.append(modeCode);
	            params.append(" ");
	
	            // auth_no is 5927 plus the first byte of the code in euc-kr. The codes are ASCII
	            // letters, so P gives 5927 + 80 = 6007 and D gives 5927 + 68 = 5995.
	            params.append("auth_no");
	            params.append("=");
	            params.append(Integer.toString(5927 + (int)modeCode.getBytes("euc-kr")[0]));
	          }
	          else {
	            params.append(" ");
	            params.append(paramName);
	            params.append("=");
	            params.append(paramValue);
	          }
	        }
	
	        // %-260s left-justifies and pads the text to 260 chars, and the spaces then become
	        // NUL. So ViewerParam's 11 chars are followed by 249 NUL chars, 260 UTF-8 bytes in
	        // all.
	        String paramHeader = replaceSpacesWithNul(String.format("%-260s", new Object[] { "ViewerParam" }));
	        String paramText = params.toString();
	        // The last segment of the servlet path names the file: /report/list.jsp gives list.jsp
	        // and then list.txt. replaceAll changes every jsp in that segment. The format pads but
	        // never truncates, so a segment longer than 260 chars makes the field longer.
	        String[] pathParts = this.reqRes.getRequest().getServletPath().split("/");
	
	        String fileName = replaceSpacesWithNul(String.format("%-260s", new Object[] { pathParts[(pathParts.length - 1)].replaceAll("jsp", "txt") }));
	
	        // viewer packet: header, key, parameter block, file name and encrypted document
	        packet.write(toBytes(100104, ByteOrder.LITTLE_ENDIAN));
	        // Each length is a 4-byte little-endian int written before its data. The document
	        // length is the plain UTF-8 byte count, taken before encryption.
	        packet.write(toBytes(key.length(), ByteOrder.LITTLE_ENDIAN));
	        packet.write(cipher.encrypt(key.getBytes("UTF-8")));
	        packet.write(paramHeader.getBytes("UTF-8"));
	
	        byte[] paramBytes = paramText.getBytes("UTF-8");
	        packet.write(toBytes(paramBytes.length, ByteOrder.LITTLE_ENDIAN));
	        packet.write(paramBytes);
	
	        packet.write(cipher.encryptName(fileName.getBytes("UTF-8")));
	        packet.write(toBytes(documentBytes.length, ByteOrder.LITTLE_ENDIAN));
	        packet.write(cipher.encrypt(documentBytes));
	        // There are three outcomes. With compression, reset() first discards any buffered
	        // output and headers, and the packet goes through CompressedResponseStream. Otherwise
	        // the raw bytes are sent. In file mode the packet goes to a temp .AR5 file whose path
	        // becomes outputPath. Compression is never applied in file mode.
	        if (this.compressEnabled && !this.toFileMode)
	        {
	          this.reqRes.getResponse().reset();
	          this.reqRes.getResponse().setContentType("application/octet-stream");
	          this.compressor = new CompressedResponseStream(false, this.reqRes.getResponse(), null);
	          this.compressor.writeBytes(packet.toByteArray());
	          this.compressor.finish();
	        }
	        else if (!this.toFileMode)
	        {
	          OutputStream out = this.reqRes.getResponse().getOutputStream();
	          out.write(packet.toByteArray());
	          out.flush();
	          out.close();
	        }
	        else
	        {
	        	this.outputPath = createTempPath();
	        	FileOutputStream fileStream;
	        	fileStream = new FileOutputStream(this.outputPath);
	        	try {
	        	  fileStream.write(packet.toByteArray());
	        	} finally {
	        	  fileStream.close();
	        	}
	        }
	      }
	      catch (Exception e)
	      {
	        // A failure while building or sending the packet is logged with #1010 and wrapped. The
	        // outer catch then rethrows the wrapper unchecked.
	        logError("close() #1010 " + e);
	        throw new Exception(e);
	      }
      }
    }
    catch (Throwable thrown)
    {
      // Any Throwable, including the wrapper above, leaves here with its type unchanged. Callers
      // of writeResponse can therefore receive checked exceptions such as IOException even though
      // no throws clause is declared.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * For each table on the page, writes a ChainTable element with the column and row boundaries,
   * then draws three layers: objects with a negative z-index, the grid cells, and objects with a
   * z-index of 0 or more. Each table must be a GridTable or a ChainTable; any other AITable fails
   * the cast.
   */
  private void writePageTables(AIPage page)
  {
    // Reset for each page, so the flag describes only the page currently being written.
    this.hasWatermark = false;
    for (ListIterator tableIterator = page.getTableIterator(); tableIterator.hasNext(); )
    {
      AITable table = (AITable)tableIterator.next();
      List drawObjects = table instanceof GridTable ? ((GridTable)table).drawObjects : ((ChainTable)table).drawObjects;
      List cellRows = table instanceof GridTable ? ((GridTable)table).cellRows : ((ChainTable)table).cellRows;
      List colPositions = table instanceof GridTable ? ((GridTable)table).colPositions : ((ChainTable)table).colPositions;
      List rowPositions = table instanceof GridTable ? ((GridTable)table).rowPositions : ((ChainTable)table).rowPositions;

      // objects ordered by z-index; negative ones go below the cells
      TreeMap frontObjects = new TreeMap();
      TreeMap backObjects = new TreeMap();
      // order counts objects in list position and is part of each key, so objects with equal
      // z-index keep their list order and never overwrite one another in the map.
      int order = 0;

      for (ListIterator objectIterator = drawObjects.listIterator(); objectIterator.hasNext(); )
      {
        AIDrawObj drawObj = (AIDrawObj)objectIterator.next();
        order++;
        AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(drawObj.style);
        int zIndex = AIFunction.atoi(objectStyle.imageZIndex);
        // Keys are zero-padded so that text order matches numeric order: z -3 at position 2 gives
        // 99996@00002, and z 5 at position 7 gives 00005@00007. Adding 99999 maps -1 to 99998 and
        // -99999 to 00000, so more negative values are drawn earlier. Values that need more than
        // five digits fall outside this ordering.
        if (zIndex < 0)
          backObjects.put(String.format("%05d@%05d", new Object[] { Integer.valueOf(zIndex + 99999), Integer.valueOf(order) }), drawObj);
        else {
          frontObjects.put(String.format("%05d@%05d", new Object[] { Integer.valueOf(zIndex), Integer.valueOf(order) }), drawObj);
        }
      }
      // List.toString gives [0, 100, 250]; stripping the brackets and spaces leaves 0,100,250. An
      // empty list gives [] and so an empty attribute.
      String colText = colPositions.toString();
      String rowText = rowPositions.toString();
      colText = colText.substring(1, colText.length() - 1).replace(" ", "");
      rowText = rowText.substring(1, rowText.length() - 1).replace(" ", "");
      this.xmlBuffer.append(String.format("<ChainTable colpos=\"%s\" rowpos=\"%s\" />\n", new Object[] { colText, rowText }));

      for (Iterator keyIterator = backObjects.keySet().iterator(); keyIterator.hasNext(); )
      {
        AIDrawObj drawObj = (AIDrawObj)backObjects.get(keyIterator.next());
        writeObject(drawObj.getLeft(), drawObj.getTop(), drawObj.getWidth(), drawObj.getHeight(), drawObj);
      }

      // Positions are boundaries, so n positions bound n-1 columns or rows. cellRows must hold at
      // least rowCount rows, each with at least colCount entries.
      int colCount = colPositions.size() - 1;
      int rowCount = rowPositions.size() - 1;

      for (int row = 0; row < rowCount; row++)
      {
    	  List cells = (List)cellRows.get(row);

    	  for (int col = 0; col < colCount; col++) {
          AICellObj cell;
          // A null slot is covered by a spanning cell and produces nothing. Width and height run
          // to the boundary after the span: with colPositions 0,100,250,400, a cell at column 0
          // with colSpan 2 gets x 0 and width 250.
          if ((cell = (AICellObj)cells.get(col)) != null) {
            int x = ((Integer)colPositions.get(col)).intValue();
            int y = ((Integer)rowPositions.get(row)).intValue();
            writeObject(x, y, ((Integer)colPositions.get(col + cell.getColSpan())).intValue() - x, ((Integer)rowPositions.get(row + cell.getRowSpan())).intValue() - y, cell);
          }
        }
      }

      for (Iterator keyIterator = frontObjects.keySet().iterator(); keyIterator.hasNext(); )
      {
        AIDrawObj drawObj;
        // A watermark is recognised by the object's own type 9, the name AI_WATERMARK1 and a style
        // z-index text of exactly 99. Such an object is only flagged here and is not drawn in the
        // front layer.
        if ((drawObj = (AIDrawObj)frontObjects.get(keyIterator.next())).getType() == 9) {
          AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(drawObj.style);
          if ((drawObj.getName().equals("AI_WATERMARK1")) && (objectStyle.imageZIndex.equals("99")))
          {
            this.hasWatermark = true;
            continue;
          }
        }
        writeObject(drawObj.getLeft(), drawObj.getTop(), drawObj.getWidth(), drawObj.getHeight(), drawObj);
      }
    }

    // the watermark is written once, after all tables of the page
    if (this.hasWatermark)
    {
      int found = 0;
      // found stops the outer loop at the first match, so when several tables hold such an object,
      // only the first one found is written.
      for (ListIterator tableIterator = page.getTableIterator(); (tableIterator.hasNext()) && (found == 0); )
      {
        AITable table = (AITable)tableIterator.next();
        List drawObjects = table instanceof GridTable ? ((GridTable)table).drawObjects : ((ChainTable)table).drawObjects;

        for (ListIterator objectIterator = drawObjects.listIterator(); objectIterator.hasNext(); )
        {
          AIDrawObj drawObj;
          if ((drawObj = (AIDrawObj)objectIterator.next()).getType() == 9) {
            AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(drawObj.style);
            if ((drawObj.getName().equals("AI_WATERMARK1")) && (objectStyle.imageZIndex.equals("99")))
            {
              writeObject(drawObj.getLeft(), drawObj.getTop(), drawObj.getWidth(), drawObj.getHeight(), drawObj);
              found = 1;
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Writes one CellObject or DrawObject element for a cell or draw object in the given box,
   * choosing the form from the style's type, and then an optional Link element. Cells always take
   * the cell form. A style with show false produces nothing, not even the link.
   */
  private void writeObject(int left, int top, int width, int height, AIObject object)
  {
    int rowSpan = 1;
    int colSpan = 1;
    int styleIndex;
    List textLines;
    String name;
    Object value;
    // Only cells carry spans; draw objects keep 1 by 1 and so never emit rs or cs.
    if ((object instanceof AIDrawObj)) {
      styleIndex = ((AIDrawObj)object).style;
      textLines = ((AIDrawObj)object).listTextLineInfo;
      name = ((AIDrawObj)object).name;
      value = ((AIDrawObj)object).value;
    } else {
      styleIndex = ((AICellObj)object).style;
      textLines = ((AICellObj)object).getTextLineInfo(this.styleInfo);
      name = ((AICellObj)object).name;
      value = ((AICellObj)object).value;
      rowSpan = ((AICellObj)object).getRowSpan();
      colSpan = ((AICellObj)object).getColSpan();
    }
    // An empty name becomes unnamed, so neither the name attribute nor the Link objName is ever
    // blank.
    if (name.equals("")) name = "unnamed";

    AIObjectStyle objectStyle;
    if ((objectStyle = this.styleInfo.getObjectStyle(styleIndex)).show == false)
    {
        return;
    }
    int type = objectStyle.type;

    if ((object instanceof AICellObj)) type = 0;

    if (type == 0) {
      String rowSpanAttr = "";
      String colSpanAttr = "";
      // Span attributes appear only above 1: a rowSpan of 3 gives rs="3", and a span of 1 adds
      // nothing.
      if (rowSpan > 1) rowSpanAttr = String.format(" rs=\"%d\"", new Object[] { Integer.valueOf(rowSpan) });
      if (colSpan > 1) colSpanAttr = String.format(" cs=\"%d\"", new Object[] { Integer.valueOf(colSpan) });
      String fixedCellAttr = "";
      if (objectStyle.fixedCell == true) fixedCellAttr = " fixedCell=\"y\"";
      // With text lines, the element gets child Text runs. Without them it is self-closed and
      // value is not written at all.
      if ((textLines != null) && (!textLines.isEmpty())) {
        this.xmlBuffer.append(String.format("<CellObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\"%s%s%s>", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), "obj_style_" + styleIndex, name, fixedCellAttr, rowSpanAttr, colSpanAttr }));

        // Numeric values (Integer, Double, Float or Long) skip the run layout and are appended
        // through their toString, so a Double 1234.5 is written as 1234.5.
        if (!((value instanceof Integer)) && 
          (!(value instanceof Double)) && 
          (!(value instanceof Float)) && 
          (!(value instanceof Long)))
        {
          // Each run's char shape is compared with the style's own char shape, and only the
          // attributes that differ are written, as a semicolon list in s.
          AICharShape baseShape = this.styleInfo.getCharShape(objectStyle.charShape);

          int lineCount = textLines.size();
          for (int lineIndex = 0; lineIndex < lineCount; lineIndex++)
          {
            TextLine line = (TextLine)textLines.get(lineIndex);
            int runCount = line.getRunCount();
            for (int runIndex = 0; runIndex < runCount; runIndex++)
            {
              TextRun run = line.getRun(runIndex);
              AICharShape runShape = this.styleInfo.getCharShape(run.getCharShape());
              StringBuilder runStyle = new StringBuilder();
              int flag;
              // The difference flag is read bit by bit: 1 font name, 2 size, 4 colour, 8 bold, 16
              // italic, 32 underline. A flag of 6 with height 12 and colour 255 gives
              // s="fS:12pt;fC:255"; a flag of 0 gives a plain Text element.
              if ((flag = baseShape.getDifferenceFlag(runShape)) != 0)
              {
                if ((flag & 1L) == 1L) runStyle.append("fN:" + this.styleInfo.getFontFace(runShape.getFontFace()));
                if ((flag & 2L) == 2L)
                {
                  if (runStyle.length() != 0) runStyle.append(";");
                  runStyle.append("fS:" + runShape.getHeight() + "pt");
                }
                if ((flag & 4L) == 4L)
                {
                  if (runStyle.length() != 0) runStyle.append(";");
                  runStyle.append("fC:" + runShape.fontColor);
                }
                if ((flag & 8L) == 8L)
                {
                  if (runStyle.length() != 0) runStyle.append(";");
                  if (runShape.bold) runStyle.append("fB:1"); else
                    runStyle.append("fB:0");
                }
                if ((flag & 16L) == 16L)
                {
                  if (runStyle.length() != 0) runStyle.append(";");
                  if (runShape.italic) runStyle.append("fI:1"); else
                    runStyle.append("fI:0");
                }
                if ((flag & 32L) == 32L)
                {
                  if (runStyle.length() != 0) runStyle.append(";");
                  if (runShape.underline) runStyle.append("fU:1"); else
                    runStyle.append("fU:0");
                }
              }
              // The ampersand is replaced first, so the &lt; and &gt; added afterwards are not
              // escaped a second time. Quotes stay as they are, since the text is element content.
              if (runStyle.length() == 0)
                this.xmlBuffer.append(String.format("<Text xml:space=\"preserve\">%s</Text>", new Object[] { run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") }));
              else {
                this.xmlBuffer.append(String.format("<Text xml:space=\"preserve\" s=\"%s\">%s</Text>", new Object[] { runStyle, run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") }));
              }
            }
            // An empty Text with lft="1" marks a line break. One goes between each pair of lines,
            // plus one after the last line only when that line has lineFeed set.
            if ((lineIndex < lineCount - 1) || (line.lineFeed)) {
              this.xmlBuffer.append(String.format("<Text lft=\"1\"></Text>", new Object[0]));
            }
          }
        }
        else {
          this.xmlBuffer.append(value);
        }
        this.xmlBuffer.append("</CellObject>\n");
      } else {
        this.xmlBuffer.append(String.format("<CellObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\"%s%s%s/>\n", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), "obj_style_" + styleIndex, name, fixedCellAttr, rowSpanAttr, colSpanAttr }));
      }
    }
    else if ((type == 5) || (type == 9)) {
      // Image objects (style types 5 and 9) are written according to binData. url builds an
      // address the viewer can fetch, file escapes the text, and stream or any other value copies
      // the text unchanged.
      if (objectStyle.binData.equals("url"))
      {
        try {
          // The one-argument URLDecoder.decode uses the platform default charset.
          String decoded = URLDecoder.decode(object.getText());
          String imageUrl;

          if (decoded.startsWith("file://"))
          {
            StringBuilder urlBuilder;
            (urlBuilder = new StringBuilder()).append(this.reqRes.getURL2());
            urlBuilder.append(AIScriptManager.aiURL.getFlashCallTag());
            if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) urlBuilder.append("&nameTag="); else
              urlBuilder.append("?nameTag=");
            urlBuilder.append(AICipherAES128.encrypt(decoded.substring(7)));
            imageUrl = urlBuilder.toString();
          }
          else
          {
            String source;
            // A non-empty imageSource in the style takes precedence over the object's text as the
            // image address.
            if (objectStyle.imageSource.equals("")) source = object.getText(); else {
              source = objectStyle.imageSource;
            }
            // The address is rebuilt against the request URL only when the imageAbsoluteURL
            // property is absent and the style is not marked absolute.
            if (AIScriptManager.aiProps.getProperties("imageAbsoluteURL") == null)
            {
              if (objectStyle.absoluteURL == false) {
                // keep only the path after scheme and host
                String[] parts = source.split("/");
                StringBuilder pathBuilder = new StringBuilder();
                for (int partIndex = 3; partIndex < parts.length; partIndex++) {
                  pathBuilder.append("/");
                  pathBuilder.append(parts[partIndex]);
                }
                imageUrl = this.reqRes.getURL() + pathBuilder.toString();
              }
              else
              {
                imageUrl = source;
              }
            }
            else
            {
              imageUrl = source;
            }
          }
          this.xmlBuffer.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), "obj_style_" + styleIndex, name, imageUrl.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") }));
        }
        catch (Exception e)
        {
          // A decoding or encryption failure drops both the image and its Link, and is only
          // logged.
          logError("#1050 " + e);
          return;
        }
      }
      else if (objectStyle.binData.equals("stream")) {
        this.xmlBuffer.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), "obj_style_" + styleIndex, name, object.getText() }));
      }
      else if (objectStyle.binData.equals("file")) {
        this.xmlBuffer.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), "obj_style_" + styleIndex, name, object.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") }));
      }
      else {
        this.xmlBuffer.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), "obj_style_" + styleIndex, name, object.getText() }));
      }
    }
    else if (type == 6) {
      // Charts (type 6) look up the bin data named by the style; without it nothing is written.
      // The entry type picks the renderer: 2 or 6 uses JFreeChartRenderer, 7 uses
      // ChartDirectorRenderer, and any other type uses AIChartImage.
      AIBinData binData = this.styleInfo.getBinData(objectStyle.binData);
      String text = object.getText();
      if(binData == null) {
    	  return;
      }
      String engine;
      if ((binData.type == 2) || (binData.type == 6))
      {
        engine = "JFreeChart";
      } else { if (binData.type == 7) engine = "ChartDirector"; else
          engine = "AIChart";
      }
      // When scriptManager.reportFile is set, the object's value already holds the image text. It
      // is written as is, with the object's own style, and no rendering takes place.
      if (this.scriptManager.reportFile != null) {
        String storedImage = (String)((AIDrawObj)object).value;

        this.xmlBuffer.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), "obj_style_" + styleIndex, name, storedImage }));

        return;
      }

      String chartImage;
      if (engine.indexOf("JFreeChart") != -1) {
        JFreeChartRenderer renderer = new JFreeChartRenderer(left, top, width, height, text, binData.data, this.reqRes, objectStyle, this.styleInfo, ((AIDrawObj)object).getName());
        chartImage = renderer.render("BASE64_STREAM");
      }
      else if (engine.indexOf("ChartDirector") != -1) {
        ChartDirectorRenderer renderer = new ChartDirectorRenderer(left, top, width, height, text, binData.data, this.reqRes, objectStyle, this.styleInfo, ((AIDrawObj)object).getName());
        // For this renderer and for AIChartImage, a failed render logs #4010 and skips both the
        // object and its Link.
        try
        {
          chartImage = renderer.render("BASE64_STREAM");
        } catch (Exception e) {
          logError("#4010 " + e);
          return;
        }
      }
      else {
        AIChartImage renderer = new AIChartImage(left, top, width, height, text, binData.data, this.reqRes, objectStyle, this.styleInfo, ((AIDrawObj)object).getName());
        try
        {
          chartImage = renderer.render("BASE64_STREAM");
        } catch (Exception e) {
          logError("#4010 " + e);
          return;
        }
      }

      // A rendered chart is written with the style index of image_style_0, not with the object's
      // own style index.
      this.xmlBuffer.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), "obj_style_" + this.styleInfo.getObjectStyleIndex("image_style_0"), name, chartImage }));
    }
    else if (type == 7) {
      // Barcodes (type 7) use the same bin data lookup and the same reportFile shortcut. Their
      // output width and height come from the image itself, scaled by 72/96, instead of from the
      // given box.
      AIBinData binData = this.styleInfo.getBinData(objectStyle.binData);
      String text = object.getText();
      if(binData == null) {
    	  return;
      }
      if (this.scriptManager.reportFile != null) {
        Image image;
        try {
          // The stored Base64 value is decoded only to measure the image: a 200 by 80 image gives
          // (int)200*72/96 = 150 by 80*72/96 = 60. A decoding failure logs #1130 and skips the
          // object.
          image = Image.getInstance(Base64.decode(((String)((AIDrawObj)object).value).getBytes("UTF-8")));
        } catch (Exception e) {
          logError("#1130 " + e);
          return;
        }

      	String storedImage = (String)((AIDrawObj)object).value;
        this.xmlBuffer.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf((int)image.getWidth() * 72 / 96), Integer.valueOf((int)image.getHeight() * 72 / 96), "obj_style_" + this.styleInfo.getObjectStyleIndex("image_style_0"), name, storedImage }));

        return;
      }

      // A freshly rendered barcode takes its size from the AIBarcodeImage width and height fields
      // after render, with the same 72/96 scaling. A render failure logs #4010-2.
      AIBarcodeImage barcodeImage = new AIBarcodeImage(left, top, width, height, text, binData.data, this.reqRes);
      String encodedImage;
      try
      {
        encodedImage = barcodeImage.render("BASE64_STREAM");
      } catch (Exception e) {
        logError("#4010-2 " + e);
        return;
      }

      this.xmlBuffer.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(barcodeImage.width * 72 / 96), Integer.valueOf(barcodeImage.height * 72 / 96), "obj_style_" + this.styleInfo.getObjectStyleIndex("image_style_0"), name, encodedImage }));
    }
    else
    {
      // All other style types use the DrawObject form, with the same run rendering as cells but
      // without span attributes. Without text lines, the object's text is written escaped as the
      // element body.
      String fixedCellAttr = "";
      if (objectStyle.fixedCell == true) fixedCellAttr = " fixedCell=\"y\"";
      if ((textLines != null) && (!textLines.isEmpty())) {
        this.xmlBuffer.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\"%s>", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), "obj_style_" + styleIndex, name, fixedCellAttr }));

        if (!((value instanceof Integer)) && 
          (!(value instanceof Double)) && 
          (!(value instanceof Float)) && 
          (!(value instanceof Long)))
        {
          AICharShape baseShape = this.styleInfo.getCharShape(objectStyle.charShape);

          int lineCount = textLines.size();
          for (int lineIndex = 0; lineIndex < lineCount; lineIndex++)
          {
            TextLine line = (TextLine)textLines.get(lineIndex);
            int runCount = line.getRunCount();
            for (int runIndex = 0; runIndex < runCount; runIndex++)
            {
              TextRun run = line.getRun(runIndex);
              AICharShape runShape = this.styleInfo.getCharShape(run.getCharShape());
              StringBuilder runStyle = new StringBuilder();
              int flag;
              if ((flag = baseShape.getDifferenceFlag(runShape)) != 0)
              {
                if ((flag & 1L) == 1L) runStyle.append("fN:" + this.styleInfo.getFontFace(runShape.getFontFace()));
                if ((flag & 2L) == 2L)
                {
                  if (runStyle.length() != 0) runStyle.append(";");
                  runStyle.append("fS:" + runShape.getHeight() + "pt");
                }
                if ((flag & 4L) == 4L)
                {
                  if (runStyle.length() != 0) runStyle.append(";");
                  runStyle.append("fC:" + runShape.fontColor);
                }
                if ((flag & 8L) == 8L)
                {
                  if (runStyle.length() != 0) runStyle.append(";");
                  if (runShape.bold) runStyle.append("fB:1"); else
                    runStyle.append("fB:0");
                }
                if ((flag & 16L) == 16L)
                {
                  if (runStyle.length() != 0) runStyle.append(";");
                  if (runShape.italic) runStyle.append("fI:1"); else
                    runStyle.append("fI:0");
                }
                if ((flag & 32L) == 32L)
                {
                  if (runStyle.length() != 0) runStyle.append(";");
                  if (runShape.underline) runStyle.append("fU:1"); else
                    runStyle.append("fU:0");
                }
              }
              if (runStyle.length() == 0)
                this.xmlBuffer.append(String.format("<Text xml:space=\"preserve\">%s</Text>", new Object[] { run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") }));
              else {
                this.xmlBuffer.append(String.format("<Text xml:space=\"preserve\" s=\"%s\">%s</Text>", new Object[] { runStyle, run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") }));
              }
            }
            if ((lineIndex < lineCount - 1) || (line.lineFeed)) {
              this.xmlBuffer.append(String.format("<Text lft=\"1\"></Text>", new Object[0]));
            }
          }
        }
        else {
          this.xmlBuffer.append(value);
        }
        this.xmlBuffer.append("</DrawObject>\n");
      } else {
        this.xmlBuffer.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", new Object[] { Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(width), Integer.valueOf(height), "obj_style_" + styleIndex, name, object.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") }));
      }
    }
    // The Link element follows the object as a sibling and refers to it by name. A link index of 0
    // means no link, and an empty URL writes nothing. url and title are escaped for attribute use,
    // including both quote kinds; the other fields are written as stored.
    if (objectStyle.link != 0)
    {
      AILinkInfo linkInfo = this.styleInfo.getLinkInfo(objectStyle.link);
      String url = linkInfo.url;
      if ("".equals(url)) return;
      // Parameters are joined with a question mark: a.jsp with params id=5&x=1 becomes
      // a.jsp?id=5&amp;x=1 in the attribute.
      if (!"".equals(linkInfo.params)) url = url + "?" + linkInfo.params;
      this.xmlBuffer.append("<Link objName=\"" + name + "\"");
      if (!linkInfo.type.equals("")) this.xmlBuffer.append(" type=\"" + linkInfo.type + "\"");
      if (!url.equals("")) this.xmlBuffer.append(" url=\"" + url.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\"");
      if (!linkInfo.target.equals("")) this.xmlBuffer.append(" target=\"" + linkInfo.target + "\"");
      if (!linkInfo.title.equals("")) this.xmlBuffer.append(" title=\"" + linkInfo.title.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\"");
      if (!linkInfo.style.equals("")) this.xmlBuffer.append(" style=\"" + linkInfo.style + "\"");
      if (!linkInfo.stream.equals("")) this.xmlBuffer.append(" stream=\"" + linkInfo.stream + "\"");
      this.xmlBuffer.append("/>\n");
    }
  }

  /**
   * Writes the bcqre secure images for one page. Barcode entries embed a snapshot of the document
   * so far, copyprotection entries write a pattern element, and other formatText values are
   * ignored. Failures, including library results turned into exceptions, leave unchecked.
   */
  private void writeSecureImages(List<BcqreImage> images)
  {
    try
    {
      for (int i = 0; i < images.size(); i++)
      {
        BcqreImage image = images.get(i);
        if (image.formatText.equals("barcode"))
        {
          // The snapshot closes a copy of the buffer with a style table and end tags, without
          // changing xmlBuffer. It holds earlier pages and this page's content up to this point,
          // but no later pages.
          String document = String.format("%s%s%s%s", new Object[] { this.xmlBuffer.toString(), buildStyleMappingTable(), "</AIReport>\n", "</AIDocument>\n" });

          String configPath;
          // A missing bcqreActiveXConfigPath property falls back to an empty path. A profile
          // result containing FAIL$ stops the whole document with #1340.
          if ((configPath = AIScriptManager.aiProps.getProperties("bcqreActiveXConfigPath")) == null) configPath = "";
          String profileResult;
          if ((profileResult = EzIssuerJava.LoadProfile1(configPath)).indexOf("FAIL$") >= 0) {
            logError("#1340 " + profileResult);
            throw new Exception(profileResult);
          }
          BarCodeData barCodeData = new BarCodeData();
          utill fileUtil = new utill();
          byte[] fileBytes;
          try
          {
            // getBytes() without a charset uses the platform default.
            fileBytes = fileUtil.addFile(null, document.getBytes(), "XML");
          } catch (Exception e) {
            logError("#1345 " + e);
            throw new Exception(e);
          }
          String matrixResult = EzIssuerJava.CreateMatrix2Bin(image.sourceText, null, null, 0, barCodeData, "", 0, "", fileBytes);

          // Success is recognised only by OK$ appearing in the result text; anything else stops
          // with #1350.
          if (matrixResult.indexOf("OK$") < 0) {
            logError("#1350 " + matrixResult);
            throw new Exception(matrixResult);
          }
          // The first element of the filled vector is Base64-encoded and placed between OK$ and $
          // as the element body.
          byte[] barcodeBytes = (byte[])barCodeData.getVector().elementAt(0);
          String encoded = new BASE64Encoder().encode(barcodeBytes);

          String docNumber = image.sourceText;
          String docName = null;
          String pageNames = null;

          // keyName, labelText, valueText and unitText fill left, top, width and height.
          // minHeight, maxHeight, docName and pageNames receive null references, which format and
          // concatenation write as the text null.
          String tag = String.format("<SecureImage left=\"%s\" top=\"%s\" width=\"%s\" minHeight=\"%s\" maxHeight=\"%s\" height=\"%s\" type=\"BCQRE:EncBarcoder\" ", new Object[] { image.keyName, image.labelText, image.valueText, null, null, image.unitText });

          tag = tag + "docNumber=\"" + docNumber + "\" docName=\"" + docName + "\" pageNames=\"" + pageNames + "\">";

          tag = tag + "OK$" + encoded + "$</SecureImage>\r\n";
          this.xmlBuffer.append(tag);
        } else if (image.formatText.equals("copyprotection")) {
          String tag = String.format("<SecureImage left=\"%s\" top=\"%s\" width=\"%s\" height=\"%s\" type=\"BCQRE:prnCPGen\"", new Object[] { image.keyName, image.labelText, image.valueText, image.unitText });

          // The pattern attributes are written only to switch a pattern off: pattern1="n" when not
          // enabled, pattern2="n" when not visible. This element is appended without a trailing
          // newline.
          if (!image.enabled) {
            tag = tag + " pattern1=\"n\"";
          }
          if (!image.visible) {
            tag = tag + " pattern2=\"n\"";
          }
          String closedTag = tag + "/>";
          this.xmlBuffer.append(closedTag);
        }
      }
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Writes one SecureImage per entry, with key and value as left and top and description as type.
   * stream:water gets the body KeyValue, copyfile:FileName gets the body ConfValue, and any other
   * description is self-closed.
   */
  private void writeWatermarks(List<SecureImageInfo> images)
  {
    for (int i = 0; i < images.size(); i++) {
      SecureImageInfo image;
      if ((image = images.get(i)).description.equals("stream:water"))
        this.xmlBuffer.append(String.format("<SecureImage  left=\"%s\" top=\"%s\" type=\"%s\">KeyValue</SecureImage>\n", new Object[] { image.key, image.value, image.description }));
      else if (image.description.equals("copyfile:FileName"))
        this.xmlBuffer.append(String.format("<SecureImage  left=\"%s\" top=\"%s\" type=\"%s\">ConfValue</SecureImage>\n", new Object[] { image.key, image.value, image.description }));
      else
        this.xmlBuffer.append(String.format("<SecureImage  left=\"%s\" top=\"%s\" type=\"%s\"/>\n", new Object[] { image.key, image.value, image.description }));
    }
  }

  /**
   * Builds the StyleMappingTable in a fixed order: fonts, char shapes, para shapes, border shapes,
   * gradients, band XML, object styles and binary data. List ids are iteration positions starting
   * at 0, and references elsewhere use stored indexes, so iterator order must agree with the
   * indexes those references hold.
   */
  private String buildStyleMappingTable()
  {
    StringBuilder tableBuilder = new StringBuilder();

    tableBuilder.append("<StyleMappingTable>\n");
    tableBuilder.append("<FontFaceList>\n");

    Iterator fontFaceIterator = this.styleInfo.getFontFacesIterator();
    for (int id = 0; fontFaceIterator.hasNext(); id++)
    {
      String fontFace = (String)fontFaceIterator.next();

      tableBuilder.append(String.format("<FontFace id=\"%d\" name=\"%s\"/>\n", new Object[] { Integer.valueOf(id), fontFace }));
    }

    tableBuilder.append("</FontFaceList>\n");
    tableBuilder.append("<CharShapeList>\n");

    Iterator charShapeIterator = this.styleInfo.getCharShapesIterator();
    for (int id = 0; charShapeIterator.hasNext(); id++)
    {
      AICharShape charShape = (AICharShape)charShapeIterator.next();
      
      StringBuilder entryBuilder = new StringBuilder();
      // fontFace is written as the char shape's font index into FontFaceList, not as a name.
      // fontBkColor is left out when it is -1.
      entryBuilder.append(String.format("<CharShape id=\"%d\" useHeight=\"y\" fontFace=\"%s\" height=\"%d\" fontColor=\"%d\"", new Object[] { Integer.valueOf(id), Integer.valueOf(charShape.fontface), Integer.valueOf(charShape.height), Integer.valueOf(charShape.fontColor) }));

      if (charShape.bold) entryBuilder.append(" bold=\"y\"");
      if (charShape.underline) entryBuilder.append(" underline=\"y\"");
      if (charShape.italic) entryBuilder.append(" italic=\"y\"");
      if (charShape.fontBkColor != -1) entryBuilder.append(String.format(" fontBkColor=\"%d\"", new Object[] { Integer.valueOf(charShape.fontBkColor) }));
      entryBuilder.append("/>\n");
      tableBuilder.append(entryBuilder.toString());
    }

    tableBuilder.append("</CharShapeList>\n");
    tableBuilder.append("<ParaShapeList>\n");

    Iterator paraShapeIterator = this.styleInfo.getParaShapesIterator();
    for (int id = 0; paraShapeIterator.hasNext(); id++)
    {
      AIParaShape paraShape = (AIParaShape)paraShapeIterator.next();
      StringBuilder entryBuilder = new StringBuilder();
      entryBuilder.append(String.format("<ParaShape id=\"%d\"", new Object[] { Integer.valueOf(id) }));

      // wordWrap 1 gives tr and 2 gives xl; align 1 gives center and 2 gives right. Other values,
      // including 0, omit the attribute. lineSpacing is written only when it is not 140, and
      // pdww="1" is added to every entry.
      if (paraShape.wordWrap == 1)
        entryBuilder.append(" wordWrap=\"tr\"");
      else if (paraShape.wordWrap == 2) {
        entryBuilder.append(" wordWrap=\"xl\"");
      }
      if (paraShape.align == 1) entryBuilder.append(" align=\"center\"");
      else if (paraShape.align == 2) {
        entryBuilder.append(" align=\"right\"");
      }
      entryBuilder.append(String.format(" margin=\"%d,%d,%d,%d\"", new Object[] { Integer.valueOf(paraShape.leftMargin), Integer.valueOf(paraShape.topMargin), Integer.valueOf(paraShape.rightMargin), Integer.valueOf(paraShape.bottomMargin) }));

      if (paraShape.lineSpacing != 140) entryBuilder.append(String.format(" lineSpacing=\"%d\"", new Object[] { Integer.valueOf(paraShape.lineSpacing) }));
      if (paraShape.rotation != 0) entryBuilder.append(String.format(" rotation=\"%d\"", new Object[] { Integer.valueOf(paraShape.rotation) }));

      entryBuilder.append(" pdww=\"1\"");
      entryBuilder.append("/>\n");
      tableBuilder.append(entryBuilder.toString());
    }

    tableBuilder.append("</ParaShapeList>\n");
    tableBuilder.append("<BorderShapeList>\n");

    Iterator borderShapeIterator = this.styleInfo.getBorderShapesIterator();
    for (int id = 0; borderShapeIterator.hasNext(); id++)
    {
      AIBorderShape borderShape;
      StringBuilder entryBuilder = new StringBuilder();
      entryBuilder.append(String.format("<BorderShape id=\"%d\"", new Object[] { Integer.valueOf(id) }));

      // Border types 1 to 5 and 8 have names; other types, such as 0, 6 or 7, omit the type
      // attribute.
      if ((borderShape = (AIBorderShape)borderShapeIterator.next()).type == 1)
        entryBuilder.append(" type=\"solid\"");
      else if (borderShape.type == 2) {
        entryBuilder.append(" type=\"dash\"");
      }
      else if (borderShape.type == 3) {
        entryBuilder.append(" type=\"dot\"");
      }
      else if (borderShape.type == 4) {
        entryBuilder.append(" type=\"dashdot\"");
      }
      else if (borderShape.type == 5) {
        entryBuilder.append(" type=\"dashdotdot\"");
      }
      else if (borderShape.type == 8) {
        entryBuilder.append(" type=\"doubleslim\"");
      }
      // The width is truncated to an int, so 1.5 is written as 1. A zero width or a zero colour
      // omits the attribute.
      if (borderShape.width != 0.0D) entryBuilder.append(String.format(" width=\"%d\"", new Object[] { Integer.valueOf((int)(borderShape.width)) }));
      if (borderShape.lineColor != 0) entryBuilder.append(String.format(" color=\"%d\"", new Object[] { Integer.valueOf(borderShape.lineColor) }));
      entryBuilder.append("/>\n");
      tableBuilder.append(entryBuilder.toString());
    }

    tableBuilder.append("</BorderShapeList>\n");
    // Gradient index 0 is never written, and the list appears only when there are at least two
    // entries. Ids keep their list index, so entries 1 and 2 of a three-element list get ids 1 and
    // 2.
    if (this.styleInfo.gradients.size() > 1) {
      tableBuilder.append("<GradientList>\n");
      int gradientCount = this.styleInfo.gradients.size();

      for (int id = 1; id < gradientCount; id++) {
        AIGradient gradient = (AIGradient)this.styleInfo.gradients.get(id);
        tableBuilder.append(String.format("<Gradient id=\"%d\" type=\"%d\" startColor=\"%d\" endColor=\"%d\"/>", new Object[] { Integer.valueOf(id), Integer.valueOf(gradient.type), Integer.valueOf(gradient.startColor), Integer.valueOf(gradient.endColor) }));
      }

      tableBuilder.append("</GradientList>\n");
    }

    // The band XML is skipped entirely when skipStyleMapping is set. The crossTable.binary.type
    // property selects the four-argument form with the sheet name sheet1, matching the CreateTable
    // choice in writeResponse.
    if(!this.skipStyleMapping)
    {
	    if("samsungMES".equals(AIScriptManager.aiProps.getProperties("crossTable.binary.type")))
	    {
	    	tableBuilder.append(this.bandInfo.buildXml("<", ">", "\"", "sheet1"));
	    }
	    else
	    {
	    	tableBuilder.append(this.bandInfo.buildXml("<", ">", "\""));
	    }
    }
    // Starts at -1 and is incremented before use, so the first style from the iterator is
    // obj_style_0, the form writeObject uses in its style attributes.
    int styleId = -1;

    tableBuilder.append("<StyleList>\n");

    Iterator objectStyleIterator = this.styleInfo.getObjectStyleIterator();
    while (objectStyleIterator.hasNext())
    {
      AIObjectStyle objectStyle = (AIObjectStyle)objectStyleIterator.next();
      styleId++;
      String charShapeAttr = "";
      String paraShapeAttr = "";
      String displayFormatAttr = "";
      String vertAlignAttr = "";
      String fillColorAttr = "";
      String lineWrapAttr = "";
      String encryptAttr = "";
      String editableAttr = "";
      String leftBorderAttr = "";
      String topBorderAttr = "";
      String rightBorderAttr = "";
      String bottomBorderAttr = "";
      String slashBorderAttr = "";
      String bslashBorderAttr = "";
      String horMergeCntAttr = "";
      String borderShapeAttr = "";
      String typeAttr = "";
      String binDataAttr = "";
      String arcSizeAttr = "";
      String slashAttr = "";
      String imgConstRateAttr = "";
      String imgAlignAttr = "";
      String absoluteUrlAttr = "";
      String gradientAttr = "";
      String resizingHeaderCellAttr = "";
      String highLightAttr = "";
      String textFloatAttr = "";
      String head;
      // Type 0 styles become CellObjectStyle; every other type becomes DrawObjectStyle.
      if (objectStyle.type == 0)
        head = String.format("CellObjectStyle name=\"obj_style_%d\"", new Object[] { Integer.valueOf(styleId) }); else {
        head = String.format("DrawObjectStyle name=\"obj_style_%d\"", new Object[] { Integer.valueOf(styleId) });
      }
      if (objectStyle.charShape != 0) charShapeAttr = String.format(" charShape=\"%d\"", new Object[] { Integer.valueOf(objectStyle.charShape) });
      if (objectStyle.paraShape != 0) paraShapeAttr = String.format(" paraShape=\"%d\"", new Object[] { Integer.valueOf(objectStyle.paraShape) });

      // 0/ is the one displayFormat that is left out. Any other format is escaped for an
      // attribute, quotes included.
      if (!objectStyle.displayFormat.equals("0/"))
      {
        displayFormatAttr = String.format(" displayFormat=\"%s\"", new Object[] { objectStyle.displayFormat.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") });
      }

      // vertAlign 0 writes top and 2 writes bottom; any other value writes nothing.
      if (objectStyle.vertAlign == 0)
        vertAlignAttr = String.format(" vertAlign=\"top\"", new Object[0]);
      else if (objectStyle.vertAlign == 2) {
        vertAlignAttr = String.format(" vertAlign=\"bottom\"", new Object[0]);
      }
      if (objectStyle.fillColor != -1) fillColorAttr = String.format(" fillColor=\"%d\"", new Object[] { Integer.valueOf(objectStyle.fillColor) });
      if (objectStyle.lineWrap) lineWrapAttr = " lineWrap=\"y\"";
      if (objectStyle.encrypt) encryptAttr = " encrypt=\"y\"";
      if (objectStyle.editable) editableAttr = " editable=\"y\"";
      if (objectStyle.leftBorder != 0) leftBorderAttr = String.format(" leftBorder=\"%d\"", new Object[] { Integer.valueOf(objectStyle.leftBorder) });
      if (objectStyle.topBorder != 0) topBorderAttr = String.format(" topBorder=\"%d\"", new Object[] { Integer.valueOf(objectStyle.topBorder) });
      if (objectStyle.rightBorder != 0) rightBorderAttr = String.format(" rightBorder=\"%d\"", new Object[] { Integer.valueOf(objectStyle.rightBorder) });
      if (objectStyle.bottomBorder != 0) bottomBorderAttr = String.format(" bottomBorder=\"%d\"", new Object[] { Integer.valueOf(objectStyle.bottomBorder) });
      if (objectStyle.slashBorder != 0) slashBorderAttr = String.format(" slashBorder=\"%d\"", new Object[] { Integer.valueOf(objectStyle.slashBorder) });
      if (objectStyle.bslashBorder != 0) bslashBorderAttr = String.format(" bslashBorder=\"%d\"", new Object[] { Integer.valueOf(objectStyle.bslashBorder) });
      if (objectStyle.horMergeCnt != 0) horMergeCntAttr = String.format(" horMergeCnt=\"%d\"", new Object[] { Integer.valueOf(objectStyle.horMergeCnt) });
      if (objectStyle.borderShape != 0) borderShapeAttr = String.format(" borderShape=\"%d\"", new Object[] { Integer.valueOf(objectStyle.borderShape) });
      if (objectStyle.flip) {
    	  slashAttr = String.format(" slash=\"y\"", new Object[0]);
      }
      
      // When the flag is set, every non-cell style whose imageZIndex is 99 is written as type 5
      // instead of its own type, not only the watermark object's style.
      if (objectStyle.type != 0)
      {
        typeAttr = String.format(" type=\"%d\"", new Object[] { Integer.valueOf(objectStyle.type) });
        if ((this.hasWatermark) && (objectStyle.imageZIndex.equals("99"))) {
          typeAttr = String.format(" type=\"%d\"", new Object[] { Integer.valueOf(5) });
        }
      }
      if (!objectStyle.binData.equals("")) binDataAttr = String.format(" binData=\"%s\"", new Object[] { objectStyle.binData });
      if (objectStyle.arcSize != 0) arcSizeAttr = String.format(" arcSize=\"%d\"", new Object[] { Integer.valueOf(objectStyle.arcSize) });
      if (objectStyle.gradient != 0) gradientAttr = String.format(" gradient=\"%d\"", new Object[] { Integer.valueOf(objectStyle.gradient) });
      // resizingHeaderCell, highLightPlusColorCell and textFloat are written only for cell styles.
      // highLightPlusColorCell is omitted when it is 1, not when it is 0.
      if ((objectStyle.resizingHeaderCell != 0) && (objectStyle.type == 0)) resizingHeaderCellAttr = String.format(" resizingHeaderCell=\"%d\"", new Object[] { Integer.valueOf(objectStyle.resizingHeaderCell) });
      if ((objectStyle.highLightPlusColorCell != 1) && (objectStyle.type == 0)) highLightAttr = String.format(" highLightPlusColorCell=\"%d\"", new Object[] { Integer.valueOf(objectStyle.highLightPlusColorCell) });
      if ((objectStyle.textFloat) && (objectStyle.type == 0)) { textFloatAttr = " textFloat=\"y\"";
      }
      if (objectStyle.absoluteURL) absoluteUrlAttr = " imgAbsoluteURL=\"y\"";
      String imageSourceAttr = ""; String imageZIndexAttr = "";
      if (!objectStyle.imageSource.equals(""))
      {
        imageSourceAttr = String.format(" imageSource=\"%s\"", new Object[] { objectStyle.imageSource });
      }if (!objectStyle.imageZIndex.equals(""))
      {
        imageZIndexAttr = String.format(" imageZIndex=\"%s\"", new Object[] { objectStyle.imageZIndex });
      }if (objectStyle.imgConstRate == true)
      {
        // imgAlign is written only together with imgConstRate. Codes 0 to 8 run left, center,
        // right, each with top, middle and bottom, and any other code falls back to center_middle.
        imgConstRateAttr = " imgConstRate=\"y\"";
        if (objectStyle.imgAlign == 0) imgAlignAttr = " imgAlign=\"left_top\"";
        else if (objectStyle.imgAlign == 1) imgAlignAttr = " imgAlign=\"left_middle\"";
        else if (objectStyle.imgAlign == 2) imgAlignAttr = " imgAlign=\"left_bottom\"";
        else if (objectStyle.imgAlign == 3) imgAlignAttr = " imgAlign=\"center_top\"";
        else if (objectStyle.imgAlign == 4) imgAlignAttr = " imgAlign=\"center_middle\"";
        else if (objectStyle.imgAlign == 5) imgAlignAttr = " imgAlign=\"center_bottom\"";
        else if (objectStyle.imgAlign == 6) imgAlignAttr = " imgAlign=\"right_top\"";
        else if (objectStyle.imgAlign == 7) imgAlignAttr = " imgAlign=\"right_middle\"";
        else if (objectStyle.imgAlign == 8) imgAlignAttr = " imgAlign=\"right_bottom\"";
        else imgAlignAttr = " imgAlign=\"center_middle\"";
      }
      // Placeholders and arguments are matched by position, so a new attribute needs both a %s and
      // an argument at the same place. Empty strings leave no trace, so only the attributes that
      // are set appear.
      tableBuilder.append(String.format("<%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s/>\n", new Object[] { head, charShapeAttr, paraShapeAttr, displayFormatAttr, vertAlignAttr, fillColorAttr, lineWrapAttr, encryptAttr, editableAttr, leftBorderAttr, topBorderAttr, rightBorderAttr, bottomBorderAttr, slashBorderAttr, bslashBorderAttr, horMergeCntAttr, borderShapeAttr, typeAttr, binDataAttr, arcSizeAttr, gradientAttr, resizingHeaderCellAttr, highLightAttr, textFloatAttr, slashAttr, absoluteUrlAttr, imageSourceAttr, imageZIndexAttr, imgConstRateAttr, imgAlignAttr }));
    }

    tableBuilder.append("</StyleList>\n");
    tableBuilder.append("<BinDataList>\n");

    // Entries follow the map's own iteration order, and each entry's data is written as stored
    // inside the element.
    Map binDatas = this.styleInfo.getBinDatas();
    Iterator entryIterator = binDatas.entrySet().iterator();
    while (entryIterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)entryIterator.next();
      AIBinData binData = (AIBinData)entry.getValue();

      StringBuilder entryBuilder = new StringBuilder();

      entryBuilder.append(String.format("<BinData name=\"%s\" type=\"%d\">%s</BinData>\n", new Object[] { binData.name, Integer.valueOf(binData.type), binData.data }));

      tableBuilder.append(entryBuilder.toString());
    }

    tableBuilder.append("</BinDataList>\n");

    tableBuilder.append("</StyleMappingTable>\n");

    return tableBuilder.toString();
  }

  /**
   * Returns the 4-byte two's-complement form in the given order: 300 little-endian is 2C 01 00 00,
   * and -1 is FF FF FF FF.
   */
  private static byte[] toBytes(int value, ByteOrder byteOrder)
  {
    ByteBuffer buffer;
    (buffer = ByteBuffer.allocate(4)).order(byteOrder);
    buffer.putInt(value);

    return buffer.array();
  }

  /**
   * Every space becomes a NUL char, not only the padding: "a b" padded to five chars becomes a,
   * NUL, b, NUL, NUL.
   */
  private static String replaceSpacesWithNul(String text)
  {
    char[] chars = text.toCharArray();
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == ' ') chars[i] = 0;
      builder.append(chars[i]);
    }

    return builder.toString();
  }

  /**
   * Builds pdfPath, AItoAR5, a random int, a minus sign, a timestamp and .AR5. A random value of
   * -42 gives AItoAR5-42-<stamp>.AR5; the random part can be negative, so two minus signs may
   * appear.
   */
  private String createTempPath()
  {
    Random random;
	int randomNumber = (random = new Random()).nextInt();
    String path;
    StringBuilder pathBuilder = new StringBuilder().append(AIScriptManager.aiURL.getPdfPath()).append("AItoAR5" + String.format("%d", new Object[] { Integer.valueOf(randomNumber) }) + "-");
    // The pattern runs from a two-digit year down to milliseconds, with no separators. It is
    // formatted in the fixed GMT+9 zone whatever the server's own zone is.
    path = "yyMMddhhmmssSSS";
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat(path);
    dateFormat.getTimeZone();
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+9"));    
    pathBuilder = pathBuilder.append(dateFormat.format(calendar.getTime())).append(".AR5");

    path = pathBuilder.toString();
    return path;
  }

  /**
   * Every message is logged at error level with the prefix AItoHtml, for example AItoHtml #1050
   * followed by the exception text.
   */
  private void logError(Object message) {
    this.logger.error("AItoHtml " + message);
  }

  // rethrows a checked exception from a method that declares none
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased and never checked, so any Throwable is thrown as it is. The
    // RuntimeException return type is never produced; it lets callers write throw sneakyThrow(e)
    // and end the path for the compiler.
    throw (T) thrown;
  }
}
