package com.valtator.manager;

import java.awt.Rectangle;

public final class RectangleIntersects implements BinaryFunctor{

	/**
	 * Each object becomes a Rectangle from its edge coordinates. Rectangle.intersects is false
	 * when either box has zero or negative width or height, and for boxes that only touch.
	 */
	public Object operator(Object a, Object b) {
		InterObject stam = (InterObject)a;
		InterObject xxx = (InterObject)b;
		Rectangle ra = new Rectangle(stam.objLeft, stam.objTop, stam.objRight - stam.objLeft, stam.objBottom - stam.objTop);
		Rectangle rb = new Rectangle(xxx.objLeft, xxx.objTop, xxx.objRight - xxx.objLeft, xxx.objBottom - xxx.objTop);

		return Boolean.valueOf(ra.intersects(rb));
	}
}
