/*
 * Fetches one or more report pages over HTTP from this server and merges them into a single HTML
 * viewer page, which it writes to a JSP writer. runMerge drives the whole flow. It splits the
 * jspURL parameter on '|', requests each URL with reportMode=HTML, and parses each reply with
 * jsoup. cssParsing fills cssContainer from the page's style blocks, and those rules are copied
 * into inline style attributes. Pages are renumbered and the children of each subreport element
 * are collected. Only after every fetch succeeds does it write makeHeader and makeBody, which adds
 * one of the two writeMenu variants and makeTail. makeTail reads totalPage, pageWidth, pageHeight,
 * jspStr, chainReportParams and the transfer method, all set by runMerge, so it must run after the
 * fetch loop.
 */
package com.valtator.manager;

import ai.com.steadystate.css.parser.CSSOMParser;
import ai.org.jsoup.Jsoup;
import ai.org.jsoup.nodes.Document;
import ai.org.jsoup.nodes.Element;
import ai.org.jsoup.select.Elements;
import ai.org.w3c.css.sac.InputSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;

import com.valtator.html.CssStyle;

public class AIHtmlMerge {

	/**
	 * Target writer for the merged page, assigned at the start of runMerge and printed to only
	 * after all documents have been fetched.
	 */
	private JspWriter out;
	/**
	 * Request/response wrapper that supplies parameters, the browser string, the incoming request
	 * and the logger.
	 */
	private AIreqres reqres;
	/**
	 * Taken from the wrapper in the constructor; errorLogging and debugLogging both prefix their
	 * messages with the class name.
	 */
	public Logger log;
	/**
	 * One CssStyle per distinct trimmed selector of the page being processed; runMerge replaces
	 * the list before each fetched document, so rules from one document never apply to another.
	 */
	private List<CssStyle> cssContainer;
	/**
	 * Number of the last page id assigned, counted across all fetched documents; makeTail emits it
	 * as the client's endPage and it stays 0 if no pages were found.
	 */
	private int totalPage;	
	/**
	 * Zero means not yet known: the first fetched document's subreport attribute sets it and later
	 * documents cannot change it; makeTail emits it for layout and printing.
	 */
	private int pageWidth;
	/**
	 * Follows the same first-document rule as pageWidth and is read only by the PDFPrint script in
	 * makeTail.
	 */
	private int pageHeight;

	/**
	 * Upper-case request method used both for fetching each page and as the method string passed
	 * to the client-side call functions in makeTail.
	 */
	private String parameterTranferMethod;
	/**
	 * The raw jspURL parameter, kept before splitting and '!@' replacement, because makeTail
	 * encrypts it as-is into every conversion key.
	 */
	private String jspStr;
	/**
	 * Second half of the conversion key plaintext; never empty after runMerge starts, since an
	 * empty value becomes "dummy:null".
	 */
	private String chainReportParams;
	
	/**
	 * The wrapper must already carry its logger, because it is read here once; both page sizes
	 * start at zero so the first fetched document can set them.
	 */
	public AIHtmlMerge(AIreqres aIreqres) {
		this.reqres = aIreqres;
		this.log = this.reqres.getLogger();
		this.pageWidth  = 0;
		this.pageHeight = 0;
	}

