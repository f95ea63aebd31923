/*
 * Shows a banner carousel: a full-width pager half as tall as it is wide, a row of indicator dots,
 * and an auto-advance every five seconds. Construction starts a background task that first parses
 * the banner JSON cached through a content provider and shows it, then fetches the list for
 * bannerType from the network, shows that, and writes the raw reply back to the cache. The pager
 * adapter is set to infinite, so page indexes keep growing, and each lookup into banners and dots
 * takes the index modulo the banner count. Any touch except finger-up stops the auto-advance,
 * which restarts on finger-up or when the pager settles; a tap opens a web page, a user's home
 * page or a dynamic detail page, chosen by the banner's urlType.
 */
package com.kk.zhubojie.hot;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.db.AnchorProvider;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.detail.DynamicDetailActivity;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.model.BannerItem;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.base.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageCycleView extends LinearLayout {
	private View bannerView;
	private ImageCycleViewPager bannerPager;
	private ViewGroup indicatorGroup;
	private ImagePagerAdapter pagerAdapter;
	private List<BannerItem> banners;
	private Handler handler = new Handler();
	private ImageView tempDot = null; // banner根部指示点的数据结构
	private ImageView[] dots = null; // 管理banner指示点
	private int currentPosition = 0; // 记录当前正在展示的图片的position
	private Context context;
	private float density; // 屏幕密度
	/**
	 * Also decides between update and insert in saveBannerCache.
	 */
	private int cachedCount = 0; // 获取该rs对应的记录数
	private int bannerType = 0;
	private Runnable autoScrollTask = new Runnable() {
		public void run() {
			// Does nothing with one banner or none, so a single banner never moves.
			if (banners != null && banners.size() > 1) {
				// The next banner; when the pager settles, startAutoScroll plans the one after.
				bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1, true);
			}
		}
	};

	public ImageCycleView(Context context, int bannerType) {
		super(context);
		this.context = context;
		this.bannerType = bannerType;
		initView(context);
		new LoadBannersTask().execute(new Integer[0]);
	}

	public ImageCycleView(Context context, AttributeSet attrs, int bannerType) {
		super(context, attrs);
		this.context = context;
		this.bannerType = bannerType;
		initView(context);
		new LoadBannersTask().execute(new Integer[0]);
	}

	public void initView(final Context context) {
		density = context.getResources().getDisplayMetrics().density;
		bannerView = LayoutInflater.from(context).inflate(R.layout.hot_top_viewpager, null);
		this.addView(bannerView);
		bannerPager = (ImageCycleViewPager) bannerView.findViewById(R.id.hot_viewpager);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerPager.getLayoutParams();
		lp.width = ToolUtils.getScreenWidth(context);
		// Height is half the screen width, e.g. a 1080px-wide screen gives a 540px-tall banner.
		lp.height = lp.width / 2;
		bannerPager.setLayoutParams(lp);
		indicatorGroup = (ViewGroup) bannerView.findViewById(R.id.viewGroup);
		banners = new ArrayList<BannerItem>();
		bannerPager.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
				// Any event other than finger-up, including down and move, cancels the pending
				// advance; returning false lets the pager still handle the touch.
				switch (paramMotionEvent.getAction()) {
				case MotionEvent.ACTION_UP:
					startAutoScroll();
					break;
				default:
					stopAutoScroll();
				}
				return false;
			}
		});
		bannerPager.setOnPageChangeListener(new BannerPageChangeListener());
		bannerPager.setOnTapListener(new ImageCycleViewPager.OnTapListener() {
			public void onTap() {
				// 广告的点击响应事件
				if (banners.isEmpty())
					return;
				// In infinite mode the pager index runs past the list, e.g. page 7 with 3 banners
				// is banner 1.
				BannerItem item = banners.get(bannerPager.getCurrentItem() % banners.size());
				// 0.web page
				// 1.anchor's main page
				// 2.dynamic page
				switch (item.urlType) {
				case 0:
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("url", item.linkUrl);
					context.startActivity(intent);
					break;
				case 1:
					Intent intent1 = new Intent(context, UserHomePage.class);
					intent1.putExtra("anchorId", item.anchorId);
					intent1.putExtra("accountId", item.accountId);
					context.startActivity(intent1);
					break;
				case 2:
					Intent intent2 = new Intent(context, DynamicDetailActivity.class);
					intent2.putExtra("anchorId", item.anchorId);
					intent2.putExtra("messageId", item.messageId);
					context.startActivity(intent2);
					break;
				}
				// Logged for every tap, including urlType values that open nothing.
				AnalyticsHelper.logEvent(context,"dynamic_banner_click_count");
			}
		});
	}

	// 开始轮播图切换
	private void startAutoScroll() {
		// Clearing first keeps at most one advance pending, however often this is called.
		stopAutoScroll();
		handler.postDelayed(autoScrollTask, 5000);
	}

	// 停止轮播图切换
	private void stopAutoScroll() {
		handler.removeCallbacks(autoScrollTask);
	}

	public void showBanners(List<BannerItem> infos) {
		indicatorGroup.removeAllViews();
		// The dots are rebuilt from scratch for each list, with the first one marked as selected.
		int count = infos.size();
		dots = new ImageView[count];
		for (int i = 0; i < count; i++) {
			// 设置dots指示点的数据结构
			tempDot = new ImageView(context);
			// 5dp rounded to pixels, e.g. density 3 gives 15.5, which truncates to 15px.
			int dotHeight = (int) (density * 5 + 0.5f);
			LayoutParams lp = new LayoutParams(dotHeight, dotHeight);
			// Margins are raw pixels, not scaled by density.
			lp.setMargins(5, 20, 5, 10);
			tempDot.setLayoutParams(lp);
			// 将每个指示点存放数组中
			dots[i] = tempDot;
			// 第一个为选中状态，其余设为灰色
			if (i == 0)
				dots[i].setBackgroundResource(R.drawable.piont_focus);
			else
				dots[i].setBackgroundResource(R.drawable.piont_not_focus);
			indicatorGroup.addView(dots[i]);
		}
		// An empty list sets no new adapter and starts no auto-advance.
		if (count > 0) {
			pagerAdapter = new ImagePagerAdapter(context, infos);
			pagerAdapter.setInfinite(true);
			bannerPager.setAdapter(pagerAdapter);
			startAutoScroll();
		}
	}

	private class LoadBannersTask extends AsyncTask<Integer, JSONObject, JSONObject> {
		/**
		 * Written on the worker thread and read in the UI-thread callbacks, hence volatile; null
		 * until a cache or network parse succeeds.
		 */
		private volatile List<BannerItem> loaded;

		@Override
		protected JSONObject doInBackground(Integer... params) {
			// 先将本地缓存的banner广告显示出来
			loadCache();
			// Any failure is only printed; loaded then still holds the cached list, if one was
			// parsed, for onPostExecute.
			try {
				String url = ApiUrls.bannerList + bannerType;
				LookupEntry entry = HttpHelper.get(url, HeaderUtil.buildHeaders(true, false));
				// Only a 200 reply is parsed and cached, and the cache is written only after
				// parsing succeeds, so a body that fails to parse never replaces the cached one.
				if (entry.getCode() == 200) {
					String content = entry.getLabel();
					loaded = parseBanners(content);
					saveBannerCache(content);
				}
			} catch (ApiException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Falls back to the current banners when nothing was loaded, so the view still renders
			// its old list.
			if (loaded != null)
				banners = loaded;
			showBanners(banners);

		}

		@Override
		protected void onProgressUpdate(JSONObject... values) {
			// Runs on the UI thread for the cached list published by loadCache, before the network
			// reply arrives.
			super.onProgressUpdate(values);
			if (loaded != null)
				banners = loaded;
			showBanners(banners);
		}

		/**
		 * Every key is required: one missing key throws JSONException and drops the whole list,
		 * not just that item.
		 */
		private List<BannerItem> parseBanners(String content) throws JSONException {
			JSONObject json = new JSONObject(content);
			JSONArray objectArray = json.getJSONArray("objects");
			List<BannerItem> result = new ArrayList<BannerItem>();
			for (int i = 0; i < objectArray.length(); i++) {
				JSONObject item = objectArray.getJSONObject(i);
				BannerItem itemInfo = new BannerItem();
				itemInfo.imageUrl = item.getString("image_url");
				itemInfo.linkUrl = item.getString("link_url");
				itemInfo.nickName = item.getString("nick_name");
				itemInfo.follower = item.getString("follower");
				itemInfo.summary = item.getString("summary");
				itemInfo.anchorId = item.getInt("anchor_id");
				itemInfo.accountId = item.getInt("account_id");
				itemInfo.urlType = item.getInt("url_type");
				itemInfo.messageId = item.getInt("message_id");
				result.add(itemInfo);
			}
			return result;
		}

		public void loadCache() {
			Uri bannerUri = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "banner");
			ContentResolver contentResolver = context.getContentResolver();
			// Selects the cache rows for this bannerType; only the first row is read, but the row
			// count drives saveBannerCache.
			Cursor cursor = contentResolver.query(bannerUri, null, "type=? ", new String[] { "" + bannerType }, null);
			if (cursor != null) {
				cachedCount = cursor.getCount();
				if (cursor.moveToFirst()) {
					String cachedContent = cursor.getString(cursor.getColumnIndex("banner_content"));
					// Content of length 0 or 1 is treated as no cache.
					if (cachedContent != null && cachedContent.length() > 1) {
						try {
							loaded = parseBanners(cachedContent);
							// onProgressUpdate ignores the published values and reads loaded;
							// publishing only moves the cached list onto the UI thread.
							publishProgress(new JSONObject[] { null, null, null });
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				cursor.close();
			}
		}
	}

	private final class BannerPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			if (banners.isEmpty())
				return;
			// Maps the growing page index back into the list before marking its dot.
			position = position % banners.size();
			currentPosition = position; // reset current position
			// label dots which currently selected
			dots[position].setBackgroundResource(R.drawable.piont_focus);
			for (int i = 0; i < dots.length; i++) {
				if (position != i) {
					dots[i].setBackgroundResource(R.drawable.piont_not_focus);
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			// Restarting when the pager goes idle chains the advances: every finished scroll,
			// automatic or by hand, schedules the next one five seconds later.
			if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
				startAutoScroll();
			}
		}
	}

	public void reloadBanners() {
		synchronized (banners) {
			// Starts a fresh load, which again shows the cache before the network result.
			new LoadBannersTask().execute(new Integer[0]);
		}
	}
	
	public void saveBannerCache(String content) {
		Uri bannerUri = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "banner");
		ContentValues values = new ContentValues();
		values.put("banner_content", content);
		values.put("type", ""+bannerType);
		// Updates the row loadCache counted, or else inserts one and sets the count so the next
		// save updates it; loadCache runs before this save within each task.
		if (cachedCount > 0) {
			context.getContentResolver().update(bannerUri, values, "type=? ", new String[] { "" + bannerType });
		} else {
			if (context.getContentResolver().insert(bannerUri, values) != null)
				cachedCount = 1;
		}
	}
}
