/*
 * Serializes a paginated report held by the script manager into one XML document: a header, then
 * for each page its paper settings, table grids, cells, drawn objects and secure-image tags, and
 * finally a style mapping table. The pieces all append to the shared builder `out`, which
 * `buildXml` or `sendReport` resets first, so the private writers only work inside one of those
 * two calls. `buildXml` only returns the text. `sendReport` also delivers it: it writes plain XML
 * to the response or packs it into a length-prefixed binary container. That container goes to the
 * response, optionally compressed, or to a temporary file. `hasWatermark`, set while writing a
 * page's tables, later changes the type written for z-index 99 styles in the style table.
 */
package com.valtator.manager;

import com.bcqre.lib.EzIssuerJava;
import com.bcqre.lib.common.BarCodeData;
import com.bcqre.lib.common.utill;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;


import com.valtator.manager.aiutil.DeflateResponseStream;

/**
 * Holds per-render state, so one instance builds one document at a time; `render`, `renderToFile`,
 * `buildXml` and `sendReport` each replace `out` and `source`.
 */
public final class ReportXmlWriter {
	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	private AIBandInfo bandInfo;
	private JspWriter writer = null;
	/**
	 * Document under construction, recreated at the start of `buildXml` and `sendReport`; every
	 * write method appends here, and `writeSecureObjects` also reads the text collected so far.
	 */
	private StringBuilder out;
	private AIreqres reqres;
	private Logger logger;
	/**
	 * Written as the `scriptVersion` attribute of the `AIReport` element; `docVersion` below fills
	 * the `docVersion` attribute.
	 */
	private int scriptVersion = 32;
	private int docVersion = 6;

	private String title;
	/**
	 * Report source, either a file path or the report text itself; `buildStyleMappingTable` reads
	 * its `<BandList>` section from it.
	 */
	private String source;
	/**
	 * True only after `renderToFile`; it routes the binary container to a temporary file instead
	 * of the HTTP response.
	 */
	private boolean saveToFile;
	/**
	 * Stays empty unless the binary branch of `sendReport` writes a file, so `renderToFile`
	 * returns an empty string on every other delivery path.
	 */
	private String outputPath;
	private boolean compressContent;
	private DeflateResponseStream compressedWriter;
	/**
	 * Reset at the start of each `writeTables` call, so when the style table is built it reflects
	 * the most recently written page.
	 */
	private boolean hasWatermark = false;
	/**
	 * When set, the markAny image element and the copied `<BandList>` section are left out of the
	 * output.
	 */
	public boolean suppressImages = false;

	public ReportXmlWriter(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres reqres) {
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.reqres = reqres;
		// The logger and title are read once here; `logError` depends on the logger being set.
		logger = reqres.getLogger();
		title = styleInfo.reportName;
		saveToFile = false;
		outputPath = "";

		// A `trim_ellipsis` request parameter of exactly "false" turns off `styleInfo.enabled` for
		// every later use of this style info.
		if (this.reqres.getParam("trim_ellipsis").equals("false"))
			this.styleInfo.enabled = false;
	}

	/**
	 * Builds the document using the style info's `label` as the source. It returns `out` even when
	 * `sendReport` has already streamed or packed it, for example in the `bcqreHTML` mode, where
	 * the XML is only kept in `out`.
	 */
	public final String render() {
		sendReport(this.styleInfo.label);
		return out.toString();
	}

	/**
	 * The `overwrite` argument is not read. The returned path is filled only when `sendReport`
	 * reaches its binary-container branch.
	 */
	public final String renderToFile(String source, boolean overwrite) {
		saveToFile = true;
		sendReport(source);

		return outputPath;
	}

	/**
	 * Writes the plain XML (not the binary container) as UTF-8 bytes under a fresh temporary name.
	 * The stream is closed in `finally` even when the write fails.
	 */
	public final String writeToFile(String source) throws IOException {
		String rtn = buildXml(source);
		outputPath = newTempPath();
		FileOutputStream output = new FileOutputStream(outputPath);
		try {
			output.write(rtn.getBytes("utf-8"));
		} finally {
			output.close();
		}

		return outputPath;
	}

	/**
	 * Produces the same XML as the first half of `sendReport` without delivering it anywhere; the
	 * two bodies repeat the same page loop and must be changed together.
	 */
	public final String buildXml(String source) {
		this.source = source;
		// Replacing the builder discards any earlier document, so a reused instance never mixes
		// two outputs.
		out = new StringBuilder();

		out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		out.append("<AIDocument>\n");
		// The title is inserted without escaping, so a report name holding quotes or angle
		// brackets changes the markup.
		out.append(String.format("<AIReport scriptVersion=\"%d\" docVersion=\"%d\" title=\"%s\">\n", this.scriptVersion, this.docVersion, title));
		// A non-empty `styleInfo.text` replaces the whole page list with a single `NoneData`
		// element, and the style table is then skipped too.
		if (this.styleInfo.text.length() != 0) {
			out.append(String.format("<NoneData stream=\"%s\"/>", this.styleInfo.text));
		} else {
			// Pages are numbered from 1 in the script manager, so index 0 fetches page 1 and is
			// also written as `Page number="1"`.
			int pSize = scriptManager.getPageSize();
			for (int index = 0; index < pSize; index++) {
				AIPage page = scriptManager.getPage(index + 1);
				// Width and height are requested in `MM_LOMETRIC` units, and the margins follow in
				// left, top, right, bottom order.
				AIPaperInfo pInfo = styleInfo.getPaperInfo(page.getPaperInfo());
				String orientation = "VERTICAL";
				if (pInfo.getLandScape()) {
					orientation = "HORIZONTAL";
				}
				out.append(String.format("<PaperInfo name=\"%s\" size=\"%dx%d\" value=\"%d\" orientation=\"%s\" margin=\"%d %d %d %d\"/>\n", pInfo.getPaperName(), pInfo.getWidth(AIPaperInfo.MM_LOMETRIC, false), pInfo.getHeight(AIPaperInfo.MM_LOMETRIC, false), pInfo.getDmPaperSize(), orientation, pInfo.getLeftMargin(), pInfo.getTopMargin(), pInfo.getRightMargin(), pInfo.getBottomMargin()));
				out.append(String.format("<Page number=\"%d\"/>\n", index + 1));

				// With store type 0 the page's objects are first turned into table grids here,
				// because `writeTables` reads only the page's tables.
				if (scriptManager.getReportStoreType() == 0)
					// 미리 페이지를 다 만들었으면 중간 처리해야할 것들을 수 오브젝트로
					// Table화 시킨다.
					page.CreateTable(styleInfo, bandInfo, pSize, true);

				// write page out
				writeTables(page);

				// Elements are written per page in a fixed order: tables, plain secure images,
				// barcode objects, then the markAny image. A reader that walks the elements sees
				// them in that order.
				if (!page.secureImageContainer.isEmpty())
					writeSecureImages(page.secureImageContainer);

				// Barcode objects are encoded only in the `bcqre` copy-protection mode; in any
				// other mode the page's `bcqreImageContainer` is ignored.
				if (reqres.getParam("copyprotection").equals("bcqre"))
					if (!page.bcqreImageContainer.isEmpty()) 
						writeSecureObjects(page.bcqreImageContainer);
				
				// The same markAny coordinates are repeated on every page, with the literal body
				// `KeyValue`.
				if (this.scriptManager.markAnyImage != null) {
					if(!suppressImages)
					out.append(String.format("<markAnyImage  wmLeft=\"%d\" wmTop=\"%d\" cpLeft=\"%d\" cpTop=\"%d\" cpWidth=\"%d\" cpHeight=\"%d\" piLeft=\"%d\" piTop=\"%d\">KeyValue</markAnyImage>\n", this.scriptManager.markAnyImage.wmLeft, this.scriptManager.markAnyImage.wmTop, this.scriptManager.markAnyImage.cpLeft, this.scriptManager.markAnyImage.cpTop, this.scriptManager.markAnyImage.cpWidth, this.scriptManager.markAnyImage.cpHeight, this.scriptManager.markAnyImage.piLeft, this.scriptManager.markAnyImage.piTop));
				}

				// The comparison is against the four-letter string "null", not a null reference.
				// Pages are closed only when copy protection holds that text.
				if (this.scriptManager.reqres.copyProtection.equals("null")) {
					page.close();
				}

			}		
			// The style table is built once, after all pages, so it sees the `hasWatermark` value
			// left by the last page.
			out.append(buildStyleMappingTable());
		}
		out.append("</AIReport>\n");
		out.append("</AIDocument>\n");
		
		return out.toString();
	}

