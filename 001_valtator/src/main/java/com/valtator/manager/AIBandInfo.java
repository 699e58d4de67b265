/*
 * Reads a band layout from a parsed XML tree into sub-reports, each holding frame roots whose
 * child nodes form a tree, and writes that structure back out as tag text. parseBands must run
 * before the writers or lookups see anything; since it only appends, a second call adds to the
 * bands already held. The writers emit each band node as a self-closing tag in depth-first order
 * with a parent attribute, the flat form parseBands reads back. The lookups scan sub-reports in
 * list order and return the first match.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AIBandInfo {
   public AIBandInfo(AIreqres reqres) {
      this.bands = new ArrayList<SubReport>();
      reqres.getLogger();
   }

   /**
    * Expects the first child of root to be the band list; its children are sub-reports, their
    * children are frames, and each frame's children are entries. Every frame gets a fresh root
    * node labelled "frame" that holds its entry nodes.
    */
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
                  // The object attribute is split on '|', so "a|b|c" yields three values;
                  // StringTokenizer skips empty tokens, so "a||b" yields only a and b.
                  StringTokenizer tokenizer = new StringTokenizer(values, "|");

                  while (tokenizer.hasMoreTokens()) {
                     node.values.add(tokenizer.nextToken());
                  }
               }

               String parent;
               // A parent is searched for only among nodes already added to this frame, so a
               // parent entry has to come before its children; entries without a parent hang
               // directly off the frame root.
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

   /**
    * openTag, closeTag and quote are inserted verbatim, letting the caller choose raw or escaped
    * markup: with "<", ">" and a double quote a sub-report becomes <AISubReport name="s1"
    * form="f1">. The frame root is written as AIFrame and only its descendants as AIBand tags.
    */
   public final String toXml(String openTag, String closeTag, String quote) {
      StringBuilder builder = new StringBuilder();
      builder.append(openTag + "BandList" + closeTag);
      builder.append(openTag + "AIReport" + closeTag);
      int reportCount = this.bands.size();

      for (int i = 0; i < reportCount; ++i) {
         SubReport report = this.bands.get(i);
         builder.append(openTag + "AISubReport name=" + quote + report.name + quote + " form=" + quote + report.form + quote + closeTag);
         int frameCount = report.frames.size();

         for (int j = 0; j < frameCount; ++j) {
            BandNode frame = report.frames.get(j);
            builder.append(openTag + "AIFrame name=" + quote + frame.id + quote + closeTag);
            int childCount = frame.children.size();

            for (int k = 0; k < childCount; ++k) {
               this.appendBand(frame.children.get(k), builder, openTag, closeTag, quote);
            }

            builder.append(openTag + "/AIFrame" + closeTag);
         }

         builder.append(openTag + "/AISubReport" + closeTag);
      }

      builder.append(openTag + "/AIReport" + closeTag);
      builder.append(openTag + "/BandList" + closeTag);
      return builder.toString();
   }

   /**
    * Same output as toXml, except that every sub-report's name attribute is replaced by
    * reportName.
    */
   public final String toXmlNamed(String openTag, String closeTag, String quote, String reportName) {
      StringBuilder builder = new StringBuilder();
      builder.append(openTag + "BandList" + closeTag);
      builder.append(openTag + "AIReport" + closeTag);
      int reportCount = this.bands.size();

      for (int i = 0; i < reportCount; ++i) {
         SubReport report = this.bands.get(i);
         builder.append(openTag + "AISubReport name=" + quote + reportName + quote + " form=" + quote + report.form
                  + quote + closeTag);
         int frameCount = report.frames.size();

         for (int j = 0; j < frameCount; ++j) {
            BandNode frame = report.frames.get(j);
            builder.append(openTag + "AIFrame name=" + quote + frame.id + quote + closeTag);
            int childCount = frame.children.size();

            for (int k = 0; k < childCount; ++k) {
               this.appendBand(frame.children.get(k), builder, openTag, closeTag, quote);
            }

            builder.append(openTag + "/AIFrame" + closeTag);
         }

         builder.append(openTag + "/AISubReport" + closeTag);
      }

      builder.append(openTag + "/AIReport" + closeTag);
      builder.append(openTag + "/BandList" + closeTag);
      return builder.toString();
   }

   /**
    * Each node closes its own tag with "/" plus closeTag, so children follow as siblings and the
    * hierarchy survives only through the parent attribute; values are rejoined with '|', the
    * separator parseBands splits on.
    */
   private void appendBand(BandNode band, StringBuilder builder, String openTag, String closeTag, String quote) {
      builder.append(openTag + "AIBand name=" + quote + band.id + quote + " type=" + quote + band.label + quote);
      if (!band.text.equals("")) {
         builder.append(" parent=" + quote + band.text + quote);
      }

      int valueCount;
      if ((valueCount = band.values.size()) != 0) {
         builder.append(" object=" + quote);

         for (int i = 0; i < valueCount; ++i) {
            if (i != 0) {
               builder.append("|");
            }

            builder.append(band.values.get(i));
         }

         builder.append(quote);
      }

      builder.append("/" + closeTag);
      int count = band.children.size();

      for (int i = 0; i < count; ++i) {
         this.appendBand(band.children.get(i), builder, openTag, closeTag, quote);
      }

   }

   /**
    * An empty key returns null without searching; otherwise the first sub-report whose own
    * findElement matches wins.
    */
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

   /**
    * Returns the name of the first sub-report containing the key, or an empty string when none
    * does; unlike findElement it searches even for an empty key.
    */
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

   /**
    * Searches the frames of each sub-report by id through findById and stops at the first hit, so
    * earlier sub-reports and frames take precedence; null means no frame held the key.
    */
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

   /**
    * Sub-reports in document order, filled only by parseBands.
    */
   private List<SubReport> bands;
}
