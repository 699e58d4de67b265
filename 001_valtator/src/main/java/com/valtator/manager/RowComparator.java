/*
 * Orders rows, each a List of column values, by several sort columns in turn, with parallel lists
 * giving each sort column's index, direction and optional order list. The first column whose
 * values differ decides, later columns only break ties, and with no sort columns every pair
 * compares as 0. When both values appear in a non-empty order list they compare by position in it;
 * otherwise they use natural order chosen from the first value's type.
 */
package com.valtator.manager;

import java.util.Comparator;
import java.util.List;

public final class RowComparator implements Comparator
{
  private List<Integer> columnIndexes;
  private List<Boolean> ascending;
  private List<List<String>> orderLists;
  
  /**
   * The three lists are kept by reference and read by position, so they must be the same length;
   * an order list may be empty but not null.
   */
  public RowComparator(List<Integer> columnIndexes, List<Boolean> ascending, List<List<String>> orderLists)
  {
    this.columnIndexes = columnIndexes;
    this.ascending = ascending;
    this.orderLists = orderLists;
  }
  
  public final int compare(Object obj1, Object obj2)
  {
    List<Object> r1 = (List)obj1;
    List<Object> r2 = (List)obj2;
    
    int result = 0;
    
    for (int i = 0; i < this.columnIndexes.size(); i++)
    {
      Object first;
      Object second;
      boolean isAsc = ((Boolean)this.ascending.get(i)).booleanValue();
      int columnIndex = ((Integer)this.columnIndexes.get(i)).intValue();
      List<String> orderList = (List)this.orderLists.get(i);
      
      Object v1 = r1.get(columnIndex);
      Object v2 = r2.get(columnIndex);
      // Nulls sort first when ascending and last when descending: v1 null and v2 3, ascending,
      // gives -1.
      if ((v1 == null) || (v2 == null))
      {
        if ((v1 == null) && (v2 == null)) {
          result = 0;
        } else if (isAsc) {
          result = v1 != null ? 1 : -1;
        }
        else {
          result = v1 == null ? 1 : -1;
        }
        if ((result != 0) || (i >= this.columnIndexes.size() - 1)) {
          break;
        }
        // both values are null: decide on the next column
        continue;
      }
      boolean asString = true;
      // Lookup uses each value's toString, so Integer 5 matches the entry "5".
      if (!orderList.isEmpty())
      {
        asString = false;
        int i1 = orderList.indexOf(v1.toString());
        int i2 = orderList.indexOf(v2.toString());
        
        if ((i1 == -1) && (i2 == -1)) {
          asString = true;
        }
        else if ((i1 == -1) || (i2 == -1)) {
          // An empty-string entry at either end of the list puts any listed value after an
          // unlisted one and returns at once, ignoring direction and later columns.
          if (((String)orderList.get(0)).equals("")) {
            return i1 != -1 ? 1 : -1;
          }
          if (((String)orderList.get(orderList.size() - 1)).equals("")) {
            return i1 != -1 ? 1 : -1;
          }
          
          // the value missing from the order list is compared against its last entry
          int orderSize = orderList.size();
          asString = true;
          // The last entry is converted to v1's type; if it does not parse as that number type,
          // the parse exception propagates.
          if ((v1 instanceof String)) {
            second = orderList.get(orderSize - 1);
          } else if ((v1 instanceof Integer)) {
            second = Integer.valueOf(Integer.parseInt((String)orderList.get(orderSize - 1)));
          } else if ((v1 instanceof Long)) {
            second = Long.valueOf(Long.parseLong((String)orderList.get(orderSize - 1)));
          } else if ((v1 instanceof Double)) {
            second = Double.valueOf(Double.parseDouble((String)orderList.get(orderSize - 1)));
          } else if ((v1 instanceof Float)) {
            second = Float.valueOf(Float.parseFloat((String)orderList.get(orderSize - 1)));
          } else {
            second = ((String)orderList.get(orderSize - 1)).toString();
          }
          // The listed value is replaced, so list 3,5,7 with v1 5 and v2 9 compares 7 with 9,
          // giving -1 ascending.
          if (i1 != -1) {
            v1 = second;
          } else {
            v2 = second;
          }
        } else {
          // With equal positions asString stays false, so the loop goes straight on to the next
          // column.
          if (i1 < i2) {
            result = -1;
          } else if (i1 > i2) {
            result = 1;
          }
          if ((result != 0) || (i >= this.columnIndexes.size() - 1)) {
            break;
          }
        }
      }
      if (asString)
      {
        // v1's type picks the comparison and v2 is cast to the same type, so a column must hold
        // one type; other types compare by their toString results.
        if ((v1 instanceof String))
        {
          first = (String)v1;
          second = (String)v2;
          result = isAsc ? ((String)first).compareTo((String)second) : ((String)second).compareTo((String)first);
        }
        else if ((v1 instanceof Integer))
        {
          first = (Integer)v1;
          second = (Integer)v2;
          result = isAsc ? ((Integer)first).compareTo((Integer)second) : ((Integer)second).compareTo((Integer)first);
        }
        else if ((v1 instanceof Long))
        {
          first = (Long)v1;
          second = (Long)v2;
          result = isAsc ? ((Long)first).compareTo((Long)second) : ((Long)second).compareTo((Long)first);
        }
        else if ((v1 instanceof Double))
        {
          first = (Double)v1;
          second = (Double)v2;
          result = isAsc ? ((Double)first).compareTo((Double)second) : ((Double)second).compareTo((Double)first);
        }
        else if ((v1 instanceof Float))
        {
          first = (Float)v1;
          second = (Float)v2;
          result = isAsc ? ((Float)first).compareTo((Float)second) : ((Float)second).compareTo((Float)first);
        }
        else
        {
          first = v1.toString();
          second = v2.toString();
          result = isAsc ? ((String)first).compareTo((String)second) : ((String)second).compareTo((String)first);
        }
        if ((result != 0) || (i >= this.columnIndexes.size() - 1)) {
          break;
        }
      }
    }
    return result;
  }
}
