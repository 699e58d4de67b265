package com.valtator.manager;
import java.io.IOException;
import javax.servlet.jsp.JspWriter;

public final class ReportHtmlWriter
{
  /**
   * Holds markup built between writes. Each print to out is followed by setLength(0), so the
   * buffer is empty again once renderToolbar returns.
   */
  private StringBuilder output;
  private JspWriter out = null;
  private AIreqres request;
  private AIBandInfo bandInfo;
  private String language;
  /**
   * When true, the zoom controls are written even for browsers reported as MSIE6, MSIE7 or MSIE8.
   */
  private boolean ie9Mode = false;
  
  // Writes the loading indicators and, when enabled, the toolbar menu markup
  private void renderToolbar() throws IOException
  {
    // The body tag is opened here and is not closed in this method.
    this.output.append("<body style=\"font-size:10px;\">\r\n");
    
    // Both loading boxes share this position. The negative margins pull the box back 110px and
    // 10px from the viewport centre, so a 220 by 20 pixel image would sit centred. This box starts
    // visible, while loading3 below starts hidden with display:none.
    this.output.append("<div id=\"loading\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
    
    this.output.append("<img src=\"");
    this.output.append(AIScriptManager.aiURL.getInstallPath());
    this.output.append("common/images/");
    // language must be non-null before this runs. Only "ko" gets the Korean loading image. Every
    // other value, including "zh" and "ar_SA", gets the _EN image.
    if (this.language.equals("ko"))
    {
      this.output.append("loadingbar2.gif\" alt=\" \" />\r\n");
    }
    else
    {
      this.output.append("loadingbar2_EN.gif\" alt=\" \" />\r\n");
    }
    this.output.append("</div>\r\n");
    
    this.output.append("<div id=\"loading3\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none\">\r\n");
    
    this.output.append("<img src=\"");
    this.output.append(AIScriptManager.aiURL.getInstallPath());
    this.output.append("common/images/");
    if (this.language.equals("ko"))
    {
      this.output.append("loadingbar3.gif\" alt=\" \" />\r\n");
    }
    else
    {
      this.output.append("loadingbar3_EN.gif\" alt=\" \" />\r\n");
    }
    this.output.append("</div>\r\n");
    
    // Sends the loading markup to the client now rather than with the menu. The buffer is cleared
    // right after; without that, the final print would send these indicators a second time.
    this.out.print(this.output.toString());
    this.out.flush();
    this.output.setLength(0);
    
    // The root div opened here is never closed in this method, including when the menu is skipped.
    // Only menu and wrap are closed below, so output written after this method has to close root.
    this.output.append("<div id=\"root\" style=\"display:none;\">\r\n");
    // Only the exact, case-sensitive string "true" turns a menu flag on, so "TRUE" or "1" count as
    // off. If getParam returns null for any flag checked here, the equals call throws
    // NullPointerException.
    if (this.request.getParam("showMenubar").equals("true"))
    {
      this.output.append("<div id=\"menu\" >\r\n");
      this.output.append("<div class=\"wrap\" >\r\n");
      this.output.append("<ul class=\"menu_1\" >\r\n");
      if (this.request.getParam("showScrollTop").equals("true"))
      {
        // An enabled button is an input of type image with an onclick. The disabled branch writes
        // a plain img with the same id and class, a "_"-suffixed file and no handler, so the id is
        // present either way.
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        // Navigation icons always come from the KO folder, whatever the language.
        this.output.append("common/images/KO/");
        this.output.append("first.png\" id=\"goToTop\" class=\"first\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goScroll(startPage);\" />\r\n");
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("first_.png\" id=\"goToTop\"  alt=\" \" class=\"first\" width=\"16\" height=\"23\" border=\"0\" />\r\n");
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showScrollPrev").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("pre.png\" id=\"goToPrev\" class=\"pre\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goPrev();\" value=\"Prev\" />\r\n");
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("pre_.png\" id=\"goToPrev\"  alt=\" \" class=\"pre\" width=\"16\" height=\"23\" border=\"0\" value=\"Prev\" />\r\n");
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showScrollPage").equals("true"))
      {
        // Chrome and Safari get an extra top:16px on this select. The zoom select below gets the
        // same offset, so change both together.
        if ((this.request.getBrowser().equals("Chrome")) || (this.request.getBrowser().equals("Safari"))) {
          this.output.append("<li class=\"page\" style=\"top:16px;\">\r\n");
        } else {
          this.output.append("<li class=\"page\" >\r\n");
        }
        this.output.append("<select id=\"page\" title=\"page\" onchange=\"goToMove();\">\r\n");
        // The page select is written with a single empty option only.
        this.output.append("<option></option>\r\n");
        this.output.append("</select>\r\n");
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li class=\"page\">\r\n");
        this.output.append("<img src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        // Only the disabled page image depends on language. KO is 85px wide; every other language,
        // zh and ar_SA included, uses the EN image at 90px.
        if (this.language.equals("ko"))
        {
          this.output.append("KO/page_.png\"  alt=\" \" id=\"page\" width=\"85\" height=\"23\" border=\"0\" />\r\n");
        }
        else
        {
          this.output.append("EN/page_.png\"  alt=\" \" id=\"page\" width=\"90\" height=\"23\" border=\"0\" />\r\n");
        }
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showScrollNext").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("next.png\" id=\"goToNext\" class=\"next\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goNext();\" value=\"Next\" />\r\n");
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("next_.png\" id=\"goToNext\"  alt=\" \" class=\"next\" width=\"16\" height=\"23\" border=\"0\" value=\"Next\" />\r\n");
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showScrollBottom").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("last.png\" id=\"goToBottom\" class=\"last\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n");
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("last_.png\" id=\"goToBottom\"  alt=\" \" class=\"last\" width=\"16\" height=\"23\" border=\"0\" value=\"Bottom\" />\r\n");
        this.output.append("</li>\r\n");
      }
      this.output.append("</ul>\r\n");
      // Zoom controls are left out for IE6-8 unless ie9Mode is set
      if (((!this.request.getBrowser().equals("MSIE6")) && 
        (!this.request.getBrowser().equals("MSIE7")) && 
        (!this.request.getBrowser().equals("MSIE8"))) || 
        (this.ie9Mode)) {
        
        // When this block is skipped, no ZoomOut, size or ZoomIn element is written at all, so
        // lookups by those ids find nothing. Disabled buttons elsewhere still keep their ids.
        this.output.append("<ul class=\"menu_2\" >\r\n");
        if (this.request.getParam("showZoomOut").equals("true"))
        {
          this.output.append("<li>\r\n");
          this.output.append("<input type=\"image\"  alt=\" \" src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          if (this.language.equals("ko"))
          {
            // The value text is the same in every language branch; only the image file and its
            // width change.
            this.output.append("KO/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
          }
          else if (this.language.equals("ar_SA")) {
            this.output.append("ARAB/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
          }
          else if (this.language.equals("zh")) {
            this.output.append("ZH/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
          } else {
            this.output.append("EN/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
        else
        {
          this.output.append("<li>\r\n");
          this.output.append("<img src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          // Disabled buttons map languages differently from enabled ones: "zh" uses the KO image
          // here rather than ZH. Widths follow the folder: 55 for KO and ZH, 84 for ARAB and 81
          // for EN. Keep both branches in step when an image changes.
          if ((this.language.equals("ko")) || (this.language.equals("zh")))
          {
            this.output.append("KO/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
          }
          else if (this.language.equals("ar_SA"))
          {
            this.output.append("ARAB/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
          }
          else
          {
            this.output.append("EN/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
        if (this.request.getParam("showZoomPers").equals("true"))
        {
          if ((this.request.getBrowser().equals("Chrome")) || (this.request.getBrowser().equals("Safari"))) {
            this.output.append("<li class=\"view\" style=\"top:16px;\">\r\n");
          } else {
            this.output.append("<li class=\"view\" >\r\n");
          }
          this.output.append("<select id=\"size\" title=\"zoom\" onchange=\"ZoomInOut();\">\r\n");
          // The options have no value attribute, so the select's value is the option text itself,
          // e.g. "80%" with the percent sign. The eleven steps run from 50% to 150% in steps of
          // 10.
          this.output.append("<option>50%</option>\r\n");
          this.output.append("<option>60%</option>\r\n");
          this.output.append("<option>70%</option>\r\n");
          this.output.append("<option>80%</option>\r\n");
          this.output.append("<option>90%</option>\r\n");
          this.output.append("<option>100%</option>\r\n");
          this.output.append("<option>110%</option>\r\n");
          this.output.append("<option>120%</option>\r\n");
          this.output.append("<option>130%</option>\r\n");
          this.output.append("<option>140%</option>\r\n");
          this.output.append("<option>150%</option>\r\n");
          this.output.append("</select>\r\n");
          this.output.append("</li>\r\n");
        }
        else
        {
          this.output.append("<li class=\"view\">\r\n");
          this.output.append("<img src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          this.output.append("KO/view_.png\"  alt=\" \" id=\"size\" width=\"60\" height=\"23\" border=\"0\" />\r\n");
          this.output.append("</li>\r\n");
        }
        if (this.request.getParam("showZoomIn").equals("true"))
        {
          this.output.append("<li>\r\n");
          this.output.append("<input type=\"image\"  alt=\" \" src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          if (this.language.equals("ko"))
          {
            this.output.append("KO/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
          }
          else if (this.language.equals("ar_SA")) {
            this.output.append("ARAB/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
          }
          else if (this.language.equals("zh")) {
            this.output.append("ZH/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
          } else {
            this.output.append("EN/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
        else
        {
          this.output.append("<li>\r\n");
          this.output.append("<img src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          if ((this.language.equals("ko")) || (this.language.equals("zh")))
          {
            this.output.append("KO/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
          }
          else if (this.language.equals("ar_SA"))
          {
            this.output.append("ARAB/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
          }
          else
          {
            this.output.append("EN/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
        this.output.append("</ul>\r\n");
      }
      this.output.append("<ul class=\"menu_3\" >\r\n");
      if (this.request.getParam("showPrint").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        // Print, PDF and Excel follow one language pattern. Enabled "zh" uses ZH and disabled "zh"
        // uses KO, ar_SA uses ARAB, and anything else uses EN. Widths differ per button, e.g.
        // print is 61 for KO and ZH, 77 for ARAB and 63 for EN.
        if (this.language.equals("ko"))
        {
          this.output.append("KO/print.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
        }
        else if (this.language.equals("ar_SA")) {
          this.output.append("ARAB/print.png\" id=\"print\" class=\"print\" width=\"77\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
        }
        else if (this.language.equals("zh")) {
          this.output.append("ZH/print.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
        } else {
          this.output.append("EN/print.png\" id=\"print\" class=\"print\" width=\"63\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
        }
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if ((this.language.equals("ko")) || (this.language.equals("zh")))
        {
          this.output.append("KO/print_.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
        }
        else
        {
          if (this.language.equals("ar_SA")) {
            this.output.append("ARAB/print_.png\" id=\"print\" class=\"print\" width=\"77\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
          } else {
            this.output.append("EN/print_.png\" id=\"print\" class=\"print\" width=\"63\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
          }
        }
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showPdf").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if (this.language.equals("ko"))
        {
          this.output.append("KO/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
        }
        else if (this.language.equals("ar_SA")) {
          this.output.append("ARAB/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"77\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
        }
        else if (this.language.equals("zh")) {
          this.output.append("ZH/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
        } else {
          this.output.append("EN/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"60\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
        }
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if ((this.language.equals("ko")) || (this.language.equals("zh")))
        {
          this.output.append("KO/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
        }
        else
        {
          if (this.language.equals("ar_SA")) {
            this.output.append("ARAB/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"77\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
          } else {
            this.output.append("EN/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"60\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
          }
        }
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showExcel").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if (this.language.equals("ko"))
        {
          this.output.append("KO/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
        }
        else if (this.language.equals("ar_SA")) {
          this.output.append("ARAB/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"77\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
        }
        else if (this.language.equals("zh")) {
          this.output.append("ZH/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
        } else {
          this.output.append("EN/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"60\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
        }
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if ((this.language.equals("ko")) || (this.language.equals("zh")))
        {
          this.output.append("KO/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
        }
        else
        {
          if (this.language.equals("ar_SA")) {
            this.output.append("ARAB/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"77\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
          } else {
            this.output.append("EN/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"60\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
          }
        }
        this.output.append("</li>\r\n");
      }
      // For ar_SA the HWP item is left out entirely, whatever showHwp says.
      if (!this.language.equals("ar_SA")) {
        if (this.request.getParam("showHwp").equals("true"))
        {
          this.output.append("<li>\r\n");
          this.output.append("<input type=\"image\"  alt=\" \" src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          if (this.language.equals("ko"))
          {
            this.output.append("KO/han.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
          }
          else if (this.language.equals("zh")) {
            this.output.append("ZH/han.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
          } else {
            this.output.append("EN/han.png\" id=\"hwpConvert\" class=\"han\" width=\"60\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
        else
        {
          this.output.append("<li>\r\n");
          this.output.append("<img  alt=\" \" src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          if ((this.language.equals("ko")) || (this.language.equals("zh")))
          {
            this.output.append("KO/han_.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" value=\"hwp변환\" />\r\n");
          }
          else
          {
            this.output.append("EN/han_.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" value=\"hwp변환\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
      }
      // This button has no disabled variant. Unless showMsWord is exactly "true", no mswordConvert
      // element is written.
      if (this.request.getParam("showMsWord").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("/common/images/");
        if (this.language.equals("ko"))
        {
          this.output.append("KO/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
        }
        else if (this.language.equals("zh")) {
          this.output.append("ZH/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
        } else {
          this.output.append("EN/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
        }
        this.output.append("</li>\r\n");
      }
      this.output.append("</ul>\r\n");
      
      // Only the height is fixed at 57 on the menubar image; its width is left to the image file.
      this.output.append("<img class=\"menubar\" src=\"");
      this.output.append(AIScriptManager.aiURL.getInstallPath());
      this.output.append("common/images/");
      if (this.language.equals("ko"))
      {
        this.output.append("KO/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
      }
      else if (this.language.equals("zh"))
      {
        this.output.append("ZH/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
      }
      else if (this.language.equals("ar_SA"))
      {
        this.output.append("ARAB/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
      }
      else
      {
        this.output.append("EN/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
      }
      this.output.append("</div>\r\n");
      
      this.output.append("</div>\r\n");
    }
    // Unlike the loading markup, this write is not flushed here. Clearing the buffer leaves output
    // empty for the next use.
    this.out.print(this.output.toString());
    this.output.setLength(0);
  }
}
