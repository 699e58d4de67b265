/*
 * Lays out nested tables of LayoutElement nodes. layoutColumns works out column widths and
 * horizontal positions for each row's cells, recursing into nested tables, and, when a table has
 * no row heights yet, derives them through measureCellHeight. collectCells then places cells
 * vertically from those row heights and gathers the leaf cells. Both passes append each cell's
 * start and end coordinates to a shared edges list, and new object and border styles are
 * registered in htmlBlock's style registry and referenced by the returned index. layoutColumns
 * must run before collectCells, because collectCells reads the indexes lists that the first pass
 * fills.
 */
package com.valtator.html;

import com.valtator.manager.AIBorderShape;
import com.valtator.manager.AIFunction;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIreqres;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public final class HtmlConverter {
   private AIreqres request;
   private Logger logger;
   private Vector<LayoutElement> blocks;
   private String source;
   private String baseText;
   /**
    * Supplies the margin used for the side pad columns and styleInfo, the registry from which
    * styles are read by index and to which new styles are added, each add returning the index
    * stored in an element's type.
    */
   private AIHtmlBlock htmlBlock;
   /**
    * Bit 0x200 turns on the border merging in collectCells, where stacked leaf children take over
    * their parent's outer borders.
    */
   private int flags;

   // Computes the column widths of a table and places its cells horizontally, then the row heights.
   private void layoutColumns(int x, int width, List<Integer> edges, AIObjectStyle style, LayoutElement table) {
      Vector<Integer> columnWidths = new Vector<>();
      // The first row's last cell fixes the column count as its start column plus its span, so a
      // start of 3 with a span of 2 gives 5 columns. The table must have at least one row with at
      // least one cell.
      LayoutElement lastCell = table.children.firstElement().children.lastElement();
      int columnCount = lastCell.leftIndex + lastCell.rightIndex;
      // Per-column width specs in names are used only when there is one for every column;
      // otherwise widths come from the cells' own widths in the else branch.
      if (!table.names.isEmpty() && table.names.size() == columnCount) {
         // A table without its own width takes the width offered by the caller, so percentage and
         // star specs have a base.
         if (table.width == 0) {
            table.width = width;
         }

         List<Integer> starColumns = new ArrayList<>();
         int size = table.names.size();
         int total = 0;

         for (int col = 0; col < size; col++) {
            String spec = table.names.get(col);
            int colWidth = 0;
            // A spec holding '*' is recorded and left at 0 for now. With '%' the value is that
            // share of the table width, so 25 from AIFunction.atoi on a 400 wide table gives 100.
            if (spec.indexOf("*") != -1) {
               starColumns.add(Integer.valueOf(col));
            } else if (spec.indexOf("%") != -1) {
               colWidth = table.width * AIFunction.atoi(spec) / 100;
            } else {
               colWidth = this.parseLengthValue(spec);
            }

            total += colWidth;
            columnWidths.add(Integer.valueOf(colWidth));
         }

         // '*' columns share the width left over by the other columns
         if (!starColumns.isEmpty()) {
            int starCount = starColumns.size();
            // Each star column gets an even share and the last one takes what remains, so the
            // integer rounding loss ends up there. With width 601, 300 used and two stars, the
            // share is 150, and the last star gets 601 - 450 = 151.
            int share = (table.width - total) / starCount;

            for (int k = 0; k < starCount; k++) {
               int index = starColumns.get(k);
               if (k < starCount - 1) {
                  columnWidths.set(index, share);
                  total += share;
               } else {
                  columnWidths.set(index, table.width - total);
               }
            }
         }
      } else {
         // These parallel vectors record the start column, span and requested width of each cell
         // that covers several columns, so spans can be resolved once every single-column width is
         // known.
         Vector<Integer> spanStarts = new Vector<>();
         Vector<Integer> spanLengths = new Vector<>();
         Vector<Integer> spanWidths = new Vector<>();
         Vector<Boolean> fixedColumns = new Vector<>();
         LayoutElement lastInFirstRow = table.children.firstElement().children.lastElement();
         int count = lastInFirstRow.leftIndex + lastInFirstRow.rightIndex;

         for (int col = 0; col < count; col++) {
            columnWidths.add(Integer.valueOf(0));
            fixedColumns.add(Boolean.valueOf(false));
         }

         for (LayoutElement row : table.children) {
            for (LayoutElement cell : row.children) {
               // Cells with no width impose nothing. A single-column cell raises its column to the
               // widest such request and marks the column fixed, which keeps later span widening
               // away from that column.
               if (cell.width != 0) {
                  if (cell.rightIndex == 1) {
                     if (columnWidths.get(cell.leftIndex) < cell.width) {
                        columnWidths.set(cell.leftIndex, cell.width);
                     }

                     fixedColumns.set(cell.leftIndex, true);
                  } else {
                     spanStarts.add(Integer.valueOf(cell.leftIndex));
                     spanLengths.add(Integer.valueOf(cell.rightIndex));
                     spanWidths.add(Integer.valueOf(cell.width));
                  }
               }
            }
         }

         // Widen the columns under spanning cells that need more room
         for (int s = 0; s < spanStarts.size(); s++) {
            int start = spanStarts.get(s);
            int length = spanLengths.get(s);
            int required = spanWidths.get(s);
            int current = 0;

            for (int col = start; col < start + length; col++) {
               current += columnWidths.get(col);
            }

            // When the spanned columns add up to less than the cell requests, the shortfall is
            // split among the non-fixed columns and the last column of the span takes the
            // remainder. Example: a span of 3 starting at a fixed column, required 200, current
            // 150: share is 50 / 2 = 25, so the middle column gets 25 and the last gets 50 - 25 *
            // 1 = 25.
            if (current < required) {
               int fixedCount = 0;

               for (int col = start; col < start + length; col++) {
                  if (fixedColumns.get(col)) {
                     fixedCount++;
                  }
               }

               int share;
               if (length - fixedCount == 0) {
                  share = (required - current) / length;
               } else {
                  share = (required - current) / (length - fixedCount);
               }

               for (int col = start; col < start + length; col++) {
                  if (!fixedColumns.get(col)) {
                     if (col == start + length - 1) {
                        columnWidths.set(col, columnWidths.get(col) + (required - current - share * (length - fixedCount - 1)));
                     } else {
                        columnWidths.set(col, columnWidths.get(col) + share);
                     }
                  }
               }
            }
         }
      }

      // Before fitting to the available width, the widths are reconciled with the table's own
      // width; without one, columns still at 0 are filled instead.
      int size = columnWidths.size();
      int sum = AIFunction.accumulate(columnWidths, 0, 0, size);
      if (table.width != 0 && sum != table.width) {
         int zeroCount = 0;

         for (int k = 0; k < columnWidths.size(); k++) {
            if (columnWidths.get(k) == 0) {
               zeroCount++;
            }
         }

         // Adding 0.5 before rounding the double division rounds the per-column share up. With
         // width 300, sum 200 and two empty columns, the share is 50.5, which rounds to 51 each.
         // If the filled columns already exceed the table width, empty columns get three margins
         // instead.
         if (zeroCount != 0) {
            int fill;
            if (sum < table.width) {
               fill = (int) Math.round((double) (table.width - sum) / zeroCount + 0.5);
            } else {
               fill = this.htmlBlock.margin * 3;
            }

            if (fill < 0) {
               fill = 0;
            }

            for (int k = 0; k < columnWidths.size(); k++) {
               if (columnWidths.get(k) == 0) {
                  columnWidths.set(k, fill);
               }
            }
         } else {
            int extra;
            // Without empty columns, every column gets the same extra amount by the same rounding.
            // A negative difference is clamped to 0, so this step only widens.
            if ((extra = (int) Math.round((double) (table.width - sum) / size + 0.5)) < 0) {
               extra = 0;
            }

            for (int k = 0; k < columnWidths.size(); k++) {
               columnWidths.set(k, columnWidths.get(k) + extra);
            }
         }
      } else if (sum != 0) {
         int zeroCount = 0;

         for (int k = 0; k < columnWidths.size(); k++) {
            if (columnWidths.get(k) == 0) {
               zeroCount++;
            }
         }

         if (zeroCount != 0) {
            // Empty columns receive the average of the non-empty ones. A non-zero sum means at
            // least one column is non-empty, so the divisor is positive. Widths 100, 0 and 50 give
            // 150 / 2 = 75.
            int fill = sum / (size - zeroCount);

            for (int k = 0; k < columnWidths.size(); k++) {
               if (columnWidths.get(k) == 0) {
                  columnWidths.set(k, fill);
               }
            }
         }
      }

      int total = AIFunction.accumulate(columnWidths, 0, 0, size);
      int available;
      // The usable width excludes a margin on each side; a negative result is replaced by 1.
      if ((available = width - (this.htmlBlock.margin << 1)) < 0) {
         available = 1;
      }

      // Columns are refit only when they overflow the usable width or when the table has no width
      // of its own.
      if (total > available || table.width == 0) {
         if (table.width == 0) {
            // Spread the difference evenly over the columns, at most ten passes
            int pass = 0;
            // Each pass splits the difference evenly, with the last column taking the remainder,
            // then applies a second correction on the new sum. Widths that would go negative are
            // set to 10, which can move the sum again, so there are up to ten passes. Example:
            // usable 301, sum 200, three columns: share 33, so +33, +33 and +35 reach 301.
            for (; available != total && ++pass <= 10; total = AIFunction.accumulate(columnWidths, 0, 0, size)) {
               int share = (available - total) / size;

               for (int k = 0; k < columnWidths.size(); k++) {
                  int value;
                  if (k == columnWidths.size() - 1) {
                     value = columnWidths.get(k) + (available - total - share * (size - 1));
                  } else {
                     value = columnWidths.get(k) + share;
                  }

                  if (value < 0) {
                     value = 10;
                  }

                  columnWidths.set(k, value);
               }

               int after = AIFunction.accumulate(columnWidths, 0, 0, size);
               if (available != after) {
                  int rest = (available - after) / size;

                  for (int k = 0; k < columnWidths.size(); k++) {
                     int value;
                     if (k == columnWidths.size() - 1) {
                        value = columnWidths.get(k) + (available - after - rest * (size - 1));
                     } else {
                        value = columnWidths.get(k) + rest;
                     }

                     if (value < 0) {
                        value = 10;
                     }

                     columnWidths.set(k, value);
                  }
               }
            }
         } else {
            // Scale the columns down to the available width
            int ratio = Math.round(available * 10000 / total);

            for (int k = 0; k < columnWidths.size(); k++) {
               if (k == columnWidths.size() - 1) {
                  int before = 0;

                  for (int j = 0; j < columnWidths.size() - 1; j++) {
                     before += columnWidths.get(j);
                  }

                  columnWidths.set(k, available - before);
               } else {
                  columnWidths.set(k, Math.round(columnWidths.get(k) * ratio / 10000));
               }
            }
         }
      }

      // Add margin columns on both sides
      columnWidths.add(0, Integer.valueOf(this.htmlBlock.margin));
      // The trailing entry absorbs what the left margin and all columns leave of width, so the
      // entries add up to width. Example: width 600, margin 10 and columns of 300 and 250 leave
      // 40.
      columnWidths.add(Integer.valueOf(width - AIFunction.accumulate(columnWidths, 0, 0, columnWidths.size())));
      // This is the index of the last real column before the shift below. After the +1 applied to
      // every cell, it points at the trailing margin entry, just as the left pad's -1 becomes 0.
      int lastColumn = columnWidths.size() - 2;

      for (LayoutElement row : table.children) {
         // Each row gets disabled, invisible pad cells built from its first and last cell, with
         // the two margin entries as their widths.
         LayoutElement leftPad = new LayoutElement(row.children.firstElement());
         leftPad.leftIndex = -1;
         leftPad.rightIndex = 1;
         leftPad.width = columnWidths.get(0);
         leftPad.enabled = false;
         leftPad.visible = false;
         LayoutElement rightPad = new LayoutElement(row.children.lastElement());
         rightPad.leftIndex = (short) lastColumn;
         rightPad.rightIndex = 1;
         rightPad.width = columnWidths.get(columnWidths.size() - 1);
         rightPad.enabled = false;
         rightPad.visible = false;
         row.children.addElement(rightPad);
         row.children.add(0, leftPad);
         // The left pad keeps only the left border shape of the given style and the right pad only
         // the right one, with the other sides set to shape 0. Each new style is registered and
         // its index is stored in type.
         AIObjectStyle leftStyle = new AIObjectStyle(style);
         leftStyle.setTopBorderShape(0);
         leftStyle.setRightBorderShape(0);
         leftStyle.setBottomBorderShape(0);
         leftPad.type = this.htmlBlock.styleInfo.addObjectStyle(leftStyle);
         AIObjectStyle rightStyle = new AIObjectStyle(style);
         rightStyle.setTopBorderShape(0);
         rightStyle.setLeftBorderShape(0);
         rightStyle.setBottomBorderShape(0);
         rightPad.type = this.htmlBlock.styleInfo.addObjectStyle(rightStyle);

         for (LayoutElement cell : row.children) {
            // Every cell, pads included, moves one column right to make room for the left margin
            // entry. Its width is then the sum of its spanned columns, and its x is the caller's x
            // plus all columns to its left.
            cell.leftIndex++;
            int cellWidth = 0;

            for (int col = cell.leftIndex; col < cell.leftIndex + cell.rightIndex; col++) {
               cellWidth += columnWidths.get(col);
            }

            cell.width = cellWidth;
            int offset = 0;

            for (int col = 0; col < cell.leftIndex; col++) {
               offset += columnWidths.get(col);
            }

            // The horizontal start is stored in height as well as in bounds.x; image and plain
            // children copy that height value below.
            cell.height = x + offset;
            cell.bounds.x = cell.height;
            cell.bounds.width = cell.width;
            edges.add(Integer.valueOf(cell.bounds.x));
            edges.add(Integer.valueOf(cell.bounds.x + cell.bounds.width));

            for (LayoutElement child : cell.children) {
               // Images are narrowed to leave 4 units inside the cell. Nested tables are laid out
               // recursively within the cell's x and width using the cell's style, which also
               // fills their row heights for measureCellHeight. Any other child takes the cell's
               // horizontal geometry.
               if (child.data.toUpperCase().equals("IMG")) {
                  if (child.width > cell.width - 4) {
                     child.width = cell.width - 4;
                  }

                  child.height = cell.height;
                  child.bounds.x = cell.bounds.x;
                  child.bounds.width = cell.bounds.width;
               } else if (child.data.toUpperCase().equals("TABLE")) {
                  this.layoutColumns(cell.bounds.x, cell.width, edges, this.htmlBlock.styleInfo.getObjectStyle(cell.type), child);
               } else {
                  child.width = cell.width;
                  child.height = cell.height;
                  child.bounds.x = cell.bounds.x;
                  child.bounds.width = cell.bounds.width;
               }
            }
         }
      }

      // Row heights live in table.indexes, one per row, and are computed only when that list is
      // empty, so heights set earlier are kept. This runs after every cell and nested table has
      // its final width.
      if (table.indexes.isEmpty()) {
         Vector<Integer> spanRows = new Vector<>();
         Vector<Integer> spanLengths = new Vector<>();
         Vector<Integer> spanHeights = new Vector<>();

         for (int r = 0; r < table.children.size(); r++) {
            table.indexes.add(Integer.valueOf(0));
         }

         int rowIndex = 0;
         for (LayoutElement row : table.children) {
            int current = rowIndex++;

            for (LayoutElement cell : row.children) {
               int cellHeight = this.measureCellHeight(cell);
               // Each cell counts toward the row it is listed in. A bottomIndex below 2 counts as
               // one row and raises that row to the cell's height. Cells spanning more rows are
               // kept for the pass below.
               if (cell.bottomIndex < 2) {
                  if (table.indexes.get(current) < cellHeight) {
                     table.indexes.set(current, cellHeight);
                  }
               } else {
                  spanRows.add(Integer.valueOf(current));
                  spanLengths.add(Integer.valueOf(cell.bottomIndex));
                  spanHeights.add(Integer.valueOf(cellHeight));
               }
            }
         }

         // Heighten the rows under spanning cells that need more room
         for (int s = 0; s < spanRows.size(); s++) {
            int start = spanRows.get(s);
            int length = spanLengths.get(s);
            int required = spanHeights.get(s);
            int current = 0;

            for (int r = start; r < start + length; r++) {
               current += table.indexes.get(r);
            }

            // The shortfall of a row-spanning cell is split over its rows, with the last taking
            // the remainder. Required 101 over two rows summing 70 gives share 15, so the rows get
            // +15 and +16.
            if (current < required) {
               int share = (required - current) / length;

               for (int r = start; r < start + length; r++) {
                  if (r == start + length - 1) {
                     table.indexes.set(r, table.indexes.get(r) + (required - current - share * (length - 1)));
                  } else {
                     table.indexes.set(r, table.indexes.get(r) + share);
                  }
               }
            }
         }
      }
   }

   // Places the rows of an element vertically and returns its leaf cells.
   private Vector<LayoutElement> collectCells(List<Integer> edges, LayoutElement element) {
      int top = element.bounds.y;
      int height = element.bounds.height;
      int total = 0;

      for (int k = 0; k < element.indexes.size(); k++) {
         total += element.indexes.get(k);
      }

      // If the element is taller than its rows add up to, the extra is spread over the rows with
      // the remainder on the last, so the rows exactly fill its height. Height 100 over rows of 30
      // and 40 gives share 15, making the rows 45 and 55.
      if (height > total) {
         int share = (height - total) / element.indexes.size();

         for (int k = 0; k < element.indexes.size(); k++) {
            if (k == element.indexes.size() - 1) {
               element.indexes.set(k, element.indexes.get(k) + (height - total - share * (element.indexes.size() - 1)));
            } else {
               element.indexes.set(k, element.indexes.get(k) + share);
            }
         }
      }

      Vector<LayoutElement> cells = new Vector<>();
      Iterator<LayoutElement> iterator = element.children.iterator();
      // In a table, each cell starts at its topIndex row and covers bottomIndex rows, so row spans
      // are honoured. Cells with children are descended into, and only childless cells are
      // returned.
      if (element.data.toUpperCase().equals("TABLE")) {
         while (iterator.hasNext()) {
            LayoutElement row = iterator.next();

            for (LayoutElement cell : row.children) {
               int offset = 0;

               for (int r = 0; r < cell.topIndex; r++) {
                  offset += element.indexes.get(r);
               }

               cell.bounds.y = top + offset;
               int cellHeight = 0;

               for (int r = cell.topIndex; r < cell.topIndex + cell.bottomIndex; r++) {
                  cellHeight += element.indexes.get(r);
               }

               cell.bounds.height = cellHeight;
               edges.add(Integer.valueOf(cell.bounds.y));
               edges.add(Integer.valueOf(cell.bounds.y + cell.bounds.height));
               if (!cell.children.isEmpty()) {
                  cells.addAll(this.collectCells(edges, cell));
               } else {
                  cells.add(cell);
               }
            }
         }
      } else {
         // Any other element stacks its children, and the child at position index takes the
         // index-th height, which measureCellHeight recorded as one entry per child.
         int index = 0;
         while (iterator.hasNext()) {
            LayoutElement child = iterator.next();
            int offset = 0;

            for (int r = 0; r < index; r++) {
               offset += element.indexes.get(r);
            }

            child.bounds.y = top + offset;
            child.bounds.height = element.indexes.get(index);
            // Non-image children take their height as depth, while an image keeps its own depth.
            if (!child.data.toUpperCase().equals("IMG")) {
               child.depth = child.bounds.height;
            }

            edges.add(Integer.valueOf(child.bounds.y));
            edges.add(Integer.valueOf(child.bounds.y + child.bounds.height));
            if (!child.children.isEmpty()) {
               cells.addAll(this.collectCells(edges, child));
            } else {
               // An image is wrapped in a cell that carries the parent's style
               if (child.data.toUpperCase().equals("IMG")) {
                  // The wrapper is built from the image, takes the parent's style and width, holds
                  // the image in subItems, has an empty label and replaces the image in the
                  // result.
                  LayoutElement wrapper = new LayoutElement(child);
                  wrapper.type = element.type;
                  wrapper.width = element.width;
                  wrapper.depth = wrapper.bounds.height;
                  wrapper.subItems.add(child);
                  wrapper.label = "";
                  child = wrapper;
               }

               cells.add(child);
               // With bit 0x200 set, each leaf child's style is copied and its borders are aligned
               // with the parent's. The first child takes the parent's top border, the last child
               // its bottom border, and every child its left and right borders. Inner top and
               // bottom borders become type 0, width 0 and color 0, so the stack reads as one
               // bordered box. A shape copied from the parent is registered only when its type,
               // width or color differ.
               if ((this.flags & 0x200) == 512) {
                  AIObjectStyle parentStyle = this.htmlBlock.styleInfo.getObjectStyle(element.type);
                  AIObjectStyle cellStyle = new AIObjectStyle(this.htmlBlock.styleInfo.getObjectStyle(child.type));
                  if (index == 0) {
                     AIBorderShape borderShape = this.htmlBlock.styleInfo.getBorderShape(parentStyle.getTopBorderShape());
                     AIBorderShape shape = new AIBorderShape(this.htmlBlock.styleInfo.getBorderShape(cellStyle.getTopBorderShape()));
                     if (borderShape.getType() != shape.getType() || borderShape.getWidth() != shape.getWidth()
                           || borderShape.getColor() != shape.getColor()) {
                        shape.setType(borderShape.getType());
                        shape.setWidth(borderShape.getWidth());
                        shape.setColor(borderShape.getColor());
                        cellStyle.setTopBorderShape(this.htmlBlock.styleInfo.addBorderShape(shape));
                     }
                  } else {
                     AIBorderShape shape = new AIBorderShape(this.htmlBlock.styleInfo.getBorderShape(cellStyle.getTopBorderShape()));
                     shape.setType(0);
                     shape.setWidth(0.0);
                     shape.setColor(0);
                     cellStyle.setTopBorderShape(this.htmlBlock.styleInfo.addBorderShape(shape));
                  }

                  AIBorderShape borderShape = this.htmlBlock.styleInfo.getBorderShape(parentStyle.getLeftBorderShape());
                  AIBorderShape shape = new AIBorderShape(this.htmlBlock.styleInfo.getBorderShape(cellStyle.getLeftBorderShape()));
                  if (borderShape.getType() != shape.getType() || borderShape.getWidth() != shape.getWidth()
                        || borderShape.getColor() != shape.getColor()) {
                     shape.setType(borderShape.getType());
                     shape.setWidth(borderShape.getWidth());
                     shape.setColor(borderShape.getColor());
                     cellStyle.setLeftBorderShape(this.htmlBlock.styleInfo.addBorderShape(shape));
                  }

                  AIBorderShape borderShape1 = this.htmlBlock.styleInfo.getBorderShape(parentStyle.getRightBorderShape());
                  AIBorderShape shape1 = new AIBorderShape(this.htmlBlock.styleInfo.getBorderShape(cellStyle.getRightBorderShape()));
                  if (borderShape1.getType() != shape1.getType() || borderShape1.getWidth() != shape1.getWidth()
                        || borderShape1.getColor() != shape1.getColor()) {
                     shape1.setType(borderShape1.getType());
                     shape1.setWidth(borderShape1.getWidth());
                     shape1.setColor(borderShape1.getColor());
                     cellStyle.setRightBorderShape(this.htmlBlock.styleInfo.addBorderShape(shape1));
                  }

                  if (index == element.children.size() - 1) {
                     AIBorderShape borderShape2 = this.htmlBlock.styleInfo.getBorderShape(parentStyle.getBottomBorderShape());
                     AIBorderShape shape2 = new AIBorderShape(this.htmlBlock.styleInfo.getBorderShape(cellStyle.getBottomBorderShape()));
                     if (borderShape2.getType() != shape2.getType() || borderShape2.getWidth() != shape2.getWidth()
                           || borderShape2.getColor() != shape2.getColor()) {
                        shape2.setType(borderShape2.getType());
                        shape2.setWidth(borderShape2.getWidth());
                        shape2.setColor(borderShape2.getColor());
                        cellStyle.setBottomBorderShape(this.htmlBlock.styleInfo.addBorderShape(shape2));
                     }
                  } else {
                     AIBorderShape shape2 = new AIBorderShape(this.htmlBlock.styleInfo.getBorderShape(cellStyle.getBottomBorderShape()));
                     shape2.setType(0);
                     shape2.setWidth(0.0);
                     shape2.setColor(0);
                     cellStyle.setBottomBorderShape(this.htmlBlock.styleInfo.addBorderShape(shape2));
                  }

                  // The adjusted copy is registered and its index becomes the child's style; the
                  // style entry the child used before is not modified.
                  child.type = this.htmlBlock.styleInfo.addObjectStyle(cellStyle);
               }
            }

            // index advances for every child, not only leaves, so it stays aligned with the row
            // heights and with the first and last border tests.
            index++;
         }
      }

      return cells;
   }

   // Fills the element's row heights from its children and returns its resulting height.
   private int measureCellHeight(LayoutElement cell) {
      // A childless element contributes a single height from measureElementHeight. Otherwise one
      // entry per child is appended, matching the per-child heights collectCells reads back.
      // Entries go after whatever indexes already holds.
      if (cell.children.isEmpty()) {
         cell.indexes.add(Integer.valueOf(this.measureElementHeight(cell)));
      } else {
         for (LayoutElement child : cell.children) {
            // A nested table counts as the sum of its row heights, filled earlier by its own
            // layoutColumns call. An image counts as its depth plus 4.
            if (child.data.toUpperCase().equals("TABLE")) {
               int sum = 0;

               for (int k = 0; k < child.indexes.size(); k++) {
                  sum += child.indexes.get(k);
               }

               cell.indexes.add(Integer.valueOf(sum));
            } else if (child.data.toUpperCase().equals("IMG")) {
               cell.indexes.add(Integer.valueOf(child.depth + 4));
            } else {
               cell.indexes.add(Integer.valueOf(this.measureElementHeight(child)));
            }
         }
      }

      int total = 0;
      for (int k = 0; k < cell.indexes.size(); k++) {
         total += cell.indexes.get(k);
      }

      // depth only grows: a larger depth the element already has is kept, so the returned value is
      // that depth and not necessarily the sum.
      if (cell.depth < total) {
         cell.depth = total;
      }

      return cell.depth;
   }
}
