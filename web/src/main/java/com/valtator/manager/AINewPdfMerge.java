/*
 * Builds one merged PDF from a "|"-separated list of report URLs and PDF file paths, then either
 * streams it back in the HTTP response or saves it under the configured PDF folder and answers
 * with its path. runMerge picks the mode, and both modes first call getPdfFiles, which fills the
 * shared files list in input order. Each report URL is called on this server with reportMode=PDF
 * and pdfServerSave:true, so it saves its own PDF and replies with the same one-element targetURL
 * JSON that the server-save mode writes. The pages of every collected file are then appended in
 * order with PdfCopy. Parameters from chainReportParams are pushed into reqres before the merge
 * reads userpassword, pdfEditable and init_mode from it.
 */
package com.valtator.manager;

import ai.com.lowagie.text.Document;
import ai.com.lowagie.text.pdf.PdfAction;
import ai.com.lowagie.text.pdf.PdfCopy;
import ai.com.lowagie.text.pdf.PdfReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

import sun.net.www.protocol.https.Handler;

public class AINewPdfMerge {

	private HttpServletRequest request;
	private HttpServletResponse response;
	private PageContext pageContext; 
	private JspWriter out;
	private Logger log;

	public AIreqres reqres = null;

	private String parameterTranferMethod;
	private String jspStr;

	/**
	 * Source PDF paths in the order of the jspURL segments; getPdfFiles only appends to it, so one
	 * instance should serve one merge.
	 */
	ArrayList<String> files;
	
	public AINewPdfMerge(PageContext _pageContext, HttpServletRequest _request, HttpServletResponse _response, Logger _log,AIreqres _reqres) {

		pageContext = _pageContext;
		request = _request;
		response = _response;
		log = _log;
		reqres = _reqres;

		files = new ArrayList<String>();
	}

	@SneakyThrows
	public void runMerge(JspWriter _out) {
		String chainReportParams = "";
		
		// pdfServerSave:true 이면 서버에 저장하고 저장 경로를 응답
		if((chainReportParams=request.getParameter("chainReportParams")) != null && 
				(chainReportParams.toLowerCase().indexOf("pdfserversave:true")) != -1) {
			String mergePdfFile = mergePdfServerSave();
			response.getOutputStream().print("[{\"targetURL\": \""+mergePdfFile+"\"}]");
					
		} else {
			out = _out ;
			mergePdf();	
		}
	}
	
	@SneakyThrows
	private String mergePdfServerSave() {
		//1. page files 불러오기
		getPdfFiles();
		
		String savePdfPath = "";
		// 파일 path & 파일 이름
		if(! reqres.getParam("pdfsavename").equals("null"))  {
			String filename = reqres.getParam("pdfsavename");
			if(filename.indexOf("/") != -1) {
				savePdfPath = filename;
			} else {
				savePdfPath = AIScriptManager.aiURL.getPdfPath() + filename;
			}
			if(! isUnderPdfPath(savePdfPath)) {
				String message = "#1050 invalid pdfsavename " + filename;
				errorLogging(message);
				throw new Exception(message);
			}
		} else {
			savePdfPath = AIScriptManager.aiURL.getPdfPath() + getFilename();
		}
		// On a name clash "(n)" goes before the first ".pdf": "out.pdf" becomes "out(1).pdf", then
		// "out(2).pdf", and without ".pdf" the suffix is appended at the end. After "(100)" is
		// also taken, a random name is used instead.
		File savePdffile = new File(savePdfPath);
		if(savePdffile.exists()) {
			int index = 1;
			int istart = savePdfPath.indexOf(".pdf");
			if(istart == -1) istart = savePdfPath.length();
			String tmpFileName = savePdfPath;
			while(true) {
				savePdfPath = String.format("%s(%s)%s", tmpFileName.substring(0, istart), index, tmpFileName.substring(istart));
				File tmpFile = new File(savePdfPath);
				if(index > 100) {
					savePdfPath = AIScriptManager.aiURL.getPdfPath() + getFilename();
					break;
				}
				if (! tmpFile.exists()) break;
				index +=1;
			}
		}
		
		//2. pdf 파일 저장
		Document document = null;
		try {
	        document = new Document();
	        FileOutputStream fos= new FileOutputStream(savePdfPath);
	         
	        //create PdfCopy instance
	        PdfCopy copy = new PdfCopy(document, fos);

	        //user password
	        String userPassword = reqres.getParam("userpassword");
			// A user password makes readers ask for it before opening the file.
			if(! userPassword.equals("")) {
				copy.setEncryption(userPassword.getBytes("utf-8"), null, 2052, 2);
			}else {
				//pw 없고 수정 불가일 때 권한만 제한
				if(!reqres.pdfEditable) {
					copy.setEncryption(null, null, 2052, 2);
				}
			}
	        document.open();
	        for(int i =0; i <files.size(); i++) {
	        	int n;
	        	// Pages are numbered from 1, so the pre-increment imports pages 1 through n. The
	        	// finally closes each source reader even when an import fails.
	        	PdfReader reader = new PdfReader(files.get(i), null);
	        	try {
	        		n = reader.getNumberOfPages();
	        		for(int page = 0; page < n;) {
	        			copy.addPage(copy.getImportedPage(reader, ++page));
	        		}
	        	} finally {
	        		reader.close();
	        	}
	        }
        
	        // In print_dialog mode the merged PDF carries an open action that shows the viewer's
	        // print dialog.
	        if(reqres.init_mode.equals("print_dialog")) {
	        	copy.setOpenAction(new PdfAction(PdfAction.PRINTDIALOG));
	        }
	        
	        document.close();
			
	    } catch(Exception e){
	    	if (document != null) {
	    	    document.close();
	    	}
	    	
	    	errorLogging("#1050 "+e);
	        throw new Exception("#1050 "+e);
	    }
		
		return savePdfPath;
	}
	
