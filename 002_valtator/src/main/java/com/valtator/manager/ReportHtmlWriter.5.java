package com.valtator.manager;
import javax.servlet.jsp.JspWriter;

/*
 * Builds the report page markup. This part writes the loading overlays and the
 * menu bar markup of the report page to the output.
 */
public final class ReportHtmlWriter {
    private AIStyleInfo styleInfo;
    private JspWriter out = null;
    private StringBuilder output;
    private String language;
    private AIreqres request;
    /**
     * When true, the zoom controls are written even for browsers that the name check below would
     * otherwise leave out.
     */
    private boolean ie9Mode = false;

    /**
     * Writes the start of the body: the loading images and, when requested, the menu bar.
     */
    private void writeMenuHtml() {
        output.append("<body style=\"font-size:10px;\">\r\n");

        // MSIE6 gets position:absolute because it does not support position:fixed. Every other
        // browser gets fixed, which keeps the overlay centred while the page scrolls.
        if (request.getBrowser().equals("MSIE6") ) {
            // The top and left of 50% put the corner of the box at the centre of the screen. The
            // margins of -10px and -110px then move it up and left, which centres a box 220px wide
            // and 20px tall.
            output.append("<div id=\"loading\" alt=\" \" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
        } else {
            output.append("<div id=\"loading\" alt=\" \" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
        }
        
        output.append("<img src=\"");
        // The install path is joined directly to "common/images/", so it must end with a slash.
        output.append(AIScriptManager.aiURL.getInstallPath());
        output.append("common/images/");
        // language must not be null, because equals is called on it. Only "ko" selects the Korean
        // image; every other value, including "zh" and "ar_SA", gets the _EN file.
        if (language.equals("ko")) {
        	output.append("loadingbar2.gif\" alt=\" \" />\r\n");
        }else{
        	output.append("loadingbar2_EN.gif\" alt=\" \" />\r\n");
        }
        output.append("</div>\r\n");

        if (request.getBrowser().equals("MSIE6") ) {
            // The second overlay uses the same placement as the first but starts hidden with
            // display:none.
            output.append("<div id=\"loading3\" alt=\" \" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n");
        } else {
            output.append("<div id=\"loading3\" alt=\" \" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n");
        }
        output.append("<img src=\"");
        output.append(AIScriptManager.aiURL.getInstallPath());
        output.append("common/images/");
        if (language.equals("ko")) {
        	output.append("loadingbar3.gif\" alt=\" \" />\r\n");
        }else {
        	output.append("loadingbar3_EN.gif\" alt=\" \" />\r\n");
        }
        output.append("</div>\r\n");

        // 최초 로딩되었을 때 loading중임을 나타내는 이미지
        out.print(output.toString());
        // Flushing here sends the loading overlays to the client before the menu markup is built,
        // so the loading image can appear first.
        out.flush();
        // The buffer is cleared so that the print at the end of the method does not send the
        // overlays a second time.
        output.setLength(0);

        // This div is opened here and is not closed in this method, so later output has to write
        // its closing tag.
        output.append("<div id=\"root\" style=\"display:none;\">\r\n");

        // Every flag is compared exactly and is case sensitive, so only the string "true" turns an
        // item on. A value like "TRUE" leaves the item out.
        if (request.getParam("showMenubar").equals("true")) {
            output.append("<div id=\"oldmenu\" >\r\n");

            // Cells are added to a single row in the order they are appended, so the order of the
            // blocks below sets the button order in the bar.
            output.append("<table border=\"0\" align=\"center\" width=\"300px\" cellpadding=\"3\">\r\n");

            // The empty row only adds 7px of space above the buttons.
            output.append("<tr height=\"7px\">\r\n");
            output.append("<td>\r\n");
            output.append("</td>\r\n");
            output.append("</tr>\r\n");
            output.append("<tr>\r\n");

            if (request.getParam("showScrollTop").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());

                output.append("common/images/");
                output.append("d_01.png\" id=\"goToTop\" onclick=\"goScroll(startPage);\" />\r\n");
                output.append("</td>\r\n");
            }

            if (request.getParam("showScrollPrev").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());

                output.append("common/images/");
                output.append("d_02.png\" id=\"goToPrev\" onclick=\"goPrev();\" value=\"Prev\" />\r\n");
                output.append("</td>\r\n");
            }

            if (request.getParam("showScrollPage").equals("true")) {
                output.append("<td>\r\n");
                output.append("<select id=\"page\" title=\"page\" onchange=\"goToMove();\">\r\n");
                output.append("<option></option>\r\n");
                output.append("</select>\r\n");
                output.append("</td>\r\n");
            }

            if (request.getParam("showScrollNext").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());

                output.append("common/images/");
                output.append("d_03.png\" id=\"goToNext\" onclick=\"goNext();\" value=\"Next\" />\r\n");
                output.append("</td>\r\n");
            }

            if (request.getParam("showScrollBottom").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                output.append("d_04.png\" id=\"goToBottom\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n");
                output.append("</td>\r\n");
            }

            // && binds tighter than ||, so zoom controls are written when the browser is none of
            // MSIE6, MSIE7 or MSIE8 and its name does not contain "Android", or whenever ie9Mode
            // is true, whatever the browser.
            if (!request.getBrowser().equals("MSIE6") 
                    && !request.getBrowser().equals("MSIE7")
                    && !request.getBrowser().equals("MSIE8") 
                    && request.getBrowser().indexOf("Android") == -1 || ie9Mode == true) {
            
                if (request.getParam("showZoomOut").equals("true")) {
                    output.append("<td>\r\n");
                    output.append("<input type=\"image\" alt=\" \"src=\"");
                    output.append(AIScriptManager.aiURL.getInstallPath());
                    output.append("common/images/");
                    // Only the image folder changes with language: KO, ARAB, ZH, or EN for
                    // anything else. The value text is the same in every branch.
                    if (language.equals("ko")) {
                        output.append("KO/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    } else if (language.equals("ar_SA")) {
                        output.append("ARAB/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    } else if (language.equals("zh")) {
                        output.append("ZH/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    } else {
                        output.append("EN/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    }

                    output.append("</td>\r\n");
                }

                if (request.getParam("showZoomPers").equals("true")) {
                    output.append("<td>\r\n");
                            output.append("<select id=\"size\" title=\"zoom\" onchange=\"ZoomInOut();\">\r\n");
                            // There are eleven fixed choices, from 50% to 150% in steps of 10%.
                            output.append("<option>50%</option>\r\n");
                            output.append("<option>60%</option>\r\n");
                            output.append("<option>70%</option>\r\n");
                            output.append("<option>80%</option>\r\n");
                            output.append("<option>90%</option>\r\n");
                            output.append("<option>100%</option>\r\n");
                            output.append("<option>110%</option>\r\n");
                            output.append("<option>120%</option>\r\n");
                            output.append("<option>130%</option>\r\n");
                            output.append("<option>140%</option>\r\n");
                            output.append("<option>150%</option>\r\n");
                            output.append("</select>\r\n");
                            output.append("</td>\r\n");
                    }

                if (request.getParam("showZoomIn").equals("true")) {
                    output.append("<td>\r\n");
                    output.append("<input type=\"image\" alt=\" \" src=\"");
                    output.append(AIScriptManager.aiURL.getInstallPath());
                    output.append("common/images/");


                    if (language.equals("ko")) {
                        output.append("KO/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    } else if (language.equals("ar_SA")) {
                        output.append("ARAB/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    } else if (language.equals("zh")) {
                        output.append("ZH/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    } else {
                        output.append("EN/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    }

                    output.append("</td>\r\n");
                }
            }

            if (request.getParam("showPrint").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");

                if (language.equals("ko")) {
                    output.append("KO/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                } else if (language.equals("ar_SA")) {
                    output.append("ARAB/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                } else if (language.equals("zh")) {
                    output.append("ZH/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                } else {
                    output.append("EN/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                }

                output.append("</td>\r\n");
            }

            if (request.getParam("showPdf").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                if (language.equals("ko")) {
                    output.append("KO/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                } else if (language.equals("ar_SA")) {
                    output.append("ARAB/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                } else if (language.equals("zh")) {
                    output.append("ZH/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                } else {
                    output.append("EN/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                }
                output.append("</td>\r\n");
            }

            if (request.getParam("showExcel").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                if (language.equals("ko")) {
                    output.append("KO/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                } else if (language.equals("ar_SA")) {
                    output.append("ARAB/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                } else if (language.equals("zh")) {
                    output.append("ZH/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                } else {
                    output.append("EN/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                }
                
                output.append("</td>\r\n");
            }

            if (request.getParam("showHwp").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                // The hwp, Word and PowerPoint buttons have no ar_SA branch, so that language
                // falls through to the EN images.
                if (language.equals("ko")) {
                    output.append("KO/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                }else if (language.equals("zh")) { 
                    output.append("ZH/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                } else {
                	output.append("EN/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                }
                output.append("</td>\r\n");
            }

            if (request.getParam("showMsWord").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\"  alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                if (language.equals("ko")) {
                    output.append("KO/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n");
                }else if (language.equals("zh")) { 
                    output.append("ZH/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n");
                } else {
                	output.append("EN/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n");
                }
                output.append("</td>\r\n");
            }

            if (request.getParam("showPowerPoint").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\"  alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                if (language.equals("ko")) {
                    output.append("KO/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n");
                }else if (language.equals("zh")) { 
                    output.append("ZH/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n");
                } else {
                	output.append("EN/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n");
                }
                output.append("</td>\r\n");
            }

            if (request.getParam("showJungUm").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                // This button picks its image by a file name suffix rather than by folder, and
                // only "ko" gets the unsuffixed file.
                if (language.equals("ko")) {
                    output.append("d_13.png\" id=\"jungUmConvert\" onclick=\"jungUmConvert();\" value=\"jungUm변환\" />\r\n");
                } else {
                    output.append("d_13_EN.png\" id=\"jungUmConvert\" onclick=\"jungUmConvert();\" value=\"jungUm변환\" />\r\n");
                }
                output.append("</td>\r\n");
            }

            if (request.getParam("showSign").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                // The signature button uses one image for all languages.
                output.append("d_11.jpg\" id=\"digitalSign\" onclick=\"showSignPanel();\" value=\"전자서명call\" />\r\n");
                output.append("</td>\r\n");
            }

            output.append("</tr>\r\n");
            output.append("</table>\r\n");
            output.append("</div>\r\n");
        } else {
            request.getParam("showMenubar");
        }

        // The menu markup is printed without a flush. The buffer is then cleared so it starts
        // empty for the next write.
        out.print(output.toString());
        output.setLength(0);
    }

}
