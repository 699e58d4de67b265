/*
 * Bundles one page's servlet request, response, JSP writer and optional logger with the settings
 * of a report viewer. Both constructors fill the same fixed defaults and classify the browser from
 * the User-Agent header once. After that, setParam overwrites settings by case-insensitive name,
 * getParam reads the string-valued ones back, and getParamString writes a subset as one text line.
 * Request parameters come from an attached HttpParameterDecoder or, without one, from the request
 * re-decoded by toKor, whose encodings come from AIScriptManager.aiProps; the same properties
 * supply the domain and SSL settings for getURL2. The remaining helpers derive URLs, context names
 * and host addresses from the request and the machine's network interfaces.
 */
package com.valtator.manager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * 요청/응답 객체와 리포트 뷰어 파라미터를 함께 관리한다.
 */
public class AIreqres {
	// 기본 멤버 변수
	private HttpServletRequest request;
	private HttpServletResponse response;
	private JspWriter out;
	/**
	 * Only the five-argument constructor assigns logger, so it stays null otherwise. debugLogging
	 * and errorLogging call it without a check, which means they depend on that constructor.
	 */
	private Logger logger;
	private PageContext pageContext;

	/**
	 * Stays null until setParameterDecoder is called. Once set, it replaces the request as the
	 * source for getParameter and getParameterNames.
	 */
	private HttpParameterDecoder decoder;

	/**
	 * Short browser tag chosen once in the constructor, such as "iPad", "Chrome" or "nothing". It
	 * is not recomputed if the request later changes.
	 */
	private String browser;
	private String showMenuBar;
	private String showPrint;
	private String showScrollTop;
	private String showScrollBottom;
	private String showScrollNext;
	private String showScrollPrev;
	private String showScrollPage;
	private String showZoomOut;
	private String showZoomIn;
	private String showZoomPers;
	private String showPdf;
	private String showExcel;
	private String showHwp;
	private String showJungUm;
	private String showMsWord;
	private String showPowerPoint;
	/**
	 * The public fields can be written directly, which skips the extension handling and number
	 * parsing that setParam applies.
	 */
	public String excelMode;
	private String excelMerge;
	private String xdomain;
	private String printMode;
	private String htmlSendMode;
	private String layout;
	public String copyProtection;
	public String pdfFilename;
	public String pdfSavename;
	public String pdfServerSave;
	public String excelFilename;
	public String excelSavename;
	public String mswordSavename; // 워드저장명
	public String pptSavename; // powerpoint 저장명
	public String excelServerSave;
	public String mswordServerSave; // 워드 서버 저장 여부
	public String pptServerSave;
	public String hwpServerSave;
	public String hwpSavename;
	public String trim_ellipsis;
	public String charSet;
	public String showSign;
	public String zoom_rate;
	public String simpleMode;
	public String decimal_round;
	public String skip_Decimal_Point;
	public String init_mode;
	public String excelBgImg;
	public String userPassword;
	public String showPrintDialog;
	public boolean pdfEditable;
	public boolean pdfSplit;
	public int htmlTagMargin;
	public String hwpCharSpacing;
	public boolean hwpTableProtect;
	public boolean excelFontResize;
	public boolean windowPrint;
	public boolean crossDomain;
	public boolean contextMenu;
	public boolean subScript;
	public String pageTitle;
	public boolean useReportFile; // 리포트 파일 사용여부
	public boolean reportFileSave; // 리포트 파일 생성여부
	public boolean chainIndex; // 체인 엑셀 사용여부
	public boolean overWrite; // 결재 워터마크 오버라이트 표시
	public boolean pageCountContinue; // 페이지 카운드 연속해서 출력
	public int mswordHeightMode; // 세로변환시 높이 계산
	public int mswordWidthMode; // 세로변환시 넓이 계산
	public int mswordHeightGap; // 세로변환시 높이 간격
	/**
	 * chartType is set to 5 only here. Neither constructor changes it, and setParam and getParam
	 * do not handle it.
	 */
	public int chartType = 5;
	public boolean showClose;
	public int lineSpacing; // line-height
	public boolean headerFooterEnable; // 사용자 헤더, 푸터 설정
	public int barcodeDpi;
	public boolean excelWordWrapTr;
	
