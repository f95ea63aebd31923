/*
 * Checks ZhuBoViewPager on Robolectric: a three-fragment ZhuBoViewPagerAdapter is attached, the
 * first page's fragment is found under its switcher tag, and a synthetic left swipe must leave the
 * page unchanged while scrolling is off and advance it by one while it is on. swipeLeft sends the
 * touch sequence and drains the main looper so the page settles before the test reads the current
 * item.
 */
package com.kk.component.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen's tabs: pages that don't swipe when told not to, found again by their tag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZhuBoViewPagerTest {

    /**
     * Sends ACTION_DOWN at x=400, ten moves of 35px each to x=50 over 100ms, then ACTION_UP; it
     * returns only whether the down event was consumed.
     */
    private boolean swipeLeft(ZhuBoViewPager pager) {
        long t = SystemClock.uptimeMillis();
        boolean handled = pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        for (int i = 1; i <= 10; i++) {
            pager.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 400 - i * 35, 100, 0));
        }
        pager.onTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 100, 0));
        // Runs posted work so the scroll to the new page finishes before getCurrentItem is read.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    @Test
    public void swipeChangesPageOnlyWhenScrollable() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ZhuBoViewPager pager = new ZhuBoViewPager(activity, null);
        // The pager needs an id because the fragment tag includes it, as in "android:switcher:" +
        // id + ":0".
        pager.setId(0x7f0a0001);
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        for (int i = 0; i < 3; i++) {
            fragments.add(new Fragment());
        }
        activity.setContentView(pager, new ViewGroup.LayoutParams(480, 800));
        pager.setAdapter(new ZhuBoViewPagerAdapter(activity.getSupportFragmentManager(), fragments));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(fragments.get(0), activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":0"));

        // When not scrollable, the down event must not be consumed and the page stays at 0.
        pager.setScrollable(false);
        assertFalse(swipeLeft(pager));
        assertEquals(0, pager.getCurrentItem());
        pager.setScrollable(true);
        assertTrue(swipeLeft(pager));
        assertEquals(1, pager.getCurrentItem());
    }
}
