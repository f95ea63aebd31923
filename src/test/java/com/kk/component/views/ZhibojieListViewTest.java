/*
 * Checks a HomePageListView's pull gestures with Robolectric touch events. setUp builds a two-item
 * list and counts refresh, load-more, slide-down and trigger callbacks in shared fields. drag
 * sends a down, ten moves and an up, then drains the main looper. The tests check that a short
 * pull does nothing, that a long pull down refreshes once until onRefreshComplete, that pull-up
 * loading runs only while enabled and not already loading or refreshing, and that the header hint
 * text changes.
 */
package com.kk.component.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.kk.zhubojie.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The screens' lists: a pull down past the header refreshes, a pull up past the end loads more. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZhibojieListViewTest {

    private HomePageListView list;
    /**
     * Callback counters; each test gets a new instance, so they start at zero.
     */
    private int refreshes, loads, slidesDown, triggers;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new HomePageListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        activity.setContentView(list, new ViewGroup.LayoutParams(480, 800));
        list.setOnRefreshListener(new ZhibojieListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        list.setOnSlideListener(new ZhibojieListView.ListSlideListener() {
            @Override
            public void onSlideUp() {
            }

            @Override
            public void onSlideDown() {
                slidesDown++;
            }
        });
        list.setCallback(new Callback() {
            @Override
            public void onTrigger() {
                triggers++;
            }
        });
        // Lets the first layout run so the header and footer are measured before any drag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ten evenly spaced moves 20ms apart, then the up at 400ms; e.g. 100 to 400 passes y = 130,
     * 160, ... 400.
     */
    private void drag(int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            int y = fromY + (toY - fromY) * i / 10;
            list.onTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String headerHint() {
        return ((TextView) list.findViewById(R.id.xlistview_header_hint_textview)).getText().toString();
    }

    @Test
    public void pullDownPastHeaderRefreshesOnceUntilStopped() {
        // A 30px pull stays below the refresh threshold.
        drag(100, 130);
        assertEquals("a short pull does not refresh", 0, refreshes);
        drag(100, 400);
        assertEquals(1, refreshes);
        assertEquals("正在加载…", headerHint());
        assertTrue(slidesDown > 0);
        assertTrue("the page hears the header move", triggers > 0);
        // A second long pull during the running refresh must not call onRefresh again.
        drag(100, 400);
        assertEquals("no second refresh while one runs", 1, refreshes);
        // Ends the refresh, which restores the header's pull hint and allows the next refresh.
        list.onRefreshComplete();
        assertEquals("下拉刷新", headerHint());
        drag(100, 400);
        assertEquals(2, refreshes);
    }

    @Test
    public void pullUpPastEndLoadsMoreOnlyWhenEnabled() {
        // Load more starts disabled, so the first pull up is ignored.
        drag(400, 100);
        assertEquals("load more is off until the screen turns it on", 0, loads);
        list.setLoadMoreEnabled(true);
        drag(400, 100);
        assertEquals(1, loads);
        drag(400, 100);
        assertEquals("no second load while one runs", 1, loads);
        // stopLoadMore ends the running load so the next pull up can start another.
        list.stopLoadMore();
        drag(400, 100);
        assertEquals(2, loads);
        list.stopLoadMore();
        // Disabling again blocks loading even after the previous load was stopped.
        list.setPullLoadEnable(false);
        drag(400, 100);
        assertEquals(2, loads);
        // startRefresh calls onRefresh once (refreshes becomes 1), and while it runs a pull up
        // must not load even with loading enabled.
        list.startRefresh();
        list.setLoadMoreEnabled(true);
        drag(400, 100);
        assertEquals("no load while refreshing", 2, loads);
        assertEquals(1, refreshes);
    }
}
