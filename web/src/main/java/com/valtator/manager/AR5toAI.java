/*
 * Merges several report pages, fetched over HTTP, into one chained report, with an optional index.
 * mergeAR5 takes a "|"-separated link list from the request, either the encrypted "key" or the
 * plain "jspURL". It URL-encodes each link's parameter values and fetches each page with the
 * caller's method, user agent and cookies. Each response goes to one shared AIScriptManager
 * through chainOpen. When an index URL is given and the mode is not EXCEL, the index page is
 * fetched twice: first with placeholder titles to reserve its pages, then with real report names
 * and start pages. convert is the entry point and closes the manager's report file when anything
 * fails.
 */
package com.valtator.manager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

public class AR5toAI {
	private HttpServletRequest request;
	private HttpServletResponse response;
	private PageContext pageContext;
	private JspWriter out;
	private Logger log;
	/**
	 * Request-parameter holder, also handed to the manager in mergeAR5 so both read and write the
	 * same flags, such as chainIndex.
	 */
	public AIreqres reqres = null;
	/**
	 * HTTP method of the incoming request, upper-cased, reused for every outgoing page call.
	 */
	private String parameterTranferMethod;
	private String jspStr;
	/**
	 * Built from a chainsavename entry in a link's query, with ".AR5" appended; it starts as an
	 * empty string.
	 */
	private String convertSaveName;
	/**
	 * Start page of each fetched report in the merged output, in fetch order; it runs parallel to
	 * reportName.
	 */
	private List<Integer> pageNum;
	private List<String> reportName;
	/**
	 * Created inside mergeAR5, so it is null if that method fails before this point.
	 */
	private AIScriptManager manager;
	
	public AR5toAI(PageContext pageContext, HttpServletRequest request, HttpServletResponse response, JspWriter out, Logger log, AIreqres reqres)
	{
		this.pageContext = pageContext;
		this.request = request;
		this.response = response;
		this.out = out;
		this.log = log;
		this.reqres = reqres;		
		this.convertSaveName = "";
		this.pageNum = new ArrayList<Integer>(); 
		this.reportName = new ArrayList<String>();
	}
	
	/**
	 * Same as the other constructor but leaves out stays null, so the manager is built with a null
	 * writer.
	 */
	public AR5toAI(PageContext pageContext, HttpServletRequest request, HttpServletResponse response, Logger log, AIreqres reqres)
	{
		this.pageContext = pageContext;
		this.request = request;
		this.response = response;
		this.log = log;
		this.reqres = reqres;
		this.convertSaveName = "";
		this.pageNum = new ArrayList<Integer>(); 
		this.reportName = new ArrayList<String>();
	}
	
	/**
	 * Any failure closes the manager's report file first, if one was opened, and is then rethrown
	 * wrapped in a new Exception.
	 */
	public void convert() throws Exception {
		try {
			this.mergeAR5();
		}
		catch (Exception e) {
			if (manager != null && manager.reportFile!=null) manager.reportFile.close();
			throw new Exception (e);
		}
	}//convert() end
	
