/*
 * Pins DateUtil's parsing of server timestamps and its relative wordings, passing "now" explicitly
 * so the expected text doesn't depend on when the test runs.
 */
package com.kk.zhubojie.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server times as the lists show them. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {
    /**
     * The pattern has no zone, and the HH:mm check below expects formatting to give back the
     * parsed wall time.
     */
    private static final String SERVER = "yyyy-MM-dd'T'HH:mm:ss";
    private final Context context = RuntimeEnvironment.getApplication();

    private static long at(String text) {
        return DateUtil.parseTime(SERVER, text);
    }

    @Test
    public void serverTimesParseAndFormat() {
        assertEquals("21:05", DateUtil.formatTime("HH:mm", at("2015-03-08T21:05:09")));
        // Unparseable or null text yields 0 instead of throwing.
        assertEquals(0, DateUtil.parseTime(SERVER, "not a time"));
        assertEquals(0, DateUtil.parseTime(SERVER, null));
    }

    @Test
    public void postTimeIsRelativeWithinADayThenYesterdayThenADate() {
        long now = at("2015-03-08T10:00:00");
        // Under a minute counts seconds, under an hour minutes, under a day hours, so 22:00 the
        // evening before reads 12 hours. 08:00 the day before is 26 hours and reads yesterday.
        // Older dates use the first pattern within 2015 and the second for 2014.
        assertEquals("30秒前", DateUtil.formatPostTime(context, at("2015-03-08T09:59:30"), now, "MM-dd", "yyyy-MM-dd"));
        assertEquals("5分钟前", DateUtil.formatPostTime(context, at("2015-03-08T09:55:00"), now, "MM-dd", "yyyy-MM-dd"));
        assertEquals("12小时前", DateUtil.formatPostTime(context, at("2015-03-07T22:00:00"), now, "MM-dd", "yyyy-MM-dd"));
        assertEquals("昨天", DateUtil.formatPostTime(context, at("2015-03-07T08:00:00"), now, "MM-dd", "yyyy-MM-dd"));
        assertEquals("03-01", DateUtil.formatPostTime(context, at("2015-03-01T08:00:00"), now, "MM-dd", "yyyy-MM-dd"));
        assertEquals("2014-12-30", DateUtil.formatPostTime(context, at("2014-12-30T08:00:00"), now, "MM-dd", "yyyy-MM-dd"));
    }

    @Test
    public void lastRefreshCountsDaysAndTimeUntilRoundsUpToMinutes() {
        Date now = new Date(at("2015-03-08T10:00:00"));
        // 11:00 two days back is only 47 hours, yet reads as the day before yesterday, so days are
        // counted by date, not by 24-hour spans.
        assertEquals("前天", DateUtil.formatRelativeDate(context, new Date(at("2015-03-06T11:00:00")), now));
        assertEquals("5天前", DateUtil.formatRelativeDate(context, new Date(at("2015-03-03T10:00:00")), now));
        long start = now.getTime();
        assertEquals("1小时20分钟后", DateUtil.formatTimeUntil(start, start + 80 * 60 * 1000L));
        // 80 minutes splits into 1 hour 20 minutes; 24 hours and 30 s reads as 1 day 1 minute, so
        // leftover seconds round up to a whole minute.
        assertEquals("1天1分钟后", DateUtil.formatTimeUntil(start, start + 24 * 3600 * 1000L + 30 * 1000L));
    }
}
