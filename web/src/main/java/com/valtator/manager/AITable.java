/*
 * A rectangular item with four edge coordinates that can be ordered against others, finished with
 * style information and repositioned.
 */
package com.valtator.manager;

public interface AITable extends Comparable<AITable> {
	
	public int getTop();
	public int getLeft();
	public int getBottom();
	public int getRight();
	
	public void complete( AIStyleInfo styleInfo );
	public void move( int width, int height );
}
