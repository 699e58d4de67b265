/*
 * Reports, as a Boolean, whether two InterObject boxes overlap. It builds AWT rectangles from each
 * box's left, top, right and bottom edges.
 */
package com.valtator.manager;

import java.awt.Rectangle;

public final class RectangleIntersects implements BinaryFunctor{

	public Object operator(Object a, Object b) {
		InterObject objA = (InterObject)a;
		InterObject objB = (InterObject)b;
		// Width is right - left and height is bottom - top. Rectangle.intersects returns false if
		// either box has a zero or negative size.
		Rectangle ra = new Rectangle(objA.objLeft, objA.objTop, objA.objRight - objA.objLeft, objA.objBottom - objA.objTop);
		Rectangle rb = new Rectangle(objB.objLeft, objB.objTop, objB.objRight - objB.objLeft, objB.objBottom - objB.objTop);

		return Boolean.valueOf(ra.intersects(rb));
	}
}