	@SneakyThrows
	private void mergePdf() {
		
		//1. page files 불러오기
		getPdfFiles();
		
		//2. response setting
		Document document = null;
		try {
			// 문서 이름
			if (! reqres.init_mode.equals("print_dialog") ) {
				String contentDispositionVal = "";
				if(reqres.pdfSavename.equals("null")) contentDispositionVal = "attachment; filename=noname.pdf";
				else {
					// Firefox and Safari get the name's bytes read back as latin1, while other
					// browsers get UTF-8 URL encoding. The plus replacement undoes the space
					// encoding there, for example "my report.pdf" to "my+report.pdf" to "my
					// report.pdf".
					if(reqres.getBrowser().indexOf("Firefox") != -1) {
						contentDispositionVal = "attachment; filename=" + new String(reqres.pdfSavename.getBytes(), "latin1");
					} else if(reqres.getBrowser().indexOf("Safari") != -1) {
						contentDispositionVal = "attachment; filename=" + new String(reqres.pdfSavename.getBytes(), "latin1");
					} else {
						contentDispositionVal = "attachment; filename=" + URLEncoder.encode(reqres.pdfSavename,"utf-8");
					}
					contentDispositionVal = contentDispositionVal.replaceAll("\\+", " ");	
				}
				response.setHeader("Content-Disposition", contentDispositionVal);
			}
			response.setHeader("Content-Description", "JSP Generated Data");
			response.setContentType("application/pdf");

			response.setHeader("Set-Cookie", "fileDownloadToken="+"success"+"; Path=/");
			
	        document = new Document();
	         
	        //create PdfCopy instance
	        PdfCopy copy = new PdfCopy(document, response.getOutputStream());

	        //user password
	        String userPassword = reqres.getParam("userpassword");
			if(! userPassword.equals("")) {
				copy.setEncryption(userPassword.getBytes("utf-8"), null, 2052, 2);
			}else {
				//pw 없고 수정 불가일 때 권한만 제한
				if(!reqres.pdfEditable) {
					copy.setEncryption(null, null, 2052, 2);
				}
			}
	        document.open();
	        for(int i =0; i <files.size(); i++) {
	        	int n;
	        	PdfReader reader = new PdfReader(files.get(i), null);
	        	try {
	        		n = reader.getNumberOfPages();
	        		for(int page = 0; page < n;) {
	        			copy.addPage(copy.getImportedPage(reader, ++page));
	        		}
	        	} finally {
	        		reader.close();
	        	}
	        }
        
	        if(reqres.init_mode.equals("print_dialog")) {
	        	copy.setOpenAction(new PdfAction(PdfAction.PRINTDIALOG));
	        }
	        
	        document.close();
	    } catch(Exception e){
	    	if (document != null) {
	    	    document.close();
	    	}
	    	
	    	errorLogging("#1050 "+e);
	        throw new Exception("#1050 "+e);
	    }
	}
	
