/*
 * Numeric wheel adapter for the alarm picker that styles each item by its distance from a tracked
 * current index. The item at that index is drawn larger in the current colour, its direct
 * neighbours get a second colour, and every other item keeps the base size and colour. The owner
 * must call setCurrentIndex and then redraw the wheel, because changing the index alone does not
 * refresh the items already shown.
 */
package com.kk.zhubojie.mine;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.widget.wheel.adapters.NumericWheelAdapter;

public class AlarmNumberAdapter extends NumericWheelAdapter {
    private Context context;
    /**
     * Starts at 1 until setCurrentIndex is called; the picker dialog sets it to 0 right after
     * construction.
     */
    private int currentIndex = 1;

    public AlarmNumberAdapter(
            Context context,
            int minValue,
            int maxValue,
            String format
    ) {
        super(context, minValue, maxValue, format);
        initStyle(context);
    }

    public AlarmNumberAdapter(
            Context context,
            int minValue,
            int maxValue
    ) {
        super(context, minValue, maxValue);
        initStyle(context);
    }

    private void initStyle(Context context) {
        this.context = context;
        setTextColor(context.getResources().getColor(R.color.music_alarm_edit_wheel_common_text_color));
    }

    @Override
    protected int getItemValue(int index) {
        return super.getItemValue(index);
    }

    @Override
    public CharSequence getItemText(int index) {
        CharSequence str = super.getItemText(index);
        Spannable spannable = new SpannableString(str);
        // Every item gets the base size and colour first; the spans below are added afterwards
        // over the same full range, only for the current item and its neighbours.
        spannable.setSpan(new AbsoluteSizeSpan((int) context.getResources().getDimension(R.dimen.textExMediumSize)), 0, str.length(), 33);
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.kg_vip_month_picker_offset_2_text_color)), 0, str.length(), 33);
        // Example: with currentIndex 3, index 3 gets the large size and the current colour,
        // indexes 2 and 4 get only the near colour, and index 0 keeps the base style.
        int dis = Math.abs(this.currentIndex - index);
        if (dis == 0) {
            spannable.setSpan(new AbsoluteSizeSpan((int) context.getResources().getDimension(R.dimen.textLargeSize)), 0, str.length(), 33);
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.kg_vip_month_picker_current_text_color)), 0, str.length(), 33);
        } else if (1 == dis) {
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.kg_vip_month_picker_offset_1_text_color)), 0, str.length(), 33);
        }
        return spannable;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    @Override
    protected void styleItemView(TextView tv) {
        super.styleItemView(tv);
        // Every item view gets the same minimum height, whatever its text size.
        tv.setMinHeight(context.getResources().getDimensionPixelSize(R.dimen.music_alarm_edit_wheel_item_height));
    }

    @Override
    public void setRange(int min, int max) {
        super.setRange(min, max);
    }
}
