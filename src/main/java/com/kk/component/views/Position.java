package com.kk.component.views;

/**
 * A point in the menu, in pixels from its top-left corner.
 */
public class Position {

	public int x;
	public int y;

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

}
