/*
 * Shows the pictures passed in the launching intent as a full-screen gallery that can be swiped
 * and zoomed, with a page indicator and an optional save button. Display settings are held in
 * static fields set through configure, so they apply to every instance created later. The pager
 * adapter gives endless paging by mapping a very large virtual index onto the list with a modulo.
 * It builds or reuses one ViewSwitcher per picture and loads each image through ImageLoader. When
 * a load completes, the listener caches the bitmap under its 1-based page number and posts a
 * message to the handler, which enables the save button if the current page has a bitmap. Saving
 * writes that bitmap to external storage and registers it with the media store.
 */
package multi_image;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.widget.BaseUmengActivity;
import com.zaltatro.framework.component.imagebrowser.HackyViewPager;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.photoview.ZoomAttacher;
import com.zaltatro.framework.imagecrop.BitmapSaver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * 图片浏览
 */
public class ImagePagerWithWHActivity extends BaseUmengActivity {

	/**
	 * A value of -1 means no error image is configured, and onLoadingFailed then leaves the
	 * placeholder image unchanged.
	 */
	private static int defaultErrorImageRes = -1; // 加载失败时默认图片
	// 没有图片时默认显示图片
	private static int emptyImageRes = -1;

	/**
	 * When this is null, loadImage uses the plain ImageLoader call, with no options, progress bar
	 * or progress listener.
	 */
	private static DisplayImageOptions displayOptions;
	private ArrayList<PicInfo> imageUrls; // 图片Url列表
	/**
	 * This is a 1-based page number, the same key used by bitmapCache.
	 */
	private int currentPage; // 当前位置

	/**
	 * This is a 0-based index into imageUrls. onLoadingComplete compares it with the loaded
	 * position so the analytics event is sent only once.
	 */
	private int startIndex; // 打开图册的起始页,起始图片加载完成时发送友盟事件
	private HackyViewPager pager;
	private boolean umengEventSent = false;
	private String umengEventId; // 友盟事件ID

	private static boolean showIndicator = true;
	private static boolean showSaveButton = true;
	/**
	 * The map is shared by all instances and keyed by 0-based picture index. onDestroy clears it.
	 */
	private static HashMap<Integer, ProgressBar> progressBars = new HashMap<Integer, ProgressBar>();

	private ImageButton saveButton;

	protected int enterAnimRes;

	protected int exitAnimRes;

	// 当前状态是否显示ImagePager
	private static boolean isShowing = false;

	/**
	 * The map is keyed by 0-based picture index. When there are exactly two pictures, it is keyed
	 * by virtual pager position instead.
	 */
	private WeakHashMap<Integer, ViewSwitcher> switcherCache = new WeakHashMap<Integer, ViewSwitcher>();
	/**
	 * The map is keyed by 1-based page number, so it can be read directly with currentPage.
	 */
	private WeakHashMap<Integer, Bitmap> bitmapCache = new WeakHashMap<Integer, Bitmap>();

	private int imageCount;

