/*
 * Drives the user home page, its info edit screen and the fans list under Robolectric against the
 * server at ApiUrls.getApiHost(). setUp registers a fresh anchor and a fresh plain user through
 * the operator endpoint and keeps their ids. Each test logs in through SettingsTest, opens
 * UserHomePage for an account id, and taps views in the list header or in rows built straight from
 * the adapter. Server state is checked through HttpHelper after each tap. waitFor sleeps and runs
 * the main looper until worker-thread results reach the screen. tearDown logs out, so the next
 * test starts with nobody logged in.
 */
package com.kk.zhubojie.anchors.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.kk.component.views.HomePageListView;
import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.db.UserDao;
import com.kk.zhubojie.detail.DynamicDetailActivity;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.hot.GrapeGridview;
import com.kk.zhubojie.mine.AnchorSearchAdapter;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.set.SettingsTest;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.zaltatro.framework.imagecrop.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import multi_image.ImageDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home page, its edit screen and the fans list, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class UserHomePageTest {
	/**
	 * Seeded from the clock modulo 1,000,000, so separate runs tend to start at different numbers;
	 * each setUp takes two values, one per account.
	 */
	private static int nextPhone = (int) (System.nanoTime() % 1000000);
	private String anchorPhone, userPhone;
	private int anchorId, userId;

	@Before
	public void setUp() throws Exception {
		// Declares a camera to the shadow PackageManager, so code that asks for FEATURE_CAMERA
		// finds one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// The modulo keeps the counter to eight digits, so a counter of 4521 gives "13700004521",
		// always eleven characters.
		anchorPhone = "137" + String.format("%08d", nextPhone++ % 100000000);
		userPhone = "137" + String.format("%08d", nextPhone++ % 100000000);
		JSONArray accounts = new JSONArray()
				.put(new JSONObject().put("phone", anchorPhone).put("password", "pw1234").put("nickname", "主播A")
						.put("gender", "f").put("description", "唱歌").put("color", "#E57373")
						.put("anchor", new JSONObject().put("platform_id", 1).put("room_number", "123")))
				.put(new JSONObject().put("phone", userPhone).put("password", "pw1234").put("nickname", "用户U")
						.put("gender", "m").put("color", "#81C784"));
		// The response's ids array is read in the same order as the accounts array, so index 0 is
		// the anchor and index 1 the user.
		JSONArray ids = new JSONObject(HttpHelper.create(ApiUrls.getApiHost() + "/operator/accounts",
				accounts.toString(), HeaderUtil.buildHeaders(true, false)).getLabel()).getJSONArray("ids");
		anchorId = ids.getInt(0);
		userId = ids.getInt(1);
	}

	@After
	public void tearDown() {
		// the login state lives in a singleton that outlasts the test
		UserManager.logout();
	}

	@Test
	public void anchorPageFollowLikeCommentAndTheUsersFollowedAnchors() throws Exception {
		// The anchor posts the message while logged in as itself; the page is then viewed by the
		// other account.
		login(anchorPhone);
		JSONObject picture = new JSONObject().put("picture", ApiUrls.getApiHost() + "/files/none").put("picWidth", 300)
				.put("picHeight", 200);
		JSONObject content = new JSONObject().put("text", "今晚唱歌").put("message_type", 0)
				.put("picArray", new JSONArray().put(picture).put(picture).put(picture));
		HttpHelper.create(ApiUrls.anchorRoot + anchorId + "/message", new JSONObject().put("message_title", "今晚唱歌")
				.put("message_content", content.toString()).toString(), HeaderUtil.buildHeaders(true, true));
		// Viewing as a non-owner is why the edit button is expected to be hidden.
		login(userPhone);
		UserHomePage page = open(anchorId);
		// One row means the page holds exactly the message posted above.
		waitFor(() -> adapter(page) instanceof AnchorDynamicAdapter && adapter(page).getCount() == 1);
		HomePageListView list = page.findViewById(R.id.anchorHomePage);
		assertEquals("主播A", text(page, R.id.anchor_homepage_title));
		assertEquals(View.GONE, page.findViewById(R.id.anchor_edit).getVisibility());
		assertEquals("0", text(list, R.id.fansNum));
		assertEquals(3, ((GrapeGridview) row(page, list).findViewById(R.id.hot_item_gridview)).getAdapter().getCount());

		// follow, then unfollow: the fan count follows and the other screens hear of it
		click(list, R.id.attentionLinear);
		// The fan count sits in the list header, so it is read from the list rather than from the
		// activity.
		waitFor(() -> "1".equals(text(list, R.id.fansNum)));
		assertEquals("已关注", text(list, R.id.attention));
		// getBroadcastIntents keeps every broadcast sent during the test, so this passes if the
		// follow sent the action at any point so far.
		assertTrue(broadcast("com.kk.zhubojie.attention.success"));
		click(list, R.id.attentionLinear);
		waitFor(() -> "0".equals(text(list, R.id.fansNum)));
		assertTrue(broadcast("com.kk.zhubojie.cancel.attention.success"));

		// like the dynamic; comment opens its detail at the comment box; share offers the platforms
		click(row(page, list), R.id.item_praise_linearlayout);
		waitFor(() -> "1".equals(text(row(page, list), R.id.hot_item_textview_praise)));
		// The message id is read back from the server so it can be compared with the extra that
		// the comment button puts on the detail intent.
		int messageId = new JSONObject(HttpHelper.get(ApiUrls.anchorRoot + anchorId + "/message/latest",
				HeaderUtil.buildHeaders(false, true)).getLabel()).getJSONArray("objects").getJSONObject(0).getInt("message_id");
		// is_like of 1 shows the like reached the server, not only the on-screen counter.
		assertEquals(1, new JSONObject(HttpHelper.get(ApiUrls.anchorRoot + anchorId + "/message/" + messageId,
				HeaderUtil.buildHeaders(false, true)).getLabel()).getInt("is_like"));
		click(row(page, list), R.id.item_comment_linearlayout);
		// Robolectric records started activities without launching them, so the test reads the
		// intent that was queued.
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(DynamicDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra("isFromCommentButton", false));
		assertEquals(messageId, detail.getIntExtra("messageId", 0));
		click(row(page, list), R.id.item_share_linearlayout);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// the album tab; the avatar opens the picture viewer
		click(list, R.id.photo);
		assertTrue(adapter(page) instanceof AnchorPhotoAdapter);
		click(list, R.id.item_anchro_head_img);
		assertEquals("multi_image.ImagePagerWithWHActivity", shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// the floating tab bar shows once the header's bar has scrolled under the title
		list.setSelectionFromTop(1, -2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, page.findViewById(R.id.anchor_stack).getVisibility());

		// a user's own page lists the anchors followed; a row opens that anchor's page
		click(list, R.id.dongtai);
		click(list, R.id.attentionLinear);
		waitFor(() -> "1".equals(text(list, R.id.fansNum)));
		UserHomePage own = open(userId);
		waitFor(() -> adapter(own) instanceof AnchorSearchAdapter);
		HomePageListView ownList = own.findViewById(R.id.anchorHomePage);
		assertEquals("我关注的主播", text(ownList, R.id.attentionTextTip));
		assertEquals(View.VISIBLE, own.findViewById(R.id.anchor_edit).getVisibility());
		// The test expects list position 2 to be the followed anchor's row; its accountId extra
		// must be the anchor's id.
		ownList.performItemClick(null, 2, 2);
		assertEquals(anchorId, shadowOf(own).getNextStartedActivity().getIntExtra("accountId", 0));
	}

	@Test
	public void ownAlbumAddAndDeleteThenEditInfo() throws Exception {
		login(anchorPhone);
		UserHomePage page = open(anchorId);
		waitFor(() -> adapter(page) instanceof AnchorDynamicAdapter);
		HomePageListView list = page.findViewById(R.id.anchorHomePage);
		ShadowActivity shadow = shadowOf(page);

		// add a photo through the camera: uploaded, then the album is saved
		click(list, R.id.photo);
		// The new photo takes cell 0 and the grid grows from one cell to two, so before the upload
		// cell 0 is the only cell and opens the photo menu.
		click(cell(page, list, 0), R.id.hot_girdview_item_iv);
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_fromCamera).performClick();
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(CustomCameraActivity.class.getName(), camera.getComponent().getClassName());
		// The file must exist at the requested savePath before the result is delivered, since the
		// page uploads what the camera was told to save there.
		writePhoto(camera.getStringExtra("savePath"));
		shadow.receiveResult(camera, Activity.RESULT_OK, new Intent());
		waitFor(() -> grid(page, list).getCount() == 2);
		// album() returns the bare picture string when the album holds exactly one entry.
		String picture = new JSONObject(album()).getString("picture");
		assertTrue(picture.startsWith("http://"));

		// delete it through the picture screen
		click(cell(page, list, 0), R.id.hot_girdview_item_iv);
		Intent detail = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The deletePic extra names the picture, as the picture screen would report it, for the
		// page to drop from the album.
		shadow.receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("deletePic", picture));
		waitFor(() -> grid(page, list).getCount() == 1);
		assertEquals("[]", album());

		// edit: an empty name is refused; then a new name, description and logo are saved
		page.findViewById(R.id.anchor_edit).performClick();
		Intent editIntent = shadow.getNextStartedActivityForResult().intent;
		// The edit screen is built from the captured intent, because started activities are never
		// launched by Robolectric.
		AnchorInfoEditActivity edit = Robolectric.buildActivity(AnchorInfoEditActivity.class, editIntent).setup().get();
		assertEquals("主播A", text(edit, R.id.station_info_edit_name_et));
		((TextView) edit.findViewById(R.id.station_info_edit_name_et)).setText(" ");
		click(edit.getWindow().getDecorView(), R.id.save_button);
		assertEquals(edit.getString(R.string.anchor_name_not_null), ShadowToast.getTextOfLatestToast());
		((TextView) edit.findViewById(R.id.station_info_edit_name_et)).setText("新名字");
		((TextView) edit.findViewById(R.id.station_info_edit_desc_et)).setText("新简介");
		click(edit.getWindow().getDecorView(), R.id.station_info_edit_logo_iv);
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_fromCamera).performClick();
		ShadowActivity editShadow = shadowOf(edit);
		camera = editShadow.getNextStartedActivityForResult().intent;
		writePhoto(camera.getStringExtra("savePath"));
		editShadow.receiveResult(camera, Activity.RESULT_OK, new Intent());
		// After the camera result, the edit screen starts the crop screen, which is built and
		// saved here so its result intent can be fed back.
		Intent crop = editShadow.getNextStartedActivityForResult().intent;
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		cropImage.findViewById(R.id.save).performClick();
		editShadow.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropImage).getResultIntent());
		click(edit.getWindow().getDecorView(), R.id.save_button);
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The screen is expected to finish on a delay after the success toast, so the looper is
		// advanced 1.5 s before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		assertTrue(edit.isFinishing());
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals(101, shadowOf(edit).getResultCode());
		assertEquals("新名字", result.getStringExtra("anchorName"));
		JSONObject info = new JSONObject(HttpHelper.get(ApiUrls.accountAnchor + anchorId, HeaderUtil.buildHeaders(false, true))
				.getLabel()).getJSONObject("account_info");
		assertEquals("新简介", info.getString("description"));
		assertEquals(result.getStringExtra("logoUrl"), info.getString("logo_image_url"));
		// The nickname is also written to the local user table on a worker thread, hence the wait.
		waitFor(() -> "新名字".equals(UserDao.getInstance().queryUser("user_id = ?", new String[] { "" + anchorId }).getNickname()));
		assertEquals(result.getStringExtra("logoUrl"), UserManager.getCurrentUser().getUserHeadUrl());
		// Returns the edit screen's result to the home page with the same code 101, which should
		// refresh the title.
		shadow.receiveResult(editIntent, 101, result);
		waitFor(() -> "新名字".equals(text(page, R.id.anchor_homepage_title)));
	}

	@Test
	public void fansListOpensAFanAndRemovesOne() throws Exception {
		login(userPhone);
		// The user follows the anchor through the API, so the fans list has one entry before any
		// screen opens.
		HttpHelper.put(ApiUrls.anchorStatus + anchorId + "/follow", null, HeaderUtil.buildHeaders(false, true));
		login(anchorPhone);
		UserHomePage page = open(anchorId);
		waitFor(() -> adapter(page) instanceof AnchorDynamicAdapter);
		click(page.findViewById(R.id.anchorHomePage), R.id.fansLinear);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("isMyself", false));
		FansListActivity fans = Robolectric.buildActivity(FansListActivity.class, intent).setup().get();
		ZhibojieListView list = fans.findViewById(R.id.fans_listview);
		// The list counts its header rows, so data has arrived only once the count exceeds the
		// header count.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		assertEquals("用户U", text(row, R.id.item_user_name));
		// Position equal to the header count is the first data row, the single fan.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals(userId, shadowOf(fans).getNextStartedActivity().getIntExtra("accountId", 0));

		// removing is confirmed first: cancelled, the fan stays
		click(row, R.id.fans_remove_linearlayout);
		// Cancelling the confirm dialog must leave the remove button enabled and the server still
		// listing one follower.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancle_but).performClick();
		assertTrue(row.findViewById(R.id.fans_remove_linearlayout).isEnabled());
		assertEquals(1, followers().length());
		click(row, R.id.fans_remove_linearlayout);
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		// Removing the only fan leaves the list empty, which shows the empty layout.
		waitFor(() -> fans.findViewById(R.id.fans_empty_layout).getVisibility() == View.VISIBLE);
		assertTrue(broadcast("com.kk.zhubojie.fans.info.update"));
		assertEquals(0, followers().length());
	}

	// ------------------------------------------------------------------ helpers

	/** The album as the server holds it: its one picture, or "[]" when empty. */
	private String album() throws Exception {
		// The album field is a JSON array stored as a string, so it is parsed a second time.
		JSONArray album = new JSONArray(new JSONObject(HttpHelper.get(ApiUrls.accountAnchor + anchorId,
				HeaderUtil.buildHeaders(false, true)).getLabel()).getJSONObject("anchor_info").getString("album"));
		// One entry gives that entry's string; zero entries give "[]", and two or more give the
		// array text.
		return album.length() == 1 ? album.getString(0) : album.toString();
	}

	private JSONArray followers() throws Exception {
		return new JSONObject(HttpHelper.get(ApiUrls.anchorStat + anchorId + "/follower/latest",
				HeaderUtil.buildHeaders(true, true)).getLabel()).getJSONArray("objects");
	}

	private static GrapeGridview grid(UserHomePage page, HomePageListView list) {
		// The album grid lives inside the first row, so it is found in a freshly built row view.
		return (GrapeGridview) row(page, list).findViewById(R.id.anchor_photo_gridview);
	}

	private static View cell(UserHomePage page, HomePageListView list, int position) {
		GrapeGridview grid = grid(page, list);
		// A null convertView makes the adapter build a new cell, whose click listeners run when a
		// child is tapped.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static void writePhoto(String path) throws Exception {
		File file = new File(path);
		// The save path's directory may not exist yet, so it is created before writing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a 300x200 image as JPEG at quality 90, which gives the page and crop screens
			// a decodable file.
			android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Logs in through the login screen, as a user does. */
	private static void login(String phone) throws Exception {
		SettingsTest.logIn(phone, "pw1234");
	}

	private static UserHomePage open(int accountId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserHomePage.class).putExtra("accountId", accountId);
		return Robolectric.buildActivity(UserHomePage.class, intent).setup().get();
	}

	private static ListAdapter adapter(UserHomePage page) {
		ListAdapter adapter = ((HomePageListView) page.findViewById(R.id.anchorHomePage)).getAdapter();
		// Unwraps the HeaderViewListAdapter the list adds for its header, so instanceof checks see
		// the page's own adapter and position 0 is the first data row.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The first row of the list below the header, as the adapter makes it. */
	private static View row(UserHomePage page, HomePageListView list) {
		// With a null convertView this builds a new, detached row each call, so it reflects the
		// adapter's current data.
		return adapter(page).getView(0, null, list);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void click(View parent, int id) {
		parent.findViewById(id).performClick();
		// Idling after the click runs the main-thread work the click posted before the test reads
		// the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean broadcast(String action) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Lets the screens' worker threads and the server answer, running the main looper meanwhile. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A 15 s deadline; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The pause gives worker threads and the server time to answer; the idle then delivers
			// anything they posted to the main thread.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
