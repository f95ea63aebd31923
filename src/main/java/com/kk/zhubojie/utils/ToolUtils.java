/*
 * Static helpers for an Android app: device and network queries, cached screen size, bitmap
 * decoding, compressing, rotating and cropping, channel label lookups, and count and duration
 * formatting. Screen width and height are read once from display metrics and kept in static
 * fields, and the image pipelines depend on them. Camera bytes go through getDegreeFromBytes, then
 * rotateImage or mirrorRotate, then compressBitmap when the width differs from the screen, then
 * cropNavigationBar, and finally BitmapUtils for encoding. Files on disk go through
 * decodeFileScaled, then encodeToLimit's 200 KB cap, then EXIF rotation, and are then written out.
 * cacheLocation registers a callback that copies location fixes into the application singleton.
 */
package com.kk.zhubojie.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.baidu.location.BDLocation;
import com.kk.zhubojie.R;
import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.location.LocationCallback;
import com.zaltatro.framework.location.LocationData;
import com.zaltatro.framework.location.LocationHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class ToolUtils {
	/**
	 * Cached screen width in pixels. A value of 0 means it has not been read yet; once set, it is
	 * never refreshed.
	 */
	private static int screenWidth = 0;

	private static int screenHeight = 0;
	/**
	 * Written by the background thread started in imageGetter and returned by the next getDrawable
	 * call, so it is null until a first fetch has finished.
	 */
	private static Drawable cachedDrawable = null;

	/**
	 * Only installs a callback on LocationHelper; the shown code starts no location request.
	 * onLocationData stores the city under the "location-city" extra, and onBaiduLocation
	 * overwrites the application's address and coordinate fields on every fix.
	 */
	public static void cacheLocation(Context context) throws IOException {
		LocationHelper.getInstance(context).setCallback(new LocationCallback() {

			@Override
			public void onLocationData(LocationData location) {
				// 地址定位数据回调
				if (ZhuBoJieApplication.getInstance().hasExtra(
						"location-city")) {
					// Once a city is stored, this callback returns early, so the first non-empty
					// city is kept and later fixes do not replace it.
					return;
				}
				if (location != null) {
					if (!TextUtils.isEmpty(location.getCity())) {
						String city = location.getCity();
						ZhuBoJieApplication.getInstance()
								.putExtra("location-city",
										city);
						Logger.log("333",
								"application getAddress=" + city);
					}
				}
			}

			@Override
			public void onBaiduLocation(BDLocation location) {
				if (location != null) {
					String province = location.getProvince();
					String city = location.getCity();
					// A null district, street or street number becomes "", so the joined address
					// never contains the text "null". Province and city are stored exactly as
					// returned.
					String town = location.getDistrict() == null ? "" : location.getDistrict();
					String town1 = location.getStreet() == null ? "" : location.getStreet();
					String town2 = location.getStreetNumber() == null ? "" : location.getStreetNumber();
					// District, street and number are joined with no separator and stored as the
					// district.
					String address = town + town1 + town2;
					double latitude = location.getLatitude();
					double longitude = location.getLongitude();
					// The country is set to a fixed value whatever the fix says.
					ZhuBoJieApplication.getInstance().setCountry("中国");
					ZhuBoJieApplication.getInstance().setProvince(
							province);
					ZhuBoJieApplication.getInstance().setCity(city);
					ZhuBoJieApplication.getInstance().setDistrict(
							address);
					ZhuBoJieApplication.getInstance().setLatitude(latitude);
					ZhuBoJieApplication.getInstance().setLongitude(longitude);
				}
			}
		});
	}

	/**
	 * Returns the manifest versionName, or "" when the lookup throws.
	 */
	public static String getVersionName(Context context) {
		String str = "";
		try {
			str = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
			return str;
		} catch (Exception e) {
			e.printStackTrace();
			return str;
		}
	}

	/**
	 * Returns the manifest versionCode, or 0 when the package is not found.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Divides by density and rounds half up by adding 0.5 and truncating. For example, 75 px at
	 * density 1.5 gives 50.0 + 0.5, which truncates to 50.
	 */
	public static int pxToDp(Context context, float px) {
		float f = context.getResources().getDisplayMetrics().density;
		return (int) (0.5F + px / f);
	}

	public static int getScreenWidth(Context context) {
		// Lazy cache: the first call fixes the value for the life of the process.
		if (screenWidth == 0) {
			new DisplayMetrics();
			DisplayMetrics displayMetrics = context.getResources()
					.getDisplayMetrics();
			screenWidth = displayMetrics.widthPixels;
		}
		return screenWidth;
	}

	public static int getScreenHeight(Context context) {
		if (screenHeight == 0) {
			new DisplayMetrics();
			DisplayMetrics displayMetrics = context.getResources()
					.getDisplayMetrics();
			screenHeight = displayMetrics.heightPixels;
		}
		return screenHeight;
	}

	/**
	 * Returns the top edge of the window's visible frame, which is the area the status bar
	 * occupies above the window.
	 */
	public static int getStatusBarHeight(Activity activity) {
		Rect rect = new Rect();
		activity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}

	/**
	 * Returns false for a null context, a missing service or no active network; otherwise returns
	 * the active network's isAvailable flag.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		if ((context != null)) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService("connectivity");
			if (connectivityManager != null
					&& connectivityManager.getActiveNetworkInfo() != null) {
				result = connectivityManager.getActiveNetworkInfo()
						.isAvailable();
			}
		}
		return result;
	}

	public static void showToast(Context context, CharSequence tipsMessage) {
		Toast.makeText(context, tipsMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * 获取网络端InputStream
	 * 
	 * @param url 地址
	 */
	public static InputStream openUrlStream(String url)
			throws Exception {
		// Returns the body stream only for HTTP 200; any other status returns null, so callers
		// must check for it. The 1000 ms timeout covers connecting only, and the caller owns the
		// returned stream.
		URL targetUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) targetUrl.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(1000);
		InputStream inputStream = null;
		int code = conn.getResponseCode();
		if (code == 200) {
			inputStream = conn.getInputStream();
		}
		return inputStream;
	}

	/**
	 * Only null and "" count as empty; whitespace does not.
	 */
	public static boolean isEmpty(String str) {
		return (str == null) || (str.equals(""));
	}

	// 对文件名取HASH
	public static File getHashedFile(File dir, String name) {

		// Splits the name at length/2 and joins the decimal hashCode of each half. For example,
		// "abcd" yields the hash of "ab" followed by the hash of "cd". A negative hash puts a '-'
		// inside the file name, and a null name throws.
		int length = name.length();
		String fileName = name.substring(0, length / 2).hashCode() + ""
				+ name.substring(length / 2).hashCode();
		return new File(dir, fileName);
	}

	/**
	 * Inverse of pxToDp with the same rounding. For example, 45 dp at density 2 gives 90.5, which
	 * truncates to 90.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
	}

	/**
	 * Returns true when the active network is of mobile type or its subtype is GPRS, EDGE or CDMA,
	 * and false when there is no active network.
	 */
	public static boolean isMobileNetwork(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
		if ((activeNetInfo != null)
				&& ((activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
						|| (activeNetInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS)
						|| (activeNetInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) || (activeNetInfo
						.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA))) {
			return true;
		}
		return false;
	}

	/**
	 * 旋转Bitmap 获取EXIF角度后旋转
	 **/
	public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
		// Uses a filtered transform (true), unlike rotateImage. The input bitmap is left for the
		// caller to release.
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return rotatedBitmap;
	}

	/**
	 * Only the three pure-rotation EXIF tags map to degrees. Mirrored or missing tags, and read
	 * failures, all give 0.
	 */
	public static int getExifRotation(String imgPath) {
		try {
			ExifInterface exif = new ExifInterface(imgPath);
			// 获取图片的旋转角度，有些系统把拍照的图片旋转了，有的没有旋转
			int degree = 0;
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
			return degree;
		} catch (IOException e) {

			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 获取照片旋转角度
	 **/
	public static int getDegreeFromBytes(byte[] bytes, int cameraId) {
		int degree = 0;
		try {
			// The bytes go to a temp file because this ExifInterface is built from a file path.
			File file = File.createTempFile("zhubojie_exif", "");
			OutputStream os = new FileOutputStream(file);
			os.write(bytes);
			os.close();
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int orientation = 0;
			String orientationStr = exif
					.getAttribute(ExifInterface.TAG_ORIENTATION);
			String make = exif.getAttribute(ExifInterface.TAG_MAKE);
			// For this one maker the stored tag is ignored. Camera id 1 forces EXIF value 6
			// (rotate 90) and id 0 forces 8 (rotate 270), which the switch below turns into
			// degrees.
			if ((!TextUtils.isEmpty(make) && make.toLowerCase().equals(
					"meizu"))
					&& (cameraId == 1)) {
				orientation = 6;
			} else if ((!TextUtils.isEmpty(make) && make.toLowerCase().equals(
					"meizu"))
					&& (cameraId == 0)) {
				orientation = 8;
			} else {
				// 没有方向信息时按未旋转处理
				orientation = orientationStr == null ? ExifInterface.ORIENTATION_NORMAL
						: Integer.parseInt(orientationStr);
			}

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
			}
			file.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 采用scale模式DecodeBitMap 防止OOM 且不压缩
	 **/
	public static Bitmap decodeFileScaled(String path, int width, int height) {
		// Decodes in two passes: the first reads only the bounds, the second decodes using the
		// chosen inSampleSize.
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		// Get the dimensions of the bitmap
		BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		int outW = opts.outWidth;
		int outH = opts.outHeight;
		// The sample size is the longer side divided by its target, using integer division. For
		// example, 4000x3000 into width 1080 gives 3; the decoder uses powers of two, so 3 acts as
		// 2.
		if (outW > outH && outW > width) {
			opts.inSampleSize = opts.outWidth / width;
		} else if (outW <= outH && outH > height) {
			opts.inSampleSize = opts.outHeight / height;
		}
		// Keeps the sample size at least 1.
		opts.inSampleSize = opts.inSampleSize > 0 ? opts.inSampleSize : 1;
		// Decode the file now that we know the size
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);

		return bmp;
	}

	@SuppressLint("NewApi")
	public static Bitmap decodeFileCompressed(String path) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
		// Target box for the decode, in pixels.
		int w = 1080;
		int h = 1920;
		int inW = opts.outWidth;
		int inH = opts.outHeight;
		int be = 1; // be=1表示不缩放
		if (inH > h || inW > w) { // 如果高度高的话根据宽度固定大小缩放
			final int halfH = inH / 2;
			final int halfW = inW / 2;
			// Doubles be while both half-dimensions still exceed the box. For 4320x7680, the
			// halves are 2160x3840: be=1 passes both tests, so be becomes 2; then 1920 > 1920
			// fails and the loop stops with be=2. If only one side is too large, be stays 1.
			while ((halfH / be) > h && (halfW / be) > w) // 保证宽度和高度都小于预期
			{
				be *= 2;
			}
		}

		be = be > 0 ? be : 1;
		Logger.log("ToolUtils", "the compress be = " + be);
		opts.inSampleSize = be;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Encodes to JPEG at quality 100, re-encodes at quality 50 if the result is over 1024 KB
	 * (integer KB), and then decodes those bytes using decodeFileScaled's sample-size rule in
	 * RGB_565.
	 */
	public static Bitmap compressBitmap(Bitmap bitmap, int width, int height) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		if (baos.toByteArray().length / 1024 > 1024) { // 大于1M
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());

		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		// The bounds pass consumes the stream, so a fresh stream over the same bytes is made
		// before the real decode.
		BitmapFactory.decodeStream(isBm, null, opts);

		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;

		int outW = opts.outWidth;
		int outH = opts.outHeight;
		if (outW > outH && outW > width) {
			opts.inSampleSize = opts.outWidth / width;
		} else if (outW <= outH && outH > height) {
			opts.inSampleSize = opts.outHeight / height;
		}
		opts.inSampleSize = opts.inSampleSize > 0 ? opts.inSampleSize : 1;
		// RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;

		isBm = new ByteArrayInputStream(baos.toByteArray());
		bitmap = BitmapFactory.decodeStream(isBm, null, opts);
		return bitmap;
	}

	/**
	 * Image-loader options: RGB_565, memory cache only, no disk cache, and EXIF orientation
	 * applied.
	 */
	public static DisplayImageOptions createImageOptions() {
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).build();
		return imageOptions;
	}

	/**
	 * ImageGetter for Html.fromHtml. Each call starts a thread that fetches source into
	 * cachedDrawable.
	 */
	public static Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(final String source) {
			// 在后台线程加载网络图片，返回上一次加载好的图片
			new Thread() {
				@Override
				public void run() {
					try {
						cachedDrawable = Drawable.createFromStream(
								ToolUtils.openUrlStream(source), "src");
						// A drawable larger than 100 in either dimension is bounded to exactly
						// 100x100, which does not keep the aspect ratio; a smaller one keeps its
						// intrinsic size. Any Exception or Error from the fetch is discarded.
						if (cachedDrawable.getIntrinsicWidth() > 100
								|| cachedDrawable.getIntrinsicHeight() > 100) {
							cachedDrawable.setBounds(0, 0, 100, 100);
						} else {
							cachedDrawable.setBounds(0, 0,
									cachedDrawable.getIntrinsicWidth(),
									cachedDrawable.getIntrinsicHeight());
						}
					} catch (Exception e2) {
					} catch (Error e3) {
					}
				};
			}.start();
			return cachedDrawable;
		}
	};

	/**
	 * 返回圆形的Bitmap
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap, int radius, int border) {

		// The output square's side is the diameter plus a border on each side. For example, radius
		// 50 and border 4 give 108.
		int width = radius * 2 + border * 2;
		int height = width;

		// 创建包含边框的正方形Bitmap，在它上面创建Canvas
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// 按直径缩放原图
		Matrix matrix = new Matrix();
		// Scale is the diameter divided by the source width, rounded up at 5 decimals, so the
		// scaled width covers the circle. For example, a 200-wide source with radius 50 gives 0.5.
		// Height uses the same factor, so a wide source leaves the lower part of the circle
		// unfilled.
		float scale = (new BigDecimal(radius * 2)).divide(
				new BigDecimal(bitmap.getWidth()), 5, RoundingMode.UP)
				.floatValue(); // 根据至少可能要有一边刚好吻合的原则匹配

		matrix.postScale(scale, scale);
		Bitmap middleBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		// 在middleBitmap中圆角区域绘图
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Draws the circle as a mask; with SRC_IN the photo is kept only where the circle has
		// alpha. The same paint colour is then used for the border stroke.
		paint.setARGB(255, 0x1f, 0xb4, 0xb5);
		canvas.save();
		// Shifts the drawing origin by border, so the circle's centre lands at radius+border in
		// the output.
		canvas.translate(border, border);
		canvas.drawCircle(radius, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(middleBitmap, 0, 0, paint);
		paint.setStyle(Paint.Style.STROKE);
		// DST_OVER paints the ring behind existing pixels. A stroke of width border centred at
		// radius+border/2 spans radius to radius+border, which fills the margin around the photo.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		paint.setStrokeWidth(border);
		canvas.drawCircle(radius, radius, radius + border / 2, paint);
		canvas.restore();
		// Only the intermediate scaled bitmap is recycled; the input belongs to the caller.
		middleBitmap.recycle();

		return output;
	}

	public static Bitmap compressAndSave(Context context, String path,
			String outPath) {
		// Decodes with the cached screen size as the target, so getScreenWidth and getScreenHeight
		// fix those values on first use.
		Bitmap bitmap = decodeFileScaled(path, getScreenWidth(context),
				getScreenHeight(context));
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		// Round-trips through the 200 KB encoding, so the bitmap carries its lossy artifacts.
		bitmap = compressToLimit(bitmap, format);
		// EXIF is read from the source path and applied after decoding, because the decode does
		// not apply orientation.
		int rotation = getExifRotation(path);
		if (rotation != 0) {
			bitmap = rotateBitmap(rotation, bitmap);
		}
		FileOutputStream os;
		try {
			os = new FileOutputStream(outPath);
			// The saved file is encoded again under the same 200 KB limit.
			os.write(encodeToLimit(bitmap, format));
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 压缩图片*
	 */
	public static Bitmap compressToLimit(Bitmap image, Bitmap.CompressFormat format) {
		// Decodes with default options, so the result is full size at the default config.
		byte[] bytes = encodeToLimit(image, format);
		System.out.println("size3=" + bytes);
		ByteArrayInputStream isBm = new ByteArrayInputStream(bytes);
		return BitmapFactory.decodeStream(isBm, null, null);
	}

	/**
	 * Encodes at quality 100, then at 90, 80, and so on down to 0, stopping once the size is 200
	 * KB or less in integer KB, or after the quality-0 attempt. For example, 350 KB at 100, 260 KB
	 * at 90 and 190 KB at 80 returns the 80 bytes. PNG ignores quality, so a large PNG runs every
	 * retry.
	 */
	private static byte[] encodeToLimit(Bitmap image, Bitmap.CompressFormat format) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(format, 100, baos);
		int options = 90;
		while (baos.toByteArray().length / 1024 > 200 && options >= 0) { // 循环判断如果压缩后图片是否大于200kb,大于继续压缩
			Logger.log("png", "size=" + baos.toByteArray().length / 1024
					+ ",optios=" + options);
			baos.reset();// 重置baos即清空baos
			image.compress(format, options, baos);
			options -= 10;
		}
		return baos.toByteArray();
	}

	/**
	 * Maps a channel label to an icon; empty or unknown labels leave the ImageView unchanged. The
	 * labels match getChannelPackage and getChannelDownloadUrl.
	 */
	public static void setChannelIcon(ImageView bloggerIdIc, String channel) {
		if (!isEmpty(channel)) {
			if (channel.equals("YY")) {
				bloggerIdIc.setImageResource(R.drawable.yy);
			} else if (channel.equals("繁星")) {
				bloggerIdIc.setImageResource(R.drawable.fx);
			} else if (channel.equals("我秀")) {
				bloggerIdIc.setImageResource(R.drawable.wx);
			} else if (channel.equals("6间房")) {
				bloggerIdIc.setImageResource(R.drawable.liujianfang);
			} else if (channel.equals("齐齐互动")) {
				bloggerIdIc.setImageResource(R.drawable.qiqi);
			} else if (channel.equals("新浪秀场")) {
				bloggerIdIc.setImageResource(R.drawable.sinazhi);
			} else if (channel.equals("9158")) {
				bloggerIdIc.setImageResource(R.drawable.jiuyi);
			}
		}
	}

	/**
	 * Returns the package name for a label, or "" when the label is unknown. A null key throws.
	 */
	public static String getChannelPackage(String key) {
		String packageName = "";
		if (key.equals("YY")) {
			packageName = "com.duowan.mobile";
		} else if (key.equals("繁星")) {
			packageName = "com.zaltatro.fanxing";
		} else if (key.equals("我秀")) {
			packageName = "com.wole56.ishow";
		} else if (key.equals("6间房")) {
			packageName = "cn.v6.sixrooms";
		} else if (key.equals("齐齐互动")) {
			packageName = "com.guagua.qiqi";
		} else if (key.equals("新浪秀场")) {
			packageName = "com.tiange.vshow";
		} else if (key.equals("9158")) {
			packageName = "com.Tiange.ChatRoom";
		}
		return packageName;
	}

	/**
	 * Scans launcher activities for the channel's package. An unknown label maps to "", which
	 * matches no entry, so the result is false.
	 */
	public static boolean isAppInstalled(Context context, String channel) {
		boolean installed = false;
		String packageName = getChannelPackage(channel);
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);// 设置过滤器为LAUNCHER
		final List<ResolveInfo> list = packageManager.queryIntentActivities(
				mainIntent, 0);
		for (ResolveInfo res : list) {
			// 循环判断所有app中是否有该包名，
			String pn = res.activityInfo.packageName;
			String cn = res.activityInfo.name;
			if (pn.equals(packageName)) {
				installed = true;
				break;
			}
		}
		return installed;
	}

	/**
	 * The package must have a launcher activity, which isAppInstalled checks, because
	 * getLaunchIntentForPackage returns null otherwise.
	 */
	public static void launchApp(Context context, String channel) {
		String packageName = getChannelPackage(channel);
		final PackageManager packageManager = context.getPackageManager();
		Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);
		context.startActivity(mainIntent);
	}

	/**
	 * Returns a download address for a label, or "" when the label is unknown. A null key throws.
	 */
	public static String getChannelDownloadUrl(String key) {
		String downloadUrl = "";
		if (key.equals("YY")) {
			downloadUrl = "http://3g.yy.com/";
		} else if (key.equals("繁星")) {
			downloadUrl = "http://fanxing.zaltatro.com/ac/mobile";
		} else if (key.equals("我秀")) {
			downloadUrl = "http://www.woxiu.com/download.html";
		} else if (key.equals("6间房")) {
			downloadUrl = "http://v.6.cn/event/liveClient/?t=phone";
		} else if (key.equals("齐齐互动")) {
			downloadUrl = "http://d.img005.com/qiqi/QiQi-0.8.7.0-51.apk";
		} else if (key.equals("新浪秀场")) {
			downloadUrl = "http://sr.ok.sina.com.cn/app/Vshow_170_2.0.0.apk";
		} else if (key.equals("9158")) {
			downloadUrl = "http://mobile.9158.com/9158ChatRoom.apk";
		}
		return downloadUrl;
	}
	
	/**
	 * Below 10000 the value is printed as is. Otherwise it keeps the digits before the last four,
	 * a dot, one more digit and "W", truncating rather than rounding: 12345 gives "1.2W", 99999
	 * gives "9.9W" and 123456 gives "12.3W".
	 */
	public static String formatCount(int value){
		String result = "";
		if(value<10000){
			result = value+"";
		}else{
			String param = String.valueOf(value);
			result = param.substring(0, param.length()-4)+"."+param.substring(param.length()-4, param.length()-3)+"W";
		}
		return result;
	}
	
	/**
	 * Milliseconds are truncated to seconds and split into hours, minutes and seconds. Hours give
	 * "H:MM:SS", minutes give "MM'':SS''" and seconds alone give "SS''". For example, 125000 gives
	 * "02'':05''".
	 */
	public static String formatDuration(long time) {
		StringBuilder mFormatBuilder = new StringBuilder();
		Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		time = time / 1000L;
		long l1 = time % 60L;
		time /= 60L;
		long l2 = time % 60L;
		long l3 = time / 60L;
		// Exactly one minute and zero seconds is rewritten as 60 seconds, so 60000 ms prints
		// "60''" rather than "01'':00''".
		if ((l2 == 1L) && (l1 == 0L)) {
			l2 = 0L;
			l1 = 60L;
		}
		mFormatBuilder.setLength(0);
		if (l3 > 0L) {
			return mFormatter.format("%d:%02d:%02d", l3, l2, l1).toString();
		} else if (l2 > 0L) {
			return mFormatter.format("%02d'':%02d''", l2, l1).toString();
		} else {
			return mFormatter.format("%02d''", l1).toString();
		}
	}
	
	public static boolean hasCamera(Context context) {
		boolean hasCamera = false;
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			hasCamera = true;
		}
		return hasCamera;
	}
	
	/**
	 * Camera id 1 rotates by the EXIF degree, scales and crops, then rotates by orientation. Other
	 * ids rotate by the EXIF degree, then mirror and crop depending on orientation. In that second
	 * branch only 0, 90, 180 and 270 assign a result.
	 */
	public static byte[] processCapturedImage(Activity activity, byte[] photoData, int cameraId, int orientation) {
		int degree = getDegreeFromBytes(photoData, cameraId);
		System.out.println("systemDegree=" + degree + ",degree=" + orientation);
		Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);

		Bitmap bitmap = null;
		if (cameraId == 1) { // 后置摄像头
			if (degree != 0) { // 获取系统旋转角度后旋转
				Bitmap targetBmp = rotateImage(bmp, degree);
				// Scales only when the width differs from the screen width; compressBitmap may
				// also drop to JPEG quality 50 for inputs over 1 MB.
				if (targetBmp.getWidth() != getScreenWidth(activity)) {
					Bitmap scaleBmp = compressBitmap(targetBmp, getScreenWidth(activity), getScreenHeight(activity));
					bitmap = rotateImage(cropNavigationBar(activity, scaleBmp), orientation);
				} else {
					bitmap = rotateImage(cropNavigationBar(activity, targetBmp), orientation);
				}

			} else {
				if (bmp.getWidth() != getScreenWidth(activity)) {
					Bitmap scaleBmp = compressBitmap(bmp, getScreenWidth(activity), getScreenHeight(activity));
					bitmap = rotateImage(cropNavigationBar(activity, scaleBmp), orientation);
				} else {
					bitmap = rotateImage(cropNavigationBar(activity, bmp), orientation);
				}
			}
		} else {
			Bitmap targetBmp = null;
			if (degree != 0) {
				targetBmp = rotateImage(bmp, degree);
				// The original is recycled because only the rotated copy is used afterwards.
				bmp.recycle();
			} else {
				targetBmp = bmp;
			}

			if (orientation == 0) { // 翻转180度角的前置摄像头
				// A horizontal flip followed by a 180-degree rotation amounts to a vertical flip.
				targetBmp = mirrorRotate(targetBmp, 180);
				if (targetBmp.getWidth() != getScreenWidth(activity)) {
					Bitmap scaleBmp = compressBitmap(targetBmp, getScreenWidth(activity), getScreenHeight(activity));
					bitmap = cropNavigationBar(activity, scaleBmp);
				} else {
					bitmap = cropNavigationBar(activity, targetBmp);
				}
			} else if (orientation == 90) {
				if (targetBmp.getWidth() != getScreenWidth(activity)) {
					Bitmap scaleBmp = compressBitmap(targetBmp, getScreenWidth(activity), getScreenHeight(activity));
					bitmap = cropNavigationBar(activity, scaleBmp);
				} else {
					bitmap = cropNavigationBar(activity, targetBmp);
				}
				// For 90 and 270 the mirror-rotate runs after cropping, so the crop works on the
				// unrotated image.
				bitmap = mirrorRotate(bitmap, 270);
			} else if (orientation == 180) {
				// mirrorRotate with 0 degrees is a plain horizontal flip.
				targetBmp = mirrorRotate(targetBmp, 0);
				if (targetBmp.getWidth() != getScreenWidth(activity)) {
					Bitmap scaleBmp = compressBitmap(targetBmp, getScreenWidth(activity), getScreenHeight(activity));
					bitmap = cropNavigationBar(activity, scaleBmp);
				} else {
					bitmap = cropNavigationBar(activity, targetBmp);
				}
			} else if (orientation == 270) {
				if (targetBmp.getWidth() != getScreenWidth(activity)) {
					Bitmap scaleBmp = compressBitmap(targetBmp, getScreenWidth(activity), getScreenHeight(activity));
					bitmap = cropNavigationBar(activity, scaleBmp);
				} else {
					bitmap = cropNavigationBar(activity, targetBmp);
				}
				bitmap = mirrorRotate(bitmap, 90);
			}
		}

		return BitmapUtils.compressToBytes(bitmap, Bitmap.CompressFormat.JPEG);
	}

	/**
	 * Same as rotateBitmap but without filtering. At 90 or 270 degrees the width and height swap.
	 */
	public static Bitmap rotateImage(Bitmap b, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
	}

	public static Bitmap mirrorRotate(Bitmap b, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postScale(-1, 1);
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
	}

	/**
	 * Applies only when the bitmap is at least screen height. It cuts a 45 dp top band and a 100
	 * dp bottom band, scaled by the ratio of bitmap height to screen height. For example, at
	 * density 2 with both heights 1920, it cuts 90 and 200 pixels, leaving 1630. On success the
	 * input is recycled; if allocation fails, the input is returned.
	 */
	public static Bitmap cropNavigationBar(Activity activity, Bitmap bmp) {
		if (bmp.getHeight() >= getScreenHeight(activity)) {
			// For this one model prefix, the source rectangle also drops 120 px on the left and 10
			// px on the right, the target is 130 px narrower, and the height gets 100 px added.
			if (Build.MODEL.startsWith("Coolpad 8720L")) {
				// Multiplying before dividing keeps the precision of the integer result.
				int cropTopY = dpToPx(activity, 45) * bmp.getHeight() / getScreenHeight(activity);
				int cropBootomY = dpToPx(activity, 100) * bmp.getHeight() / getScreenHeight(activity);
				int bottomRectY = bmp.getHeight() - cropBootomY;
				int newBmpHeight = bmp.getHeight() - cropTopY - cropBootomY + 100;
				Bitmap newBmp = createSafeBitmap(bmp.getWidth() - 130, newBmpHeight, Bitmap.Config.RGB_565);
				// ALPHA_8 is createSafeBitmap's failure marker.
				if (newBmp.getConfig() == Bitmap.Config.ALPHA_8) {
					newBmp.recycle();
					return bmp;
				}
				Canvas canvas = new Canvas(newBmp);
				Rect srcRect = new Rect(120, cropTopY, bmp.getWidth() - 10, bottomRectY);
				Rect destRect = new Rect(0, 0, bmp.getWidth(), newBmpHeight);
				canvas.drawBitmap(bmp, srcRect, destRect, null);
				bmp.recycle();
				bmp = newBmp;
			} else {
				int cropTopY = dpToPx(activity, 45) * bmp.getHeight() / getScreenHeight(activity);
				int cropBootomY = dpToPx(activity, 100) * bmp.getHeight() / getScreenHeight(activity);
				int bottomRectY = bmp.getHeight() - cropBootomY;
				int newBmpHeight = bmp.getHeight() - cropTopY - cropBootomY;
				Bitmap newBmp = createSafeBitmap(bmp.getWidth(), newBmpHeight, Bitmap.Config.RGB_565);
				if (newBmp.getConfig() == Bitmap.Config.ALPHA_8) {
					newBmp.recycle();
					return bmp;
				}
				Canvas canvas = new Canvas(newBmp);
				Rect srcRect = new Rect(0, cropTopY, bmp.getWidth(), bottomRectY);
				Rect destRect = new Rect(0, 0, bmp.getWidth(), newBmpHeight);
				canvas.drawBitmap(bmp, srcRect, destRect, null);
				bmp.recycle();
				bmp = newBmp;
			}
		}
		return bmp;
	}

	/**
	 * On OutOfMemoryError it calls System.gc and retries once; other exceptions are swallowed. On
	 * failure it returns a 1x1 ALPHA_8 bitmap, so callers detect failure by checking the config.
	 */
	public static Bitmap createSafeBitmap(int w, int h, Bitmap.Config config) {
		Bitmap bmp = null;
		try {
			bmp = Bitmap.createBitmap(w, h, config);
		} catch (OutOfMemoryError e) {
			System.gc();
			try {
				bmp = Bitmap.createBitmap(w, h, config);
			} catch (OutOfMemoryError e2) {
			}
		} catch (Exception e) {
		}

		if (bmp == null) {
			bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
		}
		return bmp;
	}

	/**
	 * Free bytes on external storage, computed as block size times available blocks in long
	 * arithmetic; any exception returns -1.
	 */
	public static long getAvailableStorage() {
		try {
			File storageDir = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(storageDir.getPath());
			long l1 = statFs.getBlockSize();
			long l2 = statFs.getAvailableBlocks();
			return l1 * l2;
		} catch (Exception e) {
			return -1L;
		}
	}

	/**
	 * API 19 and later report the allocation size, which can exceed the pixel bytes for a reused
	 * bitmap. API 12 and later use getByteCount, and older versions use row bytes times height.
	 */
	@SuppressLint("NewApi")
	public static int getBitmapSize(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= 19) {
			return bitmap.getAllocationByteCount();
		}

		if (Build.VERSION.SDK_INT >= 12) {
			return bitmap.getByteCount();
		} else {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}

	public static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
		Cursor cursor = null;
		try {
			// LIMIT 0 fetches no rows, but the cursor still reports the table's columns.
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(columnName);
				if (columnIndex == -1)
					return false;

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed query, for example on a missing table, gives false. The finally block
			// closes the cursor on every return path.
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return false;
	}
}
