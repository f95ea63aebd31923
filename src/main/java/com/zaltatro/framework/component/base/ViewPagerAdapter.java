/*
 * State-saving pager adapter that serves fragments straight from the list given at construction,
 * so page count and order follow that list.
 */
package com.zaltatro.framework.component.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Fragment> fragments;

	protected ViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every item as gone makes notifyDataSetChanged rebuild all pages, picking up
		// changes to the list.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int arg0) {
		return fragments.get(arg0);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

}
