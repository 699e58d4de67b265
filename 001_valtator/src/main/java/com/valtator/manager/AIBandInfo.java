package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AIBandInfo {
   public AIBandInfo(AIreqres reqres) {
      this.bands = new ArrayList<SubReport>();
      reqres.getLogger();
   }

   public final void parseBands(AIXmlStruct root) {
      AIXmlStruct bandList = root.getChildElement(0);
      int count = bandList.getChildElementSize();
      int i = 0;

      while (i < count) {
         AIXmlStruct subReport = bandList.getChildElement(i);
         SubReport band = new SubReport(this);
         band.name = subReport.getAttribValue("name");
         band.form = subReport.getAttribValue("form");
         int size = subReport.getChildElementSize();
         int j = 0;

         while (j < size) {
            AIXmlStruct frame = subReport.getChildElement(j);
            BandNode root1 = new BandNode(this);
            root1.label = "frame";
            root1.id = frame.getAttribValue("name");
            int entryCount = frame.getChildElementSize();
            int k = 0;

            while (k < entryCount) {
               AIXmlStruct entry = frame.getChildElement(k);
               BandNode node = new BandNode(this);
               node.id = entry.getAttribValue("name");
               node.label = entry.getAttribValue("type");
               String values;
               if ((values = entry.getAttribValue("object")) != null && !values.equals("")) {
                  StringTokenizer tokenizer = new StringTokenizer(values, "|");

                  while (tokenizer.hasMoreTokens()) {
                     node.values.add(tokenizer.nextToken());
                  }
               }

               String parent;
               if ((parent = entry.getAttribValue("parent")) != null && !parent.equals("")) {
                  node.text = parent;
                  root1.findById(node.text).children.add(node);
               } else {
                  root1.children.add(node);
               }

               ++k;
            }

            band.frames.add(root1);
            ++j;
         }

         this.bands.add(band);
         ++i;
      }

   }

   public final String toXml(String newline1, String newline2, String newline3) {
      StringBuilder builder = new StringBuilder();
      builder.append(newline1 + "BandList" + newline2);
      builder.append(newline1 + "AIReport" + newline2);
      int reportCount = this.bands.size();

      for (int i = 0; i < reportCount; ++i) {
         SubReport report = this.bands.get(i);
         builder.append(newline1 + "AISubReport name=" + newline3 + report.name + newline3 + " form=" + newline3 + report.form + newline3 + newline2);
         int frameCount = report.frames.size();

         for (int j = 0; j < frameCount; ++j) {
            BandNode frame = report.frames.get(j);
            builder.append(newline1 + "AIFrame name=" + newline3 + frame.id + newline3 + newline2);
            int childCount = frame.children.size();

            for (int k = 0; k < childCount; ++k) {
               this.appendBand(frame.children.get(k), builder, newline1, newline2, newline3);
            }

            builder.append(newline1 + "/AIFrame" + newline2);
         }

         builder.append(newline1 + "/AISubReport" + newline2);
      }

      builder.append(newline1 + "/AIReport" + newline2);
      builder.append(newline1 + "/BandList" + newline2);
      return builder.toString();
   }

   public final String toXmlNamed(String newLine1, String newLine2, String newLine3, String reportName) {
      StringBuilder builder = new StringBuilder();
      builder.append(newLine1 + "BandList" + newLine2);
      builder.append(newLine1 + "AIReport" + newLine2);
      int reportCount = this.bands.size();

      for (int i = 0; i < reportCount; ++i) {
         SubReport report = this.bands.get(i);
         builder.append(newLine1 + "AISubReport name=" + newLine3 + reportName + newLine3 + " form=" + newLine3 + report.form
                  + newLine3 + newLine2);
         int frameCount = report.frames.size();

         for (int j = 0; j < frameCount; ++j) {
            BandNode frame = report.frames.get(j);
            builder.append(newLine1 + "AIFrame name=" + newLine3 + frame.id + newLine3 + newLine2);
            int childCount = frame.children.size();

            for (int k = 0; k < childCount; ++k) {
               this.appendBand(frame.children.get(k), builder, newLine1, newLine2, newLine3);
            }

            builder.append(newLine1 + "/AIFrame" + newLine2);
         }

         builder.append(newLine1 + "/AISubReport" + newLine2);
      }

      builder.append(newLine1 + "/AIReport" + newLine2);
      builder.append(newLine1 + "/BandList" + newLine2);
      return builder.toString();
   }

   private void appendBand(BandNode band, StringBuilder builder, String newline1, String newline2, String newline3) {
      builder.append(newline1 + "AIBand name=" + newline3 + band.id + newline3 + " type=" + newline3 + band.label + newline3);
      if (!band.text.equals("")) {
         builder.append(" parent=" + newline3 + band.text + newline3);
      }

      int valueCount;
      if ((valueCount = band.values.size()) != 0) {
         builder.append(" object=" + newline3);

         for (int i = 0; i < valueCount; ++i) {
            if (i != 0) {
               builder.append("|");
            }

            builder.append(band.values.get(i));
         }

         builder.append(newline3);
      }

      builder.append("/" + newline2);
      int count = band.children.size();

      for (int i = 0; i < count; ++i) {
         this.appendBand(band.children.get(i), builder, newline1, newline2, newline3);
      }

   }

   public final BandNode findElement(String key) {
      BandNode child;
      if (!key.equals("")) {
         int bandCount = this.bands.size();

         for (int i = 0; i < bandCount; ++i) {
            SubReport band = this.bands.get(i);
            if ((child = band.findElement(key)) != null) {
               return child;
            }
         }
      }

      return null;
   }

   public final String findBandName(String key) {
      int bandCount = this.bands.size();

      for (int i = 0; i < bandCount; ++i) {
         SubReport band = this.bands.get(i);
         BandNode node;
         if ((node = band.findElement(key)) != null) {
            return this.bands.get(i).name;
         }
      }

      return "";
   }

   public final BandNode findElementDeep(String key) {
      int bandCount = this.bands.size();

      for (int i = 0; i < bandCount; ++i) {
         SubReport band = this.bands.get(i);

         BandNode node = null;
         SubReport report = band;
         String searchKey = key;
         int frameCount = band.frames.size();

         for (int j = 0; j < frameCount; ++j) {
            BandNode child;
            if ((child = report.frames.get(j).findById(searchKey)) != null) {
               node = child;
               break;
            }
         }

         if (node != null) {
            return node;
         }
      }

      return null;
   }

   private List<SubReport> bands;
}
