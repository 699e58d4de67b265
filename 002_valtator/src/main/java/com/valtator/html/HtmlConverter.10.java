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

	private Logger logger;
	private AIreqres reqres;
	private AIHtmlBlock block;
	private String text;
	private String cellText;
	private int styleFlags;
	private Vector<ReportCell> blocks;

	// Distributes the width of a table over its columns, adds a margin column on
	// both sides and positions every cell horizontally; nested tables are laid out
	// recursively. Afterwards the row heights of the table are computed.
	private void layoutColumns(int startX, int width, List<Integer> boundaries,
			AIObjectStyle objectStyle, ReportCell table) {
		Vector<Integer> lengths = new Vector<>();
		if (!table.labels.isEmpty()) {
			// explicit column widths: absolute, percentage or "*" for an equal share of the rest
			if (table.cellWidth == 0) {
				table.cellWidth = width;
			}
			List<Integer> relativeIndexes = new ArrayList<>();
			int count = table.labels.size();
			int fixedTotal = 0;
			for (int i = 0; i < count; i++) {
				String attr = table.labels.get(i);
				int length = 0;
				if (attr.indexOf("*") != -1) {
					relativeIndexes.add(Integer.valueOf(i));
				} else if (attr.indexOf("%") != -1) {
					// A percentage of the table width. For example, "30%" of 500 gives 150.
					length = table.cellWidth * AIFunction.atoi(attr) / 100;
				} else {
					length = parseLength(attr);
				}
				fixedTotal += length;
				lengths.add(Integer.valueOf(length));
			}
			if (!relativeIndexes.isEmpty()) {
				int relativeCount = relativeIndexes.size();
				// Columns marked "*" share what the fixed columns leave, and the last one takes
				// the remainder. For example, 301 left over three columns gives 100, 100 and 101.
				int share = (table.cellWidth - fixedTotal) / relativeCount;
				for (int i = 0; i < relativeCount; i++) {
					int index = relativeIndexes.get(i);
					if (i < relativeCount - 1) {
						lengths.set(index, share);
						fixedTotal += share;
					} else {
						lengths.set(index, table.cellWidth - fixedTotal);
					}
				}
			}
		} else {
			// no explicit widths: derive the column widths from the widths of the cells
			Vector<Integer> mergedIndexes = new Vector<>();
			Vector<Integer> countIndexes = new Vector<>();
			Vector<Integer> realIndexes = new Vector<>();
			Vector<Boolean> mergedBooleanVector = new Vector<>();
			ReportCell lastCell = table.children.firstElement().children.lastElement();
			// The column count is taken from the last cell of the first row (start column plus
			// span). This requires at least one row with at least one cell.
			int columnCount = lastCell.sortKey + lastCell.endCol;
			for (int i = 0; i < columnCount; i++) {
				lengths.add(Integer.valueOf(0));
				mergedBooleanVector.add(Boolean.valueOf(false));
			}
			Iterator<ReportCell> iterator = table.children.iterator();
			while (iterator.hasNext()) {
				ReportCell row = iterator.next();
				for (ReportCell cell : row.children) {
					if (cell.cellWidth != 0) {
						if (cell.endCol == 1) {
							if (lengths.get(cell.sortKey).intValue() < cell.cellWidth) {
								lengths.set(cell.sortKey, cell.cellWidth);
							}
							// Marks the column as set by a single-column cell, so spanning cells
							// widen only the other columns of their span.
							mergedBooleanVector.set(cell.sortKey, true);
							continue;
						}
						mergedIndexes.add(Integer.valueOf(cell.sortKey));
						countIndexes.add(Integer.valueOf(cell.endCol));
						realIndexes.add(Integer.valueOf(cell.cellWidth));
					}
				}
			}
			// widen the columns under spanning cells that need more room
			for (int i = 0; i < mergedIndexes.size(); i++) {
				int start = mergedIndexes.get(i);
				int span = countIndexes.get(i);
				int required = realIndexes.get(i);
				int current = 0;
				for (int col = start; col < start + span; col++) {
					current += lengths.get(col).intValue();
				}
				if (current < required) {
					int fixedCount = 0;
					for (int col = start; col < start + span; col++) {
						if (mergedBooleanVector.get(col)) {
							fixedCount++;
						}
					}
					int share;
					// When every spanned column is marked, dividing by span avoids a division by
					// zero.
					if (span - fixedCount == 0) {
						share = (required - current) / span;
					} else {
						share = (required - current) / (span - fixedCount);
					}
					for (int col = start; col < start + span; col++) {
						if (!mergedBooleanVector.get(col)) {
							// The last column of the span takes the rounding remainder. For
							// example, 310 required over 100 current and 3 free columns adds 70,
							// 70 and 70; with 311 the last one gets 71.
							if (col == start + span - 1) {
								lengths.set(col, lengths.get(col).intValue()
										+ (required - current - share * (span - fixedCount - 1)));
							} else {
								lengths.set(col, lengths.get(col).intValue() + share);
							}
						}
					}
				}
			}
		}
		int size = lengths.size();
		int total = AIFunction.accumulate(lengths, 0, 0, size);
		if (table.cellWidth != 0 && total != table.cellWidth) {
			int zeroCount = 0;
			for (int i = 0; i < lengths.size(); i++) {
				if (lengths.get(i).intValue() == 0) {
					zeroCount++;
				}
			}
			if (zeroCount != 0) {
				int fill;
				if (total < table.cellWidth) {
					// Empty columns share the missing width, and the +0.5 rounds up. For example,
					// 200 over 4 empty columns gives 51 each.
					fill = (int) Math.round((double) (table.cellWidth - total) / zeroCount + 0.5);
				} else {
					// If the set columns already exceed the table width, empty columns get three
					// line heights. For example, fontSize 10 gives 42.
					fill = (int) Math.round(block.fontSize * 1.4 * 3.0);
				}
				if (fill < 0) {
					fill = 0;
				}
				for (int i = 0; i < lengths.size(); i++) {
					if (lengths.get(i).intValue() == 0) {
						lengths.set(i, fill);
					}
				}
			} else {
				int extra = (int) Math.round((double) (table.cellWidth - total) / size + 0.5);
				if (extra < 0) {
					extra = 0;
				}
				for (int i = 0; i < lengths.size(); i++) {
					lengths.set(i, lengths.get(i).intValue() + extra);
				}
			}
		} else if (total != 0) {
			int zeroCount = 0;
			for (int i = 0; i < lengths.size(); i++) {
				if (lengths.get(i).intValue() == 0) {
					zeroCount++;
				}
			}
			if (zeroCount != 0) {
				// Without a table width, empty columns get the average of the set ones. Because
				// total is non-zero, at least one column is set and the divisor is positive. For
				// example, 300 over 2 set columns gives 150.
				int fill = total / (size - zeroCount);
				for (int i = 0; i < lengths.size(); i++) {
					if (lengths.get(i).intValue() == 0) {
						lengths.set(i, fill);
					}
				}
			}
		}
		int columnsTotal = AIFunction.accumulate(lengths, 0, 0, size);
		// Width minus the margin, scaled by 1.4, on both sides (the shift doubles it). For
		// example, width 600 and margin 10 leave 572.
		int available = width - ((int) Math.round(block.margin * 1.4) << 1);
		if (columnsTotal > available || table.cellWidth == 0) {
			if (table.cellWidth == 0) {
				// Without a table width, the columns are stretched or shrunk to fill the available
				// width exactly, and the last column takes the remainder.
				int share = (available - columnsTotal) / size;
				for (int i = 0; i < lengths.size(); i++) {
					if (i == lengths.size() - 1) {
						lengths.set(i, lengths.get(i).intValue() + (available - columnsTotal - share * (size - 1)));
					} else {
						lengths.set(i, lengths.get(i).intValue() + share);
					}
				}
			} else {
				// scale the columns down to the available width
				int widthRatio = Math.round(available * 10000 / columnsTotal);
				for (int i = 0; i < lengths.size(); i++) {
					if (i == lengths.size() - 1) {
						int sum = 0;
						for (int j = 0; j < lengths.size() - 1; j++) {
							sum += lengths.get(j).intValue();
						}
						lengths.set(i, available - sum);
					} else {
						lengths.set(i, Math.round(lengths.get(i).intValue() * widthRatio / 10000));
					}
				}
			}
		}
		// margin columns on the left and right
		lengths.add(0, Integer.valueOf((int) Math.round(block.margin * 1.4)));
		// The right margin column takes whatever of width is left, so all columns including both
		// margins add up to width exactly.
		lengths.add(Integer.valueOf(width - AIFunction.accumulate(lengths, 0, 0, lengths.size())));
		for (ReportCell row : table.children) {
			// The margin cells copy the first and last cell of the row and hold neither content
			// nor data. Their styles keep only the outer border.
			ReportCell leftCell = new ReportCell(row.children.firstElement());
			leftCell.sortKey = -1;
			leftCell.endCol = 1;
			leftCell.cellWidth = lengths.get(0);
			leftCell.hasContent = false;
			leftCell.hasData = false;
			ReportCell rightCell = new ReportCell(row.children.lastElement());
			rightCell.sortKey++;
			rightCell.endCol = 1;
			leftCell.cellWidth = lengths.get(lengths.size() - 1);
			rightCell.hasContent = false;
			rightCell.hasData = false;
			row.children.addElement(rightCell);
			row.children.add(0, leftCell);
			AIObjectStyle leftStyle = new AIObjectStyle(objectStyle);
			leftStyle.setTopBorderShape(0);
			leftStyle.setRightBorderShape(0);
			leftStyle.setBottomBorderShape(0);
			leftCell.kind = block.styleInfo.addObjectStyle(leftStyle);
			AIObjectStyle rightStyle = new AIObjectStyle(objectStyle);
			rightStyle.setTopBorderShape(0);
			rightStyle.setLeftBorderShape(0);
			rightStyle.setBottomBorderShape(0);
			rightCell.kind = block.styleInfo.addObjectStyle(rightStyle);
			for (ReportCell cell : row.children) {
				// Every column index moves up by one because the left margin column now sits at
				// index 0. This turns the left cell's -1 into 0.
				cell.sortKey++;
				int columnWidth = 0;
				for (int col = cell.sortKey; col < cell.sortKey + cell.endCol; col++) {
					columnWidth += lengths.get(col).intValue();
				}
				cell.cellWidth = columnWidth;
				int offset = 0;
				for (int col = 0; col < cell.sortKey; col++) {
					offset += lengths.get(col).intValue();
				}
				cell.leftOffset = startX + offset;
				cell.bounds.x = cell.leftOffset;
				cell.bounds.width = cell.cellWidth;
				boundaries.add(Integer.valueOf(cell.bounds.x));
				boundaries.add(Integer.valueOf(cell.bounds.x + cell.bounds.width));
				for (ReportCell child : cell.children) {
					if (child.note.toUpperCase().equals("IMG")) {
						// Images are kept 4 narrower than their cell.
						if (child.cellWidth > cell.cellWidth - 4) {
							child.cellWidth = cell.cellWidth - 4;
						}
						child.leftOffset = cell.leftOffset;
						child.bounds.x = cell.bounds.x;
						child.bounds.width = cell.bounds.width;
						continue;
					}
					if (child.note.toUpperCase().equals("TABLE")) {
						// A nested table is laid out inside the cell's x and width, using the
						// cell's style.
						layoutColumns(cell.bounds.x, cell.cellWidth, boundaries,
								block.styleInfo.getObjectStyle(cell.kind), child);
						continue;
					}
					child.cellWidth = cell.cellWidth;
					child.leftOffset = cell.leftOffset;
					child.bounds.x = cell.bounds.x;
					child.bounds.width = cell.bounds.width;
				}
			}
		}
		// Row heights are computed only once per table. This runs after the recursive call for
		// nested tables, so their allRowHeights are already filled when computeHeight sums them.
		// Single-row cells set each row's maximum first, and spanning cells are handled after all
		// of them are known.
		if (table.allRowHeights.isEmpty()) {
			Vector<Integer> mergedIndexes = new Vector<>();
			Vector<Integer> countIndexes = new Vector<>();
			Vector<Integer> realIndexes = new Vector<>();
			for (int i = 0; i < table.children.size(); i++) {
				table.allRowHeights.add(Integer.valueOf(0));
			}
			int rowIndex = 0;
			for (ReportCell row : table.children) {
				int current = rowIndex++;
				for (ReportCell cell : row.children) {
					int height = computeHeight(cell);
					if (cell.endRow < 2) {
						if (table.allRowHeights.get(current).intValue() < height) {
							table.allRowHeights.set(current, height);
						}
						continue;
					}
					mergedIndexes.add(Integer.valueOf(current));
					countIndexes.add(Integer.valueOf(cell.endRow));
					realIndexes.add(Integer.valueOf(height));
				}
			}
			// enlarge the rows under cells spanning several rows
			for (int i = 0; i < mergedIndexes.size(); i++) {
				int start = mergedIndexes.get(i);
				int span = countIndexes.get(i);
				int required = realIndexes.get(i);
				int current = 0;
				for (int r = start; r < start + span; r++) {
					current += table.allRowHeights.get(r).intValue();
				}
				if (current < required) {
					// Same remainder rule as for columns: the last spanned row takes what integer
					// division leaves.
					int share = (required - current) / span;
					for (int r = start; r < start + span; r++) {
						if (r == start + span - 1) {
							table.allRowHeights.set(r, table.allRowHeights.get(r).intValue()
									+ (required - current - share * (span - 1)));
						} else {
							table.allRowHeights.set(r, table.allRowHeights.get(r).intValue() + share);
						}
					}
				}
			}
		}
	}

	// Positions the children of a cell vertically from its row heights and
	// returns the leaf cells.
	private Vector<ReportCell> layoutRows(List<Integer> boundaries, ReportCell parent) {
		int y = parent.bounds.y;
		int height = parent.bounds.height;
		int total = 0;
		for (int i = 0; i < parent.allRowHeights.size(); i++) {
			total += parent.allRowHeights.get(i).intValue();
		}
		// Extra height is spread over the rows, and the last row takes the remainder. For example,
		// height 100 over rows 30 and 30 gives 50 and 50.
		if (height > total) {
			int share = (height - total) / parent.allRowHeights.size();
			for (int i = 0; i < parent.allRowHeights.size(); i++) {
				if (i == parent.allRowHeights.size() - 1) {
					parent.allRowHeights.set(i, parent.allRowHeights.get(i).intValue()
							+ (height - total - share * (parent.allRowHeights.size() - 1)));
				} else {
					parent.allRowHeights.set(i, parent.allRowHeights.get(i).intValue() + share);
				}
			}
		}
		Vector<ReportCell> returnVector = new Vector<>();
		Iterator<ReportCell> iterator = parent.children.iterator();
		if (parent.note.toUpperCase().equals("TABLE")) {
			while (iterator.hasNext()) {
				ReportCell row = iterator.next();
				for (ReportCell cell : row.children) {
					int offset = 0;
					// startCol is used here as the row index of the cell.
					for (int r = 0; r < cell.startCol; r++) {
						offset += parent.allRowHeights.get(r).intValue();
					}
					cell.bounds.y = y + offset;
					int cellHeight = 0;
					for (int r = cell.startCol; r < cell.startCol + cell.endRow; r++) {
						cellHeight += parent.allRowHeights.get(r).intValue();
					}
					cell.bounds.height = cellHeight;
					boundaries.add(Integer.valueOf(cell.bounds.y));
					boundaries.add(Integer.valueOf(cell.bounds.y + cell.bounds.height));
					if (!cell.children.isEmpty()) {
						returnVector.addAll(layoutRows(boundaries, cell));
						continue;
					}
					returnVector.add(cell);
				}
			}
		} else {
			int rowIndex = 0;
			while (iterator.hasNext()) {
				ReportCell cell = iterator.next();
				int offset = 0;
				for (int r = 0; r < rowIndex; r++) {
					offset += parent.allRowHeights.get(r).intValue();
				}
				cell.bounds.y = y + offset;
				cell.bounds.height = parent.allRowHeights.get(rowIndex).intValue();
				// Images keep their own content height.
				if (!cell.note.toUpperCase().equals("IMG")) {
					cell.contentHeight = cell.bounds.height;
				}
				boundaries.add(Integer.valueOf(cell.bounds.y));
				boundaries.add(Integer.valueOf(cell.bounds.y + cell.bounds.height));
				if (!cell.children.isEmpty()) {
					returnVector.addAll(layoutRows(boundaries, cell));
				} else {
					if (cell.note.toUpperCase().equals("IMG")) {
						// wrap the image in a cell carrying the parent's style and width
						ReportCell reportCell = new ReportCell(cell);
						reportCell.kind = parent.kind;
						reportCell.cellWidth = parent.cellWidth;
						reportCell.contentHeight = reportCell.bounds.height;
						reportCell.spannedCells.add(cell);
						reportCell.text = "";
						cell = reportCell;
					}
					returnVector.add(cell);
					// With flag 0x200, the left and right borders always follow the parent. Only
					// the first child keeps the parent's top border and only the last keeps its
					// bottom; inner borders are cleared. A new border shape is registered only
					// when it differs.
					if ((styleFlags & 0x200) == 512) {
						// take the outer borders over from the parent, clear the inner ones
						AIObjectStyle objectStyle = block.styleInfo.getObjectStyle(parent.kind);
						AIObjectStyle style = new AIObjectStyle(block.styleInfo.getObjectStyle(cell.kind));
						if (rowIndex == 0) {
							AIBorderShape borderShape = block.styleInfo.getBorderShape(objectStyle.getTopBorderShape());
							AIBorderShape shape = new AIBorderShape(block.styleInfo.getBorderShape(style.getTopBorderShape()));
							if (borderShape.getType() != shape.getType() || borderShape.getWidth() != shape.getWidth()
									|| borderShape.getColor() != shape.getColor()) {
								shape.setType(borderShape.getType());
								shape.setWidth(borderShape.getWidth());
								shape.setColor(borderShape.getColor());
								style.setTopBorderShape(block.styleInfo.addBorderShape(shape));
							}
						} else {
							AIBorderShape shape = new AIBorderShape(block.styleInfo.getBorderShape(style.getTopBorderShape()));
							shape.setType(0);
							shape.setWidth(0.0);
							shape.setColor(0);
							style.setTopBorderShape(block.styleInfo.addBorderShape(shape));
						}
						AIBorderShape borderShape = block.styleInfo.getBorderShape(objectStyle.getLeftBorderShape());
						AIBorderShape shape = new AIBorderShape(block.styleInfo.getBorderShape(style.getLeftBorderShape()));
						if (borderShape.getType() != shape.getType() || borderShape.getWidth() != shape.getWidth()
								|| borderShape.getColor() != shape.getColor()) {
							shape.setType(borderShape.getType());
							shape.setWidth(borderShape.getWidth());
							shape.setColor(borderShape.getColor());
							style.setLeftBorderShape(block.styleInfo.addBorderShape(shape));
						}
						AIBorderShape borderShape1 = block.styleInfo.getBorderShape(objectStyle.getRightBorderShape());
						AIBorderShape shape1 = new AIBorderShape(block.styleInfo.getBorderShape(style.getRightBorderShape()));
						if (borderShape1.getType() != shape1.getType() || borderShape1.getWidth() != shape1.getWidth()
								|| borderShape1.getColor() != shape1.getColor()) {
							shape1.setType(borderShape1.getType());
							shape1.setWidth(borderShape1.getWidth());
							shape1.setColor(borderShape1.getColor());
							style.setRightBorderShape(block.styleInfo.addBorderShape(shape1));
						}
						if (rowIndex == parent.children.size() - 1) {
							AIBorderShape borderShape2 = block.styleInfo.getBorderShape(objectStyle.getBottomBorderShape());
							AIBorderShape shape2 = new AIBorderShape(block.styleInfo.getBorderShape(style.getBottomBorderShape()));
							if (borderShape2.getType() != shape2.getType()
									|| borderShape2.getWidth() != shape2.getWidth()
									|| borderShape2.getColor() != shape2.getColor()) {
								shape2.setType(borderShape2.getType());
								shape2.setWidth(borderShape2.getWidth());
								shape2.setColor(borderShape2.getColor());
								style.setBottomBorderShape(block.styleInfo.addBorderShape(shape2));
							}
						} else {
							AIBorderShape shape2 = new AIBorderShape(block.styleInfo.getBorderShape(style.getBottomBorderShape()));
							shape2.setType(0);
							shape2.setWidth(0.0);
							shape2.setColor(0);
							style.setBottomBorderShape(block.styleInfo.addBorderShape(shape2));
						}
						cell.kind = block.styleInfo.addObjectStyle(style);
					}
				}
				rowIndex++;
			}
		}
		return returnVector;
	}

	// Collects the heights of the cell's children and returns the cell's content height.
	private int computeHeight(ReportCell cell) {
		// A leaf contributes its measured block height. Each call appends to allRowHeights.
		if (cell.children.isEmpty()) {
			cell.allRowHeights.add(Integer.valueOf(measureBlockHeight(cell)));
		} else {
			for (ReportCell child : cell.children) {
				if (child.note.toUpperCase().equals("TABLE")) {
					// A nested table contributes the sum of its row heights, which must already
					// have been computed.
					int tableHeight = 0;
					for (int i = 0; i < child.allRowHeights.size(); i++) {
						tableHeight += child.allRowHeights.get(i).intValue();
					}
					cell.allRowHeights.add(Integer.valueOf(tableHeight));
					continue;
				}
				if (child.note.toUpperCase().equals("IMAGE")) {
					// Images are measured as their content height plus 4.
					cell.allRowHeights.add(Integer.valueOf(child.contentHeight + 4));
					continue;
				}
				cell.allRowHeights.add(Integer.valueOf(measureBlockHeight(child)));
			}
		}
		int total = 0;
		for (int i = 0; i < cell.allRowHeights.size(); i++) {
			total += cell.allRowHeights.get(i).intValue();
		}
		// The content height only grows, so a larger preset height is kept.
		if (cell.contentHeight < total) {
			cell.contentHeight = total;
		}
		return cell.contentHeight;
	}

}
