/*
 * Renders the chart objects of every report page to image files and writes their paths to the
 * response as a JSON array, wrapped in a named callback for cross-domain requests. writeOutput
 * walks each page's tables, orders their draw objects by the image z-index of their style and
 * hands them to drawObject, which turns chart objects into files and appends each path to
 * chartPaths. Only after all pages are drawn is the list serialized, each path encrypted with
 * AICipherAES128.
 */
package com.valtator.manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.TreeMap;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

public final class ChartJsonWriter {
   public ChartJsonWriter(AIScriptManager manager, AIStyleInfo styleinfo, AIBandInfo bandinfo, AIreqres reqres) {
      this.scriptManager = manager;
      this.styleInfo = styleinfo;
      this.bandInfo = bandinfo;
      this.requestResponse = reqres;
      this.logger = reqres.getLogger();
      this.chartPaths = new ArrayList<String>();
   }

   public final void writeOutput(JspWriter out) throws IOException {
      int pages = this.scriptManager.getPageSize();

      for (int i = 0; i < pages; ++i) {
         AIPage page = this.scriptManager.getPage(i + 1);
         // Tables are built from the page's objects only for store type 0 and a page that has
         // objects; the table iterator is read either way.
         if (this.scriptManager.getReportStoreType() == 0 && this.scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
            page.CreateTable(this.styleInfo, this.bandInfo, pages, false);
         }

         ListIterator iter = page.getTableIterator();

         while (iter.hasNext()) {
            AITable e = (AITable) iter.next();
            List objects;
            // Any table that is not an AITableGrid is cast to CrossTable2, so the iterator must
            // yield only these two types.
            if (e instanceof AITableGrid) {
               objects = ((AITableGrid) e).drawObjects;
            } else {
               objects = ((CrossTable2) e).drawObjects;
            }

            TreeMap<String, AIDrawObj> back = new TreeMap<String, AIDrawObj>();
            TreeMap<String, AIDrawObj> front = new TreeMap<String, AIDrawObj>();

            int count = 0;
            ListIterator<AIDrawObj> iterator = objects.listIterator();

            while (iterator.hasNext()) {
               AIDrawObj object = iterator.next();
               ++count;
               int style;
               AIObjectStyle objectstyle = this.styleInfo.getObjectStyle(style = object.style);
               int zindex;
               // Negative z-index goes to back, the rest to front, and back is drawn first.
               // Five-digit zero padding keeps string order equal to numeric order, and the
               // running count breaks ties in list order: z-index -3 on the 7th object gives
               // "99996@00007", sorting before -1's "99998@...", while z-index 2 gives
               // "00002@00007".
               if ((zindex = AIFunction.atoi(objectstyle.imageZIndex)) < 0) {
                  back.put(String.format("%05d@%05d", 99999 + zindex, count), object);
               } else {
                  front.put(String.format("%05d@%05d", zindex, count), object);
               }
            }

            Iterator iterator1 = back.keySet().iterator();

            while (iterator1.hasNext()) {
               String key = (String) iterator1.next();
               this.drawObject(back.get(key));
            }

            iterator1 = front.keySet().iterator();

            while (iterator1.hasNext()) {
               String key = (String) iterator1.next();
               this.drawObject(front.get(key));
            }
         }

         // The page is closed once all its tables are drawn, before the next page is fetched.
         page.close();
      }

      StringBuilder finalpage;
      (finalpage = new StringBuilder()).append("[");

      // Builds entries like {"chart":"<encrypted path>"} separated by commas, with none after the
      // last; no charts yields "[]".
      for (int i = 0; i < this.chartPaths.size(); ++i) {
         String chartPath = this.chartPaths.get(i);
         finalpage.append(String.format("{\"chart\":\"%s\"}", AICipherAES128.encrypt(chartPath)));
         if (i != this.chartPaths.size() - 1) {
            finalpage.append(",");
         }
      }

      finalpage.append("]");
      if (this.requestResponse.crossDomain) {
         String callback = this.requestResponse.getParameterB("callback");
         String sid = this.requestResponse.getRequest().getSession().getId();
         // The session cookie header is rewritten with secure and HttpOnly only when the response
         // already sets one.
         if (this.requestResponse.getResponse().containsHeader("SET-COOKIE")) {
            this.requestResponse.getResponse()
                     .setHeader("SET-COOKIE", new StringBuilder("JSESSIONID=").append(sid).append(";secure;HttpOnly").toString());
         }

         // The callback is used only if it looks like a JavaScript identifier or dotted name, such
         // as cb or app.onCharts; anything else, or no callback, gets the bare JSON array.
         if (callback != null && callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
            out.print(String.format("%s(%s)", callback, finalpage.toString()));
         } else {
            out.print(finalpage.toString());
         }
      } else {
         out.print(finalpage.toString());
      }

   }

