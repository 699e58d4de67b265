/*
 * Orders rows, each a List of cell values, by several keys in turn. For each key it reads one
 * column, places nulls first when ascending and last when descending, applies an optional explicit
 * value order, and otherwise compares by the cell's type. The first key that gives a nonzero
 * result decides, and later keys only break ties.
 */
package com.valtator.manager;

import java.util.Comparator;
import java.util.List;

public final class RowComparator implements Comparator
{
  /**
   * The three lists are read in parallel by key position; sortColumns sets the number of keys, so
   * the other two lists must be at least as long and hold no null entries.
   */
  private List<Integer > sortColumns;
  private List<Boolean > ascendingFlags;
  private List<List<String>> sortOrders;

  public RowComparator(
    List<Integer > sortColumns
  , List<Boolean > ascendingFlags
  , List<List<String>> sortOrders
  )
  {
    // The lists are stored as given, not copied, so a caller that changes them later also changes
    // the ordering.
    this.sortColumns = sortColumns;
    this.ascendingFlags = ascendingFlags;
    this.sortOrders = sortOrders;
  }

  public final int compare( Object vs1, Object vs2 )
  {
    int result = 0;
    boolean ascending;
    int sortColumn;
    List v1 = (List)vs1;
    List v2 = (List)vs2;
    List sortOrder;

    Object object1;
    Object object2;

    for( int i=0; i<sortColumns.size(); i++ )
    {
      ascending = (boolean)ascendingFlags.get(i);
      sortColumn = (int)sortColumns.get(i);
      sortOrder = sortOrders.get(i);
      object1 = v1.get( sortColumn );
      object2 = v2.get( sortColumn );

      // null을 먼저 처리한다.
      if (object1 == null || object2 == null)
      {
        if (object1 == null && object2 == null)
        {
          result = 0;
        }
        else if (ascending)
        {
          // 오름차순 정렬시 null을 먼저 나오게 한다.
          if( object1 != null ) result = 1; else result = -1;
        }
        else
        {
          // When descending, nulls sort last: object1 null and object2 "x" give 1.
          if( object1 == null ) result = 1; else result = -1;
        }
        // A tie on this key moves on to the next key, except on the last key, where the 0 is
        // returned.
        if( result != 0 || i >= sortColumns.size()-1)
          return result;
        continue;
      }

      // sortOrder가 지정된 경우는 지정된 순서를 먼저 비교한다.
      boolean compareFlag = true;
      if( !sortOrder.isEmpty() )
      {
        compareFlag = false;
        // Cells are matched against the explicit order by toString, so Integer 3 matches the entry
        // "3".
        int index1 = sortOrder.indexOf(object1.toString());
        int index2 = sortOrder.indexOf(object2.toString());
        if (index1 == -1 && index2 == -1)
        {
          // 둘다 지정된 sortOrder에 없는 경우
          compareFlag = true;
        }
        else if (index1 != -1 && index2 != -1)
        {
          // 둘다 지정된 sortOrder 에 포함된다.
          if( index1 < index2 ) result = -1;
          else if( index1 > index2 ) result = 1;
          // When both cells are listed, their positions in sortOrder decide and the ascending flag
          // is not consulted.
          if( result != 0 || i >= sortColumns.size()-1)
          return result;
        }
        else
        {
          // 한쪽만 지정된 sortOrder에 포함된다.
          if (((String)sortOrder.get(0)).equals(""))
          {
            // 맨 앞으로 가야하는 경우임.
            if(index1 != -1) return 1;
            else return -1;
          }
          else if (((String)sortOrder.get(sortOrder.size()-1)).equals(""))
          {
            // 맨 뒤로 가야하는 경우임.
            if(index1 != -1) return -1;
            else return 1;
          }
          else
          {
            // object1 이나 object2에 지정된 object로 간주한다.
            Object needObject;
            // Otherwise the listed cell is replaced by the last sortOrder entry, converted to
            // object1's type, and compared by value with the unlisted one; a last entry that does
            // not parse as that number type throws NumberFormatException.
            int size = sortOrder.size();
            if (object1 instanceof String)
            {
              needObject = sortOrder.get(size-1);
            }
            else if (object1 instanceof Integer)
            {
              needObject = Integer.parseInt((String)sortOrder.get(size-1));
            }
            else if (object1 instanceof Long)
            {
              needObject = Long.parseLong((String)sortOrder.get(size-1));
            }
            else if (object1 instanceof Double)
            {
              needObject = Double.parseDouble((String)sortOrder.get(size-1));
            }
            else if (object1 instanceof Float)
            {
              needObject = Float.parseFloat((String)sortOrder.get(size-1));
            }
            else
            {
              needObject = ((String)sortOrder.get(size-1)).toString();
            }
            if( index1 != -1 ) object1 = needObject;
            else object2 = needObject;
            compareFlag = true;
          }
        }
      }

      if( compareFlag )
      {
        // object2 is cast to object1's type, so mixed types in one column throw
        // ClassCastException; descending order only swaps the operands.
        if( object1 instanceof String )
        {
          if( ascending ) result =  ((String)object1).compareTo( (String)object2 );
          else result =  ((String)object2).compareTo( (String)object1 );
        }
        else if( object1 instanceof Integer )
        {
          if( ascending ) result =  ((Integer)object1).compareTo( (Integer)object2 );
          else result =  ((Integer)object2).compareTo( (Integer)object1 );
        }
        else if( object1 instanceof Long )
        {
          if( ascending ) result =  ((Long)object1).compareTo( (Long)object2 );
          else result =  ((Long)object2).compareTo( (Long)object1 );
        }
        else if( object1 instanceof Double )
        {
          if( ascending ) result =  ((Double)object1).compareTo( (Double)object2 );
          else result =  ((Double)object2).compareTo( (Double)object1 );
        }
        else if( object1 instanceof Float )
        {
          if( ascending ) result =  ((Float)object1).compareTo( (Float)object2 );
          else result =  ((Float)object2).compareTo( (Float)object1 );
        }
        else
        {
          if( ascending ) result =  object1.toString().compareTo( object2.toString() );
          else result =  object2.toString().compareTo( object1.toString() );
        }
        if( result != 0 || i >= sortColumns.size()-1)
          return result;
      }
    }
    // Reached only when sortColumns is empty, because the last key always returns above; all rows
    // then compare equal.
    return result;
  }
}