	/**
	 * Any Throwable, checked or not, escapes unchanged through sneakyThrow even though no throws
	 * clause is declared, so callers see the original exception type.
	 */
	public void runMerge(JspWriter out) {

		// Holds the UTF-8 decoded body of the most recently fetched document before jsoup parses
		// it.
		String tempData = "";

		try {
			this.out = out;

			this.jspStr = this.reqres.getParameterB("jspURL");
			this.chainReportParams = this.reqres.getParameterB("chainReportParams");
			// An empty value becomes a placeholder pair, so the key plaintext built in makeTail
			// always ends with a non-empty chainReportParams value.
			if (this.chainReportParams.equals("")) {
				this.chainReportParams = "dummy:null";
			}

			// Without a parameter decoder the method comes from configuration: a missing property
			// gives GET, and any value other than GET (in any case) gives POST. With a decoder,
			// the incoming request's own method is reused.
			if (reqres.getParameterDecoder() == null) {
				this.parameterTranferMethod = AIScriptManager.aiProps.getProperties("parameterTranferMethod");              

				if (this.parameterTranferMethod == null)
					this.parameterTranferMethod = "GET";
				else if (!this.parameterTranferMethod.toUpperCase().equals("GET"))
					this.parameterTranferMethod = "POST";
			}
			else {
				// Here any method the client used (for example PUT) is kept; the fetch below still
				// sends every non-GET method as POST.
				this.parameterTranferMethod = this.reqres.getRequest().getMethod();
				if (this.parameterTranferMethod == null)
					this.parameterTranferMethod = "GET";
			}

			// Upper-casing makes later equals checks and the method text emitted into scripts
			// consistent: "get" becomes "GET", and "Post" becomes "POST".
			this.parameterTranferMethod = this.parameterTranferMethod.toUpperCase(); 			

			// An empty jspURL is logged and thrown, and the outer catch rethrows it unchanged, so
			// nothing is written to the page.
			if(jspStr.equals("")) {
				String err = "#1020 \uc5f0\uacb0\ucd9c\ub825 \ud574\ub2f9 \ubcf4\uace0\uc11c url\uc774 \uc5c6\uc2b5\ub2c8\ub2e4...";
				this.errorLogging(err);
				throw new Exception(err);
			}

			// The regex-escaped pipe splits several report URLs, each of which contributes its
			// pages, in order, to the merged body. For example "a.jsp?x=1!@y=2|b.jsp" gives two
			// entries.
			String[] jspAllStr = jspStr.split("\\|");
			String domainName = AIScriptManager.aiProps.getProperties("domainName");
			String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");

			for (int i = 0; i < jspAllStr.length; i++) {
				// Turns each "!@" back into "&" to restore the URL's own query string, so
				// "a.jsp?x=1!@y=2" becomes "a.jsp?x=1&y=2".
				jspAllStr[i] = jspAllStr[i].replaceAll("!@","&");
				// Only when both properties exist is each literal occurrence of the domain name
				// swapped for the IP address, so the fetch goes to that address.
				if(domainName != null && ipAddress != null)
					jspAllStr[i] = jspAllStr[i].replace(domainName, ipAddress);
			} // end for

			// contentsBody collects the pages of every document. pageNumber is not reset per
			// document, so ids stay unique: if the first document has 3 pages, the second one's
			// pages start at p4.
			StringBuffer contentsBody = new StringBuffer();
			int pageNumber = 1;
			String url, parameters="";

			for(int jspCount = 0; jspCount < jspAllStr.length ; jspCount++) {

				if (this.parameterTranferMethod.toUpperCase().equals("POST")){
					if (jspAllStr[jspCount].indexOf("?")!= -1) {
						parameters = jspAllStr[jspCount].substring(jspAllStr[jspCount].indexOf("?")+1);
						url = jspAllStr[jspCount].substring(0, jspAllStr[jspCount].indexOf("?"));
					} else {
						parameters = "";
						url = jspAllStr[jspCount];
					}

					if (parameters.equals(""))
						parameters ="reportMode=HTML";
					else 
						parameters+="&reportMode=HTML";
				} else {
					// For GET the body stays empty and reportMode=HTML joins the query string,
					// using '?' when there is none yet and '&' otherwise.
					parameters = "";
					if (jspAllStr[jspCount].indexOf("?")== -1) 
						url = jspAllStr[jspCount]+"?reportMode=HTML";
					else
						url = jspAllStr[jspCount]+"&reportMode=HTML";
				}

				URL urlc = null;
				HttpURLConnection httpUrlConn = null;
				try {

					// A malformed string makes the URL constructor throw, which the catch below
					// turns into a #1040 error like every other failure in this block.
					urlc = new URL(url);
					// Only hosts that AIFunction.isThisServer accepts for the current request are
					// fetched. Any other host raises #1030, which the catch below logs again and
					// rethrows as #1040.
					if(!AIFunction.isThisServer(urlc.getHost(), this.reqres.getRequest())) {
						String err = "#1030 jsp call failed....host="+urlc.getHost();
						this.errorLogging(err);
						throw new Exception(err);
					} // end if
					httpUrlConn = (HttpURLConnection) urlc.openConnection();

					// Every method other than GET is sent as POST, which matches how parameters
					// were split above.
					if(!this.parameterTranferMethod.toUpperCase().equals("GET")){
						httpUrlConn.setRequestMethod("POST");
					} else {
						httpUrlConn.setRequestMethod("GET");
					}
					// The content type names UTF-8 because the body below is written through a
					// UTF-8 writer; the caller's user-agent header is passed on unchanged.
					httpUrlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					httpUrlConn.setRequestProperty("user-agent",this.reqres.getRequest().getHeader("user-agent"));
					// Output is enabled on every connection, but the output stream is only opened
					// in the body-writing step below.
					httpUrlConn.setDoOutput(true);

					// forward the caller's non-empty cookies
					if(this.reqres.getRequest().getCookies() != null) {
						// Rebuilds a Cookie header of "name=value; " pairs from the incoming
						// request and skips cookies with empty values. For example A=1 and B=""
						// give "A=1; ". The header is still set, as an empty string, when every
						// cookie is skipped.
						Iterator it = Arrays.asList(this.reqres.getRequest().getCookies()).iterator();
						Cookie cookie;
						StringBuffer cookieHash = new StringBuffer();
						while(it.hasNext()) {  
							cookie = (Cookie) it.next();
							if(!cookie.getValue().equals("")) { 
								cookieHash.append(cookie.getName());
								cookieHash.append("=");
								cookieHash.append(cookie.getValue());
								cookieHash.append("; ");
							}
						}
						httpUrlConn.setRequestProperty("Cookie",cookieHash.toString());
					} // end if

					// In the POST branch parameters always contains reportMode=HTML, so a body is
					// always written there. Closing the writer completes the body before
					// getResponseCode sends the request and reads the reply.
					if(!this.parameterTranferMethod.toUpperCase().equals("GET") && !parameters.equals("")){
						PrintWriter pw = new PrintWriter(new OutputStreamWriter(httpUrlConn.getOutputStream(),"utf-8"));
						pw.write(parameters);
						pw.flush();
						pw.close();
					} // end if

					// Any status other than 200 aborts the whole merge, and because output is only
					// printed after the loop, a failure on any document leaves the page unwritten.
					int responseCode = httpUrlConn.getResponseCode();
					if (responseCode !=HttpURLConnection.HTTP_OK) {
						String err = "#1030 jsp call failed....code="+responseCode;
						this.errorLogging(err);
						throw new Exception("#1030 jsp call failed....");
					} // end if
				}
				catch(Exception e){
					// All failures in the block, including the #1030 ones, are logged and rethrown
					// as a new Exception whose message is "#1040 " plus the original's toString;
					// the original is not attached as a cause.
					String err = "#1040 "+e;
					this.errorLogging(err);
					throw new Exception("#1040 "+e);
				}

				// The whole body is buffered and decoded as UTF-8 whatever charset the response
				// declares, then parsed by jsoup into a mutable DOM.
				byte[] content1 = readStreamAll(httpUrlConn.getInputStream());								
				tempData = new String(content1,"utf-8");
				Document html = Jsoup.parse(tempData); 

				// inline the parsed style rules into the matching elements
				this.cssContainer= new ArrayList<CssStyle>();							
				// The html() of the selection joins the contents of every style element in the
				// document, so all of its style blocks are parsed as one stylesheet.
				cssParsing(html.select("style").html());

				// Each rule's render() text is appended after any inline style the matching
				// element already has, in container order, so an element matched by several
				// selectors receives their declarations one after another.
				for(int i = 0; i < cssContainer.size(); i++){
					CssStyle style = cssContainer.get(i);
					String data =  style.render();
					Elements it = html.select(style.selector);
					for (Iterator e = it.iterator(); e.hasNext();) {
						Element element = (Element)e.next();
						element.attr("style", element.attr("style")+data);
					}
				}
				// Class attributes are stripped from every element that any collected selector
				// matches. This needs its own pass after inlining, because class selectors stop
				// matching once the classes are gone.
				for(int i = 0; i < cssContainer.size(); i++){
					html.select(cssContainer.get(i).selector).removeAttr("class");
				}

				// Each document must contain an element with id subreport whose direct children
				// are the pages, carrying integer pageWidth and pageHeight attributes. If that
				// element is missing, jsoup returns null and the merge fails with a
				// NullPointerException; a non-numeric size fails in parseInt.
				Elements pages = html.getElementById("subreport").children();
				// Set only while still zero, so the first document's size wins; a document that
				// reports 0 lets the next one set the value.
				if(this.pageWidth == 0)
					this.pageWidth = Integer.parseInt(html.getElementById("subreport").attr("pageWidth"));
				if(this.pageHeight == 0)
					this.pageHeight = Integer.parseInt(html.getElementById("subreport").attr("pageHeight"));

				// Each page receives id p<n>, and totalPage follows the last n. For example,
				// documents with 2 and 3 pages give p1 to p5 and totalPage 5.
				for (Iterator p = pages.iterator(); p.hasNext();) {
					Element page = (Element)p.next();
					totalPage =pageNumber;
					String pageId = String.format("p%d", pageNumber++);
					page.attr("id", pageId); 

					// Canvas ids are prefixed with their page id, so identical canvas ids from
					// different pages or documents stay distinct: "c1" on page p4 becomes "p4_c1".
					Elements canvas = page.getElementsByTag("canvas");
					for (Iterator c = canvas.iterator(); c.hasNext();) {
						// make new ID for canvas script function
						Element canvasEle = (Element)c.next();
						String canvasId = canvasEle.attr("id");
						String canvasID_assign = pageId+"_"+canvasId;
						canvasEle.attr("id", canvasID_assign);

						// Inside each canvas's scripts, every literal occurrence of the old id is
						// rewritten to the new one. Double quotes and CRLF pairs are then swapped
						// for marker strings before text() replaces the content, and the markers
						// are turned back when the pages are appended.
						Elements scripts = canvasEle.getElementsByTag("script");
						for(Iterator s = scripts.iterator(); s.hasNext();) {
							Element scriptSub = (Element)s.next();
							scriptSub.text(scriptSub.data().replace(canvasId, canvasID_assign).replace("\"","!##!@@!").replace("\r\n","!@@!##!"));
						} // end for
					} // end for
				} // end for

				// Serializes each page's outer HTML and restores the quote and CRLF markers. Any
				// identical marker text elsewhere in the report content is converted as well.
				contentsBody.append(pages.toString().replace("!##!@@!","\"").replace("!@@!##!","\r\n"));				
			} // end for


			// Header and body are printed only here, after every document has been fetched and
			// transformed, so a failure earlier produces no partial page.
			this.out.print(this.makeHeader());
			this.out.print(this.makeBody(contentsBody));

		}
		catch(Throwable e){
			// Written as a throw so the compiler sees the branch end; sneakyThrow itself never
			// returns and rethrows the original object.
			throw sneakyThrow(e);
		}
	}
	/**
	 * Builds the doctype and head for the viewer page: script tags under the install path, a VML
	 * style block for MSIE browsers, and stylesheets chosen by simplemode, browser and language.
	 * The language defaults to "ko" when the parameter is absent. Browser names are compared
	 * case-sensitively here, unlike in makeBody.
	 */
	private String makeHeader(){

		StringBuffer topTag = new StringBuffer();

		String lang = reqres.getParameter("AIReportLangScCd");

		if(lang == null) lang = "ko";

		topTag.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
		// Any browser string containing "MSIE" gets the VML namespace on the html element,
		// matching the VML style block added further down under the same test.
		if( reqres.getBrowser().indexOf("MSIE") != -1)   topTag.append("<html xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		else topTag.append("<html><head>\r\n");
		topTag.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\r\n");
		topTag.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n");
		topTag.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\r\n");

		// JQuery
		topTag.append("<script type=\"text/javascript\" src=\"");
		topTag.append(AIScriptManager.aiURL.getInstallPath());
		topTag.append("common/js/");

		// Only the exact values MSIE6, MSIE7 and MSIE8 get the alternative jQuery file; all other
		// browsers get the first file.
		if(!reqres.getBrowser().equals("MSIE6") && !reqres.getBrowser().equals("MSIE7") && !reqres.getBrowser().equals("MSIE8")){
			topTag.append("jquery-1.9.1.min.js\"></script>\r\n");
		} 
		else    topTag.append("jquery.min.js\"></script>\r\n");

		// JQuery Control
		topTag.append("<script type=\"text/javascript\" src=\"");
		topTag.append(AIScriptManager.aiURL.getInstallPath());
		topTag.append("common/js/");
		topTag.append("jquery-ui.min.js\"></script>\r\n");

		// JQuery Menu
		topTag.append("<script type=\"text/javascript\" src=\"");
		topTag.append(AIScriptManager.aiURL.getInstallPath());
		topTag.append("common/js/");
		topTag.append("jquery.contextMenu.js\"></script>\r\n");

		topTag.append("<script type=\"text/javascript\" src=\"");
		topTag.append(AIScriptManager.aiURL.getInstallPath());
		topTag.append("common/js/");
		topTag.append("syronex-colorpicker.js\"></script>\r\n");

		topTag.append("<script  type=\"text/javascript\" src=\"");
		topTag.append(AIScriptManager.aiURL.getInstallPath());
		topTag.append("common/js/");
		topTag.append("mousewheel.js\"></script>\r\n");

		topTag.append("<script  type=\"text/javascript\" src=\"");
		topTag.append(AIScriptManager.aiURL.getInstallPath());
		topTag.append("common/js/");
		topTag.append("AIDrawing.js\"></script>\r\n");

		topTag.append("<script  type=\"text/javascript\" src=\"");
		topTag.append(AIScriptManager.aiURL.getInstallPath());
		topTag.append("common/js/");
		topTag.append("jquery.cookie.js\"></script>\r\n");

		// These behavior rules sit inside an IE conditional comment and apply to the v: elements
		// the namespace above declares.
		if(  reqres.getBrowser().indexOf("MSIE") != -1){
			topTag.append("<!--[if IE]>\r\n");
			topTag.append("<style>\r\n");
			topTag.append("v\\:roundrect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			topTag.append("v\\:textbox {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			topTag.append("v\\:rect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			topTag.append("v\\:line {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			topTag.append("v\\:oval {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			topTag.append("</style>\r\n"); 
			topTag.append("<![endif]-->\r\n");
		}

		// Stylesheet choice, when not in simple mode: MSIE6 and MSIE7 get the ie6 sheet, MSIE8
		// gets the ie8 sheet, any browser containing Android gets a sheet chosen by showMenubar,
		// and the rest are chosen by language ("ko", "ar_SA", or the en sheet). For example Chrome
		// with "fr" gets AIStyle_en.css.
		if(!(reqres.getParam("simplemode").equals("true"))) {

			topTag.append("<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"");
			topTag.append(AIScriptManager.aiURL.getInstallPath());
			topTag.append("common/css/");

			if(!reqres.getBrowser().equals("MSIE6") && !reqres.getBrowser().equals("MSIE7")) {
				if(reqres.getBrowser().equals("MSIE8")){
					topTag.append("AIStyle_ie8.css\" />\r\n");
				}
				else if(reqres.getBrowser().indexOf("Android") != -1) {

					if(reqres.getParam("showMenubar").equals("true"))
						topTag.append("AIStyle_kitkat.css\" />\r\n");
					else
						topTag.append("AIStyle_kitkat_noMenu.css\" />\r\n");
				}
				else {
					if(lang.equals("ko"))
						topTag.append("AIStyle.css\" />\r\n");
					else if(lang.equals("ar_SA")){
						topTag.append("AIStyle_arab.css\" />\r\n");
					}
					else{
						topTag.append("AIStyle_en.css\" />\r\n");
					}
				}
			}
			else{  
				topTag.append("AIStyle_ie6.css\" />\r\n");
			}
		}
		else {

			// Simple mode replaces all browser and language variants with a single stylesheet.
			topTag.append("<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"");
			topTag.append(AIScriptManager.aiURL.getInstallPath());
			topTag.append("common/css/");
			topTag.append("AIStyleSimpleMode.css\" />\r\n");
		}
		// These two stylesheets are added in every mode, after the main sheet.
		topTag.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		topTag.append(AIScriptManager.aiURL.getInstallPath());
		topTag.append("common/css/");
		topTag.append("syronex-colorpicker.css\" />\r\n");

		topTag.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		topTag.append(AIScriptManager.aiURL.getInstallPath());
		topTag.append("common/css/");
		topTag.append("jquery-ui.css\" />\r\n");

		topTag.append("</head>\r\n");
		return topTag.toString();
	}
	/**
	 * Emits the body opening, one of the two menu variants, the merged pages inside report and
	 * subreport divs, and makeTail's scripts and closing tags.
	 */
	private String makeBody(StringBuffer reportData) throws UnsupportedEncodingException {

		StringBuffer bodyTag = new StringBuffer();

		bodyTag.append("<body style=\"font-size:10px;\">\n");

		String menu = reqres.getParameterB("menu");
		// A missing converterServerIp becomes empty, which selects web mode below; any non-empty
		// value selects the table-based menu for every browser.
		String converterServerIp = AIScriptManager.aiProps.getProperties("converterServerIp");

		if(converterServerIp == null) 
			converterServerIp = "";

		// The browser name is upper-cased here, so these tests ignore case; for example "Android"
		// and "android" both match ANDROID.
		String browser = reqres.getBrowser().toUpperCase(); 
		if (converterServerIp.equals("") ) { //Web Mode		

			// In web mode, MSIE6 to MSIE8 and Android get the Boolean-argument menu only when the
			// WYSIWYG property exists and the browser is neither Android nor MSIE8, which leaves
			// MSIE6 and MSIE7. Other browsers get it unless the menu parameter is "old"; for
			// example Chrome with an empty menu value gets writeMenu(true).
			if(browser.equals("MSIE6") || browser.equals("MSIE7") || browser.equals("MSIE8") || browser.indexOf("ANDROID")!= -1) {
				if( AIScriptManager.aiProps.getProperties("WYSIWYG") != null && browser.indexOf("ANDROID")== -1  && !browser.equals("MSIE8") )
					bodyTag.append(this.writeMenu(true));
				else 
					bodyTag.append(this.writeMenu());
			}
			else{
				if(menu.equals("old"))
					bodyTag.append(this.writeMenu());
				else
					bodyTag.append(this.writeMenu(true));
			}
		} else { //Client Mode			 
			bodyTag.append(this.writeMenu());
		}

		// The page divs p1 to pN built in runMerge become the direct children of this subreport
		// div.
		bodyTag.append("<div id=\"report\" name=\"report\" >\n");
		bodyTag.append("<div id=\"subreport\">\n"); 
		bodyTag.append(reportData.toString());
		bodyTag.append("</div>\n");
		bodyTag.append("</div>\n");

		// makeTail also closes the root div opened by the menu, so the menu, report and tail must
		// be appended in this order.
		bodyTag.append(this.makeTail());

		return bodyTag.toString();
	} 

	/**
	 * Builds the table-based toolbar. It always emits the two loading overlays and opens a hidden
	 * root div that makeTail closes and reveals. The toolbar itself appears only when showMenubar
	 * is "true", and each button needs its own show parameter equal to "true". Button images
	 * depend on the language, and the onclick names match functions defined in makeTail or in the
	 * scripts it loads.
	 */
	private String writeMenu() {

		StringBuffer  menu = new StringBuffer();
		// Unlike the Boolean variant, this one does not consult the request attribute before
		// defaulting to "ko".
		String lang = reqres.getParameter("AIReportLangScCd");

		if(lang == null)
			lang = "ko";

		// Loading Image
		menu.append("<div id=\"loading\" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
		menu.append("<img src=\"");
		menu.append(AIScriptManager.aiURL.getInstallPath());
		menu.append("/common/images/");

		if(lang.equals("ko"))
			menu.append("loadingbar2.gif\" />\r\n");
		else
			menu.append("loadingbar2_EN.gif\" />\r\n");

		menu.append("</div>\r\n");

		// Only MSIE6 gets absolute positioning for the second overlay; every other browser gets
		// fixed positioning.
		if(reqres.getBrowser().equals("MSIE6") )
			menu.append("<div id=\"loading3\" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n");
		else
			menu.append("<div id=\"loading3\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n");

		menu.append("<img src=\"");
		menu.append(AIScriptManager.aiURL.getInstallPath());
		menu.append("/common/images/");

		if(lang.equals("ko"))
			menu.append("loadingbar3.gif\" />\r\n");
		else
			menu.append("loadingbar3_EN.gif\" />\r\n");

		menu.append("</div>\r\n");

		// Root stays hidden until the script at the end of makeTail clears its display and hides
		// the first loading overlay.
		menu.append("<div id=\"root\" style=\"display:none;\">\r\n");

		// Every toolbar element below depends on this flag; without it only the overlays and the
		// open root div are emitted.
		if(reqres.getParam("showMenubar").equals("true")){

			menu.append("<div id=\"oldmenu\" >\r\n");
			menu.append("<table border=\"0\" align=\"center\" width=\"300px\" cellpadding=\"3\">\r\n");
			menu.append("<tr height=\"7px\">\r\n");	
			menu.append("<td>\r\n");
			menu.append("</td>\r\n");
			menu.append("</tr>\r\n");
			menu.append("<tr>\r\n");

			if(reqres.getParam("showScrollTop").equals("true")) {
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");
				menu.append("d_01.bmp\" id=\"goToTop\" onclick=\"goScroll(startPage);\" />\r\n");
				menu.append("</td>\r\n");

			}

			if(reqres.getParam("showScrollPrev").equals("true")){
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");
				menu.append("d_02.bmp\" id=\"goToPrev\" onclick=\"goPrev();\" value=\"Prev\" />\r\n");
				menu.append("</td>\r\n");
			}

			if(reqres.getParam("showScrollPage").equals("true")){

				menu.append("<td>\r\n");
				menu.append("<select id=\"page\" onchange=\"goToMove();\">\r\n");
				menu.append("</select>\r\n");
				menu.append("</td>\r\n");
			}

			if(reqres.getParam("showScrollNext").equals("true")){
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");
				menu.append("d_03.bmp\" id=\"goToNext\" onclick=\"goNext();\" value=\"Next\" />\r\n");
				menu.append("</td>\r\n");
			}

			if(reqres.getParam("showScrollBottom").equals("true")){
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");
				menu.append("d_04.bmp\" id=\"goToBottom\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n");
				menu.append("</td>\r\n");
			}

			// Zoom buttons and the zoom select are left out for MSIE6, MSIE7 and MSIE8 in this
			// menu.
			if( !(reqres.getBrowser().equals("MSIE6")) && !(reqres.getBrowser().equals("MSIE7"))&&!(reqres.getBrowser().equals("MSIE8"))){
				if(reqres.getParam("showZoomOut").equals("true")){
					menu.append("<td>\r\n");
					menu.append("<input type=\"image\" src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");

					if(lang.equals("ko"))
						menu.append("d_05.bmp\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"\ucd95\uc18c\" />\r\n");
					else  if(lang.equals("ar_SA"))
						menu.append("d_05_ARAB.bmp\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"\ucd95\uc18c\" />\r\n");
					else
						menu.append("d_05_EN.bmp\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"\ucd95\uc18c\" />\r\n");

					menu.append("</td>\r\n");
				}

				// The options run from 50% to 150% in steps of 10, the same set of values makeTail
				// accepts for zoom_rate.
				if(reqres.getParam("showZoomPers").equals("true")){

					menu.append("<td>\r\n");
					menu.append("<select id=\"size\" onchange=\"ZoomInOut();\">\r\n");
					menu.append("<option>50%</option>\r\n");
					menu.append("<option>60%</option>\r\n");
					menu.append("<option>70%</option>\r\n");
					menu.append("<option>80%</option>\r\n");
					menu.append("<option>90%</option>\r\n");
					menu.append("<option>100%</option>\r\n");
					menu.append("<option>110%</option>\r\n");
					menu.append("<option>120%</option>\r\n");
					menu.append("<option>130%</option>\r\n");
					menu.append("<option>140%</option>\r\n");
					menu.append("<option>150%</option>\r\n");
					menu.append("</select>\r\n");
					menu.append("</td>\r\n");
				}

				if(reqres.getParam("showZoomIn").equals("true")){
					menu.append("<td>\r\n");
					menu.append("<input type=\"image\" src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");
					if(lang.equals("ko"))
						menu.append("d_06.bmp\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"\ud655\ub300\" />\r\n");
					else if(lang.equals("ar_SA"))
						menu.append("d_06_ARAB.bmp\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"\ud655\ub300\" />\r\n");
					else
						menu.append("d_06_EN.bmp\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"\ud655\ub300\" />\r\n");
					menu.append("</td>\r\n");
				}
			}

			if(reqres.getParam("showPrint").equals("true")){
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("d_07.bmp\" id=\"print\" onclick=\"PDFPrint();\" value=\"\uc778\uc1c4\" />\r\n");
				else if(lang.equals("ar_SA"))
					menu.append("d_07_ARAB.bmp\" id=\"print\" onclick=\"PDFPrint();\" value=\"\uc778\uc1c4\" />\r\n");
				else
					menu.append("d_07_EN.bmp\" id=\"print\" onclick=\"PDFPrint();\" value=\"\uc778\uc1c4\" />\r\n");

				menu.append("</td>\r\n");
			}

			if(reqres.getParam("showPdf").equals("true")){
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("d_08.bmp\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf\ubcc0\ud658\" />\r\n");
				else if(lang.equals("ar_SA"))
					menu.append("d_08_ARAB.bmp\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf\ubcc0\ud658\" />\r\n");
				else
					menu.append("d_08_EN.bmp\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf\ubcc0\ud658\" />\r\n");

				menu.append("</td>\r\n");
			}

			// Read again here with a null-to-empty default; the three server-side conversion
			// buttons below appear only when it is non-empty.
			String converterServerIp = AIScriptManager.aiProps.getProperties("converterServerIp");
			if(converterServerIp == null) converterServerIp = "";

			if(reqres.getParam("showExcel").equals("true")){
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("d_09.bmp\" id=\"excelConvert\" onclick=\"EXCELConvert();\" value=\"excel\ubcc0\ud658\" />\r\n");
				else if(lang.equals("ar_SA"))
					menu.append("d_09_ARAB.bmp\" id=\"excelConvert\" onclick=\"EXCELConvert();\" value=\"excel\ubcc0\ud658\" />\r\n");
				else
					menu.append("d_09_EN.bmp\" id=\"excelConvert\" onclick=\"EXCELConvert();\" value=\"excel\ubcc0\ud658\" />\r\n");
				menu.append("</td>\r\n");
			}

			if(reqres.getParam("showHwp").equals("true")){
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("d_12.png\" id=\"hwpConvert\" onclick=\"HwpConvert();\" value=\"hwp\ubcc0\ud658\" />\r\n");
				else
					menu.append("d_12_EN.png\" id=\"hwpConvert\" onclick=\"HwpConvert();\" value=\"hwp\ubcc0\ud658\" />\r\n");

				menu.append("</td>\r\n");
			}

			// Both conditions must hold; the onclick targets are functions that makeTail always
			// defines.
			if(reqres.getParam("showJungUm").equals("true") && !converterServerIp.equals("")){
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("d_13.png\" id=\"jungUmConvert\" onclick=\"serverJungumConvert();\" value=\"jungUm\ubcc0\ud658\" />\r\n");
				else
					menu.append("d_13_EN.png\" id=\"jungUmConvert\" onclick=\"serverJungumConvert();\" value=\"jungUm\ubcc0\ud658\" />\r\n");

				menu.append("</td>\r\n");
			}

			if(reqres.getParam("showMsWord").equals("true") && !converterServerIp.equals("")){
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("d_14.png\" id=\"msWordConvert\" onclick=\"serverWordConvert();\" value=\"msWord\ubcc0\ud658\" />\r\n");
				else
					menu.append("d_14_EN.png\" id=\"msWordConvert\" onclick=\"serverWordConvert();\" value=\"msWord\ubcc0\ud658\" />\r\n");

				menu.append("</td>\r\n"); 
			}

			if(reqres.getParam("showPowerPoint").equals("true") && !converterServerIp.equals("")){
				menu.append("<td>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("d_15.png\" id=\"powerPointConvert\" onclick=\"serverPowerPointConvert();\" value=\"powerPoint\ubcc0\ud658\" />\r\n");
				else
					menu.append("d_15_EN.png\" id=\"powerPointConvert\" onclick=\"serverPowerPointConvert();\" value=\"powerPoint\ubcc0\ud658\" />\r\n");

				menu.append("</td>\r\n"); 
			}

			menu.append("</tr>\r\n");
			menu.append("</table>\r\n");
			menu.append("</div>\r\n");

		} // end if
		return menu.toString();

	}

	/**
	 * Builds the list-based menu bar. Disabled features show greyed images (file names ending in
	 * "_") without handlers instead of being left out, which keeps the bar's layout fixed. The
	 * language comes from the parameter, then the request attribute, then "ko". The root div
	 * opened here is closed by makeTail.
	 */
	private String writeMenu(Boolean video) {

		StringBuffer  menu = new StringBuffer();
		String lang = reqres.getParameter("AIReportLangScCd");

		// The attribute is checked only when the parameter is absent, and "ko" is the last
		// fallback.
		if(lang == null)
			lang = (String)reqres.getRequest().getAttribute("AIReportLangScCd");

		if(lang == null)
			lang = "ko";

		// Loading Image
		menu.append("<div id=\"loading\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
		menu.append("<img src=\"");
		menu.append(AIScriptManager.aiURL.getInstallPath());
		menu.append("/common/images/");

		if(lang.equals("ko"))
			menu.append("loadingbar2.gif\" />\r\n");
		else
			menu.append("loadingbar2_EN.gif\" />\r\n");

		menu.append("</div>\r\n");

		menu.append("<div id=\"loading3\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none\">\r\n");
		menu.append("<img src=\"");
		menu.append(AIScriptManager.aiURL.getInstallPath());
		menu.append("/common/images/");
		if(lang.equals("ko"))
			menu.append("loadingbar3.gif\" />\r\n");
		else
			menu.append("loadingbar3_EN.gif\" />\r\n");

		menu.append("</div>\r\n");
		menu.append("<div id=\"root\" style=\"display:none;\">\r\n");

		// With the menu bar off, only the overlays and the open root div are returned, the same as
		// in the other variant.
		if(reqres.getParam("showMenubar").equals("true")){

			menu.append("<div id=\"menu\" >\r\n");
			menu.append("<div class=\"wrap\" >\r\n");
			menu.append("<ul class=\"menu_1\" >\r\n");

			if(reqres.getParam("showScrollTop").equals("true")) {
				menu.append("<li>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/KO/");
				menu.append("first.png\" id=\"goToTop\" class=\"first\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goScroll(startPage);\" />\r\n");
				menu.append("</li>\r\n");
			}
			else{
				menu.append("<li>\r\n");
				menu.append("<img src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/KO/");
				menu.append("first_.png\" id=\"goToTop\" class=\"first\" width=\"16\" height=\"23\" border=\"0\" />\r\n");
				menu.append("</li>\r\n");
			}

			if(reqres.getParam("showScrollPrev").equals("true")){
				menu.append("<li>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/KO/");
				menu.append("pre.png\" id=\"goToPrev\" class=\"pre\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goPrev();\" value=\"Prev\" />\r\n");
				menu.append("</li>\r\n");
			}
			else{
				menu.append("<li>\r\n");
				menu.append("<img src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/KO/");
				menu.append("pre_.png\" id=\"goToPrev\" class=\"pre\" width=\"16\" height=\"23\" border=\"0\" value=\"Prev\" />\r\n");
				menu.append("</li>\r\n");
			}

			if(reqres.getParam("showScrollPage").equals("true")){

				// Only the exact names Chrome and Safari get the 16px top offset for the page
				// select.
				if(reqres.getBrowser().equals("Chrome") || reqres.getBrowser().equals("Safari"))
					menu.append("<li class=\"page\" style=\"top:16px;\">\r\n");
				else
					menu.append("<li class=\"page\" >\r\n");

				menu.append("<select id=\"page\" onchange=\"goToMove();\">\r\n");
				menu.append("</select>\r\n");
				menu.append("</li>\r\n");
			}
			else{

				menu.append("<li class=\"page\">\r\n");
				menu.append("<img src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("KO/page_.png\" id=\"page\" width=\"85\" height=\"23\" border=\"0\" />\r\n");
				else
					menu.append("EN/page_.png\" id=\"page\" width=\"90\" height=\"23\" border=\"0\" />\r\n");

				menu.append("</li>\r\n");
			}

			if(reqres.getParam("showScrollNext").equals("true")){
				menu.append("<li>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/KO/");
				menu.append("next.png\" id=\"goToNext\" class=\"next\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goNext();\" value=\"Next\" />\r\n");
				menu.append("</li>\r\n");
			}
			else{
				menu.append("<li>\r\n");
				menu.append("<img src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/KO/");
				menu.append("next_.png\" id=\"goToNext\" class=\"next\" width=\"16\" height=\"23\" border=\"0\" value=\"Next\" />\r\n");
				menu.append("</li>\r\n");
			}

			if(reqres.getParam("showScrollBottom").equals("true")){
				menu.append("<li>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/KO/");
				menu.append("last.png\" id=\"goToBottom\" class=\"last\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n");
				menu.append("</li>\r\n");
			}
			else{
				menu.append("<li>\r\n");
				menu.append("<img src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/KO/");
				menu.append("last_.png\" id=\"goToBottom\" class=\"last\" width=\"16\" height=\"23\" border=\"0\" value=\"Bottom\" />\r\n");
				menu.append("</li>\r\n");
			}

			menu.append("</ul>\r\n");

			// Zoom controls appear for browsers other than MSIE6 to MSIE8. The branch below also
			// gives them to MSIE6 and MSIE7 when the WYSIWYG property exists, while MSIE8 never
			// gets them.
			if( !(reqres.getBrowser().equals("MSIE6"))&& !(reqres.getBrowser().equals("MSIE7"))&& !(reqres.getBrowser().equals("MSIE8"))){
				menu.append("<ul class=\"menu_2\" >\r\n");

				if(reqres.getParam("showZoomOut").equals("true")){
					menu.append("<li>\r\n");
					menu.append("<input type=\"image\" src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");

					if(lang.equals("ko"))
						menu.append("KO/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"\ucd95\uc18c\" />\r\n");
					else if(lang.equals("ar_SA"))
						menu.append("ARAB/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"\ucd95\uc18c\" />\r\n");
					else
						menu.append("EN/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"\ucd95\uc18c\" />\r\n");
					menu.append("</li>\r\n");
				}
				else{
					menu.append("<li>\r\n");
					menu.append("<img src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");

					if(lang.equals("ko"))
						menu.append("KO/zoomout_.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" value=\"\ucd95\uc18c\" />\r\n");
					else if(lang.equals("ar_SA"))
						menu.append("ARAB/zoomout_.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" value=\"\ucd95\uc18c\" />\r\n");
					else
						menu.append("EN/zoomout_.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" value=\"\ucd95\uc18c\" />\r\n");

					menu.append("</li>\r\n");
				}

				if(reqres.getParam("showZoomPers").equals("true")){

					if(reqres.getBrowser().equals("Chrome") || reqres.getBrowser().equals("Safari"))
						menu.append("<li class=\"view\" style=\"top:16px;\">\r\n");
					else
						menu.append("<li class=\"view\" >\r\n");

					menu.append("<select id=\"size\" onchange=\"ZoomInOut();\">\r\n");
					menu.append("<option>50%</option>\r\n");
					menu.append("<option>60%</option>\r\n");
					menu.append("<option>70%</option>\r\n");
					menu.append("<option>80%</option>\r\n");
					menu.append("<option>90%</option>\r\n");
					menu.append("<option>100%</option>\r\n");
					menu.append("<option>110%</option>\r\n");
					menu.append("<option>120%</option>\r\n");
					menu.append("<option>130%</option>\r\n");
					menu.append("<option>140%</option>\r\n");
					menu.append("<option>150%</option>\r\n");
					menu.append("</select>\r\n");
					menu.append("</li>\r\n");
				}
				else {
					menu.append("<li class=\"view\">\r\n");
					menu.append("<img src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");
					menu.append("KO/view_.png\" id=\"size\" width=\"60\" height=\"23\" border=\"0\" />\r\n");
					menu.append("</li>\r\n");
				}

				if(reqres.getParam("showZoomIn").equals("true")){

					menu.append("<li>\r\n");
					menu.append("<input type=\"image\" src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");

					if(lang.equals("ko"))
						menu.append("KO/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"\ud655\ub300\" />\r\n");
					else if(lang.equals("ar_SA"))
						menu.append("ARAB/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"\ud655\ub300\" />\r\n");
					else
						menu.append("EN/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"\ud655\ub300\" />\r\n");
					menu.append("</li>\r\n");
				}
				else {

					menu.append("<li>\r\n");
					menu.append("<img src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");

					if(lang.equals("ko"))
						menu.append("KO/zoomin_.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" value=\"\ud655\ub300\" />\r\n");
					else if(lang.equals("ar_SA"))
						menu.append("ARAB/zoomin_.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" value=\"\ud655\ub300\" />\r\n");
					else
						menu.append("EN/zoomin_.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" value=\"\ud655\ub300\" />\r\n");

					menu.append("</li>\r\n");
				}

				menu.append("</ul>\r\n");

			}
			else if ((reqres.getBrowser().equals("MSIE6") || reqres.getBrowser().equals("MSIE7")) && AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {

				menu.append("<ul class=\"menu_2\" >\r\n");

				if(reqres.getParam("showZoomOut").equals("true")){
					menu.append("<li>\r\n");
					menu.append("<input type=\"image\" src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");

					if(lang.equals("ko"))
						menu.append("KO/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"\ucd95\uc18c\" />\r\n");
					else if(lang.equals("ar_SA"))
						menu.append("ARAB/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"\ucd95\uc18c\" />\r\n");
					else
						menu.append("EN/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"\ucd95\uc18c\" />\r\n");
					menu.append("</li>\r\n");
				}
				else{
					menu.append("<li>\r\n");
					menu.append("<img src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");

					if(lang.equals("ko"))
						menu.append("KO/zoomout_.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" value=\"\ucd95\uc18c\" />\r\n");
					else if(lang.equals("ar_SA"))
						menu.append("ARAB/zoomout_.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" value=\"\ucd95\uc18c\" />\r\n");
					else
						menu.append("EN/zoomout_.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" value=\"\ucd95\uc18c\" />\r\n");

					menu.append("</li>\r\n");
				}

				if(reqres.getParam("showZoomPers").equals("true")){

					if(reqres.getBrowser().equals("Chrome") || reqres.getBrowser().equals("Safari"))
						menu.append("<li class=\"view\" style=\"top:16px;\">\r\n");
					else
						menu.append("<li class=\"view\" >\r\n");

					menu.append("<select id=\"size\" onchange=\"ZoomInOut();\">\r\n");
					menu.append("<option>50%</option>\r\n");
					menu.append("<option>60%</option>\r\n");
					menu.append("<option>70%</option>\r\n");
					menu.append("<option>80%</option>\r\n");
					menu.append("<option>90%</option>\r\n");
					menu.append("<option>100%</option>\r\n");
					menu.append("<option>110%</option>\r\n");
					menu.append("<option>120%</option>\r\n");
					menu.append("<option>130%</option>\r\n");
					menu.append("<option>140%</option>\r\n");
					menu.append("<option>150%</option>\r\n");
					menu.append("</select>\r\n");
					menu.append("</li>\r\n");
				}
				else{
					menu.append("<li class=\"view\">\r\n");
					menu.append("<img src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");
					menu.append("KO/view_.png\" id=\"size\" width=\"60\" height=\"23\" border=\"0\" />\r\n");
					menu.append("</li>\r\n");
				}

				if(reqres.getParam("showZoomIn").equals("true")){
					menu.append("<li>\r\n");
					menu.append("<input type=\"image\" src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");
					if(lang.equals("ko"))
						menu.append("KO/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"\ud655\ub300\" />\r\n");
					else if(lang.equals("ar_SA"))
						menu.append("ARAB/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"\ud655\ub300\" />\r\n");
					else
						menu.append("EN/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"\ud655\ub300\" />\r\n");
					menu.append("</li>\r\n");
				}
				else {
					menu.append("<li>\r\n");
					menu.append("<img src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");
					if(lang.equals("ko"))
						menu.append("KO/zoomin_.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" value=\"\ud655\ub300\" />\r\n");
					else if(lang.equals("ar_SA"))
						menu.append("ARAB/zoomin_.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" value=\"\ud655\ub300\" />\r\n");
					else
						menu.append("EN/zoomin_.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" value=\"\ud655\ub300\" />\r\n");
					menu.append("</li>\r\n");
				}
				menu.append("</ul>\r\n");


			}
			// Print, PDF, Excel and the HWP item share the third list; the server-side conversion
			// buttons of the table menu have no counterpart in this menu.
			menu.append("<ul class=\"menu_3\" >\r\n");

			if(reqres.getParam("showPrint").equals("true")){
				menu.append("<li>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("KO/print.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"\uc778\uc1c4\" />\r\n");
				else if(lang.equals("ar_SA"))
					menu.append("ARAB/print.png\" id=\"print\" class=\"print\" width=\"77\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"\uc778\uc1c4\" />\r\n");
				else
					menu.append("EN/print.png\" id=\"print\" class=\"print\" width=\"63\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"\uc778\uc1c4\" />\r\n");

				menu.append("</li>\r\n");
			}
			else{
				menu.append("<li>\r\n");
				menu.append("<img src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("KO/print_.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" value=\"\uc778\uc1c4\" />\r\n");
				else if(lang.equals("ar_SA"))
					menu.append("ARAB/print_.png\" id=\"print\" class=\"print\" width=\"77\" height=\"23\" border=\"0\" value=\"\uc778\uc1c4\" />\r\n");
				else
					menu.append("EN/print_.png\" id=\"print\" class=\"print\" width=\"63\" height=\"23\" border=\"0\" value=\"\uc778\uc1c4\" />\r\n");

				menu.append("</li>\r\n");

			}

			if(reqres.getParam("showPdf").equals("true")){
				menu.append("<li>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("KO/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf\ubcc0\ud658\" />\r\n");
				else if(lang.equals("ar_SA"))
					menu.append("ARAB/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"77\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf\ubcc0\ud658\" />\r\n");
				else
					menu.append("EN/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"60\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf\ubcc0\ud658\" />\r\n");

				menu.append("</li>\r\n");

			}
			else {
				menu.append("<li>\r\n");
				menu.append("<img src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");
				if(lang.equals("ko"))
					menu.append("KO/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" value=\"pdf\ubcc0\ud658\" />\r\n");
				else if(lang.equals("ar_SA"))
					menu.append("ARAB/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"77\" height=\"23\" border=\"0\" value=\"pdf\ubcc0\ud658\" />\r\n");
				else
					menu.append("EN/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"60\" height=\"23\" border=\"0\" value=\"pdf\ubcc0\ud658\" />\r\n");

				menu.append("</li>\r\n");
			}
			String converterServerIp = AIScriptManager.aiProps.getProperties("converterServerIp");

			if(reqres.getParam("showExcel").equals("true")){
				menu.append("<li>\r\n");
				menu.append("<input type=\"image\" src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");

				if(lang.equals("ko"))
					menu.append("KO/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" onclick=\"EXCELConvert();\" value=\"excel\ubcc0\ud658\" />\r\n");
				else if(lang.equals("ar_SA"))
					menu.append("ARAB/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"77\" height=\"23\" border=\"0\" onclick=\"EXCELConvert();\" value=\"excel\ubcc0\ud658\" />\r\n");
				else
					menu.append("EN/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"60\" height=\"23\" border=\"0\" onclick=\"EXCELConvert();\" value=\"excel\ubcc0\ud658\" />\r\n");
				menu.append("</li>\r\n");
			}
			else{
				menu.append("<li>\r\n");
				menu.append("<img src=\"");
				menu.append(AIScriptManager.aiURL.getInstallPath());
				menu.append("/common/images/");
				if(lang.equals("ko"))
					menu.append("KO/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" value=\"excel\ubcc0\ud658\" />\r\n");
				else if(lang.equals("ar_SA"))
					menu.append("ARAB/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"77\" height=\"23\" border=\"0\" value=\"excel\ubcc0\ud658\" />\r\n");
				else
					menu.append("EN/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"60\" height=\"23\" border=\"0\" value=\"excel\ubcc0\ud658\" />\r\n");

				menu.append("</li>\r\n");
			}

			// The HWP item is omitted for ar_SA; its image is chosen only for "ko" and "en".
			if(reqres.getParam("showHwp").equals("true")){
				if(!(lang.equals("ar_SA"))) {
					menu.append("<li>\r\n");
					menu.append("<input type=\"image\" src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");

					if(lang.equals("ko"))
						menu.append("KO/han.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"HwpConvert();\" value=\"hwp\ubcc0\ud658\" />\r\n");
					else if(lang.equals("en"))
						menu.append("EN/han.png\" id=\"hwpConvert\" class=\"han\" width=\"60\" height=\"23\" border=\"0\" onclick=\"HwpConvert();\" value=\"hwp\ubcc0\ud658\" />\r\n");
					menu.append("</li>\r\n");
				}

			}
			else{

				if(!(lang.equals("ar_SA"))){
					menu.append("<li>\r\n");
					menu.append("<img src=\"");
					menu.append(AIScriptManager.aiURL.getInstallPath());
					menu.append("/common/images/");
					if(lang.equals("ko"))
						menu.append("KO/han_.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" value=\"hwp\ubcc0\ud658\" />\r\n");
					else if(lang.equals("en"))
						menu.append("EN/han_.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" value=\"hwp\ubcc0\ud658\" />\r\n");
					menu.append("</li>\r\n");
				}

			}

			menu.append("</ul>\r\n");
			// The closing bar image is picked by language, with the EN image for anything other
			// than "ko" and "ar_SA".
			menu.append("<img class=\"menubar\" src=\"");
			menu.append(AIScriptManager.aiURL.getInstallPath());
			menu.append("/common/images/");

			if(lang.equals("ko"))
				menu.append("KO/bar.png\" height=\"57\" border=\"0\" alt=\"\uba54\ub274\ubc14\">\r\n");
			else if(lang.equals("ar_SA"))
				menu.append("ARAB/bar.png\" height=\"57\" border=\"0\" alt=\"\uba54\ub274\ubc14\">\r\n");
			else
				menu.append("EN/bar.png\" height=\"57\" border=\"0\" alt=\"\uba54\ub274\ubc14\">\r\n");


			menu.append("</div>\r\n");
			menu.append("</div>\r\n");
		}
		return menu.toString();
	}


	/**
	 * Writes the page footer. It emits a pdfdiv container, one script block of viewer settings,
	 * and conversion functions whose keys encrypt jspStr with chainReportParams. It adds an
	 * optional PDFPrint, closes the root div, loads the viewer scripts chosen by the menu bar,
	 * xdomain, simplemode and browser, and ends with a script that reveals the page. It depends on
	 * fields runMerge sets, so it only makes sense after the fetch loop.
	 */
	private String makeTail() throws UnsupportedEncodingException {

		StringBuffer tail = new StringBuffer();

		tail.append("<div id=\"pdfdiv\" align=\"center\" style=\"position:absolute;left:1pt;top:1pt;\" >");
		tail.append("</div>\r\n");

		String zoom_rate = reqres.getParam("zoom_rate");

		// Only 50 to 150 in steps of 10 pass; anything else, such as "75", becomes "100", so the
		// value emitted as a bare JavaScript number is always one of these.
		if(!(zoom_rate.equals("50") ||zoom_rate.equals("60")||zoom_rate.equals("70")||zoom_rate.equals("80")||zoom_rate.equals("90")||
				zoom_rate.equals("100")|| zoom_rate.equals("110")||zoom_rate.equals("120")||zoom_rate.equals("130")||
				zoom_rate.equals("140")||zoom_rate.equals("150")))
			zoom_rate = "100";

		// A missing signatureCallTag property becomes an empty string inside the single-quoted
		// variable.
		String signatureContext = AIScriptManager.aiProps.getProperties("signatureCallTag");
		if( signatureContext == null) signatureContext = "";

		String lang = reqres.getParameter("AIReportLangScCd");

		if(lang == null)
			lang = "ko";

		// keep the request value from breaking out of the script string
		String langScript = lang.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3C");

		tail.append("<script type=\"text/javascript\" >\r\n");

		tail.append("var langScCd \t\t= \"");
		tail.append(langScript);
		tail.append("\"; \r\n");

		tail.append("var zoomRate \t\t= ");
		tail.append(zoom_rate);
		tail.append(" / 100; \r\n");

		tail.append("var zoomFlag \t\t= '");
		tail.append("Merge");
		tail.append("'; \r\n");
		tail.append("var signatureContext \t\t= '");
		tail.append(signatureContext);
		tail.append("'; \r\n");
		tail.append("var signatureParams \t\t= 'cgi_url=' + ");
		tail.append("document.URL");
		tail.append("; \r\n");
		tail.append("var pdfConverterURL \t\t= \"null\";\r\n");
		tail.append("var startPage \t\t= 1;\r\n");
		// endPage is the total page count from runMerge, so client navigation covers every merged
		// page across all documents.
		tail.append("var endPage \t\t= ");
		tail.append(this.totalPage);
		tail.append("; \r\n");
		tail.append("var currentPage \t= 1;\r\n");
		tail.append("var textInsert  \t= 1;\r\n");
		tail.append("var imageInsert \t= 1;\r\n");
		tail.append("var pageWidth \t= ");
		tail.append(this.pageWidth);
		tail.append("; \r\n");

		// The "window" layout uses a 100% width with zero left margin. "paper" and any other value
		// use pageWidth in pixels.
		if(reqres.getParam("layout").equals("window")){	// Report Width
			tail.append("var report_leftMargin = 0;\r\n");
			tail.append("var report_width = '100';\r\n");
			tail.append("var report_widthUnit = '%';\r\n");
		} else if(reqres.getParam("layout").equals("paper")){
			tail.append("var report_width = ");
			tail.append(pageWidth);
			tail.append("; \r\n");
			tail.append("var report_widthUnit = 'px';\r\n");
		} else {
			tail.append("var report_width = ");
			tail.append(pageWidth);
			tail.append("; \r\n");
			tail.append("var report_widthUnit = 'px';\r\n");
		}

		// The bottom margin is 55 with the menu bar and 20 without it.
		if(reqres.getParam("showMenubar").equals("true")){
			tail.append("var bottomMargine \t= 55;\r\n");
		}
		else{
			tail.append("var bottomMargine \t= 20;\r\n");
		}

		if(!(reqres.getParam("simplemode").equals("true"))){
			tail.append("var simpleMode \t= false;\r\n");
		}

		else{
			tail.append("var simpleMode \t= true;\r\n");
		}

		if(!(reqres.getParam("showPrintDialog").equals("true"))){
			tail.append("var showPrintDialog \t= false;\r\n");
		}
		else{
			tail.append("var showPrintDialog \t= true;\r\n");
		}

		// The flag is true whenever the WYSIWYG property exists, whatever its value.
		if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
			tail.append("var lemonade \t= true;\r\n");
		else
			tail.append("var lemonade \t= false;\r\n");


		if(reqres.contextMenu)
			tail.append("var contextMenu \t= true;\r\n");
		else
			tail.append("var contextMenu \t= false;\r\n");

		tail.append("function PDFConvert(){\r\n");
		String javaScriptCall;

		// The key plaintext is jspStr, then "&chainReportParams=", then chainReportParams. For
		// example "r.jsp?a=1" with the default gives "r.jsp?a=1&chainReportParams=dummy:null". The
		// ciphertext is URL-encoded as UTF-8 before it goes into the JSON literal.
		String pdfKey = AICipherAES128.encrypt(jspStr+"&chainReportParams="+this.chainReportParams);

		javaScriptCall = AIScriptManager.aiProps.getProperties("chainConvertPdfCallTag");
		if(javaScriptCall == null) javaScriptCall = "";

		String pdfParams = String.format("{ \"reportMode\":\"PDF\", \"key\":\"%s\" }", URLEncoder.encode(pdfKey, "UTF-8"  ));		
		tail.append(String.format("var callParameter = %s   ;\r\n", pdfParams));
		// Each conversion function calls callRequestUrl with reqres.getURL2() plus the configured
		// call tag (empty if missing), the parameter object, and the same GET or POST chosen for
		// fetching.
		tail.append(String.format("callRequestUrl('%s', callParameter, '%s');", this.reqres.getURL2()+ javaScriptCall,this.parameterTranferMethod) );

		tail.append("\r\n}");

		// EXCEL
		tail.append("function EXCELConvert(){\r\n");

		javaScriptCall = AIScriptManager.aiProps.getProperties("chainConvertExcelCallTag");
		if(javaScriptCall == null) javaScriptCall = "";

		String excelParams = String.format("{ \"reportMode\":\"EXCEL\", \"key\":\"%s\" }", URLEncoder.encode(pdfKey, "UTF-8"  ));		
		tail.append(String.format("var callParameter = %s   ;\r\n", excelParams));
		tail.append(String.format("callRequestUrl('%s', callParameter, '%s');", this.reqres.getURL2()+ javaScriptCall,this.parameterTranferMethod) );

		tail.append("\r\n}");  	

		tail.append("function HwpConvert(){\r\n");

		javaScriptCall = AIScriptManager.aiProps.getProperties("chainConvertAR5Tag");
		if(javaScriptCall == null) javaScriptCall = "";

		// HwpConvert reuses pdfKey and the chainConvertAR5Tag property, adding convertMode
		// LOCALHWP.
		String hwpParams = String.format("{ \"reportMode\":\"HWP\", \"convertMode\":\"LOCALHWP\", \"key\":\"%s\" }", URLEncoder.encode(pdfKey, "UTF-8"  ));		
		tail.append(String.format("var callParameter = %s   ;\r\n", hwpParams));
		tail.append(String.format("callRequestUrl('%s', callParameter, '%s');", this.reqres.getURL2()+ javaScriptCall,this.parameterTranferMethod) );

		tail.append("\r\n}");  	

		tail.append("function serverExcelConvert(){\r\n");		

		// server convert
		String chainParam = AICipherAES128.encrypt(jspStr+"&chainReportParams="+this.chainReportParams);

		javaScriptCall = AIScriptManager.aiProps.getProperties("chainConvertCallTag");
		if(javaScriptCall == null) javaScriptCall = "";


		String excelServerParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"CHAINCONVERTEXCEL\", \"key\":\"%s\" }", URLEncoder.encode(chainParam, "UTF-8"  ));
		tail.append(String.format("var callParameter = %s   ;\r\n", excelServerParams));
		tail.append(String.format("callRequestUrl('%s', callParameter, '%s');", this.reqres.getURL2()+ javaScriptCall,this.parameterTranferMethod) );
		tail.append("\r\n}");  	

		// hwp chain convert
		tail.append("function serverHwpConvert(){\r\n");

		// hwp chain param
		chainParam = AICipherAES128.encrypt(jspStr+"&chainReportParams="+this.chainReportParams);

		javaScriptCall = AIScriptManager.aiProps.getProperties("chainConvertCallTag");
		if(javaScriptCall == null) javaScriptCall = "";

		String hwpServerParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"CHAINCONVERTHWP\", \"key\":\"%s\" }", URLEncoder.encode(chainParam, "UTF-8"  ));
		tail.append(String.format("var callParameter = %s   ;\r\n", hwpServerParams));
		tail.append(String.format("callRequestUrl('%s', callParameter, '%s');", this.reqres.getURL2()+ javaScriptCall,this.parameterTranferMethod) );


		tail.append("\r\n}");  	

		// jungum
		tail.append("function serverJungumConvert(){\r\n");

		// jungum chain param
		chainParam = AICipherAES128.encrypt(jspStr+"&chainReportParams="+this.chainReportParams);

		javaScriptCall = AIScriptManager.aiProps.getProperties("chainConvertCallTag");
		if(javaScriptCall == null) javaScriptCall = "";

		// convert mode 
		String jungumServerParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"CHAINCONVERTJUNGUM\", \"key\":\"%s\" }", URLEncoder.encode(chainParam, "UTF-8"  ));
		tail.append(String.format("var callParameter = %s   ;\r\n", jungumServerParams));
		tail.append(String.format("callRequestUrl('%s', callParameter, '%s');", this.reqres.getURL2()+ javaScriptCall,this.parameterTranferMethod) );

		tail.append("\r\n}"); 

		// word
		tail.append("function serverWordConvert(){\r\n");
		// word chain param
		chainParam = AICipherAES128.encrypt(jspStr+"&chainReportParams="+this.chainReportParams);
		javaScriptCall = AIScriptManager.aiProps.getProperties("chainConvertCallTag");
		if(javaScriptCall == null) javaScriptCall = "";

		// convert mode 
		String wordServerParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"CHAINCONVERTWORD\", \"key\":\"%s\" }", URLEncoder.encode(chainParam, "UTF-8"  ));
		tail.append(String.format("var callParameter = %s   ;\r\n", wordServerParams));
		tail.append(String.format("callRequestUrl('%s', callParameter, '%s');", this.reqres.getURL2()+ javaScriptCall,this.parameterTranferMethod) );
		tail.append("\r\n}"); 

		// powerPoint
		tail.append("function serverPowerPointConvert(){\r\n");
		// powerPoint chain param
		chainParam = AICipherAES128.encrypt(jspStr+"&chainReportParams="+this.chainReportParams);
		javaScriptCall = AIScriptManager.aiProps.getProperties("chainConvertCallTag");
		if(javaScriptCall == null) javaScriptCall = "";

		// convert mode 
		String powerPointServerParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"CHAINCONVERTPOWERPOINT\", \"key\":\"%s\" }", URLEncoder.encode(chainParam, "UTF-8"  ));
		tail.append(String.format("var callParameter = %s   ;\r\n", powerPointServerParams));
		tail.append(String.format("callRequestUrl('%s', callParameter, '%s');", this.reqres.getURL2()+ javaScriptCall,this.parameterTranferMethod) );
		tail.append("\r\n}"); 

		// The chainPringCallTag property, empty if missing, drives PDFPrint below.
		javaScriptCall = AIScriptManager.aiProps.getProperties("chainPringCallTag");
		if(javaScriptCall == null) javaScriptCall = "";

		// PDFPrint exists only when printmode is "pdf". It passes the call tag with nameTag
		// appended after '?' or '&' (for example "print.jsp" becomes "print.jsp?nameTag="), the
		// raw tag, the method, a query string carrying the last computed chain key, and the page
		// width and height.
		if(reqres.getParam("printmode").equals("pdf")) {
			tail.append("function PDFPrint(){\r\n");
			String calljs = javaScriptCall;

			String pdfServerParams = String.format("reportMode=PDF&key=%s&reportFlag=pdfserversave", URLEncoder.encode(chainParam, "UTF-8"  ));

			tail.append("ajaxPdfPrintNew");			   
			tail.append("(");
			tail.append("'");
			tail.append( javaScriptCall);
			if(javaScriptCall.indexOf("?")!= -1)	
				tail.append("&nameTag=");
			else tail.append("?nameTag=");
			tail.append("'");
			tail.append(",");
			tail.append("'");
			tail.append(calljs);
			tail.append("'");
			tail.append(",");
			tail.append("'");
			tail.append(this.parameterTranferMethod);
			tail.append("'");
			tail.append(",");
			tail.append("'");
			tail.append(pdfServerParams);
			tail.append("'");
			tail.append(",");
			tail.append(this.pageWidth);
			tail.append(",");
			tail.append(this.pageHeight);

			tail.append(");");
			tail.append("\r\n}");
		}

		tail.append("</script>");

		// Closes the root div opened by whichever writeMenu variant ran, which wraps the menu and
		// the report.
		tail.append("</div>\r\n");

		// With the menu bar explicitly "false", the frame or cross-domain script (chosen by
		// xdomain and browser) plus XDomain.js is loaded. Any other value loads the aireport
		// script for the browser unless simplemode is "true".
		if(reqres.getParam("showMenubar").equals("false")){

			tail.append("<script type=\"text/javascript\" src=\"");
			tail.append(AIScriptManager.aiURL.getInstallPath());
			tail.append("common/js/");

			if(reqres.getParam("xdomain").equals("true")) {
				if(!reqres.getBrowser().equals("MSIE6") && !reqres.getBrowser().equals("MSIE7") && !reqres.getBrowser().equals("MSIE8")) 
					tail.append("aireportXDomain_ie9.js\"></script>\r\n");
				else
					tail.append("aireportXDomain.js\"></script>\r\n");
			}
			else {
				if(!reqres.getBrowser().equals("MSIE6") && !reqres.getBrowser().equals("MSIE7")&& !reqres.getBrowser().equals("MSIE8"))
					tail.append("aireportFrame_ie9.js\"></script>\r\n");
				else 
					tail.append("aireportFrame.js\"></script>\r\n");
			}      		

			tail.append("<script type=\"text/javascript\" src=\"");
			tail.append(AIScriptManager.aiURL.getInstallPath());
			tail.append("common/js/");
			tail.append("XDomain.js\"></script>\r\n");      		
		}
		else{

			if(!(reqres.getParam("simplemode").equals("true"))) {
				tail.append("<script type=\"text/javascript\" src=\"");
				tail.append(AIScriptManager.aiURL.getInstallPath());
				tail.append("common/js/");

				if(!reqres.getBrowser().equals("MSIE6") && !reqres.getBrowser().equals("MSIE7") && !reqres.getBrowser().equals("MSIE8")) {
					tail.append("aireport_ie9.js\"></script>\r\n");
				}
				else if (!reqres.getBrowser().equals("MSIE6")&&!reqres.getBrowser().equals("MSIE7")){
					tail.append("aireport.js\"></script>\r\n");
				}
				else
					tail.append("aireport_ie6.js\"></script>\r\n");
			}
		}

		// Relies on the loading and root ids written by writeMenu: hides the first overlay and
		// reveals root once the preceding scripts have loaded.
		tail.append("<script language=\"javascript\">\r\n");
		tail.append("document.getElementById('loading').style.display = \"none\";\r\n");
		tail.append("document.getElementById('root').style.display = \"\";\r\n");
		tail.append("</script>\r\n");
		tail.append("</body>\r\n");
		tail.append("</html>\r\n");		
		return tail.toString();
	}

	/**
	 * Parses a stylesheet into cssContainer, with one CssStyle per trimmed selector. A
	 * comma-separated rule is split so each selector is stored separately. A selector already
	 * present gets the new declarations written into its property map, so later values replace
	 * earlier ones for the same property. New selectors get their rgb() spacing compacted. The
	 * list must already exist, as runMerge ensures.
	 */
	public void cssParsing(String content) throws IOException{

		// getBytes and InputStreamReader both use the platform default charset, so the text
		// survives the round trip into the parser's reader.
		ByteArrayInputStream byteStream = new ByteArrayInputStream(content.getBytes());
		InputSource source = new InputSource(new InputStreamReader(byteStream));

		CSSOMParser parser = new CSSOMParser();
		// No owner node or base href is given; the result holds only the rules from this text.
		CSSStyleSheet rules = parser.parseStyleSheet(source, null, null);
		CSSRuleList ruleList = rules.getCssRules();

		for(int i = 0 ; i < ruleList.getLength(); i++){

			CSSRule rule = ruleList.item(i); // go to one rule

			// Only style rules are processed; other rule kinds, such as media, import or font-face
			// rules, are skipped entirely.
			if(rule instanceof CSSStyleRule){// role consists of selector and style

				CSSStyleRule styleRule = (CSSStyleRule)rule;

				// ex : td, .title
				String selector = styleRule.getSelectorText();

				// For example "td, .title" gives "td" and " .title"; each is trimmed before it is
				// compared or stored.
				String[] selectorItem = selector.split(",");

				for(int selectorItemCount = 0; selectorItemCount < selectorItem.length; selectorItemCount++){

					boolean overlapCheck = false;

					// A linear search over the selectors stored so far; the first equal selector
					// receives the declarations and the search stops.
					for(int j = 0; j < this.cssContainer.size(); j++){// existing style

						CssStyle style = this.cssContainer.get(j);

						if(style.selector.equals(selectorItem[selectorItemCount].trim())){ // same selector, 'td' and 'td'

							overlapCheck = true;

							CSSStyleDeclaration styleDeclaration = styleRule.getStyle();
							for(int count = 0; count < styleDeclaration.getLength(); count++){
								// action as 'td{ property : value;}'
								String properties = styleDeclaration.item(count); // empty, border and etc
								String value = styleDeclaration.getPropertyCSSValue(properties).getCssText();
								style.properties.put(properties, value);
							}// end for
							break;
						} // end if 
					}// end inside for

					// New selector: its declarations are copied and the style is appended, so
					// container order follows first appearance in the stylesheet.
					if(!overlapCheck){

						// in case of new style
						CssStyle style = new CssStyle(selectorItem[selectorItemCount].trim());
						// save style as 'td background:red'
						CSSStyleDeclaration styleDeclaration = styleRule.getStyle();

						for(int count = 0; count < styleDeclaration.getLength(); count++){
							String properties = styleDeclaration.item(count); // empty, border and etc
							String value = styleDeclaration.getPropertyCSSValue(properties).getCssText();

							if(value.indexOf("rgb(") != -1){

								value = value.replaceAll(", ", ",");// rgb(0, 0, 255) => rgb(0,0,255)
							}
							style.properties.put(properties, value);
						}
						this.cssContainer.add(style);
					}
				} // end bigger for 
			} // end if  
		} // end for 
	}

	/**
	 * Reads the stream to its end in 512-byte chunks into a growing buffer and returns the bytes.
	 * An IOException is logged and rethrown as "#9030" plus its text. The stream is not closed
	 * here.
	 */
	private byte[] readStreamAll(InputStream in) throws Exception{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		byte[] buff = new byte[512];
		int count = -1; 
		BufferedInputStream buffIn = new BufferedInputStream(in,512); 
		try {
			while(  (count = buffIn.read(buff,0,512))  !=  -1){
				bos.write(buff,0,count);
			}
		} 
		catch (IOException e){
			String err = "#9030 "+e;
			this.errorLogging(err);
			throw new Exception("#9030 "+e);
		}
		return bos.toByteArray();
	}

	/**
	 * Re-encodes the string with the configured charset (ISO-8859-1 by default) and decodes the
	 * bytes as UTF-8, so UTF-8 bytes that were read one character per byte become the proper text.
	 * Null gives an empty string, and an unknown charset returns the input unchanged.
	 */
	private String toKor(String str) {

		if (str == null) return "";

		String inc = AIScriptManager.aiProps.getProperties("charSetEncoding");		

		if(inc == null) inc = "8859_1";

		try {
			return new String(str.getBytes(inc), "UTF-8");
		}
		catch (Exception ex) {
			return str;
		}	  
	}
	private void debugLogging(Object obj){

		// The isDebugEnabled check skips building the message string when debug output is off.
		if(log.isDebugEnabled()) log.debug("AIHtmlMerge "+obj);
	}

	private void errorLogging(Object obj){

		// Every error code in this class passes through here before its exception is thrown, so
		// logs carry the code even when the caller swallows the exception.
		log.error("AIHtmlMerge "+obj);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
