/*
 * Holds one servlet request, response and JSP writer together with a set of report viewer options,
 * most of them kept as "true"/"false" or name strings. Both constructors fill the same defaults.
 * setParam then overwrites options from case-insensitive key/value pairs, getParam reads many of
 * them back, and getParamString writes a fixed subset into one "reportParams=" line. Parameter
 * reads go through an HttpParameterDecoder once setParameterDecoder has supplied one, and
 * otherwise through toKor re-encoding of the raw request value. Other methods classify the browser
 * from the user-agent header and build base URLs from the request or from AIScriptManager.aiProps
 * settings.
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

// Request & Response 클래스
public class AIreqres {
	/**
	 * The servlet objects come in through a constructor and are returned unchanged by the getters;
	 * pageContext and logger are set only by the five-argument constructor and stay null after the
	 * three-argument one.
	 */
	private HttpServletRequest request;
	private HttpServletResponse response;
	private JspWriter out;
	private Logger logger;
	private PageContext pageContext;
	/**
	 * When non-null, replaces the raw request as the source for getParameter and
	 * getParameterNames.
	 */
	private HttpParameterDecoder decoder;
	
	/**
	 * Viewer options below are held as text such as "true", "false" or a name; setParam stores the
	 * given text as-is for most of them, so any other string is kept verbatim too.
	 */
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
	public String excelMode;
	private String excelMerge;			// mergeMode 용
	private String xdomain; 
	private String printMode;
	private String htmlSendMode;
	private String layout;					// 레이아웃 설정, 가로 세로 배치를 설정한다.
	public String copyProtection;				// cell선택,글자선택 방지 설정		기본값 "null"
	/**
	 * File-name options start as the literal text "null", not a Java null; setParam skips empty
	 * values for these keys, so an empty parameter leaves "null" in place.
	 */
	private String pdfFilename;
	public String pdfSavename;
	private String pdfServerSave;
	private String excelFilename;
	private String excelSavename;
	private String mswordSavename;
	private String pptSavename;
	private String excelServerSave;
	private String mswordServerSave;
	private String pptServerSave;
	private String hwpServerSave	;
	private String hwpSavename;					// hwp 새이름
	private String trim_ellipsis;
	private String charSet;
	
	private String showSign;			// 결재선 표시 유무 flag
	private String zoom_rate;			// 문서 open시 zoom rate값 설정
	private String simpleMode;			// simple한 형식
	private String decimal_round;			// 소수점 자리수 반올림 유무
	private String skip_Decimal_Point;			// 소수점 표기 옵션
	public String init_mode;	// 초기 보기모드 설정
	private String excelBgImg;		// excel Background image 출력
	private String userPassword;	// pdf 생성시 사용자 암호 설정
	// pdf protect setting option extension
	private String showPrintDialog;
	/**
	 * Public boolean options are changed only by setParam and are not part of getParam or
	 * getParamString; most of them switch only one way away from their default.
	 */
	public boolean pdfEditable; 
	public boolean pdfSplit; 	
	
	public boolean htmlTagMargin;			// html태그에 margin값 설정(DEFAULT:true)
	public String  hwpCharSpacing;			// hwp charspacing 값 조절( DEFAULT:'-12')
	public boolean hwpTableProtect;
	public boolean excelFontResize;
	public boolean excelWordWrapTr;
	public boolean windowPrint;
	public boolean crossDomain;				// 여러 Domain에서  Report를 호출하게 하는 옵션		
	public boolean contextMenu;				// 우측 마우스시 나타나는 Menu 막는 옵션
	public boolean subScript;
	public boolean useReportFile;
	public boolean reportFileSave;
	public boolean pageCountContinue; // 페이지 카운드 연속해서 출력
	public boolean chainIndex;
	public String  pageTitle;
	public boolean showClose;
	/**
	 * Set from the barcodedpi parameter through AIFunction.atoi; the constructors leave this 300
	 * initializer in place.
	 */
	public int barcodeDpi = 300;
	
	// user-agent에서 아래 문자열을 순서대로 찾아, 같은 위치의 브라우저 인식값을 넣는다. 앞의 문자열이 먼저 검사되므로 순서가 중요하다.
	private String[] browserSearchString = {"Edge","Android 4.4","Android","MSIE 3.0","MSIE 4.0","MSIE 5.5","MSIE 6.0","MSIE 7.0","MSIE 8.0","MSIE 9.0", "MSIE 10.0", "rv:11.0", "MSIE","IEMobile 6","IEMobile 7","IEMobile 8","IEMobile/9.0","IEMobile","Chrome/5.0","Chrome/8","Chrome/9","Chrome/10","Chrome/11","Chrome/12","Chrome/13","Chrome/14","Chrome/15","Chrome/16","Chrome/17","Chrome/18","Chrome/19","Chrome/20","Chrome/21","Chrome/22","Chrome/23","Chrome/24","Chrome","Firefox/3.5 Maemo","Firefox/3","Firefox/4","Firefox/5","Firefox/6","Firefox/7","Firefox/8","Firefox/9","Firefox/10","Firefox","Mobile Safari/530","Mobile/5A347 Safari/5","Mobile/3A101a Safari/419","Mobile/7B367 Safari/531","Mobile/8B117 Safari/6531","Safari/52","Safari/531","Safari/530","Safari/533","Safari/534","Safari", "J2ME/MIDP", "Opera/8.0","Opera/9.80","Opera/9"};
	
    /**
     * Parallel to browserSearchString: getBrowser returns the entry at the same index as the first
     * matching search string, so both arrays must keep the same order and browserType must be at
     * least as long.
     */
    private String[] browserType = {"Edge","AndroidKitkat","Android","MSIE3","MSIE4","MSIE5","MSIE6", "MSIE7","MSIE8", "MSIE9","MSIE10","MSIE11","MSIE","MSIEMobile6","MSIEMobile7","MSIEMobile8","MSIEMobile9","MSIEMobile","Chrome5","Chrome8","Chrome9","Chrome10","Chrome11","Chrome12","Chrome13","Chrome14","Chrome15","Chrome16","Chrome17","Chrome18","Chrome19","Chrome20","Chrome21","Chrome22","Chrome23","Chrome24","Chrome","FirefoxMobile","Firefox3","Firefox4","Firefox5","Firefox6","Firefox7","Firefox8","Firefox9","Firefox10","Firefox","MobileSafari2","MobileSafari3.2","MobileSafari3.1","MobileSafari3.2","MobileSafari4","Safari3","Safari4","Safari4","Safari5","Safari6","Safari","OperaMini","Opera8","Opera11","Opera/9"};	
	
	/**
	 * Leaves pageContext and logger null; every other option default matches the five-argument
	 * constructor.
	 */
	public AIreqres(HttpServletRequest req, HttpServletResponse res, JspWriter outp){
		request = req; response = res; out = outp;
		//Parameter default 값을 아래와 같이 세팅한다. 
		showMenuBar = "true"; showPrint = "true"; showScrollTop = "true"; showScrollBottom = "true"; showScrollNext = "true"; 
		showScrollPrev = "true"; showScrollPage = "true";  showZoomOut = "true"; showZoomIn = "true"; showZoomPers = "true";
		showPdf = "true"; showExcel = "true"; showHwp = "true"; showJungUm = "false"; showMsWord = "false"; showPowerPoint = "false";
		excelMode = "merge"; xdomain = "false"; printMode = "pdf"; htmlSendMode = "all"; layout = "window"; copyProtection="null"; 
		pdfFilename = "null"; pdfSavename = "null"; pdfServerSave = "false"; excelFilename = "null"; excelSavename = "null"; mswordSavename = "null"; pptSavename = "null";
		excelServerSave = "false"; mswordServerSave = "false"; pptServerSave = "false"; hwpServerSave="false";  hwpSavename = "null";
		trim_ellipsis = "true"; charSet = "utf-8"; showSign = "false"; zoom_rate="100"; simpleMode = "false"; excelMerge="false";
		decimal_round = "false"; skip_Decimal_Point="false"; init_mode="view"; excelBgImg="invisible"; userPassword = "";
		showPrintDialog = "true"; pdfEditable = false; pdfSplit = true; htmlTagMargin = true; hwpCharSpacing="-12"; hwpTableProtect=true; excelFontResize=false; windowPrint = false; crossDomain = false; 
		contextMenu = true; subScript = false; useReportFile = false; reportFileSave = false; chainIndex = false; pageTitle = "";
	}	
	
	/**
	 * Same defaults as the three-argument constructor; this one also keeps the PageContext and the
	 * Logger used by the private logging helpers.
	 */
	public AIreqres(HttpServletRequest req, HttpServletResponse res, PageContext pc, JspWriter outp, Logger iLogger){
		request = req; response = res; out = outp; pageContext = pc; logger = iLogger;
		//Parameter default 값을 아래와 같이 세팅한다. 
		showMenuBar = "true"; showPrint = "true"; showScrollTop = "true"; showScrollBottom = "true"; showScrollNext = "true"; 
		showScrollPrev = "true"; showScrollPage = "true";  showZoomOut = "true"; showZoomIn = "true"; showZoomPers = "true";
		showPdf = "true"; showExcel = "true"; showHwp = "true"; showJungUm = "false"; showMsWord = "false"; showPowerPoint = "false";
		excelMode = "merge"; xdomain = "false"; printMode = "pdf"; htmlSendMode = "all"; layout = "window"; copyProtection="null"; 
		pdfFilename = "null"; pdfSavename = "null"; pdfServerSave = "false"; excelFilename = "null"; excelSavename = "null"; mswordSavename = "null"; pptSavename = "null";
		excelServerSave = "false"; mswordServerSave = "false"; pptServerSave = "false"; hwpServerSave="false"; hwpSavename = "null";
		trim_ellipsis = "true"; charSet = "utf-8"; showSign = "false"; zoom_rate="100"; simpleMode = "false"; excelMerge="false";
		decimal_round = "false"; skip_Decimal_Point="false"; init_mode="view"; excelBgImg="invisible"; userPassword = "";
		showPrintDialog = "true"; pdfEditable = false; pdfSplit = true; htmlTagMargin = true; hwpCharSpacing="-12"; hwpTableProtect=true; excelFontResize=false; windowPrint = false; crossDomain = false; 
		contextMenu = true; subScript = false; useReportFile = false; reportFileSave = false; chainIndex = false; pageTitle = "";
	}
	
	public void setParameterDecoder(HttpParameterDecoder pmDecoder){
		decoder = pmDecoder;
	}
	
	public HttpParameterDecoder getParameterDecoder(){
		return decoder;
	}
	
	// decoder가 없으면 request parameter에 문자변환만 수행한다.
	public String getParameter(String key){
		// Without a decoder, the raw request value is re-encoded by toKor, which passes null
		// through; with a decoder, its value is returned as the decoder gives it.
		if(decoder==null) return toKor(request.getParameter(key));
		else {
			return decoder.getParameter(key);
		}
	}
		
	/**
	 * Same lookup as getParameter, but a missing parameter comes back as an empty string instead
	 * of null.
	 */
	public String getParameterB(String key){
		String paramStr;
		if((paramStr = getParameter(key)) == null) return "";
		else return paramStr;
	}
	
	public Enumeration<String> getParameterNames(){
		// Names from the raw request are returned without toKor conversion, unlike the values from
		// getParameter.
		if(decoder==null) return request.getParameterNames();
		else return decoder.getParameterNamesEnum();
	}
	
	public HttpServletRequest getRequest(){
		return request;
	}

	public HttpServletResponse getResponse(){
		return response;
	}
	
	public PageContext getPageContext(){
		return pageContext;
	}
	
	public JspWriter getOut(){
		return out;
	}
	
	/**
	 * Replaces the writer returned by getOut; the request and response stay the same.
	 */
	public void setOut(JspWriter out){
		this.out = out;
	}
	
	public Logger getLogger(){
		return logger;
	}
	
	public String getBrowser(){
		//Opera/4.0 (compatible; MSIE 6.0; Windows NT 5.0; T312461)
		//Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)
		//Mozilla/4.73 [en] (Windows NT 5.0; U)
		//Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.9) Gecko/2008061004 Firefox/3.0
		String userAgent;
		// Scans browserSearchString in order and returns the browserType entry at the first index
		// accepted by matchesBrowser. For a user-agent holding "Chrome/120.0", "Chrome/12" is
		// found but rejected because '0' follows it, so the scan goes on to the plain "Chrome"
		// entry and returns "Chrome".
		int numSearch =  browserSearchString.length;
		int index = 0;
		// A request without a user-agent header yields "nothing".
		if((userAgent = request.getHeader("user-agent")) == null) return "nothing";
		else {
			for(index = 0; index < numSearch; index++){
				if(matchesBrowser(userAgent, browserSearchString[index])) {
					userAgent = browserType[index];
					break;
				}
			}
			// The loop only leaves index at numSearch when no entry matched, so that case also
			// yields "nothing".
			if(index == numSearch) userAgent="nothing";
		}
		return userAgent;	
	}
	// Chrome/ and Firefox/ entries must not be followed by another digit of the version.
	private boolean matchesBrowser(String userAgent, String search){
		// Other entries match on a plain substring test. For "Firefox/35.0" the entry "Firefox/3"
		// ends just before '5', so it is rejected and the scan reaches the generic "Firefox"
		// entry.
		int pos = userAgent.indexOf(search);
		if(pos == -1) return false;
		if(!(search.startsWith("Chrome/") || search.startsWith("Firefox/"))) return true;
		int end = pos + search.length();
		// end equal to the user-agent length means the match reaches the end of the string, so
		// there is no following character to test and the match is accepted.
		return end >= userAgent.length() || !Character.isDigit(userAgent.charAt(end));
	}
	// compatibility IE8 mode 일때는 Trident/4.0 으로 검출
	public boolean isCompatibleIE8Mode(){
		// A missing user-agent header gives false. "MSIE 7"
		// together with "Trident/4.0" counts as IE8 compatibility mode.
		String userAgent = request.getHeader("user-agent");
		if(userAgent == null) return false;
		if((userAgent.indexOf("MSIE 7") != -1) && (userAgent.indexOf("Trident/4.0")!=-1)) return true;
		else return false;
	}
	
	// compatibility IE9 mode 일때는 Trident/4.0 이외의 Trident로 검출
	public boolean isCompatibleIE9Mode(){
		// Complements isCompatibleIE8Mode: true only when "MSIE 7" and "Trident" both appear and
		// "Trident/4.0" does not; a missing header gives false.
		String userAgent = request.getHeader("user-agent");
		if(userAgent == null) return false;
		if((userAgent.indexOf("MSIE 7") != -1) && (userAgent.indexOf("Trident/4.0")!=-1)) return false;
		if((userAgent.indexOf("MSIE 7") != -1) && (userAgent.indexOf("Trident")!=-1)) return true;
		else return false;
	}
	
	public String getJavaVersion(){
		// Reads the java.version system property of the running JVM.
		Properties prop = System.getProperties();
		String javaVersion = prop.getProperty("java.version");
		return javaVersion;
	}
	
	// java 1.6.0 미만이면 "VersionLow"를 반환한다.
	public String getMacAddr(){
		// The comparison is lexicographic on the version text: "1.5.0_22" sorts before "1.6.0" and
		// gives "VersionLow", while "1.8.0_202" and "11.0.2" sort after it, so the method returns
		// null for them.
		String javaVer = getJavaVersion();
		if(javaVer.compareTo("1.6.0")<0){
			return "VersionLow";
		}
		return null;
	}
	
	public String getDomainName(){
		// The host name comes from the request the client sent, not from configuration.
		return request.getServerName();
	}
	
	public ArrayList<String> getIpAddr(){
		// Walks every network interface and every address on it, keeping the text form of each
		// address that is neither loopback nor link-local; IPv4 and IPv6 addresses are both kept.
		ArrayList<String> ipAddrList = new ArrayList<String>();
		try{
			Enumeration netInterface = NetworkInterface.getNetworkInterfaces();
			while(netInterface.hasMoreElements()){
				NetworkInterface intf = (NetworkInterface) netInterface.nextElement();
				Enumeration inetAddresses = intf.getInetAddresses();
				while(inetAddresses.hasMoreElements()){
					InetAddress address = (InetAddress) inetAddresses.nextElement();
					if(!(address.isLoopbackAddress()||address.isLinkLocalAddress())) ipAddrList.add(address.getHostAddress().toString());	// loopback, link-local 주소는 제외한다.
				}
			}
		}catch(SocketException se){
			// Only getNetworkInterfaces can throw SocketException here, so in that case nothing
			// has been gathered and an empty list is returned.
			;
		}
		return ipAddrList;
	}
	
	public String getContextSub(){
		String contextSub;
		// An empty or "/" context path means the application sits at the root, reported as "root".
		if(request.getContextPath().equals("") || request.getContextPath().equals("/")) return "root";
		// Otherwise the first path segment of the URI is used: "/grid/guide/sample01.jsp" splits
		// into "", "grid", "guide", "sample01.jsp", and index 1 gives "grid".
		contextSub = request.getRequestURI().split("/")[1];
		return contextSub;
	}
	
	public String getPrevUrl(){
		String referer;
		// A missing referer header is reported as "nothing" rather than null.
		if((referer = request.getHeader("referer"))==null) referer = "nothing";
		return referer;
	}
		
	public String getURL(){
		String[] uriItemArray;
		uriItemArray = request.getRequestURL().toString().split("/");
		StringBuffer iStrBuf = new StringBuffer();
		for(int i=0;i<3;i++){
			iStrBuf.append(uriItemArray[i]);
			iStrBuf.append("/");
		}
		String returnUrl = iStrBuf.toString();
		returnUrl = returnUrl.substring(0,returnUrl.length()-1);
		return returnUrl;		
	}
	// domainName, protocolSSL 설정으로 기준 URL을 만든다.
	public String getURL2(){
		// A configured domainName takes precedence, and the request URL is then not consulted at
		// all.
		String domainName = AIScriptManager.aiProps.getProperties("domainName");
		if(domainName==null){
			String httpsProtocol = AIScriptManager.aiProps.getProperties("protocolSSL");
			String iURL = getURL();
			if(httpsProtocol!=null&&httpsProtocol.equals("true")) {
				if(iURL.indexOf("https://")==-1){
					iURL = iURL.replace("http","https").replaceAll("//([^:]+):[^/]+", "//$1");		// 포트번호를 제거한다.
				}else{
					// A URL that is already https keeps its scheme and only loses the port.
					iURL = iURL.replaceAll("//([^:]+):[^/]+", "//$1");
				}
			}
			return iURL;
		}else{
			// Only the scheme is chosen here; the configured domainName is appended as given, so
			// any port or path it contains is kept.
			String httpsProtocol = AIScriptManager.aiProps.getProperties("protocolSSL");
			String httpTempProtocol = "http://";
			httpTempProtocol = httpTempProtocol+domainName;
			if(httpsProtocol!=null&&httpsProtocol.equals("true")) {
				String iHttpsTempProtocol = "https://";
				iHttpsTempProtocol = iHttpsTempProtocol+domainName; 
				return iHttpsTempProtocol;
			}else{
				return httpTempProtocol;
			}
		}
	}
	
	// uri의 첫 경로 요소를 제외한 경로를 만든다. 예: /grid/guide/sample01.jsp -> /guide/sample01.jsp/
	public String getEclipseURL(String uri){
		// Elements 0 and 1 are skipped, namely the empty text before the leading slash and the
		// first path segment. Every remaining element gets a trailing slash, so a single-segment
		// URI such as "/grid" gives just "/".
		String[] breakUri = uri.split("/");
		StringBuffer iStrBuf = new StringBuffer();
		iStrBuf.append("/");
		for(int i=2;i<breakUri.length;i++) {
			iStrBuf.append(breakUri[i]);
			iStrBuf.append("/");
		}
		return iStrBuf.toString();
	}
	
	// ServerName 대신 local IP로 URL을 만든다.
	public String getLocalIpAddr(){
		StringBuffer iStrBuf = new StringBuffer();
		// The scheme is always http, whatever the request used; address and port are those of the
		// local interface that received the request.
		iStrBuf.append("http://");
		iStrBuf.append(request.getLocalAddr());
		iStrBuf.append(":");
		iStrBuf.append(request.getLocalPort());
		iStrBuf.append("/");																// ex) http://127.0.0.1:80/
		return iStrBuf.toString();
	}
	
	public String getParam(String key){
		// Keys are matched case-insensitively by lowercasing. Unknown keys return "notFound"
		// rather than null, and this includes "savename", aliases such as "menubar" that setParam
		// accepts, and the public boolean options.
		key = key.toLowerCase();
		if(key.equals("showmenubar")) return showMenuBar;
		else if(key.equals("showprint")) return showPrint;
		else if(key.equals("showscrolltop")) return showScrollTop;
		else if(key.equals("showscrollbottom")) return showScrollBottom;
		else if(key.equals("showscrollnext")) return showScrollNext;
		else if(key.equals("showscrollprev")) return showScrollPrev;
		else if(key.equals("showscrollpage")) return showScrollPage;
		else if(key.equals("showzoomout")) return showZoomOut;
		else if(key.equals("showzoomin")) return showZoomIn;
		else if(key.equals("showzoompers")) return showZoomPers;
		else if(key.equals("showpdf")) return showPdf;
		else if(key.equals("showexcel")) return showExcel;
		else if(key.equals("showhwp")){
			// The hwp option is forced off for any browser type containing "Android", which covers
			// both "Android" and "AndroidKitkat", whatever showHwp holds.
			if(getBrowser().indexOf("Android")!=-1) return "false";
			else return showHwp;
		}
		else if(key.equals("showjungum")) return showJungUm;
		else if(key.equals("showmsword")) return showMsWord;
		else if(key.equals("showpowerpoint")) return showPowerPoint;
		else if(key.equals("excelmode")) return excelMode;
		else if(key.equals("xdomain")) return xdomain;
		else if(key.equals("printmode")) return printMode;
		else if(key.equals("htmlsendmode")) return htmlSendMode;
		else if(key.equals("layout")) return layout;
		else if(key.equals("copyprotection")) return copyProtection;
		else if(key.equals("pdffilename")) return pdfFilename;
		else if(key.equals("pdfsavename")) return pdfSavename;
		else if(key.equals("pdfserversave")) return pdfServerSave;
		else if(key.equals("excelfilename")) return excelFilename;
		else if(key.equals("excelsavename")) return excelSavename;
		else if(key.equals("excelserversave")) return excelServerSave;
		else if(key.equals("mswordserversave")) return mswordServerSave;
		else if(key.equals("pptserversave")) return pptServerSave;
		else if(key.equals("hwpserversave")) return hwpServerSave;
		else if(key.equals("mswordsavename")) return mswordSavename;
		else if(key.equals("pptsavename")) return pptSavename;
		else if(key.equals("hwpsavename")) return hwpSavename;
		else if(key.equals("trim_ellipsis")) return trim_ellipsis;
		else if(key.equals("charset")) return charSet;
		else if(key.equals("showsign")) return showSign;
		else if(key.equals("zoom_rate")) return zoom_rate;
		else if(key.equals("simplemode")) return simpleMode;
		else if(key.equals("excelmerge")) return excelMerge;
		else if(key.equals("decimal_round")) return decimal_round;	// 소수점 자리수 반올림 유무 
		else if(key.equals("skip_decimal_point")) return skip_Decimal_Point;	// 소수점 표기 여부 skip 
		else if(key.equals("init_mode")) return init_mode;		// 초기 모드 설정
		else if(key.equals("excelbgimg")) return excelBgImg;		// excel background image
		else if(key.equals("userpassword")) return userPassword;	// pdf user password 설정
		else if(key.equals("showprintdialog")) return showPrintDialog;
		else return "notFound";
	}
	
	public boolean setParam(String key, String value){
		// Returns true when the key is recognized and false otherwise; the branches that test or
		// rewrite value call methods on it, so those keys need a non-null value.
		key = key.toLowerCase();
		// An empty savename fails this test and no later branch has that key, so the call returns
		// false without changing anything.
		if(key.equals("savename")&&!value.equals("")){			// savename은 모든 형식의 save name을 한번에 설정한다.
			// The regex strips one trailing .pdf, .xls, .xlsx or .hwp in any letter case before
			// each format's own extension is added. "report.PDF" gives "report.pdf",
			// "report.xlsx", "report.docx", "report.pptx" and "report.hwp", while "report.docx"
			// keeps its suffix and becomes "report.docx.pdf".
			String newName = value.replaceAll("([^\\.]+)(\\.[pP][dD][fF]|\\.[xX][lL][sS][xX]?|\\.[hH][wW][pP])$","$1");
			pdfSavename = newName+".pdf"; excelSavename = newName+".xlsx"; mswordSavename = newName+".docx"; pptSavename = newName+".pptx";  hwpSavename = newName + ".hwp";
		}else if(key.equals("showmenubar") || key.equals("menubar")) showMenuBar = value;
		else if(key.equals("showprint") || key.equals("show_prn")) showPrint = value;
		else if(key.equals("showscrolltop")) showScrollTop = value;
		else if(key.equals("showscrollbottom")) showScrollBottom = value;
		else if(key.equals("showscrollnext")) showScrollNext = value;
		else if(key.equals("showscrollprev")) showScrollPrev = value;
		else if(key.equals("showscrollpage")) showScrollPage = value;
		else if(key.equals("showzoomout")) showZoomOut = value;
		else if(key.equals("showzoomin")) showZoomIn = value;
		else if(key.equals("showzoompers")) showZoomPers = value;
		else if(key.equals("showpdf") || key.equals("pdf_convert")) showPdf = value;
		else if(key.equals("showexcel") || key.equals("excel_convert")) showExcel = value;
		else if(key.equals("showhwp") || key.equals("hwp_convert")) showHwp = value;
		else if(key.equals("showjungum") || key.equals("jungum_convert")) showJungUm= value;
		else if(key.equals("showmsword") || key.equals("word_convert")) showMsWord = value;
		else if(key.equals("showpowerpoint")) showPowerPoint = value;
		else if(key.equals("excelmode")) excelMode = value;
		else if(key.equals("xdomain")) xdomain = value;
		else if(key.equals("printmode")) printMode = value;
		else if(key.equals("htmlsendmode")) htmlSendMode = value;
		else if(key.equals("layout")) layout = value;
		else if(key.equals("copyprotection")) copyProtection = value;
		else if(key.equals("pdffilename")){
			if(!value.equals("")) pdfFilename = value;
		}
		else if(key.equals("pdfsavename")){
			if(!value.equals("")) {
				// Same suffix stripping as savename, then ".pdf" is added: "q3.xls" becomes
				// "q3.pdf".
				pdfSavename = value.replaceAll("([^\\.]+)(\\.[pP][dD][fF]|\\.[xX][lL][sS][xX]?|\\.[hH][wW][pP])$","$1")+".pdf"; 
			}
			
		}
		else if(key.equals("pdfserversave")){ pdfServerSave = value;}
		else if(key.equals("excelfilename")) {if(!value.equals("")) excelFilename = value;}
		else if(key.equals("excelsavename")){
			// Unlike savename, which gives ".xlsx", this key appends ".xls": "q3.pdf" becomes
			// "q3.xls".
			if(!value.equals("")) excelSavename = value.replaceAll("([^\\.]+)(\\.[pP][dD][fF]|\\.[xX][lL][sS][xX]?|\\.[hH][wW][pP])$","$1")+".xls"; 
		} 
		else if(key.equals("excelserversave")) {excelServerSave = value;}
		else if(key.equals("mswordserversave")) {mswordServerSave= value;}
		else if(key.equals("pptserversave")) {pptServerSave= value;}
		else if(key.equals("hwpserversave")) {hwpServerSave= value;}
		else if(key.equals("mswordsavename")){
			if(!value.equals("")) mswordSavename = value.replaceAll("([^\\.]+)(\\.[pP][dD][fF]|\\.[xX][lL][sS][xX]?|\\.[hH][wW][pP])$","$1")+".docx"; 
		} 
		else if(key.equals("pptsavename")){
			if(!value.equals("")) pptSavename = value.replaceAll("([^\\.]+)(\\.[pP][dD][fF]|\\.[xX][lL][sS][xX]?|\\.[hH][wW][pP])$","$1")+".pptx"; 
		} 
		else if(key.equals("hwpsavename")){
			if(!value.equals("")) hwpSavename = value.replaceAll("([^\\.]+)(\\.[pP][dD][fF]|\\.[xX][lL][sS][xX]?|\\.[hH][wW][pP])$","$1")+".hwp"; 
		} 
		else if(key.equals("trim_ellipsis")) trim_ellipsis = value;
		else if(key.equals("charset")) charSet = value;
		else if(key.equals("showsign")) showSign = value;
		else if(key.equals("zoom_rate")) zoom_rate = value;
		else if(key.equals("simplemode")) simpleMode = value;
		else if(key.equals("excelmerge")) excelMerge = value;
		else if(key.equals("decimal_round")) decimal_round = value;
		else if(key.equals("skip_decimal_point")) skip_Decimal_Point = value;
		else if(key.equals("init_mode")) init_mode = value;
		else if(key.equals("excelbgimg")) excelBgImg = value;
		else if(key.equals("userpassword")) userPassword= value;
		else if(key.equals("chainsavename")) return true;										// chainsavename은 값을 저장하지 않고 처리된 것으로 본다.
		else if(key.equals("showprintdialog")) showPrintDialog = value;
		else if(key.equals("pdfeditable")){ 
			// Only "true" changes pdfEditable, and nothing on this object sets it back to false.
			if(value.equals("true")){
				pdfEditable = true;
			}
		}
		else if(key.equals("pdfsplit")){ 
			// Only the exact text "false" disables splitting; "true" and every other value, such
			// as "no", set it to true.
			if(value.equals("false")){
				pdfSplit = false;
			}else if(value.equals("true")){
				pdfSplit = true;
			}else{
				pdfSplit = true;
			}
		}
		else if(key.equals("htmltagmargin")) {
			// As with pdfsplit, only "false" turns the margin off and any other value sets it to
			// true.
			if(value.equals("false")){
				htmlTagMargin = false;
			}else if(value.equals("true")){
				htmlTagMargin = true;
			}else{
				htmlTagMargin = true;
			}
		}
		else if(key.equals("hwpcharspacing")) { // hwp charspacing 임의조절
			int numericValue;
			// When AIFunction.atoi yields 0 the field is set to "0"; any other result keeps the
			// caller's original text, not the converted number.
			if((numericValue=AIFunction.atoi(value))==0){
				hwpCharSpacing = "0";
			}else{
				hwpCharSpacing = value;
			}
		}
		else if(key.equals("hwptableprotect")) { // hwp table 보호
			// Only "false" changes the default true here; the flags that follow likewise react to
			// one value only and leave the field as it was for any other text.
			if(value.equals("false")){
				hwpTableProtect = false;
			}
		}
		else if(key.equals("excelfontresize")) { // 엑셀 글씨 크기 조절
			if(value.equals("true")){
				excelFontResize = true;
			}
		}
		else if(key.equals("excelwordwraptr")) {
			if(value.equals("true")){
				excelWordWrapTr = true;
			}
		}
		else if(key.equals("windowprint")) { // window.print() 사용
			if(value.equals("true")){
				windowPrint = true;
			}
		}
		else if(key.equals("crossdomain")) { // 다양한 domain에서 report사용하기
			if(value.equals("true")){
				crossDomain = true;
			}
		}
		else if(key.equals("contextmenu")) { // Context Menu 막기
			if(value.equals("false")){
				contextMenu = false;
			}
		}
		else if(key.equals("subscript")) {
			if(value.equals("true")){
				subScript = true;
			}
		}
		else if(key.equals("usereportfile")) {
			if(value.equals("true")){
				useReportFile = true;
			}
		}
		else if(key.equals("reportfilesave")) {
			if(value.equals("true")){
				reportFileSave = true;
			}
		}
		else if(key.equals("pagecountcontinue")) {
			if(value.equals("true")){
				pageCountContinue = true;
			}
		}
		else if(key.equals("pagetitle")) {
			// Any text is accepted, including an empty string.
			pageTitle = value;
		}
		else if(key.equals("showclose")) {
			if(value.equals("true")){
				showClose = true;
			}
		}
		else if(key.equals("barcodedpi")) {
			// Stores whatever AIFunction.atoi returns for the text, replacing the 300 default.
			barcodeDpi = AIFunction.atoi(value);
		}

		else return false;
		// Every recognized key reaches this point and returns true, including ones whose value was
		// ignored, such as pdfeditable with "false" or pdffilename with an empty value.
		return true;
	}
	
	public String getParamString(){
		//사용되는 parameter list는 아래와 같다.
		StringBuffer iStrBuf = new StringBuffer();
		// Options are written as name:value pairs joined by commas after this prefix, with values
		// appended as stored and no escaping. pdfFilename, excelFilename and the public boolean
		// options are not included. With defaults the text begins
		// "reportParams=showMenuBar:true,showPrint:true,".
		iStrBuf.append("reportParams=");
		iStrBuf.append("showMenuBar:");iStrBuf.append(showMenuBar);iStrBuf.append(",");
		iStrBuf.append("showPrint:");iStrBuf.append(showPrint);iStrBuf.append(",");
		iStrBuf.append("showScrollTop:");iStrBuf.append(showScrollTop);iStrBuf.append(",");
		iStrBuf.append("showScrollBottom:");iStrBuf.append(showScrollBottom);iStrBuf.append(",");
		iStrBuf.append("showScrollNext:");iStrBuf.append(showScrollNext);iStrBuf.append(",");
		iStrBuf.append("showScrollPrev:");iStrBuf.append(showScrollPrev);iStrBuf.append(",");
		iStrBuf.append("showScrollPage:");iStrBuf.append(showScrollPage);iStrBuf.append(",");
		iStrBuf.append("showZoomOut:");iStrBuf.append(showZoomOut);iStrBuf.append(",");
		iStrBuf.append("showZoomIn:");iStrBuf.append(showZoomIn);iStrBuf.append(",");
		iStrBuf.append("showZoomPers:");iStrBuf.append(showZoomPers);iStrBuf.append(",");
		iStrBuf.append("showPdf:");iStrBuf.append(showPdf);iStrBuf.append(",");
		iStrBuf.append("showExcel:");iStrBuf.append(showExcel);iStrBuf.append(",");
		iStrBuf.append("showHwp:");iStrBuf.append(showHwp);iStrBuf.append(",");
		iStrBuf.append("showJungUm:");iStrBuf.append(showJungUm);iStrBuf.append(",");
		iStrBuf.append("showMsWord:");iStrBuf.append(showMsWord);iStrBuf.append(",");
		iStrBuf.append("showPowerPoint:");iStrBuf.append(showPowerPoint);iStrBuf.append(",");
		iStrBuf.append("excelMode:");iStrBuf.append(excelMode);iStrBuf.append(",");
		iStrBuf.append("xdomain:");iStrBuf.append(xdomain);iStrBuf.append(",");
		iStrBuf.append("printMode:");iStrBuf.append(printMode);iStrBuf.append(",");
		iStrBuf.append("htmlSendMode:");iStrBuf.append(htmlSendMode);iStrBuf.append(",");
		iStrBuf.append("layout:");iStrBuf.append(layout);iStrBuf.append(",");
		iStrBuf.append("copyProtection:");iStrBuf.append(copyProtection);iStrBuf.append(",");
		iStrBuf.append("pdfSavename:");iStrBuf.append(pdfSavename);iStrBuf.append(",");
		iStrBuf.append("pdfServerSave:");iStrBuf.append(pdfServerSave);iStrBuf.append(",");		
		iStrBuf.append("excelSavename:");iStrBuf.append(excelSavename);iStrBuf.append(",");
		iStrBuf.append("excelServerSave:");iStrBuf.append(excelServerSave);iStrBuf.append(",");
		iStrBuf.append("mswordServerSave:");iStrBuf.append(mswordServerSave);iStrBuf.append(",");
		iStrBuf.append("pptServerSave:");iStrBuf.append(pptServerSave);iStrBuf.append(",");
		iStrBuf.append("hwpServerSave:");iStrBuf.append(hwpServerSave);iStrBuf.append(",");
		iStrBuf.append("mswordSavename:");iStrBuf.append(mswordSavename);iStrBuf.append(",");
		iStrBuf.append("pptSavename:");iStrBuf.append(pptSavename);iStrBuf.append(",");
		iStrBuf.append("hwpSavename:");iStrBuf.append(hwpSavename);iStrBuf.append(",");
		iStrBuf.append("trim_ellipsis:");iStrBuf.append(trim_ellipsis);iStrBuf.append(",");
		iStrBuf.append("charSet:");iStrBuf.append(charSet);iStrBuf.append(",");
		iStrBuf.append("showSign:");iStrBuf.append(showSign);iStrBuf.append(",");
		iStrBuf.append("zoom_rate:");iStrBuf.append(zoom_rate);iStrBuf.append(",");
		iStrBuf.append("simpleMode:");iStrBuf.append(simpleMode);iStrBuf.append(",");
		iStrBuf.append("excelMerge:");iStrBuf.append(excelMerge);iStrBuf.append(",");					
		iStrBuf.append("decimal_round:");iStrBuf.append(decimal_round);iStrBuf.append(",");
		iStrBuf.append("skip_Decimal_Point:");iStrBuf.append(skip_Decimal_Point);iStrBuf.append(",");
		iStrBuf.append("init_mode:");iStrBuf.append(init_mode);iStrBuf.append(",");
		iStrBuf.append("excelBgImg:");iStrBuf.append(excelBgImg);iStrBuf.append(",");
		iStrBuf.append("userpassword:");iStrBuf.append(userPassword);iStrBuf.append(",");
		iStrBuf.append("showPrintDialog:");iStrBuf.append(showPrintDialog);
		return iStrBuf.toString();
	}
		
	public String toKor(String paramStr){
		// null passes through as null; callers that need text use toKorB.
		if(paramStr==null) return null;
		String charSetEncoding;
		String defaultURIEncoding;
		if(AIScriptManager.aiProps!=null){
			charSetEncoding = AIScriptManager.aiProps.getProperties("charSetEncoding");
			defaultURIEncoding = AIScriptManager.aiProps.getProperties("defaultURIEncoding");
		}else{
			charSetEncoding = null;
			defaultURIEncoding = null;
		}
		// Without configuration the text is turned back into ISO-8859-1 bytes and those bytes are
		// read as UTF-8, which recovers characters from a parameter whose UTF-8 bytes were decoded
		// one byte per character.
		if(charSetEncoding == null) charSetEncoding = "8859_1";
		if(defaultURIEncoding == null) defaultURIEncoding = "UTF-8";
		try{
			// An unsupported encoding name from configuration raises an exception, and the input
			// is then returned unchanged.
			return new String(paramStr.getBytes(charSetEncoding),defaultURIEncoding);
		}catch(Exception e){
			return paramStr;
		}
	}
	
	public String toKorB(String paramStr){
		// Same conversion as toKor, but null becomes an empty string.
		String returnStr = toKor(paramStr);
		if(returnStr == null) return "";
		else return returnStr;
	}

	private void debugLogging(Object logMsg){
		// Both logging helpers prefix the message with the class name and rely on logger, which
		// only the five-argument constructor sets.
		if(logger.isDebugEnabled()){
			logger.debug("AIreqres "+logMsg);
		}
	}

	private void errorLogging(Object logMSg){
		logger.error("AIreqres "+logMSg);
	}
}