	/**
	 * Builds the document and then picks one delivery path, checked in this order: markAny and
	 * bcqre write plain XML and close the response; bcqreHTML leaves it in `out`; then
	 * `convertMode` decides. Checked exceptions escape undeclared through `rethrow`.
	 */
	public final void sendReport(String source) {

		try {
			
			// Compression is switched on by the mere presence of the `ContentCompress` property,
			// whatever its value.
			if (AIScriptManager.aiProps.getProperties("ContentCompress") != null) {
				compressContent = true;
			}
			else
				compressContent = false;
			
			// From here to the closing tags the code matches `buildXml`; only the delivery below
			// differs.
			this.source = source;
			out = new StringBuilder();
			out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			out.append("<AIDocument>\n");
			out.append(String.format("<AIReport scriptVersion=\"%d\" docVersion=\"%d\" title=\"%s\">\n", this.scriptVersion, this.docVersion, title));

			if (this.styleInfo.text.length() != 0) {
				out.append(String.format("<NoneData stream=\"%s\"/>", this.styleInfo.text));
			} else {
				int pSize = scriptManager.getPageSize();
				for (int index = 0; index < pSize; index++) {
					AIPage page = scriptManager.getPage(index + 1);
					AIPaperInfo pInfo = styleInfo.getPaperInfo(page.getPaperInfo());
					String orientation = "VERTICAL";
					if (pInfo.getLandScape()) {
						orientation = "HORIZONTAL";
					}
					out.append(String.format("<PaperInfo name=\"%s\" size=\"%dx%d\" value=\"%d\" orientation=\"%s\" margin=\"%d %d %d %d\"/>\n", pInfo.getPaperName(), pInfo.getWidth(AIPaperInfo.MM_LOMETRIC, false), pInfo.getHeight(AIPaperInfo.MM_LOMETRIC, false), pInfo.getDmPaperSize(), orientation, pInfo.getLeftMargin(), pInfo.getTopMargin(), pInfo.getRightMargin(), pInfo.getBottomMargin()));
					out.append(String.format("<Page number=\"%d\"/>\n", index + 1));

					if (scriptManager.getReportStoreType() == 0)
						// 미리 페이지를 다 만들었으면 중간 처리해야할 것들을 수 오브젝트로
						// Table화 시킨다.
						page.CreateTable(styleInfo, bandInfo, pSize, true);

					// write page out
					writeTables(page);

					if (!page.secureImageContainer.isEmpty())
						writeSecureImages(page.secureImageContainer);
					
					if (reqres.getParam("copyprotection").equals("bcqre"))
						if (!page.bcqreImageContainer.isEmpty()) 
							writeSecureObjects(page.bcqreImageContainer);

					if (this.scriptManager.reqres.copyProtection.equals("null"))
						page.close();
				}
				out.append(buildStyleMappingTable());
			}
			out.append("</AIReport>\n");
			out.append("</AIDocument>\n");

			// Plain XML paths close the response output stream, so nothing can be written to the
			// response after this method returns.
			if (reqres.getParam("copyprotection").equals("markAny")) {
				this.reqres.getResponse().getOutputStream().write(out.toString().getBytes("UTF-8"));
				this.reqres.getResponse().getOutputStream().flush();
				this.reqres.getResponse().getOutputStream().close();
				return;
			}

			// This mode returns with the complete XML still in `out`; `render()` then hands it to
			// its caller.
			if (reqres.getParam("copyprotection").equals("bcqreHTML")) {
				return;
			}
			if (reqres.getParam("copyprotection").equals("bcqre")) {
				this.reqres.getResponse().getOutputStream().write(out.toString().getBytes("UTF-8"));
				this.reqres.getResponse().getOutputStream().flush();
				this.reqres.getResponse().getOutputStream().close();
				return;
			}
			
			
			// Modes are matched by substring in this order, so a value containing both "LOCAL" and
			// "CHAIN" takes the empty LOCAL branch. LOCAL and SERVER produce no output here at
			// all.
			String mode = reqres.getParameterB("convertMode");
			if (mode.indexOf("LOCAL") != -1) {
				
			} else if (mode.indexOf("SERVER") != -1) {

			} else if (mode.indexOf("CHAIN") != -1) {
					// CHAIN sends the same plain UTF-8 XML as the copy-protection modes.
					this.reqres.getResponse().getOutputStream().write(out.toString().getBytes("UTF-8"));
					this.reqres.getResponse().getOutputStream().flush();
					this.reqres.getResponse().getOutputStream().close();
			} else {

				String keyStr = "0000000000000000";
				ByteCipher cipher = new ByteCipher(0);
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				try {
					// The content length written into the header is this UTF-8 byte count, not the
					// character count of `out`.
					byte[] content = out.toString().getBytes("UTF-8");

					StringBuilder p = new StringBuilder();
					// Builds a space-separated `key=value` list that starts with ` script_type=1`.
					// `reportMode` and `reportParams` are left out, and parameters whose value is
					// null are skipped.
					p.append(" script_type=1");
					Enumeration en = reqres.getParameterNames();
					while (en.hasMoreElements()) {
						String key = (String) en.nextElement();

						if (key.equals("reportMode"))
							continue;
						if (key.equals("reportParams"))
							continue;

						String value = reqres.getParameter(key);

						if (value != null) {
							// `init_mode` is replaced by a one-letter code followed by an
							// `auth_no` pair. A value outside the listed ten drops both pairs,
							// because `continue` skips to the next parameter name.
							if (key.equals("init_mode")) {

								String md5key = "";
								if (value.equals("print_dialog"))
									md5key = "D";
								else if (value.equals("print"))
									md5key = "R";
								else if (value.equals("excel"))
									md5key = "E";
								else if (value.equals("pdf"))
									md5key = "F";
								else if (value.equals("html"))
									md5key = "H";
								else if (value.equals("jungum"))
									md5key = "J";
								else if (value.equals("hwp"))
									md5key = "W";
								else if (value.equals("tif"))
									md5key = "T";
								else if (value.equals("save"))
									md5key = "S";
								else if (value.equals("view"))
									md5key = "P";
								else
									continue;

								p.append(" ");
								p.append(key);
								p.append("=");
								p.append(md5key);

								p.append(" ");
								p.append("auth_no");
								p.append("=");
								// The number is 5927 plus the first `euc-kr` byte of the letter.
								// For "R" the byte is 82, so `auth_no=6009`; for "P" it is 80,
								// giving 5927 + 80 = 6007.
								int authNo = 5927 + md5key.getBytes("euc-kr")[0];
								p.append(Integer.toString(authNo));

							} else {
								// Other values are appended unescaped, so a value containing
								// spaces or `=` cannot be told apart from the separators when the
								// list is read back.
								p.append(" ");
								p.append(key);
								p.append("=");
								p.append(value);
							}
						}
					}

					// `%-260s` pads with spaces to 260 characters and `toNullPadded` turns those
					// spaces into NULs. "ViewerParam" becomes 11 letters plus 249 NULs, which is
					// 260 UTF-8 bytes.
					String config = toNullPadded(String.format("%-260s", "ViewerParam"));
					String params = p.toString();

					String servletPath = reqres.getRequest().getServletPath();
					String[] tmp = servletPath.split("/");
					String scriptName = servletPath;
					// Only the last path segment is kept, so "/report/view.jsp" becomes "view.jsp"
					// and then "view.txt". `replaceAll` changes every "jsp" in the name, not only
					// the extension.
					scriptName = tmp[tmp.length - 1];
					scriptName = toNullPadded(String.format("%-260s", scriptName.replaceAll("jsp", "txt")));
					// Container layout, with all integers 4-byte little-endian: a fixed leading
					// integer, the key length, the encrypted key, the 260-byte config block, the
					// parameter length and parameter bytes, the encrypted 260-byte script name,
					// the content length, and the encrypted content.
					o.write(intToBytes(100104, ByteOrder.LITTLE_ENDIAN));
					o.write(intToBytes(keyStr.length(), ByteOrder.LITTLE_ENDIAN));
					o.write(cipher.encryptBytes(keyStr.getBytes("UTF-8")));
					o.write(config.getBytes("UTF-8"));
					byte[] param = params.getBytes("UTF-8");
					o.write(intToBytes(param.length, ByteOrder.LITTLE_ENDIAN));
					o.write(param);
					// The keep-zeros variant is used for the NUL-padded name, while the content
					// and key use `encryptBytes`; the reader relies on this exact distinction.
					o.write(cipher.encryptBytesKeepZeros(scriptName.getBytes("UTF-8")));
					// The length comes from the plaintext content array, written before the
					// encrypted bytes themselves.
					o.write(intToBytes(content.length, ByteOrder.LITTLE_ENDIAN));

					o.write(cipher.encryptBytes(content));

					// Compression applies only to the HTTP response. `reset()` clears headers and
					// any buffered body before the content type is set, and a file written for
					// `renderToFile` is never compressed.
					if (compressContent && !saveToFile) {
						this.reqres.getResponse().reset();
						this.reqres.getResponse().setContentType("application/octet-stream");
						compressedWriter = new DeflateResponseStream(false, this.reqres.getResponse(), null);
						compressedWriter.writeBytes(o.toByteArray());
						compressedWriter.finish();
					} else if (!saveToFile) {
						// Without compression the raw container bytes go to the response, and the
						// stream is then closed.
						this.reqres.getResponse().getOutputStream().write(o.toByteArray());
						this.reqres.getResponse().getOutputStream().flush();
						this.reqres.getResponse().getOutputStream().close();
					} else {
						// For `renderToFile` the container is stored under a new random name,
						// which is what `renderToFile` returns.
						outputPath = newTempPath();
						FileOutputStream output = new FileOutputStream(outputPath);
						try {
							output.write(o.toByteArray());
						} finally {
							output.close();
						}
					}
				} catch (Exception e) {
					// Any failure while packing is logged with code `#1010`, then wrapped and
					// rethrown.
					logError("close() #1010 " + e);
					throw new Exception(e);
				}

			}
		} catch (Throwable thrown) {
			// The generic helper lets the checked exception leave this method even though
			// `sendReport` declares no `throws` clause.
			throw rethrow(thrown);
		}

	}

