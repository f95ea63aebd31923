package com.kk.zhubojie.utils;

import android.content.Context;

import com.kk.zhubojie.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the server sends them (patterns such as yyyy-MM-dd'T'HH:mm:ss, local time) and as the
 * lists show them.
 */
public class DateUtil {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * The time in text, read with pattern. 0 when text is null or does not match.
	 */
	public static long parseTime(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	public static String formatTime(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}

	/**
	 * The age of a post: seconds, minutes or hours ago within a day, "yesterday" for the day
	 * before, else the date in patternThisYear, or in patternOtherYear for an earlier year.
	 */
	public static String formatPostTime(Context context, long time, long now, String patternThisYear,
			String patternOtherYear) {
		long diff = now - time;
		if (diff < DAY) {
			return formatWithinDay(context, diff);
		}
		if (daysBetween(time, now) == 1) {
			return context.getString(R.string.time_yesterday_ago);
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		boolean thisYear = then.get(Calendar.YEAR) == today.get(Calendar.YEAR);
		return formatTime(thisYear ? patternThisYear : patternOtherYear, time);
	}

	/**
	 * How long ago date was: seconds, minutes or hours within a day, then "yesterday", "the day
	 * before yesterday" and "n days ago".
	 */
	public static String formatRelativeDate(Context context, Date date, Date now) {
		long diff = now.getTime() - date.getTime();
		if (diff < DAY) {
			return formatWithinDay(context, diff);
		}
		int days = daysBetween(date.getTime(), now.getTime());
		if (days <= 1) {
			return context.getString(R.string.time_yesterday_ago);
		} else if (days == 2) {
			return context.getString(R.string.time_before_yesterday);
		}
		return context.getString(R.string.time_before_day, days);
	}

	/**
	 * The time left until target, in whole minutes rounded up: "2天3小时5分钟后", "45分钟后".
	 */
	public static String formatTimeUntil(long now, long target) {
		long minutes = Math.max(0, (target - now + MINUTE - 1) / MINUTE);
		long days = minutes / (24 * 60);
		long hours = minutes / 60 % 24;
		StringBuilder sb = new StringBuilder();
		if (days > 0) {
			sb.append(days).append("天");
		}
		if (hours > 0) {
			sb.append(hours).append("小时");
		}
		if (minutes % 60 > 0 || sb.length() == 0) {
			sb.append(minutes % 60).append("分钟");
		}
		return sb.append("后").toString();
	}

	private static String formatWithinDay(Context context, long diff) {
		if (diff < MINUTE) {
			return context.getString(R.string.time_seconds_ago, Math.max(0, diff / 1000));
		} else if (diff < HOUR) {
			return context.getString(R.string.time_minutes_ago, diff / MINUTE);
		}
		return context.getString(R.string.time_hours_ago, diff / HOUR);
	}

	/** Calendar days from the day of time to the day of now; rounding absorbs a DST hour. */
	private static int daysBetween(long time, long now) {
		return (int) ((startOfDay(now) - startOfDay(time) + DAY / 2) / DAY);
	}

	private static long startOfDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
