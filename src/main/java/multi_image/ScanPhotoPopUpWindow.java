/*
 * A PopupWindow that animates its content out before closing. dismiss() plays outdowntoup on the
 * content view, hides the empty view as the animation starts, and calls the platform dismiss only
 * when the animation ends; the constructors simply pass through to PopupWindow.
 */
package multi_image;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.kk.zhubojie.R;

public class ScanPhotoPopUpWindow extends PopupWindow {
	public ScanPhotoPopUpWindow() {
		super();
	}

	public ScanPhotoPopUpWindow(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScanPhotoPopUpWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScanPhotoPopUpWindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}

	@Override
	public void dismiss() {
		final Animation am = AnimationUtils.loadAnimation(getContentView()
				.getContext(), R.anim.outdowntoup);
		final View emptyView = getContentView().findViewById(R.id.photo_selector_popupwindow_emptyview);
		am.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(emptyView != null){
					emptyView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posting runs the real dismiss after the animation callback returns, so dismiss
				// listeners fire only after the animation has finished.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						ScanPhotoPopUpWindow.super.dismiss();
					}
				});
			}
		});
		// The window stays on screen until onAnimationEnd posts the real dismiss.
		getContentView().startAnimation(am);
		
	}

}
