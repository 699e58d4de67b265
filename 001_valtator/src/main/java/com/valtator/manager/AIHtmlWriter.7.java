package com.valtator.manager;

import javax.servlet.jsp.JspWriter;

/*
 * Builds the markup of the viewer body: the loading banners, then the toolbar
 * buttons that depend on the browser and the requested options.
 */
public final class AIHtmlWriter {

	private AIStyleInfo styleInfo;
	private JspWriter out = null;
	private StringBuilder html;
	private AIreqres request;
	private String language;
	private boolean ie9Mode = false;

	/**
	 * Appends the viewer body to html in two chunks, printing each to out and then clearing the
	 * buffer. The request, language, out and html fields must be set first. Every option value is
	 * compared with a call on the value, so a null option or language throws NullPointerException.
	 */
	private void writeViewerBody() {

		html.append( "<body style=\"font-size:10px;\">\r\n" );

		// IE6 does not support position:fixed, so it gets position:absolute; the banner is then
		// placed within the page rather than the window. The margins of -10 and -110 centre the
		// box on the 50%/50% point only if it is about 20 pixels tall and 220 pixels wide.
		if (request.getBrowser().equals("MSIE6")) {
			html.append( "<div id=\"loading\" alt=\" \" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n" );
		} else {
			html.append( "<div id=\"loading\" alt=\" \" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n" );
		}
		
		html.append( "<img src=\"" );
		html.append(AIScriptManager.aiURL.getInstallPath());
		html.append( "common/images/" );
		// Only the exact code "ko" gets the plain image name; every other language, including
		// other Korean variants, gets the _EN image.
		if(language.equals("ko")){
			html.append( "loadingbar2.gif\" alt=\" \" />\r\n" );
		}else {
			html.append( "loadingbar2_EN.gif\" alt=\" \" />\r\n" );
		}
		html.append( "</div>\r\n" );

		// Built like the first banner but starts hidden with display:none, so only the first
		// banner shows while the page loads.
		if (request.getBrowser().equals("MSIE6")) {
			html.append( "<div id=\"loading3\" alt=\" \" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n" );
		} else {
			html.append( "<div id=\"loading3\" alt=\" \" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n" );
		}



		html.append( "<img src=\"" );
		html.append(AIScriptManager.aiURL.getInstallPath());
		html.append( "common/images/" );

		if(language.equals("ko")){
			html.append( "loadingbar3.gif\" alt=\" \" />\r\n" );
		}else {
			html.append( "loadingbar3_EN.gif\" alt=\" \" />\r\n" );
		}

		html.append( "</div>\r\n" );

		// send the loading banners to the client before building the rest
		out.print(html.toString());
		out.flush();
		// Clears the banners from the buffer so the final print does not send them a second time.
		html.setLength(0);
	
		// The whole toolbar area starts hidden with display:none.
		html.append("<div id=\"root\" style=\"display:none;\">\r\n");


		// Options match only the exact, case-sensitive string "true"; "TRUE", "1" or "yes" leave
		// the item out.
		if( request.getParam( "showMenubar" ).equals( "true" )) {

			html.append("<div id=\"oldmenu\" >\r\n");
			html.append("<table border=\"0\" align=\"center\" width=\"300px\" cellpadding=\"3\">\r\n");

			html.append("<tr height=\"7px\">\r\n");
			html.append("<td>\r\n");
			html.append("</td>\r\n");
			html.append("</tr>\r\n");

			// All buttons go into this one row, one cell each, so the order of the blocks below is
			// the left-to-right order of the toolbar.
			html.append("<tr>\r\n");

			
			// goTo Top
			if( request.getParam( "showScrollTop" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				html.append( "d_01.png\" id=\"goToTop\" onclick=\"goScroll(startPage);\" />\r\n" );
				html.append("</td>\r\n");
			}
			


			// goTo Prev
			if( request.getParam( "showScrollPrev" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				html.append( "d_02.png\" id=\"goToPrev\" onclick=\"goPrev();\" value=\"Prev\" />\r\n" );
				html.append("</td>\r\n");
			}
			


			// goTo Page
			if( request.getParam( "showScrollPage" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append( "<select id=\"page\" title=\"page\" onchange=\"goToMove();\">\r\n" );
				html.append( "<option></option>\r\n" );
				html.append( "</select>\r\n" );
				html.append("</td>\r\n");
			}
			


			// goTo Next
			if( request.getParam( "showScrollNext" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				html.append( "d_03.png\" id=\"goToNext\" onclick=\"goNext();\" value=\"Next\" />\r\n" );
				html.append("</td>\r\n");
			}
			


			// goTo Bottom
			if( request.getParam( "showScrollBottom" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				html.append( "d_04.png\" id=\"goToBottom\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n" );
				html.append("</td>\r\n");
			}
			




			// zoom controls are left out for old IE and Android browsers
			if ((!request.getBrowser().equals("MSIE6") && !request.getBrowser().equals("MSIE7") && !request.getBrowser().equals("MSIE8") && request.getBrowser().indexOf("Android")==-1) || ie9Mode  ) {
				// zoom Out
				if( request.getParam( "showZoomOut" ).equals( "true" )) {
					html.append("<td>\r\n");
					html.append("<input type=\"image\" alt=\" \"src=\"");
					html.append(AIScriptManager.aiURL.getInstallPath());
					html.append( "common/images/" );
					// Image folders: "ko" uses KO, "ar_SA" uses ARAB, "zh" uses ZH, and any other
					// code uses EN. Only the folder changes; the value text is the same in every
					// branch.
					if(language.equals("ko")){
						html.append( "KO/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n" );
					}else if(language.equals("ar_SA")){
						html.append( "ARAB/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n" );
					}else if(language.equals("zh")){
						html.append( "ZH/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n" );
					} else{
						html.append( "EN/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n" );
					}
					html.append("</td>\r\n");

				}

	
				// zoom
				if( request.getParam( "showZoomPers" ).equals( "true" )) {
					html.append("<td>\r\n");
					// Eleven choices from 50% to 150% in steps of 10.
					html.append( "<select id=\"size\" title=\"zoom\" onchange=\"ZoomInOut();\">\r\n" );
					html.append( "<option>50%</option>\r\n" );
					html.append( "<option>60%</option>\r\n" );
					html.append( "<option>70%</option>\r\n" );
					html.append( "<option>80%</option>\r\n" );
					html.append( "<option>90%</option>\r\n" );
					html.append( "<option>100%</option>\r\n" );
					html.append( "<option>110%</option>\r\n" );
					html.append( "<option>120%</option>\r\n" );
					html.append( "<option>130%</option>\r\n" );
					html.append( "<option>140%</option>\r\n" );
					html.append( "<option>150%</option>\r\n" );
					html.append( "</select>\r\n" );
					html.append("</td>\r\n");
				}
	
				// zoom In
				if( request.getParam( "showZoomIn" ).equals( "true" )) {
					html.append("<td>\r\n");
					html.append("<input type=\"image\" alt=\" \" src=\"");
					html.append(AIScriptManager.aiURL.getInstallPath());
					html.append( "common/images/" );
					if(language.equals("ko")){
						html.append( "KO/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n" );
					}else if(language.equals("ar_SA")){
						html.append( "ARAB/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n" );
					}else if(language.equals("zh")){
						html.append( "ZH/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n" );
					}else {
						html.append( "EN/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n" );
					}
					html.append("</td>\r\n");

				}
			}









			// goTo Print
			if( request.getParam( "showPrint" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n" );
				}else if(language.equals("ar_SA")){
					html.append( "ARAB/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n" );
				}else {
					html.append( "EN/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n" );
				}
				html.append("</td>\r\n");

			}


			// goTo Convert - PDF
			if( request.getParam( "showPdf" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n" );
				}else if(language.equals("ar_SA")){
					html.append( "ARAB/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n" );
				}else {
					html.append( "EN/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n" );
				}
				html.append("</td>\r\n");

			}


			// goTo Convert - EXCEL
			if( request.getParam( "showExcel" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n" );
				}else if(language.equals("ar_SA")){
					html.append( "ARAB/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n" );
				}else {
					html.append( "EN/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n" );
				}
				html.append("</td>\r\n");

			}

			//hwp
			if( request.getParam( "showHwp" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n" );
				}else {
					html.append( "EN/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n" );
				}
				html.append("</td>\r\n");

			}

			//msWord
			if( request.getParam( "showMsWord" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\"  alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n" );
				}else {
					html.append( "EN/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n" );
				}
				html.append("</td>\r\n");

			}

			//powerPoint
			if( request.getParam( "showPowerPoint" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\"  alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n" );
				}else {
					html.append( "EN/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n" );
				}
				html.append("</td>\r\n");

			}



			// goTo Close
			if( request.showClose ) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\"  alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/close.png\" id=\"close\" onclick=\"viewerClose();\" value=\"종료\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/close.png\" id=\"close\" onclick=\"viewerClose();\" value=\"종료\" />\r\n" );
				}else {
					html.append( "EN/close.png\" id=\"close\" onclick=\"viewerClose();\" value=\"종료\" />\r\n" );
				}
				html.append("</td>\r\n");

			}

		
			// goTo jungUm
			if( request.getParam( "showJungUm" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				// Only "ko" and everything else are told apart here; "zh" and "ar_SA" get the _EN
				// image.
				if(language.equals("ko")) {
					html.append( "d_13.png\" id=\"jungUmConvert\" onclick=\"jungUmConvert();\" value=\"jungUm변환\" />\r\n" );
				}else {
					html.append("d_13_EN.png\" id=\"jungUmConvert\" onclick=\"jungUmConvert();\" value=\"jungUm변환\" />\r\n");
				}
				html.append("</td>\r\n");
			}


			// goTo Digital Sign
			if( request.getParam( "showSign" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				// The signature button uses one image for every language.
				html.append( "d_11.jpg\" id=\"digitalSign\" onclick=\"showSignPanel();\" value=\"전자서명call\" />\r\n" );
				html.append("</td>\r\n");
			}

			html.append("</tr>\r\n");
			html.append("</table>\r\n");
			html.append("</div>\r\n");

		} else {

			request.getParam( "showMenubar" );

		}


		// Sends the second chunk without flushing; the writer's own buffering decides when it
		// reaches the client. Clearing the buffer afterwards leaves html empty for whatever is
		// built next.
		out.print(html.toString());
		html.setLength(0);



	}

}
