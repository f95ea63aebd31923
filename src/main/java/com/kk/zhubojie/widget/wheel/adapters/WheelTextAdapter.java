package com.kk.zhubojie.widget.wheel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The items of a wheel: the values minValue..maxValue, one TextView each. Here a value is a day
 * counted from today (今天, 明天, then "N天后"); NumericWheelAdapter shows the values as numbers.
 */
public class WheelTextAdapter {

	private final Context context;
	private int minValue;
	private int maxValue;
	private int textColor = Color.DKGRAY;

	public WheelTextAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	protected int getItemValue(int index) {
		return minValue + index;
	}

	/**
	 * Takes effect on the wheel's next invalidateWheel.
	 */
	public void setRange(int min, int max) {
		minValue = min;
		maxValue = max;
	}

	public CharSequence getItemText(int index) {
		int day = getItemValue(index);
		return day == 0 ? "今天" : day == 1 ? "明天" : day + "天后";
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	protected void configureTextView(TextView view) {
		view.setTextColor(textColor);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(18);
		view.setLines(1);
	}

	public View getItem(int index) {
		TextView view = new TextView(context);
		configureTextView(view);
		view.setText(getItemText(index));
		return view;
	}

}
