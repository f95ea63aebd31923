/*
 * Clips an ImageView's normal drawing to a rounded rectangle or oval and strokes that same outline
 * as a border. The constructor reads corner radius, border width, colour and the oval flag from
 * XML attributes, and setCornerRadius changes the radius later. onDraw rebuilds the outline on
 * each call from the current size, so no resize hook is needed.
 */
package com.zaltatro.framework.roundimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.kk.zhubojie.R;

/**
 * An ImageView drawn with rounded corners (riv_corner_radius, or setCornerRadius) or as an oval
 * (riv_oval), with an optional border of riv_border_width in riv_border_color. The image keeps
 * the view's scaleType; only its outline is cut.
 */
public class RoundedImageView extends ImageView {

	private final Path clipPath = new Path();
	private final RectF bounds = new RectF();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float cornerRadius;
	private float borderWidth;
	private boolean oval;

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		// getDimensionPixelSize turns the XML dimension into whole pixels, so the radius and
		// border width are pixel values.
		cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedImageView_riv_corner_radius, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.RoundedImageView_riv_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.RoundedImageView_riv_border_color, Color.BLACK));
		oval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setCornerRadius(float radius) {
		cornerRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The outline is inset by half the border width because a stroke is centered on its path;
		// e.g. a 4px border gives a path from 2 to width-2, so the stroke covers 0 to 4 and stays
		// inside the view.
		float inset = borderWidth / 2f;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		clipPath.reset();
		if (oval) {
			// The oval fills the bounds, so a view that is not square gets an ellipse.
			clipPath.addOval(bounds, Path.Direction.CW);
		} else {
			clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
		}
		// The clip applies only to the image; restoring before the border lets its outer half fall
		// outside the path.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			borderPaint.setStrokeWidth(borderWidth);
			canvas.drawPath(clipPath, borderPaint);
		}
	}

}
