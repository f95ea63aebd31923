package com.zaltatro.framework.component.photoview;

import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pinch and double-tap zoom on an ImageView, with a listener for single taps: PhotoView's attacher
 * under the names the picture viewers use.
 */
public class ZoomAttacher extends PhotoViewAttacher {

	public interface OnTapListener {
		void onTap(View view, float x, float y);
	}

	public ZoomAttacher(ImageView imageView) {
		super(imageView);
	}

	public void setOnTapListener(final OnTapListener listener) {
		setOnViewTapListener(new OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				listener.onTap(view, x, y);
			}
		});
	}

}
