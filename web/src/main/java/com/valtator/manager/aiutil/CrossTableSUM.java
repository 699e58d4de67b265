/*
 * Totals cells of the source context per column into row 0 of the target (callType 0) or per row
 * into column 0 (callType 1), skipping nulls. Long plus Long stays Long, and any Double makes the
 * total a Double. Once another kind of value appears the total becomes a StringBuilder and later
 * cells are appended as text. When the first non-null cell is itself a StringBuilder, that same
 * object becomes the running total and is appended to.
 */
package com.valtator.manager.aiutil;

import com.valtator.manager.AIContext;
import com.valtator.manager.CrossTableFunctor;

public class CrossTableSUM implements CrossTableFunctor {
	// call type 0:Rowwise, 1:Colwise
	private int callType = 0;
	
	public CrossTableSUM(int _callType) {
		callType = _callType;
	}
	
	@Override
	public void operator(AIContext _aiContext, AIContext _orgContext, AIContext _targetContext) {
		int colLength = _orgContext.getColSize();
		int rowLength = _orgContext.getRowSize();

		Object sumobj = null;
		Object obj = null;
		if(callType == 0) {
			for(int j=0; j<colLength; j++) {
				for(int i=0; i<rowLength; i++) {
					if((obj = _orgContext.getObjectValue(i, j)) == null) continue;

					if(sumobj == null) {
						// The first non-null cell becomes the total as is, keeping its type and
						// identity.
						sumobj = obj;
					} else if(sumobj instanceof Long){
						if(obj instanceof Long) {
							// Examples: [2L, 3L] gives 5L; [2L, 1.5] gives 3.5.
							sumobj = ((Long)sumobj).longValue() + (Long)obj;
						} else {
							if(obj instanceof Double) {
								sumobj = ((Long)sumobj).doubleValue() + (Double)obj;
							} else {
								((StringBuilder) obj).insert(0, sumobj);
								sumobj = obj;
							}
						}
					} else if(sumobj instanceof Double){
						if(obj instanceof Double) {
							sumobj = ((Double)sumobj).doubleValue() + (Double)obj;
						} else {
							if(obj instanceof Long) {
								sumobj = ((Double)sumobj).doubleValue() + ((Long) obj).doubleValue();
							} else {
								((StringBuilder) obj).insert(0, sumobj);
								sumobj = obj;
							}
						}
					} else {
						((StringBuilder)sumobj).append(obj);
					}
				}
				
				// Null is written when every cell in the column is null.
				_targetContext.setObjectValue(0, j, sumobj);
				sumobj = null;
			}
		} else if(callType == 1){
			for(int i=0; i<rowLength; i++) {
				for(int j=0; j<colLength; j++) {
					if((obj = _orgContext.getObjectValue(i, j)) == null) continue;
					
					if(sumobj == null) {
						sumobj = obj;
					} else if(sumobj instanceof Long){
						if(obj instanceof Long) {
							sumobj = ((Long)sumobj).longValue() + (Long)obj;
						} else {
							if(obj instanceof Double) {
								sumobj = ((Long)sumobj).doubleValue() + (Double)obj;
							} else {
								// In row mode a new StringBuilder is built from the number's text
								// and the cell is appended, so the cell object itself is left as
								// it was.
								sumobj = new StringBuilder(sumobj.toString());
								((StringBuilder) sumobj).append(obj);
							}
						}
					} else if(sumobj instanceof Double){
						if(obj instanceof Double) {
							sumobj = ((Double)sumobj).doubleValue() + (Double)obj;
						} else {
							if(obj instanceof Long) {
								sumobj = ((Double)sumobj).doubleValue() + ((Long) obj).doubleValue();
							} else {
								sumobj = new StringBuilder(sumobj.toString());
								((StringBuilder) sumobj).append(obj);
							}
						}
					} else {
						((StringBuilder)sumobj).append(obj);
					}
				}

				_targetContext.setObjectValue(i, 0, sumobj);
				sumobj = null;
			}
		}
	}

}
