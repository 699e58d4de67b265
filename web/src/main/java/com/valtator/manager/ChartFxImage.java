/*
 * Renders a chart by importing a Base64-encoded binary ChartFx template into a Chart, sizing it,
 * loading tab-separated data as series and points, and exporting the result. render also builds
 * the file name, encrypted nameTag and viewer URL, then returns Base64 image text, a file path,
 * the URL or an img tag depending on mode. The Chart is created once in the constructor and filled
 * by render, so each call imports the template into that same object.
 */
package com.valtator.manager;

import com.softwarefx.chartfx.desktop.Chart;
import com.softwarefx.chartfx.desktop.FileFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.apache.log4j.Logger;

public final class ChartFxImage {

   private int left;
   private int top;
   private int width;
   private int height;
   private String data;
   private String template;
   private Chart chart;
   private AIreqres reqres;
   private Logger logger;

   public ChartFxImage(int left, int top, int width, int height, String data, String template, AIreqres reqres) {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.data = data;
      this.template = template;
      this.chart = new Chart();
      this.reqres = reqres;
      this.logger = reqres.getLogger();
   }

   public final String render(String mode) {
      try {
         StringBuffer html = new StringBuffer();

         ByteArrayInputStream templateStream;
         try {
            byte[] templateBytes = Base64.decode(this.template.replaceAll("\n", "").getBytes());
            templateStream = new ByteArrayInputStream(templateBytes);
         } catch (Exception decodeError) {
            String message = "#1010 " + decodeError;
            this.logger.error("AIChartFx " + message);
            throw new Exception(decodeError);
         }

         this.chart.importChart(FileFormat.BINARY, templateStream);
         // Width and height are passed as given, with no point-to-pixel conversion.
         this.chart.setSize(this.width, this.height);
         String[] lines = null;
         if (this.data.indexOf("\r\n\r\n") != -1) {
            lines = this.data.replaceAll("\r\n\r\n", "").split("\n");
         } else {
            lines = this.data.split("\n");
         }

         String[] header = lines[0].split("\t");
         // One series per header cell after the first and one point per data row;
         // "\tA\tB\nx\t1\t2" gives 2 series and 1 point, label "x" at point 0, and values 1 at
         // (0,0) and 2 at (1,0).
         this.chart.getData().setSeries(header.length - 1);
         this.chart.getData().setPoints(lines.length - 1);

         for(int row = 0; row < lines.length; ++row) {
            if (row != 0) {
               String[] cells = lines[row].split("\t");
               this.chart.getData().getLabels().set((short)row - 1, cells[0]);

               for(int column = 1; column < cells.length; ++column) {
                  // Each value goes to series column - 1 and point row - 1; a non-numeric cell
                  // throws NumberFormatException.
                  double value = Double.valueOf(cells[column]);
                  this.chart.getData().set(column - 1, row - 1, value);
               }
            }
         }

         for(int series = 1; series < header.length; ++series) {
            // Series titles come from the header cells after the first.
            this.chart.getSeries().get(series - 1).setText(header[series]);
         }

         String fileName = this.generateFileName();
         String imagePath = AIScriptManager.aiURL.getImagePath();
         String outputPath;
         String nameTag = AICipherAES128.encrypt(outputPath = imagePath + fileName);
         StringBuffer url = new StringBuffer();
         // The URL is reqres.getURL2() followed by the call tag, with nameTag added after "?" or
         // "&" depending on whether the tag already has a query.
         url.append(this.reqres.getURL2());
         url.append(AIScriptManager.aiURL.getFlashCallTag());
         if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
            url.append("&nameTag=");
         } else {
            url.append("?nameTag=");
         }

         url.append(nameTag);
         // This mode exports to memory and writes no file; every other mode writes the bitmap to
         // outputPath before returning.
         if (mode.equals("BASE64_STREAM")) {
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            this.chart.exportChart(FileFormat.BITMAP, imageStream);

            byte[] encoded = Base64.encode(imageStream.toByteArray());
            return new String(encoded, "UTF-8");
         } else {
            this.chart.exportChart(FileFormat.BITMAP, outputPath);
            if (mode.equals("PATH")) {
               return outputPath;
            } else if (mode.equals("ContextUrl")) {
               return url.toString();
            } else {
               html.append("<img src=\"");
               html.append(url.toString());
               html.append("\"");
               html.append(" style=\"position:absolute;left:");
               html.append(this.left);
               html.append("pt;");
               html.append("top:");
               html.append(this.top);
               html.append("pt;");
               html.append("z-index:");
               html.append("20");
               html.append("\" />\r\n");
               return html.toString();
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Joins "chartfx", a random int, a dash, a yyMMddhhmmssSSS timestamp and ".png" in the one
    * StringBuilder that result also refers to.
    */
   private String generateFileName() {
      Random random = new Random();
      int number = random.nextInt();
      StringBuilder builder;
      StringBuilder result = (builder = new StringBuilder("chartfx")).append(String.format("%d", number));
      builder.append("-");
      String pattern = "yyMMddhhmmssSSS";
      Calendar now = Calendar.getInstance();
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      builder.append(format.format(now.getTime()));
      builder.append(".png");

      return result.toString();
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call, so the original Throwable is rethrown
      // unchanged without a throws clause.
      throw (T) thrown;
   }
}