	/**
	 * Searched in order and the first substring hit wins, so more specific strings must come
	 * before general ones. "Edge" sits before "Chrome", "Android 4.4" before "Android", and "MSIE
	 * 10.0" before "MSIE".
	 */
	private String[] browserSearchString = { "Edge", "Android 4.4", "Android", "MSIE 3.0", "MSIE 4.0", "MSIE 5.5",
			"MSIE 6.0", "MSIE 7.0", "MSIE 8.0", "MSIE 9.0", "MSIE 10.0", "rv:11.0", "MSIE", "IEMobile 6", "IEMobile 7",
			"IEMobile 8", "IEMobile/9.0", "IEMobile", "Chrome/5.0", "Chrome/8", "Chrome/9", "Chrome/10", "Chrome/11",
			"Chrome/12", "Chrome/13", "Chrome/14", "Chrome/15", "Chrome/16", "Chrome/17", "Chrome/18", "Chrome/19",
			"Chrome/20", "Chrome/21", "Chrome/22", "Chrome/23", "Chrome/24", "Chrome", "Firefox/3.5 Maemo", "Firefox/3",
			"Firefox/4", "Firefox/5", "Firefox/6", "Firefox/7", "Firefox/8", "Firefox/9", "Firefox/10", "Firefox",
			"iPhone", "iPad", "Safari/52", "Safari/531", "Safari/530", "Safari/533", "Safari/534", "Safari", "J2ME/MIDP",
			"Opera/8.0", "Opera/9.80", "Opera/9" };
	/**
	 * Entry i is the tag returned when browserSearchString[i] is the first match, so both arrays
	 * must keep the same length and order. Several search strings may share one tag.
	 */
	private String[] browserType = { "Edge", "AndroidKitkat", "Android", "MSIE3", "MSIE4", "MSIE5", "MSIE6", "MSIE7",
			"MSIE8", "MSIE9", "MSIE10", "MSIE11", "MSIE", "MSIEMobile6", "MSIEMobile7", "MSIEMobile8", "MSIEMobile9",
			"MSIEMobile", "Chrome5", "Chrome8", "Chrome9", "Chrome10", "Chrome11", "Chrome12", "Chrome13", "Chrome14",
			"Chrome15", "Chrome16", "Chrome17", "Chrome18", "Chrome19", "Chrome20", "Chrome21", "Chrome22", "Chrome23",
			"Chrome24", "Chrome", "FirefoxMobile", "Firefox3", "Firefox4", "Firefox5", "Firefox6", "Firefox7", "Firefox8",
			"Firefox9", "Firefox10", "Firefox", "iPhone", "iPad", "Safari3", "Safari4", "Safari4", "Safari5",
			"Safari6", "Safari", "OperaMini", "Opera8", "Opera11", "Opera/9" };

	// Constructor
	public AIreqres(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
		// request must be assigned before getBrowserString runs, because that method reads the
		// User-Agent header from it.
		this.request = request;
		this.response = response;
		this.out = out;
		this.browser = getBrowserString();

		// Display switches start as "true", except JungUm, Word and PowerPoint, which start as
		// "false" further down.
		this.showMenuBar = "true";
		this.showPrint = "true";
		this.showScrollTop = "true";
		this.showScrollBottom = "true";
		this.showScrollNext = "true";
		this.showScrollPrev = "true";
		this.showScrollPage = "true";
		this.showZoomOut = "true";
		this.showZoomIn = "true";
		this.showZoomPers = "true";
		this.showPdf = "true";
		this.showExcel = "true";
		this.showHwp = "true";
		this.showJungUm = "false";
		this.showMsWord = "false";
		this.showPowerPoint = "false";
		this.excelMode = "merge";
		this.xdomain = "false";
		this.printMode = "pdf";
		this.htmlSendMode = "all";
		this.layout = "window";
		// "null" here is the four-letter text, not a null reference. For an unset name, getParam
		// therefore returns the string "null".
		this.copyProtection = "null";
		this.pdfFilename = "null";
		this.pdfSavename = "null";
		this.pdfServerSave = "false";
		this.excelFilename = "null";
		this.excelSavename = "null";
		this.mswordSavename = "null";
		this.pptSavename = "null";
		this.excelServerSave = "false";
		this.mswordServerSave = "false";
		this.pptServerSave = "false";
		this.hwpServerSave = "false";
		this.hwpSavename = "null";
		this.trim_ellipsis = "true";
		this.charSet = "utf-8";
		this.showSign = "false";
		this.zoom_rate = "100";
		this.simpleMode = "false";
		this.excelMerge = "false";
		this.decimal_round = "false";
		this.skip_Decimal_Point = "false";
		this.init_mode = "view";
		this.excelBgImg = "invisible";
		this.userPassword = "";
		this.showPrintDialog = "true";
		this.pdfEditable = false;
		this.pdfSplit = true;
		this.htmlTagMargin = 8;
		this.hwpCharSpacing = "-12";
		this.hwpTableProtect = true;
		this.excelFontResize = false;
		this.windowPrint = false;
		this.crossDomain = false;
		this.contextMenu = true;
		this.subScript = false;
		this.useReportFile = false;
		this.reportFileSave = false;
		this.chainIndex = false;
		this.pageTitle = "";
		this.overWrite = false;
		this.pageCountContinue = false;
		this.mswordHeightMode = 0;
		this.mswordWidthMode = 0;
		this.mswordHeightGap = 0;
		this.showClose = false;
		this.lineSpacing = 0;
		this.headerFooterEnable = false;
		this.barcodeDpi = 300;
		this.excelWordWrapTr = false;
	}

