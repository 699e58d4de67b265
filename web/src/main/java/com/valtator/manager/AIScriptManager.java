package com.valtator.manager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ai.com.lowagie.text.pdf.DefaultFontMapper;

/**
 * The report engine that a report page writes its report into.
 * Settings shared by every report: the loaded AIReport.properties, the URLs and folders
 * built from them, the PDF font mapper and the engine version.
 * A report is written as the elements of an AIDocument (tag-level scriptWrite) and as objects
 * on the current page; at the end of the document the licence is checked and the report is
 * written out in the requested reportMode.
 */
public class AIScriptManager {

	public static AIProperties aiProps;
	public static AIURL aiURL = new AIURL();
	public static DefaultFontMapper fontMapper;
	public static String AIManagerVersion = "6.0.0.02/20171121";

	/** First argument of the object-level write calls. */
	static final int CELL_OBJECT = 0;
	static final int DRAW_OBJECT = 1;

	public AIreqres reqres;
	public AIStyleInfo styleInfo;
	public boolean chainView = false;
	public String reportName = "";
	public String reportFilename;
	public List<Integer> PageNumberingReset = new ArrayList<Integer>();
	public MarkAnyImage markAnyImage;
	public ReportFile reportFile;

	private final AIBandInfo bandInfo;
	private final List<AIPage> pages = new ArrayList<AIPage>();
	private AIPage currentPage;
	private int currentPaper = 0;
	private final long startTime = System.currentTimeMillis();
	private boolean finished = false;
	private int filePageCount = 0;
	private boolean reopened = false;
	/** The elements written with scriptWrite that are not closed yet, the outermost first. */
	private final List<AIXmlStruct> openElements = new ArrayList<AIXmlStruct>();

