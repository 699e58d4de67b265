package com.valtator.html;

import com.valtator.manager.TextParagraph;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class ReportCell
{
  public short sortKey;

  public short startCol;

  public short endCol;

  public short endRow;

  public String text;

  public String format;

  public int leftOffset;

  public int topOffset;

  public int colSpan;

  public short rowSpan;

  public Rectangle bounds;

  public String note;

  public Vector<ReportCell> children = new Vector<ReportCell>();
  
  public Vector<Integer> childIndexes = new Vector<Integer>();

  int printIndex;

  int printCount;

  private int spanBase;

  int depth;

  public Vector<ReportCell> spannedCells;

  ReportCell parent;
  
  protected int kind;
  
	protected List<TextParagraph>		items = new ArrayList<TextParagraph>();
	
	protected boolean		visible = true;
	
	protected boolean		printable = true;
	
	protected List<String>		labels;

  public ReportCell( int kind)
  {
    bounds = new Rectangle();
	depth = 0;
    spannedCells = new Vector<ReportCell>();
    // The four short position fields start at -1, not 0.
    endCol = (endRow = startCol = sortKey = (short)-1);
    this.kind = kind;
    colSpan = (leftOffset = (rowSpan = 0));
    parent = null;
    bounds.width = (bounds.height = bounds.x = bounds.y = 0);
    printIndex = (printCount = spanBase = 0);
    text = "";
    format = "";
    note = "";
  }


  /**
   * Copies position, span and print counters, and gives the copy its own Rectangle. The copy
   * starts with empty children, childIndexes and items, and its format stays null.
   */
  public ReportCell(ReportCell cell)
  {
	 spannedCells = new Vector<ReportCell>();
    sortKey = cell.sortKey;
    startCol = cell.startCol;
    endCol = cell.endCol;
    endRow = cell.endRow;
    kind = cell.kind;
    text = cell.text;
    leftOffset = cell.leftOffset;
    topOffset = cell.topOffset;
    colSpan = cell.colSpan;
    rowSpan = cell.rowSpan;
    if (cell.parent != null)
    {
      parent = new ReportCell(cell.parent.kind);
      parent.text = cell.parent.text;
    }
    else
    {
      parent = null;
    }
    note = cell.note;
    bounds = new Rectangle(cell.bounds);
    printIndex = cell.printIndex;
    printCount = cell.printCount;
    spanBase = cell.spanBase;
    depth = cell.depth;
  }

  /**
   * Sums the widths of all items; only the last item uses getWidth(false). Returns 0 when there
   * are no items.
   */
  public final int measure()
  {
    int w = 0;
    TextParagraph ai;
    for (int i = 0; i < items.size(); i ++)
    {
      ai = items.get(i);
      if (i == items.size() - 1)
        w += ai.getWidth(false);
      else
        w += ai.getWidth(true);
    }
    return w;
  }

}
