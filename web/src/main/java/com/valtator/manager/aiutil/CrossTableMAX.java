/*
 * Writes the largest numeric cell of each column into row 0 of the target (callType 0) or of each
 * row into column 0 (callType 1), skipping null and non-Number cells and writing null when none
 * remain. Double and Long values are compared across types by widening the Long to double. The
 * kept maximum keeps its original type except when a Long beats a Double, where it is stored as a
 * double.
 */
package com.valtator.manager.aiutil;

import com.valtator.manager.AIContext;
import com.valtator.manager.CrossTableFunctor;

public class CrossTableMAX implements CrossTableFunctor {
	// call type 0:Rowwise, 1:Colwise
	private int callType = 0;
	
	public CrossTableMAX(int _callType) {
		callType = _callType;
	}
	
	@Override
	public void operator(AIContext _aiContext, AIContext _orgContext, AIContext _targetContext) {
		int colLength = _orgContext.getColSize();
		int rowLength = _orgContext.getRowSize();

		Object obj = null;
		Object tobj = null;
		
		if(callType == 0) {
			for(int j=0; j<colLength; j++) {
				for(int i=0; i<rowLength; i++) {
					if((obj = _orgContext.getObjectValue(i, j)) == null ||
							!(obj instanceof Number)) {
						continue;
					}

					// The first numeric cell of the column seeds the maximum.
					if(tobj == null) {
						tobj = obj;
					} else {
						if(tobj instanceof Double) {
							if(obj instanceof Double) {
								if(((Double)tobj).doubleValue() < (Double)obj) {
									tobj = obj;
								}
							} else {
								// Long Type
								double dval = ((Long) obj).doubleValue();
								if(((Double) tobj).doubleValue() < dval) {
									// Example: with 2.5 kept and 3L arriving, the maximum becomes
									// the Double 3.0, not the Long.
									tobj = dval;
								}
							}
						} else {
							if(obj instanceof Long) {
								// Comparison is strict, so on a tie the earlier value and its type
								// are kept.
								if(((Long) tobj).longValue() < (Long)obj) {
									tobj = obj;
								}
							} else {
								// Double 타입의 객체
								if(((Long) tobj).doubleValue() < (Double)obj) {
									tobj = obj;
								}
							}
						}
					}
				}

				// The result type depends on order: [3L, 2.5] gives 3L, while [2.5, 3L] gives 3.0.
				_targetContext.setObjectValue(0, j, tobj);
				// Reset so the next column starts without a seed.
				tobj = null;
			}
		} else if(callType == 1) {
			for(int i=0; i<rowLength; i++) {
				for(int j=0; j<colLength; j++) {
					if((obj = _orgContext.getObjectValue(i, j)) == null ||
							!(obj instanceof Number)) {
						continue;
					}

					if(tobj == null) {
						tobj = obj;
					} else {
						if(tobj instanceof Double) {
							if(obj instanceof Double) {
								if(((Double)tobj).doubleValue() < (Double)obj) {
									tobj = obj;
								}
							} else {
								// Long Type
								double dval = ((Long) obj).doubleValue();
								if(((Double) tobj).doubleValue() < dval) {
									tobj = dval;
								}
							}
						} else {
							if(obj instanceof Long) {
								if(((Long) tobj).longValue() < (Long)obj) {
									tobj = obj;
								}
							} else {
								// Double 타입의 객체
								if(((Long) tobj).doubleValue() < (Double)obj) {
									tobj = obj;
								}
							}
						}
					}
				}

				_targetContext.setObjectValue(i, 0, tobj);
				tobj = null;
			}
		}
	}

}
