/*
 * Builds one .xls workbook from several report pages. mergeOut reads the "key" or "jspURL"
 * parameter and splits it on "|". It calls each URL on this server, asking it to save an Excel
 * file, reads back the saved path, and copies every sheet of every file, in URL order, into a new
 * HSSFWorkbook written under the pdfPath folder. Sheet copying moves rows, cells, styles, fonts,
 * merged regions and simple drawing shapes, remapping colors into the target palette through a
 * shared slot counter. runMerge(JspWriter) answers with the written path as JSON; runMerge()
 * streams the file back as a download.
 */
package com.valtator.manager;

import ai.org.apache.poi.hssf.usermodel.HSSFCell;
import ai.org.apache.poi.hssf.usermodel.HSSFCellStyle;
import ai.org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import ai.org.apache.poi.hssf.usermodel.HSSFFont;
import ai.org.apache.poi.hssf.usermodel.HSSFPalette;
import ai.org.apache.poi.hssf.usermodel.HSSFPatriarch;
import ai.org.apache.poi.hssf.usermodel.HSSFPicture;
import ai.org.apache.poi.hssf.usermodel.HSSFPictureData;
import ai.org.apache.poi.hssf.usermodel.HSSFRichTextString;
import ai.org.apache.poi.hssf.usermodel.HSSFRow;
import ai.org.apache.poi.hssf.usermodel.HSSFShape;
import ai.org.apache.poi.hssf.usermodel.HSSFSheet;
import ai.org.apache.poi.hssf.usermodel.HSSFSimpleShape;
import ai.org.apache.poi.hssf.usermodel.HSSFTextbox;
import ai.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import ai.org.apache.poi.hssf.util.HSSFColor;
import ai.org.apache.poi.ss.util.CellRangeAddress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

public class AIExcelMerge
{
    /**
     * Incoming request: its "key"/"jspURL" parameters are read, its user-agent header and cookies
     * are forwarded to each report call, and it is passed to the host check.
     */
    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    private PageContext pageContext = null;
    private JspWriter out = null;
    private Logger log = null;
    /**
     * Helper for request parameters and browser name; setParam writes chain parameters into it,
     * and getParameterB and getParam read from it.
     */
    public AIreqres reqres = null;
    
    /**
     * Method of the incoming request, upper-cased, defaulting to GET; it decides whether report
     * calls send their query as a POST body or inside the URL.
     */
    private String parameterTranferMethod;
    /**
     * Report URL list, after optional decryption and removal of the chainReportParams tail, with
     * several URLs joined by "|".
     */
    private String jspStr;
    /**
     * Fixed output file name; while it is empty, getFilename and getFilename2 generate one.
     */
    private String excelFileName;
    /**
     * Download name for runMerge(); empty means read the "excelSaveName" parameter, and the
     * literal text "null" means use getFilename2.
     */
    private String excelSaveName;
    
    // 새 색상을 등록할 때 덮어쓸 팔레트 인덱스
    private final static short[] extraPalette = new short[]{27, 32, 33, 34, 35, 36, 37, 38, 39};

    /**
     * How many extraPalette slots have been overwritten so far; it only grows, across every sheet
     * and file of one merge, and once it reaches nine getColorIndex switches to nearest-match
     * lookup.
     */
    private int curExtraPaletteIndex;
    /**
     * Custom palette of the target workbook, set in mergeOut before mergeExcelFiles runs;
     * getColorIndex reads and writes it, so copying cannot start before it is set.
     */
    private HSSFPalette palette;
    /**
     * Merged regions already added to the current target sheet; copySheets replaces it with an
     * empty set for each sheet, and copyRow consults it so each region is added only once.
     */
    private Set<CellRangeAddressWrapper> copiedMergedRegions = new TreeSet<CellRangeAddressWrapper>();

	
    
    /**
     * Keeps the servlet objects and logger for later calls; the empty file names are the values
     * getFilename, getFilename2 and runMerge test for.
     */
    public AIExcelMerge(PageContext pageContext, HttpServletRequest request, HttpServletResponse response, Logger logger, AIreqres ir)
    {
        this.pageContext = pageContext;
        this.request = request;
        this.response = response;
        this.log = logger;
        this.excelFileName = "";
        this.excelSaveName = "";
        this.reqres = ir;
        curExtraPaletteIndex = 0;
    }
    
    public void runMerge(JspWriter out)
    {
        this.out = out;
        String filename = mergeOut();
        try
        {
            // The 16-character prefix and 3-character suffix of this line are exactly what
            // mergeOut strips from each report reply, so a report answering through this method
            // feeds mergeOut directly.
            out.println("[{\"targetURL\": \"" + filename + "\"}]");
        }
        catch (IOException ex)
        {
            // An IOException from the writer leaves unwrapped through sneakyThrow, although the
            // method declares no checked exception.
            throw sneakyThrow(ex);
        }
    }
    
