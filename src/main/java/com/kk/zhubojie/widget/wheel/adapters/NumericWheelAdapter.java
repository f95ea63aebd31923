package com.kk.zhubojie.widget.wheel.adapters;

import android.content.Context;
import android.widget.TextView;

/**
 * Wheel items that show the numbers minValue..maxValue, through a String.format pattern if one is
 * given (e.g. "%02d" shows 5 as "05").
 */
public class NumericWheelAdapter extends WheelTextAdapter {

	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context, minValue, maxValue);
		this.format = format;
	}

	@Override
	public CharSequence getItemText(int index) {
		int value = getItemValue(index);
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	protected final void configureTextView(TextView view) {
		styleItemView(view);
	}

	protected void styleItemView(TextView view) {
		super.configureTextView(view);
	}

}
