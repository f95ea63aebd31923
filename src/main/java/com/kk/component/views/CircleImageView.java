/*
 * Draws the image clipped to a circle centered in the view, then strokes a border ring around it
 * when its width is positive.
 */
package com.kk.component.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.kk.zhubojie.R;

/**
 * A round picture: the image is center-cropped into the largest circle that fits, inside a ring
 * of border_width in border_color (attrs, or setBorderWidth/setBorderColor).
 */
public class CircleImageView extends ImageView {

	private final Path clipPath = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The smaller half-side, so the circle fits a view that is not square.
		float radius = Math.min(cx, cy);
		clipPath.reset();
		// Shrunk by the whole border width so the picture stops at the ring's inner edge; a 100×80
		// view with border 4 clips to radius 36.
		clipPath.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			borderPaint.setStrokeWidth(borderWidth);
			// A stroke is centered on its path, so half the width in puts the ring's outer edge on
			// the largest circle; radius 40, width 4 spans 36 to 40.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}

}