	@SneakyThrows
	private void getPdfFiles(){
		/* common process */
		this.jspStr = reqres.getParameterB("jspURL");

		if(jspStr.equals("")) {
			String message = "#1020 해당 보고서 url이 없습니다...";
			errorLogging(message);
			throw new Exception(message);
		}

			
		setParam(reqres.getParameterB("chainReportParams"));

		// The incoming request's method decides how every report URL is called.
		this.parameterTranferMethod = reqres.getRequest().getMethod();
		if (parameterTranferMethod == null)
			parameterTranferMethod = "GET";
		parameterTranferMethod = parameterTranferMethod.toUpperCase();
		String [] pdfUrlarry = jspStr.split("\\|");



		String domainName = AIScriptManager.aiProps.getProperties("domainName");
		String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");

		for(int i = 0; i < pdfUrlarry.length; i++) {
			pdfUrlarry[i] = pdfUrlarry[i].replaceAll("!@", "&");
			 
			if(domainName!=null&&ipAddress!=null){
				pdfUrlarry[i] = pdfUrlarry[i].replace(domainName, ipAddress);
			}
		}

		for(int i =0; i < pdfUrlarry.length; i++) {
			// Segments containing ".jsp" or ".do" anywhere are called as reports, and other
			// segments ending in ".pdf" are read as files. Any remaining segment is skipped
			// without an error.
			if(pdfUrlarry[i].indexOf(".jsp") != -1 || pdfUrlarry[i].indexOf(".do") != -1) {
				String newParam;
				String targetURL;
				// For POST the query string moves into the body, so "a.jsp?x=1" is sent to "a.jsp"
				// with body "x=1&reportMode=PDF&reportParams=pdfServerSave:true,pdfEditable:true".
				// For GET the same pair is appended after "?" or "&".
				if(parameterTranferMethod.toUpperCase().equals("POST")) {
					if(pdfUrlarry[i].indexOf("?") != -1) {
						newParam = pdfUrlarry[i].substring(pdfUrlarry[i].indexOf("?")+1);
						newParam = newParam + "&reportMode=PDF&reportParams=pdfServerSave:true,pdfEditable:true";
						targetURL = pdfUrlarry[i].substring(0,pdfUrlarry[i].indexOf("?"));
					} else {
						newParam = "reportMode=PDF&reportParams=pdfServerSave:true,pdfEditable:true";
						targetURL = pdfUrlarry[i];
					}
				} else {
					newParam = "";
					if(pdfUrlarry[i].indexOf("?") == -1) {
						targetURL = pdfUrlarry[i]+"?reportMode=PDF&reportParams=pdfServerSave:true,pdfEditable:true";;
					} else {
						targetURL = pdfUrlarry[i]+"&reportMode=PDF&reportParams=pdfServerSave:true,pdfEditable:true";
					}
				}
				
				byte[] result = null;
				HttpURLConnection uc;
				
				try {
					String property;
					// With a weblogic kind of at least three comma fields, such as
					// "weblogic,host,7002", field 1 is the host and field 2 the port of an https
					// URL whose file part is targetURL.
					if ((property = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind")) != null && property.indexOf("weblogic") != -1) {
						String [] webContainerInfo;
						if((webContainerInfo = property.split(",")).length > 2) {
							uc = (HttpURLConnection) new URL("https", webContainerInfo[1], AIFunction.atoi(webContainerInfo[2]) ,targetURL, new Handler()).openConnection();
						} else {
							uc = (HttpURLConnection) new URL(targetURL).openConnection();
						}
					} else {
						uc = (HttpURLConnection) new URL(targetURL).openConnection();
					}
					// The host is checked before any request is sent, and only this server or the
					// configured weblogic host is accepted.
					if(! isThisServer(uc.getURL().getHost())) {
						String message = "#1030 jsp call failed host="+uc.getURL().getHost();
						errorLogging(message);
						throw new Exception(message);
					}
					
					//Get Post 
					if( ! parameterTranferMethod.toUpperCase().equals("GET"))
						uc.setRequestMethod("POST");
					else 
						uc.setRequestMethod("GET");
					
					uc.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
					uc.setRequestProperty("user-agent", request.getHeader("user-agent"));
	                uc.setDoOutput(true);
	                //cookie
	                if(request.getCookies() != null) {
	                	Iterator itr = Arrays.asList(request.getCookies()).iterator();
	                	StringBuffer cookie = new StringBuffer();
	                	while(itr.hasNext()) {
	                		Cookie c = (Cookie) itr.next();
	                		if(! c.getValue().equals("")) {
	                			cookie.append(c.getName());
	                			cookie.append("=");
	                			cookie.append(c.getValue());
	                			cookie.append("; ");
	                		}
	                	}
	                	uc.setRequestProperty("Cookie", cookie.toString());
	                }
	                
	                //Post
	                if( ! parameterTranferMethod.toUpperCase().equals("GET") && (! newParam.equals(""))) {
	                	PrintWriter osw = new PrintWriter(new OutputStreamWriter(uc.getOutputStream(),"utf-8"));
		                osw.write(newParam);
		                osw.flush();
		                osw.close();
	                }

					int resultCode = uc.getResponseCode();

					// A non-200 status is rethrown by the catch below, so the message ends up as
					// "#1040 java.lang.Exception: #1030 jsp call failed resultCode=500".
					if(resultCode != 200) {
						String message = "#1030 jsp call failed resultCode="+resultCode;
						errorLogging(message);
						throw new Exception(message);
					}
				} catch(Exception e) {
					errorLogging("#1040 "+e);
					throw new Exception("#1040 "+e);
				}
				
				//response  pdf path 읽기
				result = readStreamAll(uc.getInputStream());
				String testStrTmp = new String(result, "utf-8");
				testStrTmp = testStrTmp.trim();
				// Strips the 16-character prefix "[{\"targetURL\": \"" and the 3-character suffix
				// "\"}]" from the reply, leaving the saved file path.
				files.add(testStrTmp.substring(16, testStrTmp.length() - 3));
			} else if(pdfUrlarry[i].endsWith(".pdf")) {
				String property;
				if((property = AIScriptManager.aiProps.getProperties("attachFilePath")) == null)
					property = "";
				// The attachFilePath prefix is joined without a separator. ".." segments are
				// refused only when a prefix is configured, and a file that does not exist is
				// skipped without an error.
				String pdfAbsoluteFilePath = property + pdfUrlarry[i];
	    		
		    	File f;
		    	if((property.equals("") || !hasParentSegment(pdfUrlarry[i])) && (f = new File(pdfAbsoluteFilePath)).exists()) {
		    		files.add(pdfAbsoluteFilePath);
		    	}
			}
		}
	}
	
	// param이 a:b,c:d 식으로 저장되어 있음
	private void setParam(String pdfParamStr) {
		
		List tokens=new ArrayList();
		
		AIFunction.tokenizer( pdfParamStr, 0, pdfParamStr.length(), tokens, ":,", "", "", "\"'", "", true);
		
		int size=tokens.size();
		if( size%2 == 0 ){
			for( int i=0; i<size; i+=2 ){
				String name=(String)tokens.get(i);
				String value=(String)tokens.get(i+1);
				
				value=value.replace("!@", ":");
				
				// A name that reqres refuses is logged as #1230, and the remaining pairs are still
				// applied.
				if( ! reqres.setParam(name, value) ){
					StringBuffer sb = new StringBuffer().append("#1230 ").append(name).append(" ").append(value);
					errorLogging(sb.toString());
				}
			}
		}
	}
	
	/** InputStream -> byte[] read all */
	private byte[] readStreamAll(InputStream is) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		byte[] buf = new byte[512];
		BufferedInputStream bis = new BufferedInputStream(is, 512);
		
		try{
			for(int l; (l=bis.read( buf, 0, 512)) != -1;) {
				bout.write(buf, 0, l);				
			}
		} catch(IOException e) {
			errorLogging("#9030 "+e);
			throw new Exception("#9030 "+e);
		}
		return bout.toByteArray();
	}
	
