/*
 * Loads local images as down-sampled Bitmaps through one shared instance and serves repeat
 * requests from a memory cache. loadBitmap returns a cached Bitmap at once, or null. On a miss it
 * queues a decode on a single worker thread, where decodeSampled reads the image bounds, picks a
 * sample size through calculateSampleSize and decodes, halving the target after an
 * OutOfMemoryError. The result goes to the listener through a Handler bound to the calling thread,
 * and is then stored in the LruCache keyed by path; both the cache budget and each entry's size
 * are counted in KB.
 */
package multi_image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @description 本地图片加载类：单例；用定长为1的线程池异步解码图片；
 *              用LruCache缓存，键为图片路径，值为Bitmap，最大为进程最大内存的1/4（以KB计）
 */
public class BitmapLoader {
	/**
	 * Singleton: private constructor + static instance
	 */
	private static BitmapLoader instance = new BitmapLoader();
	// 定长为1的线程池
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	// 路径 -> Bitmap 缓存
	private LruCache<String, Bitmap> cache;

	public static BitmapLoader getInstance() {
		return instance;
	}

	private BitmapLoader() {
		super();
		// The budget is a quarter of the heap limit in KB: a 256 MB limit gives 262144 KB, so the
		// cache holds up to 65536 KB.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		cache = new LruCache<String, Bitmap>(maxMemory / 4) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				return bitmapKb(key, value);
			}

			/**
			 * 计算Bitmap在内存中的大小（KB）：每行字节数*高/1024
			 * 
			 * @param key
			 *            图片路径
			 * @param value
			 *            需要计算的图片实例对象
			 */
			protected int bitmapKb(String key, Bitmap value) {
				// Size is in KB to match the KB budget: 4000 row bytes times 1000 rows is
				// 4,000,000 bytes, counted as 3906.
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
	}

	/**
	 * 作用：直接从缓存获得path所指定的Bitmap；
	 * 如果缓存中没有，则在线程池中解码图片，通过回调返回结果并加入缓存
	 * 
	 * @param path
	 *            : 本地图片在SDCard中地址
	 * @param p
	 *            : 目标显示尺寸（宽、高）
	 * @param bl
	 *            : 异步加载完成的回调
	 */
	public Bitmap loadBitmap(final String path, final Point p, final BitmapLoadListener bl) {
		Bitmap bitmap = getCachedBitmap(path);

		// A Handler built this way binds to the Looper of the calling thread, so loadBitmap must
		// run on a Looper thread, normally the UI thread, and the listener then runs there too.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				bl.onBitmapLoaded((Bitmap) msg.obj, path);// msg.obj 是线程解码后传递过来的Bitmap
			}

		};

		if (bitmap == null) {
			// 执行到这里说明cache中没有path地址对应的Bitmap
			executor.execute(new Runnable() {

				@Override
				public void run() {
					// A null Point becomes 0x0, which leaves the sample size at 1. The Point's
					// fields are read when the task runs, not when it is queued.
					Bitmap b = decodeSampled(path, p == null ? 0 : p.x, p != null ? p.y : 0);
					Message message = handler.obtainMessage();
					message.obj = b;
					// The listener is notified before the result is cached, and it receives null
					// when decoding failed.
					handler.sendMessage(message);// 直接转递Bitmap

					cacheBitmap(path, b);
				}

			});
		}

		return bitmap;
	}

	private void cacheBitmap(String path, Bitmap bitmap) {// 缓存中没有时加入 cache.put(key, value)
		// The first Bitmap stored for a path is kept. Null results are never cached, so a path
		// that failed is decoded again on its next request.
		if (getCachedBitmap(path) == null && bitmap != null) {
			cache.put(path, bitmap);
		}
	}

	private Bitmap getCachedBitmap(String path) {// 根据键获得值即LruCache cache.get(key)
		return cache.get(path);
	}

	/**
	 * 作用：按采样率解码图片
	 * 
	 * @param reqWidth
	 *            宽
	 * @param reqHight
	 *            高
	 * 
	 */
	private Bitmap decodeSampled(String path, int reqWidth, int reqHight) {// path=图片所在磁盘地址
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);// inJustDecodeBounds为true时只读取尺寸，不加载图片到内存
		opts.inSampleSize = calculateSampleSize(opts, reqWidth, reqHight);// 根据尺寸设置采样比例
		opts.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, opts);// 按采样比例加载后的图片
		} catch (OutOfMemoryError e) {
			System.gc();
			// Halving repeats until the width halves to 0: from 400 it tries 200, 100 and so on
			// down to 1, then returns null. A starting width of 0 or 1 gives up on the first
			// failure.
			if (reqWidth / 2 == 0) {
				return null;// 尺寸无法再减半时放弃加载
			}
			return decodeSampled(path, reqWidth / 2, reqHight / 2);// 递归调用，按减半的尺寸加载Bitmap图
		}
	}

	/**
	 * 作用：计算采样率。原始宽或高大于需求宽时，
	 * 取原始宽、高与需求宽之比（四舍五入）中较大的一个作为采样率；否则为1
	 */
	private int calculateSampleSize(Options opts, int nw, int nh) {
		int sampleSize = 1;
		if (nw != 0 && nw != 0) {
			int rw = opts.outWidth;// decodeFile(path, opts)后为原始图片的宽
			int rh = opts.outHeight;// decodeFile(path, opts)后为原始图片的高
			if (rw > nw || rh > nw) {
				// Example: a 4000-pixel-wide source with a target of 400 gives round(10.0) = 10,
				// and the larger of the two rounded ratios is kept.
				sampleSize = Math.round((float) rw / nw);
				int h = Math.round((float) rh / nw);
				if (sampleSize <= h) {
					sampleSize = h;
				}
			}
		}
		return sampleSize;
	}

	
	/**
	 * Receives the decoded Bitmap, which may be null, together with the path it was requested for.
	 */
	public interface BitmapLoadListener {
		void onBitmapLoaded(Bitmap bitmap, String path);
	}
}
