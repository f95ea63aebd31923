/*
 * RelativeLayout that infers soft keyboard visibility from its own bottom coordinate on each
 * layout pass. It keeps the largest bottom seen as maxHeight; a bottom well below that counts as
 * keyboard shown, and a return to it as hidden, reported through OnKeyboardStateListener.
 */
package com.kk.zhubojie.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout的子类，提供键盘状态监听
 *
 */
public class KeyboardListenRelativeLayout extends RelativeLayout{
   
    private static final String TAG=KeyboardListenRelativeLayout.class.getSimpleName();

    public static interface OnKeyboardStateListener{
        /**
         * 键盘状态变化
         * @param state -1 初始化，-2 隐藏，-3 显示
         */
        public void onKeyboardStateChanged(int state);
    }

    private OnKeyboardStateListener listener;
	private boolean initialized = false;
	private boolean keyboardShown = false;
	private int maxHeight;

    private Context context;
   
   // 构造函数
   public KeyboardListenRelativeLayout(Context context) {
       super(context) ;
       this.context = context ;
   }
   
   // 构造函数
   public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
       super(context, attrs) ;
       this.context = context ;
   }
   
   // 构造函数
   public KeyboardListenRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle) ;
       this.context = context ;
   }

	public void setOnKeyboardStateListener(
			OnKeyboardStateListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(!initialized){
			initialized = true;
			// The first layout sets the baseline and reports -1.
			maxHeight = b;
			if(listener!=null){
				listener.onKeyboardStateChanged(-1);
			}
		}else{
			maxHeight = maxHeight < b ?  b : maxHeight;
            
            // Shrinks under 50 px become the new baseline and fire nothing, so bottoms of 1800
            // then 1770 leave maxHeight at 1770.
            if (maxHeight - b < 50) {
                maxHeight = b;
            }
		}
		// -3 is sent on every layout while the bottom stays below maxHeight, for example 1800 then
		// 1100; -2 is sent once when it climbs back to 1800.
		if(initialized && maxHeight > b){
			keyboardShown = true;
			if(listener!=null){
				listener.onKeyboardStateChanged(-3);
			}
		}
		if(initialized && keyboardShown && maxHeight==b){
			keyboardShown = false;
			if(listener!=null){
				listener.onKeyboardStateChanged(-2);
			}
		}
	}
	
	
}
