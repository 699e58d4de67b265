package com.valtator.manager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

/**
 * Builds report viewer HTML into a shared StringBuilder and writes it to the JSP writer; each
 * writer method flushes and clears the builder when done.
 */
public final class ReportHtmlWriter {
    private AIScriptManager scriptManager;
    private AIStyleInfo styleInfo;
    private JspWriter out = null;
    private boolean vmlMode = false;
    private StringBuilder output;
    private AIreqres request;
    private Logger logger;
    private boolean compatibleIE8Mode = false;
    private boolean ie9Mode = false;


    /**
     * Writes the end of the report page: encrypted parameters for each export and print action,
     * the viewer scripts for the browser, then the closing body and html tags.
     */
    private void writeReportPage() {
        //report page 정보 HTML 작성
        output.append(String.format("var AES128parameter = true;\r\n"));

        String paramStr = "";
        String reportParams = "";
        // Without a parameter decoder, only reportMode and reportParams-derived values reach the
        // encrypted strings.
        if (request.getParameterDecoder() != null) {
            Iterator paramIterator = request.getParameterDecoder()
                    .getParameterNames();
            String paramName;
            StringBuilder builder = new StringBuilder();
            while (paramIterator.hasNext()) {
                paramName = (String) paramIterator.next();
                // Skipped because each export function below appends its own reportMode; keeping
                // it would put two reportMode entries into the encrypted string.
                if (paramName.equals("reportMode")) {
                    continue;
                } else if (paramName.equals("reportParams")) {
                    // Kept aside so it always follows reportMode, and so PDFPrint can extend it
                    // with init_mode.
                    reportParams = request.getParameter(paramName);
                    continue;
                }

                // Every pair ends with "&", so paramStr is either empty or ends in "&" and
                // reportMode can be joined straight on, e.g.
                // "a=1&b=2&reportMode=PDF&reportParams=x".
                builder.append(String.format("%s=%s&", paramName,
                        request.getParameter(paramName)));
            }

            paramStr = builder.toString();
        }
        String params = "";
        // With no reportParams the string ends in "reportMode=...&", with a trailing ampersand.
        if (!reportParams.equals("")) {
            params = new StringBuilder()
                    .append("reportParams=").append(reportParams).toString();
        }
// 윈도우 프린트
        String cipher = AICipherAES128.encrypt(paramStr + "reportMode=WINDOWPRINT&" + params);
        String callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        // Window print needs only the parameter object, so it is written as a variable rather than
        // a function.
        output.append(String.format("var printParameter = %s;\r\n", callingparam));


        output.append("function PDFConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=PDF&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        // The request URL is escaped before it goes inside single quotes in the generated script.
        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function PDFPrint(){\r\n");

        String printParams;
        if (reportParams.equals("")) {
            // With no reportParams the print flag stands alone; otherwise it joins with a comma,
            // e.g. "reportParams=a:1,init_mode:print_dialog".
            printParams = new StringBuilder()
                    .append("reportParams=init_mode:print_dialog").toString();
        } else {
            printParams = new StringBuilder()
                    .append("reportParams=").append(reportParams).append(",init_mode:print_dialog").toString();
        }

        cipher = AICipherAES128.encrypt(paramStr + "reportMode=PDF&" + printParams);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        // PDF printing calls directPrint instead of posting back to the request URL.
        output.append("directPrint");
        output.append("(");

        output.append("callParameter");
        output.append(");");

        output.append("\r\n");
        output.append("}");


        output.append("function ExcelConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=EXCEL&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function jungUmConvert(){\r\n");
        // Document conversions all use reportMode=AR5; convertMode chooses the output format.
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=AR5&convertMode=GUL&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function hwpConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=AR5&convertMode=HWP&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function mswordConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=AR5&convertMode=MSWORD&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function powerPointConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=AR5&convertMode=PPT&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function serverJungumConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=AR5&convertMode=SERVERJUNGUM&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");



        // Closes a script element opened before this method runs; the variables and functions
        // above belong inside it.
        output.append("</script>\r\n");

        // Menubar hidden or simple mode loads the frame script plus XDomain.js; otherwise the full
        // viewer script is loaded.
        if (request.getParam("showMenubar").equals("false") ||
                request.getParam("simplemode").equals("true")) {
            output.append("<script type=\"text/javascript\" src=\"");
            output.append(AIScriptManager.aiURL.getInstallPath());
            output.append("common/js/");

            // xdomain=true selects the cross-domain frame script.
            if (!request.getParam("xdomain").equals("true")) {
                // 교차 도메인이 아닌경우
                if ((request.getBrowser().equals("MSIE6") ||
                        request.getBrowser().equals("MSIE7") ||
                        request.getBrowser().equals("MSIE8")) &&
                        !ie9Mode) {
                    // IE 6, 7, 8 에 대하여...
                    output.append("aireportFrame.js\"></script>\r\n");
                } else {
                    // Any browser outside MSIE6 to MSIE8, or any browser in ie9Mode, gets the _ie9
                    // script.
                    output.append("aireportFrame_ie9.js\"></script>\r\n");
                }
            } else {
                if ((request.getBrowser().equals("MSIE6") ||
                        request.getBrowser().equals("MSIE7") ||
                        request.getBrowser().equals("MSIE8")) &&
                        !ie9Mode) {
                    // IE 6, 7, 8 에 대하여...
                    output.append("aireportXDomain.js\"></script>\r\n");
                } else {
                    output.append("aireportXDomain_ie9.js\"></script>\r\n");
                }
            }

            output.append("<script type=\"text/javascript\" src=\"");
            output.append(AIScriptManager.aiURL.getInstallPath());
            output.append("common/js/");

            output.append("XDomain.js\"></script>\r\n");
        } else {
            output.append("<script type=\"text/javascript\" src=\"");
            output.append(AIScriptManager.aiURL.getInstallPath());
            output.append("common/js/");
            // IE6 and IE7 get aireport_ie6.js unless compatibleIE8Mode is set; the next branch is
            // only reached by MSIE8.
            if ((request.getBrowser().equals("MSIE6") ||
                    request.getBrowser().equals("MSIE7")) &&
                    !ie9Mode) {
                // IE 6, 7 에 대하여...
                if (compatibleIE8Mode == false)
                    output.append("aireport_ie6.js\"></script>\r\n");
                else
                    output.append("aireport.js\"></script>\r\n");
            } else if ((request.getBrowser().equals("MSIE6") ||
                    request.getBrowser().equals("MSIE7") ||
                    request.getBrowser().equals("MSIE8")) &&
                    !ie9Mode) {
                // IE 8 에 대하여...
                output.append("aireport.js\"></script>\r\n");
            } else
                output.append("aireport_ie9.js\"></script>\r\n");
        }

        // Closes a div opened before this method runs.
        output.append("</div>\r\n");

        // Simple mode skips switching the loading and root elements.
        if (!request.getParam("simplemode").equals("true")) {
            output.append("<script language=\"javascript\">\r\n");
            output.append("document.getElementById('loading').style.display = \"none\";\r\n");
            output.append("document.getElementById('root').style.display = \"\";\r\n");
            output.append("</script>\r\n");
        }

        output.append("<script language=\"javascript\">\r\n");

        // 서명 성공 시 showSign을 끄고 페이지를 다시 로드
        output.append("function onSignSuccess() {\r\n");
        output.append(" window.location.replace(\r\n");

        // reportUrl is a page script variable; a JavaScript string replace swaps only the first
        // "showSign:true".
        output.append("reportUrl.replace('showSign:true','showSign:false')");
        output.append(");\r\n");
        output.append("}\r\n");

        output.append("</script>\r\n");

        output.append("</body>\r\n");
        output.append("</html>\r\n");

        // Output is flushed to the JSP writer and cleared, so the shared builder starts empty for
        // the next writer method.
        out.print(output.toString());
        output.setLength(0);
    }

    /**
     * Writes one CSS class per table cell or plain object style, then flushes and clears the
     * builder.
     */
    private void writeCellStyles() {
        output.append("<style type=\"text/css\">\r\n");

        Iterator objectStyleIterator = styleInfo.getObjectStyleIterator();
        AIObjectStyle cell;
        int cellIndex = -1;
        while (objectStyleIterator.hasNext()) {
            cell = (AIObjectStyle) objectStyleIterator.next();
            // Incremented before the type filter, so skipped styles still use up an index and each
            // class number equals the style's position in the iterator, e.g. the third style
            // becomes cell_style_2 even when the first two were skipped.
            cellIndex++;

            // 표 셀(0)과 일반 객체(1)만 스타일을 작성
            if (cell.type != 0 && cell.type != 1) {
                continue;
            }

            AICharShape charShape = styleInfo.getCharShape(cell.charShape);
            AIParaShape paraShape = styleInfo.getParaShape(cell.paraShape);
            AIBorderShape borderShape = null;
            AIBorderShape tempLeftBorderShape = null;
            AIBorderShape tempTopBorderShape = null;
            AIBorderShape tempRightBorderShape = null;
            AIBorderShape tempBottomBorderShape = null;

            // Table cells carry one border shape per side; other objects carry a single shared
            // one.
            if (cell.type == 0) {
                borderShape = null;
                tempLeftBorderShape = styleInfo.getBorderShape(cell.leftBorder);
                tempTopBorderShape = styleInfo.getBorderShape(cell.topBorder);
                tempRightBorderShape = styleInfo.getBorderShape(cell.rightBorder);
                tempBottomBorderShape = styleInfo.getBorderShape(cell.bottomBorder);
            } else {
                borderShape = styleInfo.getBorderShape(cell.borderShape);
            }

            output.append(new StringBuilder().append(".cell_style_").append(cellIndex).append("\r\n{\r\n").toString());

            String fontface = styleInfo.getFontFace(charShape.fontface);

            int fontHeigth = charShape.height;
            // Points to pixels at 96/72, e.g. 12pt gives 16px; 8pt is forced to 11px instead of
            // 10.67.
            float fontSize = (float) (charShape.height * 96.0 / 72.0);

            if (fontHeigth == 8) {
                fontSize = 11;
            }

            output.append("   font:");

            if (charShape.italic)
                output.append("italic ");

            if (charShape.bold)
                output.append("bold ");

            if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                // Line height in px is floor(fontSize * lineSpacing / 100), e.g. 16px at 160%
                // gives 25px; %.0f rounds the font size itself.
                output.append(String.format("%.0fpx/%.0fpx ", fontSize, Math.floor((float) fontSize * paraShape.lineSpacing / 100.0f)));    // line spacing은 font의 heigth 기준으로 비율 계산
            } else {
                output.append(String.format("%dpt/%d%% ", fontHeigth, paraShape.lineSpacing));    // line spacing은 font의 heigth 기준으로 비율 계산
            }

            output.append(new StringBuilder().append("\"").append(fontface).append("\";\r\n").toString());

            // Colour 0 writes no color rule.
            if (charShape.fontColor != 0) {
                output.append(new StringBuilder().append("   color:").append(AIFunction.getRGBString(charShape.fontColor)).append(";\r\n").toString());
            }

            if (charShape.underline) {
                output.append("   text-decoration:underline;\r\n");
            }

            // Only 1 and 2 write text-align; other values write nothing.
            if (paraShape.align == 1) {
                output.append("   text-align:center;\r\n");
            } else if (paraShape.align == 2) {
                output.append("   text-align:right;\r\n");
            }

            // vertAlign 0 is top and 2 bottom; other values write no vertical-align.
            if (cell.vertAlign == 0) {
                output.append("   vertical-align:top;\r\n");
            } else if (cell.vertAlign == 2) {
                output.append("   vertical-align:bottom;\r\n");
            }

            double o_leftMargin = paraShape.leftMargin;
            // Top and bottom padding stay 0 unless the WYSIWYG border branch below sets them.
            double o_topMargin = 0;
            double o_rightMargin = paraShape.rightMargin;
            double o_bottomMargin = 0;

            if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                if (cell.type == 0) {
                    // 표에서는 border 포함한 width가 넘어옴. 따라서 width값에서 1/2를 빼주어야 div에서 보여지는 width값과 동일해짐.

                    if (tempTopBorderShape.type != 0) {
                        // Half of (border width + 1) comes off the padding, e.g. width 1 takes 1.0
                        // off a top margin of 3, leaving 2; the result is clamped at 0 rather than
                        // going negative.
                        double margin = (tempTopBorderShape.width + 1.0) / 2.0;

                        if (paraShape.topMargin >= margin)
                            o_topMargin = paraShape.topMargin - margin;
                        else
                            o_topMargin = 0;
                    }

                    if (tempRightBorderShape.type != 0) {
                        double margin = (tempRightBorderShape.width + 1.0) / 2.0;

                        if (paraShape.rightMargin >= margin)
                            o_rightMargin = paraShape.rightMargin - margin;
                        else
                            o_rightMargin = 0;
                    }

                    if (tempBottomBorderShape.type != 0) {
                        double margin = (tempBottomBorderShape.width + 1.0) / 2.0;

                        if (paraShape.bottomMargin >= margin)
                            o_bottomMargin = paraShape.bottomMargin - margin;
                        else
                            o_bottomMargin = 0;
                    }

                    if (tempLeftBorderShape.type != 0) {
                        double margin = (tempLeftBorderShape.width + 1.0) / 2.0;

                        if (paraShape.leftMargin >= margin)
                            o_leftMargin = paraShape.leftMargin - margin;
                        else
                            o_leftMargin = 0;
                    }
                } else {
                    // Non-table objects have one border shape for all four sides, so the same
                    // reduction applies to each side.
                    if (borderShape.type != 0) {
                        double margin = (borderShape.width + 1.0) / 2.0;

                        if (paraShape.topMargin >= margin)
                            o_topMargin = paraShape.topMargin - margin;
                        else
                            o_topMargin = 0;

                        if (paraShape.rightMargin >= margin)
                            o_rightMargin = paraShape.rightMargin - margin;
                        else
                            o_rightMargin = 0;


                        if (paraShape.bottomMargin >= margin)
                            o_bottomMargin = paraShape.bottomMargin - margin;
                        else
                            o_bottomMargin = 0;

                        if (paraShape.leftMargin >= margin)
                            o_leftMargin = paraShape.leftMargin - margin;
                        else
                            o_leftMargin = 0;
                    }
                }

                output.append(new StringBuilder().append("   padding:").append(o_topMargin).append("pt ")
                        .append(o_rightMargin).append("pt ")
                        .append(o_bottomMargin).append("pt ")
                        .append(o_leftMargin).append("pt; \r\n").toString());
            } else {    // 정위치 문서
                // Only the left border counts here, and tempLeftBorderShape is null for non-table
                // objects. Width 1 gives 2, halved to 1; width 0 gives 1, which is not halved.
                if (tempLeftBorderShape != null && tempLeftBorderShape.type != 0) {
                    o_leftMargin = tempLeftBorderShape.width + 1.0;   // 정위치 문서 경우 표의 길이에 cell padding은 포함되어 있지 않아,
                    // border를 포함한 borderShape.width + 1 margin을 padding 값을 반으로 걸어야 함.

                    if (o_leftMargin > 1)
                        o_leftMargin = (double) o_leftMargin / (double) 2;
                }

                // Top and bottom padding are always 0pt in this mode.
                output.append(new StringBuilder().append("   padding:0pt ").append(paraShape.rightMargin).append("pt 0pt ").append((double) paraShape.leftMargin - (double) o_leftMargin).append("pt")
                        .append("; \r\n").toString());
            }

            // -1 means no fill, written as transparent.
            if (cell.fillColor != -1) {
                output.append(new StringBuilder().append("   background-color:").append(AIFunction.getRGBString(cell.fillColor)).append(";\r\n").toString());
            } else {
                output.append("   background-color:transparent;\r\n");
            }

            if (cell.type == 0) {
                // When all four sides share a non-zero border shape one shorthand border is
                // written; otherwise each side is written on its own. Type 0 means no border.
                if (tempTopBorderShape.type != 0 && tempTopBorderShape.equals(tempLeftBorderShape) &&
                        tempTopBorderShape.equals(tempBottomBorderShape) && tempTopBorderShape.equals(tempRightBorderShape)) {
                    // Width is border width + 1 pt, e.g. 0 gives 1pt; type 8 is fixed at 3pt, 3 is
                    // dotted, 4 and 5 dashed, the rest solid.
                    double width = tempTopBorderShape.width + 1;

                    if (tempTopBorderShape.type == 8) {
                        width = 3;
                    }

                    output.append(new StringBuilder().append("   border:").append(width).append("pt ").toString());

                    if (tempTopBorderShape.type == 3) {
                        output.append("dotted ");
                    } else if (tempTopBorderShape.type == 4 || tempTopBorderShape.type == 5) {
                        output.append("dashed ");
                    } else {
                        output.append("solid ");
                    }

                    output.append(AIFunction.getRGBString(tempTopBorderShape.lineColor) + ";\r\n");
                } else {
                    if (tempTopBorderShape.type != 0) {
                        double width = tempTopBorderShape.width + 1;

                        if (tempTopBorderShape.type == 8) {
                            width = 3;
                        }

                        output.append(new StringBuilder().append("   border-top:").append(width).append("pt ").toString());

                        if (tempTopBorderShape.type == 3) {
                            output.append("dotted ");
                        } else if (tempTopBorderShape.type == 4 || tempTopBorderShape.type == 5) {
                            output.append("dashed ");
                        } else {
                            output.append("solid ");
                        }

                        output.append(AIFunction.getRGBString(tempTopBorderShape.lineColor) + ";\r\n");
                    }

                    if (tempRightBorderShape.type != 0) {
                        double width = tempRightBorderShape.width + 1;

                        if (tempRightBorderShape.type == 8) {
                            width = 3;
                        }

                        output.append(new StringBuilder().append("   border-right:").append(width).append("pt ").toString());

                        if (tempRightBorderShape.type == 3) {
                            output.append("dotted ");
                        } else if (tempRightBorderShape.type == 4 || tempRightBorderShape.type == 5) {
                            output.append("dashed ");
                        } else {
                            output.append("solid ");
                        }

                        output.append(AIFunction.getRGBString(tempRightBorderShape.lineColor) + ";\r\n");
                    }

                    if (tempBottomBorderShape.type != 0) {
                        double width = tempBottomBorderShape.width + 1;

                        if (tempBottomBorderShape.type == 8) {
                            width = 3;
                        }

                        output.append(new StringBuilder().append("   border-bottom:").append(width).append("pt ").toString());

                        if (tempBottomBorderShape.type == 3) {
                            output.append("dotted ");
                        } else if (tempBottomBorderShape.type == 4 || tempBottomBorderShape.type == 5) {
                            output.append("dashed ");
                        } else {
                            output.append("solid ");
                        }

                        output.append(AIFunction.getRGBString(tempBottomBorderShape.lineColor) + ";\r\n");
                    }

                    if (tempLeftBorderShape.type != 0) {
                        double width = tempLeftBorderShape.width + 1;

                        if (tempLeftBorderShape.type == 8) {
                            width = 3;
                        }

                        output.append(new StringBuilder().append("   border-left:").append(width).append("pt ").toString());

                        if (tempLeftBorderShape.type == 3) {
                            output.append("dotted ");
                        } else if (tempLeftBorderShape.type == 4 || tempLeftBorderShape.type == 5) {
                            output.append("dashed ");
                        } else {
                            output.append("solid ");
                        }

                        output.append(AIFunction.getRGBString(tempLeftBorderShape.lineColor) + ";\r\n");
                    }
                }
            } else {
                if (borderShape.type != 0) {
                    double width = borderShape.width + 1;

                    if (borderShape.type == 8) {
                        width = 3;
                    }

                    output.append(new StringBuilder().append("   border:").append(width).append("pt ").toString());

                    if (borderShape.type == 3) {
                        output.append("dotted ");
                    } else if (borderShape.type == 4 || borderShape.type == 5) {
                        output.append("dashed ");
                    } else {
                        output.append("solid ");
                    }

                    output.append(AIFunction.getRGBString(borderShape.lineColor) + ";\r\n");
                }
            }

            output.append("}\r\n");
        }

        output.append("</style>\r\n");

        out.print(output.toString());
        output.setLength(0);
    }

    /**
     * Formats the current time in the default time zone and locale.
     */
    private static String formatDate(String pattern) {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(today.getTime());
    }

    /**
     * Uniqueness rests on the random int together with the millisecond time stamp; the int can be
     * negative, giving a name like "image-42-...jpg".
     */
    private String createImageFileName() {
        Random r = new Random();
        int value = r.nextInt();

        StringBuilder sbuff = new StringBuilder();
        sbuff.append("image")
                .append(String.format("%d", value))
                .append("-")
                .append(formatDate("yyMMddhhmmssSSS"))
                .append(".jpg");

        return sbuff.toString();
    }

    /**
     * Every message gets the "AItoHtml " prefix.
     */
    private void logError(Object msg) {
        logger.error(new StringBuilder().append("AItoHtml ").append(msg).toString());
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