	private TextView indicatorView;

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		isShowing = true;
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("umengEventId")) {
			umengEventId = intent.getStringExtra("umengEventId");
		}
		// The image_urls extra must be present and non-null, because its size is read right away.
		startIndex = intent.getIntExtra("image_index", 0);
		imageUrls = (ArrayList<PicInfo>) intent.getSerializableExtra("image_urls");
		imageCount = imageUrls.size();
		readAnimationStyles();
		pager = (HackyViewPager) findViewById(R.id.pager);
		ImagePagerAdapter adapter = new ImagePagerAdapter(imageUrls);
		pager.setAdapter(adapter);
		indicatorView = (TextView) findViewById(R.id.indicator);
		saveButton = (ImageButton) findViewById(R.id.photoLoad);
		// The indicator shows page 1 until a page selection updates it.
		String text = getString(R.string.viewpager_indicator, 1, imageCount);
		currentPage = 1;
		indicatorView.setText(text);

		if (!showIndicator) {
			indicatorView.setVisibility(View.GONE);
		} else {
			indicatorView.setVisibility(View.VISIBLE);
		}
		if (showSaveButton) {
			saveButton.setVisibility(View.VISIBLE);
			// The button stays disabled until the current page's bitmap is cached. onPageSelected
			// and updateSaveButton enable it.
			saveButton.setEnabled(false);
		} else {
			saveButton.setVisibility(View.GONE);
		}
		if (saveButton.getVisibility() == View.VISIBLE) {
			saveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only a picture that has finished loading can be saved. Its bitmap is looked
					// up by 1-based page number.
					Bitmap b = bitmapCache.get(currentPage);

					if (b != null) {
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							// Free space is checked against the bitmap's size before anything is
							// written.
							if (ToolUtils.getAvailableStorage() < ToolUtils.getBitmapSize(b)) {
								Toast.makeText(ImagePagerWithWHActivity.this, R.string.sdcard_error,
										Toast.LENGTH_SHORT).show();
							} else {
								String url = imageUrls.get(currentPage - 1).getUrl();
								// The file name is the last path segment of the URL with .png
								// appended. For example, a URL ending in /photos/abc.jpg is saved
								// as abc.jpg.png in the download folder.
								String fileName = url.substring(url.lastIndexOf("/") + 1);
								String filePath = Environment.getExternalStorageDirectory().toString()
										+ "/download/" + fileName + ".png";
								File f = new File(filePath);
								// An existing file is not overwritten, and the user still sees the
								// same saved message.
								if (!f.exists()) {
									AnalyticsHelper.logEvent(ImagePagerWithWHActivity.this, "all_save_picture");
									boolean saved = BitmapSaver.save(filePath, b);
									if (saved) {
										Toast.makeText(ImagePagerWithWHActivity.this, "已保存到/sd/download/",
												Toast.LENGTH_SHORT).show();
										try {
											// 将保存的图片登记到媒体库
											ContentValues values = new ContentValues();
											values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());
											values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
											// The _data column points the media store at the file
											// just written, so gallery apps can list it.
											values.put("_data", filePath);

											ContentResolver cr = getContentResolver();
											cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									} else {
										Toast.makeText(ImagePagerWithWHActivity.this, "保存失败", Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									Toast.makeText(ImagePagerWithWHActivity.this, "已保存到/sd/download/",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
			});
		}

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The virtual position is mapped onto a 1-based page. With 5 pictures, position
				// 10002 gives 10002 % 5 + 1 = 3.
				String text = getString(R.string.viewpager_indicator, position % imageCount + 1, imageCount);
				indicatorView.setText(text);
				currentPage = position % imageCount + 1;

				if (switcherCache.get(currentPage - 1) != null) {
					System.out.println("imgHashMap tag=" + switcherCache.get(currentPage - 1).getTag());
				}
				// This keeps the save button in step with whether the newly selected page's bitmap
				// is already cached.
				if (bitmapCache.get(currentPage) == null) {
					saveButton.setEnabled(false);
				} else {
					saveButton.setEnabled(true);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		if (savedInstanceState != null) {
			startIndex = savedInstanceState.getInt(STATE_POSITION);
		}
		// Starting far from 0 lets the user swipe in both directions. With 5 pictures and
		// startIndex 2, the pager opens at 10002, which maps back to picture 2.
		pager.setCurrentItem(imageCount * 2000 + startIndex);
		// The handler is bound to the creating thread's looper. onLoadingComplete posts a message
		// with arg1 = 1 to refresh the save button.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				updateSaveButton(msg);
			};
		};
	}

	@Override
	public void onDestroy() {
		isShowing = false;
		progressBars.clear();
		super.onDestroy();
	}

	/**
	 * @param defaultErrorImageRes
	 *            加载错误时候显示的图片
	 * @param emptyImageRes
	 *            空图片时候显示的图片
	 * @param displayOptions
	 *            ImageLoader的加载选项
	 * @param showIndicator
	 *            是否显示顶部指示器
	 * @param showSaveButton
	 *            是否显示保存按钮
	 */
	public static void configure(int defaultErrorImageRes, int emptyImageRes, DisplayImageOptions displayOptions,
								 boolean showIndicator, boolean showSaveButton) {
		// These settings are static and affect every instance created afterwards, so call this
		// before starting the activity.
		ImagePagerWithWHActivity.displayOptions = displayOptions;
		ImagePagerWithWHActivity.defaultErrorImageRes = defaultErrorImageRes;
		ImagePagerWithWHActivity.emptyImageRes = emptyImageRes;
		ImagePagerWithWHActivity.showIndicator = showIndicator;
		ImagePagerWithWHActivity.showSaveButton = showSaveButton;
	}

	// 根据当前页图片是否已加载更新保存按钮状态
	private void updateSaveButton(Message msg) {
		// Only arg1 == 1 is handled; any other message is ignored.
		switch (msg.arg1) {
		case 1:
			if (bitmapCache.get(currentPage) == null) {
				saveButton.setEnabled(false);
			} else {
				saveButton.setEnabled(true);
			}
			break;
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		public ArrayList<PicInfo> images;

		public ImagePagerAdapter(ArrayList<PicInfo> images) {
			this.images = images;
		}

		@Override
		public int getCount() {
			// With more than one picture, the count is effectively unbounded so the user can swipe
			// endlessly. A single picture gives an ordinary one-page pager.
			if (imageCount > 1) {
				return Integer.MAX_VALUE;
			}
			return imageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// With more than three pictures, the cached switcher for this picture is removed. With
			// exactly two, the view passed in is removed. Other counts leave their views in the
			// container.
			if (imageCount > 3) {
				int realPosition = position % imageCount;
				container.removeView(switcherCache.get(realPosition));
			} else if (imageCount == 2) {
				container.removeView((View) object);
			}
		}

		@Override
		public Parcelable saveState() {
			return super.saveState();
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int realPosition = position % imageCount;
			String url = images.get(realPosition).getUrl();
			ViewSwitcher imgHolder = null;
			// With exactly two pictures, switchers are cached per virtual position. This way
			// neighbouring positions that show the same picture, such as 4000 and 4002 (both
			// picture 0), get separate views.
			if (imageCount != 2) {
				imgHolder = switcherCache.get(realPosition);
			} else {
				imgHolder = switcherCache.get(position);
			}
			if (imgHolder == null) {
				imgHolder = createSwitcher();
				loadImage(url, (ImageView) imgHolder.findViewById(R.id.image_item), imgHolder, realPosition);
				if (imageCount != 2) {
					switcherCache.put(realPosition, imgHolder);
				} else {
					switcherCache.put(position, imgHolder);
				}
			} else if (imgHolder.getTag() != url) {
				loadImage(url, (ImageView) imgHolder.findViewById(R.id.image_item), imgHolder, realPosition);
			}
			// A reused switcher may still be in the container. Removing it first keeps addView
			// from failing on a view that already has this parent.
			container.removeView(imgHolder);
			container.addView(imgHolder);
			return imgHolder;
		}

		private ViewSwitcher createSwitcher() {
			View imgLoadView = LayoutInflater.from(ImagePagerWithWHActivity.this).inflate(
					R.layout.img_load_layout, null);
			return (ViewSwitcher) imgLoadView.findViewById(R.id.viewSwitcher);
		}

		private void loadImage(String url, ImageView imageView, ViewSwitcher switcher, int position) {
			// Without display options, no progress bar or close-on-tap listener is attached, and
			// loading uses ImageLoader's defaults.
			if (displayOptions != null) {
				if (switcher != null) {
					ProgressBar progressBar = (ProgressBar) switcher.findViewById(R.id.img_loading_progress);
					progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.load_progress));
					// The bar is registered under the 0-based picture index. A later load of the
					// same picture replaces the entry.
					progressBars.put(position, progressBar);
					switcher.findViewById(R.id.loading_layout).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ImagePagerWithWHActivity.this.finish();
						}
					});
					System.out.println("走到这里");
					ImageLoader.getInstance().displayImage(url, imageView, displayOptions,
							new SwitcherLoadListener(switcher, position), new ProgressListener(progressBar));
				}
			} else {
				ImageLoader.getInstance().displayImage(url, imageView, new SwitcherLoadListener(switcher, position));
			}
		}

		private class SwitcherLoadListener extends SimpleImageLoadingListener {

			private ViewSwitcher switcher;
			private int position;

			public SwitcherLoadListener(ViewSwitcher switcher, int position) {
				this.switcher = switcher;
				this.position = position;
			}

			/**
			 * While the image is loading, tapping it closes the gallery. onLoadingComplete removes
			 * this listener and hands taps to the zoom attacher.
			 */
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				((ImageView) view).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImagePagerWithWHActivity.this.finish();
					}
				});
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (switcher != null) {
					switcher.findViewById(R.id.img_loading_progress).setVisibility(View.INVISIBLE);
					if (defaultErrorImageRes != -1) {
						((ImageView) switcher.findViewById(R.id.defaule_img)).setImageResource(defaultErrorImageRes);
					}
					((TextView) switcher.findViewById(R.id.loading_text)).setText(R.string.load_fail);
				}
			}

			@Override
			public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
				// The analytics event is sent once, for the first completed load of the start
				// picture, and only when an event ID was passed in.
				if (position == startIndex && umengEventId != null && !umengEventSent) {
					AnalyticsHelper.logEvent(ImagePagerWithWHActivity.this, umengEventId);
					umengEventSent = true;
				}
				ImageView imv = (ImageView) view;
				switcher.setTag(imageUri);
				// The switcher moves to its next child. The tag set just above lets
				// instantiateItem skip reloading this switcher for the same URL.
				switcher.showNext();
				imv.setOnClickListener(null);
				ZoomAttacher pa = new ZoomAttacher(imv);
				if (loadedImage != null) {
					int bmp_w = loadedImage.getWidth();
					int bmp_h = loadedImage.getHeight();
					DisplayMetrics displayMetrics = new DisplayMetrics();
					displayMetrics = getResources().getDisplayMetrics();
					int device_w = displayMetrics.widthPixels;
					int device_h = displayMetrics.heightPixels;
					float scale = 0;
					// The maximum zoom is the factor that makes the fitted image fill the other
					// screen axis. For example, a 1000x500 image on a 1080x1920 screen gives a fit
					// scale of 1.08 and a height of 540, so scale = 1920 / 540 ≈ 3.56 and the
					// middle zoom is 1.78.
					if (bmp_w >= bmp_h) {
						float s1 = (float) device_w / bmp_w;
						float h1 = bmp_h * s1;
						scale = device_h / h1;
					} else {
						float s2 = (float) device_h / bmp_h;
						float w2 = bmp_w * s2;
						scale = device_w / w2;
					}
					Logger.debug("scale--->" + scale);

					// The maximum zoom is floored at 3. For example, a 500x1000 image on a
					// 1080x1920 screen gives 1080 / 960 = 1.125, which is raised to 3, with a
					// middle zoom of 1.5.
					if (scale < 3) {
						scale = 3;
					}
					pa.setMaxScale(scale);
					pa.setMidScale(scale / 2);
				}
				pa.setOnTapListener(new ZoomAttacher.OnTapListener() {

					@Override
					public void onTap(View arg0, float arg1, float arg2) {
						ImagePagerWithWHActivity.this.finish();
					}
				});

				// If this callback runs on the handler's thread, the message is handled after the
				// callback returns. The bitmap cached below is therefore already present when
				// updateSaveButton checks it.
				Message msg = Message.obtain();
				msg.arg1 = 1;
				handler.sendMessage(msg);
				if (imageUri != null) {
					// The bitmap is stored under the 1-based page of the first picture with this
					// URL. Duplicate URLs all map to that first occurrence.
					for (int i = 0; i < images.size(); i++) {
						if (images.get(i).getUrl().equals(imageUri)) {
							bitmapCache.put(i + 1, loadedImage);
							break;
						}
					}
				}

			}

		}

		private class ProgressListener implements ImageLoadingProgressListener {

			private ProgressBar progressBar;

			public ProgressListener(ProgressBar progressBar) {
				this.progressBar = progressBar;
			}

			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				if (progressBar != null) {
					// A new total resets the bar to 0. Progress is written only while current is
					// below total, so the final value is never set.
					if (progressBar.getMax() != total) {
						progressBar.setMax(total);
						progressBar.setProgress(0);
					}
					if (current < total) {
						progressBar.setProgress(current);
					}
				}
			}
		}
	}

	//
	// 从主题属性中获取动画的进入和退出样式
	//

	private void readAnimationStyles() {
		// The theme's window animation style is read first, then its close-enter and close-exit
		// animations from that style. A missing attribute gives 0.
		TypedArray attrs = getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowAnimationStyle });
		int animationStyle = attrs.getResourceId(0, 0);
		attrs.recycle();
		attrs = getTheme().obtainStyledAttributes(animationStyle,
				new int[] { android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation });
		this.enterAnimRes = attrs.getResourceId(0, 0);
		this.exitAnimRes = attrs.getResourceId(1, 0);
		attrs.recycle();
	}

	public void finish() {
		super.finish();
		// This applies the theme's close animations, read in readAnimationStyles, when the gallery
		// closes.
		overridePendingTransition(this.enterAnimRes, this.exitAnimRes);
	}

	private static final String STATE_POSITION = "STATE_POSITION";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}
}
