/*
 * Displays a bitmap fitted to the view and lets the user drag or resize a fixed-shape crop frame
 * over it, then maps the frame back to bitmap pixels. setImage stores the bitmap and shape, and
 * layoutImage, run again from onSizeChanged once the view has a size, computes two shared
 * rectangles in view coordinates: imageRect for the picture and cropRect for the frame.
 * onTouchEvent decides on ACTION_DOWN whether the gesture moves or resizes, and later moves update
 * cropRect through clamping or resizeTo. onDraw and getCropRect only read those two rectangles.
 */
package com.zaltatro.framework.imagecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted to the view with a crop frame over it. Dragging inside the frame moves
 * it; dragging a corner resizes it, keeping the aspectX:aspectY shape. The frame never leaves the
 * picture.
 */
public class CropImageView extends View {

	/**
	 * Drag modes kept in touchMode; 0 means the current gesture changes nothing.
	 */
	private static final int MOVE = 1;
	private static final int RESIZE = 2;

	private Bitmap bitmap;
	private int aspectX;
	private int aspectY;
	private final RectF imageRect = new RectF();
	private final RectF cropRect = new RectF();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint shadePaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float handleSize;
	/**
	 * Set on ACTION_DOWN and cleared by every other action except ACTION_MOVE, so it lasts for one
	 * gesture only.
	 */
	private int touchMode;
	/** The corner that stays put while resizing. */
	private float anchorX, anchorY;
	/**
	 * Previous touch point, recorded after every event, so the first ACTION_MOVE measures its
	 * delta from the ACTION_DOWN point.
	 */
	private float lastX, lastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 24dp in pixels, e.g. 48px at density 2; used as the corner grab distance, as twice the
		// smallest frame width and for the handle radius.
		handleSize = 24 * getResources().getDisplayMetrics().density;
		shadePaint.setColor(0x99000000);
		framePaint.setColor(0xFFFFFFFF);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Shows the picture with the largest frame of the given shape that fits in 4/5 of it, centered.
	 */
	public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
		this.bitmap = bitmap;
		this.aspectX = aspectX > 0 && aspectY > 0 ? aspectX : bitmap.getWidth();
		this.aspectY = aspectX > 0 && aspectY > 0 ? aspectY : bitmap.getHeight();
		// Does nothing until the view has a size; onSizeChanged lays it out later.
		layoutImage();
		invalidate();
	}

	/**
	 * The frame, in the picture's pixels.
	 */
	public Rect getCropRect() {
		// A single ratio serves both axes because imageRect keeps the bitmap's proportions; e.g. a
		// 1000px-wide bitmap shown 500px wide gives 2, so a frame edge 50px inside imageRect maps
		// to pixel 100.
		float ratio = bitmap.getWidth() / imageRect.width();
		Rect r = new Rect(Math.round((cropRect.left - imageRect.left) * ratio), Math.round((cropRect.top - imageRect.top) * ratio),
				Math.round((cropRect.right - imageRect.left) * ratio), Math.round((cropRect.bottom - imageRect.top) * ratio));
		// Clips rounding overshoot so the rectangle never reaches past the bitmap's edges.
		r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return r;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutImage();
	}

	private void layoutImage() {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// Fit-center scale; e.g. a 1080x1920 view and a 2000x1000 bitmap give min(0.54, 1.92) =
		// 0.54, so 1080x540 centered with top at 690.
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		// Widest frame of the chosen shape that fits, reduced to 4/5; with 1:1 and a 1080x540
		// image, min(1080, 540) * 0.8 = 432 square.
		float cropW = Math.min(w, h * aspectX / aspectY) * 4 / 5;
		float cropH = cropW * aspectY / aspectX;
		cropRect.set(imageRect.centerX() - cropW / 2, imageRect.centerY() - cropH / 2,
				imageRect.centerX() + cropW / 2, imageRect.centerY() + cropH / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
		// Four bands that do not overlap: full-width above and below the frame, then left and
		// right only between its top and bottom, so no area is darkened twice.
		canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
		canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
		canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
		canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
		canvas.drawRect(cropRect, framePaint);
		float r = handleSize / 4;
		canvas.drawCircle(cropRect.left, cropRect.top, r, framePaint);
		canvas.drawCircle(cropRect.right, cropRect.top, r, framePaint);
		canvas.drawCircle(cropRect.left, cropRect.bottom, r, framePaint);
		canvas.drawCircle(cropRect.right, cropRect.bottom, r, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A corner counts as grabbed when the touch is within handleSize of it on both axes,
			// even just outside the frame, and this test runs before the contains check.
			boolean nearLeft = Math.abs(x - cropRect.left) < handleSize;
			boolean nearRight = Math.abs(x - cropRect.right) < handleSize;
			boolean nearTop = Math.abs(y - cropRect.top) < handleSize;
			boolean nearBottom = Math.abs(y - cropRect.bottom) < handleSize;
			if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
				touchMode = RESIZE;
				// The anchor is the corner opposite the grabbed one.
				anchorX = nearLeft ? cropRect.right : cropRect.left;
				anchorY = nearTop ? cropRect.bottom : cropRect.top;
			} else if (cropRect.contains(x, y)) {
				touchMode = MOVE;
			} else {
				touchMode = 0;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == MOVE) {
				// The delta is clamped between the distance to the image's left edge (zero or
				// less) and the distance to its right edge; e.g. with 10px spare on the left, a
				// -30 finger move gives -10.
				float dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, x - lastX));
				float dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, y - lastY));
				cropRect.offset(dx, dy);
			} else if (touchMode == RESIZE) {
				resizeTo(x, y);
			}
			invalidate();
			break;
		default:
			// ACTION_UP, ACTION_CANCEL and any other action end the drag.
			touchMode = 0;
			break;
		}
		lastX = x;
		lastY = y;
		// The event is consumed even when nothing was grabbed, so the view keeps getting the rest
		// of the gesture.
		return true;
	}

	/**
	 * Puts the moving corner as near (x, y) as the shape, the picture's edges and the least size
	 * allow.
	 */
	private void resizeTo(float x, float y) {
		// Direction comes from which side of the anchor the finger is on, so dragging past the
		// anchor flips the frame to that side.
		float dirX = x < anchorX ? -1 : 1;
		float dirY = y < anchorY ? -1 : 1;
		// Space from the anchor to the image edge in the drag direction, on each axis.
		float maxW = dirX < 0 ? anchorX - imageRect.left : imageRect.right - anchorX;
		float maxH = dirY < 0 ? anchorY - imageRect.top : imageRect.bottom - anchorY;
		// Width follows whichever axis the finger is farther along, with the vertical distance
		// converted through the shape.
		float w = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * aspectX / aspectY);
		w = Math.min(w, Math.min(maxW, maxH * aspectX / aspectY));
		// Raises the width to 2 * handleSize, but never beyond the available space; e.g.
		// handleSize 48 with 300px of space turns 20 into 96.
		w = Math.max(w, Math.min(handleSize * 2, Math.min(maxW, maxH * aspectX / aspectY)));
		float h = w * aspectY / aspectX;
		// min and max keep left below right and top below bottom in either direction.
		cropRect.set(Math.min(anchorX, anchorX + dirX * w), Math.min(anchorY, anchorY + dirY * h),
				Math.max(anchorX, anchorX + dirX * w), Math.max(anchorY, anchorY + dirY * h));
	}

}
