/*
 * Turns a gzip-compressed, Base64-encoded ChartDirector template plus tab-separated data into a
 * chart image and returns it in one of several forms. render either reuses a chart stored in
 * styleInfo.attributes under chartKey, or decodes and unzips the template into
 * AIChartDirectorProperties, fills in data and size, and loads the chart class the template names.
 * createChart2 runs the same build but returns the chart without making an image. Both apply the
 * license key first and put the properties on the shared AIChartContext instance before the chart
 * module is created. Checked exceptions escape unwrapped through sneakyThrow.
 */
package com.valtator.manager;

import ChartDirector.BaseChart;
import ChartDirector.Chart;

import com.valtator.chartdirector.AIChartContext;
import com.valtator.chartdirector.AIChartDirectorModule;
import com.valtator.chartdirector.AIChartDirectorProperties;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public final class ChartDirectorImage {

   private int left;
   private int top;
   private int width;
   private int height;
   /**
    * Tab-separated chart data; render and createChart2 overwrite it with the transposed text when
    * chartXyInterChange is set, so a second call on the same object transposes it again.
    */
   private String data;
   private String template;
   private Logger logger;
   private AIObjectStyle style;
   private AIStyleInfo styleInfo;
   /**
    * Key into styleInfo.attributes for a prebuilt chart; only the second constructor sets it, so
    * with the first it stays null.
    */
   private String chartKey;

   public ChartDirectorImage(int left, int top, int width, int height, String data, String template, AIreqres reqres, AIObjectStyle style, AIStyleInfo styleInfo) {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.data = data;
      this.template = template;
      this.logger = reqres.getLogger();
      this.style = style;
      this.styleInfo = styleInfo;
   }

   public ChartDirectorImage(int left, int top, int width, int height, String data, String template, AIreqres reqres, AIObjectStyle style, AIStyleInfo styleInfo, String chartKey) {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.data = data;
      this.template = template;
      this.logger = reqres.getLogger();
      this.style = style;
      this.styleInfo = styleInfo;
      this.chartKey = chartKey;
   }

   /**
    * By mode: "BASE64_STREAM" returns the PNG as Base64 text and writes no file; "PATH" writes the
    * PNG under the image path and returns that path; "ContextUrl" writes it and returns the viewer
    * URL; any other value writes it and returns an absolutely positioned img tag. mode must not be
    * null, since equals is called on it.
    */
   public final String render(String mode) {
      try {
         // The license code is applied on every call, and only when the ChartDirectorKey property
         // exists.
         String licenseKey = AIScriptManager.aiProps.getProperties("ChartDirectorKey");
         if (licenseKey != null) {
            Chart.setLicenseCode(licenseKey);
         }

         BaseChart chart = null;
         Image image = null;
         // A chart cached under chartKey skips template decoding, data loading and resizing; only
         // its image is made.
         if ((chart = (BaseChart)this.styleInfo.attributes.get(this.chartKey)) != null) {
            image = chart.makeImage();
         } else {
            ByteArrayInputStream templateStream = null;

            try {
               // Newlines are stripped before Base64 decoding, so line-wrapped template text is
               // accepted.
               templateStream = new ByteArrayInputStream(Base64.decode(this.template.replaceAll("\n", "").getBytes()));
            } catch (Exception decodeError) {
               this.logError("#1010 " + decodeError);
               throw new Exception(decodeError);
            }

            ByteArrayInputStream propertiesStream = new ByteArrayInputStream(this.decompress(templateStream));
            if (this.style != null && this.style.chartXyInterChange) {
               this.data = transposeData(this.data);
            }

            AIChartDirectorProperties properties;
            (properties = new AIChartDirectorProperties(propertiesStream)).setProperties();
            properties.setData(this.data);
            // sizes are given in points and converted to pixels
            properties.getRootNode().getChild("BaseChartProperties").getChild("width").removeContent();
            // Points become pixels at 96/72 with integer division, so 300 pt gives 400 px and 100
            // pt gives 9600 / 72 = 133 px.
            properties.getRootNode().getChild("BaseChartProperties").getChild("width").addContent(Integer.toString(this.width * 96 / 72));
            properties.getRootNode().getChild("BaseChartProperties").getChild("height").removeContent();
            properties.getRootNode().getChild("BaseChartProperties").getChild("height").addContent(Integer.toString(this.height * 96 / 72));
            // The properties become shared state on the AIChartContext instance, replaced by the
            // next call.
            AIChartContext.getInstance().setChartProperties(properties);
            String chartClass = properties.getRootNode().getChild("ChartClass").getValue();
            chart = null;
            AIChartDirectorModule module = null;

            try {
               // ChartClass from the template picks a class in the com.valtator.chartdirector
               // package. Any failure in this block is logged, and render then fails because
               // image stays null.
               module = (AIChartDirectorModule)this.getClass().getClassLoader().loadClass("com.valtator.chartdirector." + chartClass).newInstance();
               chart = module.createChart(0);
               module.setChartproperties(chart);
               image = chart.makeImage();
            } catch (ClassNotFoundException notFound) {
               this.logger.error("#1010 " + notFound);
            } catch (InstantiationException instantiationError) {
               this.logger.error("#1020 " + instantiationError);
            } catch (IllegalAccessException accessError) {
               this.logger.error("#1030 " + accessError);
            } catch (Exception otherError) {
               this.logger.error("#1040 " + otherError);
            }
         }

         // Reached with a null image when the class lookup or chart building failed above and was
         // only logged.
         if (image == null) {
            throw new Exception("#1040 chart image was not created");
         }

         String fileName = this.generateFileName();
         String imagePath = AIScriptManager.aiURL.getImagePath();
         StringBuffer html = new StringBuffer();
         String outputPath;
         // The full output path is encrypted into nameTag, which the URL carries instead of the
         // plain path.
         String nameTag = AICipherAES128.encrypt(outputPath = imagePath + fileName);
         StringBuffer url = new StringBuffer();
         url.append(AIScriptManager.aiURL.getFlashCallTag());
         // Adds nameTag as a further parameter when the call tag already has a query, e.g.
         // "view?x=1" gives "view?x=1&nameTag=...", otherwise starts the query with "?".
         if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
            url.append("&nameTag=");
         } else {
            url.append("?nameTag=");
         }

         url.append(nameTag);
         if (mode.equals("BASE64_STREAM")) {
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();

            ImageIO.write((BufferedImage)image, "png", imageStream);

            return new String(Base64.encode(imageStream.toByteArray()), "UTF-8");
         } else {
            String message = "@3310 " + outputPath;
            if (this.logger.isDebugEnabled()) {
               this.logger.debug("AIChartDirector " + message);
            }

            File imageFile = new File(outputPath);

            try {
               ImageIO.write((BufferedImage)image, "png", imageFile);
            } catch (Exception writeError) {
               this.logger.error("#1050 " + writeError);
               // The write error is logged and rethrown, so no path, URL or tag is returned for a
               // file that was not written.
               throw writeError;
            }

            if (mode.equals("PATH")) {
               return outputPath;
            } else if (mode.equals("ContextUrl")) {
               return url.toString();
            } else {
               html.append("<img src=\"");
               html.append(url.toString());
               html.append("\"");
               // Position comes from left and top in points; the alt text is a single space.
               html.append(" alt=\" \" style=\"position:absolute;left:");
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
    * Builds the chart as render does on a cache miss, but keeps the template's own width and
    * height and makes no image. Returns null when the chart class cannot be found, instantiated or
    * accessed, since those errors are only logged; any other exception from the module reaches the
    * caller.
    */
   public final BaseChart createChart2() {
      try {
         String licenseKey = AIScriptManager.aiProps.getProperties("ChartDirectorKey");
         if (licenseKey != null) {
            Chart.setLicenseCode(licenseKey);
         }

         ByteArrayInputStream templateStream = null;

         try {
            templateStream = new ByteArrayInputStream(Base64.decode(this.template.replaceAll("\n", "").getBytes()));
         } catch (Exception decodeError) {
            this.logError("#1010 " + decodeError);
            throw new Exception(decodeError);
         }

         ByteArrayInputStream propertiesStream = new ByteArrayInputStream(this.decompress(templateStream));
         if (this.style != null && this.style.chartXyInterChange) {
            this.data = transposeData(this.data);
         }

         AIChartDirectorProperties properties;
         (properties = new AIChartDirectorProperties(propertiesStream)).setProperties();
         properties.setData(this.data);
         AIChartContext.getInstance().setChartProperties(properties);
         String chartClass = properties.getRootNode().getChild("ChartClass").getValue();
         BaseChart chart = null;
         AIChartDirectorModule module = null;

         try {
            module = (AIChartDirectorModule)this.getClass().getClassLoader().loadClass("com.valtator.chartdirector." + chartClass).newInstance();
            chart = module.createChart(0);
            module.setChartproperties(chart);
         } catch (ClassNotFoundException notFound) {
            this.logger.error("#1010 " + notFound);
         } catch (InstantiationException instantiationError) {
            this.logger.error("#1020 " + instantiationError);
         } catch (IllegalAccessException accessError) {
            this.logger.error("#1030 " + accessError);
         }

         return chart;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // swaps rows and columns of the tab separated chart data
   private static String transposeData(String text) {
      String[] lines = null;
      ArrayList columns = new ArrayList();
      ArrayList labels = new ArrayList();
      ArrayList headers = new ArrayList();
      // Double line breaks are deleted outright, then rows split on \n only, so a \r can remain at
      // the end of a row's last cell; Double.valueOf trims it from numbers.
      if (text.indexOf("\r\n\r\n") != -1) {
         lines = text.replaceAll("\r\n\r\n", "").split("\n");
      } else {
         lines = text.split("\n");
      }

      String[] header;
      // The header's cell count decides how many columns are read; extra cells in later rows are
      // ignored and a short row adds nothing to the columns it lacks.
      int headerCount = (header = lines[0].split("\t")).length;

      for(int column = 1; column < headerCount; ++column) {
         headers.add(header[column]);
      }

      for(int column = 1; column < header.length; ++column) {
         columns.add(new ArrayList());

         for(int row = 0; row < lines.length; ++row) {
            if (row != 0) {
               String[] cells = lines[row].split("\t");
               // Labels are gathered only on the first column pass so each row's label appears
               // once.
               if (column == 1) {
                  labels.add(cells[0]);
               }

               for(int cell = 1; cell < cells.length; ++cell) {
                  if (cell == column) {
                     // A non-numeric cell throws NumberFormatException, which leaves the method.
                     double value = Double.valueOf(cells[cell]);
                     ((ArrayList)columns.get(column - 1)).add(value);
                  }
               }
            }
         }
      }

      StringBuffer result;
      (result = new StringBuffer()).append("\t");

      // The first output row is a tab then the labels; each later row is a tab then one source
      // column's values. For "\tA\tB\nx\t1\t2\ny\t3\t4" this gives
      // "\tx\ty\r\n\t1.0\t3.0\r\n\t2.0\t4.0\r\n", with numbers rewritten in Double form.
      for(int i = 0; i < labels.size(); ++i) {
         if (i != labels.size() - 1) {
            result.append((String)labels.get(i));
            result.append("\t");
         } else {
            result.append((String)labels.get(i));
            result.append("\r\n");
         }
      }

      for(int i = 0; i < columns.size(); ++i) {
         ArrayList values = (ArrayList)columns.get(i);
         result.append("\t");

         for(int j = 0; j < values.size(); ++j) {
            if (j != values.size() - 1) {
               result.append(values.get(j));
               result.append("\t");
            } else {
               result.append(values.get(j));
               result.append("\r\n");
            }
         }
      }

      return result.toString();
   }

   /**
    * Joins "chartDirector", a random int that may be negative, a dash, a yyMMddhhmmssSSS timestamp
    * and ".png"; result and builder are the same StringBuilder, so result holds the whole name.
    */
   private String generateFileName() {
      Random random = new Random();
      int number = random.nextInt();
      StringBuilder builder;
      StringBuilder result = (builder = new StringBuilder("chartDirector")).append(String.format("%d", number));
      builder.append("-");
      String pattern = "yyMMddhhmmssSSS";
      Calendar now = Calendar.getInstance();
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      builder.append(format.format(now.getTime()));
      builder.append(".png");
      return result.toString();
   }

   /**
    * Gunzips the template into memory, at most 512 bytes per read; on an IOException it logs and
    * returns whatever was read so far, possibly nothing.
    */
   private byte[] decompress(InputStream input) {
      String xmlName = this.generateFileName();
      xmlName = xmlName.replace("png", "xml");
      ByteArrayOutputStream output = new ByteArrayOutputStream(1024);

      try (GZIPInputStream gzipStream = new GZIPInputStream(input)) {
         byte[] buffer = new byte[1024];

         int read;
         while((read = gzipStream.read(buffer, 0, 512)) != -1) {
            output.write(buffer, 0, read);
         }
      } catch (IOException readError) {
         this.logger.error("#2010 " + readError);
      }

      return output.toByteArray();
   }

   private void logError(Object message) {
      String text = "AIChartDirector " + message;
      this.logger.error(text);
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at each call, so no throws clause is needed, and the
      // erased cast rethrows the original Throwable unchanged; the return type only lets callers
      // write throw sneakyThrow(...).
      throw (T) thrown;
   }
}
