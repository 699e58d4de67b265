package com.valtator.manager;

/**
 * Compares two cells' object text. For use in cross tab.
 */
public final class ObjectTextComparator implements BinaryFunctor {
	public final Object operator(Object that, Object another) {
		CrossTCell source = (CrossTCell)that;
		CrossTCell another2 = (CrossTCell)another;
		
		// The result is a Boolean object; if the first cell's text is null, this throws.
		return Boolean.valueOf(source.getObjectText().equals(another2.getObjectText()));
	}
}
