/*
 * Checks the numeric and day adapters' item count and text, then drives a real WheelView with
 * synthetic touch events. A drag moves the current item by whole rows and tells the scrolling
 * listener where it stopped. setCurrentItem ignores indexes out of range unless the wheel is
 * cyclic, where they wrap.
 */
package com.kk.zhubojie.widget.wheel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.kk.zhubojie.widget.wheel.adapters.NumericWheelAdapter;
import com.kk.zhubojie.widget.wheel.adapters.WheelTextAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The notice time wheels: items over a value range, turned by a drag, stopping at their ends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WheelViewTest {

    @Test
    public void itemsCoverTheRangeWithTheirText() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // 45 to 59 inclusive is 15 items, and item 5 is 45 + 5 = 50. After setRange(0, 59) there
        // are 60 items, and %02d pads item 5 to 05; without a format, 7 prints as 7.
        NumericWheelAdapter minutes = new NumericWheelAdapter(activity, 45, 59, "%02d");
        assertEquals(15, minutes.getItemsCount());
        assertEquals("50", minutes.getItemText(5).toString());
        minutes.setRange(0, 59);
        assertEquals(60, minutes.getItemsCount());
        assertEquals("05", minutes.getItemText(5).toString());
        assertEquals("7", new NumericWheelAdapter(activity, 0, 23).getItemText(7).toString());
        // Range 0 to 1 maps to day words, today then tomorrow.
        WheelTextAdapter days = new WheelTextAdapter(activity, 0, 1);
        assertEquals("今天", days.getItemText(0).toString());
        assertEquals("明天", days.getItemText(1).toString());
    }

    @Test
    public void dragTurnsTheWheelAndItStopsAtItsEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final WheelView wheel = new WheelView(activity, null);
        wheel.setViewAdapter(new NumericWheelAdapter(activity, 0, 23));
        wheel.setVisibleItems(5);
        // Five visible items in 250 px make each row 50 px, the basis of the drag expectation
        // below.
        activity.setContentView(wheel, new ViewGroup.LayoutParams(300, 250));
        // A one-slot array lets the anonymous listener record the item the wheel settled on.
        final int[] finished = new int[1];
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView w) {
            }

            @Override
            public void onScrollingFinished(WheelView w) {
                finished[0] = w.getCurrentItem();
            }
        });
        // Idling lets the layout run, so the wheel has its size before it is touched.
        shadowOf(Looper.getMainLooper()).idle();

        wheel.setCurrentItem(3);
        long t = SystemClock.uptimeMillis();
        // Ten moves of 10 px, 500 ms apart, take the finger from y 200 to 100; 100 px upward over
        // 50 px rows moves item 3 to 5.
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        for (int i = 1; i <= 10; i++) {
            wheel.onTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, 150, 200 - i * 10, 0));
        }
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 5500, MotionEvent.ACTION_UP, 150, 100, 0));
        assertEquals("100 px up is two 50 px rows on", 5, wheel.getCurrentItem());
        assertEquals(5, finished[0]);

        // 24 is one past the last index, 23, so it is ignored.
        wheel.setCurrentItem(24);
        assertEquals("past the end is ignored", 5, wheel.getCurrentItem());
        wheel.setCurrentItem(0);
        // Dragging down from item 0 would go before the first item, so the wheel stays at 0.
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_DOWN, 150, 100, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 6500, MotionEvent.ACTION_MOVE, 150, 250, 0));
        assertEquals("it stops at its first item", 0, wheel.getCurrentItem());
        wheel.setCyclic(true);
        // Once the wheel is cyclic, -1 wraps to the last index, 23.
        wheel.setCurrentItem(-1);
        assertEquals("a cyclic wheel goes round", 23, wheel.getCurrentItem());
    }
}