	/**
	 * Writes each table of a page in this order: a `ChainTable` with its boundary lists, draw
	 * objects with negative z-index, the cells, then the other draw objects. An `AI_WATERMARK1`
	 * image with z-index "99" is held back and written once after all tables.
	 */
	private void writeTables(AIPage page) {
		// Reset per page, so the flag means "the page just written has a held-back watermark".
		hasWatermark = false;
		
		// Any table that is not a `CrossTable2` is cast to `AITableGrid`; no other table type is
		// handled.
		ListIterator iterator = page.getTableIterator();
		while (iterator.hasNext()) {
			AITable table = (AITable) iterator.next();
			List drawObjects;
			List cells;
			List columnPos;
			List rowPos;
			if (table instanceof CrossTable2) {
				drawObjects = ((CrossTable2) table).drawObjects;
				cells = ((CrossTable2) table).cells;
				columnPos = ((CrossTable2) table).xBounds;
				rowPos = ((CrossTable2) table).yBounds;
			} else {
				drawObjects = ((AITableGrid) table).drawObjects;
				cells = ((AITableGrid) table).cells;
				columnPos = ((AITableGrid) table).columnEdges;
				rowPos = ((AITableGrid) table).rowEdges;
			}

			// draw objects ordered by z-index; negative ones are written before the cells
			TreeMap dobjMap = new TreeMap();
			// Map keys are strings, so the `TreeMap` sorts them lexicographically. That matches
			// numeric order only because both parts are zero-padded to five digits.
			TreeMap negMap = new TreeMap();
			int idx = 0;
			ListIterator doIt = drawObjects.listIterator();
			while (doIt.hasNext()) {
				AIDrawObj obj = (AIDrawObj) doIt.next();
				idx++;
				AIObjectStyle style = styleInfo.getObjectStyle(obj.style);
				// `imageZIndex` is a string converted with `atoi`. The z-index must be below
				// 100000, or the five-digit padding no longer orders the keys.
				int zOrder = AIFunction.atoi(style.imageZIndex);
				if (zOrder < 0) {
					// Negative z-index is shifted by 99999, so -1 gives "99998" and -2 gives
					// "99997": the deeper object sorts, and is written, first. The running `idx`
					// breaks ties in list order, for example z 3 at position 12 gives
					// "00003@00012".
					negMap.put(String.format("%05d@%05d", zOrder + 99999, idx), obj);
				} else {
					dobjMap.put(String.format("%05d@%05d", zOrder, idx), obj);
				}
			}

			// `List.toString` yields "[0, 120, 240]". Stripping the brackets and spaces leaves
			// "0,120,240" for the attribute.
			String columnPositions = columnPos.toString();
			String rowPositions = rowPos.toString();
			columnPositions = columnPositions.substring(1, columnPositions.length() - 1).replace(" ", "");
			rowPositions = rowPositions.substring(1, rowPositions.length() - 1).replace(" ", "");
			out.append(String.format("<ChainTable colpos=\"%s\" rowpos=\"%s\" />\n", columnPositions, rowPositions));
			Iterator it = negMap.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				AIDrawObj obj = (AIDrawObj) negMap.get(key);
				writeObject(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj);
			}
			// Boundary lists hold one more edge than there are columns or rows, so three column
			// edges mean two columns.
			int cols = columnPos.size() - 1;
			int rows = rowPos.size() - 1;

			// Null entries mark grid slots covered by a spanning cell, and they are skipped so
			// each merged cell is written only once.
			for (int r = 0; r < rows; r++) {
				List rowCells = (List) cells.get(r);
				for (int c = 0; c < cols; c++) {
					AICellObj cell = (AICellObj) rowCells.get(c);
					if (cell == null)
						continue;
					int rowSpan = cell.getRowSpan();
					int colSpan = cell.getColSpan();
					// The size comes from the edge lists using the spans. With row edges
					// [0,50,100,150], a cell at r=0 with rowSpan 2 gets top 0, bottom 100 and
					// height 100.
					int ctop = ((Integer) rowPos.get(r)).intValue();
					int cleft = ((Integer) columnPos.get(c)).intValue();
					int cbottom = ((Integer) rowPos.get(r + rowSpan)).intValue();
					int cright = ((Integer) columnPos.get(c + colSpan)).intValue();
					writeObject(cleft, ctop, cright - cleft, cbottom - ctop, cell);
				}
			}
			
			// Keys come back in sorted z-order, so higher z-index objects come later in the XML.
			for (Object key : dobjMap.keySet()) {
				AIDrawObj obj = (AIDrawObj) dobjMap.get(key);
				if (obj.getType() == 9)
				{
					AIObjectStyle style = styleInfo.getObjectStyle(obj.style);
					// The watermark check needs both type 9 and the exact name and z-index. A
					// matching object is only flagged here, not written.
					if (obj.getName().equals("AI_WATERMARK1") && style.imageZIndex.equals("99"))
						hasWatermark = true;
					else
						writeObject(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj);					
				}
				else
						writeObject(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj);
			}
		}
		
