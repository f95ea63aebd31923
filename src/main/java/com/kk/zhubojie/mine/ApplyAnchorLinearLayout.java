/*
 * A vertical LinearLayout that inflates one child per item of an ApplyAnchorAdapter and forwards
 * each child's click, together with its index and view id, to an optional OnAnchorClickListener.
 */
package com.kk.zhubojie.mine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ApplyAnchorLinearLayout extends LinearLayout {
	/**
	 * Each child gets its own instance holding its index. A click is dropped while no listener is
	 * set.
	 */
	class ItemClickListener implements OnClickListener {
		private int position;

		public ItemClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			if (listener != null) {
				listener.onItemClick(ApplyAnchorLinearLayout.this, view,
						position, view.getId());
			}
		}

	}

	public interface OnAnchorClickListener {
		void onItemClick(View parent, View view, int position, long id);
	}

	private OnAnchorClickListener listener;

	public void setOnAnchorClickListener(OnAnchorClickListener listener) {
		this.listener = listener;
	}

	public ApplyAnchorLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		// The values -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		this.setLayoutParams(new LayoutParams(-1, -2));
	}

	public ApplyAnchorLinearLayout(Context context) {
		this(context, null);
	}

	public void setAdapter(ApplyAnchorAdapter adapter) {
		// Children are rebuilt on every call and never reused, because getView always receives a
		// null convertView.
		this.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, this);
			view.setOnClickListener(new ItemClickListener(i));
			this.addView(view, i);
		}
	}
}
