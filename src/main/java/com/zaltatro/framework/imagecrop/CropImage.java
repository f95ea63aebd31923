package com.zaltatro.framework.imagecrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.kk.zhubojie.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The crop screen. It is started with the picture's Uri as data and the extras aspectX/aspectY
 * (the frame's shape) and outputX/outputY (the result's size in pixels). The user places the
 * frame and may turn the picture; Save returns the framed part scaled to outputX x outputY (the
 * frame's own size without them) as a Bitmap in the "data" extra of a result whose action is
 * "inline-data". Discard, back or a picture that can't be read return RESULT_CANCELED.
 */
public class CropImage extends Activity implements View.OnClickListener {

	/** Pictures are read at most this long on their longer side. */
	private static final int MAX_SIDE = 1280;

	private CropImageView imageView;
	private Bitmap bitmap;
	private int aspectX;
	private int aspectY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		Intent intent = getIntent();
		aspectX = intent.getIntExtra("aspectX", 0);
		aspectY = intent.getIntExtra("aspectY", 0);
		bitmap = intent.getData() == null ? null : loadBitmap(intent.getData());
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		imageView = (CropImageView) findViewById(R.id.image);
		imageView.setImage(bitmap, aspectX, aspectY);
		findViewById(R.id.discard).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.rotate_left).setOnClickListener(this);
		findViewById(R.id.rotate_right).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.rotate_left:
			rotate(-90);
			break;
		case R.id.rotate_right:
			rotate(90);
			break;
		case R.id.save:
			Intent result = new Intent("inline-data");
			result.putExtra("data", crop(imageView.getCropRect()));
			setResult(RESULT_OK, result);
			finish();
			break;
		}
	}

	private void rotate(int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		imageView.setImage(bitmap, aspectX, aspectY);
	}

	/**
	 * The part of the picture in the frame, drawn at the asked output size (RGB 565 keeps the
	 * result small enough to travel in an Intent).
	 */
	private Bitmap crop(Rect frame) {
		int width = getIntent().getIntExtra("outputX", 0);
		int height = getIntent().getIntExtra("outputY", 0);
		if (width <= 0 || height <= 0) {
			width = frame.width();
			height = frame.height();
		}
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		new Canvas(output).drawBitmap(bitmap, frame, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return output;
	}

	private Bitmap loadBitmap(Uri uri) {
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
