/*
 * Merges the PDFs produced by one or more report JSPs into a single server-side PDF, then returns
 * its path or streams it. mergeOut reads the report URL list, applies chainReportParams to reqres,
 * calls each URL back on this server in PDF mode with the caller's method and cookies, and
 * collects the saved-PDF path each call returns. It then picks a free file name under the
 * configured PDF directory, copies every page into it with optional encryption, and returns that
 * path. The runMerge variants decide whether the client gets an encrypted path, a plain path, or
 * the file as an attachment.
 */
package com.valtator.manager;

import ai.com.lowagie.text.Document;
import ai.com.lowagie.text.pdf.PdfAction;
import ai.com.lowagie.text.pdf.PdfCopy;
import ai.com.lowagie.text.pdf.PdfReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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

/**
* AIPdfMerge.java
* 여러 보고서 jsp를 PDF 모드로 호출하여 받은 PDF 파일들을 하나의 PDF로 병합한다
*/
public class AIPdfMerge {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private PageContext pageContext;
    private JspWriter out;

    private Logger log;
    /**
     * Only the five-argument constructor sets reqres, and mergeOut and the download branches
     * dereference it, so those paths need that constructor.
     */
    public AIreqres reqres = null;

    /**
     * HTTP method of the incoming request, upper-cased in mergeOut and reused for every chained
     * report call.
     */
    private String parameterTranferMethod;
    private String jspStr;

    private boolean printDialogFlag; // 병합된 PDF를 열 때 인쇄 대화상자를 띄움
    private String pdfFileName; // 외부 다운로드용...
    private String pdfSaveName; // 다운로드 파일명 (chainsavename 또는 pdfSaveName 파라미터)
    
    public AIPdfMerge(PageContext pageContext, HttpServletRequest request, HttpServletResponse response, Logger log){
        this.pageContext = pageContext;
        this.request = request;
        this.response = response;
        this.log = log;
        
        printDialogFlag = false;
        pdfFileName = "";
        pdfSaveName = "";
    }

    public AIPdfMerge(PageContext pageContext, HttpServletRequest request, HttpServletResponse response, Logger log, AIreqres reqres){
        this.pageContext = pageContext;
        this.request = request;
        this.response = response;
        this.log = log;
        
        printDialogFlag = false;
        pdfFileName = "";
        pdfSaveName = "";

        this.reqres = reqres;
    }

