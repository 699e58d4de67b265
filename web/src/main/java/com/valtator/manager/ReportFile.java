package com.valtator.manager;

import com.valtator.manager.aiutil.TempRandomAccessFile;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ReportFile {

	/**
	 * File handle for the report; every section goes through it, either directly or as one flushed
	 * buf block.
	 */
	protected TempRandomAccessFile rfs;
	protected File file;
	/**
	 * Absolute file position of the next byte to be written. Every write path adds the bytes it
	 * produced, including the 4-byte length int. This keeps the offsets returned by writeTable,
	 * writeCell and writeDraw equal to where those bytes land once buf is flushed.
	 */
	protected int writeOffset = 0;
	/**
	 * Absolute file offset of each page record, indexed by pageNum - 1; pages skipped over by
	 * writePage hold 0 until they are written.
	 */
	protected List<Integer> offsetPage = new ArrayList<Integer>();
	/**
	 * Byte length of each page record including its tables, cells and draws, parallel to
	 * offsetPage; the read methods load exactly this many bytes into buf.
	 */
	protected List<Integer> pageSizes = new ArrayList<Integer>();
	protected StringBuilder builder;
	/**
	 * Staging buffer. writePage builds a whole page record here before a single rfs.writeBytes
	 * call, and the read methods load a whole page record here so readBuf can decode it by index.
	 */
	protected byte[] buf = null;
	/**
	 * Next free index in buf while writing; it is reset to 0 around each flushed block, so every
	 * block starts at index 0.
	 */
	protected int bufIndex = 0;
	/**
	 * Current capacity of buf. writeBuf only ever grows it, in 50 KB steps, and writeReport stores
	 * the final value as bs. Because every page record fitted in buf while writing, a buffer of
	 * that size holds any page on reading.
	 */
	protected int bufSize = 1024*50;
	/**
	 * Page number being read; readPage sets it, and postBinding and mergeTable use it for
	 * page-number text and for footer decisions.
	 */
	protected int currentPageNum = 0;
	protected AIScriptManager manager;
	/**
	 * Output mode; in this class only the value 3 changes behaviour, making readPage merge all
	 * tables of a page into one.
	 */
	protected int targetConvert = 1;
	/**
	 * When true, mergeTable drops header, repeat-header and footer band rows that would repeat
	 * between pages; footers are kept only on lastPageNum.
	 */
	protected boolean excelMerge = false;
	protected int lastPageNum = 0;
	/**
	 * Band names of the header and repeat header (with its parent) found on the last merged page.
	 * mergeTable compares the next page against them and then replaces them, so the result depends
	 * on the order pages are read in.
	 */
	protected String headerName = "";
	protected String repeatHeaderName = "";
	protected String repeatHeaderParentName = "";
	
	/**
	 * Absolute file offset of the page record currently in buf; subtracting it from a stored
	 * offset gives the index inside buf.
	 */
	private int curPageOffset = 0;
	/**
	 * Pool of cell objects reused across reads. readPage resets curCellIndex, and readCell
	 * re-initialises and hands out these objects again, so cells obtained from an earlier readPage
	 * call change when the next page is read.
	 */
	private List<AICellObj> cellContainer = null;
	private int curCellIndex = 0;
	/**
	 * Same pooling scheme for draw objects, walked by curDrawIndex.
	 */
	private List<AIDrawObj> drawContainer = null;
	private int curDrawIndex = 0;
	//post binding을 위한 데이터
	private AIObject postBindingObj = null;
	
	/**
	 * Control characters 1, 2 and 3 serve as the open bracket, close bracket and quote of all tag
	 * text written here, and the same three are passed to AIFunction.xmlParser on every read.
	 */
	static final String OPEN_TAG = new String(new char[]{1});
	static final String CLOSE_TAG = new String(new char[]{2});
	static final String QUOTE= new String(new char[]{3});
	
	/**
	 * Starts a report for writing. It opens a TempRandomAccessFile on the pdfPath property and
	 * writes the header at once, so writeOffset already points past the header when the first
	 * writePage runs.
	 */
	public ReportFile(AIScriptManager manager) {
		this.manager = manager;
		file = new File(AIScriptManager.aiProps.getProperties("pdfPath"));
		rfs = new TempRandomAccessFile(file);
		builder = new StringBuilder();
		buf = new byte[bufSize];
		writeHeader();
	}
	
	/**
	 * Attaches to the named file under pdfPath without writing a header; offsetPage, pageSizes and
	 * bufSize keep their defaults until readReport loads them.
	 */
	public ReportFile(AIScriptManager manager, String fileName) throws FileNotFoundException {
		this.manager = manager;
		file = new File(AIScriptManager.aiProps.getProperties("pdfPath"));
		rfs = new TempRandomAccessFile(file, fileName);
		builder = new StringBuilder();
		buf = new byte[bufSize];
	}
	
	/**
	 * Keeps the file when the request's reportFileSave flag is set and deletes it otherwise.
	 */
	public void close() throws IOException {
		if (manager.reqres.reportFileSave) {
			rfs.close();
		} else {
			rfs.delete();
		}
	}
	
	public String getFileName() {
		return rfs.getName();
	}
	
	/**
	 * Writes the start of the file: a bare AIBin tag with no length int, then a length-prefixed
	 * block holding the H tag with version and encoding and a PM tag with the request's viewer
	 * parameters. writeOffset is assigned rather than added to for the first part because the
	 * header is the first thing in the file.
	 */
	protected void writeHeader() {
		
		try {
			
			//AIBin
			builder.append(OPEN_TAG + "AIBin" + CLOSE_TAG);
			byte[] hBytes = builder.toString().getBytes("utf-8");	
			writeOffset = hBytes.length;
			rfs.writeBytes(hBytes);
			builder.delete(0, builder.length());
			
			//Header
			builder.append(OPEN_TAG + "H ver=" + QUOTE + "2" + QUOTE + " enc=" + QUOTE + "utf-8" + QUOTE + "/" + CLOSE_TAG);
			builder.append(OPEN_TAG + "PM" + CLOSE_TAG);
			builder.append(getViewerParams());
			builder.append(OPEN_TAG + "/PM" + CLOSE_TAG);
			byte[] hBytes2 = builder.toString().getBytes("utf-8");	
			builder.delete(0, builder.length());
			// The 4 counts the length int written on the next line.
			writeOffset += 4 + hBytes2.length;
			rfs.writeUnsignedInt(hBytes2.length);
			rfs.writeBytes(hBytes2);
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Appends the four trailing sections in a fixed order, each returning its start offset. Then
	 * comes a length-prefixed RI record holding those offsets and bufSize, and finally a 4-byte
	 * pointer. writeOffset is not advanced past RI, so the pointer equals RI's start. Must follow
	 * the last writePage, since writePageOffset saves offsetPage as it stands and writeStyle saves
	 * bin data that writeDraw registers.
	 */
	public void writeReport() throws IOException {
		
		int pageOffsetOffset = writePageOffset();
		int styleOffset = writeStyle();
		int bandInfoOffset = writeBandInfo();
		int pageNumberingResetOffset = writePageNumberingReset();
		
		builder.append(OPEN_TAG + "RI n=" + QUOTE + "report" + QUOTE + " po=" + QUOTE + pageOffsetOffset + QUOTE + " bs=" + QUOTE + bufSize + QUOTE);
		builder.append(" sto=" + QUOTE +  styleOffset+ QUOTE  + " blo=" + QUOTE + bandInfoOffset + QUOTE + " pnr=" + QUOTE + pageNumberingResetOffset + QUOTE + "/" + CLOSE_TAG);
		byte[] riBytes = builder.toString().getBytes("utf-8");	
		builder.delete(0, builder.length());
		rfs.writeUnsignedInt(riBytes.length);
		rfs.writeBytes(riBytes);
		rfs.writeUnsignedInt(writeOffset);
	}
	
	/**
	 * Reverses writeReport: the file's last int locates RI, RI's own length int gives its size,
	 * and its attributes give bs and the offsets of the four sections, each loaded only when its
	 * attribute is present.
	 */
	public void readReport() throws IOException {
		AIXmlStruct reportXmlStruct = null;
		// The last 4 bytes of the file hold the RI record's offset.
		rfs.seek(rfs.length()-4);
		rfs.seek(rfs.readInt());
		byte[] bytes = new byte[rfs.readInt()];
		rfs.readBytes(bytes);
		String report = new String(bytes, "UTF-8");
		
		AIXmlStruct tAIXmlStruct = new AIXmlStruct();
		int i = 0;
		int endIndex = report.length();
		
		// Each call resumes from the index the previous call returned, collecting elements under
		// tAIXmlStruct; the loop ends when that index reaches the string length. The same loop
		// appears in every read method.
		while(i != endIndex) {
			i = AIFunction.xmlParser(report, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
		}
		reportXmlStruct = tAIXmlStruct.getChildElement(0);		
		
		// buf is sized to the stored bs before any page is read.
		bufSize = Integer.parseInt(reportXmlStruct.getAttribValue("bs"));
		buf = new byte[bufSize];
		String value = null;
		if ((value=reportXmlStruct.getAttribValue("po")) != null) {
			readPageOffset(Integer.parseInt(value));	
		}
		if ((value=reportXmlStruct.getAttribValue("sto")) != null) {
			readStyle(Integer.parseInt(value));
		}
		if ((value=reportXmlStruct.getAttribValue("blo")) != null) {
			readBandInfo(Integer.parseInt(value));
		}
		if ((value=reportXmlStruct.getAttribValue("pnr")) != null) {
			readPageNumberingReset(Integer.parseInt(value));
		}
	}
	
	/**
	 * Builds the page's tables, then writes one page record: its length, the byte size of the
	 * table offset list, a zeroed slot per table, and the PI tag text, followed by every table
	 * with its draws and cells. Table offsets are only known once each table is written, so the
	 * slots are patched at buf index 8 before the whole record is flushed. Rewriting a stored page
	 * number leaves the old bytes in place; the new PI tag carries pre_offset and pre_size
	 * pointing at them.
	 */
	public void writePage(AIPage page) throws Exception {

		// CreateTable fills page.tableContainer from the style and band info before anything is
		// written.
		page.CreateTable(manager.getAIStyleInfo(), manager.getBandInfo(), -1, true);
		int preOffset = 0;
		int preSize = 0;
		// First write of this page number. Pages between the last known one and this one get
		// offset 0 and size 0, and this page gets the current writeOffset. Example: with 2 pages
		// known and pageNum 5, pages 3 and 4 get zeros, page 5 gets writeOffset, and its size is
		// added at the end.
		if (page.pageNum > offsetPage.size()) {
			for (int i = offsetPage.size(); i < page.pageNum; i++) {
				if (i+1 == page.pageNum) {
					offsetPage.add(Integer.valueOf(writeOffset));
				} else {
					offsetPage.add(Integer.valueOf(0));
					pageSizes.add(Integer.valueOf(0));
				}
			}

		} else {
			// Page already written: keep the old record's offset and size for the back link, and
			// point offsetPage at the new record.
			preOffset = offsetPage.get(page.pageNum - 1);
			preSize = pageSizes.get(page.pageNum - 1);
			offsetPage.set(page.pageNum - 1, writeOffset);
		}
		builder.append(OPEN_TAG + "PI n=" + QUOTE + page.pageNum + QUOTE + " i=" + QUOTE + page.getPaperInfo() + QUOTE);
		if (!(page.name.equals(""))) {
			builder.append(" name=" + QUOTE + page.name + QUOTE);
		}
		// A page that was only padded has offset 0, so no back link is written for it.
		if (preOffset != 0) {
			builder.append(" pre_offset=" + QUOTE + preOffset + QUOTE + " pre_size=" + QUOTE + preSize + QUOTE);
		}
		builder.append("/" + CLOSE_TAG);
		byte[] piBytes = builder.toString().getBytes("utf-8");
		builder.delete(0, builder.length());
		int tOffsetOffsetListSize = page.tableContainer.size();
		// pageISize counts everything after its own int: the list-size int, 4 bytes per table slot
		// and the PI text. Example: 2 tables and a 30-byte PI tag give 4 + 8 + 30 = 42.
		int pageISize = 4 + (tOffsetOffsetListSize << 2) + piBytes.length;
		// The page record starts at buf index 0, which puts the table slots at index 8.
		bufIndex = 0;
		writeBuf(pageISize);
		writeBuf((tOffsetOffsetListSize << 2));
		for (int i = 0; i < tOffsetOffsetListSize; i++) {
			writeBuf(0);
		}
		writeBuf(piBytes);
		
		// Advance past the page header before writeTable runs, so the offsets it returns are the
		// tables' real file positions.
		writeOffset += pageISize + 4;
		List<Integer> tOffsetList = new ArrayList<Integer>();
		ListIterator li = page.getTableIterator();
		while(li.hasNext()) {
			tOffsetList.add(Integer.valueOf(writeTable((AITable)li.next())));
		}
		// Fills the zeroed slots with the table offsets; this overload writes in place and does
		// not grow buf, which works because the slots were already reserved.
		writeBuf(tOffsetList, 8);
		// The record size is everything written since the page's offset, tables included; it is
		// added for a new last page and replaced otherwise.
		if (page.pageNum - 1 == pageSizes.size()) {
			pageSizes.add(writeOffset - offsetPage.get(page.pageNum - 1));
		} else {
			pageSizes.set(page.pageNum - 1, writeOffset - offsetPage.get(page.pageNum - 1));
		}
		rfs.writeBytes(buf, bufIndex);
		bufIndex = 0;
	}
	
	/**
	 * Rebuilds one page from its record. It resets the object pools, loads the record into buf,
	 * parses the PI tag for the paper info index and name, and reads each table after converting
	 * its absolute offset to a buffer index. Older records linked through pre_offset add their
	 * tables, after which CreateTable runs again on the combined page. Checked exceptions are
	 * rethrown unchecked through sneakyThrow.
	 */
	public AIPage readPage(int pageNum)
	{
		try
		{
			AIXmlStruct pageXmlStruct = null;
			// The pools restart at their first object for each page read.
			curCellIndex = 0;
			curDrawIndex = 0;
			currentPageNum = pageNum;
			curPageOffset = ((Integer) offsetPage.get(pageNum - 1)).intValue();
			rfs.seek(curPageOffset);
			// Reads the whole record, including tables, cells and draws, so every later index
			// lookup stays inside buf.
			rfs.readBytes(buf, pageSizes.get(pageNum - 1));
			int pageISize = readBuf(0);
			int tOffsetOffsetListSize = readBuf(4);
			List<Integer> tOffsetList = readBuf(8, tOffsetOffsetListSize);
			// The PI text starts after the two ints and the offset slots, and its length is
			// pageISize minus the list-size int and the slots.
			String page = new String(buf, 8+tOffsetOffsetListSize, pageISize-(4+tOffsetOffsetListSize), "UTF-8");
			AIXmlStruct tAIXmlStruct = new AIXmlStruct();
			int i = 0;
			int endIndex = page.length();
			while(i != endIndex) {
				i = AIFunction.xmlParser(page, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
			}
			
			pageXmlStruct = tAIXmlStruct.getChildElement(0);
			AIPage aiPage = new AIPage(pageNum, Integer.parseInt(pageXmlStruct.getAttribValue("i")), manager);
			String value = null;			
			if ((value=pageXmlStruct.getAttribValue("name")) != null) {
				aiPage.name = value;
			}
			if (tOffsetList != null) {
				int tOffsetlistSize = tOffsetList.size();
				for (int i2 = 0; i2 < tOffsetlistSize; i2++) {
					// Stored offsets are absolute; subtracting curPageOffset gives the position
					// inside buf.
					aiPage.tableContainer.add(readTable(tOffsetList.get(i2) - curPageOffset));
				}
			}
			//이전 페이지까지 합침
			if ((value=pageXmlStruct.getAttribValue("pre_offset")) != null) {
				// This call overwrites buf and curPageOffset, so it must come after this record's
				// tables have been read.
				readPage(aiPage, Integer.parseInt(value), Integer.parseInt(pageXmlStruct.getAttribValue("pre_size")));
				aiPage.CreateTable(manager.getAIStyleInfo(), manager.getBandInfo(), -1, true);
			}
			//페이지에 테이블이 여러개일 경우 하나로 합침
			if (targetConvert==3) {
				// Only the combined grid is kept; the original tables are removed from the page.
				AITable mergeTable = mergeTable(aiPage.tableContainer);
				aiPage.tableContainer.clear();
				aiPage.tableContainer.add(mergeTable);
			}
			return aiPage;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Follows one link of the pre_offset chain: it loads the older record into buf, appends its
	 * tables to the same page, and recurses while that record links further back. It reads the
	 * tables before the PI text and ignores the paper info and name of older records.
	 */
	protected void readPage(AIPage aiPage, int pageOffset, int pageSize) throws UnsupportedEncodingException {
		AIXmlStruct pageXmlStruct = null;
		curPageOffset = pageOffset;
		rfs.seek(curPageOffset);
		rfs.readBytes(buf, pageSize);
		int pageISize = readBuf(0);
		int tOffsetOffsetListSize = readBuf(4);
		
		List<Integer> tOffsetList = readBuf(8, tOffsetOffsetListSize);
		int tOffsetlistSize = tOffsetList == null ? 0 : tOffsetList.size();
		for (int i2 = 0; i2 < tOffsetlistSize; i2++) {
			aiPage.tableContainer.add(readTable(tOffsetList.get(i2) - curPageOffset));
		}

		String page = new String(buf, 8+tOffsetOffsetListSize, pageISize-(4+tOffsetOffsetListSize), "UTF-8");
		AIXmlStruct tAIXmlStruct = new AIXmlStruct();
		int i = 0;
		int endIndex = page.length();
		while(i != endIndex) {
			i = AIFunction.xmlParser(page, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
		}
		
		pageXmlStruct = tAIXmlStruct.getChildElement(0);
		String value = null;			
		if ((value=pageXmlStruct.getAttribValue("pre_offset")) != null) {
			readPage(aiPage, Integer.parseInt(value), Integer.parseInt(pageXmlStruct.getAttribValue("pre_size")));	
		}		
	}
	
	/**
	 * Writes the table's draws and then its cells as separate records, then the table record. That
	 * record holds the total size, column edges, row edges, a row-major cell offset list, a
	 * merged-cell list, a draw offset list and an optional name tag, each list preceded by its
	 * byte size. Returns the table record's absolute offset. CrossTable2 supplies xBounds and
	 * yBounds and never a name; any other table is treated as an AITableGrid.
	 */
	protected int writeTable(AITable table) throws Exception {
		List<AIDrawObj> draws;
		List<List<AICellObj>> cells;
		List<Integer> xOffset, yOffset;
		String tableName = "";
		
		if (table instanceof CrossTable2) {
			draws = ((CrossTable2)table).drawObjects;
			cells = ((CrossTable2)table).cells;
			xOffset = ((CrossTable2)table).xBounds;			
			yOffset = ((CrossTable2)table).yBounds;
		} else {
			draws = ((AITableGrid)table).drawObjects;
			cells = ((AITableGrid)table).cells;
			xOffset = ((AITableGrid)table).columnEdges;			
			yOffset = ((AITableGrid)table).rowEdges;	
			tableName = ((AITableGrid)table).tableName;
		}
		
		List<Integer> drawOffsetList = new ArrayList<Integer>(draws.size());
		ListIterator dli = draws.listIterator();
		while(dli.hasNext()) {
			drawOffsetList.add(Integer.valueOf(writeDraw((AIDrawObj)dli.next())));
		}
			
		// n edges bound n - 1 columns or rows.
		int cellOffsetListColSize = xOffset.size() - 1;
		int cellOffsetListRowSize = yOffset.size() - 1;
		
		List<Integer> mergedList = new ArrayList<Integer>();
		// One slot per grid position in row-major order; an empty position stores 0.
		List<Integer> cellOffsetList = new ArrayList<Integer>(cellOffsetListColSize * cellOffsetListRowSize);
		for (int j = 0; j < cellOffsetListRowSize; j++) {
			List<AICellObj> tmp = cells.get(j);
			for (int i = 0; i < cellOffsetListColSize; i++) {
				AICellObj aiCellObj = tmp.get(i);
				if (aiCellObj != null) {
					cellOffsetList.add(Integer.valueOf(writeCell(aiCellObj)));
					// For a spanning cell, every covered position except the anchor adds four
					// ints: covered column, covered row, anchor column and anchor row. Example: a
					// cell at column 1, row 0 with colSpan 2 and rowSpan 1 adds only 2, 0, 1, 0.
					if ((aiCellObj.rowSpan > 1) || (aiCellObj.colSpan > 1)) {
						for (int j2 = j; j2 < j + aiCellObj.rowSpan; j2++) {
							for (int i2 = i; i2 < i + aiCellObj.colSpan; i2++) {
								if ((j2 != j) || (i2 != i)) {
									mergedList.add(Integer.valueOf(i2));
									mergedList.add(Integer.valueOf(j2));
									mergedList.add(Integer.valueOf(i));
									mergedList.add(Integer.valueOf(j));
								}
							}
						}
					}
				} else {
					cellOffsetList.add(Integer.valueOf(0));
				}

			}

		}
		byte[] tBytes = null;
		if (!(tableName.equals(""))) {
			builder.append(OPEN_TAG + "T n=" + QUOTE + tableName + QUOTE + "/" + CLOSE_TAG);
			tBytes = builder.toString().getBytes("utf-8");
			builder.delete(0, builder.length());
		}
		// The table record starts after its draws and cells, which were already written above.
		int tOffset = writeOffset;
		int mListSize = mergedList.size();
		int dListSize = drawOffsetList.size();
		// tSize excludes its own int, and 20 covers the five list-size ints. Example: 2 columns, 3
		// rows, no merges, draws or name give 20 + 12 + 16 + 24 = 72, so the record takes 76
		// bytes.
		int tSize = 20 + ((cellOffsetListColSize+1) << 2) + ((cellOffsetListRowSize+1) << 2) + ((cellOffsetListColSize * cellOffsetListRowSize) << 2) + (mListSize << 2) + (dListSize << 2);
		if (tBytes != null) {
			tSize += tBytes.length;
		}
		
		writeBuf(tSize); //tabe size
		writeBuf(((cellOffsetListColSize+1) << 2)); //column list size
		writeBuf(xOffset); //column list
		writeBuf(((cellOffsetListRowSize+1) << 2)); //row list size
		writeBuf(yOffset); //row list
		writeBuf((cellOffsetListColSize * cellOffsetListRowSize) << 2); //cell offset list size
		writeBuf(cellOffsetList); //cell offset list
		writeBuf((mListSize << 2)); //merged cell list size
		writeBuf(mergedList); //merged cell list
		writeBuf((dListSize << 2)); //draw offset list size
		writeBuf(drawOffsetList); //draw offset list
		if (tBytes != null) {
			writeBuf(tBytes);
		}
		
		writeOffset += tSize + 4;
		return tOffset;
	}
	
	/**
	 * Decodes a table record at buffer index idx into a new AITableGrid, walking the lists by
	 * their stored byte sizes; every table comes back as an AITableGrid whatever type was written.
	 * Cells and draws are read from their stored offsets, and page-number text they carry is
	 * resolved through postBinding as soon as each object is read.
	 */
	public AITable readTable(int idx) throws UnsupportedEncodingException {

		int tSize = readBuf(idx);
		int szColumn = readBuf(idx + 4);
		List<Integer> xOffset = readBuf(idx + 8, szColumn);
		int szRow = readBuf(idx + 8 + szColumn);
		List<Integer> yOffset = readBuf(idx + 12 + szColumn, szRow);
		int szCellOffset = readBuf(idx + 12 + szColumn + szRow);
		List<Integer> cellOffsetList = readBuf(idx + 16 + szColumn + szRow, szCellOffset);
		int szMerged = readBuf(idx + 16 + szColumn + szRow + szCellOffset);
		// The merged-cell list is skipped; spans come back from each cell's own colSpan and
		// rowSpan.
		readBuf(idx + 20 + szColumn + szRow + szCellOffset, szMerged);
		
		int szDraw = readBuf(idx + 20 + szColumn + szRow + szCellOffset + szMerged);
		List<Integer> drawOffsetList = readBuf(idx + 24 + szColumn + szRow + szCellOffset + szMerged, szDraw);
		// Whatever tSize covers beyond the fixed ints and the lists is the name tag; zero means
		// the table had no name.
		int szTitle = tSize - (20 + szColumn + szRow + szCellOffset + szMerged + szDraw);
		AIXmlStruct titleXmlStruct = null;
		if (szTitle > 0) {
			// 24 is the tSize int plus the five list-size ints.
			String title = new String(buf, idx + 24 + szColumn + szRow + szCellOffset + szMerged + szDraw, szTitle, "UTF-8");
			AIXmlStruct tAIXmlStruct = new AIXmlStruct();
			int i = 0;
			int endIndex = title.length();
			while(i != endIndex) {
				i = AIFunction.xmlParser(title, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
			}
			titleXmlStruct = tAIXmlStruct.getChildElement(0);
		}
		
		AITableGrid table = new AITableGrid();
		
		if (titleXmlStruct != null) {
			table.tableName = titleXmlStruct.getAttribValue("n");
		}
		table.columnEdges = xOffset;
		table.rowEdges = yOffset;

		int colSize = table.columnEdges.size() - 1;
		int rowSize = table.rowEdges.size() - 1;
		((ArrayList)table.cells).ensureCapacity(rowSize);
		for (int j = 0; j < rowSize; j++) {
			List<AICellObj> list = new ArrayList<AICellObj>(colSize);
			for (int i = 0; i < colSize; i++) {
				// An empty slot holds 0, which minus curPageOffset is not positive, so readCell
				// returns null for it.
				AICellObj cellObj = readCell(cellOffsetList.get(colSize * j + i) - curPageOffset);
				list.add(cellObj);
				// readCell leaves postBindingObj set when the cell had PB text. Its layout width
				// is the distance between the edges the cell spans; for example, edges 0, 100, 250
				// with colSpan 2 at column 0 give 250.
				if (postBindingObj != null) {
					AICellObj cell = (AICellObj)postBindingObj;
					postBinding(table.columnEdges.get(i+cell.colSpan) - table.columnEdges.get(i));
					postBindingObj = null;
				}
			}
			table.cells.add(list);
		}
		if (drawOffsetList != null) {
			int dListSize = drawOffsetList.size();
			for (int i = 0; i < dListSize; i++) {
				AIDrawObj obj = readDraw(drawOffsetList.get(i) - curPageOffset);
				table.drawObjects.add(obj);
				if (postBindingObj != null) {
					AIDrawObj draw = (AIDrawObj)postBindingObj;
					postBinding(draw.width);
					postBindingObj = null;
				}
			}
		}
		return table;
	}
	
	/**
	 * Serialises a cell as size, style, colSpan and rowSpan, followed by optional tag text. Text
	 * with line layout becomes L paragraphs of T runs, while a non-null value without layout goes
	 * in a PB tag for later page-number binding. Long and Double values also get an N tag typed 1
	 * or 2, and a non-empty name gets NM. Returns the record's absolute offset.
	 */
	protected int writeCell(AICellObj cell) throws UnsupportedEncodingException {
		List<TextParagraph> tLineInfo = cell.getTextLineInfo();
		if ((tLineInfo != null) && (!tLineInfo.isEmpty())) {
			int tLineInfoSize = tLineInfo.size();
			for (int i1 = 0; i1 < tLineInfoSize; i1++) {
				TextParagraph textParagraph = (TextParagraph)tLineInfo.get(i1);
				
				// The pairs are cnt from align, lh from width, ls from lineSpacing, lw from indent
				// and ld from offset; readCell and readDraw map them back the same way.
				builder.append(OPEN_TAG + "L cnt=" + QUOTE + textParagraph.align + QUOTE + " lh=" + QUOTE + textParagraph.width + QUOTE);
				
				builder.append(" ls=" + QUOTE + textParagraph.lineSpacing + QUOTE  + " lw=" + QUOTE + textParagraph.indent  + QUOTE);
				
				builder.append(" ld=" + QUOTE + textParagraph.offset + QUOTE);
				if (textParagraph.wrapped == true) {
					builder.append(" lft=" + QUOTE + "1" + QUOTE + CLOSE_TAG);
				} else {
					builder.append(CLOSE_TAG);
				}
				int trunSize = textParagraph.getRunCount();
				for (int i3 = 0; i3 < trunSize; i3++) {
					TextRun textRun = textParagraph.getRun(i3);
					builder.append(OPEN_TAG + "T cs=" + QUOTE + textRun.style + QUOTE + " sw=" + QUOTE + textRun.spacing + QUOTE + CLOSE_TAG);
					builder.append(textRun.getText() + OPEN_TAG + "/T" + CLOSE_TAG);
				}
				builder.append(OPEN_TAG + "/L" + CLOSE_TAG);
			}
		} else if (cell.value != null) {
		    	builder.append(OPEN_TAG + "PB" + CLOSE_TAG + cell.value.toString() + OPEN_TAG + "/PB" + CLOSE_TAG);
		}
		if ((cell.value != null) && ((cell.value instanceof Long) || (cell.value instanceof Double))) {
			builder.append(OPEN_TAG + "N");
			if ((cell.value instanceof Double)) {
				builder.append(" t=" + QUOTE + "2" + QUOTE);
			} else {
				builder.append(" t=" + QUOTE + "1" + QUOTE);
			}
			builder.append(CLOSE_TAG + cell.value.toString() + OPEN_TAG + "/N" + CLOSE_TAG);
		}
		if ((cell.name != null) && (!cell.name.equals(""))) {
			builder.append(OPEN_TAG + "NM" + CLOSE_TAG + cell.name + OPEN_TAG + "/NM" + CLOSE_TAG);
		}		
		
		byte[] tBytes = null;
		if (builder.length() != 0) {
			tBytes = builder.toString().getBytes("utf-8");
			builder.delete(0, builder.length());
		}
		int tOffset = writeOffset;
		// Three fixed ints follow the size, and tSize excludes the size int itself; a cell with 20
		// bytes of tag text has tSize 32 and takes 36 bytes.
		int tSize = (3<<2);
		if (tBytes != null) {
			tSize += tBytes.length;
		}
		writeBuf(tSize);
		writeBuf(cell.style);
		writeBuf(cell.colSpan);
		writeBuf(cell.rowSpan);
		if (tBytes != null) {
			writeBuf(tBytes);
		}
		writeOffset += tSize + 4;
		return tOffset;
	}
	
	/**
	 * Decodes a cell record at buffer index idx and returns null when idx is not above 0. The
	 * object comes from the pool and is re-initialised. A PB tag sets the value as text and leaves
	 * the cell in postBindingObj for readTable to bind; an N tag restores a Long or Double from
	 * its t attribute. A cell left without a value gets an empty string.
	 */
	public AICellObj readCell(int idx) throws UnsupportedEncodingException {
		if (idx <= 0) return null;
		AICellObj cellObj;
		
		// A new object is created only when the pool is used up; otherwise the next pooled object
		// is reset with init.
		if (cellContainer == null || curCellIndex == cellContainer.size()) {
			cellObj = new AICellObj();
			if (cellContainer == null) {
				cellContainer = new ArrayList<AICellObj>();
			}
			cellContainer.add(cellObj);
		} else {
			cellObj = cellContainer.get(curCellIndex);
			cellObj.init();
		}
		curCellIndex++;
		int tSize = readBuf(idx);
		cellObj.style = readBuf(idx + 4);
		cellObj.colSpan = readBuf(idx + 8);
		cellObj.rowSpan = readBuf(idx + 12);
		// The tag text is whatever tSize holds beyond style, colSpan and rowSpan.
		int child = tSize - (3<<2);
		if (child > 0) {
			String cell = new String(buf, idx + 16, child, "UTF-8");
			AIXmlStruct tAIXmlStruct = new AIXmlStruct();
			int i = 0;
			int endIndex = cell.length();
			while(i != endIndex) {
				i = AIFunction.xmlParser(cell, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
			}
			AIXmlStruct node = null;
			List<TextParagraph> tLineInfo = null;
			// Tags are handled in file order, so a later tag overwrites a value an earlier one
			// set.
			for (int j = 0, nodeSize = tAIXmlStruct.getChildElementSize(); j < nodeSize; j++) {
				node = tAIXmlStruct.getChildElement(j);
				String value = node.getElementName();
				if (value.equals("N")) {
					if (node.getAttribValue("t").equals("1")) {
						cellObj.value = Long.parseLong(node.getElementData());
					} else {
						cellObj.value = Double.parseDouble(node.getElementData());
					}
				} else if (value.equals("PB")) {
					// Page-number text is bound later by readTable, which knows the cell's width.
					cellObj.value = node.getElementData();
					postBindingObj = cellObj;
				} else if (value.equals("L")) {
					if (tLineInfo == null) {
						tLineInfo = new ArrayList<TextParagraph>();
					}
					TextParagraph tTextParagraph = new TextParagraph();
					tLineInfo.add(tTextParagraph);
					tTextParagraph.align = Integer.parseInt(node.getAttribValue("cnt"));
					tTextParagraph.offset = Float.parseFloat(node.getAttribValue("ld"));
					tTextParagraph.width = Float.parseFloat(node.getAttribValue("lh"));
					tTextParagraph.lineSpacing = Float.parseFloat(node.getAttribValue("ls"));
					tTextParagraph.indent = Float.parseFloat(node.getAttribValue("lw"));
					value = node.getAttribValue("lft");
					if (value != null) {
						tTextParagraph.wrapped = true;
					}
					int cSize = node.getChildElementSize();
					for (int k = 0; k < cSize; k++) {
						TextRun tTextRun = new TextRun();
						tTextParagraph.runs.add(tTextRun);
						AIXmlStruct runNode = node.getChildElement(k);
						tTextRun.style = Integer.parseInt(runNode.getAttribValue("cs"));
						tTextRun.spacing = Float.parseFloat(runNode.getAttribValue("sw"));
						tTextRun.text = runNode.getElementData();
					}
				} else if (value.equals("NM")) {
					cellObj.name = node.getElementData();
				}
			}
			cellObj.setTextLineInfo(tLineInfo);
		}
		if (cellObj.value == null) {
			cellObj.value = "";
		}
		
		return cellObj;
	}
	
	/**
	 * Serialises a draw object the way writeCell serialises a cell, but with six fixed ints (type,
	 * style, left, top, width and height) and content that depends on type. PB and N tags are
	 * written only for types below 4, and D tags for images of type 5 or 9. Type 6 is stored as a
	 * chart and type 7 as a barcode, each rendered to base64 unless chainView is set, in which
	 * case the source text is stored instead.
	 */
	protected int writeDraw(AIDrawObj draw) throws Exception {
		List<TextParagraph> tTextInfo = draw.getTextLineInfo();
		if ((tTextInfo != null) && (!tTextInfo.isEmpty())) {
			int tTextInfoSize = tTextInfo.size();
			for (int i1 = 0; i1 < tTextInfoSize; i1++) {
				TextParagraph textParagraph = (TextParagraph)tTextInfo.get(i1);
				
				builder.append(OPEN_TAG + "L cnt=" + QUOTE + textParagraph.align + QUOTE + " lh=" + QUOTE + textParagraph.width + QUOTE);
				
				builder.append(" ls=" + QUOTE + textParagraph.lineSpacing + QUOTE  + " lw=" + QUOTE + textParagraph.indent  + QUOTE);
				
				builder.append(" ld=" + QUOTE + textParagraph.offset + QUOTE);
				if (textParagraph.wrapped == true) {
					builder.append(" lft=" + QUOTE + "1" + QUOTE + CLOSE_TAG);
				} else {
					builder.append(CLOSE_TAG);
				}
				int trunSize = textParagraph.getRunCount();
				for (int i3 = 0; i3 < trunSize; i3++) {
					TextRun textRun = textParagraph.getRun(i3);
					builder.append(OPEN_TAG + "T cs=" + QUOTE + textRun.style + QUOTE + " sw=" + QUOTE + textRun.spacing + QUOTE + CLOSE_TAG);
					builder.append(textRun.getText() + OPEN_TAG + "/T" + CLOSE_TAG);
				}
				builder.append(OPEN_TAG + "/L" + CLOSE_TAG);
			}
		} else if (draw.value != null) {
			// Reached only when the draw has no line layout; types other than those listed write
			// no value here.
			if (draw.type < 4) {
				builder.append(OPEN_TAG + "PB" + CLOSE_TAG + draw.value.toString() + OPEN_TAG + "/PB" + CLOSE_TAG);
			} else if (draw.type == 5 || draw.type == 9) {
				//이미지 파일일 때
				AIObjectStyle aios = manager.styleInfo.getObjectStyle(draw.style);
				// For a URL-backed image, the source comes from the style, or from the draw's text
				// when the style has none.
				if (aios.binData.equals("url")) {
					String imageSource = "";
					if (aios.imageSource.equals("")) {
						imageSource = draw.getText();
					} else {
						imageSource = aios.imageSource;
					}
					
					// Without the imageAbsoluteURL property, and unless the style marks the URL
					// absolute, the source is rebased onto the request URL. Splitting an absolute
					// URL on slashes yields the scheme, an empty piece and the host first, so
					// keeping the pieces from index 3 on leaves only the path.
					if (AIScriptManager.aiProps.getProperties("imageAbsoluteURL") == null) {
						if (!aios.absoluteURL) {
							String[] srcArray = imageSource.split("/");
							StringBuilder sb = new StringBuilder();
							for (int i = 3; i < srcArray.length; i++) {
								sb.append("/");
								sb.append(srcArray[i]);
							}
							imageSource = manager.reqres.getURL()+sb.toString();
						}
					}
					builder.append(OPEN_TAG + "D" + CLOSE_TAG + imageSource + OPEN_TAG + "/D" + CLOSE_TAG);
				} else {
				builder.append(OPEN_TAG + "D" + CLOSE_TAG + draw.value.toString() + OPEN_TAG + "/D" + CLOSE_TAG);
				}
			}
		}
		if (draw.type < 4) {
			if ((draw.value != null) && ((draw.value instanceof Long) || (draw.value instanceof Double))) {
				builder.append(OPEN_TAG + "N");
				if ((draw.value instanceof Double)) {
					builder.append(" t=" + QUOTE + "2" + QUOTE);
				} else {
					builder.append(" t=" + QUOTE + "1" + QUOTE);
				}
				builder.append(CLOSE_TAG + draw.value.toString() + OPEN_TAG + "/N" + CLOSE_TAG);
			}
		}		
		if ((draw.name != null) && (!draw.name.equals("")))
		{
			builder.append(OPEN_TAG + "NM" + CLOSE_TAG + draw.name + OPEN_TAG + "/NM" + CLOSE_TAG);
		}
		
		//차트일 경우 이미지를 생성 (ChartDirector, JFreeChart, AIChart)
		if (draw.type == 6) {
			// The bin data type named by the style picks the chart renderer: 2 or 6 selects
			// JFreeChart, 7 selects ChartDirector, and anything else selects the generic renderer.
			// Without bin data, nothing is written for the chart.
			AIObjectStyle aios = manager.styleInfo.getObjectStyle(draw.style);
			AIBinData data = manager.styleInfo.getBinData(aios.binData);
			String chartXmlSource = draw.getText();
			if (data != null) {
			String engine;
			if (data.type == 2 || data.type == 6) {
				engine = "JFreeChart";
			} else if (data.type == 7) {
				engine = "ChartDirector";
			} else {
				engine = "AIChart";
			}
			
			// In chain view, the chart's source text is stored instead of a rendered image.
			if (manager.chainView) {
				builder.append(OPEN_TAG + "D" + CLOSE_TAG + chartXmlSource + OPEN_TAG + "/D" + CLOSE_TAG);
			} else {
				if (engine.indexOf("JFreeChart") != -1) {
					JFreeChartImage chartImage = new JFreeChartImage(draw.left, draw.top, draw.width, draw.height, chartXmlSource, data.data, manager.reqres, aios, manager.styleInfo, draw.getName());
					builder.append(OPEN_TAG + "D" + CLOSE_TAG + chartImage.render("BASE64_STREAM") + OPEN_TAG + "/D" + CLOSE_TAG);
					
				} else if (engine.equals("ChartDirector")) {
					ChartDirectorImage chartImage = new ChartDirectorImage(draw.left, draw.top, draw.width, draw.height, chartXmlSource, data.data, manager.reqres, aios, manager.styleInfo, draw.getName());	
					builder.append(OPEN_TAG + "D" + CLOSE_TAG + chartImage.render("BASE64_STREAM") + OPEN_TAG + "/D" + CLOSE_TAG);	
				} else {
					GenericChartImage chartImage = new GenericChartImage(draw.left, draw.top, draw.width, draw.height, chartXmlSource, data.data, manager.reqres, aios, manager.styleInfo, draw.getName());
					builder.append(OPEN_TAG + "D" + CLOSE_TAG + chartImage.render("BASE64_STREAM") + OPEN_TAG + "/D" + CLOSE_TAG);
				}
			}
			
			}
		//Barcode 이미지를 생성
		} else if (draw.type == 7) {
			// Barcodes follow the same pattern: the raw value in chain view, otherwise a base64
			// image from BarcodeImageBuilder.
			AIObjectStyle aios = manager.styleInfo.getObjectStyle(draw.style);
			AIBinData data = manager.styleInfo.getBinData(aios.binData);
			String barcodeValue = draw.getText();
			if (data != null && !data.equals("")) {
			if (manager.chainView) {
				builder.append(OPEN_TAG + "D" + CLOSE_TAG + barcodeValue + OPEN_TAG + "/D" + CLOSE_TAG);
			} else {
				BarcodeImageBuilder generator = new BarcodeImageBuilder(draw.left, draw.top, draw.width, draw.height, barcodeValue, data.data, manager.reqres);
				builder.append(OPEN_TAG + "D" + CLOSE_TAG + generator.render("BASE64_STREAM") + OPEN_TAG + "/D" + CLOSE_TAG);
			}
			}
		}
		
		
		byte[] tBytes = null;
		if (builder.length() != 0) {
			tBytes = builder.toString().getBytes("utf-8");
			builder.delete(0, builder.length());
		}
		
		int tOffset = writeOffset;
		// Six fixed ints follow the size, and dSize excludes its own int.
		int dSize = (6<<2);
		if (tBytes != null) {
			dSize += tBytes.length;
		}
		writeBuf(dSize);
		writeBuf(draw.type);
		writeBuf(draw.style);
		writeBuf(draw.left);
		writeBuf(draw.top);
		writeBuf(draw.width);
		writeBuf(draw.height);
		if (tBytes != null) {
			writeBuf(tBytes);
		}

		writeOffset += dSize + 4;
		AIObjectStyle aios;
		// URL-backed images also add a type-1 bin data entry named after the draw's text to the
		// shared style info, which writeStyle saves later; this is why writeReport must follow all
		// writePage calls.
		if (draw.type == 5 || draw.type == 9) {
			aios = manager.styleInfo.getObjectStyle(draw.style);
			if (aios.binData.equals("url")) {
				AIBinData data = new AIBinData(manager.reqres);
				data.name = draw.getText();
				data.type = 1;
				manager.styleInfo.addBinData(data);
			}
			
		}
		return tOffset;
	}
	
	/**
	 * Mirror of writeDraw using the draw pool. A D tag restores the stored image, chart or barcode
	 * text as the value, and PB leaves the draw in postBindingObj. Unlike readCell, a missing
	 * value is not replaced by an empty string.
	 */
	public AIDrawObj readDraw(int idx) throws UnsupportedEncodingException {
		if (idx <= 0) return null;
		AIDrawObj draw;
		if (drawContainer == null || curDrawIndex == drawContainer.size()) {
			draw = new AIDrawObj();
			if (drawContainer == null) {
				drawContainer = new ArrayList<AIDrawObj>();
			}
			drawContainer.add(draw);
		} else {
			draw = drawContainer.get(curDrawIndex);
			draw.init();
		}
		curDrawIndex++;
		int tSize = readBuf(idx);
		draw.type = readBuf(idx + 4);
		draw.style = readBuf(idx + 8);
		draw.left = readBuf(idx + 12);
		draw.top = readBuf(idx + 16);
		draw.width = readBuf(idx + 20);
		draw.height = readBuf(idx + 24);
		int Size = tSize - (6<<2);
		String value = "";
		if (Size > 0) {
			String draw1 = new String(buf, idx + 28, Size, "UTF-8");
			AIXmlStruct tAIXmlStruct = new AIXmlStruct();
			int i = 0;
			int endIndex = draw1.length();
			while(i != endIndex) {
				i = AIFunction.xmlParser(draw1, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
			}
			AIXmlStruct node = null;
			List<TextParagraph> tLineInfo = null;
			for (int j = 0, nodeSize = tAIXmlStruct.getChildElementSize(); j < nodeSize; j++) {
				node = tAIXmlStruct.getChildElement(j);
				value = node.getElementName();
				if (value.equals("N")) {
					if (node.getAttribValue("t").equals("1")) {
						draw.value = Long.parseLong(node.getElementData());
					} else {
						draw.value = Double.parseDouble(node.getElementData());
					}
				} else if (value.equals("PB")) {
					draw.value = node.getElementData();
					postBindingObj = draw;
				} else if (value.equals("L")) {
					if (tLineInfo == null) {
						tLineInfo = new ArrayList<TextParagraph>();
					}
					TextParagraph tTextParagraph = new TextParagraph();
					tLineInfo.add(tTextParagraph);
					tTextParagraph.align = Integer.parseInt(node.getAttribValue("cnt"));
					tTextParagraph.offset = Float.parseFloat(node.getAttribValue("ld"));
					tTextParagraph.width = Float.parseFloat(node.getAttribValue("lh"));
					tTextParagraph.lineSpacing = Float.parseFloat(node.getAttribValue("ls"));
					tTextParagraph.indent = Float.parseFloat(node.getAttribValue("lw"));
					value = node.getAttribValue("lft");
					if (value != null) {
						tTextParagraph.wrapped = true;
					}
					int cSize = node.getChildElementSize();
					for (int k = 0; k < cSize; k++) {
						TextRun tTextRun = new TextRun();
						tTextParagraph.runs.add(tTextRun);
						AIXmlStruct runNode = node.getChildElement(k);
						tTextRun.style = Integer.parseInt(runNode.getAttribValue("cs"));
						tTextRun.spacing = Float.parseFloat(runNode.getAttribValue("sw"));
						tTextRun.text = runNode.getElementData();
					}
					
				} else if (value.equals("NM")){
					draw.name = node.getElementData();
				} else if (value.equals("D")) {
					draw.value = node.getElementData();
				}
			}
			draw.setTextLineInfo(tLineInfo);
		}
		
		return draw;
	}

	/**
	 * Writes the page table: the byte size of one list, then all page offsets, then all page
	 * sizes, and returns its start. Example: 3 pages give 4 + 3 * 4 * 2 = 28 bytes.
	 */
	protected int writePageOffset() throws IOException {

		int tOffset = writeOffset;
		int offsetListSize = offsetPage.size();
		
		bufIndex = 0;
		writeBuf(offsetListSize<<2);
		writeBuf(offsetPage);
		writeBuf(pageSizes);
		rfs.writeBytes(buf, bufIndex);
		writeOffset += 4 + (offsetListSize<<2<<1);
		bufIndex = 0;
		return tOffset;
	}
	
	/**
	 * Reads the page table written by writePageOffset; both lists are read with the same stored
	 * size.
	 */
	protected void readPageOffset(int idx) throws IOException {
		rfs.seek(idx);
		int tSize = rfs.readInt();
		offsetPage = rfs.readIntList(tSize);
		pageSizes = rfs.readIntList(tSize);
	}
	
	/**
	 * Writes all style definitions as one length-prefixed tag block, in this order: font faces,
	 * char shapes, para shapes, border shapes, paper infos, links, gradients, object styles, bin
	 * data and chart properties. An attribute is left out when it holds the value this writer
	 * treats as its default. readStyle sets only attributes that are present, so nothing is lost
	 * only while those defaults match what new style objects start with. A local buffer shadows
	 * the builder field.
	 */
	protected int writeStyle() throws IOException {
		int tOffset = writeOffset;
		AIStyleInfo aiStyleInfo = manager.getAIStyleInfo();
		StringBuffer builder = new StringBuffer();
		
		Iterator<String> aifi = aiStyleInfo.getFontFacesIterator();
		while(aifi.hasNext()) {
			String face = aifi.next();
			builder.append(OPEN_TAG + "FF n=" + QUOTE + face + QUOTE + "/" + CLOSE_TAG);
		}
		Iterator<AICharShape> aici = aiStyleInfo.getCharShapesIterator();
		while(aici.hasNext()) {
			AICharShape charShape = aici.next();
			
			builder.append(OPEN_TAG + "CS");
			if (charShape.fontface != 0) {
				builder.append(" ff=" + QUOTE + charShape.fontface + QUOTE);
			}
			if (charShape.italic) {
				builder.append(" i=" + QUOTE + "1" + QUOTE);
			}
			if (charShape.bold) {
				builder.append(" b=" + QUOTE + "1" + QUOTE);
			}
			if (charShape.underline) {
				builder.append(" u=" + QUOTE + "1" + QUOTE);
			}
			if (charShape.height != 11) {
				builder.append(" h=" + QUOTE + charShape.height + QUOTE);
			}
			if (charShape.fontColor != 0) {
				builder.append(" fc=" + QUOTE + charShape.fontColor + QUOTE);
			}
			if (charShape.useHeight == true) {
				builder.append(" us=" + QUOTE + "1" + QUOTE);
			}
			builder.append("/" + CLOSE_TAG);
		}
		Iterator<AIParaShape> aipi = aiStyleInfo.getParaShapesIterator();
		while(aipi.hasNext()) {
			AIParaShape aiParaShape = aipi.next();
			
			builder.append(OPEN_TAG + "PS");
			if (aiParaShape.align != 0) {
				builder.append(" a=" + QUOTE + aiParaShape.align + QUOTE);
			}
			if (aiParaShape.wordWrap != 0) {
				builder.append(" w=" + QUOTE + aiParaShape.wordWrap + QUOTE);
			}
			if (aiParaShape.lineSpacing != 140) {
				builder.append(" ls=" + QUOTE + aiParaShape.lineSpacing + QUOTE);
			}
			if (aiParaShape.leftMargin != 2) {
				builder.append(" lm=" + QUOTE + aiParaShape.leftMargin + QUOTE);
			}
			if (aiParaShape.rightMargin != 2) {
				builder.append(" rm=" + QUOTE + aiParaShape.rightMargin + QUOTE);
			}
			if (aiParaShape.topMargin != 2) {
				builder.append(" tm=" + QUOTE + aiParaShape.topMargin + QUOTE);
			}
			if (aiParaShape.bottomMargin != 2) {
				builder.append(" bm=" + QUOTE + aiParaShape.bottomMargin + QUOTE);
			}
			if (aiParaShape.rotation != 0) {
				builder.append(" rt=" + QUOTE + aiParaShape.rotation + QUOTE);
			}
			builder.append("/" + CLOSE_TAG);
		}
		Iterator<AIBorderShape> abi = aiStyleInfo.getBorderShapesIterator();
		while(abi.hasNext()) {
			AIBorderShape aibs = abi.next();
			
			builder.append(OPEN_TAG + "BS");
			if (aibs.type != 0) {
				builder.append(" t=" + QUOTE + aibs.type + QUOTE);
			}
			if (aibs.width != 0) {
				builder.append(" w=" + QUOTE + aibs.width + QUOTE);
			}
			if (aibs.lineColor != 0) {
				builder.append(" c=" + QUOTE + aibs.lineColor + QUOTE);
			}
			builder.append("/" + CLOSE_TAG);
		}
		ListIterator<AIPaperInfo> lipi = aiStyleInfo.getPaperInfoIterator();
		while(lipi.hasNext()) {
			AIPaperInfo aiPaperInfo = lipi.next();
			
			builder.append(OPEN_TAG + "PI");
			builder.append(" n=" +  QUOTE + aiPaperInfo.getPaperName() + QUOTE);
			builder.append(" dmSize=" +  QUOTE + aiPaperInfo.getDmPaperSize() + QUOTE);
			builder.append(" w=" + QUOTE + aiPaperInfo.getWidth(AIPaperInfo.MM_LOMETRIC, false) + QUOTE);
			builder.append(" h=" + QUOTE + aiPaperInfo.getHeight(AIPaperInfo.MM_LOMETRIC, false) + QUOTE);
			if (aiPaperInfo.getLandScape()){
				builder.append(" ls=" + QUOTE + "1" + QUOTE);
			}
			if (aiPaperInfo.getLeftMargin() != 0) {
				builder.append(" lm=" + QUOTE + aiPaperInfo.getLeftMargin() + QUOTE);
			}
			if (aiPaperInfo.getRightMargin() != 0) {
				builder.append(" rm=" + QUOTE + aiPaperInfo.getRightMargin() + QUOTE);
			}
			if (aiPaperInfo.getTopMargin() != 0) {
				builder.append(" tm=" + QUOTE + aiPaperInfo.getTopMargin() + QUOTE);
			}
			if (aiPaperInfo.getBottomMargin() != 0) {
				builder.append(" bm=" + QUOTE + aiPaperInfo.getBottomMargin() + QUOTE);
			}
			if (aiPaperInfo.getHeaderMargin() != 0) {
				builder.append(" hm=" + QUOTE + aiPaperInfo.getHeaderMargin() + QUOTE);
			}
			if (aiPaperInfo.getFooterMargin() != 0) {
				builder.append(" fm=" + QUOTE + aiPaperInfo.getFooterMargin() + QUOTE);
			}
			builder.append("/" + CLOSE_TAG);
		}
		ListIterator<AILinkInfo> liti = aiStyleInfo.getLinkInfoIterator();
		while(liti.hasNext()) {
			AILinkInfo pi = liti.next();
			
			builder.append(OPEN_TAG + "Link");
			if (!pi.type.equals("")) {
				builder.append(" t=" + QUOTE + pi.type + QUOTE);
			}
			if (!pi.url.equals("")) {
				builder.append(" u=" + QUOTE + pi.url + QUOTE);
			}
			if (!pi.target.equals("")) {
				builder.append(" tg=" + QUOTE + pi.target + QUOTE);
			}
			if (!pi.title.equals("")) {
				builder.append(" tl=" + QUOTE + pi.title + QUOTE);
			}
			if (!pi.option.equals("")) {
				builder.append(" o=" + QUOTE + pi.option + QUOTE);
			}
			if (!pi.style.equals("")) {
				builder.append(" s=" + QUOTE + pi.style + QUOTE);
			}
			if (!pi.stream.equals("")) {
				builder.append(" sm=" + QUOTE + pi.stream + QUOTE);
			}
			builder.append("/" + CLOSE_TAG);
		}
		Iterator<AIGradient> aig = aiStyleInfo.getGradientIterator();
		while(aig.hasNext()) {
			AIGradient gradient = aig.next();
			
			builder.append(OPEN_TAG + "G");
			if (gradient.type != 0) {
				builder.append(" t=" + QUOTE + gradient.type + QUOTE);
			}
			if (gradient.startColor != -1) {
				builder.append(" sc=" + QUOTE + gradient.startColor + QUOTE);
			}
			if (gradient.endColor != -1) {
				builder.append(" ec=" + QUOTE + gradient.endColor + QUOTE);
			}
			builder.append("/" + CLOSE_TAG);
		}
		Iterator<AIObjectStyle> aios = aiStyleInfo.getObjectStyleIterator();
		while(aios.hasNext()) {
			AIObjectStyle objectStyle = aios.next();
			
			builder.append(OPEN_TAG + "OS");
			if (objectStyle.type != 0) {
				builder.append(" t=" + QUOTE + objectStyle.type + QUOTE);
			}
			if (objectStyle.charShape != 0) {
				builder.append(" cs=" + QUOTE + objectStyle.charShape + QUOTE);
			}
			if (objectStyle.paraShape != 0) {
				builder.append(" ps=" + QUOTE + objectStyle.paraShape + QUOTE);
			}
			if (!objectStyle.displayFormat.equals("0/")) {
				builder.append(" df=" + QUOTE + objectStyle.displayFormat + QUOTE);
			}
			if (objectStyle.vertAlign != 1) {
				builder.append(" v=" + QUOTE + objectStyle.vertAlign + QUOTE);
			}
			if (objectStyle.fillColor != -1) {
				builder.append(" fc=" + QUOTE + objectStyle.fillColor + QUOTE);
			}
			if (objectStyle.leftBorder != 0) {
				builder.append(" lb=" + QUOTE + objectStyle.leftBorder + QUOTE);
			}
			if (objectStyle.topBorder != 0) {
				builder.append(" tb=" + QUOTE + objectStyle.topBorder + QUOTE);
			}
			if (objectStyle.rightBorder != 0) {
				builder.append(" rb=" + QUOTE + objectStyle.rightBorder + QUOTE);
			}
			if (objectStyle.bottomBorder != 0) {
				builder.append(" bb=" + QUOTE + objectStyle.bottomBorder + QUOTE);
			}
			if (objectStyle.slashBorder != 0) {
				builder.append(" sb=" + QUOTE + objectStyle.slashBorder + QUOTE);
			}
			if (objectStyle.bslashBorder != 0) {
				builder.append(" bsb=" + QUOTE + objectStyle.bslashBorder + QUOTE);
			}
			if (objectStyle.gradient != 0) {
				builder.append(" g=" + QUOTE + objectStyle.gradient + QUOTE);
			}
			if (objectStyle.link != 0) {
				builder.append(" l=" + QUOTE + objectStyle.link + QUOTE);
			}
			if (objectStyle.resizingHeaderCell != 0) {
				builder.append(" rhc=" + QUOTE + objectStyle.resizingHeaderCell + QUOTE);
			}
			if (objectStyle.highLightPlusColorCell != 1) {
				builder.append(" hlpcc=" + QUOTE + objectStyle.highLightPlusColorCell + QUOTE);
			}
			if (objectStyle.textFloat) {
				builder.append(" tf=" + QUOTE + "1" + QUOTE);
			}
			if (objectStyle.lineWrap) {
				builder.append(" lw=" + QUOTE + "1" + QUOTE);
			}
			if (objectStyle.editable) {
				builder.append(" e=" + QUOTE + "1" + QUOTE);
			}
			if (objectStyle.borderShape != 0) {
				builder.append(" bs=" + QUOTE + objectStyle.borderShape + QUOTE);
			}
			if (objectStyle.encrypt) {
				builder.append(" enc=" + QUOTE + "1" + QUOTE);
			}
			if (objectStyle.arcSize != 0) {
				builder.append(" arc=" + QUOTE + objectStyle.arcSize + QUOTE);
			}
			if (objectStyle.horMergeCnt != 0) {
				builder.append(" hmc=" + QUOTE + objectStyle.horMergeCnt + QUOTE);
			}
			if (objectStyle.flip) {
				builder.append(" flip=" + QUOTE + "1" + QUOTE);
			}
			if (!objectStyle.show) {
				builder.append(" show=" + QUOTE + "0" + QUOTE);
			}
			if (!objectStyle.binData.equals("")) {
				builder.append(" bin=" + QUOTE + objectStyle.binData + QUOTE);
			}
			if (objectStyle.absoluteURL) {
				builder.append(" asu=" + QUOTE + "1" + QUOTE);
			}
			if (objectStyle.chartXyInterChange) {
				builder.append(" xyc=" + QUOTE + "1" + QUOTE);
			}
			if (!objectStyle.chartBackgroundImageUrl.equals("")) {
				builder.append(" chi=" + QUOTE + objectStyle.chartBackgroundImageUrl + QUOTE);
			}
			if (!objectStyle.imageSource.equals("")) {
				builder.append(" ims=" + QUOTE + objectStyle.imageSource + QUOTE);
			}
			if (!objectStyle.imageZIndex.equals("")) {
				builder.append(" imz=" + QUOTE + objectStyle.imageZIndex + QUOTE);
			}
			if (!objectStyle.secondNumberAxisVisible) {
				builder.append(" snav=" + QUOTE + "0" + QUOTE);
			}
			if (objectStyle.gridlinesVisible) {
				builder.append(" glv=" + QUOTE + "1" + QUOTE);
			}
			if (!objectStyle.secondNumberAxisRange.equals("")) {
				builder.append(" snar=" + QUOTE + objectStyle.secondNumberAxisRange + QUOTE);
			}
			if (!objectStyle.seriesItemLabelsVisible.equals("")) {
				builder.append(" silv=" + QUOTE + objectStyle.seriesItemLabelsVisible + QUOTE);
			}
			if (!objectStyle.gridlinePaint.equals("")) {
				builder.append(" glp=" + QUOTE + objectStyle.gridlinePaint + QUOTE);
			}
			if (objectStyle.fixedCell) {
				builder.append(" fxc=" + QUOTE + "1" + QUOTE);
			}
			builder.append("/" + CLOSE_TAG);
		}
		
		// Bin data carries its payload as element text rather than as an attribute.
		Map binDatas = aiStyleInfo.getBinDatas();
		Iterator bti = binDatas.keySet().iterator();
		while (bti.hasNext()) {
			Object bin = bti.next();
			AIBinData binData = (AIBinData)binDatas.get(bin);
			builder.append(OPEN_TAG + "BIN t=" + QUOTE + binData.type + QUOTE + " n=" + QUOTE + binData.name + QUOTE + CLOSE_TAG);
			builder.append(binData.data);
			builder.append(OPEN_TAG + "/BIN" + CLOSE_TAG);
		}
		
		List chartProperty = aiStyleInfo.getChartProperty();
		for (int i = 0, size = chartProperty.size(); i < size; i++) {
			builder.append(OPEN_TAG + "CP" + CLOSE_TAG);
			builder.append((String)chartProperty.get(i));
			builder.append(OPEN_TAG + "/CP" + CLOSE_TAG);
		}
		
		// Length int plus text, as in the other sections.
		byte[] sBytes = builder.toString().getBytes("utf-8");
		writeOffset += 4 + sBytes.length;
		rfs.writeUnsignedInt(sBytes.length);
		rfs.writeBytes(sBytes);
		
		return tOffset;
	}
	
	/**
	 * Rebuilds style definitions from the block writeStyle produced, appending each element in
	 * file order to the manager's AIStyleInfo, which keeps the order writeStyle used within each
	 * kind.
	 */
	protected void readStyle(int idx) throws UnsupportedEncodingException {
		rfs.seek(idx);
		byte[] sBytes = new byte[rfs.readInt()];
		rfs.readBytes(sBytes);
		String styles = new String(sBytes, "UTF-8");
		AIXmlStruct styleXmlStruct = null;
		
		AIXmlStruct tAIXmlStruct = new AIXmlStruct();
		int i = 0;
		int endIndex = styles.length();
		while(i != endIndex) {
			i = AIFunction.xmlParser(styles, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
		}
		styleXmlStruct = tAIXmlStruct;
		AIObjectStyle aios = null;
		String value = null;
		
		AIXmlStruct pNode = null;
		
		AIStyleInfo aiStyleInfo = manager.getAIStyleInfo();
		for (int j = 0, nodeSize = styleXmlStruct.getChildElementSize(); j < nodeSize; j++) {
			pNode = styleXmlStruct.getChildElement(j);
			value = pNode.getElementName();
			if (value.equals("OS")) {
				AIObjectStyle styleNode = new AIObjectStyle();
				aios = (AIObjectStyle)styleNode;
				
				if ((value=pNode.getAttribValue("t")) != null) {
					aios.type = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("cs")) != null) {
					aios.charShape = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("ps")) != null) {
					aios.paraShape = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("df")) != null) {
					aios.displayFormat = value;
				}
				if ((value=pNode.getAttribValue("v")) != null) {
					aios.vertAlign = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("fc")) != null) {
					aios.fillColor = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("lb")) != null) {
					aios.leftBorder = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("tb")) != null) {
					aios.topBorder = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("rb")) != null) {
					aios.rightBorder = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("bb")) != null) {
					aios.bottomBorder = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("sb")) != null) {
					aios.slashBorder = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("bsb")) != null) {
					aios.bslashBorder = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("g")) != null) {
					aios.gradient = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("l")) != null) {
					aios.link = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("rhc")) != null) {
					aios.resizingHeaderCell = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("hlpcc")) != null) {
					aios.highLightPlusColorCell = Integer.parseInt(value);
				}
				// Flag attributes are read by presence only, so any value sets the flag; show and
				// snav clear their flag instead because writeStyle writes them only when false.
				if ((value=pNode.getAttribValue("tf")) != null) {
					aios.textFloat = true;
				}
				if ((value=pNode.getAttribValue("lw")) != null) {
					aios.lineWrap = true;
				}
				if ((value=pNode.getAttribValue("e")) != null) {
					aios.editable = true;
				}
				if ((value=pNode.getAttribValue("bs")) != null) {
					aios.borderShape = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("enc")) != null) {
					aios.encrypt = true;
				}
				if ((value=pNode.getAttribValue("arc")) != null) {
					aios.arcSize = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("hmc")) != null) {
					aios.horMergeCnt = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("flip")) != null) {
					aios.flip = true;
				}
				if ((value=pNode.getAttribValue("show")) != null) {
					aios.show = false;
				}
				if ((value=pNode.getAttribValue("bin")) != null) {
					aios.binData = value;
				}
				if ((value=pNode.getAttribValue("asu")) != null) {
					aios.absoluteURL = true;
				}
				if ((value=pNode.getAttribValue("xyc")) != null) {
					aios.chartXyInterChange = true;
				}
				if ((value=pNode.getAttribValue("chi")) != null) {
					aios.chartBackgroundImageUrl = value;
				}
				if ((value=pNode.getAttribValue("ims")) != null) {
					aios.imageSource = value;
				}
				if ((value=pNode.getAttribValue("imz")) != null) {
					aios.imageZIndex = value;
				}
				if ((value=pNode.getAttribValue("snav")) != null) {
					aios.secondNumberAxisVisible = false;
				}
				if ((value=pNode.getAttribValue("glv")) != null) {
					aios.gridlinesVisible = true;
				}
				if ((value=pNode.getAttribValue("snar")) != null) {
					aios.secondNumberAxisRange = value;
				}
				if ((value=pNode.getAttribValue("silv")) != null) {
					aios.seriesItemLabelsVisible = value;
				}
				if ((value=pNode.getAttribValue("glp")) != null) {
					aios.gridlinePaint = value;
				}
				if ((value=pNode.getAttribValue("fxc")) != null) {
					aios.fixedCell = true;
				}
				
				aiStyleInfo.addObjectStyle(styleNode);
			} else if (value.equals("FF"))
			{
				aiStyleInfo.addFontFace(pNode.getAttribValue("n"));
			} else if(value.equals("CS"))
			{
				AICharShape charShape = new AICharShape();
				if ((value=pNode.getAttribValue("ff")) != null) {
					charShape.fontface = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("i")) != null) {
					charShape.italic = true;
				}
				if ((value=pNode.getAttribValue("b")) != null) {
					charShape.bold = true;
				}
				if ((value=pNode.getAttribValue("u")) != null) {
					charShape.underline = true;
				}
				if ((value=pNode.getAttribValue("h")) != null) {
					charShape.height = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("fc")) != null) {
					charShape.fontColor = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("us")) != null) {
					charShape.useHeight = true;
				}
				aiStyleInfo.addCharShape(charShape);
			} else if(value.equals("PS"))
			{
				AIParaShape paraShape = new AIParaShape();
				
				if ((value=pNode.getAttribValue("a")) != null) {
					paraShape.align = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("w")) != null) {
					paraShape.wordWrap = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("ls")) != null) {
					paraShape.lineSpacing = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("lm")) != null) {
					paraShape.leftMargin = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("rm")) != null) {
					paraShape.rightMargin = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("tm")) != null) {
					paraShape.topMargin = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("bm")) != null) {
					paraShape.bottomMargin = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("rt")) != null) {
					paraShape.rotation = Integer.parseInt(value);
				}
				aiStyleInfo.addParaShape(paraShape);
			} else if (value.equals("BS"))
			{
				AIBorderShape bs = new AIBorderShape();
				
				if ((value=pNode.getAttribValue("t")) != null) {
					bs.type = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("w")) != null) {
					bs.width = AIFunction.atoi(value);
				}
				if ((value=pNode.getAttribValue("c")) != null) {
					bs.lineColor = Integer.parseInt(value);
				}
				aiStyleInfo.addBorderShape(bs);
			} else if (value.equals("PI"))
			{
				AIPaperInfo paperInfo = new AIPaperInfo();
				
				if ((value=pNode.getAttribValue("n")) != null) {
					paperInfo.setPaperName(value);
				}
				if ((value=pNode.getAttribValue("dmSize")) != null) {
					paperInfo.setDmPaperSize(Integer.parseInt(value));
				}
				if ((value=pNode.getAttribValue("w")) != null) {
					paperInfo.setWidth(Integer.parseInt(value));
				}
				if ((value=pNode.getAttribValue("h")) != null) {
					paperInfo.setHeight(Integer.parseInt(value));
				}
				if ((value=pNode.getAttribValue("ls")) != null) {
					paperInfo.setLandScape(true);
				}
				if ((value=pNode.getAttribValue("lm")) != null) {
					paperInfo.setLeftMargin(Integer.parseInt(value));
				}
				if ((value=pNode.getAttribValue("rm")) != null) {
					paperInfo.setRightMargin(Integer.parseInt(value));
				}
				if ((value=pNode.getAttribValue("tm")) != null) {
					paperInfo.setTopMargin(Integer.parseInt(value));
				}
				if ((value=pNode.getAttribValue("bm")) != null) {
					paperInfo.setBottomMargin(Integer.parseInt(value));
				}
				if ((value=pNode.getAttribValue("hm")) != null) {
					paperInfo.setHeaderMargin(Integer.parseInt(value));
				}
				if ((value=pNode.getAttribValue("fm")) != null) {
					paperInfo.setFooterMargin(Integer.parseInt(value));
				}
				aiStyleInfo.addPaperInfo(paperInfo);
			} else if (value.equals("Link"))
			{
				AILinkInfo linkInfo = new AILinkInfo();
				
				if ((value=pNode.getAttribValue("t")) != null) {
					linkInfo.type = value;
				}
				if ((value=pNode.getAttribValue("u")) != null) {
					linkInfo.url = value;
				}
				if ((value=pNode.getAttribValue("tg")) != null) {
					linkInfo.target = value;
				}
				if ((value=pNode.getAttribValue("tl")) != null) {
					linkInfo.title = value;
				}
				if ((value=pNode.getAttribValue("o")) != null) {
					linkInfo.option = value;
				}
				if ((value=pNode.getAttribValue("s")) != null) {
					linkInfo.style = value;
				}
				if ((value=pNode.getAttribValue("sm")) != null) {
					linkInfo.stream = value;
				}
				aiStyleInfo.addLinkInfo(linkInfo);
			} else if (value.equals("G"))
			{
				AIGradient gradient = new AIGradient();
				
				if ((value=pNode.getAttribValue("t")) != null) {
					gradient.type = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("sc")) != null) {
					gradient.startColor = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("ec")) != null) {
					gradient.endColor = Integer.parseInt(value);
				}
				aiStyleInfo.addGradient(gradient);
			} else if (value.equals("BIN"))
			{
				AIBinData data = new AIBinData(manager.reqres);
				
				if ((value=pNode.getAttribValue("t")) != null) {
					data.type = Integer.parseInt(value);
				}
				if ((value=pNode.getAttribValue("n")) != null) {
					data.name = value;
				}
				data.data = pNode.getElementData();
				aiStyleInfo.addBinData(data);
			} else if (value.equals("CP")) {
				aiStyleInfo.chartProperties.add(pNode.getElementData());
			}
		}
	}
	
	/**
	 * Band info is serialised by its own toText with the same delimiter characters and stored with
	 * a length int.
	 */
	protected int writeBandInfo() throws IOException {
		int tOffset = writeOffset;
		byte[] bandDatas = manager.getBandInfo().toText(OPEN_TAG, CLOSE_TAG, QUOTE).toString().getBytes("utf-8");
		writeOffset += 4 + bandDatas.length;
		rfs.writeUnsignedInt(bandDatas.length);
		rfs.writeBytes(bandDatas);
		return tOffset;
	}

	protected void readBandInfo(int idx) throws UnsupportedEncodingException {
		rfs.seek(idx);
		byte[] bandDatas = new byte[rfs.readInt()];
		rfs.readBytes(bandDatas);
		String bands = new String(bandDatas, "UTF-8");
		AIXmlStruct tAIXmlStruct = new AIXmlStruct();
		int i = 0;
		int endIndex = bands.length();
		while(i != endIndex) {
			i = AIFunction.xmlParser(bands, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
		}
		// Only a block with exactly one root element is loaded into the band info; anything else
		// is ignored.
		if (tAIXmlStruct.getChildElementSize() == 1) {
			manager.getBandInfo().load(tAIXmlStruct.getChildElement(0));
		}
	}
	
	/**
	 * Writes the page-numbering reset list through buf with a byte-size prefix, as writePageOffset
	 * does.
	 */
	protected int writePageNumberingReset() throws IOException {
		int tOffset = writeOffset;
		int PageNumberingReset = manager.PageNumberingReset.size();
		bufIndex = 0;
		writeBuf(PageNumberingReset<<2);
		writeBuf(manager.PageNumberingReset);
		rfs.writeBytes(buf, bufIndex);
		writeOffset += 4 + (PageNumberingReset<<2);
		bufIndex = 0;
		return tOffset;
	}
	
	/**
	 * Replaces the manager's reset list with the stored one, which postBinding searches.
	 */
	protected void readPageNumberingReset(int idx) throws IOException {
		rfs.seek(idx);
		int tSize = rfs.readInt();
		manager.PageNumberingReset = rfs.readIntList(tSize);		
	}
	
	//해당 페이지의 PageInfo를 읽어 용지 정보 번호를 구함
	public int getPaperInfo(int pageNum) {
		// Reads only the page header straight from the file, leaving buf untouched, and returns
		// the PI tag's paper info index.
		try {
			// With no pages at all, the paper info index is 0.
			if (offsetPage.size() == 0) {
				return 0;
			}
			rfs.seek(offsetPage.get(pageNum-1));

			int pageISize = rfs.readInt();
			int tOffsetOffsetListSize = rfs.readInt();
			// Skips the two ints and the table offset slots to reach the PI text.
			rfs.seek(offsetPage.get(pageNum-1) + 4 + 4 + tOffsetOffsetListSize);
			
			byte[] pageInfoBuf = new byte[pageISize-(4+tOffsetOffsetListSize)];
			rfs.readBytes(pageInfoBuf);
			String page = new String(pageInfoBuf, "UTF-8");
			AIXmlStruct tAIXmlStruct = new AIXmlStruct();
			int i = 0;
			int endIndex = page.length();
			while(i != endIndex) {
				i = AIFunction.xmlParser(page, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
			}
			AIXmlStruct pageXmlStruct = null;
			pageXmlStruct = tAIXmlStruct.getChildElement(0);
			return Integer.parseInt(pageXmlStruct.getAttribValue("i"));
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Counts page slots, including padded ones that were never written.
	 */
	public int getPageSize() {
		return offsetPage.size();
	}
	
	/**
	 * Appends one int in little-endian order, growing buf by 50 KB when fewer than 4 bytes remain,
	 * so a page record of any size fits before it is flushed.
	 */
	protected void writeBuf(int value) {
		if (bufIndex + 4 > bufSize) {
			bufSize += 1024*50;
			byte[] tmp = new byte[bufSize];
			System.arraycopy(buf, 0, tmp, 0, bufIndex);
			buf = tmp;
		}
		//Put by little endian
		buf[bufIndex]     = (byte)(value);
		buf[bufIndex + 1] = (byte)(value >>> 8);
		buf[bufIndex + 2] = (byte)(value >>> 16);
		buf[bufIndex + 3] = (byte)(value >>> 24);
		bufIndex += 4;
	}
	
	/**
	 * Appends each int of the list in little-endian order; an empty list writes nothing.
	 */
	protected void writeBuf(List<Integer> value) {
		int tSize;
		if (((tSize = value.size()) == 0) ) return;
		if (bufIndex + (tSize<<2) > bufSize) {
			// Grows by whole 50 KB steps covering the list size. Example: 30,000 ints are 120,000
			// bytes, giving (120000 / 51200 + 1) * 51200 = 153,600 more bytes.
			bufSize += ((tSize<<2)/(1024*50) + 1)*(1024*50);
			byte[] tmp = new byte[bufSize];
			System.arraycopy(buf, 0, tmp, 0, bufIndex);
			buf = tmp;
		}
		//Put by little endian
		for (int i = 0; i < tSize; i++) {
			int val = value.get(i);
			buf[bufIndex]     = (byte)(val);
			buf[bufIndex + 1] = (byte)(val >>> 8);
			buf[bufIndex + 2] = (byte)(val >>> 16);
			buf[bufIndex + 3] = (byte)(val >>> 24);
			bufIndex += 4;
		}
	}
	
	/**
	 * Overwrites ints in place from buf index idx without moving bufIndex or growing buf; the
	 * range must already have been written.
	 */
	protected void writeBuf(List<Integer> value, int idx) {
		int tSize = value.size();

		for (int i = 0; i < tSize; i++) {
			int val = value.get(i);
			buf[idx]     = (byte)(val);
			buf[idx + 1] = (byte)(val >>> 8);
			buf[idx + 2] = (byte)(val >>> 16);
			buf[idx + 3] = (byte)(val >>> 24);
			idx += 4;
		}
	}
	
	/**
	 * Appends raw bytes with the same step growth; an empty array writes nothing.
	 */
	protected void writeBuf(byte[] value) {
		int tSize;
		if (((tSize = value.length) == 0) ) return;
		if (bufIndex + tSize > bufSize) {
			bufSize += (tSize/(1024*50) + 1)*(1024*50);
			byte[] tmp = new byte[bufSize];
			System.arraycopy(buf, 0, tmp, 0, bufIndex);
			buf = tmp;
		}
		System.arraycopy(value, 0, buf, bufIndex, tSize);
		bufIndex += tSize;
	}
	
	/**
	 * Decodes a little-endian int at idx; mixing | and + gives the same result because the four
	 * shifted bytes never overlap. Example: the bytes 0x10, 0x27, 0, 0 give 10000.
	 */
	protected int readBuf(int idx) {
		return ((buf[idx + 3] & 0xFF) << 24) | ((buf[idx + 2] & 0xFF) << 16) + ((buf[idx + 1] & 0xFF) << 8) + (buf[idx] & 0xFF);
	}
	
	/**
	 * size is in bytes, so the result holds size / 4 ints; a size of 0 gives null rather than an
	 * empty list, which is why callers check for null.
	 */
	protected List<Integer> readBuf(int idx, int size) {
		if (size == 0) return null;
		List<Integer> buf2 = new ArrayList<Integer>(size/4);
		for (int i = 0; i < size; i+=4) {
			buf2.add(Integer.valueOf(((buf[idx + i + 3] & 0xFF) << 24) | ((buf[idx + i + 2] & 0xFF) << 16) + ((buf[idx + i + 1] & 0xFF) << 8) + (buf[idx + i] & 0xFF)));
		}
		return buf2;
	}
	
	public void setTargetConvert(int targetReport) {
		this.targetConvert = targetReport;
	}
	
	/**
	 * Clears the remembered band names, so the first page merged afterwards is never treated as
	 * repeating a header.
	 */
	public void setExcelMerge(int lastPageNum, boolean excelMerge) {
		this.excelMerge = excelMerge;
		this.lastPageNum = lastPageNum;
		this.headerName = "";
		this.repeatHeaderName = "";
		this.repeatHeaderParentName = "";
	}
	
	//페이지(이전 페이지 포함)에 있는 모든 테이블의 열 위치를 구함
	public List<Integer> getPageColPos(int pageNum) throws UnsupportedEncodingException {
		// Collects the column edge lists of every table on the page, including tables in older
		// records reached through pre_offset, without building table objects. Duplicates are kept
		// and the list is not sorted.
		List<Integer> list = new ArrayList<Integer>();
		AIXmlStruct pageXmlStruct = null;
		curPageOffset = ((Integer)offsetPage.get(pageNum - 1)).intValue();
		rfs.seek(curPageOffset);
		rfs.readBytes(buf, pageSizes.get(pageNum - 1));
		int pageISize = readBuf(0);
		int tOffsetOffsetListSize = readBuf(4);
		List<Integer> tOffsetList = readBuf(8, tOffsetOffsetListSize);
		int tOffsetlistSize = tOffsetList == null ? 0 : tOffsetList.size();
		for (int i = 0; i < tOffsetlistSize; i++) {
			int tableOffset = tOffsetList.get(i) - curPageOffset;
			// A table record's second int is the byte size of its column edge list, which starts
			// at +8.
			int tListSize = readBuf(tableOffset + 4);
			List<Integer> tList = readBuf(tableOffset + 8, tListSize);
			list.addAll(tList);
		}
		String page = new String(buf, 8+tOffsetOffsetListSize, pageISize-(4+tOffsetOffsetListSize), "UTF-8");
		AIXmlStruct tAIXmlStruct = new AIXmlStruct();
		int i = 0;
		int endIndex = page.length();
		while(i != endIndex) {
			i = AIFunction.xmlParser(page, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
		}
		
		pageXmlStruct = tAIXmlStruct.getChildElement(0);
		String value = null;
		//이전 페이지까지 합침
		if ((value=pageXmlStruct.getAttribValue("pre_offset")) != null) {
			// The recursive call reloads buf, so this page's text must already have been parsed.
			list.addAll(getPageColPos(Integer.parseInt(value), Integer.parseInt(pageXmlStruct.getAttribValue("pre_size"))));
		}
		return list;
	}
	
	//지정한 오프셋의 페이지(이전 페이지 포함)에 있는 모든 테이블의 열 위치를 구함
	public List<Integer> getPageColPos(int pageOffset, int pageBufSize) throws UnsupportedEncodingException {
		// Same as the page-number overload, but it starts from an explicit record offset and size
		// taken from a pre_offset link.
		List<Integer> list = new ArrayList<Integer>();
		AIXmlStruct pageXmlStruct = null;
		curPageOffset = pageOffset;
		rfs.seek(curPageOffset);
		rfs.readBytes(buf, pageBufSize);
		int pageISize = readBuf(0);
		int tOffsetOffsetListSize = readBuf(4);
		List<Integer> tOffsetList = readBuf(8, tOffsetOffsetListSize);
		int tOffsetlistSize = tOffsetList == null ? 0 : tOffsetList.size();
		for (int i = 0; i < tOffsetlistSize; i++) {
			int tableOffset = tOffsetList.get(i) - curPageOffset;
			int tListSize = readBuf(tableOffset + 4);
			List<Integer> tList = readBuf(tableOffset + 8, tListSize);
			list.addAll(tList);
		}
		String page = new String(buf, 8+tOffsetOffsetListSize, pageISize-(4+tOffsetOffsetListSize), "UTF-8");
		AIXmlStruct tAIXmlStruct = new AIXmlStruct();
		int i = 0;
		int endIndex = page.length();
		while(i != endIndex) {
			i = AIFunction.xmlParser(page, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
		}
		
		pageXmlStruct = tAIXmlStruct.getChildElement(0);
		String value = null;
		//이전 페이지까지 합침
		if ((value=pageXmlStruct.getAttribValue("pre_offset")) != null) {
			list.addAll(getPageColPos(Integer.parseInt(value), Integer.parseInt(pageXmlStruct.getAttribValue("pre_size"))));
		}
		return list;
	}
	
	//시트 이름을 구함
	public String getSheetName(int pageNum) throws UnsupportedEncodingException {
		// Loads the page record and returns the name attribute of its PI tag, or an empty string
		// when the page has none.
		AIXmlStruct pageXmlStruct = null;
		curPageOffset = ((Integer)offsetPage.get(pageNum - 1)).intValue();
		rfs.seek(curPageOffset);
		rfs.readBytes(buf, pageSizes.get(pageNum - 1));
		int pageISize = readBuf(0);
		int tOffsetOffsetListSize = readBuf(4);

		String page = new String(buf, 8+tOffsetOffsetListSize, pageISize-(4+tOffsetOffsetListSize), "UTF-8");
		AIXmlStruct tAIXmlStruct = new AIXmlStruct();
		int i = 0;
		int endIndex = page.length();
		while(i != endIndex) {
			i = AIFunction.xmlParser(page, i, endIndex, tAIXmlStruct, (char)OPEN_TAG.charAt(0), (char)CLOSE_TAG.charAt(0), (char)QUOTE.charAt(0), true);			
		}
		
		pageXmlStruct = tAIXmlStruct.getChildElement(0);
		String value = null;
		if ((value=pageXmlStruct.getAttribValue("name")) != null) {
			return value;
		}
		return "";
	}
	
	/**
	 * Combines several tables into one AITableGrid. The edge lists of all tables are unioned, each
	 * cell is moved to the anchor its original edges map to with its spans recounted against the
	 * merged edges, and draw objects are concatenated. The name comes from the first table. With
	 * excelMerge set, rows of header, repeat-header or footer bands that would repeat on this page
	 * are left out, and unused rows at both ends are trimmed.
	 */
	private AITable mergeTable(List<AITable> tables) {
		AITableGrid table = new AITableGrid();
		
		AITable aiTable = null;
		int tSize = tables.size();
		for (int i = 0; i < tSize; i++) {
			aiTable = tables.get(i);
			if (aiTable instanceof CrossTable2) {
				table.columnEdges.addAll(((CrossTable2)aiTable).xBounds);			
				table.rowEdges.addAll(((CrossTable2)aiTable).yBounds);
				if (i == 0) {					
					table.tableName = ((CrossTable2)aiTable).title;
				}
			} else {
				table.columnEdges.addAll(((AITableGrid)aiTable).columnEdges);			
				table.rowEdges.addAll(((AITableGrid)aiTable).rowEdges);
				if (i == 0) {
					table.tableName = ((AITableGrid)aiTable).tableName;
				}
			}
		}
		// Sorting and deduplicating gives the merged grid; the count AIFunction.unique returns
		// becomes the new length and the tail is cleared. Example: column edges 0, 100, 200 and 0,
		// 50, 200 become 0, 50, 100, 200.
		Collections.sort(table.columnEdges);
		int headerCount = AIFunction.unique(table.columnEdges, 0);
		table.columnEdges.subList(headerCount, table.columnEdges.size()).clear();
		Collections.sort(table.rowEdges);
		headerCount = AIFunction.unique(table.rowEdges, 0);
		table.rowEdges.subList(headerCount, table.rowEdges.size()).clear();
		int rowCount = table.rowEdges.size() - 1;
		int colCount = table.columnEdges.size() - 1;

		List<Boolean> excelMergeList = null;
		List<AICellObj> col;
		if (this.excelMerge == true) {
			excelMergeList = new ArrayList<Boolean>();
		}
		// Every row starts as its own copy of a list of colCount nulls.
		col = new ArrayList<AICellObj>();
		for (int i = 0; i < rowCount; i++) {
			if (i == 0) {
				for (int j = 0; j < colCount; j++) {
					col.add(null);
				}
			}
			table.cells.add(new ArrayList<AICellObj>(col));
			if (this.excelMerge == true) {
				excelMergeList.add(false);
			}
		}
		
		AIBandInfo rule = null;
		ChartNode node = null;
		
		if (this.excelMerge == true) {
			rule = manager.getBandInfo();
		}
		
		// Band names found on this page are copied to the fields only after all tables are done,
		// so comparisons within this page use the previous page's names.
		String tHeaderName = "";
		String tRepeatHeaderName = "";
		String tRepeatHeaderParentName = "";
		
		for (AITable aiTable1 : tables) {
			List<List<AICellObj>> tmpColList; 
			List<AIDrawObj> tmpDrawList;
			List<Integer> tmpXOffset;
			List<Integer> tmpYOffset;
			
			if (aiTable1 instanceof CrossTable2) {
				tmpColList = ((CrossTable2)aiTable1).cells;
				tmpDrawList = ((CrossTable2)aiTable1).drawObjects;	
				tmpXOffset = ((CrossTable2)aiTable1).xBounds;
				tmpYOffset = ((CrossTable2)aiTable1).yBounds;
			} else {
				tmpColList = ((AITableGrid)aiTable1).cells;
				tmpDrawList = ((AITableGrid)aiTable1).drawObjects;
				tmpXOffset = ((AITableGrid)aiTable1).columnEdges;
				tmpYOffset = ((AITableGrid)aiTable1).rowEdges;
			}
			
			int mergedRow = 0;
			
			int startX = 0;
			int ox = 0;
			int startY = 0;
			int oy = 0;
			
			
			AICellObj tmp = null;
			int bandReturn = 0;
			int excelOffset = 0;
			// Largest row span seen so far in this table; it is not reset for each row.
			int mergedRowSize = 1;
			
			// startY and startX index the current cell in its own table's edge lists.
			for (List<AICellObj> colList : tmpColList) {
				excelOffset = 0;
				bandReturn = 1;
				for (AICellObj cell : colList) {
					tmp = cell;
					if (tmp != null) {
						//Excel Merge 옵션일 때 적용
						if (excelMerge == true && excelOffset == 0 && (node = rule.findRuleInBands(tmp.name)) != null) {
							// Band matching stops at the first cell whose name belongs to a band
							// rule, and that rule decides for the whole row.
							excelOffset = 1;
							
							//현재 페이지가 마지막 페이지가 아니고 Footer band일 경우 밑에 로직을 타지않도록 함
							if (node.title.equals("footer") && this.currentPageNum != this.lastPageNum) {
								// Footer rows are kept only on lastPageNum; on other pages the
								// rest of the row is not placed and the row is not marked.
								bandReturn = 0;
								break;
							}
							
							if (node.title.equals("header")) {
								tHeaderName = node.name;
								//현재 헤더와 이전 페이지의 헤더이름이 같으면 로직을 타지않도록 함
								if (node.name.equals(headerName)) {
									// A header equal to the previous page's header is dropped,
									// while a repeat header is dropped only when both its name and
									// its parent match.
									bandReturn = 0;
									break;
								}
							} else if (node.title.equals("repeat_header")) {
								tRepeatHeaderName = node.name;
								tRepeatHeaderParentName = node.value;
								if (node.name.equals(repeatHeaderName) && node.value.equals(repeatHeaderParentName)) {
									bandReturn = 0;
									break;
								}
							}
						}
						
						// Binary search finds the original edge values in the merged edges, and
						// each span is the difference of the two indexes. Example: a cell from 0
						// to 100 in edges 0, 50, 100, 200 gets column 0 and colSpan 2.
						int newX = Collections.binarySearch(table.columnEdges, tmpXOffset.get(startX));
						ox = Collections.binarySearch(table.columnEdges, tmpXOffset.get(startX + tmp.getColSpan())) - newX;
						mergedRow = startY;
						int newY = Collections.binarySearch(table.rowEdges, tmpYOffset.get(mergedRow));
						oy = Collections.binarySearch(table.rowEdges, tmpYOffset.get(mergedRow + tmp.getRowSpan())) - newY;
						mergedRow = newY;
						//tx, ty가 0보다 작은 경우는 테이블을 비정상적으로 맺은 경우라서 무시
						if (0 <= newX && 0 < ox && 0 <= newY && 0 < oy) {
							// A cell is placed only when both edges were found and the span is
							// positive; a later table overwrites an earlier cell at the same
							// anchor.
							tmp.colSpan = ox;
							tmp.rowSpan = oy;
							table.cells.get(mergedRow).set(newX, tmp);
						}
						if (oy > mergedRowSize) {
							mergedRowSize = oy;
						}
					}
					startX++;
				}
				//건너뛰지 않은 행은 남길 행으로 표시
				if (excelMerge == true && bandReturn != 0) {
					// Marks the rows covered from the last placed cell's row as kept, bounded by
					// the list's size.
					for (int j = mergedRow; j < mergedRow + mergedRowSize && j < excelMergeList.size(); j++) {
						excelMergeList.set(j, true);
					}
				}
				startY++;
				startX = 0;
			}

			for (int i = 0, dSize = tmpDrawList.size(); i < dSize; i++) {
				AIDrawObj draw = (AIDrawObj)tmpDrawList.get(i);
				// Draws in a skipped band are dropped by the same rules as rows.
				if (excelMerge == true && (node = rule.findRuleInBands(draw.name)) != null) {
					//파일 합칠때 페이지 헤더 푸터등은 제거함
					if ((node.title.equals("footer") && this.currentPageNum != this.lastPageNum) || (node.title.equals("header") && node.name.equals(headerName)) || (node.title.equals("repeat_header") && node.name.equals(repeatHeaderName) && node.value.equals(repeatHeaderParentName))) {
						continue;
					}
				}
				table.drawObjects.add(draw);
			}
		}
		
		if (excelMerge == true) {
			headerName = tHeaderName;
			repeatHeaderName = tRepeatHeaderName;
			repeatHeaderParentName = tRepeatHeaderParentName;
			//표시되지 않은 뒤쪽 행과 앞쪽 행을 제거함
			int j = rowCount - 1;
			// Only unmarked rows at the end, and then at the start, are removed, while unmarked
			// rows in between stay. Removing the last row drops edge j + 1 and removing the first
			// drops edge 0, so there is always one more edge than rows.
			while (j >= 0 && excelMergeList.get(j) == false) {
				table.cells.remove(j);
				table.rowEdges.remove(j + 1);
				j--;
			}
			int size = table.rowEdges.size() - 1;
			j = 0;
			while(j < size && excelMergeList.get(j) == false) {
				table.cells.remove(0);
				table.rowEdges.remove(0);
				size--;
				j++;
			}
		}

		return table;
	}
	
	/**
	 * Replaces #PAGE and #TOTALPAGE in postBindingObj's value with the page's number within its
	 * numbering group and that group's size, then lays out the text again for the given width.
	 * Nothing changes when neither marker is present or the manager leaves page numbers as they
	 * are.
	 */
	private void postBinding(int width) {
		String objValue = postBindingObj.getValue().toString();
		if ((objValue.indexOf("#PAGE") != -1 || objValue.indexOf("#TOTALPAGE") != -1) && !manager.leavesPageNumbers()) {
			// PageNumberingReset is searched as a sorted list of group boundaries. Example: with
			// 0, 3, 7, page 5 is not found and its insertion point is 2, so the total is 7 - 3 = 4
			// and the number 5 - 3 = 2; page 3 is found at index 1, giving total 3 - 0 = 3 and
			// number 3. The lookup throws for a page at or below the first entry, or above the
			// last.
			int retv = Collections.binarySearch(manager.PageNumberingReset, Integer.valueOf(currentPageNum));
			int retVal = 0;
			int totalPage = 0;
			if (retv < 0) {
				totalPage = manager.PageNumberingReset.get(-(retv+1)) - manager.PageNumberingReset.get(-(retv+2));
				retVal = currentPageNum - manager.PageNumberingReset.get(-(retv+2));
			} else {
				totalPage = manager.PageNumberingReset.get(retv) - manager.PageNumberingReset.get(retv-1);
				retVal = currentPageNum - manager.PageNumberingReset.get(retv-1);				
			}
			// #PAGE is not a substring of #TOTALPAGE, so the replacement order does not matter.
			objValue = objValue.replace("#PAGE", Integer.toString(retVal));
			objValue = objValue.replace("#TOTALPAGE", Integer.toString(totalPage));
			postBindingObj.setValue(objValue);
			if (postBindingObj instanceof AICellObj) {
				((AICellObj)postBindingObj).setTextLineInfo(width, manager.getAIStyleInfo());
			} else {
				((AIDrawObj)postBindingObj).setTextLineInfo(width, manager.getAIStyleInfo());
			}
		}
	}
	
	/**
	 * Builds the attribute text of the header's PM tag: script_type=1, then every request
	 * parameter except reportMode and reportParams as a space-separated pair wrapped in double
	 * quotes, skipping parameters whose value is null.
	 */
	private String getViewerParams() {

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(" script_type=1");
		
		Enumeration<String> enume = manager.reqres.getParameterNames();
		while(enume.hasMoreElements()) {
			String key = enume.nextElement();
			if (!key.equals("reportMode") && !key.equals("reportParams")) {
				String value = manager.reqres.getParameter(key);
				if (value == null) continue;
				// init_mode is rewritten as a one-letter code plus an auth_no pair equal to 5927
				// plus that letter's char value; an unrecognised mode drops the parameter
				// entirely.
				if (key.equals("init_mode")) {
					String code = "";
					int auth_no = 5927;
					if (value.equals("print_dialog")) {
						code = "D";
						auth_no += (int)code.charAt(0);
					} else if (value.equals("print")) {
						code = "R";
						auth_no += (int)code.charAt(0);
					} else if (value.equals("excel")) {
						code = "E";
						auth_no += (int)code.charAt(0);
					} else if (value.equals("pdf")) {
						code = "F";
						auth_no += (int)code.charAt(0);
					} else if (value.equals("html")) {
						code = "H";
						auth_no += (int)code.charAt(0);
					} else if (value.equals("jungum")) {
						code = "J";
						auth_no += (int)code.charAt(0);
					} else if (value.equals("hwp")) {
						code = "W";
						auth_no += (int)code.charAt(0);
					} else if (value.equals("tif")) {
						code = "T";
						auth_no += (int)code.charAt(0);
					} else if (value.equals("save")) {
						code = "S";
						auth_no += (int)code.charAt(0);
					} else if (value.equals("view")) {
						code = "P";
						auth_no += (int)code.charAt(0);
					} else {
						continue;
					}
					stringBuilder.append(" ");
					// The opening quote is put before the key and the closing quote after the
					// value, so the whole key=value pair is quoted.
					key = "\"" + key;
					stringBuilder.append(key);
					stringBuilder.append("=");
					value = code+"\"";
					stringBuilder.append(value);
					
					stringBuilder.append(" ");
					key = "\"auth_no";
					stringBuilder.append(key);
					stringBuilder.append("=");
					value = Integer.toString(auth_no)+"\"";
					stringBuilder.append(value);
					
				} else {
					stringBuilder.append(" ");
					key = "\"" + key;
					stringBuilder.append(key);
					stringBuilder.append("=");
					value = value+"\"";
					stringBuilder.append(value);
				}
			}
		}
		return stringBuilder.toString();
	}
	
	//checked 예외를 선언 없이 그대로 다시 던짐
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so any Throwable, checked exceptions included,
		// leaves without being declared; callers write throw sneakyThrow(ex) so the statement
		// still ends the method under Java's flow rules.
		throw (T) thrown;
	}
	
}
