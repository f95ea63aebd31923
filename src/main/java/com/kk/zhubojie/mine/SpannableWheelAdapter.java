/*
 * Styles each wheel item's text by its distance from currentIndex. Every item gets a base size and
 * colour, the current item a larger size and its own colour, and its direct neighbours a second
 * colour. getItemText reads currentIndex each time, so setCurrentIndex has to be called as the
 * wheel moves for the styling to follow.
 */
package com.kk.zhubojie.mine;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.widget.wheel.adapters.WheelTextAdapter;

/**
 * 滚轮选项适配器,按与当前项的距离设置字号和颜色
 */
public class SpannableWheelAdapter extends WheelTextAdapter {
    private Context context;
    private int currentIndex = 1;

    public SpannableWheelAdapter(Context context, int itemResource, int itemTextResource) {
        super(context, itemResource, itemTextResource);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.setTextColor(context.getResources().getColor(R.color.music_alarm_edit_wheel_common_text_color));
    }

    @Override
    public CharSequence getItemText(int index) {
        CharSequence text = super.getItemText(index);
        SpannableString sp = new SpannableString(text);
        sp.setSpan(new AbsoluteSizeSpan((int) context.getResources().getDimension(R.dimen.textExMediumSize)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.kg_vip_month_picker_offset_2_text_color)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Spans added later over the same range are layered over the base ones. With currentIndex
        // 1, item 1 is large with the current colour, items 0 and 2 take the offset-1 colour, and
        // item 3 keeps the base style.
        int offset = Math.abs(currentIndex - index);
        switch (offset) {
            case 0:
                sp.setSpan(new AbsoluteSizeSpan((int) context.getResources().getDimension(R.dimen.textLargeSize)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.kg_vip_month_picker_current_text_color)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case 1:
                sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.kg_vip_month_picker_offset_1_text_color)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            default:
                break;
        }
        return sp;
    }

    /**
     * Affects only texts built afterwards; items already shown keep their spans until they are
     * rebuilt.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
    @Override
    protected void configureTextView(TextView textView) {
        super.configureTextView(textView);
        // Every item row is at least this tall, however small its text.
        textView.setMinHeight(context.getResources().getDimensionPixelSize(R.dimen.music_alarm_edit_wheel_item_height));
    }
}
