/*
 * Bottom dialog for picking an alarm time from three wheels: a day wheel whose positions 0 and 1
 * are handled, an hour wheel and a minute wheel. Day position 0 limits hours to initialHour
 * through 23. When the first of those hours is also selected, minutes are limited to initialMinute
 * through 59; otherwise the full ranges apply. A finished scroll routes each wheel to its handler,
 * which moves the highlight, narrows or widens the next wheel's range, and records the last hour,
 * minute and positions so a choice survives range changes. getTime and getDay read the result, and
 * OK and cancel run an optional callback before dismissing.
 */
package com.kk.zhubojie.mine;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.widget.BottomPopupDialog;
import com.kk.zhubojie.widget.wheel.OnWheelScrollListener;
import com.kk.zhubojie.widget.wheel.WheelView;

public class MusicAlarmPickerDialog extends BottomPopupDialog {

    protected TextView titleText;

    protected Button okButton;

    protected Button cancelButton;

    private View titleDivider;
    private GradientDrawable cornerBackground;

    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;

    /**
     * -1 means nothing has been recorded yet. lastHour and lastMinute hold values, while
     * lastHourIndex and lastDayIndex hold wheel positions.
     */
    private int lastHour = -1;
    private int lastMinute = -1;
    private int lastHourIndex = -1;
    private int lastDayIndex = -1;

    private OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {}