		// After all tables are written, the page is scanned again for the first matching
		// watermark, which is written alone. Any further match on the same page is never written.
		if (hasWatermark)
		{
			boolean bDone = false;
			iterator = page.getTableIterator();
			while (iterator.hasNext() && bDone == false) {
				AITable table = (AITable) iterator.next();
				// The same cast rule as above: anything that is not a `CrossTable2` is read as an
				// `AITableGrid`.
				List drawObjects = (table instanceof CrossTable2) ? ((CrossTable2) table).drawObjects : ((AITableGrid) table).drawObjects;
				ListIterator doIt = drawObjects.listIterator();
				while (doIt.hasNext()) {
					AIDrawObj obj = (AIDrawObj) doIt.next();
					if (obj.getType() == 9)
					{
						AIObjectStyle style = styleInfo.getObjectStyle(obj.style);
						if (obj.getName().equals("AI_WATERMARK1") && style.imageZIndex.equals("99"))
						{
							writeObject(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj);
							bDone = true;
							break;
						}
					}
				}
			}			
		}
	}

	/**
	 * Writes one cell or draw object at the given box and then, if its style has a link, a `Link`
	 * element. The element is chosen from the style type: cell, image, barcode, chart or text.
	 */
	private void writeObject(int left, int top, int width, int height, AIObject object) {
		int style;
		List listTextLineInfo;
		int rowSpan = 1, colSpan = 1;
		String name;
		Object value;
		// Draw objects carry their text lines directly. Cells compute them from the style info and
		// also supply their spans, which stay 1 for draw objects.
		if (object instanceof AIDrawObj) {
			style = ((AIDrawObj) object).style;
			listTextLineInfo = ((AIDrawObj) object).listTextLineInfo;
			name = ((AIDrawObj) object).name;
			value = ((AIDrawObj) object).value;
		} else {
			style = ((AICellObj) object).style;
			listTextLineInfo = ((AICellObj) object).getTextLineInfo(styleInfo);
			name = ((AICellObj) object).name;
			value = ((AICellObj) object).value;
			rowSpan = ((AICellObj) object).getRowSpan();
			colSpan = ((AICellObj) object).getColSpan();
		}

		// An empty name is written as "unnamed", and the `Link` element below uses the same value.
		if (name.equals(""))
			name = "unnamed";
		AIObjectStyle oS = styleInfo.getObjectStyle(style);
		// A hidden style writes nothing, not even its `Link` element.
		if (oS.show == false)
			return; // hide=y
		int type = oS.type;
		// Cells are always written as `CellObject`, whatever type their style declares.
		if (object instanceof AICellObj)
			type = 0;

		if (type == 0) {
			// cell object
			String rs = "";
			String cs = "";
			if (rowSpan > 1)
				rs = String.format(" rs=\"%d\"", rowSpan);
			if (colSpan > 1)
				cs = String.format(" cs=\"%d\"", colSpan);
			
			String fc = "";
			// `rs` and `cs` appear only for spans above 1; `fixedCell` appears only when the style
			// sets it.
			if (oS.fixedCell == true)
				fc = " fixedCell=\"y\"";
			
			// With no text lines the element is self-closing. Otherwise the body holds either a
			// raw number or `Text` runs.
			if (listTextLineInfo == null || listTextLineInfo.isEmpty()) {
				out.append(String.format("<CellObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\"%s%s%s/>\n", left, top, width, height, "obj_style_" + style, name, fc, rs, cs));
			} else {
				out.append(String.format("<CellObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\"%s%s%s>", left, top, width, height, "obj_style_" + style, name, fc, rs, cs));
				// Numeric values are written with `toString` and bypass the per-run styling
				// entirely.
				if (value instanceof Integer || value instanceof Double || value instanceof Float || value instanceof Long)
					out.append(value);
				else {
					// Each run is compared with the style's default char shape, and only the
					// attributes that differ go into the `s` attribute.
					AICharShape object_defaultCharShape = styleInfo.getCharShape(oS.charShape);
					int lineSize = listTextLineInfo.size();
					for (int l = 0; l < lineSize; l++) {
						TextParagraph lineInfo = (TextParagraph) listTextLineInfo.get(l);
						int runSize = lineInfo.getRunCount();
						for (int r = 0; r < runSize; r++) {
							TextRun runInfo = lineInfo.getRun(r);
							AICharShape charShape = styleInfo.getCharShape(runInfo.getStyle());
							StringBuilder style_diff = new StringBuilder();
							// Flag bits 0x1 face, 0x2 size, 0x4 color, 0x8 bold, 0x10 italic and
							// 0x20 underline each add one field, joined by ";". For example 0x6
							// with height 10 and color 255 gives "fS:10pt;fC:255".
							long diffCode = object_defaultCharShape.getDifferenceFlag(charShape);
							if (diffCode != 0) {
								if ((diffCode & 0x1) == 0x1)
									style_diff.append("fN:" + styleInfo.getFontFace(charShape.getFontFace()));
								if ((diffCode & 0x2) == 0x2) {
									if (style_diff.length() != 0)
										style_diff.append(";");
									style_diff.append("fS:" + charShape.getHeight() + "pt");
								}
								if ((diffCode & 0x4) == 0x4) {
									if (style_diff.length() != 0)
										style_diff.append(";");
									style_diff.append("fC:" + charShape.fontColor);
								}
								if ((diffCode & 0x8) == 0x8) {
									if (style_diff.length() != 0)
										style_diff.append(";");
									if (charShape.bold == true)
										style_diff.append("fB:1");
									else
										style_diff.append("fB:0");
								}
								if ((diffCode & 0x10) == 0x10) {
									if (style_diff.length() != 0)
										style_diff.append(";");
									if (charShape.italic == true)
										style_diff.append("fI:1");
									else
										style_diff.append("fI:0");
								}
								if ((diffCode & 0x20) == 0x20) {
									if (style_diff.length() != 0)
										style_diff.append(";");
									if (charShape.underline == true)
										style_diff.append("fU:1");
									else
										style_diff.append("fU:0");
								}
							}
							if (style_diff.length() == 0) {
								// "&" is replaced first so that the entities added for "<" and ">"
								// are not escaped a second time.
								out.append(String.format("<Text xml:space=\"preserve\">%s</Text>", runInfo.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
							} else {
								out.append(String.format("<Text xml:space=\"preserve\" s=\"%s\">%s</Text>", style_diff,
										runInfo.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
							}
						}
						// A `lft` element separates lines: one after every line except the last,
						// and after the last too when it ends in a wrap.
						if (l < lineSize - 1 || lineInfo.wrapped)
							out.append(String.format("<Text lft=\"1\"></Text>"));
					}
				}
				out.append("</CellObject>\n");
			}
		} else // draw object
		{
			// Style types 5 and 9 are images, 7 is a barcode and 6 is a chart; any other type goes
			// to the text branch.
			switch (type) {
			case 5:
			case 9: {
				// image
				if (oS.binData.equals("url")) {
					try {
						String imgUrl;
						// Uses the single-argument `URLDecoder.decode`, which decodes with the
						// platform default charset.
						String decoded = URLDecoder.decode(object.getText());
						if (decoded.startsWith("file://")) {
							StringBuilder callUrl = new StringBuilder();
							callUrl.append(this.reqres.getURL2());
							callUrl.append(AIScriptManager.aiURL.getFlashCallTag());
							// The name is joined with "&" when the call tag already has a query
							// string, and with "?" otherwise.
							if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1)
								callUrl.append("&nameTag=");
							else
								callUrl.append("?nameTag=");
							callUrl.append(decoded.substring(7));
							imgUrl = callUrl.toString();
						} else {
							String imgPath;
							// A non-empty `imageSource` in the style overrides the object's own
							// text as the image path.
							if (oS.imageSource.equals(""))
								imgPath = object.getText();
							else
								imgPath = oS.imageSource;
							String absoluteProp = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");
							if (absoluteProp == null && !oS.absoluteURL) {
								// drop the scheme and host, keep the path on this server's URL
								String[] parts = imgPath.split("/");
								StringBuilder relPath = new StringBuilder();
								for (int i = 3; i < parts.length; i++) {
									relPath.append("/");
									relPath.append(parts[i]);
								}
								imgUrl = this.reqres.getURL() + relPath.toString();
							} else {
								imgUrl = imgPath;
							}
						}
						// A failure while building the address is logged with `#1050` and the
						// object is skipped, including its link.
						out.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", left, top, width, height, "obj_style_" + style, name, imgUrl.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
					} catch (Exception e) {
						this.logError("#1050 " + e);
						return;
					}
				} else if (oS.binData.equals("stream")) {
					// Stream data is written without escaping, so it must not contain markup
					// characters.
					out.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", left, top, width, height, "obj_style_" + style, name, object.getText()));
				} else if (oS.binData.equals("file")) {
					out.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", left, top, width, height, "obj_style_" + style, name, object.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
				} else {
					out.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", left, top, width, height, "obj_style_" + style, name, object.getText()));
				}
			}
				break;
			case 7: {
				// barcode
				AIBinData binData = styleInfo.getBinData(oS.binData);
				String barcode = object.getText();

				if (binData == null)
					return;

				// When a report file is set, the object's stored `value` string is written instead
				// of rendering a new image. It is tagged with the "image_style_0" style index.
				if (this.scriptManager.reportFile != null) {
					String meta = (String) ((AIDrawObj) object).value;
					out.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", left, top, width, height, "obj_style_" + this.styleInfo.getObjectStyleIndex("image_style_0"), name, meta));
					return;
				}
				// The barcode is drawn into a base64 string; a render failure is logged with
				// `#4010-2` and skips the object.
				BarcodeImageBuilder bImage = new BarcodeImageBuilder(left, top, width, height, barcode, binData.data, this.reqres);
				String source;
				try {
					source = bImage.render("BASE64_STREAM");
				} catch (Exception e) {
					this.logError("#4010-2 " + e);
					return;
				}
				out.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", left, top, width, height, "obj_style_" + this.styleInfo.getObjectStyleIndex("image_style_0"), name, source));
			}
				break;
			case 6: {
				// chart
				AIBinData binData = styleInfo.getBinData(oS.binData);
				String text = object.getText();

				if (binData == null)
					return;

				// The chart renderer follows the bin data type: 2 or 6 selects `JFreeChartImage`,
				// 7 selects `ChartDirectorImage`, and anything else selects `GenericChartImage`.
				String imageTag = "AIChart";
				if (binData.type == 2 || binData.type == 6) 
					imageTag = "JFreeChart";
				else if (binData.type == 7)
					imageTag = "ChartDirector";

				// As with barcodes, a report file means the stored value is written. Here, though,
				// it keeps the object's own style, while rendered charts below use
				// "image_style_0".
				if (this.scriptManager.reportFile != null) {
					String meta = (String) ((AIDrawObj) object).value;
					out.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", left, top, width, height, "obj_style_" + style, name, meta));
					return;
				}
				String imgSource = "";
				// This renderer's `render` call is not wrapped in a try block, so its exceptions
				// leave `writeObject` instead of only skipping the object.
				if (imageTag.indexOf("JFreeChart") != -1) {
					JFreeChartImage cImage = new JFreeChartImage(left, top, width, height, text, binData.data, this.reqres, oS, styleInfo, ((AIDrawObj) object).getName());
					imgSource = cImage.render("BASE64_STREAM");
				} else {
				if (imageTag.indexOf("ChartDirector") != -1) {
						ChartDirectorImage cImage = new ChartDirectorImage(left, top, width, height, text, binData.data, this.reqres, oS, styleInfo, ((AIDrawObj) object).getName());
						try {
							imgSource = cImage.render("BASE64_STREAM");
						} catch (Exception e) {
							this.logError("#4010 " + e);
							return;
						}
					} else {
						GenericChartImage cImage = new GenericChartImage(left, top, width, height, text, binData.data, this.reqres, oS, styleInfo, ((AIDrawObj) object).getName());
						try {
							imgSource = cImage.render("BASE64_STREAM");
						} catch (Exception e) {
							this.logError("#4010 " + e);
							return;
						}
					}
				}

				// Every rendered chart is written with the style index of "image_style_0",
				// whatever the object's own style.
				out.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", left, top, width, height, "obj_style_" + this.styleInfo.getObjectStyleIndex("image_style_0"), name, imgSource));
			}
				break;
			default: {
				String fc = "";
				if (oS.fixedCell == true)
					fc = " fixedCell=\"y\"";				
				
				// text 또는 image인 경우
				if (listTextLineInfo == null || listTextLineInfo.isEmpty()) {
					// Without text lines the object's plain text is escaped and used as the body.
					// `fixedCell` is written only on the element with text runs.
					String objText = object.getText();
					out.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\">%s</DrawObject>\n", left, top, width, height, "obj_style_" + style, name, objText.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
				} else {
					out.append(String.format("<DrawObject left=\"%d\" top=\"%d\" width=\"%d\" height=\"%d\" style=\"%s\" name=\"%s\"%s>", left, top, width, height, "obj_style_" + style, name, fc));
					// The text-run serialization below follows the same rules as the cell branch
					// above, so a change to one should be made to both.
					if (value instanceof Integer || value instanceof Double || value instanceof Float || value instanceof Long)
						out.append(value);
					else {
						AICharShape object_defaultCharShape = styleInfo.getCharShape(oS.charShape);
						int lineSize = listTextLineInfo.size();
						for (int l = 0; l < lineSize; l++) {
							TextParagraph lineInfo = (TextParagraph) listTextLineInfo.get(l);
							int runSize = lineInfo.getRunCount();
							for (int r = 0; r < runSize; r++) {
								TextRun runInfo = lineInfo.getRun(r);
								AICharShape charShape = styleInfo.getCharShape(runInfo.getStyle());
								StringBuilder style_diff = new StringBuilder();
								long diffCode = object_defaultCharShape.getDifferenceFlag(charShape);
								if (diffCode != 0) {
									if ((diffCode & 0x1) == 0x1)
										style_diff.append("fN:" + styleInfo.getFontFace(charShape.getFontFace()));
									if ((diffCode & 0x2) == 0x2) {
										if (style_diff.length() != 0)
											style_diff.append(";");
										style_diff.append("fS:" + charShape.getHeight() + "pt");
									}
									if ((diffCode & 0x4) == 0x4) {
										if (style_diff.length() != 0)
											style_diff.append(";");
										style_diff.append("fC:" + charShape.fontColor);
									}
									if ((diffCode & 0x8) == 0x8) {
										if (style_diff.length() != 0)
											style_diff.append(";");
										if (charShape.bold == true)
											style_diff.append("fB:1");
										else
											style_diff.append("fB:0");
									}
									if ((diffCode & 0x10) == 0x10) {
										if (style_diff.length() != 0)
											style_diff.append(";");
										if (charShape.italic == true)
											style_diff.append("fI:1");
										else
											style_diff.append("fI:0");
									}
									if ((diffCode & 0x20) == 0x20) {
										if (style_diff.length() != 0)
											style_diff.append(";");
										if (charShape.underline == true)
											style_diff.append("fU:1");
										else
											style_diff.append("fU:0");
									}
								}
								if (style_diff.length() == 0) {
									out.append(String.format("<Text xml:space=\"preserve\">%s</Text>", runInfo.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
								} else {
									out.append(String.format("<Text xml:space=\"preserve\" s=\"%s\">%s</Text>", style_diff,
											runInfo.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
								}
							}
							if (l < lineSize - 1 || lineInfo.wrapped)
								out.append(String.format("<Text lft=\"1\"></Text>"));
						}
					}
					out.append("</DrawObject>\n");
				}
			}
				
			} 
			
		} // end of else
			
		// Link index 0 means no link; any other index is looked up and written as a separate
		// `Link` element after the object.
		if (oS.link == 0)
			return;
		AILinkInfo lInfo = styleInfo.getLinkInfo(oS.link);
		// `name` and the `type`, `target`, `style` and `stream` values are inserted without
		// escaping. `url` and `title` are escaped, quotes included, because they may hold
		// arbitrary text.
		out.append("<Link objName=\"" + name + "\"");
		if (lInfo.type.equals("") == false)
			out.append(" type=\"" + lInfo.type + "\"");
		if (lInfo.url.equals("") == false)
			out.append(" url=\"" + lInfo.url.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\"");
		if (lInfo.target.equals("") == false)
			out.append(" target=\"" + lInfo.target + "\"");
		if (lInfo.title.equals("") == false)
			out.append(" title=\"" + lInfo.title.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;") + "\"");
		if (lInfo.style.equals("") == false)
			out.append(" style=\"" + lInfo.style + "\"");
		if (lInfo.stream.equals("") == false)
			out.append(" stream=\"" + lInfo.stream + "\"");
		out.append("/>\n");
	}

	/**
	 * Writes the barcode and copy-protection entries of a page; entries of any other type are
	 * ignored.
	 */
	private void writeSecureObjects(List<PageImageEntry> s) {

		try {
			for (int index = 0; index < s.size(); index++) {
				PageImageEntry cf = s.get(index);
				// The barcode carries a complete document made from everything in `out` so far
				// plus a style table and closing tags. Pages after this one are therefore not in
				// it, while this page's own tables are.
				if (cf.type.equals("barcode"))
				{					
					// the style table closes the document written so far, which then goes into the barcode
					String xml = String.format("%s%s%s%s", out.toString(), buildStyleMappingTable(), "</AIReport>\n","</AIDocument>\n");
					
					String rMsg = "";

					// A missing config path property is passed as an empty string.
					String bcqreActiveXConfigPath = AIScriptManager.aiProps.getProperties("bcqreActiveXConfigPath");
					if (bcqreActiveXConfigPath == null) {
						bcqreActiveXConfigPath = "";
					}

					// The issuer profile is loaded again for every barcode entry. A reply
					// containing "FAIL$" is logged with `#1340` and ends the render with an
					// exception.
					rMsg = EzIssuerJava.LoadProfile1(bcqreActiveXConfigPath);
					if (rMsg.indexOf("FAIL$") >= 0) {
						logError("#1340 " + rMsg);
						throw new Exception(rMsg);
					}

					// BarCode 하나
					String XX2Bin = "";		

					BarCodeData m_pBarCodeData = new BarCodeData();
					utill m_addData = new utill();

					byte[] encData = null;
					try {
						// The XML is converted with `getBytes()` and so uses the platform default
						// charset, unlike the UTF-8 used for delivery.
						encData = m_addData.addFile(null, xml.getBytes(), "XML");
					} catch (Exception e) {
						logError("#1345 " + e);
						throw new Exception(e);
					}

					// Success is recognized only by "OK$" in the returned text; otherwise the
					// reply is logged with `#1350` and thrown.
					XX2Bin = EzIssuerJava.CreateMatrix2Bin(cf.docNumber, cf.docName, cf.pageNames, 0, m_pBarCodeData, "", 0, "", encData);
					if (XX2Bin.indexOf("OK$") < 0) // failed
					{
						logError("#1350 " + XX2Bin);
						throw new Exception(XX2Bin);
					}

					// Only the first buffer of the result vector is used.
					Vector vecResult = (Vector) m_pBarCodeData.getVector();
					byte[] dumpBuffer = null;
					String fValue = "";
					dumpBuffer = (byte[]) vecResult.elementAt(0);
					// The MIME encoder breaks the base64 text into lines of 76 characters
					// separated by CRLF. The body is then framed as "OK$", the base64 text and
					// "$".
					fValue = java.util.Base64.getMimeEncoder().encodeToString(dumpBuffer);
					// Position and size fields are inserted as text with `%s`; `minHeight` and
					// `maxHeight` are written only for barcode entries.
					String tagHeader = String.format("<SecureImage left=\"%s\" top=\"%s\" width=\"%s\" minHeight=\"%s\" maxHeight=\"%s\" height=\"%s\" type=\"BCQRE:EncBarcoder\" ", cf.left, cf.top, cf.width, cf.minHeight, cf.maxHeight, cf.height);
					tagHeader = tagHeader + "docNumber=\"" + cf.docNumber + "\" docName=\"" + cf.docName + "\" pageNames=\"" + cf.pageNames + "\">";
					tagHeader = tagHeader + "OK$" + fValue + "$</SecureImage>\r\n";
					out.append(tagHeader);
				}
				else
					if (cf.type.equals("copyprotection"))
					{
						String tagHeader = String.format("<SecureImage left=\"%s\" top=\"%s\" width=\"%s\" height=\"%s\" type=\"BCQRE:prnCPGen\"" , cf.left, cf.top, cf.width, cf.height);
						// The pattern flags are written only when false, as "n"; when they are
						// absent the reader keeps its default.
						if (!cf.pattern1)
							tagHeader = tagHeader + " pattern1=\"n\"";
						if (!cf.pattern2)
							tagHeader = tagHeader + " pattern2=\"n\"";
						tagHeader = tagHeader + "/>";
						out.append(tagHeader);
					}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}

	}

	/**
	 * Writes each `LabelSet` as a `SecureImage`, with `label` as left, `caption` as top and
	 * `footer` as type. The two special footers get literal bodies `KeyValue` or `ConfValue`, and
	 * any other footer gives an empty element.
	 */
	private void writeSecureImages(List<LabelSet> s) {

		for (int index = 0; index < s.size(); index++) {
			LabelSet cf = s.get(index);
			if (cf.footer.equals("stream:water"))
				out.append(String.format("<SecureImage  left=\"%s\" top=\"%s\" type=\"%s\">KeyValue</SecureImage>\n", cf.label, cf.caption, cf.footer));
			else
				if (cf.footer.equals("copyfile:FileName"))
					out.append(String.format("<SecureImage  left=\"%s\" top=\"%s\" type=\"%s\">ConfValue</SecureImage>\n", cf.label, cf.caption, cf.footer));
				else
				out.append(String.format("<SecureImage  left=\"%s\" top=\"%s\" type=\"%s\"/>\n", cf.label, cf.caption, cf.footer));
		}

	}

	/**
	 * Builds the shared style tables. Font faces, char shapes, para shapes and border shapes are
	 * numbered from 0 in iterator order, so the ids match the indexes that object styles and
	 * `Text` runs refer to.
	 */
	private String buildStyleMappingTable() {

		StringBuilder sb = new StringBuilder();
		Iterator it;
		sb.append("<StyleMappingTable>\n");
		int idx = 0;

		// FaceNameList
		// <FontFace id="0" name="굴림체"/>
		// <FontFace id="1" name="Arial"/>
		sb.append("<FontFaceList>\n");
		it = styleInfo.getFontFacesIterator();
		idx = 0;
		while (it.hasNext()) {
			String name = (String) it.next();
			sb.append(String.format("<FontFace id=\"%d\" name=\"%s\"/>\n", idx++, name));
		}
		sb.append("</FontFaceList>\n");

		// CharShape
		// <CharShape id="0" useHeight="y" fontFace="1" height="120" fontColor="11"
		// bold="y" underline="y"/>
		// <CharShape id="1" useHeight="y" fontFace="1" height="90" fontColor="11"/>
		sb.append("<CharShapeList>\n");
		it = styleInfo.getCharShapesIterator();
		idx = 0;
		while (it.hasNext()) {
			AICharShape o = (AICharShape) it.next();
			StringBuilder cs = new StringBuilder();
			// `fontBkColor` is written only when it is not -1, and bold, underline and italic only
			// when set.
			cs.append(String.format("<CharShape id=\"%d\" useHeight=\"y\" fontFace=\"%s\" height=\"%d\" fontColor=\"%d\"", idx++, o.fontface, o.height, o.fontColor));
			if (o.bold == true)
				cs.append(" bold=\"y\"");
			if (o.underline == true)
				cs.append(" underline=\"y\"");
			if (o.italic == true)
				cs.append(" italic=\"y\"");
			if (o.fontBkColor != -1) {
				cs.append(String.format(" fontBkColor=\"%d\"", o.fontBkColor));
			}
			cs.append("/>\n");
			sb.append(cs.toString());
		}
		sb.append("</CharShapeList>\n");

		// Paragraph Shape
		sb.append("<ParaShapeList>\n");
		it = styleInfo.getParaShapesIterator();
		idx = 0;
		while (it.hasNext()) {
			AIParaShape o = (AIParaShape) it.next();
			StringBuilder ps = new StringBuilder();
			// `wordWrap` 1 becomes "tr" and 2 becomes "xl", while `align` 1 and 2 become center
			// and right. Other values write no attribute, leaving the reader's default.
			ps.append(String.format("<ParaShape id=\"%d\"", idx++));
			if (o.wordWrap == 1) // Truncate
				ps.append(" wordWrap=\"tr\"");
			else if (o.wordWrap == 2) // Show in Paper Width
				ps.append(" wordWrap=\"xl\"");
			if (o.align == 1)
				ps.append(" align=\"center\"");
			else if (o.align == 2)
				ps.append(" align=\"right\"");
			ps.append(String.format(" margin=\"%d,%d,%d,%d\"", o.leftMargin, o.topMargin, o.rightMargin, o.bottomMargin));
			// A line spacing of 140 is treated as the default and left out, and rotation 0 is left
			// out too. `pdww="1"` is written on every para shape.
			if (o.lineSpacing != 140)
				ps.append(String.format(" lineSpacing=\"%d\"", o.lineSpacing));
			if (o.rotation != 0) {
				ps.append(String.format(" rotation=\"%d\"", o.rotation));
			}
			ps.append(" pdww=\"1\"");
			ps.append("/>\n");
			sb.append(ps.toString());
		}
		sb.append("</ParaShapeList>\n");

		// Border Shape
		sb.append("<BorderShapeList>\n");
		it = styleInfo.getBorderShapesIterator();
		idx = 0;
		while (it.hasNext()) {
			AIBorderShape o = (AIBorderShape) it.next();
			StringBuilder bs = new StringBuilder();
			bs.append(String.format("<BorderShape id=\"%d\"", idx++));
			if (o.type == 1)
				bs.append(" type=\"solid\"");
			else if (o.type == 2)
				bs.append(" type=\"dash\"");
			else if (o.type == 3)
				bs.append(" type=\"dot\"");
			else if (o.type == 4)
				bs.append(" type=\"dashdot\"");
			else if (o.type == 5)
				bs.append(" type=\"dashdotdot\"");
			else if (o.type == 8)
				bs.append(" type=\"doubleslim\"");
			if (o.width != 0)
				bs.append(String.format(" width=\"%d\"", (int) o.width));
			if (o.lineColor != 0)
				bs.append(String.format(" color=\"%d\"", (o.lineColor)));
			bs.append("/>\n");
			sb.append(bs.toString());
		}
		sb.append("</BorderShapeList>\n");

		// Gradient 0 is never written. The list appears only when at least one more gradient
		// exists, and ids keep their list index, so the first written id is 1.
		if (this.styleInfo.gradients.size() > 1) {
			sb.append("<GradientList>\n");
			int gSize = this.styleInfo.gradients.size();
			for (int index = 1; index < gSize; index++) {
				AIGradient grad = this.styleInfo.gradients.get(index);
				sb.append(String.format("<Gradient id=\"%d\" type=\"%d\" startColor=\"%d\" endColor=\"%d\"/>", index, grad.type, grad.startColor, grad.endColor));
			}
			sb.append("</GradientList>\n");
		}

		// `source` is read as a file path unless it contains "StyleMappingTable", in which case it
		// is taken as the report text itself.
		if (!this.suppressImages) {
			InputStream s = null;
			
			try {
				if (source.indexOf("StyleMappingTable") == -1)
					s = new FileInputStream(source);
				else
					s = new ByteArrayInputStream(source.getBytes());
			} catch (Exception e) {
				logError("AItoAR5 #1400 " + e);
			}

			// The whole source is read in 512-byte chunks into memory before the band section is
			// searched.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[512];
			int readBytes = 0;
			// copy the <BandList> section of the report source
			BufferedInputStream bs = new BufferedInputStream((InputStream) (s), 512);
			try {
				while ((readBytes = bs.read(buffer, 0, 512)) != -1) {
					baos.write(buffer, 0, readBytes);
				}
			} catch (IOException e) {
				logError("AItoAR5 #1450 " + e);
			}

			// Decoding with the platform default charset assumes the source file uses the same
			// charset.
			String xml = new String(baos.toByteArray());

			int bStart = xml.indexOf("<BandList>");
			// The cut ends 13 characters after the start of `</BandList>`, which covers the
			// 11-character closing tag and the two characters that follow it.
			sb.append(xml.substring(bStart, xml.indexOf("</BandList>") + 13));
		}
		// Starting at -1 and incrementing before use numbers object styles from 0, matching the
		// "obj_style_" + index names written by `writeObject`.
		idx = -1;
		// Object Style
		AIObjectStyle oS;
		sb.append("<StyleList>\n");
		it = styleInfo.getObjectStyleIterator();
		while (it.hasNext()) {
			oS = (AIObjectStyle) it.next();
			idx++;
			String tag = "";
			String cs = "";
			String ps = "";
			String ds = "";
			String va = "";
			String fc = "";
			String lw = "";
			String en = "";
			String ef = "";
			String lb = "";
			String tb = "";
			String rb = "";
			String bb = "";
			String sb1 = "";
			String bs = "";
			String ms = "";
			String bl = "";
			String ty = "";
			String bd = "";
			String arc = "";
			String sl = "";
			String ti = "";
			String rs = "";
			String lh = "";
			String tf = "";
			String flip = "";

			String absu = "";
			String ims = "";
			String zIndex = "";
			String align = "";

			// Type 0 styles become `CellObjectStyle` and all others `DrawObjectStyle`. Each
			// optional attribute below stays an empty string unless its value differs from the
			// default.
			if (oS.type == 0)
				tag = String.format("CellObjectStyle name=\"obj_style_%d\"", idx);
			else
				tag = String.format("DrawObjectStyle name=\"obj_style_%d\"", idx);

			if (oS.charShape != 0)
				cs = String.format(" charShape=\"%d\"", oS.charShape);
			if (oS.paraShape != 0)
				ps = String.format(" paraShape=\"%d\"", oS.paraShape);
			// "0/" counts as the default display format and is left out; any other format is fully
			// escaped, quotes included.
			if (oS.displayFormat.equals("0/") == false)
				ds = String.format(" displayFormat=\"%s\"", oS.displayFormat.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;"));
			// `vertAlign` 0 is written as top and 2 as bottom; any other value (middle) is left
			// out.
			if (oS.vertAlign == 0) // top
				va = String.format(" vertAlign=\"top\"");
			else if (oS.vertAlign == 2) // bottom
				va = String.format(" vertAlign=\"bottom\"");

			if (oS.fillColor != -1)
				fc = String.format(" fillColor=\"%d\"", oS.fillColor);

			if (oS.lineWrap)
				lw = " lineWrap=\"y\"";

			if (oS.encrypt)
				en = " encrypt=\"y\"";

			if (oS.editable)
				ef = " editable=\"y\"";

			if (oS.leftBorder != 0)
				lb = String.format(" leftBorder=\"%d\"", oS.leftBorder);
			if (oS.topBorder != 0)
				tb = String.format(" topBorder=\"%d\"", oS.topBorder);
			if (oS.rightBorder != 0)
				rb = String.format(" rightBorder=\"%d\"", oS.rightBorder);
			if (oS.bottomBorder != 0)
				bb = String.format(" bottomBorder=\"%d\"", oS.bottomBorder);

			if (oS.slashBorder != 0)
				sb1 = String.format(" slashBorder=\"%d\"", oS.slashBorder);
			if (oS.bslashBorder != 0)
				bs = String.format(" bslashBorder=\"%d\"", oS.bslashBorder);
			if (oS.horMergeCnt != 0)
				ms = String.format(" horMergeCnt=\"%d\"", oS.horMergeCnt);
			if (oS.borderShape != 0)
				bl = String.format(" borderShape=\"%d\"", oS.borderShape);
			if (oS.flip)
				flip = String.format(" slash=\"y\"");

			if (oS.type != 0) {
				ty = String.format(" type=\"%d\"", oS.type);

				// While the last written page held a watermark, every non-cell style with z-index
				// "99" is written as type 5 instead of its own type.
				if (this.hasWatermark && oS.imageZIndex.equals("99"))
				{
					ty = String.format(" type=\"%d\"", 5);
				}				
			}

			if (!oS.binData.equals(""))
				bd = String.format(" binData=\"%s\"", oS.binData);
			if (oS.arcSize != 0)
				arc = String.format(" arcSize=\"%d\"", oS.arcSize);
			if (oS.gradient != 0)
				sl = String.format(" gradient=\"%d\"", oS.gradient);
			if (oS.resizingHeaderCell != 0 && oS.type == 0)
				ti = String.format(" resizingHeaderCell=\"%d\"", oS.resizingHeaderCell);
			// These three attributes apply only to cell styles; `highLightPlusColorCell` is left
			// out when it equals 1.
			if (oS.highLightPlusColorCell != 1 && oS.type == 0)
				rs = String.format(" highLightPlusColorCell=\"%d\"", oS.highLightPlusColorCell);
			if (oS.textFloat && oS.type == 0)
				lh = " textFloat=\"y\"";

			if (oS.absoluteURL)
				absu = " imgAbsoluteURL=\"y\"";

			if (!oS.imageSource.equals(""))
				ims = String.format(" imageSource=\"%s\"", oS.imageSource);
			if (!oS.imageZIndex.equals(""))
				zIndex = String.format(" imageZIndex=\"%s\"", oS.imageZIndex);

			// Image alignment is written only with `imgConstRate`, and an index outside 0 to 8
			// becomes center_middle.
			if (oS.imgConstRate) {
				tf = " imgConstRate=\"y\"";
				if (oS.imgAlign == 0) // left_top
					align = " imgAlign=\"left_top\"";
				else if (oS.imgAlign == 1) // left_middle
					align = " imgAlign=\"left_middle\"";
				else if (oS.imgAlign == 2) // left_bottom
					align = " imgAlign=\"left_bottom\"";
				else if (oS.imgAlign == 3) // center_top
					align = " imgAlign=\"center_top\"";
				else if (oS.imgAlign == 4) // center_middle
					align = " imgAlign=\"center_middle\"";
				else if (oS.imgAlign == 5) // center_bottom
					align = " imgAlign=\"center_bottom\"";
				else if (oS.imgAlign == 6) // right_top
					align = " imgAlign=\"right_top\"";
				else if (oS.imgAlign == 7) // right_middle
					align = " imgAlign=\"right_middle\"";
				else if (oS.imgAlign == 8) // right_bottom
					align = " imgAlign=\"right_bottom\"";
				else
					align = " imgAlign=\"center_middle\"";
			}

			// The 30 parts are concatenated in a fixed order, and each absent attribute adds
			// nothing.
			sb.append(String.format("<%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s/>\n", tag, cs, ps, ds, va, fc, lw, en, ef, lb, tb, rb, bb, sb1, bs, ms, bl, ty, bd, arc, sl, ti, rs, lh, flip, absu, ims, zIndex, tf, align));
		}
		
		sb.append("</StyleList>\n");
		// binary list
		sb.append("<BinDataList>\n");
		Map binList = styleInfo.getBinDatas();
		Set o = binList.entrySet();
		for (Iterator mit = o.iterator(); mit.hasNext();) {
			Map.Entry me = (Map.Entry) mit.next();
			AIBinData binData = (AIBinData) me.getValue();
			StringBuilder bd = new StringBuilder();
			// Bin data names and contents are inserted without escaping, in whatever order the
			// map's entry set yields them.
			bd.append(String.format("<BinData name=\"%s\" type=\"%d\">%s</BinData>\n", binData.name, binData.type, binData.data));
			sb.append(bd.toString());
		}
		sb.append("</BinDataList>\n");
		sb.append("</StyleMappingTable>\n");
		return sb.toString();
	}

	// int를 지정한 byte order의 4바이트 배열로 변환한다.
	private static byte[] intToBytes(int dataInt, ByteOrder order) {

		// A 4-byte buffer is enough for one int. For example, 1 in little-endian order gives bytes
		// 01 00 00 00.
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(order);
		buffer.putInt(dataInt);

		return buffer.array();
	}

	// spaces를 null 변환해서 리턴
	private static String toNullPadded(String value) {
		// Every space becomes a NUL, including spaces inside the value, and not only the padding.
		// Input longer than the format width is not cut, because `%-260s` never truncates.
		char[] temp = value.toCharArray();
		StringBuilder o = new StringBuilder();
		for (int i = 0; i < temp.length; i++) {
			if (temp[i] == ' ')
				temp[i] = 0;
			o.append(temp[i]);
		}
		return o.toString();
	}

	/**
	 * Builds a name from the PDF output directory, "AItoAR5", a random int (which may be
	 * negative), "-" and a timestamp, ending in ".AR5".
	 */
	private String newTempPath() {
		Random rand = new Random();
		int number = rand.nextInt();

		StringBuilder path = new StringBuilder();
		path.append(AIScriptManager.aiURL.getPdfPath());
		path.append("AItoAR5");
		path.append(String.format("%d", number));
		path.append("-");
		// `hh` is the 12-hour clock field, so morning and evening times of the same day produce
		// the same digits; the random number keeps such names apart.
		String PATTERN = "yyMMddhhmmssSSS";
		Calendar now = Calendar.getInstance();

		SimpleDateFormat formatter = new SimpleDateFormat(PATTERN);
		// The timestamp uses a fixed GMT+9 offset, whatever the server's own time zone.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+9")); // GMT+9 타임존을 설정합니다.
		path.append(formatter.format(now.getTime()));
		path.append(".AR5");
		return path.toString();
	}

	/**
	 * Every error is prefixed with "AItoHtml " so its source can be found in the shared log.
	 */
	private void logError(Object msg) {
		logger.error("AItoHtml " + msg);
	}

	// passes checked exceptions on without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// `T` is inferred as `RuntimeException` at each call site and the cast is erased, so the
		// original throwable is thrown unchanged. The `RuntimeException` return type only lets
		// callers write `throw rethrow(e)`.
		throw (T) thrown;
	}
}