    /**
     * Merges, then sends the written file as the HTTP response body with an attachment
     * Content-Disposition header.
     */
    public void runMerge()
    {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try
        {
            String filename = mergeOut();
            String contentDisposition = null;

            bis = getExcelFile(filename);

            if (excelSaveName.equals("")) {
                excelSaveName = reqres.getParam("excelSaveName");
            }
            // The string "null", as opposed to an empty value, selects a generated name such as
            // AItoExcel-<yyyyMMddhhmm>.xls.
            if (excelSaveName.equals("null"))
                contentDisposition = "attachment; filename=" + getFilename2();
            else {
                // Firefox and Safari get the platform-encoded bytes of the name reread as latin1,
                // so the header carries the raw bytes; every other browser gets a UTF-8
                // percent-encoded name.
                if (reqres.getBrowser().indexOf("Firefox") != -1)
                    contentDisposition = "attachment; filename=" + new String(excelSaveName.getBytes(), "latin1");
                else if (reqres.getBrowser().indexOf("Safari") != -1) {
                    contentDisposition = "attachment; filename=" + new String(excelSaveName.getBytes(), "latin1");
                }
                else {
                    contentDisposition = "attachment; filename=" + URLEncoder.encode(excelSaveName, "utf-8");
                }
                // URLEncoder turns spaces into "+", so "my report.xls" becomes "my+report.xls" and
                // this replace restores the space; in the Firefox and Safari branches a literal
                // "+" in the name also becomes a space.
                contentDisposition = contentDisposition.replaceAll("\\+", " ");
            }
            response.setHeader("Content-Disposition", contentDisposition);
            response.setContentType("application/vnd.ms-excel");

            // Sends a fileDownloadToken=success cookie on path / along with the file; setHeader
            // replaces any Set-Cookie header set earlier on this response.
            response.setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");
            bos = new BufferedOutputStream(response.getOutputStream());

            // Copies the file in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            // Closing here and nulling the variables keeps the finally block from closing them a
            // second time; on failure the finally block closes whatever is still open.
            bos.close();
            bos = null;
            bis.close();
            bis = null;
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
        finally
        {
            closeQuietly(bos);
            closeQuietly(bis);
        }
    }

    /**
     * Closes c when non-null and drops any IOException, so cleanup never replaces an exception
     * already in flight.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c == null)
        {
            return;
        }
        try
        {
            c.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Runs the whole merge and returns the path of the written .xls; every failure is logged with
     * a #10xx code and rethrown unchecked.
     */
    private String mergeOut() 
    {
        /*
         * 발급 사이트 URL구성을 |로 주면 각각 호출해서 합쳐서 Excel로 빼 줌
         */
        String res;
        try
        {
            // The "key" parameter wins over "jspURL"; with neither present the merge stops with
            // #1020.
            jspStr = this.request.getParameter("key");
            if(jspStr == null)
            {
                jspStr = this.request.getParameter("jspURL");
                if(jspStr == null)
                {
                    String logmessage = "#1020 연결출력 해당 보고서 url이 없습니다...";
                    this.errorLogging(logmessage);
                    throw new Exception(logmessage);
                }
            }
            
            String chainReportParams = "";
            if(!jspStr.toLowerCase().startsWith("http"))
            {
                // Values not starting with "http" (case ignored) go through AICipherAES128.decrypt
                // and must carry a chainReportParams part at their end.
                jspStr = AICipherAES128.decrypt(jspStr);
                // Skips the 17-character name plus one separator: for
                // "...r.jsp?a=1&chainReportParams=x:1" the params become "x:1", and the next line
                // leaves "...r.jsp?a=1", its -1 dropping the "&".
                chainReportParams = jspStr.substring(jspStr.lastIndexOf("chainReportParams")+18);
                jspStr = jspStr.substring(0,jspStr.lastIndexOf("chainReportParams")-1);
            }
            else
            {
                // Plain http URLs take the chain parameters from a separate request parameter
                // instead.
                chainReportParams = this.reqres.getParameterB("chainReportParams");
            }
            
            // Chain parameters are pushed into reqres before any report is called.
            setParam(chainReportParams);
            
            // GET or POST of the incoming request decides below how each report URL is called.
            parameterTranferMethod = this.reqres.getRequest().getMethod();
            if(parameterTranferMethod == null)
            {
                parameterTranferMethod = "GET";
            }
            parameterTranferMethod = parameterTranferMethod.toUpperCase();

            // Several reports come in one value separated by "|"; each is fetched and merged in
            // this order.
            String[] jspStrs = jspStr.split("\\|");
            String domainName = AIScriptManager.aiProps.getProperties("domainName");
            String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");
            // URL의 도메인명을 설정된 IP주소로 바꾸어 주는 로직
            for (int i=0;i<jspStrs.length;i++) 
            { 
                // Inside one URL "!@" stands for "&", so "r.jsp?a=1!@b=2" becomes "r.jsp?a=1&b=2".
                jspStrs[i] = jspStrs[i].replaceAll("!@","&");
                if(domainName != null && ipAddress != null)
                {
                    // When both domainName and ipAddress are configured, every occurrence of the
                    // domain text in the URL is replaced, so the call goes to the configured
                    // address.
                    jspStrs[i] = jspStrs[i].replace(domainName,ipAddress);
                }
            }
            
            // Server-side paths of the saved Excel files, one per URL, in call order.
            ArrayList<String> excelFiles = new ArrayList<String>();
            for (int g=0;g < jspStrs.length;g++) 
            {
                URL url = null;
                HttpURLConnection con = null;
                String apiURL = null;
                String postParams = "";
                if (parameterTranferMethod.toUpperCase().equals("POST"))
                {
                    if (jspStrs[g].indexOf("?") != -1)
                    {
                        postParams = jspStrs[g].substring(jspStrs[g].indexOf("?")+1);
                        // If the query already asks for pdfServerSave:true, only reportMode=EXCEL
                        // is added, so no second reportParams is appended.
                        if(postParams.indexOf("reportParams=pdfServerSave:true") != -1)
                        {
                            postParams += "&reportMode=EXCEL";
                        }
                        else
                        {
                            postParams += "&reportMode=EXCEL&reportParams=excelServerSave:true";
                        }
                        apiURL = jspStrs[g].substring(0,jspStrs[g].indexOf("?"));
                    }
                    else
                    {
                        postParams = "reportMode=EXCEL&reportParams=excelServerSave:true";
                        apiURL = jspStrs[g];
                    }
                    
                }
                else
                {
                    postParams = "";
                    if (jspStrs[g].indexOf("?") == -1)
                    {
                        apiURL = jspStrs[g] + "?reportMode=EXCEL&reportParams=excelServerSave:true";
                    }
                    else
                    {
                        if(jspStrs[g].indexOf("reportParams=pdfServerSave:true") == -1)
                        {
                            apiURL = jspStrs[g] + "&reportMode=EXCEL&reportParams=excelServerSave:true";
                        }
                        else
                        {
                            apiURL = jspStrs[g] + "&reportMode=EXCEL";
                        }
                    }
                }
                
                try {
                    url = new URL(apiURL);
                    // Only hosts that AIFunction.isThisServer accepts for this request are called;
                    // otherwise #1030 is thrown and rewrapped below as #1040.
                    if(!AIFunction.isThisServer(url.getHost(), request))
                    {
                        String logmessage = "#1030 jsp call failed host="+url.getHost();
                        this.errorLogging(logmessage);
                        throw new Exception(logmessage);
                    }
                    con = (HttpURLConnection)url.openConnection();
                    // A method other than GET, including one that took the URL branch above, is
                    // sent as POST; a body is written only when postParams is non-empty.
                    if(!parameterTranferMethod.toUpperCase().equals("GET")){
                        con.setRequestMethod("POST");
                    }else{
                        con.setRequestMethod("GET");
                    }
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    // The caller's user-agent and cookies are passed on, so the report page sees
                    // the same browser string and cookies.
                    con.setRequestProperty("user-agent", this.request.getHeader("user-agent"));
                    con.setDoOutput(true);
                    Cookie[] cookies = this.request.getCookies();
                    StringBuffer cookie = new StringBuffer();
                    if(cookies != null){
                        Iterator cookIt=Arrays.asList(cookies).iterator();
                        Cookie temp;
                        while(cookIt.hasNext()){
                            temp=(Cookie)cookIt.next();
                            // Cookies with an empty value are left out; the rest are joined as
                            // "name=value; " pairs.
                            if(!temp.getValue().equals("")){
                                cookie.append(temp.getName());
                                cookie.append("=");
                                cookie.append(temp.getValue());
                                cookie.append("; ");
                            }
                        }
                        con.setRequestProperty("Cookie", cookie.toString());
                    }
                    
                    if(!parameterTranferMethod.toUpperCase().equals("GET") && !postParams.equals("")){
                        PrintWriter out2 = new PrintWriter(new OutputStreamWriter(con.getOutputStream(), "utf-8"));
                        out2.write(postParams);
                        out2.flush();
                        out2.close();
                    }
                    // Anything but 200 fails the whole merge; the thrown #1030 is caught right
                    // below and rethrown as #1040, so it is logged twice.
                    int responseCode = con.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        // 정상적으로 응답이 리턴되었을때
                    } else {
                        String logmessage = "#1030 jsp call failed resultCode="+responseCode;
                        this.errorLogging(logmessage);
                        throw new Exception(logmessage);
                    }
                } catch (Exception e) {
                    this.errorLogging("#1040 " + e);
                    throw new Exception("#1040 " + e);
                }
                // 응답 본문 읽기 시작
                byte[] inputByte = readStreamAll(con.getInputStream());
                
                // The reply body is decoded as UTF-8 and trimmed before the path is cut out.
                String resstr = new String(inputByte,"utf-8");
                // 응답에서 변환된 Excel파일의 저장 경로를 꺼낸다
                res = resstr.trim();
                // Drops 16 leading and 3 trailing characters, the shape runMerge(JspWriter)
                // prints: [{"targetURL": "/data/a.xls"}] yields /data/a.xls.
                res = res.substring(16, (res.length()-3));
                // 저장 경로는 Excel 저장 폴더(pdfPath) 안에 있어야 한다
                if(!new File(res).getCanonicalPath().startsWith(new File(AIScriptManager.aiURL.getPdfPath()).getCanonicalPath() + File.separator))
                {
                    // Reached when the canonical path does not lie under the canonical pdfPath
                    // plus a separator, for example pdfPath/../a.xls; the pdfPath folder itself
                    // fails the check too.
                    String logmessage = "#1040 excel file path outside pdfPath: "+res;
                    this.errorLogging(logmessage);
                    throw new Exception(logmessage);
                }
                excelFiles.add(res);
                
           
            } 

            // 같은 이름의 파일이 있으면 번호를 붙인 이름을 찾는다
            String fileLocation = AIScriptManager.aiURL.getPdfPath() + getFilename();
            // If the generated name already exists in pdfPath, numbered variants are tried.
            File targetFile = new File(fileLocation);
            if ( targetFile.exists() == true )
            { 
                int i = 1;
                // Position of ".xls" in the full path, where the number is inserted; names made by
                // getFilename always end in .xls.
                int dotCount = fileLocation.indexOf(".xls");
                String str = fileLocation;
                while (targetFile.exists()) { 
                    // 확장자 앞뒤로 파일명 나누기
                    String expansionName = str.substring(0, dotCount);
                    String expansionName2 = str.substring(dotCount, str.length());
                    // Each try builds from the original path: "/p/a.xls" becomes "/p/a(1).xls",
                    // then "/p/a(2).xls", never "/p/a(1)(2).xls".
                    fileLocation = String.format("%s(%s)%s", expansionName, i, expansionName2);
                    targetFile = new File(fileLocation);
                    // Once numbers past 100 are reached it stops numbering and takes a fresh
                    // random name without checking it.
                    if(i > 100) { 
                        fileLocation = AIScriptManager.aiURL.getPdfPath() + getFilename();
                        break; 
                    }
                    ++i;
                } 
            }
            
            try {//파일 merge
                // A new empty workbook receives all sheets; its palette is captured first because
                // getColorIndex writes new colors into it during copying.
                HSSFWorkbook book = new HSSFWorkbook();
                palette = book.getCustomPalette();
                book = mergeExcelFiles(book, excelFiles);
                
                // An existing file at fileLocation is overwritten; a write failure closes the
                // stream, logs #1049 and surfaces as #1050.
                FileOutputStream fileOut = new FileOutputStream(fileLocation);
                try
                {
                    book.write(fileOut);
                } 
                catch(IOException ex)
                {
                    fileOut.close();
                    this.errorLogging("#1049 " + ex);
                    throw new Exception(ex);
                }
                
                fileOut.close();

            }catch(Exception e){
                this.errorLogging("#1050 " + e);
                throw new Exception("#1050 " + e);
            }
            // runMerge() streams this path and runMerge(JspWriter) prints it; the file stays in
            // pdfPath after the call.
            return fileLocation;
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }
    
    /**
     * 매개변수 1 : 대상 workbook
     * 매개변수 2 : 소스 file list
     */
    private HSSFWorkbook mergeExcelFiles(HSSFWorkbook target, ArrayList<String> excelFiles)
    {
        // Appends every sheet of each source file to target as a new sheet with a default name,
        // files in list order and sheets in source order: two files with 2 and 3 sheets give five
        // sheets.
        try
        {
            for (String excelFile : excelFiles)
            {
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(excelFile);
                    HSSFWorkbook source = new HSSFWorkbook(fis);
                    for(int i = 0; i < source.getNumberOfSheets(); i++)
                    {
                        HSSFSheet targetSheet = target.createSheet();
                        copySheets(targetSheet, source.getSheetAt(i));
                    }
                    fis.close();
                }
                catch(Exception ex)
                {
                    // The source stream is closed on failure too, then #1051 stops the merge,
                    // leaving target partly filled.
                    if(fis != null)
                    {
                        fis.close();
                    }
                    this.errorLogging("#1051 " + ex);
                    throw new Exception("#1051 " + ex);
                }
            }
            return target;
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }
    
    /**
     * Rebuilds pictures, text boxes and simple shapes of types 20, 1, 2 and 3 from the source
     * drawing onto target; shapes that are not HSSFSimpleShape, such as groups, and simple shapes
     * of other types are skipped.
     */
    private void copyObject(HSSFSheet target, HSSFSheet source)
    {
        if( source.getDrawingPatriarch() == null) 
        {
            return;
        }
        
        // Only the top-level children are visited, so nothing nested inside a group is copied.
        List<HSSFShape> objects = source.getDrawingPatriarch().getChildren();
        
        if(objects == null)
        {
            return;
        }
        
        //소스 워크북에 담겨있는 팔레트를 불러온다.
        HSSFPalette source_palette = source.getWorkbook().getCustomPalette();
        
        
        for(int i = 0 ; i < objects.size() ; i++)
        {
            // The patriarch is requested again for each shape, and each new shape is created
            // through it with the source anchor unchanged, so it lands on the same cells.
            HSSFPatriarch patriarch = target.createDrawingPatriarch();
            
            HSSFShape shape = objects.get(i);
            if(!(shape instanceof HSSFSimpleShape))
            {
                continue;
            }
            HSSFClientAnchor anchor = (HSSFClientAnchor) shape.getAnchor();
            HSSFSimpleShape sshape = (HSSFSimpleShape)shape;
            
            if(shape instanceof HSSFPicture)
            {
                HSSFPicture picture = (HSSFPicture)shape;
                // The code takes the picture index as one higher than its position in
                // getAllPictures; the bytes are added to the target workbook and the new picture
                // uses the index that call returns.
                HSSFPictureData pictureData = source.getWorkbook().getAllPictures().get(picture.getPictureIndex()-1);
                patriarch.createPicture(anchor, target.getWorkbook().addPicture(pictureData.getData(), pictureData.getFormat()));
            }
            else if(shape instanceof HSSFTextbox)
            {
                // A text box keeps its text, but its font runs are rebuilt, because source font
                // indexes do not refer to the same fonts in the target workbook.
                HSSFTextbox textbox1 = patriarch.createTextbox(anchor);
                
                HSSFRichTextString richstring = ((HSSFTextbox)shape).getString();
                HSSFRichTextString temp = new HSSFRichTextString(richstring.toString());
                
                
                //텍스트 박스의 폰트를 다시 지정해주는 과정
                int tempsIndex = 0;
                // Font index 0 doubles as "no run yet", so a leading run in font 0 is folded into
                // the first non-zero run.
                short pastFontIndex = 0;
                
                // Applies a font whenever the index changes, and at the last character; fonts
                // 5,5,7,7 apply font 5 to [0,3) at s=2 and font 7 to [2,4) at s=3, the later call
                // winning for character 2.
                for(int s = 0; s < temp.length(); s++)
                {
                    short currentFontIndex = richstring.getFontAtIndex(s);
                    
                    //처음 만난 폰트 인덱스를 저장한다.
                    if(pastFontIndex == 0)
                    {
                        pastFontIndex = currentFontIndex;
                    }
                    //폰트 인덱스가 현재와 과거 값이 다를 경우 다시 폰트를 지정해주는 과정
                    if(pastFontIndex != currentFontIndex || s == (temp.length()-1))
                    {
                        
                        // A target font with the same bold weight, source color index, height,
                        // name, italic and underline is reused; otherwise one is created with its
                        // color remapped through getColorIndex.
                        HSSFFont sourceFont = source.getWorkbook().getFontAt(pastFontIndex);
                        HSSFFont targetFont = target.getWorkbook().findFont(sourceFont.getBoldweight(),
                                                                            sourceFont.getColor(), 
                                                                            sourceFont.getFontHeight(), 
                                                                            sourceFont.getFontName(), 
                                                                            sourceFont.getItalic(), false, 
                                                                            (short) 0, 
                                                                            sourceFont.getUnderline());
                        if (targetFont == null)
                        {  
                            targetFont = target.getWorkbook().createFont(); 
                            targetFont.setFontName(sourceFont.getFontName()); 
                            targetFont.setColor(getColorIndex(source_palette.getColor(sourceFont.getColor()).getTriplet())); 
                            targetFont.setFontHeight(sourceFont.getFontHeight()); 
                            targetFont.setBoldweight(sourceFont.getBoldweight()); 
                            targetFont.setItalic(sourceFont.getItalic()); 
                            targetFont.setUnderline(sourceFont.getUnderline()); 
                        } 
                        temp.applyFont(tempsIndex, (s+1), targetFont);
                        //다음 폰트를 적용할 시작 위치를 재설정하는 과정
                        tempsIndex = s; 
                        //이전 폰트 정보를 담고있는 변수를 재설정하는 과정
                        pastFontIndex = currentFontIndex;
                    }
                    
                }
                
                // setString is called again after the alignment is set, re-applying the same rich
                // text.
                textbox1.setString(temp);
                
                //Alignment 지정
                textbox1.setHorizontalAlignment(((HSSFTextbox)shape).getHorizontalAlignment());
                textbox1.setVerticalAlignment(((HSSFTextbox)shape).getVerticalAlignment());
                
                textbox1.setString(temp);
                
                //라인 스타일 적용
                if(sshape.getLineStyle() != HSSFSimpleShape.LINESTYLE_NONE)
                {
                    textbox1.setLineStyle(sshape.getLineStyle());
                }
                else
                {
                    textbox1.setLineStyle(HSSFSimpleShape.LINESTYLE_NONE);
                }
                // Inner margins are a fixed 25400 on every side, not taken from the source box.
                textbox1.setMarginLeft(25400);
                textbox1.setMarginTop(25400);
                textbox1.setMarginRight(25400);
                textbox1.setMarginBottom(25400);
                
                //전경색 채우기 적용
                if(sshape.isNoFill())
                {
                    // No-fill is kept; otherwise the source fill color value is copied as is,
                    // without palette remapping.
                    textbox1.setNoFill(true);
                }
                else
                {
                    textbox1.setFillColor(sshape.getFillColor());
                }
            }
            else if(sshape.getShapeType() == 20)  //직선의 경우  
            {
                // Type 20 copies line color, width and, unless none, line style, but no fill.
                HSSFSimpleShape shape1 = patriarch.createSimpleShape(anchor);
                shape1.setShapeType(20);
                // Line color is copied as the raw value, not through getColorIndex.
                shape1.setLineStyleColor(sshape.getLineStyleColor());
                shape1.setLineWidth(sshape.getLineWidth());
                
                if(sshape.getLineStyle() != HSSFSimpleShape.LINESTYLE_NONE)
                {
                    shape1.setLineStyle(sshape.getLineStyle());
                }
                
            }
            else if(sshape.getShapeType() == 1) //도형 종류 1의 경우
            {
                // Types 1, 2 and 3 are handled identically apart from the type number: line color,
                // width, line style unless none, then fill or no-fill.
                HSSFSimpleShape shape1 = patriarch.createSimpleShape(anchor);
                shape1.setShapeType(1);
                shape1.setLineStyleColor(sshape.getLineStyleColor());
                shape1.setLineWidth(sshape.getLineWidth());
                
                //라인 스타일 적용하기
                if(sshape.getLineStyle() != HSSFSimpleShape.LINESTYLE_NONE)
                {
                    shape1.setLineStyle(sshape.getLineStyle());
                }
                
                //전경색 채우기 적용
                if(sshape.isNoFill())
                {
                    shape1.setNoFill(true);
                }
                else
                {
                    shape1.setFillColor(sshape.getFillColor());
                }
            }
            else if(sshape.getShapeType() == 2) //도형 종류 2의 경우
            {
                HSSFSimpleShape shape1 = patriarch.createSimpleShape(anchor);
                shape1.setShapeType(2);
                shape1.setLineStyleColor(sshape.getLineStyleColor());
                shape1.setLineWidth(sshape.getLineWidth());
                
                //라인 스타일 적용하기
                if(sshape.getLineStyle() != HSSFSimpleShape.LINESTYLE_NONE)
                {
                    shape1.setLineStyle(sshape.getLineStyle());
                }
                
                //전경색 채우기 적용
                if(sshape.isNoFill())
                {
                    shape1.setNoFill(true);
                }
                else
                {
                    shape1.setFillColor(sshape.getFillColor());
                }
            }
            else if(sshape.getShapeType() == 3) //도형 종류 3의 경우
            {
                HSSFSimpleShape shape1 = patriarch.createSimpleShape(anchor);
                shape1.setShapeType(3);
                shape1.setLineStyleColor(sshape.getLineStyleColor());
                shape1.setLineWidth(sshape.getLineWidth());
                
                //라인 스타일 적용하기
                if(sshape.getLineStyle() != HSSFSimpleShape.LINESTYLE_NONE)
                {
                    shape1.setLineStyle(sshape.getLineStyle());
                }
                
                //전경색 채우기 적용
                if(sshape.isNoFill())
                {
                    shape1.setNoFill(true);
                }
                else
                {
                    shape1.setFillColor(sshape.getFillColor());
                }
            }
        }
    }
    
    /**
     * Copies cells and merged regions with styles first, then drawing shapes.
     */
    private void copySheets(HSSFSheet target, HSSFSheet source) {
        copySheets(target, source, true);
        //sheet의 객체 복사하기
        copyObject(target,source);
    }

    private void copySheets(HSSFSheet target, HSSFSheet source, boolean copyStyle) {
        int maxColumnNum = 0;
        // The style cache is new for each sheet, so a style used on two sheets is created twice in
        // the target.
        Map<Integer, HSSFCellStyle> styleMap = (copyStyle) ? new HashMap() : null;
        // Merged regions are tracked per sheet, since the same region addresses can repeat on
        // other sheets.
        copiedMergedRegions = new TreeSet<CellRangeAddressWrapper>();
         
        // Row indexes are kept, so rowshift in copyRow is always 0 here; a missing source row
        // still gets an empty target row.
        for (int i = source.getFirstRowNum(); i <= source.getLastRowNum(); i++) 
        {
            HSSFRow srcRow = source.getRow(i);
            HSSFRow destRow = target.createRow(i);
            if (srcRow != null) 
            {
                copyRow(source, target, srcRow, destRow, styleMap);
                if (srcRow.getLastCellNum() > maxColumnNum) {
                    maxColumnNum = srcRow.getLastCellNum();
                }
            }
        }
        // getLastCellNum is one past the last cell, so a last cell at index 4 gives maxColumnNum
        // 5, and widths for columns 0 to 5 are copied.
        for (int i = 0; i <= maxColumnNum; i++) 
        {
            target.setColumnWidth(i, source.getColumnWidth(i));
        }
    }
     
    /**
     * Copies the row height, every cell, and the merged region each cell belongs to.
     */
    private void copyRow(HSSFSheet srcSheet, HSSFSheet destSheet, HSSFRow srcRow, HSSFRow destRow, Map<Integer, HSSFCellStyle> styleMap) 
    {
        // Refers to the same set as copiedMergedRegions, so additions persist for the rest of the
        // sheet.
        Set<CellRangeAddressWrapper> mergedRegions = copiedMergedRegions;
        destRow.setHeight(srcRow.getHeight());
        int rowshift = destRow.getRowNum() - srcRow.getRowNum();
        //Row에는 Cell 객체로 구성되어 있으므로 각각의 Cell을 불러오기
        for (int j = srcRow.getFirstCellNum(); j <= srcRow.getLastCellNum(); j++) 
        {
            // The loop runs to getLastCellNum inclusive, one past the last cell, where getCell
            // gives null and the step is skipped.
            HSSFCell oldCell = srcRow.getCell(j);
            HSSFCell newCell = destRow.getCell(j);
            if (oldCell != null) 
            {
                if (newCell == null) 
                {
                    newCell = destRow.createCell(j);
                } 
                copyCell(oldCell, newCell, styleMap);   
                // Each cell inside a region finds it again through a linear scan over all regions,
                // so a 3x3 region is found nine times but added once thanks to the set.
                CellRangeAddress mergedRegion = getMergedRegion(srcSheet, srcRow.getRowNum(),(short)oldCell.getColumnIndex());
                
                if (mergedRegion != null) 
                {
                    // Rows shift by rowshift and columns stay the same, so with the row numbers
                    // copySheets uses, the region keeps its address.
                    CellRangeAddress newMergedRegion = new CellRangeAddress( mergedRegion.getFirstRow() + rowshift,
                                                                             mergedRegion.getLastRow() + rowshift, 
                                                                             mergedRegion.getFirstColumn(), 
                                                                             mergedRegion.getLastColumn());
                    CellRangeAddressWrapper wrapper = new CellRangeAddressWrapper(newMergedRegion);
                    if (isNewMergedRegion(wrapper, mergedRegions)) {
                        mergedRegions.add(wrapper);
                        destSheet.addMergedRegion(wrapper.range);
                    }
                }
            }
        }
    }
    
    /**
     * With a style map, the style is shared inside one workbook and cloned across workbooks; the
     * value is then copied by cell type.
     */
    private void copyCell(HSSFCell oldCell, HSSFCell newCell, Map<Integer, HSSFCellStyle> styleMap) {

        //소스 워크북에 담겨있는 팔레트를 불러온다.
        HSSFPalette source_palette = oldCell.getSheet().getWorkbook().getCustomPalette();
        
        if (styleMap != null) 
        {
            // Same workbook: the style object is used directly; copySheets always passes cells
            // from two different workbooks, so there the clone branch runs.
            if (oldCell.getSheet().getWorkbook() == newCell.getSheet().getWorkbook()) 
            {
                newCell.setCellStyle(oldCell.getCellStyle());
            } 
            else 
            {
                // Clones are cached by the source style's hash code, so cells sharing a source
                // style share one target style within the sheet.
                int stHashCode = oldCell.getCellStyle().hashCode();
                HSSFCellStyle newCellStyle = styleMap.get(stHashCode);
                //style을 copy 하시는 부분
                HSSFCellStyle oldCellStyle = oldCell.getCellStyle();
                if (newCellStyle == null) 
                {
                    newCellStyle = newCell.getSheet().getWorkbook().createCellStyle();
                    newCellStyle.setWrapText(oldCellStyle.getWrapText());
                    // Fill and border colors go through getColorIndex, turning a source palette
                    // index into its RGB triplet and then into a target palette index.
                    newCellStyle.setFillForegroundColor(getColorIndex(source_palette.getColor(oldCellStyle.getFillForegroundColor()).getTriplet())); 
                    newCellStyle.setFillPattern(oldCellStyle.getFillPattern()); 
                    newCellStyle.setAlignment(oldCellStyle.getAlignment()); 
                    newCellStyle.setVerticalAlignment(oldCellStyle.getVerticalAlignment()); 
                    // 일반(General) 서식이 아닌 경우만 서식 복사
                    if (oldCellStyle.getDataFormat() != 0) {
                        // Index 0 is the General format; any other format is recreated from its
                        // format string in the target, where it may get a different index.
                        newCellStyle.setDataFormat(newCell.getSheet().getWorkbook().createDataFormat().getFormat(oldCellStyle.getDataFormatString())); 

                    }
                    newCellStyle.setBorderLeft(oldCellStyle.getBorderLeft());  
                    newCellStyle.setLeftBorderColor(getColorIndex(source_palette.getColor(oldCellStyle.getLeftBorderColor()).getTriplet())); 
                    newCellStyle.setBorderTop(oldCellStyle.getBorderTop());  
                    newCellStyle.setTopBorderColor(getColorIndex(source_palette.getColor(oldCellStyle.getTopBorderColor()).getTriplet())); 
                    newCellStyle.setBorderRight(oldCellStyle.getBorderRight());  
                    newCellStyle.setRightBorderColor(getColorIndex(source_palette.getColor(oldCellStyle.getRightBorderColor()).getTriplet())); 
                    newCellStyle.setBorderBottom(oldCellStyle.getBorderBottom());  
                    newCellStyle.setBottomBorderColor(getColorIndex(source_palette.getColor(oldCellStyle.getBottomBorderColor()).getTriplet()));
                    
                    // The style font is matched or created the same way as the text-box font runs.
                    HSSFFont sourceFont =oldCellStyle.getFont(oldCell.getSheet().getWorkbook());

                    HSSFFont targetFont = newCell.getSheet().getWorkbook().findFont(sourceFont.getBoldweight(),
                                                                                   sourceFont.getColor(), 
                                                                                   sourceFont.getFontHeight(), 
                                                                                   sourceFont.getFontName(), 
                                                                                   sourceFont.getItalic(), false, 
                                                                                   (short) 0, 
                                                                                   sourceFont.getUnderline());
                    if (targetFont == null)
                    {  
                        targetFont = newCell.getSheet().getWorkbook().createFont(); 
                        targetFont.setFontName(sourceFont.getFontName()); 
                        targetFont.setColor(getColorIndex(source_palette.getColor(sourceFont.getColor()).getTriplet())); 
                        targetFont.setFontHeight(sourceFont.getFontHeight()); 
                        targetFont.setBoldweight(sourceFont.getBoldweight()); 
                        targetFont.setItalic(sourceFont.getItalic()); 
                        targetFont.setUnderline(sourceFont.getUnderline()); 
                    } 
                    newCellStyle.setFont(targetFont);
                    styleMap.put(stHashCode, newCellStyle);
                }
                newCell.setCellStyle(newCellStyle);
            }
        }

        // Formula cells get only the formula text and no cached result; error cells get their
        // error code; blank cells get just the type.
        switch (oldCell.getCellType()) {
            case HSSFCell.CELL_TYPE_STRING:
                //값 출력하시는 부분
                HSSFRichTextString richstring = oldCell.getRichStringCellValue();
                // String values are rebuilt so their font runs point at target fonts; the run
                // logic matches the text-box copy in copyObject.
                HSSFRichTextString temp = new HSSFRichTextString(richstring.toString());
                int tempsIndex = 0;
                short pastFontIndex = 0;
                
                for(int i = 0; i < temp.length(); i++)
                {
                    short currentFontIndex = richstring.getFontAtIndex(i);
                    
                    //처음 만난 폰트 인덱스를 저장한다.
                    if(pastFontIndex == 0)
                    {
                        pastFontIndex = currentFontIndex;
                    }
                    //폰트 인덱스가 현재와 과거 값이 다를 경우 다시 폰트를 지정해주는 과정
                    if(pastFontIndex != currentFontIndex || i == (temp.length()-1))
                    {
                        
                        HSSFFont sourceFont = oldCell.getSheet().getWorkbook().getFontAt(pastFontIndex);
                        HSSFFont targetFont = newCell.getSheet().getWorkbook().findFont(sourceFont.getBoldweight(),
                                                                                        sourceFont.getColor(), 
                                                                                        sourceFont.getFontHeight(), 
                                                                                        sourceFont.getFontName(), 
                                                                                        sourceFont.getItalic(), false, 
                                                                                        (short) 0, 
                                                                                        sourceFont.getUnderline());
                        if (targetFont == null)
                        {  
                            targetFont = newCell.getSheet().getWorkbook().createFont(); 
                            targetFont.setFontName(sourceFont.getFontName()); 
                            targetFont.setColor(getColorIndex(source_palette.getColor(sourceFont.getColor()).getTriplet())); 
                            targetFont.setFontHeight(sourceFont.getFontHeight()); 
                            targetFont.setBoldweight(sourceFont.getBoldweight()); 
                            targetFont.setItalic(sourceFont.getItalic()); 
                            targetFont.setUnderline(sourceFont.getUnderline()); 
                        } 
                        temp.applyFont(tempsIndex, (i+1), targetFont);
                        //다음 폰트를 적용할 시작 위치를 재설정하는 과정
                        tempsIndex = i; 
                        //이전 폰트 정보를 담고있는 변수를 재설정하는 과정
                        pastFontIndex = currentFontIndex;
                    }
                    
                }
                newCell.setCellValue(temp);
                break;
            case HSSFCell.CELL_TYPE_NUMERIC:
                newCell.setCellValue(oldCell.getNumericCellValue());
                break;
            case HSSFCell.CELL_TYPE_BLANK:
                newCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                break;
            case HSSFCell.CELL_TYPE_BOOLEAN:
                newCell.setCellValue(oldCell.getBooleanCellValue());
                break;
            case HSSFCell.CELL_TYPE_ERROR:
                newCell.setCellErrorValue(oldCell.getErrorCellValue());
                break;
            case HSSFCell.CELL_TYPE_FORMULA:
                newCell.setCellFormula(oldCell.getCellFormula());
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first merged region that contains the cell, or null; the cost grows with the
     * number of regions on the sheet.
     */
    private CellRangeAddress getMergedRegion(HSSFSheet sheet, int rowNum, short cellNum) {
        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            CellRangeAddress merged = sheet.getMergedRegion(i);
            if (merged.isInRange(rowNum, cellNum)) {
                return merged;
            }
        }
        return null;
    }

    /**
     * Membership follows CellRangeAddressWrapper's ordering in the TreeSet, not CellRangeAddress
     * equality.
     */
    private boolean isNewMergedRegion(CellRangeAddressWrapper newMergedRegion, Set<CellRangeAddressWrapper> mergedRegions) {
        return !mergedRegions.contains(newMergedRegion);
    }
    
    /**
     * Maps an RGB triplet to an index in the target palette: reuse an exact match, else write it
     * into the next of the nine extraPalette slots, and once all nine are taken return the closest
     * existing color.
     */
    private short getColorIndex(short[] rgb)
    {
        // Triplet values 0-255 are narrowed to byte, so 200 becomes -56, the signed form the
        // palette methods take.
        byte r = (byte)rgb[0];
        byte g = (byte)rgb[1];
        byte b = (byte)rgb[2];
        
        HSSFColor color =  null;
        if (this.curExtraPaletteIndex < 9)
        {
            // 현재의 컬러가 팔레트에 있는지 확인
            color = palette.findColor(r, g, b);
            // null인 경우 팔레트에 지정
            if (color == null)
            {
                // The first unknown color goes into slot 27, the second into 32, and so on; the
                // counter moves only when a new color is stored.
                palette.setColorAtIndex(extraPalette[curExtraPaletteIndex], r, g, b);
                color = palette.getColor(extraPalette[curExtraPaletteIndex]);
                curExtraPaletteIndex++;
            }
        }
        else
        {
            // Past nine new colors even an exact match goes through findSimilarColor, so later
            // distinct colors may end up on one index.
            color = palette.findSimilarColor(r, g, b);
        }
        return color.getIndex();
    }
    
    /**
     * Splits chainReportParams on ":" and "," into alternating names and values and sets each in
     * reqres; a refused pair is logged with #1230.
     */
    private void setParam(String chainReportParams)
    {
        List<String> paramInfoList = new ArrayList<String>();
        
        AIFunction.tokenizer(chainReportParams, 0, chainReportParams.length(), paramInfoList, ":,", "","","\"'","",true);
        int size = paramInfoList.size();
        // An odd token count means names and values do not pair up, and then nothing is set.
        if(size % 2 == 0)
        {
            for(int i=0; i < size; i+=2)
            {
                String paramName = paramInfoList.get(i);
                // In a value "!@" stands for ":", so "t:10!@30" sets t to "10:30".
                String paramValue = paramInfoList.get(i+1).replace("!@", ":");
                if(!this.reqres.setParam(paramName, paramValue))
                {
                    this.errorLogging("#1230 " + paramName + " " + paramValue);
                }
            }
        }
    }
        
    // Excel파일을 읽어온다.
    private BufferedInputStream getExcelFile(String filename)throws Exception
    {
        // Opens the merged file for streaming, and the caller closes it; a failure logs the
        // exception and the path, then rethrows it wrapped.
        BufferedInputStream bis = null;
        try
        {           
            // 응답으로 돌려줄 파일 스트림
            bis = new BufferedInputStream(new FileInputStream(filename));
        }
        catch(Exception ex)
        {
            this.errorLogging("#1060 " + ex);
            this.errorLogging("#1061 " + filename);
            throw new Exception(ex);
        }
        return bis;
    }
    
    // Excel파일이름을 임시로 만들어서 쓰는 함수
        private String getFilename()
        {
            // Builds names like AItoExcel<random int>-<yyMMddhhmmssSSS>.xls; the random int may be
            // negative, giving a double hyphen such as AItoExcel-12-....
            Random random = new Random();
            int randomnumber = random.nextInt();

            String filename = "";
            if(!this.excelFileName.equals(""))
            {
                filename = this.excelFileName;
            }
            else
            {
                filename = "AItoExcel" + String.format("%d", randomnumber) + "-" + SystemDate("yyMMddhhmmssSSS") + ".xls";
            }
            return filename;
        }
        
        /**
         * Download name used when excelSaveName is "null": excelFileName plus .xls, or
         * AItoExcel-<yyyyMMddhhmm>.xls; hh is the 12-hour clock, so morning and evening times
         * format alike.
         */
        private String getFilename2()
        {
            Random random = new Random();
            int randomnumber = random.nextInt();

            String filename = "";
            if(!this.excelFileName.equals(""))
            {
                filename = this.excelFileName + ".xls";
            }
            else
            {
                filename = "AItoExcel-" + SystemDate("yyyyMMddhhmm") + ".xls";
            }
            return filename;
        }
    
    // http 응답 스트림을 byte array로 읽는 함수
    private byte[] readStreamAll(InputStream ind) throws Exception
    {
        // Reads the stream to its end in 512-byte chunks into memory; the stream itself is not
        // closed here.
        ByteArrayOutputStream bouts = new ByteArrayOutputStream(1024);
        byte[] bytes = new byte[512];
        
        BufferedInputStream reader = new BufferedInputStream(ind, 512);
        try
        {
            // 읽은 만큼 개수만큼 읽어서 저장하는 로직
            int bytesRead = 0;
            while((bytesRead = reader.read(bytes, 0, 512)) != -1)
            {
                bouts.write(bytes, 0, bytesRead);
            }
        }
        catch(IOException ex)
        {
            this.errorLogging("#9030 " + ex);
            throw new Exception("#9030 " + ex);
        }

        return bouts.toByteArray();
    }

    // 시스템 날짜 보기위한 함수(현재시간)
    private String SystemDate(String str)
    {
        // Formats the current time with the given SimpleDateFormat pattern in the default time
        // zone and locale.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(str);
        return dateFormat.format(calendar.getTime());
    }
   
    /**
     * Debug messages are built only when debug logging is enabled and carry the class name as
     * prefix.
     */
    private void debugLogging(Object o)
    {
        if(this.log.isDebugEnabled())
        {
            this.log.debug("AIExcelMerge " + o);
        }
    }
    
    /**
     * Every #-coded message in this class goes through here at error level with the class prefix.
     */
    private void errorLogging(Object o)
    {
        this.log.error("AIExcelMerge " + o);
    }

    // 검사 예외를 선언 없이 그대로 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the original exception, checked or not, is thrown unchanged;
        // the RuntimeException return type lets callers write throw sneakyThrow(ex) to end a
        // branch.
        throw (T) thrown;
    }

}