        @Override
        public void onScrollingFinished(WheelView wheel) {
            if (wheel == dayWheel) {
                handleDayChange(wheel);
            } else if (wheel == hourWheel) {
                handleHourChange(wheel);
            } else if (wheel == minuteWheel) {
                handleMinuteChange(wheel);
            }
        }
    };

    protected View.OnClickListener cancelListener = null;
    protected View.OnClickListener okListener = null;

    private int initialHour;
    private int initialMinute;

    public MusicAlarmPickerDialog(Activity activity, int initialHour, int initialMinute) {
        super(activity);
        // setContentView triggers onContentChanged, which finds the buttons and the title, so they
        // exist once the constructor returns. Field initializers have already run after
        // super(activity), so the click listeners attached there are not null. The initial hour
        // and minute must be stored before setupViews builds the ranges from them.
        setContentView(R.layout.bn_music_alarm_pick_dialog);
        this.initialHour = initialHour;
        this.initialMinute = initialMinute;
        setupViews();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        okButton = (Button)findViewById(R.id.common_dialog_btn_ok);
        // Any required view missing from the layout makes construction fail with a
        // RuntimeException.
        if (okButton == null) {
            throw new RuntimeException(
                    "Your content must have a ImageButton whose id attribute is "
                            + "'R.id.common_dialog_btn_ok'");
        }

        cancelButton = (Button)findViewById(R.id.common_dialog_btn_cancel);
        if (cancelButton == null) {
            throw new RuntimeException(
                    "Your content must have a ImageButton whose id attribute is "
                            + "'R.id.common_dialog_btn_cancel'");
        }

        okButton.setOnClickListener(okClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        titleText = (TextView)findViewById(R.id.common_dialog_title_text);
        if (titleText == null) {
            throw new RuntimeException("Your content must have a TextView whose id attribute is "
                                             + "'R.id.common_dialog_title_text'");
        }
    }

    private void setupViews() {
        dayWheel = (WheelView) findViewById(R.id.music_alarm_picker_day);
        hourWheel = (WheelView) findViewById(R.id.music_alarm_picker_hour);
        minuteWheel = (WheelView) findViewById(R.id.music_alarm_picker_min);

        // The day adapter is built with 0 and 1. The handlers give position 0 the limited hour
        // range and position 1 the full 0 to 23 range.
        SpannableWheelAdapter dayAdapter = new SpannableWheelAdapter(getContext(), 0, 1);
        dayAdapter.setCurrentIndex(0);
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setCyclic(false);
        dayWheel.setCenterDrawable(getContext().getResources().getDrawable(R.drawable.bn_picker_center));

        // The hour range starts at initialHour to match day position 0, which resetWheels selects.
        AlarmNumberAdapter hourAdapter = new AlarmNumberAdapter(getContext(), initialHour, 23);
        hourAdapter.setCurrentIndex(0);
        hourWheel.setViewAdapter(hourAdapter);
        hourWheel.setCyclic(false);
        hourWheel.setCenterDrawable(getContext().getResources().getDrawable(R.drawable.bn_picker_center));

        // "%02d" pads minutes to two digits on the wheel; hours use the adapter's default format.
        AlarmNumberAdapter minAdapter = new AlarmNumberAdapter(getContext(), initialMinute, 59, "%02d");
        minAdapter.setCurrentIndex(0);
        minuteWheel.setViewAdapter(minAdapter);
        minuteWheel.setCyclic(false);
        minuteWheel.setCenterDrawable(getContext().getResources().getDrawable(R.drawable.bn_picker_center));

        resetWheels();

        // 标题分割线
        titleDivider = findViewById(R.id.common_dialog_title_conerline);
        float corner = getContext().getResources().getDimensionPixelSize(R.dimen.unsubscribe_dialog_radius);
        cornerBackground = new GradientDrawable();
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        cornerBackground.setCornerRadii(new float[] {corner, corner, corner, corner, 0, 0, 0, 0 });
        titleDivider.setBackgroundDrawable(cornerBackground);
    }

    /**
     * 设置选中的天
     */
    public void setDay(int day) {
        // Only moves the wheel. The hour range is adjusted only when handleDayChange runs, either
        // through initDialogStyle or after a finished scroll.
        dayWheel.setCurrentItem(day);
    }

    /**
     * 设置选中的小时
     */
    public void setHour(int hour) {
        AlarmNumberAdapter adapter = (AlarmNumberAdapter) hourWheel.getViewAdapter();
        // Searches for the entry whose value equals hour. If none matches, for example an hour
        // below initialHour while day 0 limits the range, the selection stays as it was.
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            if (adapter.getItemValue(i) == hour) {
                hourWheel.setCurrentItem(i);
                break;
            }
        }
    }

    /**
     * 设置选中的分钟
     */
    public void setMinute(int minute) {
        AlarmNumberAdapter adapter = (AlarmNumberAdapter) minuteWheel.getViewAdapter();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            if (adapter.getItemValue(i) == minute) {
                minuteWheel.setCurrentItem(i);
                break;
            }
        }
    }

    private void resetWheels() {
        dayWheel.setCurrentItem(0);
        hourWheel.setCurrentItem(0);
        minuteWheel.setCurrentItem(0);
        dayWheel.setVisibleItems(2);
        hourWheel.setVisibleItems(5);
        minuteWheel.setVisibleItems(5);

        // One shared listener serves all three wheels and dispatches by wheel identity.
        dayWheel.addScrollingListener(wheelScrollListener);
        hourWheel.addScrollingListener(wheelScrollListener);
        minuteWheel.addScrollingListener(wheelScrollListener);
    }

    public void initDialogStyle() {
        // Runs the day handler once so the hour and minute ranges and highlights match the day
        // that is now selected.
        handleDayChange(dayWheel);
    }

    public void onHourChanged() {
        handleHourChange(hourWheel);
    }

    public void onMinuteChanged() {
        handleMinuteChange(minuteWheel);
    }

    private void handleDayChange(com.kk.zhubojie.widget.wheel.WheelView wheel) {
        ((SpannableWheelAdapter) wheel.getViewAdapter()).setCurrentIndex(wheel.getCurrentItem());

        // Ranges are rebuilt only when the day position really changed; a scroll that ends on the
        // same day only refreshes the highlight.
        if (wheel.getCurrentItem() != lastDayIndex) {
            AlarmNumberAdapter adapter = (AlarmNumberAdapter) hourWheel.getViewAdapter();
            if (wheel.getCurrentItem() == 0) {
                adapter.setRange(initialHour, 23);
                if (lastHour != -1 && lastHour >= initialHour) {
                    // Here the index equals the value minus initialHour. Example: with initialHour
                    // 20 and lastHour 22, index 2 is selected; a lastHour below 20 falls back to
                    // the first hour.
                    hourWheel.setCurrentItem(lastHour - initialHour);
                } else {
                    hourWheel.setCurrentItem(0);
                }
                adapter.setCurrentIndex(hourWheel.getCurrentItem());
                lastHour = adapter.getItemValue(hourWheel.getCurrentItem());
                hourWheel.invalidateWheel(true);
                // handleHourChange runs before lastDayIndex is updated below, so it sees the day
                // change and recomputes the minute range.
                handleHourChange(hourWheel);
            } else if (wheel.getCurrentItem() == 1) {
                adapter.setRange(0, 23);
                if (lastHour != -1) {
                    // The range starts at 0 here, so the last hour value is also its index; for
                    // example, 22 selects index 22.
                    hourWheel.setCurrentItem(lastHour);
                } else {
                    hourWheel.setCurrentItem(0);
                }
                adapter.setCurrentIndex(hourWheel.getCurrentItem());
                lastHour = adapter.getItemValue(hourWheel.getCurrentItem());
                hourWheel.invalidateWheel(true);
                handleHourChange(hourWheel);
            }
        }

        wheel.invalidateWheel(false);
        lastDayIndex = wheel.getCurrentItem();
    }

    private void handleHourChange(com.kk.zhubojie.widget.wheel.WheelView wheel) {
        AlarmNumberAdapter adapter = (AlarmNumberAdapter) wheel.getViewAdapter();
        adapter.setCurrentIndex(wheel.getCurrentItem());

        // The minute range is revisited only when the hour position or the day position differs
        // from the recorded ones.
        if (wheel.getCurrentItem() != lastHourIndex || dayWheel.getCurrentItem() != lastDayIndex) {
            AlarmNumberAdapter minAdapter = (AlarmNumberAdapter) minuteWheel.getViewAdapter();
            // Only the first hour of day 0 limits the minutes. Example: with initialMinute 30 and
            // lastMinute 45, index 15 is selected; a lastMinute below 30 selects the first minute.
            if (dayWheel.getCurrentItem() == 0 && wheel.getCurrentItem() == 0) {
                minAdapter.setRange(initialMinute, 59);
                if (lastMinute != -1 && lastMinute >= initialMinute) {
                    minuteWheel.setCurrentItem(lastMinute - initialMinute);
                } else {
                    minuteWheel.setCurrentItem(0);
                }
                minAdapter.setCurrentIndex(minuteWheel.getCurrentItem());
                lastMinute = minAdapter.getItemValue(minuteWheel.getCurrentItem());
                minuteWheel.invalidateWheel(true);
            } else if (lastHourIndex == -1 || lastHourIndex == 0 && lastDayIndex == 0) {
                minAdapter.setRange(0, 59);
                if (lastMinute != -1) {
                    minuteWheel.setCurrentItem(lastMinute);
                } else {
                    minuteWheel.setCurrentItem(0);
                }
                minAdapter.setCurrentIndex(minuteWheel.getCurrentItem());
                lastMinute = minAdapter.getItemValue(minuteWheel.getCurrentItem());
                minuteWheel.invalidateWheel(true);
            }
        }
        wheel.invalidateWheel(false);

        // These are recorded after the minute work, so the checks above compare against the
        // previous hour position.
        lastHour = adapter.getItemValue(wheel.getCurrentItem());
        lastHourIndex = hourWheel.getCurrentItem();
    }

    private void handleMinuteChange(com.kk.zhubojie.widget.wheel.WheelView wheel) {
        AlarmNumberAdapter adapter = (AlarmNumberAdapter) wheel.getViewAdapter();
        adapter.setCurrentIndex(wheel.getCurrentItem());
        // The remembered value lets the minute survive later range changes.
        lastMinute = adapter.getItemValue(wheel.getCurrentItem());
        wheel.invalidateWheel(false);
    }

    public void setOkListener(View.OnClickListener listener) {
        okListener = listener;
    }

    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideKeyboard(v);
            if (okListener != null) {
                okListener.onClick(v);
            }
            dismissWithAnimation();
        }
    };
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideKeyboard(v);
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
            dismissWithAnimation();
        }
    };

    /**
     * Both parts are zero-padded: hour 7 and minute 5 give "07:05", and hour 14 and minute 30 give
     * "14:30".
     */
    public String getTime() {
        StringBuilder builder = new StringBuilder();
        AlarmNumberAdapter minAdapter = (AlarmNumberAdapter) minuteWheel.getViewAdapter();
        int hour = ((AlarmNumberAdapter) hourWheel.getViewAdapter()).getItemValue(hourWheel.getCurrentItem());
        int minute = minAdapter.getItemValue(minuteWheel.getCurrentItem());

        if (hour > 9) {
            builder.append(hour + ":");
        } else {
            builder.append("0" + hour + ":");
        }

        if (minute > 9) {
            builder.append(minute);
        } else {
            builder.append("0" + minute);
        }

        return builder.toString();
    }

    /**
     * Returns the day wheel's position, not a calendar day.
     */
    public int getDay() {
        return dayWheel.getCurrentItem();
    }

    @Override
    protected void onBeforeDismiss() {}

    @Override
    protected void onBeforeShow() {}

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setOkText(String text) {
        okButton.setText(text);
    }
    public void hideKeyboard(View v) {
       InputMethodManager input =
             ( InputMethodManager )this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
       input.hideSoftInputFromWindow(v.getWindowToken(),
             0 ) ;
    }

    @Override
    public void showWithAnimation() {
        super.showWithAnimation();
    }

    @Override
    public void dismissWithAnimation() {
        super.dismissWithAnimation();
    }
}
