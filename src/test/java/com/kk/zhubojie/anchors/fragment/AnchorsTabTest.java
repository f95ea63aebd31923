/*
 * Robolectric tests for AnchorsFragment's newest, popular and today's-live pages and
 * SearchAnchorActivity, run against a stub HTTP server whose address comes from
 * ZhuBoJieServer.HOST_PROPERTY. Each test opens a new tab host through openTab and starts logged
 * out because setUp clears SessionPrefs; login then sets the session the way the login screen
 * does. The UI loads on worker threads, so tests poll with waitFor, which advances the main looper
 * and sleeps in turns. Results are checked both in the adapters' views and by querying the server
 * directly (following, accountOf, readCount). Tests that add server data remove it in finally
 * blocks so later tests see the seeded data.
 */
package com.kk.zhubojie.anchors.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import appserver.ZhuBoJieServer;

import com.kk.zhubojie.R;
import com.kk.zhubojie.db.AnchorProvider;
import com.kk.zhubojie.model.LivePreview;
import com.kk.zhubojie.model.NoticeRequest;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.praise.NoticeApi;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.CryptoUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.digest.Md5Util;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Anchors tab's three pages and the search, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AnchorsTabTest {
	/**
	 * Set again by openTab in each test.
	 */
	private FragmentActivity host;
	private AnchorsFragment tab;

	@Before
	public void setUp() {
		// Every test starts logged out with no session; login sets all three values again.
		SessionPrefs.getPreferences().setUserLoggedIn(false);
		SessionPrefs.getPreferences().setSessionId("");
	}

	@Test
	public void newestAnchorsFollowAfterLoginAndOpenTheirPage() throws Exception {
		openTab();
		BaseAdapter adapter = adapterOf(page(0));
		// The list fills asynchronously, so the test waits until a cell shows the seeded anchor.
		waitFor(() -> cell(adapter, "阿杰") != null);
		// logged out: the login screen instead of a request
		cell(adapter, "阿杰").findViewById(R.id.attentionLinear).performClick();
		// While logged out, the follow button opens LoginActivity instead of sending a request.
		assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

		// login only sets preferences, so the next tap on the same cell sends the follow request
		// with the new session.
		login("13800000002", "user1234");
		cell(adapter, "阿杰").findViewById(R.id.attentionLinear).performClick();
		waitFor(() -> "已关注".equals(text(cell(adapter, "阿杰"), R.id.attention)));
		// The server's newest list shows whether the follow was stored, not only the button label.
		assertTrue(following(ApiUrls.latestTime, "阿杰"));
		cell(adapter, "阿杰").findViewById(R.id.attentionLinear).performClick();
		waitFor(() -> "关注".equals(text(cell(adapter, "阿杰"), R.id.attention)));
		assertFalse(following(ApiUrls.latestTime, "阿杰"));

		cell(adapter, "阿杰").performClick();
		// Newest-page cells open the home page with fromSource 1.
		assertHomePage(shadowOf(host).getNextStartedActivity(), accountOf("阿杰"), 1);
	}

	@Test
	public void newestAnchorsLoadMoreUpToTheLastPage() throws Exception {
		// Adds 19 accounts so the newest list runs past its first page; with two cells per row, 10
		// rows hold 20 anchors and the 21st needs an 11th row.
		JSONArray more = new JSONArray();
		for (int i = 0; i < 19; i++) {
			more.put(new JSONObject().put("phone", "1390000" + (1000 + i)).put("password", "x").put("nickname", "主播" + i)
					.put("color", "#90A4AE").put("anchor", new JSONObject().put("platform_id", 3)));
		}
		// The operator endpoint lives on the stub server's host; the plural path creates all
		// accounts in one call and returns their ids for cleanup.
		String operator = System.getProperty(ZhuBoJieServer.HOST_PROPERTY) + "/operator/account";
		JSONArray ids = new JSONObject(HttpHelper.create(operator + "s", more.toString(), null).getLabel()).getJSONArray("ids");
		try {
			openTab();
			ListView list = listOf(page(0));
			// The footer is the last item of the header-wrapped adapter; its content view is held
			// so its visibility can be read later.
			View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
					.findViewById(R.id.xlistview_footer_content);
			// The first page is loaded once there are 10 rows and the footer is visible.
			waitFor(() -> adapterOf(page(0)).getCount() == 10 && footer.getVisibility() == View.VISIBLE);
			((View) footer.getParent()).performClick();
			// the 21st anchor gets a row of its own, and the short page turns loading more off
			waitFor(() -> adapterOf(page(0)).getCount() == 11);
			// The short second page turns loading more off, so the footer hides.
			assertEquals(View.GONE, footer.getVisibility());
			assertNotNull(cell(adapterOf(page(0)), "主播18"));
		} finally {
			// Deletes the added accounts even when an assertion fails.
			for (int i = 0; i < ids.length(); i++) {
				HttpHelper.delete(operator + "/" + ids.getInt(i), null);
			}
		}
	}

	@Test
	public void popularAnchorsShowAndReplaceTheStoredList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Stored popular list, one row per renqiId.
		Uri cache = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "renqiAnchor");
		ContentValues old = new ContentValues();
		// Seeds a stale list under renqiId 1 whose only anchor is named 旧, so the test can see it
		// being replaced.
		old.put("renqiId", 1);
		old.put("anchor_content", "[{\"account_id\":1,\"anchor_id\":1,\"logo_image_url\":\"\",\"nickname\":\"旧\","
				+ "\"platform_name\":\"YY\"}]");
		context.getContentResolver().insert(cache, old);
		openTab();
		// Switches the tab to the popular page.
		host.findViewById(R.id.popularity_zhubo).performClick();

		BaseAdapter adapter = adapterOf(page(1));
		// Waits until the server's list is both stored (it contains 阿杰) and shown (the first cell
		// no longer reads 旧).
		waitFor(() -> cachedRows(context).contains("阿杰")
				&& !"旧".equals(text(adapter.getView(0, null, null).findViewById(R.id.linearOne), R.id.anchor_name)));
		View first = adapter.getView(0, null, null).findViewById(R.id.linearOne);
		// the stored list was read first, so the answer replaced it instead of adding a second one
		Cursor cursor = context.getContentResolver().query(cache, null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.close();

		first.findViewById(R.id.gridview_renqi_anchor_photo).performClick();
		Intent home = shadowOf(host).getNextStartedActivity();
		// Popular cells open the home page with fromSource 2 and the rank label "第一位" for the
		// first cell.
		assertHomePage(home, accountOf(text(first, R.id.anchor_name)), 2);
		assertEquals("第一位", home.getStringExtra("detailName"));
	}

	@Test
	public void todaysLiveRoomJumpsToThePlatform() throws Exception {
		// Logs in as the anchor to manage notices, and clears old ones so the new notice is the
		// only one and get(0) returns it.
		int anchorId = login("13800000003", "anchor456");
		for (LivePreview old : NoticeApi.getNotices(anchorId).getPreviews()) {
			NoticeApi.deleteNotice(anchorId, old.getId());
		}
		// The notice starts now and ends 3600000ms (one hour) later, so it counts as live today.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		NoticeRequest notice = new NoticeRequest();
		notice.setStartTime(format.format(new Date()));
		notice.setEndTime(format.format(new Date(System.currentTimeMillis() + 3600000)));
		notice.setContent("今晚户外");
		// 201 means the server created the notice.
		assertEquals(201, NoticeApi.createNotice(anchorId, notice).getCode());
		int noticeId = NoticeApi.getNotices(anchorId).getPreviews().get(0).getId();
		try {
			// Switches to the viewer account for the rest of the test.
			login("13800000002", "user1234");
			openTab();
			host.findViewById(R.id.today_broad).performClick();
			BaseAdapter adapter = adapterOf(page(2));
			// row() looks only at view type 1, the live-room rows.
			waitFor(() -> row(adapter, "阿杰") >= 0);
			int position = row(adapter, "阿杰");
			View item = adapter.getView(position, null, null);
			assertEquals("今晚户外", text(item, R.id.description));

			item.findViewById(R.id.livingLinear).performClick();
			// Confirms the dialog; the clipboard then holds "20480" and a VIEW intent opens the
			// platform's download URL.
			ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
			ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("20480", clipboard.getText().toString());
			Intent jump = shadowOf(host).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, jump.getAction());
			assertEquals(ToolUtils.getChannelDownloadUrl("繁星"), jump.getDataString());
			// Opening the room must raise the server's read count for the notice to 1.
			waitFor(() -> readCount(noticeId) == 1);

			ListView list = listOf(page(2));
			// The list position is one more than the adapter position because of the header view;
			// the page opens the home page with fromSource 3.
			list.performItemClick(item, position + 1, position);
			assertHomePage(shadowOf(host).getNextStartedActivity(), anchorId, 3);
		} finally {
			// Deleting the notice needs the anchor's session again.
			login("13800000003", "anchor456");
			NoticeApi.deleteNotice(anchorId, noticeId);
		}
	}

	@Test
	public void searchFindsAnchorsByNameAndFollows() throws Exception {
		openTab();
		ListView newest = listOf(page(0));
		// The newest list's row at position 1 contains the search box, whose tap starts
		// SearchAnchorActivity.
		newest.getAdapter().getView(1, null, newest).findViewById(R.id.search_content).performClick();
		Intent started = shadowOf(host).getNextStartedActivity();
		SearchAnchorActivity search = Robolectric.buildActivity(SearchAnchorActivity.class, started).setup().get();
		TextView input = (TextView) search.findViewById(R.id.search_content);
		ListView list = (ListView) search.findViewById(R.id.search_anchor);
		BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		TextView tip = (TextView) search.findViewById(R.id.no_search_content);

		// Each text change triggers a search; a one-character query matches one anchor.
		input.setText("阿");
		waitFor(() -> adapter.getCount() == 1 && list.getVisibility() == View.VISIBLE);
		assertEquals("阿杰", text(adapter.getView(0, null, list), R.id.search_anchor_name));
		// emptied: no request, the hint again
		input.setText("");
		assertEquals(0, adapter.getCount());
		assertEquals(search.getString(R.string.search_tip), tip.getText().toString());
		// A name with no match shows the no_find_anchor tip.
		input.setText("没有这个人");
		waitFor(() -> search.getString(R.string.no_find_anchor).equals(tip.getText().toString()));

		login("13800000002", "user1234");
		input.setText("阿杰");
		waitFor(() -> adapter.getCount() == 1 && list.getVisibility() == View.VISIBLE);
		adapter.getView(0, null, list).findViewById(R.id.attentionLinear).performClick();
		waitFor(() -> "已关注".equals(text(adapter.getView(0, null, list), R.id.attention)));
		// Checks the follow on the server through the same search URL, with the name URL-encoded.
		assertTrue(following(ApiUrls.anchorSearch + "?content=" + java.net.URLEncoder.encode("阿杰", "utf-8"), "阿杰"));
		adapter.getView(0, null, list).findViewById(R.id.attentionLinear).performClick();
		waitFor(() -> "关注".equals(text(adapter.getView(0, null, list), R.id.attention)));

		// Position 1 skips the list header; the adapter position is 0.
		list.performItemClick(adapter.getView(0, null, list), 1, 0);
		Intent home = shadowOf(search).getNextStartedActivity();
		assertEquals(UserHomePage.class.getName(), home.getComponent().getClassName());
		assertEquals(accountOf("阿杰"), home.getIntExtra("accountId", 0));
	}

	/**
	 * commitNow attaches the fragment at once, and idle lets its views and first requests start.
	 */
	private void openTab() {
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		tab = new AnchorsFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Index 0 is the newest page, 1 the popular page and 2 today's live rooms.
	 */
	private Fragment page(int index) {
		return ((FragmentPagerAdapter) tab.viewPager.getAdapter()).getItem(index);
	}

	private static ListView listOf(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.anchors_fragment);
	}

	private static BaseAdapter adapterOf(Fragment page) {
		// The lists carry header and footer views, so the app's own adapter is unwrapped.
		return (BaseAdapter) ((HeaderViewListAdapter) listOf(page).getAdapter()).getWrappedAdapter();
	}

	/** The newest anchors' cell that shows this name, or null. */
	private static View cell(BaseAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing no convertView builds a fresh row each time, so the text reflects the
			// adapter's current data.
			View row = adapter.getView(i, null, null);
			for (int id : new int[] {R.id.linearOne, R.id.linearTwo}) {
				View cell = row.findViewById(id);
				// Only visible cells count; a row with one anchor hides its second cell.
				if (cell != null && cell.getVisibility() == View.VISIBLE && name.equals(text(cell, R.id.anchor_name))) {
					return cell;
				}
			}
		}
		return null;
	}

	/** The live rooms' row of this anchor, or -1. */
	private static int row(BaseAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemViewType(i) == 1 && name.equals(text(adapter.getView(i, null, null), R.id.anchor_name))) {
				return i;
			}
		}
		return -1;
	}

	private static String text(View parent, int id) {
		// A null parent or a missing view yields null, so waitFor conditions can be polled before
		// data arrives.
		TextView view = parent == null ? null : (TextView) parent.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	private static String cachedRows(Context context) {
		Cursor cursor = context.getContentResolver().query(Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "renqiAnchor"),
				null, "renqiId=?", new String[] {"1"}, null);
		// Returns null when no row with renqiId 1 is stored.
		String content = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("anchor_content")) : null;
		cursor.close();
		return content;
	}

	private static void assertHomePage(Intent intent, int accountId, int fromSource) {
		assertEquals(UserHomePage.class.getName(), intent.getComponent().getClassName());
		assertEquals(accountId, intent.getIntExtra("accountId", 0));
		assertEquals(fromSource, intent.getIntExtra("fromSource", 0));
	}

	/** Logs in as the login screen does (session, account id, logged-in flag); returns the account id. */
	private static int login(String phone, String password) throws Exception {
		// The password is MD5-hashed and then encrypted with CryptoUtil.KEY before sending, as the
		// login screen does.
		JSONObject body = new JSONObject().put("contact", phone)
				.put("password", CryptoUtil.encrypt(new Md5Util().getMd5(password), CryptoUtil.KEY));
		JSONObject session = new JSONObject(
				HttpHelper.create(ApiUrls.localLoginSecret, body.toString(), HeaderUtil.buildHeaders(true, false)).getLabel());
		SessionPrefs.getPreferences().setLoginId(session.getInt("user_id"));
		SessionPrefs.getPreferences().setSessionId(session.getString("session_id"));
		SessionPrefs.getPreferences().setUserLoggedIn(true);
		return session.getInt("user_id");
	}

	private static JSONObject anchorIn(String url, String name) throws Exception {
		// Reads a list from the server with login headers and returns the entry with this
		// nickname, or fails the test if none matches.
		JSONArray objects = new JSONObject(HttpHelper.get(url, HeaderUtil.buildHeaders(false, true)).getLabel())
				.getJSONArray("objects");
		for (int i = 0; i < objects.length(); i++) {
			if (name.equals(objects.getJSONObject(i).getString("nickname"))) {
				return objects.getJSONObject(i);
			}
		}
		throw new AssertionError(name + " not in " + url);
	}

	private static boolean following(String url, String name) throws Exception {
		return anchorIn(url, name).getBoolean("is_my_following");
	}

	private static int accountOf(String name) throws Exception {
		return anchorIn(ApiUrls.latestTime, name).getInt("account_id");
	}

	/** The read count that the server holds for a notice, as its show list gives it. */
	public static int readCount(int noticeId) {
		try {
			// Asks the server without headers and scans its show list for the notice.
			JSONArray objects = new JSONObject(HttpHelper.get(ApiUrls.noticeShow, null).getLabel()).getJSONArray("objects");
			for (int i = 0; i < objects.length(); i++) {
				if (objects.getJSONObject(i).getInt("notice_id") == noticeId) {
					return objects.getJSONObject(i).getInt("read_count");
				}
			}
		} catch (Exception e) {
			// Checked exceptions are wrapped so the method can be called inside a waitFor lambda.
			throw new AssertionError(e);
		}
		// -1 when the notice is not in the list.
		return -1;
	}

	/** Runs the main looper (and its clock, for delayed loads) until the condition holds; the workers run on. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds, each advancing the looper clock 20ms and sleeping 20ms so worker
		// threads can finish, about 10 seconds of looper time before failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
