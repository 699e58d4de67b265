package com.valtator.manager;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.jsp.JspWriter;

public final class ReportHtmlWriter {
	private AIScriptManager scriptManager;
	private AIreqres request;
    private AIStyleInfo styleInfo;
	private ArrayList<String> extraScripts = null;
	private ArrayList<String> extraStyles = null;
	private StringBuilder output;
	private boolean compatibleIE8Mode = false;
	private boolean ie9Mode = false;
	private JspWriter out = null;
	private String language;

    /**
     * Builds one drawText(...) JavaScript call per text run, with lines stacked from top to
     * bottom. A null or empty lines list yields an empty string. The paragraph shape is looked up
     * once and applies to every line in the box.
     */
    private String buildDrawTextCommands(AIObjectStyle textboxobject_style, List<TextLine> lines, int left, int top, int width, int height) {
        StringBuilder javascriptText = new StringBuilder();

        AIParaShape objectparaStyle = this.styleInfo.getParaShape(textboxobject_style.paraShape);
        if (lines != null && !lines.isEmpty()) {
            // Draw Text from Top to bottom
            int lineCount = lines.size();
            double drawtextheight = 0;
            // Calculate total string height
            for (int i = 0; i < lineCount; i++) {
                if (i == (lineCount - 1)) {
                    drawtextheight += lines.get(i).width;
                } else {
                    drawtextheight += (lines.get(i).width * objectparaStyle.lineSpacing / 100.0F);
                }
            }

            // This is never changed. Horizontal alignment is applied through curLineY below, so
            // every call receives "left".
            String align = "left";
            int curLineX = 0;
            int curLineY;
            // An align value of 0 means left and 2 means right; any other value is treated as
            // center. Rotation 90 uses positive offsets clamped to at least 0. Other rotations use
            // negated offsets clamped to at most 0.
            if (objectparaStyle.align == 0) {  // left align
                if (objectparaStyle.rotation == 90) {
                    curLineY = left;
                } else {
                    // Unrotated left alignment adds 2 to the offset for two lines and 3 for three
                    // or more lines.
                    if (lineCount == 1) {
                        curLineY = (int) -(left + drawtextheight);
                    } else {
                        if (lineCount == 2) {
                            curLineY = (int) -(left + drawtextheight + 2);
                        } else {
                            curLineY = (int) -(left + drawtextheight + 3);
                        }
                    }

                    if (curLineY > 0) {
                        curLineY = 0;
                    }
                }
            } else {
                if (objectparaStyle.align == 2) {     // right align
                    if (objectparaStyle.rotation == 90) {
                        curLineY = (int) (left + width - drawtextheight);
                        if (curLineY < 0) {
                            curLineY = 0;
                        }
                    } else {
                        curLineY = -(left + width);
                    }
                } else {  // center align
                    if (objectparaStyle.rotation == 90) {
                        curLineY = (int) (left + ((width - drawtextheight) / 2));
                        if (curLineY < 0) {
                            curLineY = 0;
                        }
                    } else {
                        curLineY = -(int) (left + ((width + drawtextheight) / 2));
                        if (curLineY > 0) {
                            curLineY = 0;
                        }
                    }
                }
            }

            DecimalFormat df = new DecimalFormat("0.00");
            for (int i = 0; i < lineCount; i++) {
                TextLine curLine = lines.get(i);
                int runCount = curLine.getRunCount();

                int curPixelX;
                // A vertAlign of 2 means bottom and 0 means top; any other value is treated as
                // center. With rotation 90 the x value is negated.
                if (textboxobject_style.vertAlign == 2) {  // vertical Bottom Align
                    if (objectparaStyle.rotation == 90) {
                        curPixelX = -(top + height);
                    } else {
                        curPixelX = (int) (top + height - curLine.indent);
                    }
                } else {
                    if (textboxobject_style.vertAlign == 0) { // vertical Top Align
                        if (objectparaStyle.rotation == 90) {
                            curPixelX = (int) -(top + curLine.indent);
                        } else {
                            curPixelX = top;
                        }

                    } else { // vertical center Align
                        if (objectparaStyle.rotation == 90) {
                            curPixelX = (int) -(top + height - (height - curLine.indent) / 2.0F);
                        } else {
                            curPixelX = (int) (top + (height - curLine.indent) / 2.0F);
                        }
                    }

                }

                // Within a line, x advances by each run's spacing, starting from the line's
                // computed x.
                int currentX = curPixelX;
                for (int j = 0; j < runCount; j++) {
                    TextRun aStr = curLine.getRun(j);
                    String strText = "";

                    AICharShape aRunChar = this.styleInfo.getCharShape(aStr.getStyle());

                    // Converts points to pixels at 96/72, so height 12 becomes 16px. Height 8
                    // would give 10.67 and is pinned to exactly 11.
                    float fontSize = (float) (aRunChar.height * 96.0 / 72.0);
                    if (aRunChar.height == 8) {
                        fontSize = 11;
                    }

                    if (aRunChar.italic == true) {
                        strText = strText + "italic ";
                    }
                    if (aRunChar.bold == true) {
                        strText = strText + "bold ";
                    }
                    String underline = "false";
                    if (aRunChar.underline == true) {
                        underline = "true";
                    }

                    // Only the presence of the WYSIWYG property matters, not its value. When it is
                    // present, the font size is written in whole pixels and trailing text is
                    // trimmed. Otherwise the size is written in points.
                    if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                        strText = strText + String.format("%.0f", fontSize) + "px " ;
                    } else {
                        strText = strText + aRunChar.height + "pt ";
                    }
                    strText += ("'" + this.styleInfo.getFontFace(aRunChar.fontface) + "'");

                    String fontColor = AIFunction.getRGBString(aRunChar.fontColor);
                    // Coordinates are kept in points and converted to pixels only here, with two
                    // decimals. For example, 36 becomes "48.00".
                    javascriptText.append("drawText(" + df.format(currentX * 96.0 / 72.0) + ", ");
                    javascriptText.append(df.format(curLineY * 96.0 / 72.0) + ", ");

                    if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                        // The last argument is always the raw point height, in both modes.
                        javascriptText.append("\"" + escapeJsString(AIFunction.trimRight(aStr.getText())) + "\", \"" + strText + "\", \"" + fontColor + "\", \"" + align + "\", \"" + underline + "\", \"" + aRunChar.height +"\");\r\n");
                    } else {
                        javascriptText.append("\"" + escapeJsString(aStr.getText()) + "\", \"" + strText + "\", \"" + fontColor + "\", \"" + align + "\", \"" + underline + "\", \"" + aRunChar.height +"\");\r\n");
                    }
                    currentX += aStr.spacing;
                }

                // The next line starts after this line's width, as returned by getWidth(true).
                curLineY += curLine.getWidth(true);
            }
        }
        return javascriptText.toString();
    }

    private static String escapeJsString(String s) {
        if (s == null) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<':
                case '>':
                case '&':
                    sb.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Escapes the five HTML-special characters so text can go into element content or a quoted
     * attribute. Null is returned unchanged.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * Collects the whole head in output and then replaces whatever the JSP buffer holds with it.
	 * writeCellStyles writes directly to out, so its styles must land after this flush and before
	 * </head>.
	 */
	private void writeHeader() {
		// Write doctypeinfo
		this.output.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");

		// The configured version string is written only when it contains "/". Otherwise a fixed
		// version string is written.
		if (AIScriptManager.AIManagerVersion.indexOf("/") != -1) {
			String version = AIScriptManager.AIManagerVersion;
			this.output.append(String.format("<!-- AIReport Version=%s -->\r\n", version));
		} else {
			this.output.append("<!-- AIReport Version=5.5.0.00 -->\r\n");
		}

		// Trial Version of License Option
		String trialstr = "Trial 여부=TRUE";
		String trialEndStr = "Trial 기간 만료일=";
		String finalReleaseDateStr = "최종배포일=";
		// Each date is read as exactly the 8 characters following its label. Both labels must
		// therefore appear in the license text with at least 8 characters after them.
		if (LicenseChecker.licenseText != null && LicenseChecker.licenseText.indexOf(trialstr) != -1) {
			int trialEndIndex = LicenseChecker.licenseText.indexOf(trialEndStr);
			int finalReleaseIndex = LicenseChecker.licenseText.indexOf(finalReleaseDateStr);
			String trialExpirationDate = LicenseChecker.licenseText.substring(trialEndIndex + trialEndStr.length(), trialEndIndex + trialEndStr.length() + 8);
			String finalReleaseDate = LicenseChecker.licenseText.substring(finalReleaseIndex + finalReleaseDateStr.length(), finalReleaseIndex + finalReleaseDateStr.length() + 8);
			this.output.append(String.format("<!-- TrialExpiredDate=%s / 최종배포일자=%s -->\r\n", trialExpirationDate, finalReleaseDate));
		}

		// Start Header Content
		if (request.getBrowser().indexOf("MSIE") != -1) {
			this.output.append("<html lang=\"ko\" xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		} else {
			this.output.append("<html lang=\"ko\" xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
        }

		this.output.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\r\n");
		this.output.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n");
		this.output.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\r\n");

		String lastTitle;
		if (LicenseChecker.licenseText != null) {
			// The title is the text after its label, up to 2 characters before the language label.
			// The title label must appear before the language label.
			lastTitle = LicenseChecker.licenseText.substring(LicenseChecker.licenseText.indexOf("업무명=") + "업무명=".length(), LicenseChecker.licenseText.indexOf("언어=") - 2);
		} else {
			lastTitle = "디자이너 미리보기";
		}
		// An empty page title falls back to the license title. A non-empty one is HTML-escaped.
		if (request.pageTitle.equals("")) {
			this.output.append(String.format("<title>%s</title>\r\n", lastTitle));
		} else {
            this.output.append(String.format("<title>%s</title>\r\n", escapeHtml(request.pageTitle)));
        }
		if (request.getParam("showSign").equals("true")) {
			this.output.append("<script type=\"text/javascript\" src=\"");
			this.output.append(AIScriptManager.aiURL.getInstallPath());
			this.output.append("common/js/");
			this.output.append("signature.nocache.js\"></script>\r\n");
		}
		this.output.append("<script type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		// ie9Mode is checked before the browser name, so it overrides an MSIE6–8 browser string.
		// IE8-compatible mode and MSIE6–8 get jquery.min.js, and everything else gets 1.9.1.
		if (compatibleIE8Mode == true) {
			this.output.append("jquery.min.js\"></script>\r\n");
		} else if (ie9Mode == true) {
			this.output.append("jquery-1.9.1.min.js\"></script>\r\n");
		} else if (request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) {
			this.output.append("jquery.min.js\"></script>\r\n");
		} else {
			this.output.append("jquery-1.9.1.min.js\"></script>\r\n");
		}
		this.output.append("<script type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("jquery-ui.min.js\"></script>\r\n");
		this.output.append("<script type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("jquery.contextMenu.js\"></script>\r\n");

		this.output.append("<script type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("syronex-colorpicker.js\"></script>\r\n");


		this.output.append("<script  type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("mousewheel.js\"></script>\r\n");

		this.output.append("<script  type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("AIDrawing2.js\"></script>\r\n");

		this.output.append("<script  type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("jquery.cookie.js\"></script>\r\n");


		// 웹서버 실행파일 js 파일 링크 추가하는 부분
		String externalJsList = AIScriptManager.aiProps.getProperties("externalJs");
		// The property value is placed into src exactly as configured, as a single URL.
		if (externalJsList != null && !externalJsList.equals("")) {
			this.output.append("<script  type=\"text/javascript\" src=\"");
			this.output.append(externalJsList);
			this.output.append("\"></script>\r\n");
		}

		// Additional script tags
		if (this.extraScripts.size() != 0) {
			for (int i = 0; i < this.extraScripts.size(); i++) {
				String extraScript = this.extraScripts.get(i);
				this.output.append(extraScript);
                this.output.append("\r\n");
			}
		}

		// For Internet explorer VectorManager
		if (request.getBrowser().indexOf("MSIE") != -1) {
			this.output.append("<!--[if IE]>\r\n");
			this.output.append("<style>\r\n");
			this.output.append("v\\:roundrect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("v\\:textbox {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("v\\:rect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("v\\:line {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("v\\:oval {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("v\\:stroke {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("</style>\r\n");
			this.output.append("<![endif]-->\r\n");
		}
		// Including StyleSheet
		if (!request.getParam("simplemode").equals("true")) {
			this.output.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			this.output.append(AIScriptManager.aiURL.getInstallPath());
			this.output.append("common/css/");
			if (compatibleIE8Mode == true) {
				this.output.append("AIStyle_ie8.css\" />\r\n");
			} else if (ie9Mode == true) {
				if (language.equals("ko")) {
					this.output.append("AIStyle.css\" />\r\n");
				} else if (language.equals("zh")) {
					this.output.append("AIStyle.css\" />\r\n");
				} else if (language.equals("ar_SA")) {
					this.output.append("AIStyle_arab.css\" />\r\n");
				} else {
					this.output.append("AIStyle_en.css\" />\r\n");
				}
			} else if (request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")) {
				this.output.append("AIStyle_ie6.css\" />\r\n");
			} else {
				if (request.getBrowser().equals("MSIE8")) {
					this.output.append("AIStyle_ie8.css\" />\r\n");
				} else {
					if (request.getBrowser().indexOf("Android") != -1) {
						if (request.getParam("showMenubar").equals("true")) {
							this.output.append("AIStyle_kitkat.css\" />\r\n");
						} else {
							this.output.append("AIStyle_kitkat_noMenu.css\" />\r\n");
						}
					} else {
						if (language.equals("ko")) {
							this.output.append("AIStyle.css\" />\r\n");
						} else if (language.equals("zh")) {
							this.output.append("AIStyle.css\" />\r\n");
						} else if (language.equals("ar_SA")) {
							this.output.append("AIStyle_arab.css\" />\r\n");
						} else {
							this.output.append("AIStyle_en.css\" />\r\n");
						}
					}

				}
			}
		} else {        // simple mode: print page setup and inline report styles
			// Simple mode links no stylesheet. It inlines a print page setup and the minimal table
			// rules instead.
			this.output.append("<style type=\"text/css\" media=\"print\">\r\n");
			this.output.append("<!--\r\n");
			this.output.append("@page{  size:auto; margin : 0.05mm  }\r\n");
			this.output.append("-->\r\n");
			this.output.append("</style>\r\n");

			StringBuilder sb = new StringBuilder();
			sb.append("<style type=\"text/css\">\t\t\r\n");
			sb.append("#report {\t\t\r\n");
			sb.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sb.append("}\t\t\r\n");
			sb.append("\t\t\r\n");
			sb.append("#subreport>div {\t\t\r\n");
			sb.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sb.append("}\t\t\r\n");
			sb.append("\t\t\r\n");
			sb.append("#report table {\t\t\r\n");
			sb.append("\tmargin: 0pt;\t\r\n");
			sb.append("\tpadding: 0pt;\t\r\n");
			sb.append("\tborder-collapse: collapse;\t\r\n");
			sb.append("\ttable-layout: fixed;\t\r\n");
			sb.append("}\t\t\r\n");
			sb.append("\t\t\r\n");
			sb.append("#report tr {\t\t\r\n");
			sb.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sb.append("\tmargin: 0pt;\t\r\n");
			sb.append("\tpadding: 0pt;\t\r\n");
			sb.append("}\t\t\r\n");
			sb.append("\t\t\r\n");
			sb.append("#report td {\t\t\r\n");
			sb.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sb.append("\tmargin: 0pt;\t\r\n");
			sb.append("\twhite-space: normal;\t\r\n");
			sb.append("\tletter-spacing: -1px;\t\r\n");
			sb.append("\tword-spacing: 0px;\t\r\n");
			sb.append("}\t\t\r\n");
			sb.append("</style>\t\t\r\n");
			this.output.append(sb.toString());
		}

		// Including color picker css
		this.output.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/css/");
		this.output.append("syronex-colorpicker.css\" />\r\n");
		// Including Stylesheet from Jquery UI
		this.output.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/css/");
		this.output.append("jquery-ui.css\" />\r\n");

		// 웹서버 실행파일 css 파일 링크 추가하는 부분
		String externalCssList = AIScriptManager.aiProps.getProperties("externalCss");
		if (externalCssList != null && !externalCssList.equals("")) {
			this.output.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			this.output.append(externalCssList);
			this.output.append("\" />\r\n");
		}

		// Additional style tags
		if (this.extraStyles.size() != 0) {
			for (int i = 0; i < this.extraStyles.size(); i++) {
				String extraStyle = this.extraStyles.get(i);
				this.output.append(extraStyle);
                this.output.append("\r\n");
			}
		}

		// Discards anything still buffered in the JSP writer, so the doctype is the first thing in
		// the unflushed output.
		this.out.clearBuffer();
		this.out.print(this.output.toString());
		// output is emptied so that later writes start from a blank buffer.
		this.output.setLength(0);

		this.writeCellStyles();
		this.out.print("</head>\r\n");
	}
}
