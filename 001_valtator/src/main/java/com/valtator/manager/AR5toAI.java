/*
 * Merges a chain of reports into one output. It reads a "|"-separated report list from the
 * request, either plain or AES-decrypted. Each non-PDF entry is fetched from this server over HTTP
 * as AR5 script. Each page of a PDF entry is rendered to a JPEG and wrapped in generated report
 * XML. Every piece is fed to one AIScriptManager through chainOpen, starting from convert, which
 * calls mergeAR5; mergeAR5 shares the manager, the request method and the pageNum/reportName lists
 * with its helpers. When an index URL is given, an index JSP is called before the loop to reserve
 * its pages, and again after it with each part's name and start page.
 */
package com.valtator.manager;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

public class AR5toAI{
	private HttpServletRequest request;
	private HttpServletResponse response;
	private PageContext pageContext;
	private JspWriter out;
	private Logger log = null;
	/**
	 * Shared with the manager and its style info, so parameter changes made here are seen by the
	 * output code.
	 */
	public AIreqres reqres = null;
	/**
	 * HTTP method of the incoming request, upper-cased; it decides GET or POST for every outgoing
	 * report and index call.
	 */
	private String parameterTranferMethod;
	/**
	 * The report list, after decryption and after the chain parameters are cut off.
	 */
	private String jspStr;
	private String convertSaveName;
	/**
	 * pageNum and reportName are parallel lists with one entry per chained part, where each PDF
	 * page counts as a part: the part's 1-based start page and its report name.
	 */
	private List<Integer> pageNum;
	private List<String> reportName;
	
	/**
	 * Created inside mergeAR5, so it is still null if the failure happens before that point;
	 * convert closes its report file on failure.
	 */
	private AIScriptManager manager;

