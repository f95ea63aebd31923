package com.kk.component.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The main screen's publish menu: CenterAnimMenu under the name the main layout uses.
 */
public class DynimaAnimMenu extends CenterAnimMenu {

	public DynimaAnimMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
