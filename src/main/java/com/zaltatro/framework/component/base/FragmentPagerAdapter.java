/*
 * Empty abstract PagerAdapter subclass; subclasses supply every adapter method themselves.
 */
package com.zaltatro.framework.component.base;

import android.support.v4.view.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {

}