	// Constructor with PageContext
	public AIreqres(HttpServletRequest request, HttpServletResponse response, PageContext pageContext, JspWriter out,
			Logger logger) {
		// Sets the same defaults as the three-argument constructor and also keeps pageContext and
		// logger. Changing a default therefore means editing both constructors.
		this.request = request;
		this.response = response;
		this.out = out;
		this.pageContext = pageContext;
		this.browser = getBrowserString();
		this.logger = logger;

		this.showMenuBar = "true";
		this.showPrint = "true";
		this.showScrollTop = "true";
		this.showScrollBottom = "true";
		this.showScrollNext = "true";
		this.showScrollPrev = "true";
		this.showScrollPage = "true";
		this.showZoomOut = "true";
		this.showZoomIn = "true";
		this.showZoomPers = "true";
		this.showPdf = "true";
		this.showExcel = "true";
		this.showHwp = "true";
		this.showJungUm = "false";
		this.showMsWord = "false";
		this.showPowerPoint = "false";
		this.excelMode = "merge";
		this.xdomain = "false";
		this.printMode = "pdf";
		this.htmlSendMode = "all";
		this.layout = "window";
		this.copyProtection = "null";
		this.pdfFilename = "null";
		this.pdfSavename = "null";
		this.pdfServerSave = "false";
		this.excelFilename = "null";
		this.excelSavename = "null";
		this.mswordSavename = "null";
		this.pptSavename = "null";
		this.excelServerSave = "false";
		this.mswordServerSave = "false";
		this.pptServerSave = "false";
		this.hwpServerSave = "false";
		this.hwpSavename = "null";
		this.trim_ellipsis = "true";
		this.charSet = "utf-8";
		this.showSign = "false";
		this.zoom_rate = "100";
		this.simpleMode = "false";
		this.excelMerge = "false";
		this.decimal_round = "false";
		this.skip_Decimal_Point = "false";
		this.init_mode = "view";
		this.excelBgImg = "invisible";
		this.userPassword = "";
		this.showPrintDialog = "true";
		this.pdfEditable = false;
		this.pdfSplit = true;
		this.htmlTagMargin = 8;
		this.hwpCharSpacing = "-12";
		this.hwpTableProtect = true;
		this.excelFontResize = false;
		this.windowPrint = false;
		this.crossDomain = false;
		this.contextMenu = true;
		this.subScript = false;
		this.useReportFile = false;
		this.reportFileSave = false;
		this.chainIndex = false;
		this.pageTitle = "";
		this.overWrite = false;
		this.pageCountContinue = false;
		this.mswordHeightMode = 0;
		this.mswordWidthMode = 0;
		this.mswordHeightGap = 0;
		this.showClose = false;
		this.lineSpacing = 0;
		this.headerFooterEnable = false;
		this.barcodeDpi = 300;
		this.excelWordWrapTr = false;
	}

	public void setParameterDecoder(HttpParameterDecoder decoder) {
		this.decoder = decoder;
	}

	public HttpParameterDecoder getParameterDecoder() {
		return this.decoder;
	}

	/**
	 * (request || decoder) parameter를 가져온다.
	 *
	 * @param name
	 * @return String(없으면 null)
	 */
	public String getParameter(String name) {
		// The decoder, when present, wins outright. Without it, the raw request value is passed
		// through toKor to fix its character encoding, and null stays null.
		if (this.decoder == null) {
			return toKor(this.request.getParameter(name));
		} else {
			return this.decoder.getParameter(name);
		}
	}

	public String getParameterB(String name) {
		// Same lookup as getParameter, but a missing parameter comes back as "" so callers can
		// compare without a null check.
		String parameter = this.getParameter(name);
		if (parameter == null)
			return "";
		return parameter;
	}

	public Enumeration<String> getParameterNames() {
		// Follows the same source choice as getParameter, so names and values always come from the
		// same place.
		if (this.decoder == null) {
			return request.getParameterNames();
		} else {
			return this.decoder.getParameterNamesEnum();
		}
	}

	public HttpServletRequest getRequest() {
		return this.request;
	}

	public HttpServletResponse getResponse() {
		return this.response;
	}

	public PageContext getPageContext() {
		return this.pageContext;
	}

	public JspWriter getOut() {
		return this.out;
	}

	public void setOut(JspWriter out) {
		this.out = out;
	}

	public Logger getLogger() {
		return this.logger;
	}

	public String getBrowser() {
		return this.browser;
	}

	/**
	 * 아이패드, 아이폰일 경우에는 TRUE리턴, 아닌 경우에는 FALSE 리턴
	 */
	public Boolean isIOSMobile() {
		// For example, a Mobile Safari iPad User-Agent matches no earlier search string before
		// "iPad", so browser is "iPad" and this returns true. Every other tag, including
		// "nothing", gives false.
		if ("iPad".equals(browser) || "iPhone".equals(browser)) {
			return true;
		}
		return false;
	}

	private String getBrowserString() {
		String user_agent;

		// With no User-Agent header the tag is "nothing", the same result as an unrecognised
		// agent.
		if ((user_agent = request.getHeader("user-agent")) == null) {
			return "nothing";
		}

		int i;
		// The loop stops at the first search string found anywhere in the header and replaces the
		// header text with the matching tag.
		for (i = 0; i < browserSearchString.length; i++) {
			if (user_agent.indexOf(browserSearchString[i]) != -1) {
				user_agent = browserType[i];
				break;
			}
		}

		// i reaches the array length only when no entry matched, because a match leaves the loop
		// through break.
		if (i == browserSearchString.length) {
			user_agent = "nothing";
		}

		return user_agent;
	}

	public boolean isCompatibleIE8Mode() {
		// True only when the header holds both "MSIE 7" and "Trident/4.0". The header must be
		// present, since indexOf is called on it directly.
		String user_agent = request.getHeader("user-agent");
		if (user_agent.indexOf("MSIE 7") != -1 && user_agent.indexOf("Trident/4.0") != -1)
			return true;

		return false;
	}