	public AIScriptManager(HttpServletRequest request, HttpServletResponse response, PageContext pageContext,
			JspWriter out, Logger logger, String reportFileName) {
		reqres = new AIreqres(request, response, pageContext, out, logger);
		// request parameters decoded by their charset, and the encrypted AICipher ones decrypted
		if (pageContext != null)
			reqres.setParameterDecoder(HttpParameterDecoder.newInstance(request, pageContext.getServletContext()));
		setReportParams(reqres);
		if (fontMapper == null)
			fontMapper = createFontMapper(aiProps.getProperties("fontPath"));
		// the font of text whose own font is not installed
		if (aiProps.getProperties("defaultFont") != null)
			TextHandler.defaultFontName = aiProps.getProperties("defaultFont");
		styleInfo = new AIStyleInfo(reqres);
		bandInfo = new AIBandInfo(reqres);
		try {
			if (reportFileName != null) {
				// a saved report file, reopened to read its pages
				reportFile = new ReportFile(this, reportFileName);
				reportFile.readReport();
				reportFilename = reportFileName;
				reopened = true;
				reqres.reportFileSave = true; // the viewer that opened it pages on through it
			} else if (reqres.useReportFile) {
				setUseReportFile();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The settings are the defaults of the report options of a request, reportParams overrides them. */
	public static void setReportParams(AIreqres reqres) {
		if (aiProps == null)
			aiProps = new AIProperties(reqres);
		Enumeration<?> names = aiProps.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			reqres.setParam(name, aiProps.getProperties(name));
		}
		String params = reqres.getParameter("reportParams");
		if (params != null) {
			StringTokenizer st = new StringTokenizer(params, ",");
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int colon = pair.indexOf(':');
				if (colon > 0)
					reqres.setParam(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
			}
		}
	}

	/** Keeps the pages in a page file in pdfPath instead of memory. */
	public void setUseReportFile() {
		if (reportFile == null) {
			reportFile = new ReportFile(this);
			reportFilename = reportFile.getFileName();
		}
	}

	private static DefaultFontMapper createFontMapper(String fontPath) {
		DefaultFontMapper mapper = new DefaultFontMapper();
		if (fontPath != null && new File(fontPath).isDirectory())
			mapper.insertDirectory(fontPath);
		return mapper;
	}

	/** The reportMode of the request, HTML when none is given. */
	public String getReportMode() {
		String mode = reqres.getParameter("reportMode");
		return mode == null || mode.length() == 0 ? "HTML" : mode.toUpperCase();
	}

	/** The script type the chain page sets before its tag-level writes; nothing here depends on it. */
	public void setType(int type) {
	}

	/**
	 * One element of the AIDocument: the tag, its attribute names and values as '|'-separated
	 * lists, and whether the element closes itself. An element that does not close itself takes
	 * the elements written after it until its closing tag "/tag", and is applied then; the
	 * document element AIReport stays open until "/AIReport" ends the document.
	 */
	public void scriptWrite(String tag, String names, String values, boolean flag) {
		if (tag.startsWith("/")) {
			if (!openElements.isEmpty()) {
				AIXmlStruct closed = openElements.remove(openElements.size() - 1);
				if (openElements.isEmpty())
					handleElement(closed);
			} else if (tag.equals("/AIReport")) {
				endDocument();
			}
			return;
		}
		AIXmlStruct element = new AIXmlStruct();
		element.setElementName(tag);
		StringTokenizer n = new StringTokenizer(names == null ? "" : names, "|");
		StringTokenizer v = new StringTokenizer(values == null ? "" : values, "|", true);
		while (n.hasMoreTokens()) {
			String value = "";
			if (v.hasMoreTokens()) {
				value = v.nextToken();
				if (value.equals("|"))
					value = "";
				else if (v.hasMoreTokens())
					v.nextToken();
			}
			element.setAttribValue(n.nextToken(), value);
		}
		boolean nested = !openElements.isEmpty();
		if (nested)
			openElements.get(openElements.size() - 1).setChildElement(element);
		if (!flag && (nested || !tag.equals("AIReport")))
			openElements.add(element);
		else if (!nested)
			handleElement(element);
	}

	/** Applies one element of the document to the report. */
	void handleElement(AIXmlStruct e) {
		String tag = e.getElementName();
		if (tag.equals("AIReport")) {
			String title = e.getAttribValue("title");
			if (title != null) {
				reportName = title;
				styleInfo.reportName = title;
			}
		} else if (tag.equals("PaperInfo")) {
			StringBuilder names = new StringBuilder();
			StringBuilder values = new StringBuilder();
			for (Map.Entry<String, String> a : e.getAttribute().entrySet()) {
				names.append(a.getKey()).append('|');
				values.append(a.getValue()).append('|');
			}
			AIPaperInfo paper = new AIPaperInfo();
			paper.setInfo(new StringTokenizer(names.toString(), "|"), new StringTokenizer(values.toString(), "|"));
			currentPaper = styleInfo.addPaperInfo(paper);
		} else if (tag.equals("Page")) {
			startPage(Integer.parseInt(e.getAttribValue("number").trim()));
		} else if (tag.equals("FontFace")) {
			styleInfo.addFontFace(e.getAttribValue("name"));
		} else if (tag.equals("CharShape")) {
			AICharShape cs = new AICharShape();
			cs.setInfo(e);
			styleInfo.addCharShape(cs);
		} else if (tag.equals("ParaShape")) {
			AIParaShape ps = new AIParaShape();
			ps.setInfo(e);
			styleInfo.addParaShape(ps);
		} else if (tag.equals("BorderShape")) {
			AIBorderShape bs = new AIBorderShape();
			bs.setInfo(e);
			styleInfo.addBorderShape(bs);
		} else if (tag.equals("BinData")) {
			// a tag-level write has no element text: the data is its data attribute
			if (e.getElementData().length() == 0 && e.getAttribValue("data") != null)
				e.setElementData(e.getAttribValue("data"));
			AIBinData bd = new AIBinData(reqres);
			bd.setInfo(e);
			styleInfo.addBinData(bd);
		} else if (tag.equals("CellObjectStyle") || tag.equals("DrawObjectStyle")) {
			AIObjectStyle os = new AIObjectStyle();
			if (tag.equals("CellObjectStyle"))
				os.type = 0;
			String name = os.setInfo(e);
			styleInfo.setObjectStyleIndex(name, styleInfo.addObjectStyle(os));
		} else if (tag.equals("CellObject") || tag.equals("DrawObject")) {
			int left = Integer.parseInt(e.getAttribValue("left"));
			int top = Integer.parseInt(e.getAttribValue("top"));
			scriptWrite(tag.equals("CellObject") ? CELL_OBJECT : DRAW_OBJECT, left, top,
					Integer.parseInt(e.getAttribValue("width")), Integer.parseInt(e.getAttribValue("height")),
					e.getAttribValue("text"), e.getAttribValue("name"), e.getAttribValue("style"));
		} else if (tag.equals("markAnyImage")) {
			markAnyImage = new MarkAnyImage(e);
		} else if (tag.equals("BandList")) {
			bandInfo.load(e);
		} else if (tag.equals("SecureImage")) {
			addSecureImage(e);
		} else {
			// a container such as StyleMappingTable or a style list: its elements in order
			for (int i = 0; i < e.getChildElementSize(); i++)
				handleElement(e.getChildElement(i));
		}
	}

	/**
	 * A SecureImage element as ReportXmlWriter writes it: the bcqre barcode and copy-protection
	 * marks go to the page's bcqre images, the other types (watermarks ...) to its secure images.
	 */
	private void addSecureImage(AIXmlStruct e) {
		String type = e.getAttribValue("type");
		if (type != null && type.startsWith("BCQRE:")) {
			PageImageEntry entry = new PageImageEntry();
			entry.type = type.equals("BCQRE:EncBarcoder") ? "barcode" : "copyprotection";
			entry.left = attribute(e, "left", entry.left);
			entry.top = attribute(e, "top", entry.top);
			entry.width = attribute(e, "width", entry.width);
			entry.height = attribute(e, "height", entry.height);
			entry.minHeight = attribute(e, "minHeight", entry.minHeight);
			entry.maxHeight = attribute(e, "maxHeight", entry.maxHeight);
			entry.docNumber = attribute(e, "docNumber", entry.docNumber);
			entry.docName = attribute(e, "docName", entry.docName);
			entry.pageNames = attribute(e, "pageNames", entry.pageNames);
			entry.barcodeType = attribute(e, "barcodeType", entry.barcodeType);
			entry.barcodeOptions = attribute(e, "barcodeOptions", entry.barcodeOptions);
			entry.barcodeData = attribute(e, "barcodeData", entry.barcodeData);
			entry.pattern1 = entry.hasFirstMark = !"n".equals(e.getAttribValue("pattern1"));
			entry.pattern2 = entry.hasSecondMark = !"n".equals(e.getAttribValue("pattern2"));
			page().bcqreImageContainer.add(entry);
		} else {
			LabelSet image = new LabelSet();
			image.label = attribute(e, "left", "0");
			image.caption = attribute(e, "top", "0");
			image.footer = type == null ? "" : type;
			page().secureImageContainer.add(image);
		}
	}

	private static String attribute(AIXmlStruct e, String name, String otherwise) {
		String value = e.getAttribValue(name);
		return value == null ? otherwise : value;
	}

	/** Starts page number n, or writes page n again when it exists. */
	private void startPage(int number) {
		if (reportFile != null) {
			flushPage();
			currentPage = new AIPage(number, currentPaper, this);
			return;
		}
		while (pages.size() < number - 1)
			pages.add(new AIPage(pages.size() + 1, currentPaper, this));
		if (number <= pages.size()) {
			currentPage = pages.get(number - 1);
			currentPage.init(number, currentPaper);
		} else {
			currentPage = new AIPage(number, currentPaper, this);
			pages.add(currentPage);
		}
	}

	private AIPage page() {
		if (currentPage == null)
			startPage(getPageNum() + 1);
		return currentPage;
	}

	/** In report-file mode, writes the current page to the file. */
	private void flushPage() {
		if (currentPage == null)
			return;
		try {
			reportFile.writePage(currentPage);
		} catch (Exception e) {
			throw new IllegalStateException("#1025 report file write failed; " + e, e);
		}
		filePageCount = Math.max(filePageCount, currentPage.getPageNum());
		currentPage = null;
	}

	/** Writes one object on the current page with the style of the given name. */
	public void scriptWrite(int objType, int left, int top, int width, int height, String text, String objectName,
			String styleName) {
		int style = styleInfo.getObjectStyleIndex(styleName);
		if (style == -1 && styleName != null && styleName.startsWith("obj_style_"))
			style = Integer.parseInt(styleName.substring(10));
		addObject(objType, left, top, width, height, style, text, objectName, null);
	}

	/** Writes one object with a style index and, for cells, its paragraphs. */
	public void htmlScriptWrite(int objType, int left, int top, int width, int height, int styleIndex, String text,
			String objectName, List<TextParagraph> paragraphs) {
		addObject(objType, left, top, width, height, styleIndex, text, objectName, paragraphs);
	}

	private void addObject(int objType, int left, int top, int width, int height, int style, String text,
			String objectName, List<TextParagraph> paragraphs) {
		int kind = objType == CELL_OBJECT ? 0 : styleInfo.getObjectType(style);
		InterObject obj = new InterObject(kind, left, top, left + width, top + height, style,
				objectName == null ? "" : objectName, text == null ? "" : text, paragraphs);
		page().addObject(obj);
	}

	/** Changes properties of the last object with that name on the current page. */
	public void scriptWrite(int objType, String objectName, String propNames, String propValues) {
		InterObject obj = page().getObject(objectName);
		if (obj == null)
			return;
		StringTokenizer n = new StringTokenizer(propNames, "|");
		StringTokenizer v = new StringTokenizer(propValues, "|");
		while (n.hasMoreTokens() && v.hasMoreTokens())
			obj.setStyle(styleInfo.changeObjectProperty(obj.getStyle(), n.nextToken(), v.nextToken(), obj));
	}

	/**
	 * Appends the pages of an AIDocument (as ReportXmlWriter writes it) to this report: its styles
	 * are merged into styleInfo and its pages follow the last page. kind 1 is the index report,
	 * whose pages overwrite the pages reserved at the start.
	 */
	public void chainOpen(String reportMode, String xml, int reportIndex, int kind) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element report = (Element) factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getElementsByTagName("AIReport").item(0);
		reportName = report.getAttribute("title");
		if (styleInfo.reportName == null) // the title of the chain: its first report's
			styleInfo.reportName = reportName;
		if (styleInfo.label == null)
			styleInfo.label = xml;

		Map<String, Integer> styles = new HashMap<String, Integer>();
		NodeList tables = report.getElementsByTagName("StyleMappingTable");
		if (tables.getLength() > 0)
			mergeStyles((Element) tables.item(0), styles);

		int base = kind == 1 ? 0 : getPageNum();
		if (PageNumberingReset.isEmpty()) {
			PageNumberingReset.add(0);
			if (base > 0)
				PageNumberingReset.add(base);
		}
		for (Node n = report.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			String tag = e.getTagName();
			if (tag.equals("Page")) {
				startPage(base + Integer.parseInt(e.getAttribute("number").trim()));
			} else if (tag.equals("CellObject") || tag.equals("DrawObject")) {
				Integer style = styles.get(e.getAttribute("style"));
				int left = Integer.parseInt(e.getAttribute("left"));
				int top = Integer.parseInt(e.getAttribute("top"));
				addObject(tag.equals("CellObject") ? CELL_OBJECT : DRAW_OBJECT, left, top,
						Integer.parseInt(e.getAttribute("width")), Integer.parseInt(e.getAttribute("height")),
						style == null ? 0 : style, e.getTextContent(), e.getAttribute("name"), null);
			} else if (!tag.equals("StyleMappingTable")) {
				handleElement(toStruct(e));
			}
		}
		if (kind == 0) {
			int last = PageNumberingReset.size() - 1;
			if (reqres.pageCountContinue && last > 0 && base > 0 && PageNumberingReset.get(last) == base)
				PageNumberingReset.set(last, getPageNum());
			else if (PageNumberingReset.get(last) < getPageNum())
				PageNumberingReset.add(getPageNum());
		}
	}

	/** Adds the style lists of a document to styleInfo, keeping a map of its style names. */
	private void mergeStyles(Element table, Map<String, Integer> styles) {
		Map<Integer, Integer> fonts = new HashMap<Integer, Integer>();
		Map<Integer, Integer> chars = new HashMap<Integer, Integer>();
		Map<Integer, Integer> paras = new HashMap<Integer, Integer>();
		Map<Integer, Integer> borders = new HashMap<Integer, Integer>();
		for (Node n = table.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element list = (Element) n;
			if (list.getTagName().equals("BandList")) {
				AIXmlStruct bands = toStruct(list);
				if (bands.getChildElementSize() > 0)
					bandInfo.load(bands);
				continue;
			}
			for (Node m = list.getFirstChild(); m != null; m = m.getNextSibling()) {
				if (!(m instanceof Element))
					continue;
				Element e = (Element) m;
				AIXmlStruct struct = toStruct(e);
				String tag = e.getTagName();
				int id = AIFunction.atoi(e.getAttribute("id"));
				if (tag.equals("FontFace")) {
					fonts.put(id, styleInfo.addFontFace(e.getAttribute("name")));
				} else if (tag.equals("CharShape")) {
					AICharShape cs = new AICharShape();
					cs.setInfo(struct);
					cs.fontface = remap(fonts, cs.fontface);
					chars.put(id, styleInfo.addCharShape(cs));
				} else if (tag.equals("ParaShape")) {
					AIParaShape ps = new AIParaShape();
					ps.setInfo(struct);
					paras.put(id, styleInfo.addParaShape(ps));
				} else if (tag.equals("BorderShape")) {
					AIBorderShape bs = new AIBorderShape();
					bs.setInfo(struct);
					borders.put(id, styleInfo.addBorderShape(bs));
				} else if (tag.equals("BinData")) {
					AIBinData bd = new AIBinData(reqres);
					bd.setInfo(struct);
					styleInfo.addBinData(bd);
				} else if (tag.equals("CellObjectStyle") || tag.equals("DrawObjectStyle")) {
					AIObjectStyle os = new AIObjectStyle();
					if (tag.equals("CellObjectStyle"))
						os.type = 0;
					String name = os.setInfo(struct);
					os.charShape = remap(chars, os.charShape);
					os.paraShape = remap(paras, os.paraShape);
					os.borderShape = remap(borders, os.borderShape);
					os.leftBorder = remap(borders, os.leftBorder);
					os.topBorder = remap(borders, os.topBorder);
					os.rightBorder = remap(borders, os.rightBorder);
					os.bottomBorder = remap(borders, os.bottomBorder);
					os.slashBorder = remap(borders, os.slashBorder);
					os.bslashBorder = remap(borders, os.bslashBorder);
					styles.put(name, styleInfo.addObjectStyle(os));
				}
			}
		}
	}

	private static int remap(Map<Integer, Integer> map, int index) {
		Integer to = map.get(index);
		return to == null ? index : to;
	}

	private static AIXmlStruct toStruct(Element e) {
		AIXmlStruct struct = new AIXmlStruct();
		struct.setElementName(e.getTagName());
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			struct.setAttribValue(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				struct.setChildElement(toStruct((Element) n));
			else if (n.getNodeType() == Node.TEXT_NODE)
				struct.addElementData(n.getNodeValue().trim());
		}
		return struct;
	}

	public AIPage getPage(int pageNum) {
		// in report-file mode the page being written is still in memory
		if (reportFile != null && currentPage != null && currentPage.getPageNum() == pageNum)
			return currentPage;
		if (reportFile != null)
			return reportFile.readPage(pageNum);
		return pages.get(pageNum - 1);
	}

	public int getPageSize() {
		return getPageNum();
	}

	/** The number of the last page written so far. */
	public int getPageNum() {
		if (reportFile == null)
			return pages.size();
		int written = Math.max(filePageCount, reportFile.getPageSize());
		return currentPage == null ? written : Math.max(written, currentPage.getPageNum());
	}

	/** 0: the pages are kept in memory; 1: in the report file. */
	public int getReportStoreType() {
		return reportFile == null ? 0 : 1;
	}

	public int getPaperInfo(int pageNum) {
		if (reportFile != null)
			return reportFile.getPaperInfo(pageNum);
		return pageNum <= pages.size() ? getPage(pageNum).getPaperInfo() : 0;
	}

	public List<Integer> getPageColPos(int pageNum) {
		if (reportFile != null) {
			try {
				return reportFile.getPageColPos(pageNum);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		List<Integer> edges = new ArrayList<Integer>();
		for (AITable table : getPage(pageNum).getTable()) {
			if (table instanceof AITableGrid)
				edges.addAll(((AITableGrid) table).columnEdges);
			else if (table instanceof CrossTable2)
				edges.addAll(((CrossTable2) table).xBounds);
		}
		return edges;
	}

	public String getSheetName(int pageNum) {
		if (reportFile != null) {
			try {
				return reportFile.getSheetName(pageNum);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return getPage(pageNum).name;
	}

	public void setExcelMerge(int lastPageIndex, boolean excelMerge) {
		if (reportFile != null)
			reportFile.setExcelMerge(lastPageIndex, excelMerge);
	}

	public AIBandInfo getBandInfo() {
		return bandInfo;
	}

	public AIStyleInfo getAIStyleInfo() {
		return styleInfo;
	}

	/** A timing checkpoint of the long-running table engines. */
	public void checkTimeOut(String label) {
		Logger logger = reqres.getLogger();
		if (logger != null && logger.isDebugEnabled())
			logger.debug(label + " " + (System.currentTimeMillis() - startTime) + "ms");
	}

	/**
	 * The report pages, for the writers that take the page list: in report-file mode each page is
	 * read from the file when asked for, so a writer holds one page at a time.
	 */
	List<AIPage> getPages() {
		if (reportFile == null)
			return pages;
		return new AbstractList<AIPage>() {
			public AIPage get(int index) {
				return getPage(index + 1);
			}

			public int size() {
				return getPageSize();
			}
		};
	}

	/**
	 * A report written for a chain that numbers its pages on (the chain's sub-request names
	 * pageCountContinue) leaves #PAGE and #TOTALPAGE to the chain.
	 */
	boolean leavesPageNumbers() {
		return reqres.pageCountContinue && !chainView && !reopened;
	}

	/** Ends the document: one page-numbering group unless chained reports made their own. */
	private void endDocument() {
		if (finished)
			return;
		finished = true;
		if (reportFile != null && !reopened)
			flushPage();
		int pageCount = getPageNum();
		if (PageNumberingReset == null)
			PageNumberingReset = new ArrayList<Integer>();
		if (PageNumberingReset.isEmpty())
			PageNumberingReset.add(0);
		if (PageNumberingReset.get(PageNumberingReset.size() - 1) < pageCount)
			PageNumberingReset.add(pageCount);
		// The writers copy the band list from the report source, which here is the written document.
		if (styleInfo.label == null)
			styleInfo.label = "<StyleMappingTable>" + bandInfo.toText("<", ">\r\n", "\"") + "</StyleMappingTable>";
		try {
			if (reportFile != null && !reopened)
				reportFile.writeReport();
			int code = new LicenseChecker(reqres).checkLicense(jspFileName());
			if (code != 0) {
				writeError("#1000 license check failed (" + code + ")");
				return;
			}
			writeReport(getReportMode());
		} catch (Exception e) {
			Logger logger = reqres.getLogger();
			if (logger != null)
				logger.error("AIScriptManager #1020 " + e, e);
			writeError("#1020 " + e);
		}
	}

	private String jspFileName() {
		String path = reqres.getRequest().getServletPath();
		if (path == null)
			return "";
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private void writeError(String message) {
		try {
			reqres.getOut().print(message);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the report in the given mode through the writer of that mode. */
	void writeReport(String mode) throws Exception {
		String convertMode = reqres.getParameterB("convertMode");
		if (mode.equals("HWP") || (mode.equals("AR5") && convertMode.equals("HWP"))) {
			new AIToHwpWriter(this, styleInfo, bandInfo, reqres).convert();
		} else if (mode.equals("AR5") && convertMode.equals("PPT")) {
			PptExporter ppt = new PptExporter(this, styleInfo, bandInfo, reqres);
			if (reqres.getParam("pptServerSave").equals("true"))
				reqres.getOut().print(ppt.saveToFile());
			else
				ppt.writeToResponse(reqres.getResponse());
		} else if (mode.equals("AR5") && convertMode.equals("MSWORD")) {
			DocxExporter docx = new DocxExporter(this, styleInfo, bandInfo, reqres);
			if (reqres.getParam("mswordServerSave").equals("true"))
				reqres.getOut().print(docx.saveDocx());
			else
				docx.sendDocx(reqres.getResponse());
		} else if (mode.equals("AR5") && (convertMode.startsWith("SERVER") || convertMode.startsWith("CHAINCONVERT"))) {
			// CHAINCONVERT*: the merged viewer's server conversions (SERVER*) of the chained report
			new ServerConverter(this, styleInfo, bandInfo, reqres).convert(reqres.getResponse(),
					convertMode.replace("CHAINCONVERT", "SERVER"));
		} else if (mode.equals("AR5") && (convertMode.equals("GUL") || convertMode.equals("DOC"))) {
			String viewer = aiProps.getProperties("viewerPath");
			if (viewer != null)
				AIViewerConverter.viewerPath = viewer;
			AIViewerConverter.convertWithViewer(convertMode, this, styleInfo, bandInfo, reqres, styleInfo.label);
		} else if (mode.equals("AR5")) {
			String xml = new ReportXmlWriter(this, styleInfo, bandInfo, reqres).render();
			if (convertMode.indexOf("LOCAL") != -1)
				reqres.getOut().print(xml);
		} else if (mode.equals("HTML") && reportFile != null) {
			reqres.reportFileSave = true; // the viewer reads the other pages from the file
			new HtmlReportWriter(this, styleInfo, bandInfo, reqres, new ArrayList<String>(), new ArrayList<String>())
					.writeReport(reqres.getOut());
		} else if (mode.equals("HTML")) {
			new ReportHtmlWriter(this, styleInfo, bandInfo, reqres, new ArrayList<String>(), new ArrayList<String>())
					.write(reqres.getOut());
		} else if (mode.equals("WINDOWPRINT") && reqres.windowPrint) {
			new HtmlReportWriter2(this, styleInfo, bandInfo, reqres, new ArrayList<String>(), new ArrayList<String>())
					.render(reqres.getOut());
		} else if (mode.equals("EXCEL")) {
			writeExcel(new ExcelExporter(this, styleInfo, bandInfo, reqres));
		} else if (mode.equals("PDF")) {
			PdfReportBuilder pdf = new PdfReportBuilder(this, styleInfo, bandInfo, reqres);
			if (reqres.getParam("pdfserversave").equals("true") || reqres.getParameterB("reportFlag").equals("pdfserversave")
					|| reqres.getParam("printmode").equals("pdfsave"))
				reqres.getOut().print(pdf.convert2());
			else
				pdf.writeToResponse(reqres.getResponse());
		} else if (mode.equals("WINDOWPRINT")) {
			// the PDF is saved for printing, and the direct-print page names it as print.jsp takes it
			reqres.setParam("printmode", "pdfsave");
			String saved = new PdfReportBuilder(this, styleInfo, bandInfo, reqres).convert2();
			int start = saved.indexOf("\"targetURL\": \"") + 14;
			new HtmlPageWriter(getPages(), styleInfo, bandInfo, reqres, new ArrayList<String>(), new ArrayList<String>(),
					saved.substring(start, saved.indexOf('"', start))).writeHtml(reqres.getOut());
		} else if (mode.equals("IMAGE")) {
			PageImageRenderer images = new PageImageRenderer(getPages(), styleInfo, bandInfo, reqres);
			images.writeImages();
			for (String tag : images.imageTags)
				reqres.getOut().println(tag);
		} else if (mode.equals("XTAB")) {
			for (AIPage page : pages) // the pages of a report file hold their tables
				page.CreateTable(styleInfo, bandInfo, getPageSize(), true);
			new XTabPageWriter(getPages(), styleInfo, bandInfo, reqres).writeReport(reqres.getOut());
		} else if (mode.equals("AIBIN")) {
			new BinaryReportWriter(getPages(), styleInfo, bandInfo, reqres).write();
		} else if (mode.equals("CHART")) {
			new ReportWriter(this, styleInfo, bandInfo, reqres).writeCharts(reqres.getOut());
		} else {
			writeError("#1030 reportMode " + ReportHtmlWriter.escapeHtml(mode) + " not supported");
		}
	}

	/**
	 * The sheet layouts: named sheets (excelSheetName, comma-separated), a sheet per sheet name
	 * (excelMode=sheet), a sheet per page (excelMode=page) or one sheet (merge); saved with the
	 * answer [{"targetURL": ...}] when excelServerSave (one sheet as .xls), else to the response.
	 */
	private void writeExcel(ExcelExporter excel) throws Exception {
		boolean save = reqres.getParam("excelServerSave").equals("true");
		String excelMode = reqres.getParam("excelMode");
		String names = reqres.getParameterB("excelSheetName");
		if (!names.equals("")) {
			ArrayList<String> sheets = new ArrayList<String>(java.util.Arrays.asList(names.split(",")));
			if (save)
				reqres.getOut().print(excel.exportNamedSheets(sheets));
			else
				excel.exportNamedSheetsToResponse(reqres.getResponse(), sheets);
		} else if (excelMode.equals("sheet")) {
			if (save)
				reqres.getOut().print(excel.exportSheetsBySheetName());
			else
				excel.exportSingleSheetToResponse(reqres.getResponse());
		} else if (excelMode.equals("page")) {
			if (save)
				reqres.getOut().print(excel.exportSheetPerPage());
			else
				excel.exportSheetPerPageToResponse(reqres.getResponse());
		} else if (save) {
			// saved as .xls, the workbook the Excel merge reads
			reqres.getOut().print(new AIExcelExporter(getPages(), styleInfo, bandInfo, reqres).saveWorkbook());
		} else {
			excel.exportToResponse(reqres.getResponse());
		}
	}

	/** Ends the document if the page did not, and releases the report file. */
	public void close() throws IOException {
		try {
			endDocument();
		} finally {
			if (reportFile != null)
				reportFile.close();
		}
	}
}