	public AR5toAI( PageContext pageContext, HttpServletRequest req, HttpServletResponse resp, 
			JspWriter o, Logger lg, AIreqres reqresp ){
		
		this.pageContext = pageContext;
		
		request = req;
		response = resp;
		
		out = o;
		log = lg;
		
		reqres = reqresp;
		convertSaveName = "";
		this.pageNum = new ArrayList<Integer>();
		this.reportName = new ArrayList<String>();
	}
	/**
	 * Same as the first constructor but without a JspWriter; out stays null, and that null is
	 * handed to AIScriptManager.
	 */
	public AR5toAI( PageContext pageContext, HttpServletRequest req, HttpServletResponse resp, 
			Logger lg, AIreqres reqresp ){
		
		this.pageContext = pageContext;
		
		request = req;
		response = resp;
		
		log = lg;
		reqres = reqresp;
		convertSaveName = "";
		this.pageNum = new ArrayList<Integer>();
		this.reportName = new ArrayList<String>();
	}
	/**
	 * A failure in mergeAR5 closes the manager's report file, if one was opened, and is rethrown
	 * wrapped in a new Exception; on success mergeAR5 closes the manager itself.
	 */
	public void convert() throws Exception{
		try{
			mergeAR5();
		}catch( Exception e ){
			if(manager != null && manager.reportFile != null){
				manager.reportFile.close();
			}
			throw new Exception(e);
		}
	}
	private String mergeAR5() throws Exception{
			
			String convertMode;
			String indexUrl;
			String chainParams;
			
			// An empty reportMode falls back to HTML; this mode is passed to every chainOpen call.
			if( (convertMode =	reqres.getParameterB("reportMode") ).equals("") ) convertMode = "HTML";
			
			// The list comes from "key" first, then from "jspURL"; if both are empty the merge
			// stops with error #1020.
			jspStr = reqres.getParameterB("key");
			if( jspStr.equals("") ){
				jspStr = reqres.getParameterB("jspURL");
				if( jspStr.equals("") ){
					String errMsg = "#1020 연결출력 해당 보고서 url이 없습니다...";
					errorLogging( errMsg );
					throw new Exception(errMsg);
				}
			}
			if( !(indexUrl = reqres.getParameterB("indexURL") ).equals("") ) reqres.chainIndex = true;

			// EXCEL output never gets an index, even when indexURL is set.
			if( convertMode.equals("EXCEL") ) reqres.chainIndex = false;
			
			// A value starting with "http" in any case, or containing "pdf", is used as given, and
			// its chain parameters come from their own request parameter. Anything else is
			// AES-decrypted and carries the parameters after its last "chainReportParams".
			if( jspStr.toLowerCase().startsWith("http")||jspStr.indexOf("pdf") != -1 ){
				chainParams = reqres.getParameterB("chainReportParams");
			}else{
				jspStr = AICipherAES128.decrypt( jspStr );
				// The +18 skips the 17 letters of "chainReportParams" plus one separator, and the
				// -1 on the next line drops the separator before it. For
				// "a.jsp|b.jsp&chainReportParams=x:1" this gives chain parameters "x:1" and list
				// "a.jsp|b.jsp".
				chainParams = jspStr.substring( jspStr.lastIndexOf( "chainReportParams" )+18 );
				jspStr = jspStr.substring( 0, jspStr.lastIndexOf( "chainReportParams" )-1 );
			}
			

			// Every configured property is copied into reqres first, and setParam applies the
			// chain parameters after them.
			Enumeration en = AIScriptManager.aiProps.propertyNames();
			while( en.hasMoreElements() ){
				String name = (String)en.nextElement();
				String value = AIScriptManager.aiProps.getProperties( name );
				reqres.setParam(name, value);
			}
			
			setParam( chainParams );
			
			// A null method counts as GET.
			parameterTranferMethod = reqres.getRequest().getMethod();
			if( parameterTranferMethod == null) parameterTranferMethod = "GET";
			parameterTranferMethod = parameterTranferMethod.toUpperCase();
			
			String jsps[] = jspStr.split("\\|");
			
			String domainName = AIScriptManager.aiProps.getProperties("domainName");
			String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");
			for(int k=0;k<jsps.length;k++){
				// Inside entries, "!@" stands for "&". The configured domain name is replaced by
				// the IP address only when both properties exist.
				jsps[k] = jsps[k].replaceAll("!@", "&"); 
				if(domainName!=null && ipAddress!=null)
					jsps[k] = jsps[k].replace(domainName, ipAddress);
			}
			
			for(int k=0;k<jsps.length;k++){
				// Re-encodes each query value as UTF-8 form data and leaves keys as they are. For
				// example, "r.jsp?a=1 2&b" becomes "r.jsp?a=1+2&b=", because a key without "="
				// gets an empty value.
				if(jsps[k].indexOf("?") != -1){
					String url   = jsps[k].substring(0, jsps[k].indexOf("?"));
					
					String prams = jsps[k].substring(jsps[k].indexOf("?")+1);
					String prams2[] = prams.split("&");
					StringBuilder sb = new StringBuilder();
					for (int i=0;i<prams2.length; i++){
						int eq = prams2[i].indexOf("=");
						String key   = eq == -1 ? prams2[i] : prams2[i].substring(0, eq);
						String value = eq == -1 ? "" : URLEncoder.encode(prams2[i].substring(eq+1), "utf-8");
						if( i == prams2.length-1) sb.append(String.format("%s=%s", key, value));
						else sb.append(String.format("%s=%s&", key, value));
					}

					jsps[k] = url + "?" + sb.toString();
				}
			}
			// One manager writes every part into a single report file; chainView marks the chained
			// mode.
			manager = new AIScriptManager( request, response, pageContext, out, log, null );
			manager.reqres = reqres;
			manager.styleInfo.k = reqres;
			manager.chainView = true;
			
			manager.setUseReportFile();
			String result = null;
			
			if( reqres.chainIndex ){
				// First index pass: a placeholder JSON, with numbers in place of names and pages,
				// is written to a temp file under pdfPath. The index JSP is rendered once from it
				// to learn how many pages the index needs.
				File jsonFile = File.createTempFile("chain", ".json", new File(AIScriptManager.aiProps.getProperties("pdfPath")));
				PrintWriter 	 writer = new PrintWriter(new FileWriter(jsonFile));
				StringBuilder sb = new StringBuilder();
				
				sb.append("[");
				for(int i=0;i<jsps.length;i++){
					if( i != 0)
						sb.append(String.format(",{'titlename':'%d', 'titlePage':'%d'}", i, i));
					else
						sb.append(String.format("{'titlename':'%d', 'titlePage':'%d'}", i, i));
				}
				sb.append("]");
				 
				writer.println(sb.toString());
				writer.close();
				//chain-index.jsp call...
				result = indexJspCall(indexUrl, jsonFile.getName());
				result = result.trim();
				
				// Splitting on "<Page number=" gives one piece more than the number of page tags.
				// A result with two tags gives three pieces, so Page entries 1 and 2 are written,
				// reserving room for the index ahead of the reports.
				String[] pageName = result.split("<Page number=");
				manager.setType( 1 );
				for(int i=1;i<pageName.length;i++){
					manager.scriptWrite("Page", "number", Integer.toString(i), true);
				}
			}
			
			for(int i=0;i<jsps.length;i++){
				// A ".pdf" entry is read from attachFilePath and needs both attachFilePath and
				// imagePath configured; otherwise the entry is skipped without a message.
				if( jsps[i].endsWith(".pdf") ){
					String imgPath = 	 AIScriptManager.aiProps.getProperties("imagePath");
					String attachPath = AIScriptManager.aiProps.getProperties("attachFilePath");
					
					if(attachPath!=null && imgPath!=null){
						String realPath = attachPath+jsps[i];
						try{
							// Wrapping the path in slashes and turning backslashes into slashes
							// lets one search find ".." as a whole segment at the start, middle or
							// end. The IOException is caught below and logged as #1050, and only
							// this entry is skipped.
							if( ("/"+jsps[i].replace('\\','/')+"/").indexOf("/../") != -1 )
								throw new IOException("pdf path outside attachFilePath: "+jsps[i]);
							PDDocument document = PDDocument.load(new File(realPath));
							try{
							PDFRenderer pdfRenderer = new PDFRenderer(document);
							
							// Each page becomes its own chained part, so one PDF adds as many
							// pageNum and reportName entries as it has pages.
							for(int page = 0; page < document.getNumberOfPages(); ++page){
								PDPage pagePDF = document.getPage(page);
								PDRectangle pdRectangle = pagePDF.getMediaBox();
								float width  = pdRectangle.getWidth();
								float height = pdRectangle.getHeight();
	
								// note that the page number parameter is zero based
								BufferedImage bim = pdfRenderer.renderImageWithDPI(page, 144, ImageType.RGB);
				                
				                String imgName = imgPath+getFilename();
				                ImageIOUtil.writeImage(bim,  imgName , 300);
				                
				                // Media box sizes are in points (1/72 inch), and multiplying by
				                // 254/72 gives tenths of a millimetre. An A4 page of 595x842
				                // points becomes "2099x2970".
				                String userDefineSzie = String.format("%.0fx%.0f", width*254/72, height*254/72);
								
				                // A one-page report holding a single image object the size of the
				                // page in points, with the paper size given in tenths of a
				                // millimetre.
				                String aiXML = new StringBuilder() 
								    .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
								    .append("<AIDocument>\n")
								    .append("<AIReport scriptVersion=\"32\" docVersion=\"6\" title=\"null\">\n")
								    .append(String.format("<PaperInfo name=\"User Define\" size=\"%s\" value=\"9\" orientation=\"VERTICAL\" margin=\"0 0 0 0\"/>\n", userDefineSzie))
								    .append("<Page number=\"1\"/>\n")
								    .append(String.format("<ChainTable colpos=\"0,%.0f\" rowpos=\"0,%.0f\" />\n", width, height))
								    .append(String.format("<CellObject left=\"0\" top=\"0\" width=\"%.0f\" height=\"%.0f\" style=\"obj_style_1\" name=\"sheet10_A1_Dummy\"/>\n",width, height))
								    .append(String.format("<DrawObject left=\"0\" top=\"0\" width=\"%.0f\" height=\"%.0f\" style=\"obj_style_2\" name=\"sheet10_A1\">file://%s</DrawObject>\n", width, height, imgName))
								    .append("<StyleMappingTable>\n<FontFaceList>\n")
								    .append( "<FontFace id=\"0\" name=\"굴림\"/>\n</FontFaceList>\n")
								    .append( "<CharShapeList>\n<CharShape id=\"0\" useHeight=\"y\" fontFace=\"0\" height=\"11\" fontColor=\"0\"/>\n")
								    .append("</CharShapeList>\n<ParaShapeList>\n")
								    .append("<ParaShape id=\"0\" margin=\"2,2,2,2\" pdww=\"1\"/>\n</ParaShapeList>\n")
								    .append("<BorderShapeList>\n<BorderShape id=\"0\"/>\n")
								    .append("</BorderShapeList>\n<BandList><AIReport><AISubReport name=\"sheet1\" form=\"relative\"><AIFrame name=\"frame0\"><AIBand name=\"v1\" type=\"void\" object=\"sheet10_A1|sheet10_A1_Dummy\"/><AIBand name=\"VoidBand100\" type=\"void\"/></AIFrame></AISubReport></AIReport></BandList><StyleList>\n")
								    .append("<CellObjectStyle name=\"obj_style_0\"/>\n<CellObjectStyle name=\"obj_style_1\" imageZIndex=\"0\"/>\n")
								    .append("<DrawObjectStyle name=\"obj_style_2\" type=\"5\" binData=\"url\" imageZIndex=\"10\" imgAbsoluteURL=\"y\"/>\n</StyleList>\n")
								    .append("<BinDataList>\n")
								    .append(String.format("<BinData name=\"file://%s\" type=\"1\"></BinData>\n", imgName))
								    .append("</BinDataList>\n</StyleMappingTable>\n")
				               		.append("</AIReport>\n</AIDocument>").toString();
							    
		                		// The start page is read before chainOpen adds this part and the
		                		// name after it; these are the values the second index pass writes
		                		// for this part.
		                		pageNum.add(manager.getPageNum()+1);
		                		manager.chainOpen(convertMode, aiXML, i+1, 0);
		                		reportName.add(manager.reportName);
							}
							}finally{
								document.close();
							}
						} catch (IOException e){
							errorLogging( "#1050 Exception while trying to create pdf document - " + e);
			            }
					}
				}else{
					// Non-PDF entry: the query string is searched for a chainsavename setting,
					// then the URL is fetched as AR5 script.
					String addFiled;
					if( jsps[i].indexOf("?") != -1){
						addFiled = jsps[i].substring(jsps[i].indexOf("?")+1);
					}else{
						addFiled = "";
					}
					
					int idx = addFiled.indexOf("chainsavename");
					if( idx != -1 ){
						// Only the first 13 characters are dropped, which is the length of
						// "chainsavename". The rest is read as comma-separated key:value pairs,
						// and a chainsavename value, cut at any "&" and given ".AR5", becomes
						// convertSaveName.
						addFiled = addFiled.substring(13);
						String[] filedArr = addFiled.split(",");
						for( String str : filedArr ){
							String[] keyVal = str.split(":");
							if(keyVal[0].toLowerCase().equals("chainsavename")){
								if(keyVal[1].indexOf("&") != -1)
									convertSaveName = keyVal[1].substring(0, keyVal[1].indexOf("&")) + ".AR5";
								else
									convertSaveName = keyVal[1] + ".AR5";
								break;
							}
						}
					}
					// Each fetched report is told whether page numbering continues across the
					// chain, taken from reqres.pageCountContinue.
					String pageCount;
					if(reqres.pageCountContinue) 
						pageCount = ",pageCountContinue:true";
					else
						pageCount = ",pageCountContinue:false";
					String chainConvertMode = reqres.getParameterB("convertMode");
					// An empty convertMode, HWP, PPT and MSWORD all request LOCALHWP from the
					// fetched report.
					if( chainConvertMode.equals("") || chainConvertMode.equals("HWP") || chainConvertMode.equals("PPT") || chainConvertMode.equals("MSWORD") ) chainConvertMode = "LOCALHWP";
					
					String params;
					String urlJsp;
					// For POST the query string moves into the body with the AR5 options appended,
					// and the URL loses its query. For GET the options are appended to the URL
					// after "?" or "&" as needed. markAnyEXE copy protection adds copyprotection
					// to reportParams.
					if( parameterTranferMethod.toUpperCase().equals("POST") ){
						if( jsps[i].indexOf("?") != -1){
							params = jsps[i].substring(jsps[i].indexOf("?")+1);
							if( reqres.copyProtection.equals("markAnyEXE") )
								params += "&reportMode=AR5"+
											String.format("&reportParams=copyprotection:markAnyEXE,useReportFile:true%s&clientURIEncoding=UTF-8&convertMode=", pageCount ) + chainConvertMode;
							else
								params += "&reportMode=AR5"+
								String.format("&reportParams=useReportFile:true%s&clientURIEncoding=UTF-8&convertMode=", pageCount )+chainConvertMode;
							urlJsp = jsps[i].substring(0, jsps[i].indexOf("?"));
						}else{
							params = "";
							if( reqres.copyProtection.equals("markAnyEXE") )
								params += "reportMode=AR5"+
								String.format("&reportParams=copyprotection:markAnyEXE,useReportFile:true%s&clientURIEncoding=UTF-8&convertMode=", pageCount )+chainConvertMode; 
							else
								params += "reportMode=AR5"+
								String.format("&reportParams=useReportFile:true%s&clientURIEncoding=UTF-8&convertMode=", pageCount )+chainConvertMode;
							urlJsp = jsps[i];
						}
					}else{
						params = "";
						if( jsps[i].indexOf("?") == -1 ){
							if( reqres.copyProtection.equals("markAnyEXE") )
								urlJsp = jsps[i]+"?reportMode=AR5"+
											String.format("&reportParams=copyprotection:markAnyEXE,useReportFile:true%s&clientURIEncoding=UTF-8&convertMode=", pageCount )+chainConvertMode;
							else
								urlJsp = jsps[i]+"?reportMode=AR5"+
								String.format("&reportParams=useReportFile:true%s&clientURIEncoding=UTF-8&convertMode=", pageCount )+chainConvertMode;
						}else{
							if( reqres.copyProtection.equals("markAnyEXE") )
								urlJsp = jsps[i]+"&reportMode=AR5"+
											String.format("&reportParams=copyprotection:markAnyEXE,useReportFile:true%s&clientURIEncoding=UTF-8&convertMode=", pageCount )+chainConvertMode;
							else
								urlJsp = jsps[i]+"&reportMode=AR5"+
								String.format("&reportParams=useReportFile:true%s&clientURIEncoding=UTF-8&convertMode=", pageCount )+chainConvertMode; 
						}
					}
							
					HttpURLConnection connection = null;
					try{
						// When WebApplicationServer.Kind contains "weblogic" and has more than two
						// comma-separated fields, the call goes over https to the host in the
						// second field and the port in the third.
						String weblogic = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind");

						if( weblogic!=null && weblogic.indexOf("weblogic")!=-1 ){
							String[] weblogicArr = weblogic.split(",");
							/** weblogic http -> https **/
							if(weblogicArr.length > 2){
						    sun.net.www.protocol.https.Handler handler = new sun.net.www.protocol.https.Handler();
						    connection = (HttpURLConnection) new URL("https", weblogicArr[1], AIFunction.atoi(weblogicArr[2]), urlJsp, handler).openConnection();
							}else{
								connection  = (HttpURLConnection) new URL(urlJsp).openConnection();
							}
						}else{
							connection  = (HttpURLConnection) new URL(urlJsp).openConnection();
						}
						// Only a host that isThisServer accepts may be called; any other host ends
						// the merge with #1030.
						if( !isThisServer(connection.getURL().getHost()) ){
							String errMsg = "#1030 jsp call failed host="+connection.getURL().getHost();
							errorLogging( errMsg );
							throw new Exception(errMsg);
						}
						if( !parameterTranferMethod.toUpperCase().equals("GET") )
							connection.setRequestMethod("POST");
						else
							connection.setRequestMethod("GET");
						
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
						// The client's user agent and its non-empty cookies are passed on to the
						// report JSP; each cookie is followed by "; ".
						connection.setRequestProperty("user-agent", request.getHeader("user-agent"));
						connection.setDoOutput(true);
						
						if( request.getCookies() != null){
			    		    Iterator iterator = Arrays.asList(request.getCookies()).iterator();
				    		// pass the client's non-empty cookies on
				    		StringBuffer buf = new StringBuffer();
			    		    while(iterator.hasNext()){
				    		    Cookie cookie = (Cookie)iterator.next();
				    		    if( !cookie.getValue().equals("") ){
					    		    buf.append(cookie.getName());
					    		    buf.append("=");
					    		    buf.append(cookie.getValue());
					    		    buf.append("; ");
				    		    }
			    		    }
			    		    connection.setRequestProperty("Cookie", buf.toString());
						}
						// A body is written only for POST with non-empty params.
						if( !parameterTranferMethod.toUpperCase().equals("GET") ){
							if( !params.equals("")){
								PrintWriter pw;
								pw = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "utf-8" ));
								pw.write(params);
								pw.flush();
								pw.close();
							}
						}
						// A status other than 200, like any other failure in this block, is logged
						// with the URL and rethrown, so one failing report ends the whole merge.
						int resultCode = connection.getResponseCode();
						if( resultCode != 200 ){
							String errMsg = "#1030 jsp call failed resultCode="+resultCode;
							errorLogging( errMsg );
							throw new Exception(errMsg);
						}
					}catch( Exception e ){
						errorLogging( "#1040-1 url="+urlJsp );
						errorLogging( "#1040-2 "+e );
						throw new Exception( "#1040-2 "+e );
					}
					
					// The body is decoded as UTF-8 and trimmed before it is chained as this part's
					// AR5 script.
					result = new String( readStreamAll( connection.getInputStream() ), "utf-8" );
					result = result.trim();

					pageNum.add(manager.getPageNum()+1);
					manager.chainOpen(convertMode, result, i+1, 0);
					reportName.add(manager.reportName);
				}
			}

			// Second index pass: the JSON now lists each part's report name and start page. The
			// index output is chained with final arguments 1, 1 instead of a part number and 0.
			if( reqres.chainIndex ){
				File jsonFile = File.createTempFile("chain", ".json", new File(AIScriptManager.aiProps.getProperties("pdfPath")));
				// This writer sets UTF-8 explicitly, while the first pass uses FileWriter's
				// default charset.
				PrintWriter 	 writer = new PrintWriter(jsonFile, "utf-8");
				StringBuilder sb = new StringBuilder();
				sb.append("[");
				for(int i=0;i<pageNum.size();i++){
					if( i != 0)
						sb.append(String.format(",{'titlename':'%s', 'titlePage':'%d'}", reportName.get(i), pageNum.get(i)));
					else
						sb.append(String.format("{'titlename':'%s', 'titlePage':'%d'}", reportName.get(i), pageNum.get(i)));
				}
				sb.append("]");
				 
				writer.println(sb.toString());
				writer.close();
				
				//chain-index.jsp call...
				result = indexJspCall(indexUrl, jsonFile.getName());
				result = result.trim();
				
				manager.chainOpen(convertMode, result, 1, 1);
			}

			// Closes the root element and then the manager; the returned String is always null.
			manager.scriptWrite("/AIReport", "", "", false);
			manager.close();
			return null;
	}
	/**
	 * Calls the index JSP with only the temp JSON file's name, not its path. It uses the same
	 * method choice, host rule, header and cookie forwarding and error codes as the report calls,
	 * and returns the trimmed UTF-8 body.
	 */
	private String indexJspCall(String url , String jsonFileName) throws Exception{
		HttpURLConnection connection = null;
		String params;
				
		// For POST the options and file name go in the body; for GET they are appended to url
		// after "?".
		if( parameterTranferMethod.toUpperCase().equals("POST") ){
			params = "reportMode=AR5&clientURIEncoding=UTF-8&convertMode=LOCALHWP" +
					String.format("&filename=%s", jsonFileName);
		}else{
			params = "";
			url = url+"?reportMode=AR5&clientURIEncoding=UTF-8&convertMode=LOCALHWP" +
					String.format("&filename=%s", jsonFileName);
		}
		
		try{
			String weblogic = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind");
			if( weblogic!=null && weblogic.indexOf("weblogic")!=-1 ){
				String[] weblogicArr = weblogic.split(",");
				/** weblogic http -> https **/
				if(weblogicArr.length > 2){
			    sun.net.www.protocol.https.Handler handler = new sun.net.www.protocol.https.Handler();
			    connection = (HttpURLConnection) new URL("https", weblogicArr[1], AIFunction.atoi(weblogicArr[2]), url, handler).openConnection();
			    
				}else{
					connection = (HttpURLConnection) new URL(url).openConnection();
				}
			}else{
				connection = (HttpURLConnection) new URL(url).openConnection();
			}
			if( !isThisServer(connection.getURL().getHost()) ){
				String errMsg = "#1030 jsp call failed host="+connection.getURL().getHost();
				errorLogging( errMsg );
				throw new Exception(errMsg);
			}
			if( !parameterTranferMethod.toUpperCase().equals("GET") )
				connection.setRequestMethod("POST");
			else
				connection.setRequestMethod("GET");
			
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			connection.setRequestProperty("user-agent", request.getHeader("user-agent"));
			connection.setDoOutput(true);
			
			if( request.getCookies() != null){
    		    Iterator iterator = Arrays.asList(request.getCookies()).iterator();
	    		// pass the client's non-empty cookies on
	    		StringBuffer buf = new StringBuffer();
    		    while(iterator.hasNext()){
	    		    Cookie cookie = (Cookie)iterator.next();
	    		    if( !cookie.getValue().equals("") ){
		    		    buf.append(cookie.getName());
		    		    buf.append("=");
		    		    buf.append(cookie.getValue());
		    		    buf.append("; ");
	    		    }
    		    }
    		    connection.setRequestProperty("Cookie", buf.toString());
			}
			if( !parameterTranferMethod.toUpperCase().equals("GET") ){
				if( !params.equals("")){
					PrintWriter pw;
					pw = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "utf-8" ));
					pw.write(params);
					pw.flush();
					pw.close();
				}
			}
			int resultCode = connection.getResponseCode();
			if( resultCode != 200 ){
				String errMsg = "#1030 jsp call failed resultCode="+resultCode;
				errorLogging( errMsg );
				throw new Exception(errMsg);
			}
		}catch( Exception e ){
			errorLogging( "#1040-1 url="+url );
			errorLogging( "#1040-2 "+e );
			throw new Exception( "#1040-2 "+e );
		}
		
		String result = new String( readStreamAll( connection.getInputStream() ), "utf-8" );
		result = result.trim();
		
		return result;
		
	}
	/**
	 * Reads the chain parameters as name/value tokens split on ":" and ",". Pairs are applied only
	 * when the token count is even, so an odd count applies none. Inside values "!@" stands for
	 * ":", and a pair that reqres.setParam rejects is logged as #1230 and skipped.
	 */
	private void setParam( String params){
		List<String> p = new ArrayList<String>();
		
		AIFunction.tokenizer( params , 0, params.length(), p, ":,", "", "", "\"'", "", true );
		
		int len;
		if( (len = p.size())%2 == 0){
			for(int k=0;k<len;k+=2){
				String paramName = (String)p.get( k );
				String paramValue = (String)p.get( k+1 );
				paramValue = paramValue.replace("!@", ":");
				if( !reqres.setParam( paramName, paramValue)  )
					 errorLogging( "#1230 "+paramName+" "+paramValue );
			}
		}
	}
	/**
	 * Copies the stream into a byte array in 512-byte reads until end of stream. An IOException is
	 * logged and rethrown as #9030, and the stream is not closed here.
	 */
	private byte[] readStreamAll( InputStream in ) throws Exception{
		ByteArrayOutputStream bout = new  ByteArrayOutputStream(1024);
		
		byte[] buf = new byte[512];
		int len;
		
		BufferedInputStream bin = new BufferedInputStream(in, 512);
		
		try{
			while( ( len = bin.read( buf, 0, 512 ) ) != -1){
				bout.write(buf, 0, len);
			}
		}catch( IOException e ){
			errorLogging( "#9030 "+e );
			throw new Exception( "#9030 "+e );
		}
		return bout.toByteArray();
	}
	// the report url names this server (or the weblogic host of the settings)
	private boolean isThisServer(String host){
		String weblogic = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind");
		// Without the setting the array is empty, so only AIFunction.isThisServer decides. With
		// "weblogic,hostA,7002", the host hostA is also accepted, in any letter case.
		String[] weblogicArr = weblogic != null ? weblogic.split(",") : new String[0];
		return AIFunction.isThisServer(host, request)
				|| (weblogicArr.length > 2 && weblogic.indexOf("weblogic") != -1 && weblogicArr[1].equalsIgnoreCase(host));
	}
    /**
     * The name is "pdftoimg", then a random int that may be negative, then "-", a timestamp down
     * to milliseconds and ".jpg". The hh pattern is a 12-hour clock, so morning and evening hours
     * look the same and the random part keeps such names apart.
     */
    private String getFilename() {
        Random r = new Random();
        StringBuilder sb = new StringBuilder();
        sb.append("pdftoimg");
        int val = r.nextInt();
        sb.append(String.format("%d", val));
        sb.append("-");
        sb.append(SystemDate("yyMMddhhmmssSSS"));
        sb.append(".jpg");
        return sb.toString();
    }
    /**
     * Formats the current time with the given SimpleDateFormat pattern in the default time zone.
     */
    private String SystemDate(String timeFormat) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat);
        return dateFormat.format(cal.getTime());
    }
	/**
	 * The message string is built only when debug logging is on.
	 */
	private void debugLogging(Object obj ){
		if(log.isDebugEnabled()) log.debug("AR5toAI "+obj);
	}
	/**
	 * Every error message is prefixed with the class name.
	 */
	private void errorLogging( Object obj ){
		log.error("AR5toAI "+obj);
	}
}
