package com.valtator.html;

import java.util.Comparator;

final class CellSortComparator implements Comparator
{
 
  CellSortComparator(AIScriptObject scriptObject)
  {
  }
	
  /**
   * Orders cells by ascending sortKey; the script object argument is not kept.
   */
  public final int compare(Object o1, Object o2)
  {
    ReportCell cell1 = (ReportCell)o1;

    ReportCell cell2 = (ReportCell)o2;

    return Short.valueOf(cell1.sortKey).compareTo(cell2.sortKey);
  }

}