    /**
    * nameTag가 없으면 병합 후 암호화된 파일 경로를 JSON으로 출력하고,
    * nameTag가 있으면 해당 PDF 파일을 전송한다
    */
    @SneakyThrows
    public void runMerge(JspWriter out){
        String nameTag;

        // Without nameTag this is the first of two calls: merge and print the encrypted path as
        // JSON; the client then calls back with that value as nameTag.
        if((nameTag = request.getParameter("nameTag")) == null){
            // first request
            this.out = out;
            // Only this path adds the print-dialog open action to the merged PDF.
            printDialogFlag = true;
            String mergeout;
            mergeout = mergeOut();
            mergeout = AICipherAES128.encrypt(mergeout);
            out.println("[{\"targetURL\": \"" + mergeout + "\"}]");
        // second request
        }else{
            // nameTag must be the value printed by the first call; decrypting it yields the server
            // file path that is streamed back.
            nameTag = AICipherAES128.decrypt(nameTag);
            response.setContentType("application/pdf");
            BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());
            BufferedInputStream bis = getPdfFile(nameTag);
            byte[] buff = new byte[1024];
            int bytesRead;
            // Simple read/write loop.
            while(-1 != (bytesRead = bis.read(buff, 0, buff.length))){
                bos.write(buff, 0, bytesRead);
            }
            bos.close();
            bis.close();
        }
    }

    /**
    * chainReportParams에 pdfServerSave:true가 있으면 저장 경로를 출력하고,
    * 아니면 병합된 PDF를 첨부파일로 전송한다
    */
    @SneakyThrows
    public void runMerge(){
        String chainReportParams;
        // The match is case-insensitive, e.g. "pdfServerSave:TRUE" also takes this branch, which
        // prints the plain, unencrypted path and adds no print dialog.
        if((chainReportParams = request.getParameter("chainReportParams")) != null && chainReportParams.toLowerCase().indexOf("pdfserversave:true") != -1) {
            this.out = pageContext.getOut();
            String mergeout;
            mergeout = mergeOut();
            this.out.println("[{\"targetURL\": \"" + mergeout + "\"}]");
        }else{
            // Merging runs first, so a chainsavename in the report URLs can fill pdfSaveName
            // before it is checked.
            InputStream inputStream = getPdfFile(mergeOut());
            
            // Falls back to the pdfSaveName request parameter; the string "null" marks it absent
            // and selects the generated name from getFilename2.
            if(pdfSaveName.equals("")){
                pdfSaveName = reqres.getParam("pdfSaveName");
            }
            
            String header;
            if(pdfSaveName.equals("null")){
                header = "attachment; filename=" + getFilename2();
            }else{
                // Firefox and Safari get the name's default-charset bytes re-read as Latin-1, one
                // char per byte; other browsers get UTF-8 percent-encoding.
                if(reqres.getBrowser().indexOf("Firefox") != -1){
                    header = "attachment; filename=" + new String(pdfSaveName.getBytes(), "latin1");
                }else if(reqres.getBrowser().indexOf("Safari") != -1){
                    header = "attachment; filename=" + new String(pdfSaveName.getBytes(), "latin1");
                }else{
                    header = "attachment; filename=" + URLEncoder.encode(pdfSaveName, "utf-8");
                }
                // URLEncoder encodes spaces as "+", so they are turned back into spaces; this also
                // turns any literal "+" in a Firefox or Safari name into a space.
                header = header.replaceAll("\\+", " ");
            }
            
            response.setHeader("Content-Disposition", header);
            response.setContentType("application/pdf");
            // Sets the fileDownloadToken cookie to success along with the PDF; setHeader replaces
            // any Set-Cookie header set earlier.
            response.setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");
            BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());
            int bytesRead;
            byte[] buff = new byte[1024];
            // Simple read/write loop.
            while(-1 != (bytesRead = inputStream.read(buff, 0, buff.length))){
                bos.write(buff, 0, bytesRead);
            }
            bos.close();
            inputStream.close();
        }
    }


    /**
     * Same download as runMerge() but the name comes only from fileName; "null" selects
     * getFilename2, and any chainsavename value is not used.
     */
    @SneakyThrows
    public void runMerge(String fileName){
        InputStream inputStream = getPdfFile(mergeOut());

        String header;
        if(fileName.equals("null")){
            header = "attachment; filename=" + getFilename2();
        }else{
            if(reqres.getBrowser().indexOf("Firefox") != -1){
                header = "attachment; filename=" + new String(fileName.getBytes(), "latin1");
            }else if(reqres.getBrowser().indexOf("Safari") != -1){
                header = "attachment; filename=" + new String(fileName.getBytes(), "latin1");
            }else{
                header = "attachment; filename=" + URLEncoder.encode(fileName, "utf-8");
            }
            header = header.replaceAll("\\+", " ");
        }
        
        response.setHeader("Content-Disposition", header);
        response.setContentType("application/pdf");
        response.setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");
        BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());
        int bytesRead;
        byte[] buff = new byte[1024];
        // Simple read/write loop.
        while(-1 != (bytesRead = inputStream.read(buff, 0, buff.length))){
            bos.write(buff, 0, bytesRead);
        }
        bos.close();
        inputStream.close();
    }

    
    /**
     * Returns the path of the merged file; AIScriptManager.aiProps and aiURL must already be
     * initialised, and every failure is logged before an exception carrying its code is thrown.
     */
    @SneakyThrows
    private String mergeOut(){
        // key takes precedence over jspURL; when both are missing the merge stops with #1020.
        jspStr = request.getParameter("key");
        if(jspStr == null){
            jspStr = request.getParameter("jspURL");
            if(jspStr == null){
                String err = "#1020 \uc5f0\uacb0\ucd9c\ub825 \ud574\ub2f9 \ubcf4\uace0\uc11c url\uc774 \uc5c6\uc2b5\ub2c8\ub2e4...";
                errorLogging(err);
                throw new Exception(err);
            }
        }

        String jspParams = "";

        // A value not starting with http is decrypted and split at its last chainReportParams: +18
        // skips the 17-letter name and the following "=", and -1 drops the separator before it, so
        // "a.jsp?x=1&chainReportParams=p:1" gives URL "a.jsp?x=1" and params "p:1".
        if(!jspStr.toLowerCase().startsWith("http")){
            jspStr = AICipherAES128.decrypt(jspStr);
            jspParams = jspStr.substring(jspStr.lastIndexOf("chainReportParams") + 18);
            jspStr = jspStr.substring(0, jspStr.lastIndexOf("chainReportParams")-1);
        }else{
            jspParams = reqres.getParameterB("chainReportParams");
        }

        // create Parameter
        setParam(jspParams);

        //
        //send httpconnection
        //
        parameterTranferMethod = reqres.getRequest().getMethod();
        // A null method defaults to GET.
        if(parameterTranferMethod == null) parameterTranferMethod = "GET";
        parameterTranferMethod = parameterTranferMethod.toUpperCase();

        // Several reports are joined by "|", and each "!@" inside a URL is restored to "&" before
        // the call.
        String jspUrls[] = jspStr.split("\\|");

        //서버호출주소 강제변환
        String domainName, ipAddress;
        domainName = AIScriptManager.aiProps.getProperties("domainName");
        ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");
        for(int i = 0; i < jspUrls.length; i++){
            jspUrls[i] = jspUrls[i].replaceAll("!@", "&");
            // When both domainName and ipAddress are configured, every occurrence of the domain in
            // a URL is replaced by the address.
            if(domainName != null && ipAddress != null) jspUrls[i] = jspUrls[i].replace(domainName, ipAddress);
        }

        ArrayList<String> pdfArray = new ArrayList<String>();
        String[] tempValues;
        for(int i = 0; i < jspUrls.length; i++){
            // chainsavename 파라미터가 있으면 다운로드 파일명으로 사용
            String parameterStr = "";
            if(jspUrls[i].indexOf("?") != -1) parameterStr = jspUrls[i].substring(jspUrls[i].indexOf("?")+1);
            if(parameterStr.indexOf("chainsavename") != -1){
                // Example: query "reportParams=chainsavename:Sales,x:1&y=2" yields the token
                // "chainsavename:Sales", so pdfSaveName becomes "Sales.pdf"; with
                // "chainsavename:Sales&y=2" the text from "&" on is cut. A later URL with
                // chainsavename overwrites an earlier one.
                tempValues = parameterStr.substring(parameterStr.indexOf("chainsavename")).split(",");
                for(String v : tempValues){
                    String[] vArray = v.split(":");
                    if(vArray.length > 1 && vArray[0].toLowerCase().equals("chainsavename")){
                        if(vArray[1].indexOf("&") != -1){
                            pdfSaveName = vArray[1].substring(0, vArray[1].indexOf("&")) + ".pdf";
                        }else{
                            pdfSaveName = vArray[1] + ".pdf";
                        }
                        break;
                    }
                }
            }
            
            String jspParams2 = "", jspUrls1 = "";
            // For POST the query moves into jspParams2 as the body and the URL keeps only the
            // path. Both methods append reportMode=PDF and pdfEditable, and add
            // reportParams=pdfServerSave:true only when the URL does not already carry it.
            if(parameterTranferMethod.toUpperCase().equals("POST")){ // POST형식
                if(jspUrls[i].indexOf("?") != -1){
                    jspParams2 = jspUrls[i].substring(jspUrls[i].indexOf("?")+1);
                    if(jspParams2.indexOf("reportParams=pdfServerSave:true") != -1){
                        jspParams2 += "&reportMode=PDF&pdfEditable=true";
                    }else{
                        jspParams2 += "&reportMode=PDF&reportParams=pdfServerSave:true,pdfEditable:true";
                    }
                    
                    jspUrls1 = jspUrls[i].substring(0, jspUrls[i].indexOf("?"));
                }else{
                    jspParams2 = "reportMode=PDF&reportParams=pdfServerSave:true,pdfEditable:true";
                    jspUrls1 = jspUrls[i];
                }
            }else{ // GET형식
                if(jspUrls[i].indexOf("?") == -1){
                    jspUrls1 = jspUrls[i] + "?reportMode=PDF&reportParams=pdfServerSave:true,pdfEditable:true";
                }else{
                    if(jspUrls[i].indexOf("reportParams=pdfServerSave:true") == -1){
                        jspUrls1 = jspUrls[i] + "&reportMode=PDF&reportParams=pdfServerSave:true,pdfEditable:true";
                    }else{
                        jspUrls1 = jspUrls[i] + "&reportMode=PDF&pdfEditable=true";
                    }
                }
            }

            //
            // re-request
            //

            URL targetUrl = null;
            HttpURLConnection huc;
            try{ // 상태코드 처리를 위한 HttpURLConnection
                targetUrl = new URL(jspUrls1);
                // Only hosts that AIFunction.isThisServer accepts for this request are called; any
                // other host stops the merge with #1030.
                if(!AIFunction.isThisServer(targetUrl.getHost(), request)){
                    String err = "#1030 jsp call failed host=" + targetUrl.getHost();
                    errorLogging(err);
                    throw new Exception(err);
                }
                huc = (HttpURLConnection)targetUrl.openConnection();
                if(!parameterTranferMethod.toUpperCase().equals("GET")){
                    huc.setRequestMethod("POST");
                }else{
                    huc.setRequestMethod("GET");
                }
                huc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                huc.setRequestProperty("user-agent", request.getHeader("user-agent"));
                huc.setDoOutput(true); // 요청 본문 전송 허용

                // request에 쿠키가 있으면 정보를 변환시켜 준다
                if(request.getCookies() != null){
                    List cArray = Arrays.asList(request.getCookies());
                    Iterator cit = cArray.iterator();
                    StringBuffer sbuf = new StringBuffer();
                    while(cit.hasNext()){
                        Cookie c = (Cookie)cit.next();
                        if(!c.getValue().equals("")){
                            sbuf.append(c.getName());
                            sbuf.append("=");
                            sbuf.append(c.getValue());
                            sbuf.append("; ");
                        }
                    }
                    huc.setRequestProperty("Cookie", sbuf.toString());
                }
                if(!parameterTranferMethod.toUpperCase().equals("GET")){ // post이면 한글 처리를 위해 PrintWriter로 데이터를 전송한다
                    if(!jspParams2.equals("")){ // 파라미터가 있을때만
                        PrintWriter pw = new PrintWriter(new OutputStreamWriter(huc.getOutputStream(), "utf-8"));
                        pw.write(jspParams2);
                        pw.flush();
                        pw.close();
                    }
                }

                //상태코드
                int responseCode = huc.getResponseCode();
                // Any status other than 200 aborts; inside this try every exception, #1030
                // included, is logged again and rethrown as #1040.
                if(responseCode != HttpURLConnection.HTTP_OK){
                    String err = "#1030 jsp call failed resultCode=" + responseCode;
                    errorLogging(err);
                    throw new Exception(err);
                }
            }catch(Exception e){
                errorLogging("#1040 " + e);
                throw new Exception("#1040 " + e);
            }

            String pdfName = new String(readStreamAll(huc.getInputStream()), "utf-8");
            pdfName = pdfName.trim();
            // The body must have the form this class itself prints, [{"targetURL": "path"}]: 16
            // characters before the path and 3 after are cut, so [{"targetURL": "/pdf/a.pdf"}]
            // gives /pdf/a.pdf.
            pdfArray.add(pdfName.substring(16, pdfName.length()-3)); // [{"targetURL": "..."}] 에서 경로만 추출
        }

        // 저장할 파일을 결정한다.
        String filePath;
        // reqres.getParam yields the string "null" for an absent pdfsavename; a value containing
        // "/" is taken as a full path, any other as a name inside the PDF directory.
        if(!reqres.getParam("pdfsavename").equals("null")){
            String param = reqres.getParam("pdfsavename");

            if(param.indexOf("/") != -1){
                filePath = param;
            }else{
                filePath = AIScriptManager.aiURL.getPdfPath() + param;
            }
            // Both paths are canonicalised, so "../" segments or links resolving outside the PDF
            // directory end the merge; the directory itself also fails, because a separator must
            // follow it.
            if(!new File(filePath).getCanonicalPath().startsWith(new File(AIScriptManager.aiURL.getPdfPath()).getCanonicalPath() + File.separator)){
                String err = "pdfsavename path is outside the pdf directory: " + param;
                errorLogging(err);
                throw new Exception(err);
            }
        // 일반적인 상황시...
        }else{
            filePath = AIScriptManager.aiURL.getPdfPath() + getFilename();
        }

        // 같은 이름의 파일이 있으면 번호를 붙인다
        File saveFile = new File(filePath);
        // Example: if report.pdf exists, report(1).pdf, report(2).pdf and so on are tried, with
        // the number placed before the first ".pdf" or at the end when there is none; once (100)
        // is taken, a new generated name is used instead.
        if(saveFile.exists()){
            int count = 1;
            // 최대 100개까지만 허용함
            int idx = filePath.indexOf(".pdf");
            if(idx == -1) idx = filePath.length();
            String temp = filePath;
            boolean whileFlag = true;
            while(whileFlag){
                filePath = String.format("%s(%s)%s", temp.substring(0, idx), count, temp.substring(idx));
                saveFile = new File(filePath);
                if(count > 100){
                    filePath = AIScriptManager.aiURL.getPdfPath() + getFilename();
                    whileFlag = false;
                }else if(!saveFile.exists()){
                    whileFlag = false;
                }else{
                    count++;
                }
            }
        }

        FileOutputStream fos = null;
        ArrayList<PdfReader> readers = new ArrayList<PdfReader>();
        try{
            Document document = new Document();
            fos = new FileOutputStream(filePath);
            PdfCopy copy = new PdfCopy(document, fos);
            
            //
            // 파일별 보안설정
            //
            String password;
            // A non-empty userpassword becomes the open password; without one the file is still
            // encrypted with no password unless reqres.pdfEditable is true. Encryption has to be
            // set before document.open.
            if(!(password = reqres.getParam("userpassword")).equals("")){
                // 128비트 암호화 (권한값 2052, 암호화 방식 2)
                copy.setEncryption(password.getBytes("utf-8"), null, 2052, 2);
            }else{
                if(!reqres.pdfEditable){
                    copy.setEncryption(null, null, 2052, 2);
                }
            }

            document.open();

            // Pages are appended in report URL order; getImportedPage counts from 1, hence ++p,
            // which covers pages 1 to pages.
            for(int i = 0; i < pdfArray.size(); i++){
                PdfReader pdfReader = new PdfReader( pdfArray.get(i) );
                readers.add(pdfReader);
                int pages = pdfReader.getNumberOfPages();
                for(int p = 0; p < pages;){
                    copy.addPage(copy.getImportedPage(pdfReader, ++p));
                }
            }

            // 인쇄설정
            if(printDialogFlag) copy.setOpenAction(new PdfAction(PdfAction.PRINTDIALOG));

            document.close();
        }catch(Exception e){
            errorLogging("#1050 " + e);
            throw new Exception("#1050 " + e);
        }finally{
            // Readers and the output stream are closed whether or not the copy succeeded; a
            // failure to close the file is only logged.
            for(PdfReader r : readers) r.close();
            if(fos != null){
                try{ fos.close(); }catch(IOException e){ errorLogging("#1050 " + e); }
            }
        }

        return filePath;
    }



    /**
    * chainReportParams 문자열(key:value,...)을 reqres 파라미터로 설정한다
    */
    private void setParam(String paramStr){
        // 특수문자 !@는 :콜론으로 치환을 꼭해야 한다...
        List paramList = new ArrayList();
        // Splits the string at ":" and "," into a list that is read as alternating key and value,
        // e.g. "pdfsavename:a,userpassword:b" gives four entries.
        AIFunction.tokenizer(paramStr, 0, paramStr.length(), paramList, ":,", "", "", "\"'", "", true);
        int lsize = paramList.size();
        // An odd token count leaves the pairs unmatched, so then no parameter is applied at all.
        if (lsize % 2 == 0) {
            for (int i = 0; i < lsize; i = i + 2) {
                String key = (String)paramList.get(i);
                String value = ((String)paramList.get(i+1)).replace("!@", ":");
                // A pair that reqres.setParam rejects is logged with #1230 and the loop continues.
                if (!reqres.setParam(key, value)) {
                    errorLogging("#1230 " + key + " " + value);
                }
            }
        }
    }

    /**
     * On failure both the error and the file name are logged, and the cause is rethrown wrapped.
     */
    private BufferedInputStream getPdfFile(String fileName) throws Exception{
        try{
            return new BufferedInputStream(new FileInputStream(fileName));
        }catch(Exception e){
            errorLogging("#1060 " + e);
            errorLogging("#1061 " + fileName);
            throw new Exception(e);
        }
    }

    /**
     * nextInt can be negative, e.g. "AItoPDF-42-" followed by a 12-hour-clock timestamp down to
     * milliseconds; the name is not checked against existing files here.
     */
    private String getFilename(){
        Random gen = new Random();
        int num = gen.nextInt();
        return "AItoPDF" + String.format("%d", num) + "-" + SystemDate("yyMMddhhmmssSSS") + ".pdf";
    }

    /**
     * Download name used when no save name is given: pdfFileName plus ".pdf" if it is set,
     * otherwise a timestamp name precise to the minute.
     */
    private String getFilename2(){
        Random gen = new Random();
        int num = gen.nextInt();
        if(!pdfFileName.equals("")){
            return  pdfFileName + ".pdf";
        }else{
            return "AItoPDF-" + SystemDate("yyyyMMddhhmm") + ".pdf";
        }
    }

    /**
     * Buffers the whole stream in memory in 512-byte reads; a read error is logged and rethrown as
     * #9030.
     */
    private byte[] readStreamAll(InputStream ips) throws Exception{

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        byte[] buff = new byte[512];
        int read = 0;
        BufferedInputStream bis = new BufferedInputStream(ips, 512);
        try {
            while ((read = bis.read(buff, 0, 512)) != -1) {
                baos.write(buff, 0, read);
            }
        }catch (IOException e) {
            errorLogging("#9030 " + e);
            throw new Exception("#9030 " + e);
        }

        return baos.toByteArray();
    }

    /**
     * Formats the current time with the given SimpleDateFormat pattern.
     */
    private String SystemDate(String strType){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(strType);
        return formatter.format(cal.getTime());
    }

    //로거 메소드
    private void debugLogging(Object message){
        if(log.isDebugEnabled()){
            log.debug("AIPdfMerge " + message);
        }
    }
    /**
     * Every error line is prefixed with "AIPdfMerge " so this class's entries can be told apart in
     * the shared log.
     */
    private void errorLogging(Object message){
        log.error("AIPdfMerge " + message);
    }
}
