/*
 * Draws a navigation arrow bitmap on a transparent view and slides it sideways as progress
 * changes. The constructor centres the arrow on the anchor x and rests its bottom edge on the
 * anchor y; setProgress moves only x and redraws.
 */
package com.kk.component.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.kk.zhubojie.R;

public class ArrowView extends View {
	
	private Bitmap arrowBitmap;
	
	private int anchorX;
	private int arrowX;
	private int arrowY;
	
	private int travelDistance;
	
	
	public ArrowView(Context context, int anchorX, int anchorY,
			int travelDistance) {
		super(context);
		this.anchorX = anchorX;
		this.travelDistance = travelDistance;
		arrowBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.nav_arrow);
		// The left edge sits half the bitmap width left of the anchor, so the arrow is centred on
		// it.
		arrowX = anchorX - arrowBitmap.getWidth() / 2;
		arrowY = anchorY - arrowBitmap.getHeight();
		setBackgroundColor(this.getResources().getColor(R.color.transparent));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(this.getResources().getColor(R.color.cursor_main));
		canvas.drawBitmap(arrowBitmap, arrowX, arrowY, paint);
		super.onDraw(canvas);
	}

	public void setProgress(float offset) {
		// Example: anchorX 100, travelDistance 200, offset 0.5 and a 20px bitmap give 100 + 100 -
		// 10 = 190; y never changes.
		arrowX = (int) (anchorX + travelDistance * offset - arrowBitmap.getWidth() / 2);
		
		invalidate();
		
	}
	
	
}
