/*
 * Holds one node of a layout tree: its rectangle, edge indexes, tree links, display flags and the
 * paragraphs it lays out, with measure giving their combined width. Both constructors start every
 * collection empty, so children, sub-items and paragraphs are always added after construction.
 */
package com.valtator.html;

import com.valtator.manager.Paragraph;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

   public final class LayoutElement {

      public LayoutElement(int type) {
         this.bounds = new Rectangle();
         this.children = new Vector<LayoutElement>();
         this.indexes = new Vector<Integer>();
         this.subItems = new Vector<LayoutElement>();
         this.elements = new ArrayList<Paragraph>();
         this.type = type;
         this.depth = 0;
         this.width = 0;
         this.alignment = 0;
         this.parent = null;
         this.bounds.y = this.bounds.x = this.bounds.height = this.bounds.width = 0;
         this.marginTop = this.marginLeft = 0;
         this.mode = 0;
         this.label = "";
         this.pattern = "";
         this.data = "";
         this.leftIndex = this.topIndex = this.rightIndex = this.bottomIndex = -1;
         this.count = 0;
      }

      /**
       * Copies the scalar fields and bounds but not the collections or pattern, and count restarts
       * at 0. The parent becomes a new element carrying only the source parent's type and label,
       * so the copy has no link into the source's tree.
       */
      public LayoutElement(LayoutElement src) {
         this.children = new Vector<LayoutElement>();
         this.indexes = new Vector<Integer>();
         this.subItems = new Vector<LayoutElement>();
         this.elements = new ArrayList<Paragraph>();
         this.leftIndex = src.leftIndex;
         this.topIndex = src.topIndex;
         this.rightIndex = src.rightIndex;
         this.bottomIndex = src.bottomIndex;
         this.type = src.type;
         this.label = src.label;
         this.width = src.width;
         this.height = src.height;
         this.depth = src.depth;
         this.alignment = src.alignment;
         if (src.parent != null) {
            this.parent = new LayoutElement(src.parent.type);
            this.parent.label = src.parent.label;
         } else {
            this.parent = null;
         }

         this.data = src.data;
         // A new Rectangle is built so changing the copy's bounds leaves the source unchanged.
         this.bounds = new Rectangle(src.bounds);
         this.marginLeft = src.marginLeft;
         this.marginTop = src.marginTop;
         this.mode = src.mode;
         this.offset = src.offset;
         this.count = 0;
      }

      /**
       * Asks every paragraph but the last for getWidth(true) and the last for getWidth(false),
       * truncating to int after each addition: fractional widths 10.6 and 5.7 give (int)10.6 = 10,
       * then (int)(10 + 5.7) = 15. An empty list measures 0.
       */
      public final int measure() {
         int width = 0;
         int size = this.elements.size();

         for (int i = 0; i < size; ++i) {
            if (i == size - 1) {
               width = (int) (width + this.elements.get(i).getWidth(false));
            } else {
               width = (int) (width + this.elements.get(i).getWidth(true));
            }
         }

         return width;
      }

      protected int type;
      public String label;
      public String pattern;
      public short leftIndex;
      public short rightIndex;
      public short topIndex;
      public short bottomIndex;
      public Vector<LayoutElement> children;
      public Vector<Integer> indexes;
      public int width;
      public int height;
      public int depth;
      public int count;
      public short alignment;
      public Rectangle bounds;
      public String data;
      public boolean selected = false;
      public boolean expanded = false;
      public Vector<LayoutElement> subItems;
      LayoutElement parent;
      int offset = 0;
      int marginLeft;
      int marginTop;
      private int mode;
      protected boolean visible = true;
      protected boolean enabled = true;
      protected List<Paragraph> elements;
      protected List<String> names;

   }
