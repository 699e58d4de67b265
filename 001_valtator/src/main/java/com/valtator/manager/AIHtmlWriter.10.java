package com.valtator.manager;

import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

public final class AIHtmlWriter {
    private AIScriptManager scriptManager;
    private AIStyleInfo styleInfo;
    private JspWriter out = null;
    private boolean initialized = false;
    private StringBuilder html;
    private AIreqres request;
    private Logger logger;
    private boolean compatIE8Mode = false;
    private boolean ie9Mode = false;

    /**
     * 보고서 모드별 Parameter Scripts 만들기, callParameter 전달값만 달라짐.
     */
    @SuppressWarnings("unchecked")
    private void writeScripts() {
        /* AES128연동을 위한 구분값을 생성한다. */
        /* AES128역할을 하는 파라미터가 들어와야하는 변수 */
        html.append(String.format("var AES128parameter = true;\r\n"));

		/* Param 값중에 반복요소를 만든다 */
        String paramString = "";
        // Every request parameter except reportMode and reportParams is joined as name=value& with
        // a trailing ampersand, so each mode can be appended directly. reportParams is held back
        // because PDFPrint extends it.
        String reportParamValue = "";
        // Without a decoder, paramString stays empty and each payload holds only the mode and
        // reportParams.
        if (request.getParameterDecoder() != null) {
            Iterator<String> names = request.getParameterDecoder().getParameterNames();
            StringBuilder strParam = new StringBuilder();
            while (names.hasNext()) {
                String name = names.next();

				/* reportMode 변수 제외 */
                if (name.equals("reportMode")) {
                }
				/* reportParam 변수 별도 처리 */
                else if (name.equals("reportParams")) {
                    reportParamValue = request.getParameter(name);
                }
                else {
                    strParam.append(String.format("%s=%s&", name, request.getParameter(name)));
                }
            }
            paramString = strParam.toString();
        }

		/* reportParam 조합 */
        String strReportParams = "";
        // When reportParams is empty, nothing is appended and the payload ends with "&". For
        // example, a=1 with reportParams x:1 gives "a=1&reportMode=PDF&reportParams=x:1" before
        // encryption.
        if (!reportParamValue.equals(""))
            strReportParams = new StringBuilder("reportParams=").append(reportParamValue).toString();

		/* windows print */
        String printParamString = AICipherAES128.encrypt(paramString + "reportMode=WINDOWPRINT&" + strReportParams);
        String printParam = String.format("{ \"AICipher\":\"%s\" }", printParamString);
        html.append(String.format("var printParameter = %s;\r\n", printParam));

        // PDF
        html.append("function PDFConvert(){\r\n");
        String strValue = AICipherAES128.encrypt(paramString + "reportMode=PDF&" + strReportParams);
        String callParam = String.format("{ \"AICipher\":\"%s\" }", strValue);
        // Each generated function declares its own local callParameter, so the same name in
        // several functions does not clash.
        html.append(String.format("var callParameter = %s   ;\r\n", callParam));
        // The request URL goes into a single-quoted script string, so it is escaped first.
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // PDF PRINT
        html.append("function PDFPrint(){\r\n");
        // Print always carries init_mode:print_dialog, either alone or after the caller's
        // reportParams separated by a comma.
        String strPrintParams;
		/* reportParam 조합 */
        if (reportParamValue.equals(""))
            strPrintParams = "reportParams=init_mode:print_dialog";
        else
            strPrintParams = new StringBuilder("reportParams=").append(reportParamValue).append(",init_mode:print_dialog").toString();
        String printValue = AICipherAES128.encrypt(paramString + "reportMode=PDF&" + strPrintParams);
        String printCallParam = String.format("{ \"AICipher\":\"%s\" }", printValue);
        html.append(String.format("var callParameter = %s   ;\r\n", printCallParam));
        html.append("directPrint");
        html.append("(");
        html.append("callParameter");
        html.append(");");
        html.append("\r\n}");

        // EXCEL
        html.append("function ExcelConvert(){\r\n");
        String excelValue = AICipherAES128.encrypt(paramString + "reportMode=EXCEL&" + strReportParams);
        String excelCallParam = String.format("{ \"AICipher\":\"%s\" }", excelValue);
        html.append(String.format("var callParameter = %s   ;\r\n", excelCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // 공문 변환
        html.append("function jungUmConvert(){\r\n");
        String gulValue = AICipherAES128.encrypt(paramString + "reportMode=AR5&convertMode=GUL&" + strReportParams);
        String gulCallParam = String.format("{ \"AICipher\":\"%s\" }", gulValue);
        html.append(String.format("var callParameter = %s   ;\r\n", gulCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // 한글 변환
        html.append("function hwpConvert(){\r\n");
        String hwpValue = AICipherAES128.encrypt(paramString + "reportMode=AR5&convertMode=HWP&" + strReportParams);
        String hwpCallParam = String.format("{ \"AICipher\":\"%s\" }", hwpValue);
        html.append(String.format("var callParameter = %s   ;\r\n", hwpCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // 워드 변환
        html.append("function mswordConvert(){\r\n");
        String wordValue = AICipherAES128.encrypt(paramString + "reportMode=AR5&convertMode=MSWORD&" + strReportParams);
        String wordCallParam = String.format("{ \"AICipher\":\"%s\" }", wordValue);
        html.append(String.format("var callParameter = %s   ;\r\n", wordCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // 파워포인트 변환
        html.append("function powerPointConvert(){\r\n");
        String pptValue = AICipherAES128.encrypt(paramString + "reportMode=AR5&convertMode=PPT&" + strReportParams);
        String pptCallParam = String.format("{ \"AICipher\":\"%s\" }", pptValue);
        html.append(String.format("var callParameter = %s   ;\r\n", pptCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // 닫기
        html.append("function viewerClose(){\r\n");
        html.append("history.back();");
        html.append("\r\n}");

        // 공문 서버 변환 모듈
        html.append("function serverJungumConvert(){\r\n");
        String serverGulValue = AICipherAES128.encrypt(paramString + "reportMode=AR5&convertMode=SERVERJUNGUM&" + strReportParams);
        String serverGulCallParam = String.format("{ \"AICipher\":\"%s\" }", serverGulValue);
        html.append(String.format("var callParameter = %s   ;\r\n", serverGulCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");


        // Ends the script element holding the variables and functions above, so they must all be
        // written before this point.
        html.append("</script>\r\n");
        // With the menubar shown and simple mode off, the full viewer script is loaded. MSIE6 and
        // MSIE7 get the ie6 variant unless compatIE8Mode is set, MSIE8 gets aireport.js, and
        // ie9Mode or any other browser gets the ie9 variant.
        if (!request.getParam("showMenubar").equals("false")
                && !request.getParam("simplemode").equals("true")) {
            html.append("<script type=\"text/javascript\" src=\"");
            html.append(AIScriptManager.aiURL.getInstallPath());
            html.append("common/js/");

            if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request
                    .getBrowser().equals("MSIE8")) && !ie9Mode) {
                if (request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")) {
                    if (this.compatIE8Mode) {
                        html.append("aireport.js\"></script>\r\n");
                    } else {
                        html.append("aireport_ie6.js\"></script>\r\n");
                    }
                } else {
                    html.append("aireport.js\"></script>\r\n");
                }
            } else {
                html.append("aireport_ie9.js\"></script>\r\n");
            }
        } else {
            html.append("<script type=\"text/javascript\" src=\"");
            html.append(AIScriptManager.aiURL.getInstallPath());
            html.append("common/js/");

            if (request.getParam("xdomain").equals("true")) {
                if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request
                        .getBrowser().equals("MSIE8")) && !ie9Mode) {
                    html.append("aireportXDomain.js\"></script>\r\n");
                } else {
                    html.append("aireportXDomain_ie9.js\"></script>\r\n");
                }
            } else {
                if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request
                        .getBrowser().equals("MSIE8")) && !ie9Mode) {
                    html.append("aireportFrame.js\"></script>\r\n");
                } else {
                    html.append("aireportFrame_ie9.js\"></script>\r\n");
                }
            }

            html.append("<script type=\"text/javascript\" src=\"");
            html.append(AIScriptManager.aiURL.getInstallPath());
            html.append("common/js/");
            html.append("XDomain.js\"></script>\r\n");
        }
        html.append("</div>\r\n");
        // Hides the element with id 'loading' except in simple mode, so that element must exist in
        // the page whenever simple mode is off.
        if (!request.getParam("simplemode").equals("true")) {
            html.append("<script language=\"javascript\">\r\n");
            html.append("document.getElementById('loading').style.display = \"none\";\r\n");
            html.append("</script>\r\n");
        }
        html.append("<script language=\"javascript\">\r\n");
        html.append("function onSignSuccess() {\r\n");
        // Reloads reportUrl with showSign:true turned into showSign:false. location.replace does
        // not add a history entry, and reportUrl must be defined in the page.
        html.append(" window.location.replace(\r\n");
        html.append("reportUrl.replace('showSign:true','showSign:false')");
        html.append(");\r\n");
        html.append("}\r\n");
        html.append("</script>\r\n");
        html.append("</body>\r\n");
        html.append("</html>\r\n");
        
        // Writes the buffered page to the JSP writer and clears the builder so later output starts
        // empty.
        out.print(html.toString());
        html.setLength(0);
    }

    private void writeStyles() {
        html.append("<style type=\"text/css\">\r\n");

        Iterator styles = styleInfo.getObjectStyleIterator();
        // The index grows for every style, including skipped ones, so a class number matches the
        // style's position in the iterator. For example, types 0, 2, 1 produce cell_style_0 and
        // cell_style_2.
        int index = -1;
        while (styles.hasNext()) {
            AIObjectStyle style = (AIObjectStyle) styles.next();
            index++;

            // only cell (0) and simple (1) object styles are written
            if (style.type == 0
                    || style.type == 1) {
                // Cell styles (type 0) read four per-side borders, and simple styles read one
                // shared border. Whichever set is not read stays null, so later steps branch on
                // type before touching them.
                AICharShape charShape = styleInfo.getCharShape(style.charShape);
                AIParaShape paraShape = styleInfo.getParaShape(style.paraShape);
                AIBorderShape borderShape = null;
                AIBorderShape leftBorder = null;
                AIBorderShape topBorder = null;
                AIBorderShape rightBorder = null;
                AIBorderShape bottomBorder = null;

                if (style.type == 0) {
                    leftBorder = styleInfo.getBorderShape(style.leftBorder);
                    topBorder = styleInfo.getBorderShape(style.topBorder);
                    rightBorder = styleInfo.getBorderShape(style.rightBorder);
                    bottomBorder = styleInfo.getBorderShape(style.bottomBorder);
                } else {
                    borderShape = styleInfo.getBorderShape(style.borderShape);
                }

                html.append(new StringBuilder(".cell_style_").append(index).append("\r\n{\r\n")
                        .toString());

                String fontFamily = styleInfo.getFontFace(charShape.fontface);
                int fontSize = charShape.height;
                // Converts points to CSS pixels at 96/72. For example, 14pt gives 18.67px, which
                // the format prints as 19px.
                float res = (float) (charShape.height * 96.0 / 72.0);
                html.append("   font:");
                if (charShape.italic) {
                    html.append("italic ");
                }
                if (charShape.bold) {
                    html.append("bold ");
                }

                // The WYSIWYG property only has to be present; its value is never read. In that
                // mode, sizes 8 to 12 pt use fixed px pairs, and every other size is computed from
                // res.
                if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                    if (fontSize == 8) {
                        html.append(String.format("11px/14.7px "));
                    } else if (fontSize == 9) {
                        html.append(String.format("12px/16.0px "));
                    } else if (fontSize == 10) {
                        html.append(String.format("13px/18.4px "));
                    } else if (fontSize == 11) {
                        html.append(String.format("15px/20.0px "));
                    } else if (fontSize == 12) {
                        html.append(String.format("16px/21.2px "));
                    } else {
                        // Line height is res × lineSpacing/100, truncated to one decimal and
                        // reduced by 0.3. For example, at 14pt with lineSpacing 160: res is
                        // 18.667, giving 29.867, floored on tenths to 29.8, minus 0.3 gives 29.5,
                        // so the output is "19px/29.5px".
                        html.append(String.format("%.0fpx/%.1fpx ",
                                (Float) res,
                                ((Math.floor(res * paraShape.lineSpacing / 100.0F * 10.0F) - 3.0) / 10.0)));
                    }
                } else {
                    // Outside WYSIWYG, the size stays in points and the line spacing is a
                    // percentage. For example, 10pt with 160 gives "10pt/160% ".
                    html.append(String.format("%dpt/%d%% ", fontSize, paraShape.lineSpacing));
                }
                html.append(new StringBuilder("\"").append(fontFamily).append("\";\r\n").toString());

                // A fontColor of 0 produces no color rule, so the text inherits its color.
                if (charShape.fontColor != 0) {
                    html.append(new StringBuilder("   color:")
                            .append(AIFunction.getRGBString(charShape.fontColor)).append(";\r\n")
                            .toString());
                }
                if (charShape.underline) {
                    html.append("   text-decoration:underline;\r\n");
                }
                // align 1 is centered and 2 is right-aligned; any other value writes no rule.
                if (paraShape.align == 1) {
                    html.append("   text-align:center;\r\n");
                } else if (paraShape.align == 2) {
                    html.append("   text-align:right;\r\n");
                }
                // vertAlign 0 maps to super and 2 to bottom; other values write no rule.
                if (style.vertAlign == 0) {
                    html.append("   vertical-align:super;\r\n");
                } else if (style.vertAlign == 2) {
                    html.append("   vertical-align:bottom;\r\n");
                }

                // dmr holds the right padding and dpr the left. Outside WYSIWYG, top and bottom
                // padding stay 0.
                double dmr, dpr, dpt, dpb, borderWidth;
                dmr = paraShape.rightMargin;
                dpr = paraShape.leftMargin;
                dpt = 0;
                dpb = 0;
                if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                    if (style.type == 0) {
                        // A cell style with a border on this side gets padding of margin minus
                        // 0.5, or 0 when the margin is below half of (width+1). For example, width
                        // 1 with topMargin 2 gives 1.5pt, and with topMargin 0.5 gives 0. With no
                        // border, top and bottom still lose 0.5 when positive, while right and
                        // left keep the raw margin.
                        if (topBorder.type != 0) {
                            borderWidth = (topBorder.width + 1.0) / 2.0;
                            if (paraShape.topMargin >= borderWidth) {
                                dpt = paraShape.topMargin - 0.5;
                            } else {
                                dpt = 0.0;
                            }
                        } else {
                            if (paraShape.topMargin > 0) {
                                dpt = paraShape.topMargin - 0.5;
                            }
                        }

                        if (rightBorder.type != 0) {
                            borderWidth = (rightBorder.width + 1.0) / 2.0;
                            if (paraShape.rightMargin >= borderWidth) {
                                dmr = paraShape.rightMargin - 0.5;
                            } else {
                                dmr = 0.0;
                            }
                        }
                        if (bottomBorder.type != 0) {
                            borderWidth = (bottomBorder.width + 1.0) / 2.0;
                            if (paraShape.bottomMargin >= borderWidth) {
                                dpb = paraShape.bottomMargin - 0.5;
                            } else {
                                dpb = 0.0;
                            }
                        } else {
                            if (paraShape.bottomMargin > 0) {
                                dpb = paraShape.bottomMargin - 0.5;
                            }
                        }
                        if (leftBorder.type != 0) {
                            borderWidth = (leftBorder.width + 1.0) / 2.0;
                            if (paraShape.leftMargin >= borderWidth) {
                                dpr = paraShape.leftMargin - 0.5;
                            } else {
                                dpr = 0.0;
                            }
                        }
                    } else {
                        // A simple style subtracts the full half-width from every side. For
                        // example, width 1 gives borderWidth 1.0, so a margin of 3 becomes 2pt
                        // padding. Without a border, left and right keep their margins and top and
                        // bottom stay 0.
                        if (borderShape.type != 0) {
                            borderWidth = (borderShape.width + 1.0) / 2.0;
                            if (paraShape.topMargin >= borderWidth) {
                                dpt = paraShape.topMargin - borderWidth;
                            } else {
                                dpt = 0.0;
                            }
                            if (paraShape.rightMargin >= borderWidth) {
                                dmr = paraShape.rightMargin - borderWidth;
                            } else {
                                dmr = 0.0;
                            }
                            if (paraShape.bottomMargin >= borderWidth) {
                                dpb = paraShape.bottomMargin - borderWidth;
                            } else {
                                dpb = 0.0;
                            }
                            if (paraShape.leftMargin >= borderWidth) {
                                dpr = paraShape.leftMargin - borderWidth;
                            } else {
                                dpr = 0.0;
                            }
                        }
                    }

                    // Padding is written in CSS order: top, right, bottom, left.
                    html.append(new StringBuilder("   padding:").append(dpt).append("pt ")
                            .append(dmr).append("pt ").append(dpb).append("pt ").append(dpr)
                            .append("pt; \r\n").toString());
                } else {
                    // Without a left border, leftBorderWidth equals leftMargin, so the left
                    // padding comes out as 0pt. This also holds for simple styles, whose
                    // leftBorder is always null. With a border, width+1 is halved when above 1.
                    // For example, width 2 gives 1.5, so a leftMargin of 4 yields 2.5pt.
                    double leftBorderWidth = paraShape.leftMargin;
                    if (leftBorder != null) {
                        if (leftBorder.type != 0) {
                            leftBorderWidth = leftBorder.width + 1.0;
                            if (leftBorderWidth > 1) {
                                leftBorderWidth = leftBorderWidth / 2.0;
                            }
                        }
                    }

                    html.append(new StringBuilder("   padding:0pt ").append(paraShape.rightMargin)
                            .append("pt 0pt ").append(paraShape.leftMargin - leftBorderWidth)
                            .append("pt; \r\n").toString());
                }

                // fillColor -1 means no fill, so the background is set to transparent explicitly.
                if (style.fillColor != -1) {
                    html.append(new StringBuilder("   background-color:")
                            .append(AIFunction.getRGBString(style.fillColor)).append(";\r\n")
                            .toString());
                } else {
                    html.append("   background-color:transparent;\r\n");
                }

                // The single border shorthand is used only when the top border is drawn and all
                // four sides compare equal; otherwise each drawn side gets its own rule. Width is
                // width+1 px, except type 8, which is always 3px. Type 3 is dotted, types 4 and 5
                // are dashed, and every other type is solid.
                if (style.type == 0) {
                    if (topBorder.type != 0
                            && topBorder.equals(leftBorder) && topBorder.equals(bottomBorder)
                            && topBorder.equals(rightBorder)) {
                        borderWidth = topBorder.width + 1.0;
                        if (topBorder.type == 8) {
                            borderWidth = 3.0;
                        }
                        html.append(new StringBuilder("   border:").append(borderWidth).append("px ")
                                .toString());

                        if (topBorder.type == 3) {
                            html.append("dotted ");
                        } else {
                            if (topBorder.type == 4 || topBorder.type == 5) {
                                html.append("dashed ");
                            } else {
                                html.append("solid ");
                            }
                        }
                        html.append(AIFunction.getRGBString(topBorder.lineColor) + ";\r\n");
                    } else {
                        if (topBorder.type != 0) {
                            borderWidth = topBorder.width + 1.0;
                            if (topBorder.type == 8) {
                                borderWidth = 3.0;
                            }
                            html.append(new StringBuilder("   border-top:").append(borderWidth)
                                    .append("px ").toString());

                            if (topBorder.type == 3) {
                                html.append("dotted ");
                            } else {
                                if (topBorder.type == 4 || topBorder.type == 5) {
                                    html.append("dashed ");
                                } else {
                                    html.append("solid ");
                                }
                            }
                            html.append(AIFunction.getRGBString(topBorder.lineColor) + ";\r\n");
                        }

                        if (rightBorder.type != 0) {
                            borderWidth = rightBorder.width + 1.0;
                            if (rightBorder.type == 8) {
                                borderWidth = 3.0;
                            }
                            html.append(new StringBuilder("   border-right:").append(borderWidth)
                                    .append("px ").toString());

                            if (rightBorder.type == 3) {
                                html.append("dotted ");
                            } else {
                                if (rightBorder.type == 4 || rightBorder.type == 5) {
                                    html.append("dashed ");
                                } else {
                                    html.append("solid ");
                                }
                            }
                            html.append(AIFunction.getRGBString(rightBorder.lineColor) + ";\r\n");
                        }

                        if (bottomBorder.type != 0) {
                            borderWidth = bottomBorder.width + 1.0;
                            if (bottomBorder.type == 8) {
                                borderWidth = 3.0;
                            }
                            html.append(new StringBuilder("   border-bottom:").append(borderWidth)
                                    .append("px ").toString());

                            if (bottomBorder.type == 3) {
                                html.append("dotted ");
                            } else {
                                if (bottomBorder.type == 4 || bottomBorder.type == 5) {
                                    html.append("dashed ");
                                } else {
                                    html.append("solid ");
                                }
                            }
                            html.append(AIFunction.getRGBString(bottomBorder.lineColor) + ";\r\n");
                        }

                        if (leftBorder.type != 0) {
                            borderWidth = leftBorder.width + 1.0;
                            if (leftBorder.type == 8) {
                                borderWidth = 3.0;
                            }
                            html.append(new StringBuilder("   border-left:").append(borderWidth)
                                    .append("px ").toString());

                            if (leftBorder.type == 3) {
                                html.append("dotted ");
                            } else {
                                if (leftBorder.type == 4 || leftBorder.type == 5) {
                                    html.append("dashed ");
                                } else {
                                    html.append("solid ");
                                }
                            }
                            html.append(AIFunction.getRGBString(leftBorder.lineColor) + ";\r\n");
                        }
                    }
                } else {
                    if (borderShape.type != 0) {
                        borderWidth = borderShape.width + 1.0;
                        if (borderShape.type == 8) {
                            borderWidth = 3.0;
                        }
                        html.append(new StringBuilder("   border:").append(borderWidth).append("px ")
                                .toString());
                        if (borderShape.type == 3) {
                            html.append("dotted ");
                        } else {
                            if (borderShape.type == 4 || borderShape.type == 5) {
                                html.append("dashed ");
                            } else {
                                html.append("solid ");
                            }
                        }
                        html.append(AIFunction.getRGBString(borderShape.lineColor) + ";\r\n");
                    }
                }
                html.append("}\r\n");
            }
        }
        // Closes the style element and flushes the rules the same way the scripts are flushed.
        html.append("</style>\r\n");
        out.print(html.toString());
        html.setLength(0);
    }

    /**
     * Formats the current time in the default time zone. A new formatter is built per call because
     * SimpleDateFormat keeps mutable state.
     */
    private static String formatDate(String fmt) {
        Calendar tmpCalendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fmt);
        return simpleDateFormat.format(tmpCalendar.getTime());
    }

    private String makeImageFileName() {
        Random rand = new Random();
        int nRand = rand.nextInt();

        StringBuilder imageName = new StringBuilder();
        // Produces names such as image-42-240101093015123.jpg. nextInt can be negative, which adds
        // a minus sign, and hh is the 12-hour clock.
        imageName.append("image").append(String.format("%d", nRand)).append("-").append(formatDate("yyMMddhhmmssSSS")).append(".jpg");

        return imageName.toString();
    }

    private static String escapeScriptString(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void logError(Object msg) {
        // Every message is prefixed with "AItoHtml " so these errors can be found in the log.
        this.logger.error(new StringBuilder("AItoHtml ").append(msg).toString());
    }

    // Finds the cell covering the given position (taking spans into account) and moves the point to its origin.
    private static AICellObj findCellAt(List<List<AICellObj>> rows, Point xy)
    {
        // Scans upward and leftward from the given position. The first non-null cell whose row and
        // column span reach back over the point wins, and the point is moved to that cell's
        // origin. For example, a cell at x=1,y=1 with rowSpan 2 and colSpan 3 covers point (3,2),
        // so the point becomes (1,1). The rows must have at least xy.y+1 entries, and each scanned
        // row at least xy.x+1 entries, or get() throws. If no cell covers the point, the method
        // returns null and the point is left unchanged.
        for (int y = xy.y; y >= 0; y--)
        {
            List<AICellObj> cells = rows.get(y);
            for (int x = xy.x; x >= 0; x--)
            {
                AICellObj cell = cells.get(x);
                if ((cell != null) && (xy.y < y + cell.getRowSpan()) && (xy.x < x + cell.getColSpan()))
                {
                    xy.x = x;
                    xy.y = y;
                    return cell;
                }
            }
        }
        return null;
    }
}
