package com.kk.component.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of fixed fragments. Being a FragmentPagerAdapter, it tags each page
 * "android:switcher:<pagerId>:<position>", which the host uses to find its pages after a restore.
 */
public class ZhuBoViewPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragments;

	public ZhuBoViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
