/*
 * Drives MainActivity's Dynamic tab under Robolectric against the stub server. Tests build the
 * server's data directly over HttpHelper (sessions, registrations, posts) and then start
 * MainActivity with start(). start() keeps the controller and the activity in fields that later
 * steps use. The square and attention feeds are found through tab() and read through their items,
 * listView and adapters. waitFor polls while sleeping and advancing the main looper, so the feeds'
 * worker threads and the server's replies can land. Some tests point ApiUrls' static hot and
 * banner fields at port 1 on localhost so that loads fail, and restore them in finally because
 * later tests share those fields.
 */
package com.kk.zhubojie.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import appserver.ZhuBoJieServer;

import com.kk.zhubojie.R;
import com.kk.zhubojie.detail.DynamicDetailActivity;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.player.MediaPlaybackService;
import com.kk.zhubojie.sharesdk.ShareSinaEditActivity;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.CryptoUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.digest.Md5Util;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import multi_image.ImagePagerWithWHActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The Dynamic tab of the main screen against stubs/server: square and attention feeds, banner, like, share, pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DynamicTabTest {
	/**
	 * Seeded from the clock so that register's phone numbers differ from run to run, and raised by
	 * one for each registration; for example 4217 gives "13700004217".
	 */
	private static int nextPhone = (int) (System.nanoTime() % 100000);
	/**
	 * Set by start() to the latest MainActivity, which later steps pause or read through
	 * shadowOf(main).
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// Binds a freshly set-up MediaPlaybackService for the app's binds to this component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
				Robolectric.setupService(MediaPlaybackService.class).onBind(null));
		// the user that a login keeps in memory outlasts the test
		UserManager.logout();
	}

	/** The square feed and its branches: rows of each kind, pages to the last, refresh, hot order, the cache offline. */
	@Test
	public void squareFeedPagesRefreshesSortsAndShowsItsCacheOffline() throws Exception {
		String anchor = session("13800000001", "anchor123");
		String[] art = art();
		// A 61000 ms audio clip, whose duration the row shows through ToolUtils.formatDuration.
		int audio = post(anchor, av(1, art[0], 61000));
		int video = post(anchor, av(2, art[1], 5000));
		int pictures = post(anchor, pictures("三张图", art));
		// Posts one-picture dynamics until the latest feed holds more than 10, so a second page
		// exists.
		while (all(ApiUrls.hotMessage + "?hot=0").size() <= 10) {
			post(anchor, pictures("一张图", art[0]));
		}
		List<Integer> latest = all(ApiUrls.hotMessage + "?hot=0");

		SquareFragment square = square(start());
		waitFor(() -> square.items.size() == 10);
		assertEquals(latest.subList(0, 10), ids(square.items));
		// what the rows show, from the server's JSON through parseDynamics
		View row = row(square, pictures);
		assertEquals("三张图", text(row, R.id.hot_item_tv_content));
		assertEquals(3, ((GridView) row.findViewById(R.id.hot_item_gridview)).getAdapter().getCount());
		// With three pictures the row uses its grid of 3, and the single-image view is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.hot_item_imageview_one).getVisibility());
		row = row(square, audio);
		assertEquals(ToolUtils.formatDuration(61000), text(row, R.id.item_duration));
		// The praise text reads "点赞" while nobody has liked the dynamic.
		assertEquals("点赞", text(row, R.id.hot_item_textview_praise));
		assertEquals(View.VISIBLE, row(square, video).findViewById(R.id.item_textureView).getVisibility());

		// pages of 10 by next_page_url; a shorter one is the last and turns loading more off
		assertTrue(loadMoreShown(square));
		// Each onLoadMore must grow the list before the next one runs, until every id the server
		// lists has arrived in the same order.
		while (square.items.size() < latest.size()) {
			int before = square.items.size();
			square.onLoadMore();
			waitFor(() -> square.items.size() > before);
		}
		assertEquals(latest, ids(square.items));
		assertFalse(loadMoreShown(square));

		// A refresh puts the new dynamic first and cuts the list back to a single page of 10.
		int fresh = post(anchor, pictures("刷新", art[2]));
		square.listView.startRefresh();
		waitFor(() -> !square.items.isEmpty() && square.items.get(0).messageId == fresh);
		assertEquals(10, square.items.size());

		// The hot button switches the sort; the label changes and the list becomes the first 10 of
		// the hot=1 feed.
		square.getView().findViewById(R.id.hot_button).performClick();
		waitFor(() -> "按热度排序".equals(text(square.getView(), R.id.sort_textview)));
		List<Integer> hot = all(ApiUrls.hotMessage + "?hot=1").subList(0, 10);
		assertEquals(hot, ids(square.items));

		String host = ApiUrls.hotMessage, banners = ApiUrls.bannerList;
		// Nothing listens on port 1, so both the feed and the banner loads of a new MainActivity
		// fail.
		ApiUrls.hotMessage = "http://127.0.0.1:1/v1/anchor/message/hot";
		ApiUrls.bannerList = "http://127.0.0.1:1/v1/banner/list/";
		try {
			SquareFragment offline = square(start());
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			// The failed load still shows the last hot list from the cache, along with the
			// net-error toast.
			assertEquals(hot, ids(offline.items));
			assertEquals(main.getString(R.string.unite_net_error), ShadowToast.getTextOfLatestToast());
			// Three dots, as many as the banners that art() read earlier (the three-picture grid
			// also counted 3).
			assertEquals(3, ((android.view.ViewGroup) offline.getView().findViewById(R.id.viewGroup)).getChildCount());
		} finally {
			// Restored in finally because the fields are static and every later test uses them.
			ApiUrls.hotMessage = host;
			ApiUrls.bannerList = banners;
		}
	}

	/** The banner turns by itself and opens the web page, home page or dynamic that it names; the tab's publish button. */
	@Test
	public void bannerTapsOpenWhatTheBannerNames() throws Exception {
		SquareFragment square = square(start());
		// The tab's publish button opens a menu whose first item reads "录制音频".
		tab(main).getView().findViewById(R.id.hot_action_bar_right_imageView).performClick();
		assertEquals("录制音频", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.menu_fromCamera));
		ImageCycleViewPager pager = (ImageCycleViewPager) square.getView().findViewById(R.id.hot_viewpager);
		JSONArray banners = new JSONObject(HttpHelper.get(ApiUrls.bannerList + 0, null).getLabel()).getJSONArray("objects");
		waitFor(() -> pager.getAdapter() != null);
		int first = pager.getCurrentItem();
		// Advancing the main looper by 6 s lets the banner turn one page by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(first + 1, pager.getCurrentItem());
		Intent web = null;
		// For each banner, it jumps to that page and taps it: url_type 0 opens WebViewActivity
		// with link_url, 1 opens UserHomePage with accountId, and any other value opens
		// DynamicDetailActivity with messageId.
		for (int i = 0; i < banners.length(); i++) {
			JSONObject banner = banners.getJSONObject(i);
			pager.setCurrentItem(i, false);
			pager.notifyTap();
			Intent intent = shadowOf(main).getNextStartedActivity();
			int type = banner.getInt("url_type");
			Class<?> screen = type == 0 ? WebViewActivity.class : type == 1 ? UserHomePage.class : DynamicDetailActivity.class;
			assertEquals(screen.getName(), intent.getComponent().getClassName());
			if (type == 0) {
				web = intent;
				assertEquals(banner.getString("link_url"), intent.getStringExtra("url"));
			} else {
				assertEquals(banner.getInt("anchor_id"), intent.getIntExtra("anchorId", 0));
				assertEquals(type == 1 ? banner.getInt("account_id") : banner.getInt("message_id"),
						intent.getIntExtra(type == 1 ? "accountId" : "messageId", 0));
			}
		}
		// Starts the last web page that was opened; its WebView loaded the banner's URL, and its
		// back button closes it.
		Activity page = start(web);
		ShadowWebView webView = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview));
		assertEquals(web.getStringExtra("url"), webView.getLastLoadedUrl());
		page.findViewById(R.id.client_layer_back_button).performClick();
		assertTrue(page.isFinishing());
	}

	/** When the first load failed, the reload that a published dynamic starts fills the square. */
	@Test
	public void aPublishedDynamicReloadsASquareWhoseFirstLoadFailed() throws Exception {
		String host = ApiUrls.hotMessage;
		// The failing first load leaves the square showing its tip layout.
		ApiUrls.hotMessage = "http://127.0.0.1:1/v1/anchor/message/hot";
		SquareFragment square;
		try {
			square = square(start());
			waitFor(() -> square.getView().findViewById(R.id.hot_tip_layout).isShown());
		} finally {
			ApiUrls.hotMessage = host;
		}
		DynamicMessage published = new DynamicMessage();
		published.messageId = post(session("13800000001", "anchor123"), pictures("发布", art()[0]));
		// The publish-success broadcast carries a DynamicMessage whose only field set is
		// messageId, and it starts a reload of the square.
		main.sendBroadcast(new Intent("com.kk.zhubojie.publish.dynamic.success").putExtra("dynamicInfo", published));
		waitFor(() -> !square.items.isEmpty() && square.items.get(0).messageId == published.messageId);
		// After the queued work runs, the list is shown and its wrapped adapter has as many rows
		// as items.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(square.listView.isShown());
		assertEquals(square.items.size(), ((HeaderViewListAdapter) square.listView.getAdapter()).getWrappedAdapter().getCount());
	}

	/** A clip whose row has left the screen while the mobile-data question was up still plays. */
	@Test
	public void aClipConfirmedAfterItsRowLeftTheScreenPlays() throws Exception {
		String anchor = session("13800000001", "anchor123");
		String[] art = art();
		int audio = post(anchor, av(1, art[0], 61000));
		// Four more dynamics, so the feed holds at least five rows.
		for (int i = 0; i < 4; i++) {
			post(anchor, pictures("一张图", art[0]));
		}
		SquareFragment square = square(start());
		waitFor(() -> square.items.size() >= 5);
		row(square, audio).findViewById(R.id.item_play).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// While the mobile-data question is up, the list jumps to its last position and lays out
		// before the user confirms.
		square.listView.setSelection(square.listView.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		ask.findViewById(R.id.sure_but).performClick();
		// checked before the queue runs: the next layout stops a clip whose row is off the screen
		assertEquals(audio, square.playingMessage.messageId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server takes its banners away, and a refresh finds none: swiping or tapping the old banner opens nothing. */
	@Test
	public void bannersThatTheServerTookAwayOpenNothing() throws Exception {
		SquareFragment square = square(start());
		ImageCycleViewPager pager = (ImageCycleViewPager) square.getView().findViewById(R.id.hot_viewpager);
		android.view.ViewGroup dots = (android.view.ViewGroup) square.getView().findViewById(R.id.viewGroup);
		waitFor(() -> pager.getAdapter() != null && dots.getChildCount() > 0);
		String banners = ApiUrls.bannerList;
		// Changes the banner URL so that the refresh receives no banners, which the wait for zero
		// dots confirms.
		ApiUrls.bannerList = banners + "9?type=";
		try {
			square.listView.startRefresh();
			waitFor(() -> dots.getChildCount() == 0);
		} finally {
			ApiUrls.bannerList = banners;
		}
		// Moving to the next page and tapping the stale banner must start no activity.
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		pager.notifyTap();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	/** The login panel, the feed of the followed anchors (empty at first), the new-message dot, logout. */
	@Test
	public void attentionFeedFollowsLoginAndShowsTheNewMessageDot() throws Exception {
		// A fresh account that follows nobody, so its attention feed starts empty.
		String phone = register();
		MainActivity main = start();
		DynamicFragment tab = tab(main);
		// The Dynamic tab's fragment at index 1 is the attention feed, and index 0 is the square.
		AttentionFragment attention = (AttentionFragment) tab.getFragmentAt(1);
		tab.selectAttentionTab();
		assertTrue(attention.getView().findViewById(R.id.attention_btn_login).isShown());
		attention.getView().findViewById(R.id.attention_btn_login).performClick();
		// The login button starts LoginActivity, which logIn fills in and waits on until it
		// closes.
		logIn(shadowOf(main).getNextStartedActivity(), phone, "abc123");
		waitFor(() -> attention.getView().findViewById(R.id.hot_tip_layout).isShown());
		// The empty feed shows its tip text, and the login button is gone.
		assertEquals(main.getString(R.string.no_dynamic_anchor), text(attention.getView(), R.id.tip_textview));
		assertFalse(attention.getView().findViewById(R.id.attention_btn_login).isShown());

		// the loads that the login started end first, so that no older list lands after the tap's
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the attention fragment's private worker thread between two passes of the main
		// looper.
		shadowOf(((HandlerThread) ReflectionHelpers.getField(attention, "workerThread")).getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// Makes the account follow anchor 1001, whose feed then fills the list when the tip is
		// tapped.
		HttpHelper.put(ApiUrls.followPatch, "{\"anchor_ids\":\"[1001]\"}", HeaderUtil.buildHeaders(true, true));
		attention.getView().findViewById(R.id.hot_tip_layout).performClick();
		List<Integer> followed = all(ApiUrls.followMessage);
		waitFor(() -> !attention.items.isEmpty());
		// The list shows the first page of the followed feed, up to 10 ids.
		assertEquals(followed.subList(0, Math.min(10, followed.size())), ids(attention.items));

		View dot = tab.getView().findViewById(R.id.attention_red);
		// The anchor posts again; leaving the Dynamic tab and coming back shows the red dot.
		int fresh = post(session("13800000001", "anchor123"), pictures("新动态", art()[0]));
		ViewPager tabs = (ViewPager) main.findViewById(R.id.main_view_pager);
		tabs.setCurrentItem(1, false);
		tabs.setCurrentItem(0, false);
		waitFor(() -> dot.getVisibility() == View.VISIBLE);
		// A refresh brings the new dynamic to the top and hides the dot.
		attention.listView.startRefresh();
		waitFor(() -> !attention.items.isEmpty() && attention.items.get(0).messageId == fresh);
		waitFor(() -> dot.getVisibility() == View.GONE);

		UserManager.logout();
		// The logout broadcast brings the login button back.
		main.sendBroadcast(new Intent("com.kk.zhubojie.login.out"));
		waitFor(() -> attention.getView().findViewById(R.id.attention_btn_login).isShown());
	}

	/** Like asks for login first, then likes and unlikes; share opens the menu and Sina's page, which refuses empty text. */
	@Test
	public void likeAndShareFromTheFeed() throws Exception {
		int id = post(session("13800000001", "anchor123"), pictures("点赞分享", art()[0]));
		SquareFragment square = square(start());
		waitFor(() -> !square.items.isEmpty() && square.items.get(0).messageId == id);

		// While logged out, a like shows the login tip and starts LoginActivity.
		row(square, id).findViewById(R.id.item_praise_linearlayout).performClick();
		assertEquals(main.getString(R.string.login_tip), ShadowToast.getTextOfLatestToast());
		logIn(shadowOf(main).getNextStartedActivity(), "13800000002", "user1234");

		row(square, id).findViewById(R.id.item_praise_linearlayout).performClick();
		waitFor(() -> "1".equals(text(row(square, id), R.id.hot_item_textview_praise)));
		// like reads the server's count, which is 1 after the like.
		assertEquals(1, like(id));
		row(square, id).findViewById(R.id.item_praise_linearlayout).performClick();
		waitFor(() -> "点赞".equals(text(row(square, id), R.id.hot_item_textview_praise)));
		// Waited for, since the server's count may drop only after the row shows the unlike.
		waitFor(() -> like(id) == 0);

		row(square, id).findViewById(R.id.item_share_linearlayout).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		GridView platforms = (GridView) menu.findViewById(R.id.share_gridview);
		// The share menu offers 5 platforms, and the first one starts the Sina page.
		assertEquals(5, platforms.getAdapter().getCount());
		platforms.performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The shared URL is the message host followed by "1001/" and the dynamic's id, and the
		// share text is the dynamic's text.
		assertEquals(ApiUrls.getMessageHost() + "1001/" + id, intent.getStringExtra("shareUrl"));
		assertEquals("点赞分享", intent.getStringExtra("shareText"));
		// Pauses the main screen before the share screen comes up.
		controller.pause();

		ShareSinaEditActivity sina = (ShareSinaEditActivity) start(intent);
		EditText content = (EditText) sina.findViewById(R.id.share_sina_edit_content);
		// The counter reads 4 of 140, the four characters of "点赞分享".
		assertEquals("4/140", text(sina.getWindow().getDecorView(), R.id.share_sina_content_num));
		sina.findViewById(R.id.share_sina_content_clear).performClick();
		sina.findViewById(R.id.share_sina_edit_send_text).performClick();
		// Sending an empty text shows this message in a dialog instead of sending.
		assertEquals("分享内容不能为空", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.no_net_text));
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			longText.append('字');
		}
		// Inserting 150 characters leaves 140 in the field, and sending that closes the screen.
		content.getText().insert(content.getSelectionStart(), longText);
		assertEquals(140, content.getText().length());
		sina.findViewById(R.id.share_sina_edit_send_text).performClick();
		waitFor(sina::isFinishing);
	}

	/** A picture of the feed opens the viewer, which swipes around, zooms and saves the picture. */
	@Test
	public void picturesOpenInTheViewerWhichSavesThem() throws Exception {
		String[] art = art();
		int id = post(session("13800000001", "anchor123"), pictures("看图", art));
		SquareFragment square = square(start());
		waitFor(() -> !square.items.isEmpty() && square.items.get(0).messageId == id);
		GridView grid = (GridView) row(square, id).findViewById(R.id.hot_item_gridview);
		// Grid position 1 opens the viewer on the second of three pictures, "2/3".
		grid.performItemClick(null, 1, 1);
		Activity viewer = start(shadowOf(main).getNextStartedActivity());
		assertTrue(viewer instanceof ImagePagerWithWHActivity);
		assertEquals("2/3", text(viewer.getWindow().getDecorView(), R.id.indicator));
		View save = viewer.findViewById(R.id.photoLoad);
		// Saving is enabled only once the picture has loaded.
		waitFor(save::isEnabled);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// Each page is tagged with its picture's URL, and its image uses MATRIX scaling.
		ImageView image = (ImageView) pager.findViewWithTag(art[1]).findViewById(R.id.image_item);
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
		save.performClick();
		// The first save fails with sdcard_error, before any download folder or free space is set
		// up.
		assertEquals(viewer.getString(R.string.sdcard_error), ShadowToast.getTextOfLatestToast());
		// a device's storage: free space and its public download folder
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		save.performClick();
		// With free space and a download folder present, the save succeeds and its toast names
		// that folder.
		assertEquals("已保存到/sd/download/", ShadowToast.getTextOfLatestToast());
		// The saved file is named after the last path segment of the URL, with ".png" added.
		String name = art[1].substring(art[1].lastIndexOf('/') + 1) + ".png";
		assertTrue(new File(Environment.getExternalStorageDirectory(), "download/" + name).isFile());
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		assertEquals("3/3", text(viewer.getWindow().getDecorView(), R.id.indicator));
		// Moving on from 3/3 wraps around to 1/3.
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		assertEquals("1/3", text(viewer.getWindow().getDecorView(), R.id.indicator));
	}

	// ------------------------------------------------------------------ the app

	private MainActivity start() {
		// setup() runs the activity through create, start and resume, and idling the looper then
		// runs the work those steps posted.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static DynamicFragment tab(MainActivity main) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DynamicFragment) {
				return (DynamicFragment) fragment;
			}
		}
		// Fails the test when the main screen holds no Dynamic tab.
		throw new AssertionError("no Dynamic tab");
	}

	private static SquareFragment square(MainActivity main) {
		return (SquareFragment) tab(main).getFragmentAt(0);
	}

	/** The row that the feed's adapter makes for a dynamic. */
	private static View row(BaseDynamicFragment feed, int messageId) {
		// Unwraps the header adapter and builds a fresh row with getView and no view to recycle,
		// so the row reflects the current item.
		HotListAdapter adapter = (HotListAdapter) ((HeaderViewListAdapter) feed.listView.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < feed.items.size(); i++) {
			if (feed.items.get(i).messageId == messageId) {
				return adapter.getView(i, null, feed.listView);
			}
		}
		// Fails the test when the feed holds no item with this id.
		throw new AssertionError("no row for " + messageId);
	}

	private static boolean loadMoreShown(BaseDynamicFragment feed) {
		// Scrolls to the last position and idles, so the footer decides whether loading more is
		// on; a missing footer counts as hidden.
		feed.listView.setSelection(feed.listView.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		View footer = feed.listView.findViewById(R.id.xlistview_footer_content);
		return footer != null && footer.getVisibility() == View.VISIBLE;
	}

	private static void logIn(Intent intent, String phone, String password) throws Exception {
		// Checks that the intent targets LoginActivity before filling in the fields and waiting
		// for the screen to close.
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = (LoginActivity) start(intent);
		((TextView) login.findViewById(R.id.et_user_name)).setText(phone);
		((TextView) login.findViewById(R.id.et_user_pass)).setText(password);
		login.findViewById(R.id.user_login).performClick();
		waitFor(login::isFinishing);
	}

	private static Activity start(Intent intent) throws Exception {
		// Builds and sets up whichever activity class the intent names.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static List<Integer> ids(List<DynamicMessage> messages) {
		List<Integer> ids = new ArrayList<Integer>();
		for (DynamicMessage message : messages) {
			ids.add(message.messageId);
		}
		return ids;
	}

	/** Lets the feeds' worker threads and the server answer, running the main looper meanwhile. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fails after 15 s; each round sleeps 20 ms and then advances the main looper by 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	// ------------------------------------------------------------------ the server's side

	/** Every message id of a feed, page after page (with the session of the app's user). */
	private static List<Integer> all(String url) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		// Follows next_page_url until the server returns an empty string, adding each page's
		// message ids in order.
		while (!url.isEmpty()) {
			JSONObject page = new JSONObject(HttpHelper.get(url, HeaderUtil.buildHeaders(true, true)).getLabel());
			for (int i = 0; i < page.getJSONArray("objects").length(); i++) {
				ids.add(page.getJSONArray("objects").getJSONObject(i).getInt("message_id"));
			}
			url = page.getString("next_page_url");
		}
		return ids;
	}

	private static int like(int id) {
		try {
			// Reads message_like_count for the dynamic under anchor 1001.
			return new JSONObject(HttpHelper.get(ApiUrls.anchorMessage + "1001/message/" + id, null).getLabel())
					.getInt("message_like_count");
		} catch (Exception e) {
			// Wraps any failure as an AssertionError, so like can be called inside a waitFor
			// lambda, which cannot throw checked exceptions.
			throw new AssertionError(e);
		}
	}

	/** Pictures that the server holds: the square's banners. */
	private static String[] art() throws Exception {
		// The image_url of each banner from the list requested with 0 appended to bannerList.
		JSONArray banners = new JSONObject(HttpHelper.get(ApiUrls.bannerList + 0, null).getLabel()).getJSONArray("objects");
		String[] urls = new String[banners.length()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = banners.getJSONObject(i).getString("image_url");
		}
		return urls;
	}

	private static String pictures(String text, String... urls) throws Exception {
		JSONArray array = new JSONArray();
		for (String url : urls) {
			// Each picture is given as 640 by 260.
			array.put(new JSONObject().put("picHeight", 260).put("picWidth", 640).put("picture", url));
		}
		return new JSONObject().put("textTemplate", "UpDownTemplate").put("text", text).put("version", "1.0")
				.put("picArray", array).toString();
	}

	private static String av(int type, String cover, long duration) throws Exception {
		// The clip URL is the cover URL followed by "/clip" and the type, for example "/clip1" for
		// audio.
		JSONObject av = new JSONObject().put("av_url", cover + "/clip" + type).put("av_duration", duration)
				.put("av_bitrate", 16000).put("av_pic_url", cover).put("av_pic_height", 360).put("av_pic_width", 480);
		return new JSONObject().put("message_type", type).put("textTemplate", "UpDownTemplate").put("text", "")
				.put("version", "1.0").put("av", av).toString();
	}

	/** Posts as the anchor of the session, as the publish screens do; returns the message id. */
	private static int post(String session, String content) throws Exception {
		// The title is copied from the content's text field, and the post always goes to anchor
		// 1001's message path.
		JSONObject body = new JSONObject().put("message_title", new JSONObject(content).getString("text"))
				.put("message_content", content).put("message_format", "utf8");
		return new JSONObject(HttpHelper.create(ApiUrls.anchorMessage + "1001/message", body.toString(), headers(session))
				.getLabel()).getInt("message_id");
	}

	private static String session(String phone, String password) throws Exception {
		// The password's MD5 is encrypted with CryptoUtil.KEY before sending, and the reply's
		// session_id is returned.
		JSONObject body = new JSONObject().put("contact", phone)
				.put("password", CryptoUtil.encrypt(new Md5Util().getMd5(password), CryptoUtil.KEY));
		return new JSONObject(HttpHelper.create(ApiUrls.localLoginSecret, body.toString(), headers("")).getLabel())
				.getString("session_id");
	}

	/** A new account (password abc123), registered with the code the server would send. */
	private static String register() throws Exception {
		// An 11-digit phone number that starts with 137.
		String phone = "137" + String.format("%08d", nextPhone++);
		String contact = new JSONObject().put("contact", phone).put("reason", "1").toString();
		// Asks for a code with reason "1", then reads the code the server generated through
		// ZhuBoJieServer.smsCode.
		HttpHelper.put(ApiUrls.codeTel, contact, headers(""));
		JSONObject body = new JSONObject().put("contact", phone).put("check_code", ZhuBoJieServer.smsCode(phone))
				.put("password", CryptoUtil.encrypt(new Md5Util().getMd5("abc123"), CryptoUtil.KEY)).put("nickname", "粉丝" + phone.substring(7));
		// Registration must answer 201; the nickname is "粉丝" followed by the number's last four
		// digits.
		assertEquals(201, HttpHelper.create(ApiUrls.registerTelSecret, body.toString(), headers("")).getCode());
		return phone;
	}

	private static Map<String, Object> headers(String session) {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Content-Type", "application/json");
		// An empty session string is used for calls made without a login.
		headers.put("X-Session-ID", session);
		return headers;
	}
}
