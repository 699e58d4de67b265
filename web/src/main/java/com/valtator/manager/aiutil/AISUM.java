/*
 * Sums a table of objects either per row (callType 0) or per column (any other callType). Integer,
 * Long, Float and Double values are added as a double, strings are concatenated, and nulls and
 * other types are skipped. If a group holds any number, its sum is the result and its strings are
 * dropped; otherwise the concatenated text, or null when it held neither. Row mode returns one
 * single-entry list per row; column mode returns one list holding one entry per column.
 */
package com.valtator.manager.aiutil;

import com.valtator.manager.BinaryFunctor;

import java.util.ArrayList;
import java.util.List;

public class AISUM implements BinaryFunctor<List<List<String>>, List<List<Object>>, List<List<Object>>> {
	// call type 0:Rowwise, 1:Colwise
	private int callType = 0;
	
	public AISUM(int _callType) {
		callType = _callType;
	}

	@Override
	public List<List<Object>> operator(List<List<String>> _param1, List<List<Object>> _param2) {
		Object tmpobj;

		Double doubletmp;
		String stringtmp;
		
		ArrayList<List<Object>> returnVal = new ArrayList<List<Object>>();
		
		// Any callType other than 0 takes the column branch.
		if(callType == 0) {
			for(int i=0; i<_param2.size(); i++) {
				doubletmp = null;
				stringtmp = null;
				for(int j=0; j<_param2.get(i).size(); j++) {
					if((tmpobj = _param2.get(i).get(j)) == null) continue;

					// Double 과 String 을 구분한다.
					if(tmpobj instanceof Integer || 
							tmpobj instanceof Long || 
							tmpobj instanceof Float || 
							tmpobj instanceof Double)
					{
						// The sum starts as null so an all-string row can be told apart from a
						// numeric row that sums to zero.
						if(doubletmp == null) {
							doubletmp = new Double(0);
						}

						if(tmpobj instanceof Integer) {
							doubletmp = doubletmp + ((Integer)tmpobj).intValue();
						} else if(tmpobj instanceof Long){
							doubletmp = doubletmp + ((Long)tmpobj).longValue();
						} else if(tmpobj instanceof Float){
							doubletmp = doubletmp + ((Float)tmpobj).floatValue();
						} else {
							doubletmp = doubletmp + ((Double)tmpobj);
						}
					}
					else if(tmpobj instanceof String) {
						if(stringtmp == null) {
							stringtmp = new String("");
						}

						stringtmp += ((String)tmpobj);
					}
				}
				
				List<Object> tmpList = new ArrayList<Object>();
				// Examples: [1, "a", 2.5] gives [3.5]; ["a", null, "b"] gives ["ab"]; [null] gives
				// [null].
				if(doubletmp != null) {
					tmpList.add(doubletmp);
				} else {
					tmpList.add(stringtmp);
				}
				returnVal.add(tmpList);
			}
		} else {
			List<Object> tmpList = new ArrayList<Object>();
			
			// The column count comes from the first row, so every row needs at least that many
			// entries, and an empty outer list throws IndexOutOfBoundsException.
			for(int i=0; i<_param2.get(0).size(); i++) {
				doubletmp = null;
				stringtmp = null;
				for(int j=0; j<_param2.size(); j++) {
					if((tmpobj = _param2.get(j).get(i)) == null) continue;

					// Double 과 String 을 구분한다.
					if(tmpobj instanceof Integer || 
							tmpobj instanceof Long || 
							tmpobj instanceof Float || 
							tmpobj instanceof Double)
					{
						if(doubletmp == null) {
							doubletmp = new Double(0);
						}

						if(tmpobj instanceof Integer) {
							doubletmp = doubletmp + ((Integer)tmpobj).intValue();
						} else if(tmpobj instanceof Long){
							doubletmp = doubletmp + ((Long)tmpobj).longValue();
						} else if(tmpobj instanceof Float){
							doubletmp = doubletmp + ((Float)tmpobj).floatValue();
						} else {
							doubletmp = doubletmp + ((Double)tmpobj);
						}
					}
					else if(tmpobj instanceof String) {
						if(stringtmp == null) {
							stringtmp = "";
						}

						stringtmp += ((String)tmpobj);
					}
				}
				
				if(doubletmp != null) {
					tmpList.add(doubletmp);
				} else {
					tmpList.add(stringtmp);
				}
			}
			
			// The list is empty only when the first row has no entries; then the result is an
			// empty list rather than one holding an empty list.
			if(!tmpList.isEmpty()) {
				returnVal.add(tmpList);
			}
		}
		
		return returnVal;
	}
}