	/**
	 * Always returns null; the result goes out through the manager's report file.
	 */
	private String mergeAR5() throws Exception
	{
		String mode = "";
		mode = this.reqres.getParameterB("reportMode");	//report Mode final
		
		// An empty reportMode defaults to HTML.
		if (mode.equals("")) 
		{ 
			mode = "HTML";
		}
		// The encrypted link wins; the plain jspURL is read only when key is empty, and both empty
		// gives error #1020.
		this.jspStr = this.reqres.getParameterB("key");		// 암호화된 링크 
		if (this.jspStr.equals(""))
		{
			this.jspStr = this.reqres.getParameterB("jspURL");// 평문 링크
			if (this.jspStr.equals(""))
			{
				String errStr = "#1020 연결출력 해당 보고서 url이 없습니다...";
				this.errorLogging(errStr);
				throw new Exception(errStr);
			}
		}
		String indexURL = "";
		indexURL = this.reqres.getParameterB("indexURL");
		// A non-empty indexURL turns the index on, but EXCEL mode turns it off regardless.
		if(!indexURL.equals(""))
		{
			reqres.chainIndex = true;
		}
		if(mode.equals("EXCEL"))
		{
			reqres.chainIndex = false;
		}
		String chainReportParams;
		
		// A link that does not start with http is treated as encrypted. After decryption, the
		// chain params start 18 characters past the last "chainReportParams" (the 17-character
		// marker plus one separator), and the link list is everything before the marker minus that
		// separator. Example: "a.jsp?x=1|b.jsp&chainReportParams=k:v" gives params "k:v" and links
		// "a.jsp?x=1|b.jsp".
		if (!this.jspStr.toLowerCase().startsWith("http")) {
			jspStr = AICipherAES128.decrypt(jspStr);
			chainReportParams = jspStr.substring(jspStr.lastIndexOf("chainReportParams")+18);
			jspStr = jspStr.substring(0, jspStr.lastIndexOf("chainReportParams")-1);
		}else
		{
			chainReportParams = reqres.getParameterB("chainReportParams");
		}
		this.setParam(chainReportParams);
		// A null method falls back to GET.
		this.parameterTranferMethod = reqres.getRequest().getMethod();
		if (this.parameterTranferMethod == null) this.parameterTranferMethod = "GET";
		this.parameterTranferMethod = this.parameterTranferMethod.toUpperCase();		
		String[] jspArray = jspStr.split("\\|");
		String domainName = AIScriptManager.aiProps.getProperties("domainName");
		String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");
		
		for (int i = 0; i < jspArray.length; i++)
		{
			// "!@" stands for "&" inside the link list. The configured domain name is swapped for
			// the IP address only when both properties are set.
			jspArray[i] = jspArray[i].replaceAll("!@", "&");
			if (domainName != null && ipAddress != null) {			
				jspArray[i] = jspArray[i].replace(domainName, ipAddress);			
			}	
		}
		// Rebuilds each query with only the part after the first "=" URL-encoded; pieces without
		// "=" are kept as they are. Example: "r.jsp?name=a b&flag" becomes "r.jsp?name=a+b&flag".
		for(int i = 0 ; i<jspArray.length; i++)
		{
		    if(jspArray[i].indexOf("?") != -1){
		        String jspName = jspArray[i].substring(0, jspArray[i].indexOf("?"));
		        String[] params = jspArray[i].substring(jspArray[i].indexOf("?") + 1).split("&");  
		        StringBuilder parameterBuilder = new StringBuilder();
		        for(int j = 0 ; j < params.length; j++){		            
		        	if (params[j].indexOf("=") == -1) {
		        		parameterBuilder.append(j == params.length - 1 ? params[j] : params[j] + "&");
		        		continue;
		        	}
		        	String key = params[j].substring(0, params[j].indexOf("="));
		        	String value = URLEncoder.encode(params[j].substring(params[j].indexOf("=") + 1),"utf-8");                                 
		            if (j == params.length - 1) {		                
		                parameterBuilder.append(String.format("%s=%s",key,value));	            
		            } else {	               
		                parameterBuilder.append(String.format("%s=%s&",key,value));	            	
		            }
		        }
		       jspArray[i] = jspName + "?" + parameterBuilder.toString();
		    }	
		}		
		this.manager = new AIScriptManager(request, response, pageContext, this.out, log,null);
		manager.reqres = this.reqres;
		manager.chainView = true;
		manager.setUseReportFile();
		// First index pass: each title is just its position 0..n-1. The list is written to a temp
		// JSON file under pdfPath, and the index page is called with that file's name.
		if(this.reqres.chainIndex)		
		{		
			File tempfile = File.createTempFile("chain", ".json", new File(AIScriptManager.aiProps.getProperties("pdfPath")));
			PrintWriter write = new PrintWriter(new FileWriter(tempfile));
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("[");
			for(int i = 0 ; i < jspArray.length; i++)
			{
				//title page 접근의 경우 number로 접근함
				if(i!=0)
				{					
					stringBuilder.append(String.format(",{'titlename':'%d', 'titlePage':'%d'}", i, i));
				}
				else
				{					
					stringBuilder.append(String.format("{'titlename':'%d', 'titlePage':'%d'}", i, i));
				}
			}
			stringBuilder.append("]");
			write.println(stringBuilder.toString());
			write.close();
			String indexString = this.indexJspCall(indexURL, tempfile.getName());
			indexString = indexString.trim();
			//<Page number="2" style="position:absolute;left:0px;top:0px;width:792px;height:1120px;page-break-after:always;overflow:hidden;">
			String[] pageSplit = indexString.split("<Page number=");
			// The temp file is removed only after indexJspCall has returned, since the index page
			// is given its name to read during the call.
			tempfile.delete();
			manager.setType(1);
			// Reserves one Page entry per "<Page number=" found in the index output. Example:
			// three occurrences split into four pieces, giving Page entries 1, 2 and 3.
			for(int i = 1; i < pageSplit.length ; i++)
			{
				manager.scriptWrite("Page", "number", Integer.toString(i), true);
			}			
		}
		for(int jspCnt = 0; jspCnt < jspArray.length; jspCnt++)
		{
			String jspParam = "";		
			if(jspArray[jspCnt].indexOf("?") != -1){
				jspParam = (jspArray[jspCnt]).substring(jspArray[jspCnt].indexOf("?") + 1);
			}				//chainsavename 이 있으면 파일명 chain할 때 설정되도록
			// Reads from the 13th character of the query on, split on commas, and looks for a
			// "chainsavename:value" entry. The value is cut at its first "&" and gets ".AR5".
			if(jspParam.indexOf("chainsavename")!=-1)
			{
				String[] paramlist = jspParam.substring("chainsavename".length()).split(",");

				for(String str : paramlist)
				{
					String[] keyValue = str.split(":");
					if(keyValue[0].toLowerCase().equals("chainsavename"))
					{
						if(keyValue[1].indexOf("&")!= -1)
						{
							this.convertSaveName = keyValue[1].substring(0, keyValue[1].indexOf("&"));
							this.convertSaveName += ".AR5";
						}
						else
						{
							this.convertSaveName =  keyValue[1] + ".AR5";
						}
						break;
					}
				}
			}
			
			String convertMode = reqres.getParameterB("convertMode");
			
			// Empty, HWP, PPT and MSWORD all become LOCALHWP.
			if(convertMode.equals("") || convertMode.equals("HWP") || convertMode.equals("PPT") || convertMode.equals("MSWORD"))
			{
				convertMode = "LOCALHWP";
			}
			// the sub-reports leave the page numbers to the chain when it numbers on
			String pageCount = reqres.pageCountContinue ? ",pageCountContinue:true" : ",pageCountContinue:false";
			String param = "";
			String data = "";
			String url = "";
			// For POST the link's query becomes the request body, with the fixed AR5 parameters
			// appended. For GET those parameters are appended to the URL after "?" or "&".
			// markAnyEXE copy protection adds one more reportParams entry.
			if(this.parameterTranferMethod.toUpperCase().equals("POST"))
			{
				if(jspArray[jspCnt].indexOf("?") != -1 )
				{
					data = jspArray[jspCnt].substring(jspArray[jspCnt].indexOf("?")+1);
					if(reqres.copyProtection.equals("markAnyEXE"))
						param = data + "&reportMode=AR5&reportParams=copyprotection:markAnyEXE,useReportFile:true" + pageCount + "&clientURIEncoding=UTF-8&convertMode=" + convertMode;
					else
						param = data + "&reportMode=AR5&reportParams=useReportFile:true" + pageCount + "&clientURIEncoding=UTF-8&convertMode=" + convertMode;
					url = jspArray[jspCnt].substring(0, jspArray[jspCnt].indexOf("?"));
				}				
				else
				{
					if(reqres.copyProtection.equals("markAnyEXE"))	
						param = "reportMode=AR5&reportParams=copyprotection:markAnyEXE,useReportFile:true" + pageCount + "&clientURIEncoding=UTF-8&convertMode=" + convertMode;
					else
						param = "reportMode=AR5&reportParams=useReportFile:true" + pageCount + "&clientURIEncoding=UTF-8&convertMode=" + convertMode;
					url = jspArray[jspCnt];
				}				
			}
			else
			{
				if(jspArray[jspCnt].indexOf("?") == -1)
				{					
					if(reqres.copyProtection.equals("markAnyEXE"))
						url = jspArray[jspCnt] +"?reportMode=AR5&reportParams=copyprotection:markAnyEXE,useReportFile:true" + pageCount + "&clientURIEncoding=UTF-8&convertMode=" + convertMode;
					else
						url = jspArray[jspCnt] +"?reportMode=AR5&reportParams=useReportFile:true" + pageCount + "&clientURIEncoding=UTF-8&convertMode=" + convertMode;
				}
				else
				{					
					if(reqres.copyProtection.equals("markAnyEXE"))
						url = jspArray[jspCnt] +"&reportMode=AR5&reportParams=copyprotection:markAnyEXE,useReportFile:true" + pageCount + "&clientURIEncoding=UTF-8&convertMode=" + convertMode;
					else
						url = jspArray[jspCnt] +"&reportMode=AR5&reportParams=useReportFile:true" + pageCount + "&clientURIEncoding=UTF-8&convertMode=" + convertMode;
				}
			}
			HttpURLConnection con = null;
			try {
				URL url_ = new URL(url);
				// The host is checked before any connection is opened, so only hosts that
				// isThisServer accepts are called.
				if (!AIFunction.isThisServer(url_.getHost(), request)) {
					String errStr = "#1030 jsp call failed host=" + url_.getHost();
					this.errorLogging(errStr);
					throw new Exception(errStr);
				}
				con = (HttpURLConnection) url_.openConnection();
				if (!this.parameterTranferMethod.toUpperCase().equals("GET")) {
					con.setRequestMethod("POST");
				} else {
					con.setRequestMethod("GET");
				}				
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			    // The caller's user agent and its non-empty cookies are forwarded, so the page is
			    // requested as the same client.
			    con.setRequestProperty("user-agent", request.getHeader("user-agent"));				
				con.setDoOutput(true);
				if (request.getCookies() != null) {
					Iterator<Cookie> iter = Arrays.asList(request.getCookies()).iterator();
					Cookie c;
					StringBuffer cookieStr = new StringBuffer();
					while (iter.hasNext()) {
						if (!(c = iter.next()).getValue().equals("")) {
							cookieStr.append(c.getName()).append("=")
							.append(c.getValue()).append("; ");
						}
					}
					con.setRequestProperty("Cookie", cookieStr.toString());
				}
								
				// A body is written only for non-GET calls that have parameters; GET calls carry
				// everything in the URL.
				if (!this.parameterTranferMethod.toUpperCase().equals("GET") && !param.equals("")) {
					PrintWriter wr = new PrintWriter(new OutputStreamWriter(
							con.getOutputStream(), "utf-8"));
					wr.write(param);
					wr.flush();
					wr.close();
				}
							
				int resultCode = con.getResponseCode();				

				if (resultCode != HttpURLConnection.HTTP_OK) {
					String errStr = "#1030 jsp call failed resultCode=" + resultCode;
					this.errorLogging(errStr);
					throw new Exception(errStr);
				}				
			} catch (Exception e) {				
				this.errorLogging("#1040-1 url=" + url);
				this.errorLogging("#1040-2 " + e);
				throw new Exception("#1040-2 " + e);
			}
			// The response body is read whole and decoded as UTF-8.
			String jspString = new String(readStreamAll(con.getInputStream()), "utf-8");
			jspString = jspString.trim();
			// The start page is recorded before chainOpen adds this report's pages. Example: with
			// 3 reserved index pages, the first report starts at page 4.
			this.pageNum.add(manager.getPageNum() + 1);
			manager.chainOpen(mode, jspString, jspCnt + 1, 0);
			// The title is read from the manager after chainOpen, so it belongs to the report just
			// added.
			this.reportName.add(manager.reportName);
		}
		// Second index pass: real report names and start pages replace the placeholders from the
		// first pass.
		if(this.reqres.chainIndex)
		{
			File tempfile = File.createTempFile("chain", ".json", new File(AIScriptManager.aiProps.getProperties("pdfPath")));
			PrintWriter write = new PrintWriter(tempfile, "utf-8");
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("[");
			for(int i = 0 ; i < this.pageNum.size() ; i++)
			{
				if(i!=0)
				{					
					stringBuilder.append(String.format(",{'titlename':'%s', 'titlePage':'%d'}", this.reportName.get(i), this.pageNum.get(i)));
				}
				else
				{					
					stringBuilder.append(String.format("{'titlename':'%s', 'titlePage':'%d'}", this.reportName.get(i), this.pageNum.get(i)));
				}
			}
			stringBuilder.append("]");
			write.println(stringBuilder.toString());
			write.close();
			String indexString = this.indexJspCall(indexURL, tempfile.getName());
			indexString = indexString.trim();
			tempfile.delete();
			// The real index output is opened in the chain with the arguments 1, 1, where each
			// report passed its position and 0.
			manager.chainOpen(mode, indexString, 1, 1);
		}
		// The closing tag must be written before close, since close ends the manager's output.
		this.manager.scriptWrite("/AIReport", "", "", false);
		this.manager.close();
		return null;
	}
	/**
	 * Calls the index page with fixed AR5 parameters plus the temp JSON file name, using the same
	 * method, host check, headers and cookies as the page calls. Returns the trimmed UTF-8 body.
	 */
	private String indexJspCall(String indexURL, String tempFileName) throws Exception
	{
		String param = "";
		String url = "";
		if(this.parameterTranferMethod.toUpperCase().equals("POST"))
		{
			param = "reportMode=AR5&clientURIEncoding=UTF-8&convertMode=LOCALHWP" + String.format("&filename=%s", tempFileName);
			url = indexURL;				
		}
		else
		{
			url = indexURL + "?reportMode=AR5&clientURIEncoding=UTF-8&convertMode=LOCALHWP" + String.format("&filename=%s", tempFileName);
		}
		HttpURLConnection con = null;
		try {
			URL url_ = new URL(url);
			if (!AIFunction.isThisServer(url_.getHost(), request)) {
				String errStr = "#1030 jsp call failed host=" + url_.getHost();
				this.errorLogging(errStr);
				throw new Exception(errStr);
			}
			con = (HttpURLConnection) url_.openConnection();
			if (!this.parameterTranferMethod.toUpperCase().equals("GET")) {
				con.setRequestMethod("POST");
			} else {
				con.setRequestMethod("GET");
			}				
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		    con.setRequestProperty("user-agent", request.getHeader("user-agent"));
			con.setDoOutput(true);
			if (request.getCookies() != null) {
				Iterator<Cookie> iter = Arrays.asList(request.getCookies()).iterator();
				Cookie c;
				StringBuffer cookieStr = new StringBuffer();
				while (iter.hasNext()) {
					if (!(c = iter.next()).getValue().equals("")) {
						cookieStr.append(c.getName()).append("=")
						.append(c.getValue()).append("; ");
					}
				}
				con.setRequestProperty("Cookie", cookieStr.toString());
			}
										
			if (!this.parameterTranferMethod.toUpperCase().equals("GET") && !param.equals("")) {
				PrintWriter wr = new PrintWriter(new OutputStreamWriter(
						con.getOutputStream(), "utf-8"));
				wr.write(param);
				wr.flush();
				wr.close();
			}
						
			int resultCode = con.getResponseCode();
			if (resultCode != HttpURLConnection.HTTP_OK) {
				String errStr = "#1030 jsp call failed resultCode=" + resultCode;
				this.errorLogging(errStr);
				throw new Exception(errStr);
			}				
		} catch (Exception e) {				
			this.errorLogging("#1040-1 url=" + url);
			this.errorLogging("#1040-2 " + e);
			throw new Exception("#1040-2 " + e);
		}
		String jspString = new String(readStreamAll(con.getInputStream()), "utf-8");
		jspString = jspString.trim();
		return jspString;
	}
	/**
	 * Tokenizes on ":" and ",", with quotes grouping text, and applies the tokens as key/value
	 * pairs. An odd token count applies nothing. In values "!@" is restored to ":", and any pair
	 * that reqres rejects is logged as #1230. Example: "pageCountContinue:true,a:b" gives two
	 * pairs.
	 */
	private void setParam(String param)
	{
		List<String> list = new ArrayList<String>();
		AIFunction.tokenizer(param, 0, param.length(), list, ":,", "", "", "\"'", "", true);
		String key = null;
		String val = null;
		int size = 0;
		if (0 == ((size = list.size()) & 1)) {
	        for (int i = 0; i < size; i += 2) {
	                key = (String)list.get(i);
	                val = ((String)list.get(i + 1)).replace("!@", ":");
	                if (!this.reqres.setParam(key, val)) {
	                        this.errorLogging("#1230 " + key + " " + val);
	                }
	        }
		}
	}
	/**
	 * Copies the stream in chunks of up to 512 bytes until end of stream and returns all bytes
	 * read. An IOException is logged and rethrown as #9030, and the stream is closed in every
	 * case.
	 */
	private byte[] readStreamAll(InputStream is) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buff = new byte[512];
		int readLength = 0;
		BufferedInputStream bis = new BufferedInputStream(is, buff.length);
		try {
			while ((readLength = bis.read(buff, 0, buff.length)) != -1) {
				os.write(buff, 0, readLength);
			}
		}catch(java.io.IOException ioe){
			this.errorLogging("#9030 " + ioe);
			throw new Exception("#9030 " + ioe);
		} finally {
			bis.close();
		}
		
		return os.toByteArray();
	}
	/**
	 * Formats the current local time with the given SimpleDateFormat pattern.
	 */
	private String SystemDate(String format)
	{
		java.util.Calendar cal = java.util.Calendar.getInstance();
		String fmtStr = format;
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(fmtStr);
		String date = sdf.format(cal.getTime());
			
		return date;
	}
	private void debugLogging(Object msg) {
		// The check skips building the message string when debug output is off.
		if (this.log.isDebugEnabled()) {
			this.log.debug("AR5toAI " + msg);
		}
	}
	
	private void errorLogging(Object msg) {
		this.log.error("AR5toAI " + msg);
	}
}
