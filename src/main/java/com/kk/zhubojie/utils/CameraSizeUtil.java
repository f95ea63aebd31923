package com.kk.zhubojie.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Picks camera preview and picture sizes that fit the screen. Camera sizes are landscape
 * (width >= height), so ratios are long side over short side, and a size's width is compared
 * with the screen's long side.
 */
public class CameraSizeUtil {
	/** How far a size's ratio may be from the wanted one and still count as the same shape. */
	private static final float RATIO_TOLERANCE = 0.05f;
	private static CameraSizeUtil instance;

	public static synchronized CameraSizeUtil getInstance() {
		if (instance == null) {
			instance = new CameraSizeUtil();
		}
		return instance;
	}

	/** The screen's long side over its short side, e.g. 1.78 for 1920x1080. */
	public float getScreenRatio(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return Math.max(dm.widthPixels, dm.heightPixels) / (float) Math.min(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * The size of the screen's shape whose width is nearest to screenLength; when none has that
	 * shape, the size whose shape is nearest.
	 */
	public Camera.Size findPreviewSize(List<Camera.Size> sizes, float ratio, int screenLength) {
		Camera.Size best = findPictureSize(sizes, ratio, screenLength);
		if (best != null) {
			return best;
		}
		for (Camera.Size size : sizes) {
			if (best == null || Math.abs(ratioOf(size) - ratio) < Math.abs(ratioOf(best) - ratio)) {
				best = size;
			}
		}
		return best;
	}

	/**
	 * The size of the given shape whose width is nearest to length, or null when no size has that
	 * shape.
	 */
	public Camera.Size findPictureSize(List<Camera.Size> sizes, float ratio, int length) {
		Camera.Size best = null;
		for (Camera.Size size : sizes) {
			if (Math.abs(ratioOf(size) - ratio) > RATIO_TOLERANCE) {
				continue;
			}
			if (best == null || Math.abs(size.width - length) < Math.abs(best.width - length)) {
				best = size;
			}
		}
		return best;
	}

	private static float ratioOf(Camera.Size size) {
		return size.width / (float) size.height;
	}
}
