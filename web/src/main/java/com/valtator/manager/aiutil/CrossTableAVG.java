/*
 * Averages the numeric cells of the source context into the target context. callType 0 writes one
 * average per column into row 0; callType 1 writes one average per row into column 0; any other
 * value writes nothing. Null and non-Number cells are neither summed nor counted, and a column or
 * row without numbers gets null.
 */
package com.valtator.manager.aiutil;

import com.valtator.manager.AIContext;
import com.valtator.manager.CrossTableFunctor;

public class CrossTableAVG implements CrossTableFunctor {
	// call type 0:Rowwise, 1:Colwise
	private int callType = 0;
	
	public CrossTableAVG(int _callType) {
		callType = _callType;
	}
	
	@Override
	public void operator(AIContext _aiContext, AIContext _orgContext, AIContext _targetContext) {
		int colLength = _orgContext.getColSize();
		int rowLength = _orgContext.getRowSize();

		Object sumobj = null;
		Object obj = null;
		int count = 0;
		
		if(callType == 0) {
			for(int j=0; j<colLength; j++) {
				for(int i=0; i<rowLength; i++) {
					if((obj = _orgContext.getObjectValue(i, j)) == null ||
							!(obj instanceof Number)) {
						continue;
					}
					
					// Only numeric cells are counted, so a column [2, null, "x", 4] averages 6 / 2
					// = 3.0, not 6 / 4.
					count++;
					if(sumobj == null) {
						// A Number that is not a Double is read as a Long.
						if(obj instanceof Double) {
							sumobj = (Double)obj;
						} else {
							sumobj = ((Long) obj).doubleValue();
						}
					} else {
						if(obj instanceof Double) {
							sumobj  =  ((Double)sumobj).doubleValue() + (Double)obj;
						} else {
							sumobj  =  ((Double)sumobj).doubleValue() + ((Long) obj).doubleValue();
						}
					}
				}
				
				if(sumobj != null) {
					_targetContext.setObjectValue(0, j, ((Double)sumobj).doubleValue() / (double)count);
				} else {
					_targetContext.setObjectValue(0, j, sumobj);
				}
				
				// Sum and count are reset for each column so totals never carry into the next one.
				sumobj = null;
				count = 0;
			}
		} else if(callType == 1) {
			for(int i=0; i<rowLength; i++) {
				for(int j=0; j<colLength; j++) {
					if((obj = _orgContext.getObjectValue(i, j)) == null ||
							!(obj instanceof Number)) {
						continue;
					}

					count++;					
					if(sumobj == null) {
						if(obj instanceof Double) {
							sumobj = (Double)obj;
						} else {
							sumobj = ((Long) obj).doubleValue();
						}
					} else {
						if(obj instanceof Double) {
							sumobj  =  ((Double)sumobj).doubleValue() + (Double)obj;
						} else {
							sumobj  =  ((Double)sumobj).doubleValue() + ((Long) obj).doubleValue();
						}
					}
				}
				
				if(sumobj != null) {
					_targetContext.setObjectValue(i, 0, ((Double)sumobj).doubleValue() / (double)count);
				} else {
					_targetContext.setObjectValue(i, 0, sumobj);
				}
				
				sumobj = null;
				count = 0;
			}
		}
	}
	
}