   /**
    * Only objects whose style has show set, of type 6 and with binary data, produce a chart;
    * everything else returns without adding a path. Any throwable, checked or not, is rethrown
    * unchanged through sneakyThrow.
    */
   private void drawObject(AIDrawObj object) {
      try {
         AIObjectStyle objectstyle = this.styleInfo.getObjectStyle(object.style);
         if (objectstyle.show) {
            int left = object.getLeft();
            int top = object.getTop();
            int type;
            if ((type = object.getType()) != 6) {
               return;
            }

            AIBinData bindata = this.styleInfo.getBinData(objectstyle.binData);
            String chartName = object.getText();
            if (bindata == null) {
               return;
            }

            String renderName;
            // Binary data type 2 or 6 selects JFreeChart, 7 selects ChartDirector, and any other
            // type the generic renderer.
            if (bindata.type != 2 && bindata.type != 6) {
               if (bindata.type == 7) {
                  renderName = "ChartDirector";
               } else {
                  renderName = "AIChart";
               }
            } else {
               renderName = "JFreeChart";
            }

            // When a report file is set, the object's value is taken as Base64 image bytes and
            // written straight to a PNG under the server image path, skipping the renderers. The
            // name joins a random int, which may be negative, and a timestamp down to
            // milliseconds; a failed write is logged with code #1050.
            if (this.scriptManager.reportFile != null) {
               byte[] imagedata = Base64.decode(((String) object.value).getBytes("UTF-8"));
               Random generator = new Random();
               int randomInt = generator.nextInt();
               String name = "chart" + String.format("%d", randomInt) + "-";
               SimpleDateFormat sdf = new SimpleDateFormat("yyMMddhhmmssSSS");
               Calendar now = Calendar.getInstance();
               name = name + sdf.format(now.getTime()) + ".png";
               String serverImagePath = AIScriptManager.aiURL.getImagePath();
               String path = serverImagePath + name;
               try (FileOutputStream output = new FileOutputStream(path)) {
                  output.write(imagedata);
                  output.close();
               } catch (Exception ex) {
                  this.logger.error("#1050 " + ex);
               }

               this.chartPaths.add(path);
               return;
            }

            // Each renderer gets the object's position, size, chart name, binary data and style,
            // and render("PATH") returns the path that is recorded.
            int width = object.width;
            int height = object.height;
            String chartPath;
            if (renderName.indexOf("JFreeChart") != -1) {
               JFreeChartImage chart = new JFreeChartImage(left, top, width, height, chartName, bindata.data, this.requestResponse,
                        objectstyle, this.styleInfo, object.getName());
               chartPath = chart.render("PATH");
            } else if (renderName.indexOf("ChartDirector") != -1) {
               ChartDirectorImage chart = new ChartDirectorImage(left, top, width, height, chartName, bindata.data, this.requestResponse,
                        objectstyle, this.styleInfo, object.getName());
               chartPath = chart.render("PATH");
            } else {
               GenericChartImage chart = new GenericChartImage(left, top, width, height, chartName, bindata.data, this.requestResponse,
                        objectstyle, this.styleInfo, object.getName());
               chartPath = chart.render("PATH");
            }

            this.chartPaths.add(chartPath);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

   }

   // Rethrows any throwable, including checked ones, without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private AIScriptManager scriptManager;
   private AIStyleInfo styleInfo;
   private AIBandInfo bandInfo;
   private AIreqres requestResponse;
   private Logger logger;
   /**
    * Chart file paths in drawing order, appended by drawObject and read by writeOutput when
    * building the JSON.
    */
   private List<String> chartPaths;
}