	// 파일 이름 형식 : mergePdf<난수>-yyMMddhhmmssSSS.pdf
	private String getFilename(){
		Random random = new Random();
		int randVal = random.nextInt();

		return "mergePdf"+String.format("%d", randVal)+"-"+SystemDate("yyMMddhhmmssSSS")+".pdf";
	}
	
	// 저장 경로가 pdf 저장 폴더 안에 있는지 확인
	private boolean isUnderPdfPath(String path) throws IOException {
		String base = new File(AIScriptManager.aiURL.getPdfPath() + "_").getCanonicalFile().getParent();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	// 첨부 파일 이름에 상위 폴더(..) 경로가 있는지 확인
	private boolean hasParentSegment(String name) {
		return ("/" + name.replace('\\', '/') + "/").indexOf("/../") != -1;
	}
	
	// 보고서 url이 이 서버를 가리키는지 확인 (weblogic 설정 서버 포함)
	private boolean isThisServer(String host) {
		String kind = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind");
		String[] kindArgs = kind != null ? kind.split(",") : new String[0];
		return AIFunction.isThisServer(host, request)
				|| (kindArgs.length > 2 && kind.indexOf("weblogic") != -1 && host.equalsIgnoreCase(kindArgs[1]));
	}
	
	/**
	 * Formats the current time in the default time zone and locale.
	 */
	private String  SystemDate(String format){
		Calendar cal = Calendar.getInstance(); 
		SimpleDateFormat fmt = new SimpleDateFormat(format);
		return fmt.format(cal.getTime());
	}
	
	private void debugLogging(Object _log) {
		if(log.isDebugEnabled()) {
			log.debug("AIPdfMerge "+_log);
		}
	}
	
	private void errorLogging(Object _log) {
		log.error("AIPdfMerge "+_log);
	}
}
