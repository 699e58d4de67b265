/*
 * Totals the numeric cells of a grid held in data and writes the totals into finalData, one per
 * column or one per row. The constructor's callType picks the direction: 0 sums down each column
 * into row 0, 1 sums across each row into column 0, and any other value writes nothing.
 */
package com.valtator.manager.aiutil;

import com.valtator.manager.AIContext;
import com.valtator.manager.CrossTableFunctor;

public class CrossTableSUM implements CrossTableFunctor
{
    private int callType = 0;
    
    public CrossTableSUM(int callType)
    {
    	this.callType = callType;
    }
    
    public void operator(AIContext parent,AIContext data,AIContext finalData)
    {
        Object obj=null,temp;
        int row, col;
        // Despite the names, rowSize holds the column count and colSize the row count, so col runs
        // over columns and row over rows.
        int rowSize = data.getColSize();
        int colSize = data.getRowSize();
        
        if(this.callType == 0)
        {
            for (col=0; col<rowSize; col++)
            {
                for (row=0; row<colSize; row++)
                {
                    // Null cells and cells that are not a Number are skipped, so a column with no
                    // numbers gets a null total.
                    if ((temp=data.getObjectValue(row,col)) != null)
                    {
                        if (temp instanceof Number)
                        {
                            // The first number is kept as is. The total becomes a Double once
                            // either side is a Double or Float, and is otherwise added as a Long
                            // through longValue, which drops the fraction of other Number types.
                            // Example: Integer 3, Float 1.5, Integer 2 gives 3, then Double 4.5,
                            // then Double 6.5.
                            if (obj == null) 
                                obj = temp;  // first time through
                            else if ((obj instanceof Double) || (obj instanceof Float))
                                obj = new Double((( Number)obj).doubleValue() +
                                                         ((Number)temp).doubleValue());
                            else  if ((temp instanceof Double) || (temp instanceof Float))
                                obj = new Double((( Number)obj).doubleValue() +
                                                         ((Number)temp).doubleValue()); 
                            else
                                obj = new Long(((Number)obj).longValue() +
                                                       ((Number)temp).longValue());
                        }
                    }
                }
                // The total is stored even when null, and obj is then cleared so one column's sum
                // does not carry into the next.
                finalData.setObjectValue(0,col,obj);
                obj = null; // reset for next column
            }
        }
        else if(this.callType == 1)
        {
            for (row=0; row<colSize; row++)
            {
                for (col=0; col<rowSize; col++)
                {
                    if ((temp=data.getObjectValue(row,col)) != null)
                    {
                        if (temp instanceof Number)
                        {
                            if (obj == null) 
                                obj = temp;  // first time through
                            else if ((obj instanceof Double) || (obj instanceof Float))
                                obj = new Double((( Number)obj).doubleValue() +
                                                         ((Number)temp).doubleValue());
                            else  if ((temp instanceof Double) || (temp instanceof Float))
                                obj = new Double((( Number)obj).doubleValue() +
                                                         ((Number)temp).doubleValue()); 
                            else
                                obj = new Long(((Number)obj).longValue() +
                                                       ((Number)temp).longValue());
                        }
                    }
                }
                // Mirrors the column case, but the total goes in column 0 of the current row.
                finalData.setObjectValue(row,0,obj);
                obj = null; // reset for next row
            }
        }
    }
}
