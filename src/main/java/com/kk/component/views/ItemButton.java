package com.kk.component.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * One button of the animated menu. Its look is its background. The menu gives it the four stops of
 * its path: start (hidden under the main button), two mid points, and end (its open place).
 */
public class ItemButton extends View {

	private Position startPosition;
	private Position firstMidPosition;
	private Position secondMidPosition;
	private Position endPosition;

	public ItemButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setPositions(Position start, Position firstMid, Position secondMid, Position end) {
		startPosition = start;
		firstMidPosition = firstMid;
		secondMidPosition = secondMid;
		endPosition = end;
	}

	public Position getStartPosition() {
		return startPosition;
	}

	public Position getFirstMidPosition() {
		return firstMidPosition;
	}

	public Position getSecondMidPosition() {
		return secondMidPosition;
	}

	public Position getEndPosition() {
		return endPosition;
	}

}
