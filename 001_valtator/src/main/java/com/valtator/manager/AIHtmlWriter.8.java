package com.valtator.manager;
import javax.servlet.jsp.JspWriter;

/**
 * Builds the viewer page's HTML into one reused StringBuilder and writes it through the JSP
 * writer. It holds one request and one writer, so an instance belongs to a single response.
 */
public final class AIHtmlWriter {
    private AIreqres request;
    private StringBuilder html;
    
    /**
     * Stays false unless set. When true, it brings back the zoom group for the MSIE6 to MSIE8
     * browser strings.
     */
    private boolean ie9Mode = false;
    private AIBandInfo bandInfo;
    private String language;
    /**
     * Null until assigned. writeToolbar prints through it, so it must be set first.
     */
    private JspWriter out = null;        
    
    /**
     * Writes the two centred loading images and flushes them. It then writes the opening of the
     * hidden #root and, when enabled, the three-part menubar. Precondition: request, language, out
     * and html are non-null, and every getParam call used here returns non-null.
     */
    private void writeToolbar() {
        html.append("<body style=\"font-size:10px;\">\r\n");
        // The negative margins pull the box back by 10 px and 110 px. That centres it only if it
        // is 20 px tall and 220 px wide. z-index 10000 keeps it above the page content.
        html.append("<div id=\"loading\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
        html.append("<img src=\"");
        html.append(AIScriptManager.aiURL.getInstallPath());
        html.append("common/images/");  
        
        // Only the exact value "ko" gets the Korean loading image; every other language falls
        // through to the _EN file.
        if(language.equals("ko")){
            html.append("loadingbar2.gif\" alt=\" \" />\r\n");
        }else{
            html.append("loadingbar2_EN.gif\" alt=\" \" />\r\n");
        }
        
        html.append("</div>\r\n");
        // #loading3 sits at the same centre as #loading but starts with display:none. Only one of
        // the two is meant to be visible at a time, through styling changed elsewhere in the page.
        html.append("<div id=\"loading3\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none\">\r\n");
        html.append("<img src=\"");
        html.append(AIScriptManager.aiURL.getInstallPath());
        html.append("common/images/");
        
        // The same ko-or-English split as above, for the second loading image.
        if(language.equals("ko")){
            html.append("loadingbar3.gif\" alt=\" \" />\r\n");
        }else{
            html.append("loadingbar3_EN.gif\" alt=\" \" />\r\n");
        }
        
        html.append("</div>\r\n");
        
        // This flush sends the two loading boxes to the browser before the toolbar is built.
        // Flushing a JspWriter commits the response, so headers can no longer change after this
        // point.
        out.print(html.toString());
        out.flush();
        
        // The buffer is cleared so the loading markup already printed is not written a second time
        // by the print at the end of the method.
        html.setLength(0);
        
        // #root starts hidden, and this method returns with it still open. Everything written
        // after this method lands inside the hidden root until it is closed.
        html.append("<div id=\"root\" style=\"display:none;\">\r\n");
        
        // The whole menubar depends on showMenubar being exactly "true", and the comparison is
        // case-sensitive. Otherwise only the opening of the hidden root is written. Calling equals
        // on each getParam result means a null parameter throws here.
        if(request.getParam("showMenubar").equals("true")){
            html.append("<div id=\"menu\" >\r\n");
            html.append("<div class=\"wrap\" >\r\n");

            html.append("<ul class=\"menu_1\" >\r\n");
            // Each button follows the same rule. When its flag is "true", it is an input of type
            // image with an onclick handler. Otherwise it is a plain img whose file name ends in
            // an underscore and which has no handler. The id is the same in both forms, so a
            // renamed id must change in both.
            if(request.getParam("showScrollTop").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                // Navigation icons always come from the KO folder, whatever the language.
                html.append("common/images/KO/");
                html.append("first.png\" id=\"goToTop\" class=\"first\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goScroll(startPage);\" />\r\n");
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("first_.png\" id=\"goToTop\"  alt=\" \" class=\"first\" width=\"16\" height=\"23\" border=\"0\" />\r\n");
                html.append("</li>\r\n");
            }
            if(request.getParam("showScrollPrev").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("pre.png\" id=\"goToPrev\" class=\"pre\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goPrev();\" value=\"Prev\" />\r\n");
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("pre_.png\" id=\"goToPrev\"  alt=\" \" class=\"pre\" width=\"16\" height=\"23\" border=\"0\" value=\"Prev\" />\r\n");
                html.append("</li>\r\n");
            }
            if(request.getParam("showScrollPage").equals("true")){
                // Only Chrome and Safari get the 16 px top offset on the select. The browser
                // string must match exactly.
                if(request.getBrowser().equals("Chrome") || request.getBrowser().equals("Safari")){
                    html.append("<li class=\"page\" style=\"top:16px;\">\r\n");
                }else{
                    html.append("<li class=\"page\" >\r\n");
                }
                html.append("<select id=\"page\" title=\"page\" onchange=\"goToMove();\">\r\n");
                // The page select is written with a single empty option.
                html.append("<option></option>\r\n");
                html.append("</select>\r\n");
                html.append("</li>\r\n");
            }
            else{
                html.append("<li class=\"page\">\r\n");		
                html.append("<img src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                // The disabled page image is 85 px wide for ko and 90 px for every other language.
                if(language.equals("ko")){ 
                    html.append("KO/page_.png\"  alt=\" \" id=\"page\" width=\"85\" height=\"23\" border=\"0\" />\r\n");
                }else{
                    html.append("EN/page_.png\"  alt=\" \" id=\"page\" width=\"90\" height=\"23\" border=\"0\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            if(request.getParam("showScrollNext").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("next.png\" id=\"goToNext\" class=\"next\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goNext();\" value=\"Next\" />\r\n");
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("next_.png\" id=\"goToNext\"  alt=\" \" class=\"next\" width=\"16\" height=\"23\" border=\"0\" value=\"Next\" />\r\n");
                html.append("</li>\r\n");
            }
            if(request.getParam("showScrollBottom").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("last.png\" id=\"goToBottom\" class=\"last\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n");
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("last_.png\" id=\"goToBottom\"  alt=\" \" class=\"last\" width=\"16\" height=\"23\" border=\"0\" value=\"Bottom\" />\r\n");
                html.append("</li>\r\n");
            }
            html.append("</ul>\r\n");		
            // The zoom group is left out only for the exact strings MSIE6, MSIE7 and MSIE8, unless
            // ie9Mode is true. Any other browser string, including an unrecognised one, gets the
            // zoom controls.
            if(!(request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) || ie9Mode){
                html.append("<ul class=\"menu_2\" >\r\n");
                if(request.getParam("showZoomOut").equals("true")){ 
                    html.append("<li>\r\n");
                    html.append("<input type=\"image\"  alt=\" \" src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko")){
                        // Only the image and its width follow the language: ar_SA 84 px, EN 81 px,
                        // ko and zh 55 px. The value text is the same Korean word for every
                        // language.
                        html.append("KO/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    }else if(language.equals("ar_SA")){
                        html.append("ARAB/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    }else if(language.equals("zh")){
                        html.append("ZH/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    }else{
                        html.append("EN/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    }
                    html.append("</li>\r\n");
                }
                else{
                    html.append("<li>\r\n");
                    html.append("<img src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    // The disabled placeholder for zh comes from the KO folder, while the enabled
                    // button for zh comes from ZH. A language added to one branch list does not
                    // carry over to the other.
                    if(language.equals("ko") || language.equals("zh")){
                        html.append("KO/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
                    }else if(language.equals("ar_SA")){
                        html.append("ARAB/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
                    }else{
                        html.append("EN/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
                    }
                    html.append("</li>\r\n");
                }

                if(request.getParam("showZoomPers").equals("true")){
                    if(request.getBrowser().equals("Chrome") || request.getBrowser().equals("Safari")){
                        html.append("<li class=\"view\" style=\"top:16px;\">\r\n");
                    }else{
                        html.append("<li class=\"view\" >\r\n");
                    }
                    html.append("<select id=\"size\" title=\"zoom\" onchange=\"ZoomInOut();\">\r\n");
                    // The zoom list is fixed at eleven steps from 50% to 150%, in steps of 10.
                    // Each label carries its own percent sign.
                    html.append("<option>50%</option>\r\n");
                    html.append("<option>60%</option>\r\n");
                    html.append("<option>70%</option>\r\n");
                    html.append("<option>80%</option>\r\n");
                    html.append("<option>90%</option>\r\n");
                    html.append("<option>100%</option>\r\n");	
                    html.append("<option>110%</option>\r\n");
                    html.append("<option>120%</option>\r\n");
                    html.append("<option>130%</option>\r\n");
                    html.append("<option>140%</option>\r\n");
                    html.append("<option>150%</option>\r\n");
                    html.append("</select>\r\n");
                    html.append("</li>\r\n");
                }
                else{
                    // The disabled zoom-percentage image is always taken from the KO folder.
                    html.append("<li class=\"view\">\r\n");
                    html.append("<img src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");  
                    html.append("KO/view_.png\"  alt=\" \" id=\"size\" width=\"60\" height=\"23\" border=\"0\" />\r\n");
                    html.append("</li>\r\n");
                }

                if(request.getParam("showZoomIn").equals("true")){
                    html.append("<li>\r\n");
                    html.append("<input type=\"image\"  alt=\" \" src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko")){
                        html.append("KO/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    }else if(language.equals("ar_SA")){
                        html.append("ARAB/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    }else if(language.equals("zh")){
                        html.append("ZH/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    }else{
                        html.append("EN/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    }
                    html.append("</li>\r\n");
                }
                else{
                    html.append("<li>\r\n");
                    html.append("<img src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko") || language.equals("zh")){
                        html.append("KO/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
                    }else if(language.equals("ar_SA")){
                        html.append("ARAB/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
                    }else{
                        html.append("EN/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
                    }
                    html.append("</li>\r\n");
                }
                html.append("</ul>\r\n");
            }
            html.append("<ul class=\"menu_3\" >\r\n");
            if(request.getParam("showPrint").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                // Widths per language for print are ko and zh 61 px, ar_SA 77 px and EN 63 px. The
                // disabled branch below must use the same widths for the bar to line up.
                if(language.equals("ko")){
                    html.append("KO/print.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/print.png\" id=\"print\" class=\"print\" width=\"77\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                }else if(language.equals("zh")){
                    html.append("ZH/print.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");		
                }else{
                    html.append("EN/print.png\" id=\"print\" class=\"print\" width=\"63\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");		
                }
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko") || language.equals("zh")){ 
                    html.append("KO/print_.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/print_.png\" id=\"print\" class=\"print\" width=\"77\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
                }else{
                    html.append("EN/print_.png\" id=\"print\" class=\"print\" width=\"63\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
                }	
                html.append("</li>\r\n");
            }
            if(request.getParam("showPdf").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko")){ 
                    html.append("KO/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"77\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                }else if(language.equals("zh")){
                    html.append("ZH/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                }else{
                    html.append("EN/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"60\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                }	
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko") || language.equals("zh")){
                    html.append("KO/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"77\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
                }else{
                    html.append("EN/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"60\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            if(request.getParam("showExcel").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko")){ 
                    html.append("KO/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"77\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                }else if(language.equals("zh")){
                    html.append("ZH/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                }else{
                    html.append("EN/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"60\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko") || language.equals("zh")){ 
                    html.append("KO/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"77\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
                }else{
                    html.append("EN/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"60\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            // For ar_SA the hwp entry is dropped completely, with no disabled placeholder. Every
            // other button in this group leaves a greyed image in its place.
            if(!language.equals("ar_SA")){
                if(request.getParam("showHwp").equals("true")){
                    html.append("<li>\r\n");
                    html.append("<input type=\"image\"  alt=\" \" src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko")){ 
                        html.append("KO/han.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                    }else if(language.equals("zh")){
                        html.append("ZH/han.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                    }else {
                        html.append("EN/han.png\" id=\"hwpConvert\" class=\"han\" width=\"60\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                    }
                    html.append("</li>\r\n");
                }
                else{
                    html.append("<li>\r\n");
                    html.append("<img  alt=\" \" src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko") || language.equals("zh")){
                        html.append("KO/han_.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" value=\"hwp변환\" />\r\n");
                    }else{
                        html.append("EN/han_.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" value=\"hwp변환\" />\r\n");
                    }
                    html.append("</li>\r\n");

                }
            }
            // Unlike the buttons above, MsWord has no disabled placeholder: anything other than
            // "true" writes nothing. It has no ARAB branch, so ar_SA gets the EN image.
            if(request.getParam("showMsWord").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko")){ 
                    html.append("KO/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
                }else if(language.equals("zh")){
                    html.append("ZH/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
                }else {
                    html.append("EN/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            // The close button depends on the request's showClose field rather than a request
            // parameter. When it is off, nothing is written in its place.
            if (request.showClose){
                html.append("<li>\r\n");
                html.append("<input type=\"image\" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");

                if(language.equals("ko")){ 
                    html.append("KO/close.png\" id=\"close\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"viewerClose();\" value=\"종료\" />\r\n");
                }else if(language.equals("zh")){
                    html.append("ZH/close.png\" id=\"close\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"viewerClose();\" value=\"종료\" />\r\n");
                }else {
                    html.append("EN/close.png\" id=\"close\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"viewerClose();\" value=\"종료\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            html.append("</ul>\r\n");
            // The menubar image is drawn after the three lists, at a fixed 57 px height, with its
            // folder picked by language.
            html.append("<img class=\"menubar\" src=\"");
            html.append(AIScriptManager.aiURL.getInstallPath());
            html.append("common/images/");
            if(language.equals("ko")){ 
                html.append("KO/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
            }else if(language.equals("zh")){
                html.append("ZH/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
            }else if(language.equals("ar_SA")){
                html.append("ARAB/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
            }else {
                html.append("EN/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
            }

            html.append("</div>\r\n");
            html.append("</div>\r\n");

        }//menubar

        // Unlike the loading markup, the toolbar is printed without a flush, so it may stay in the
        // writer's buffer. The builder is then emptied for the next caller.
        out.print(html.toString());
        html.setLength(0);


    }
}