	public boolean isCompatibleIE9Mode() {
		String user_agent = request.getHeader("user-agent");
		// Rules out the Trident/4.0 case first. Because of that, this method and
		// isCompatibleIE8Mode never both return true for the same header.
		if (user_agent.indexOf("MSIE 7") != -1 && user_agent.indexOf("Trident/4.0") != -1) // ie8 호환모드
			return false;

		if (user_agent.indexOf("MSIE 7") != -1 && user_agent.indexOf("Trident") != -1) // ie9 호환모드
			return true;

		return false;
	}

	public String getJavaVersion() {
		// Reads the java.version system property of the running JVM.
		Properties properties = System.getProperties();
		String version = properties.getProperty("java.version");
		return version;
	}

	public String getMacAddr() {
		String os = getJavaVersion();
		// Compares version text lexicographically. "1.8.0_292" is greater than "1.6.0" because '8'
		// > '6', so null is returned. "VersionLow" comes back only for text that sorts before
		// "1.6.0".
		if (os.compareTo("1.6.0") < 0) {
			return "VersionLow";
		}
		return null;
	}

	public String getDomainName() {
		return request.getServerName();
	}

	// localhost ip 제거
	public ArrayList<String> getIpAddr() {
		ArrayList<String> al = new ArrayList<String>();

		try {
			// Walks every network interface and each of its addresses, IPv4 and IPv6 alike, and
			// collects their text form.
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface n = (NetworkInterface) e.nextElement();
				Enumeration ee = n.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress i = (InetAddress) ee.nextElement();
					// Link-local addresses are dropped as well as loopback ones, so only addresses
					// that can be used beyond the local link remain.
					if (!i.isLoopbackAddress() && !i.isLinkLocalAddress())
						al.add(i.getHostAddress().toString());
				}
			}
		} catch (SocketException e) {
			// If listing the interfaces fails, the list built so far is returned, which may be
			// empty.
			;
		}

		return al;
	}

	public String getContextSub() {
		String contextPath;
		// An empty or "/" context path means the application is deployed at the root, and the
		// fixed name "root" is returned.
		if ((contextPath = request.getContextPath()).equals("/") || contextPath.equals("")) {
			return "root";
		} else {
			String requestUri;
			// Takes the first segment of the request URI, not of the context path. For example,
			// "/app/view.jsp" splits into "", "app", "view.jsp", and the result is "app".
			String[] URI = (requestUri = request.getRequestURI()).split("/");
			return URI[1];
		}
	}

	public String getPrevUrl() {
		String prevUrl;
		// A request without a Referer header gives "nothing" instead of null.
		if ((prevUrl = request.getHeader("referer")) == null) {
			prevUrl = "nothing";
		}
		return prevUrl;
	}

	/**
	 * context 까지의 URL
	 *
	 * @return String
	 */
	public String getURL() {
		String requestUrl = request.getRequestURL().toString();
		int index = 0;
		String[] URL = requestUrl.split("/");
		StringBuffer sb = new StringBuffer();
		while (index < 3) // request URL 2번째 "/" 위치
		{
			sb.append(URL[index]);
			sb.append("/");
			index++;
		}

		String strURL = sb.toString();
		return strURL.substring(0, strURL.length() - 1); // 끝의 '/' 를 제거한다
	}

	/**
	 * context 까지의 URL(환경설정에 도메인이 입력되어 있는 경우 도메인주소를 반환한다.)
	 *
	 * @return String
	 */
	public String getURL2() {
		// Without a configured domainName, the URL is built from the current request and
		// optionally rewritten to https.
		String domainName = AIScriptManager.aiProps.getProperties("domainName");
		if (domainName == null) {
			String protocolSSL = AIScriptManager.aiProps.getProperties("protocolSSL");
			String url = getURL();
			if (protocolSSL != null && protocolSSL.equals("true")) {
				if (url.indexOf("https://") != -1) {
					url = url.replaceAll("//([^:]+):[^/]+", "//$1");
				} else {
					url = url.replace("http", "https").replaceAll("//([^:]+):[^/]+", "//$1");
				}
			}
			return url;
		}

		String protocolSSL = AIScriptManager.aiProps.getProperties("protocolSSL");
		// With a configured domain, the request is ignored. The result is scheme plus domain, with
		// https chosen only when protocolSSL is exactly "true".
		String url = "http://" + domainName;
		if (protocolSSL != null && protocolSSL.equals("true")) {
			url = "https://" + domainName;
		}

		return url;
	}

	/** 이클립스 테스트시 사용 */
	public String getEclipseURL(String url) {
		String[] URL = url.split("/");
		StringBuffer sb = new StringBuffer();
		sb.append("/");
		int idx = 2;
		while (idx < URL.length) {
			sb.append(URL[idx]);
			sb.append("/");
			idx++;
		}

		return sb.toString();
	}

	public String getLocalIpAddr() {
		return "http://" + request.getLocalAddr() + ":" + request.getLocalPort() + "/";
	}

	/**
	 * 리포트의 Param 을 얻어오는 함수
	 *
	 * @param param : 요구하는 파라미터 명
	 * @return "notFound" : 파라미터 찾을 수 없을 떄 해당된 값 : 파라미터의 값
	 */
	public String getParam(String param) {
		// Names match in any letter case. Only the string-valued settings are readable here;
		// boolean and int fields such as pdfEditable or barcodeDpi give "notFound".
		String lowerParam = param.toLowerCase();

		if (lowerParam.equals("showmenubar")) {
			return showMenuBar;
		} else if (lowerParam.equals("showprint")) {
			return showPrint;
		} else if (lowerParam.equals("showscrolltop"))
			return showScrollTop;
		else if (lowerParam.equals("showscrollbottom"))
			return showScrollBottom;
		else if (lowerParam.equals("showscrollnext"))
			return showScrollNext;
		else if (lowerParam.equals("showscrollprev"))
			return showScrollPrev;
		else if (lowerParam.equals("showscrollpage"))
			return showScrollPage;

		else if (lowerParam.equals("showzoomout"))
			return showZoomOut;
		else if (lowerParam.equals("showzoomin"))
			return showZoomIn;
		else if (lowerParam.equals("showzoompers"))
			return showZoomPers;

		else if (lowerParam.equals("showpdf"))
			return showPdf;
		else if (lowerParam.equals("showexcel"))
			return showExcel;
		else if (lowerParam.equals("showhwp")) {
			// 안드로이드의 경우 무조건 출력하지 않는다.
			if (this.getBrowser().indexOf("Android") != -1) {
				// The indexOf test matches both the "Android" and "AndroidKitkat" tags, whatever
				// showHwp holds.
				return "false";
			}
			return showHwp;
		} else if (lowerParam.equals("showjungum"))
			return showJungUm;
		else if (lowerParam.equals("showmsword"))
			return showMsWord;
		else if (lowerParam.equals("showpowerpoint"))
			return showPowerPoint;

			else if (lowerParam.equals("excelmode"))
			return excelMode;
		else if (lowerParam.equals("xdomain"))
			return xdomain;

		else if (lowerParam.equals("printmode"))
			return printMode;
		else if (lowerParam.equals("htmlsendmode"))
			return htmlSendMode;
		else if (lowerParam.equals("layout"))
			return layout;

		else if (lowerParam.equals("copyprotection"))
			return copyProtection;

		else if (lowerParam.equals("pdffilename"))
			return pdfFilename;
		else if (lowerParam.equals("pdfsavename"))
			return pdfSavename;
		else if (lowerParam.equals("pdfserversave"))
			return pdfServerSave;

		else if (lowerParam.equals("excelfilename"))
			return excelFilename;
		else if (lowerParam.equals("excelsavename"))
			return excelSavename;
		else if (lowerParam.equals("excelserversave"))
			return excelServerSave;
		else if (lowerParam.equals("mswordserversave"))
			return mswordServerSave; // 워드 서버 저장 여부
		else if (lowerParam.equals("pptserversave"))
			return pptServerSave; // 파워포인트 서버 저장 여부
		else if (lowerParam.equals("hwpserversave"))
			return hwpServerSave;
		else if (lowerParam.equals("mswordsavename"))
			return mswordSavename; // 워드 저장명
		else if (lowerParam.equals("pptsavename"))
			return pptSavename; // 파워포인트 저장명
		else if (lowerParam.equals("hwpsavename"))
			return hwpSavename;
		else if (lowerParam.equals("trim_ellipsis"))
			return trim_ellipsis;
		else if (lowerParam.equals("charset"))
			return charSet;
		else if (lowerParam.equals("showsign"))
			return showSign;
		else if (lowerParam.equals("zoom_rate"))
			return zoom_rate;
		else if (lowerParam.equals("simplemode"))
			return simpleMode;
		else if (lowerParam.equals("excelmerge"))
			return excelMerge;
		else if (lowerParam.equals("decimal_round"))
			return decimal_round;
		else if (lowerParam.equals("skip_decimal_point"))
			return skip_Decimal_Point;
		else if (lowerParam.equals("init_mode"))
			return init_mode;
		else if (lowerParam.equals("excelbgimg"))
			return excelBgImg;
		else if (lowerParam.equals("userpassword"))
			return userPassword;
		else if (lowerParam.equals("showprintdialog"))
			return showPrintDialog;

		else
			return "notFound";
	}

	/**
	 * 리포트의 Param 을 설정하는 함수
	 *
	 * @param param : 요구하는 파라미터 명, value : 파라미터의 값
	 * @return true/false
	 */
	public boolean setParam(String param, String value) {
		// Names are matched in any letter case, and some settings accept an alias such as
		// "menubar" or "pdf_convert". value must not be null wherever it is compared or stored.
		// "chainsavename" is accepted and returns true but changes nothing.
		String lowerParam = param.toLowerCase();

		// An empty "savename" skips this branch. No later branch matches that name, so the call
		// returns false.
		if (lowerParam.equals("savename") && !value.equals("")) {
			// 확장자를 떼고 포맷별 확장자를 붙인다.
			String saveName = value.replaceAll("([^\\.]+)" + "(\\.[pP][dD][fF]|" + "\\.[xX][lL][sS][xX]?|"
					+ "\\.[hH][wW][pP])", "$1");
			// The regex strips a trailing .pdf, .xls, .xlsx or .hwp in any letter case. For
			// example, "report.PDF" becomes "report", and the five save names become report.pdf,
			// report.xlsx, report.docx, report.pptx and report.hwp.
			pdfSavename = saveName + ".pdf";
			excelSavename = saveName + ".xlsx";
			mswordSavename = saveName + ".docx";
			pptSavename = saveName + ".pptx";
			hwpSavename = saveName + ".hwp";
			return true;
		} else if (lowerParam.equals("showmenubar") || lowerParam.equals("menubar")) {
			showMenuBar = value;
		} else if (lowerParam.equals("showprint") || lowerParam.equals("show_prn")) {
			showPrint = value;
		} else if (lowerParam.equals("showscrolltop"))
			showScrollTop = value;
		else if (lowerParam.equals("showscrollbottom"))
			showScrollBottom = value;
		else if (lowerParam.equals("showscrollnext"))
			showScrollNext = value;
		else if (lowerParam.equals("showscrollprev"))
			showScrollPrev = value;
		else if (lowerParam.equals("showscrollpage"))
			showScrollPage = value;

		else if (lowerParam.equals("showzoomout"))
			showZoomOut = value;
		else if (lowerParam.equals("showzoomin"))
			showZoomIn = value;
		else if (lowerParam.equals("showzoompers"))
			showZoomPers = value;

		else if (lowerParam.equals("showpdf") || lowerParam.equals("pdf_convert"))
			showPdf = value;
		else if (lowerParam.equals("showexcel") || lowerParam.equals("excel_convert"))
			showExcel = value;
		else if (lowerParam.equals("showhwp") || lowerParam.equals("hwp_convert"))
			showHwp = value;
		else if (lowerParam.equals("showjungum") || lowerParam.equals("jungum_convert"))
			showJungUm = value;
		else if (lowerParam.equals("showmsword") || lowerParam.equals("word_convert"))
			showMsWord = value;
		else if (lowerParam.equals("showpowerpoint"))
			showPowerPoint = value;

			else if (lowerParam.equals("excelmode"))
			excelMode = value;
		else if (lowerParam.equals("xdomain"))
			xdomain = value;

		else if (lowerParam.equals("printmode"))
			printMode = value;
		else if (lowerParam.equals("htmlsendmode"))
			htmlSendMode = value;
		else if (lowerParam.equals("layout"))
			layout = value;

		else if (lowerParam.equals("copyprotection"))
			copyProtection = value;

		else if (lowerParam.equals("pdffilename")) {
			// An empty value leaves the current name unchanged, yet the method still returns true.
			if (!value.equals("")) {
				pdfFilename = value;
			}
		} else if (lowerParam.equals("pdfsavename")) {
			if (!value.equals("")) {
				// Uses the same extension strip as "savename". For example, "a.xlsx" gives
				// "a.pdf".
				String saveName = value.replaceAll("([^\\.]+)" + "(\\.[pP][dD][fF]|" + "\\.[xX][lL][sS][xX]?|"
						+ "\\.[hH][wW][pP])", "$1");
				pdfSavename = saveName + ".pdf";
			}
		} else if (lowerParam.equals("pdfserversave"))
			pdfServerSave = value;
		else if (lowerParam.equals("excelfilename")) {
			if (!value.equals("")) {
				excelFilename = value;
			}
		} else if (lowerParam.equals("excelsavename")) {
			if (!value.equals("")) {
				String saveName = value.replaceAll("([^\\.]+)" + "(\\.[pP][dD][fF]|" + "\\.[xX][lL][sS][xX]?|"
						+ "\\.[hH][wW][pP])", "$1");
				// This branch appends ".xls". "savename" gives ".xlsx" instead, so the two paths
				// produce different Excel names.
				excelSavename = saveName + ".xls";
			}
		} else if (lowerParam.equals("excelserversave"))
			excelServerSave = value;
		else if (lowerParam.equals("mswordserversave"))
			mswordServerSave = value;
		else if (lowerParam.equals("pptserversave"))
			pptServerSave = value;
		else if (lowerParam.equals("hwpserversave"))
			hwpServerSave = value;
		else if (lowerParam.equals("mswordsavename")) {
			if (!value.equals("")) {
				String saveName = value.replaceAll("([^\\.]+)" + "(\\.[pP][dD][fF]|" + "\\.[xX][lL][sS][xX]?|"
						+ "\\.[hH][wW][pP])", "$1");
				mswordSavename = saveName + ".docx";
			}
		} else if (lowerParam.equals("pptsavename")) {
			if (!value.equals("")) {
				String saveName = value.replaceAll("([^\\.]+)" + "(\\.[pP][dD][fF]|" + "\\.[xX][lL][sS][xX]?|"
						+ "\\.[hH][wW][pP])", "$1");
				pptSavename = saveName + ".pptx";
			}
		} else if (lowerParam.equals("hwpsavename")) {
			if (!value.equals("")) {
				String saveName = value.replaceAll("([^\\.]+)" + "(\\.[pP][dD][fF]|" + "\\.[xX][lL][sS][xX]?|"
						+ "\\.[hH][wW][pP])", "$1");
				hwpSavename = saveName + ".hwp";
			}
		}
		else if (lowerParam.equals("trim_ellipsis"))
			trim_ellipsis = value;
		else if (lowerParam.equals("charset"))
			charSet = value;
		else if (lowerParam.equals("showsign"))
			showSign = value;
		else if (lowerParam.equals("zoom_rate"))
			zoom_rate = value;
		else if (lowerParam.equals("simplemode"))
			simpleMode = value;
		else if (lowerParam.equals("excelmerge"))
			excelMerge = value;
		else if (lowerParam.equals("decimal_round")) // 소수점 반올림 기능
			decimal_round = value;
		else if (lowerParam.equals("skip_decimal_point"))
			skip_Decimal_Point = value;
		else if (lowerParam.equals("init_mode"))
			init_mode = value;
		else if (lowerParam.equals("excelbgimg"))
			excelBgImg = value;
		else if (lowerParam.equals("userpassword"))
			userPassword = value;
		else if (lowerParam.equals("showprintdialog"))
			showPrintDialog = value;
		else if (lowerParam.equals("chainsavename"))
			;
		else if (lowerParam.equals("pdfeditable")) {
			// This and the similar flags below can only be switched from their default. Any text
			// other than the one tested leaves the field as it was, so a value given once cannot
			// be reverted by a later call.
			if (value.equals("true")) {
				pdfEditable = true;
			}
		} else if (lowerParam.equals("pdfsplit")) {
			// Only "false" turns splitting off; every other value, including "", sets it to true.
			if (value.equals("false")) {
				pdfSplit = false;
			} else if (value.equals("true")) {
				pdfSplit = true;
			} else {
				pdfSplit = true;
			}
		} else if (lowerParam.equals("htmltagmargin")) {
			// Results of zero or below are raised to 1. For example, "-3" gives 1, and "5" stays
			// 5.
			htmlTagMargin = AIFunction.atoi(value);
			if (htmlTagMargin <= 0)
				htmlTagMargin = 1;
		} else if (lowerParam.equals("hwpcharspacing")) {
			// When AIFunction.atoi yields 0, the stored text is "0". Otherwise the original text
			// is kept, so "-8" stays "-8".
			int rtn = AIFunction.atoi(value);
			if (rtn == 0) {
				hwpCharSpacing = "0";
			} else {
				hwpCharSpacing = value;
			}
		} else if (lowerParam.equals("hwptableprotect")) {
			// hwpTableProtect starts true, so only "false" has an effect here. contextMenu below
			// works the same way.
			if (value.equals("false")) {
				hwpTableProtect = false;
			}
		} else if (lowerParam.equals("excelfontresize")) {
			if (value.equals("true")) {
				excelFontResize = true;
			}
		} else if (lowerParam.equals("windowprint")) {
			if (value.equals("true")) {
				windowPrint = true;
			}
		} else if (lowerParam.equals("crossdomain")) {
			if (value.equals("true")) {
				crossDomain = true;
			}
		} else if (lowerParam.equals("contextmenu")) {
			if (value.equals("false")) {
				contextMenu = false;
			}
		} else if (lowerParam.equals("subscript")) {
			if (value.equals("true")) {
				subScript = true;
			}
		} else if (lowerParam.equals("usereportfile")) {
			if (value.equals("true")) {
				useReportFile = true;
			}
		} else if (lowerParam.equals("reportfilesave")) {
			if (value.equals("true")) {
				reportFileSave = true;
			}
		} else if (lowerParam.equals("overwrite")) {
			if (value.equals("true")) {
				overWrite = true;
			}
		} else if (lowerParam.equals("pagecountcontinue")) {
			if (value.equals("true")) {
				pageCountContinue = true;
			}
		} else if (lowerParam.equals("mswordwidthmode")) {
			// Only "1" is accepted; any other value leaves the width mode as it was.
			if (value.equals("1")) {
				mswordWidthMode = 1;
			}
		} else if (lowerParam.equals("mswordheightmode")) {
			// "1" and "2" are the only accepted modes; any other value keeps the previous mode.
			if (value.equals("1")) {
				mswordHeightMode = 1;
			} else if (value.equals("2")) {
				mswordHeightMode = 2;
			}
		} else if (lowerParam.equals("mswordheightgap")) {
			// Stored as parsed, with no range check. linespacing and barcodedpi below do the same.
			mswordHeightGap = AIFunction.atoi(value);
		} else if (lowerParam.equals("pagetitle")) {
			pageTitle = value;
		} else if (lowerParam.equals("showclose")) {
			if (value.equals("true")) {
				showClose = true;
			}
		} else if (lowerParam.equals("linespacing")) {
			lineSpacing = AIFunction.atoi(value);
		} else if (lowerParam.equals("headerfooterenable")) {
			if (value.equals("true")) {
				headerFooterEnable = true;
			}
		} else if (lowerParam.equals("barcodedpi")) {
			barcodeDpi = AIFunction.atoi(value);
		} else if (lowerParam.equals("excelwordwraptr")) {
			if (value.equals("true")) {
				excelWordWrapTr = true;
			}
		} else {
			// Unknown names leave every field untouched and report false.
			return false;
		}
		// Reached for every recognised name, including those whose value was ignored because it
		// was empty or did not match.
		return true;
	}

	public String getParamString() {
		// Writes "reportParams=" followed by comma-separated key:value pairs for a fixed subset of
		// settings. The file names and all boolean and int fields are left out, and values are
		// appended as they are.
		StringBuffer sb = new StringBuffer();

		sb.append("reportParams=");
		sb.append("showMenuBar:" + showMenuBar);
		sb.append(",showPrint:" + showPrint);
		sb.append(",showScrollTop:" + showScrollTop);

		sb.append(",showScrollBottom:" + showScrollBottom);
		sb.append(",showScrollNext:" + showScrollNext);
		sb.append(",showScrollPrev:" + showScrollPrev);

		sb.append(",showScrollPage:" + showScrollPage);
		sb.append(",showZoomOut:" + showZoomOut);

		sb.append(",showZoomIn:" + showZoomIn);

		sb.append(",showZoomPers:" + showZoomPers);
		sb.append(",showPdf:" + showPdf);
		sb.append(",showExcel:" + showExcel);
		sb.append(",showHwp:" + showHwp);
		sb.append(",showJungUm:" + showJungUm);
		sb.append(",showMsWord:" + showMsWord);
		sb.append(",showPowerPoint:" + showPowerPoint);

		sb.append(",excelMode:" + excelMode);
		sb.append(",xdomain:" + xdomain);
		sb.append(",printMode:" + printMode);
		sb.append(",htmlSendMode:" + htmlSendMode);
		sb.append(",layout:" + layout);

		sb.append(",copyProtection:" + copyProtection);

		sb.append(",pdfSavename:" + pdfSavename);
		sb.append(",pdfServerSave:" + pdfServerSave);

		sb.append(",excelSavename:" + excelSavename);
		sb.append(",excelServerSave:" + excelServerSave);

		sb.append(",mswordServerSave:" + mswordServerSave);
		sb.append(",pptServerSave:" + pptServerSave);
		sb.append(",hwpServerSave:" + hwpServerSave);
		sb.append(",mswordSavename:" + mswordSavename);
		sb.append(",pptSavename:" + pptSavename);
		sb.append(",hwpSavename:" + hwpSavename);

		sb.append(",trim_ellipsis:" + trim_ellipsis);

		sb.append(",charSet:" + charSet);
		sb.append(",showSign:" + showSign);
		sb.append(",zoom_rate:" + zoom_rate);
		sb.append(",simpleMode:" + simpleMode);
		sb.append(",excelMerge:" + excelMerge);

		sb.append(",decimal_round:" + decimal_round);
		sb.append(",skip_Decimal_Point:" + skip_Decimal_Point);
		sb.append(",init_mode:" + init_mode);

		sb.append(",excelBgImg:" + excelBgImg);
		// This key is written in lower case, unlike the field-style keys around it.
		sb.append(",userpassword:" + userPassword);
		sb.append(",showPrintDialog:" + showPrintDialog);
		return sb.toString();
	}
	
	public String toKor(String str) {
		// Null passes through, which lets getParameter report a missing parameter as null.
		if (str == null) {
			return null;
		}
		String charSetEncoding = null;
		String defaultURIEncoding = null;
		// Both encodings come from AIScriptManager.aiProps when it is loaded. A missing property,
		// or missing aiProps, falls back to the defaults below.
		if (AIScriptManager.aiProps != null) {
			charSetEncoding = AIScriptManager.aiProps.getProperties("charSetEncoding");
			defaultURIEncoding = AIScriptManager.aiProps.getProperties("defaultURIEncoding");
		}
		
		if (charSetEncoding == null) {
			// The defaults assume the container decoded the raw bytes as ISO-8859-1 and the bytes
			// really are UTF-8.
			charSetEncoding = "8859_1";
		}
		if (defaultURIEncoding == null) {
			defaultURIEncoding = "UTF-8";
		}
		String result = null;
		try {
			// Re-encodes the text to its original bytes and decodes them again. For example, the
			// UTF-8 bytes ED 95 9C of "한", read as three Latin-1 characters, are recovered by
			// getBytes("8859_1"), and decoding them as UTF-8 gives "한" back.
			result = new String(str.getBytes(charSetEncoding), defaultURIEncoding);
		} catch (Exception e) {
			// An unsupported encoding name, or any other failure, returns the input unchanged.
			result = str;
		}
		return result;
	}

	public String toKorB(String str) {
		// Same conversion as toKor, with null mapped to "" for callers that print the result
		// directly.
		String result = toKor(str);
		if (result == null) {
			return "";
		}
		return result;
	}
	
	/**
	 * 디버깅 로그를 찍을때 사용. logging level >= debug 일때만 찍힘
	 *
	 * @param msg message
	 */
	private void debugLogging(Object msg) {
		// Checks the level first, so the message text is built only when debug output is enabled.
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("AIreqres " + msg);
		}
	}

	/**
	 * 에러 로그를 찍을 때 사용하는 함수.
	 *
	 * @param msg message
	 */
	private void errorLogging(Object msg) {
		// Always logs at error level with the same "AIreqres " prefix. logger must be non-null
		// here.
		this.logger.error("AIreqres " + msg);
	}
}
