/*
 * An EditText that shows a clear icon as its right compound drawable while it has focus and holds
 * text, and empties the text when that icon's area is tapped. initView takes the icon from the
 * existing right drawable or a default resource, sizes it to 23 dp square, hides it, and registers
 * the view as its own focus and text listener. Those two callbacks then show or hide the icon.
 */
package com.kk.component.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.kk.zhubojie.R;
import com.kk.zhubojie.utils.ToolUtils;

public class ClearEditText extends EditText
		implements View.OnFocusChangeListener, TextWatcher {

	// 删除按钮的引用
	private Drawable cusDrawable;

	private Context context;

	public ClearEditText(Context context) {
		this(context, null);
		this.context = context;
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
		this.context = context;
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set before initView, which passes context to dpToPx.
		this.context = context;
		initView();
	}

	private void initView() {
		cusDrawable = getCompoundDrawables()[2];
		if (cusDrawable == null) {
			cusDrawable = getResources().getDrawable(R.drawable.delete);
		}
		int width = ToolUtils.dpToPx(context, 23f);
		int height = ToolUtils.dpToPx(context, 23f);
		cusDrawable.setBounds(0, 0, width, height); 
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap check only applies while the icon is shown, since hiding it removes the right
        // drawable.
        if (getCompoundDrawables()[2] != null) {

            // A tap counts when the finger lifts inside the 23 dp strip just left of the right
            // padding: width 300, padding 10 and 23 dp = 46 px give 244 < x < 290. The event still
            // goes to super.
            boolean touchable = event.getAction() == MotionEvent.ACTION_UP
                    && (event.getX() > (getWidth() - getPaddingRight() - ToolUtils.dpToPx(context,23f))) && (event.getX() < ((getWidth() - getPaddingRight())));

            if (touchable) {
                this.setText("");
            }
        }

		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View arg0, boolean focused) {
		if (focused) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
	}


	protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? cusDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
        if (hasFocus()) {
            // Text changes without focus leave the icon alone, so text set while unfocused does
            // not show it.
            setClearIconVisible(s.length() > 0);
        }
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}
}
