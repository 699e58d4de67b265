/*
 * Orders InterObjects top to bottom, then left to right when the tops are equal. It returns 0 only
 * when both top and left match.
 */
package com.valtator.manager;

import java.util.Comparator;

public final class TopLeftComparator implements Comparator {

	public int compare(Object arg0, Object arg1) {
		InterObject a = (InterObject)arg0;
		InterObject b = (InterObject)arg1;
		int compValue = 0;
		// a가 b보다 왼쪽 윗쪽에 있는 것
		if( a.objTop < b.objTop )
			compValue = -1;
		else if( a.objTop > b.objTop )
			compValue = 1;
		else  if( a.objLeft < b.objLeft )
			compValue = -1;
		else if( a.objLeft > b.objLeft )
			compValue = 1;
		return compValue;
	}
}
