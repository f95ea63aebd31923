/*
 * Drives the Mine tab and the screens it opens under Robolectric, and checks their views, the
 * intents they start and what the server at the host named by a system property stored. Each test
 * creates its own accounts with account(), which records their ids for the @After cleanup and
 * their phones for login(). openMine() puts a fresh MineFragment in a bare host activity and
 * stores it in fields that assertStarts() and notifyScreen() read, so it must run before them.
 * Checks that depend on network results go through waitFor(), which pumps the main looper and
 * sleeps until the condition holds.
 */
package com.kk.zhubojie.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.kk.zhubojie.anchors.fragment.AnchorsTabTest.readCount;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import appserver.ZhuBoJieServer;

import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.FansListActivity;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.db.UserDao;
import com.kk.zhubojie.db.entity.User;
import com.kk.zhubojie.detail.DynamicDetailActivity;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.model.LivePreview;
import com.kk.zhubojie.model.NoticeRequest;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.praise.FollowApi;
import com.kk.zhubojie.praise.NoticeApi;
import com.kk.zhubojie.praise.ServerApi;
import com.kk.zhubojie.set.SettingActivity;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.CryptoUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.kk.zhubojie.widget.wheel.WheelView;
import com.zaltatro.framework.component.digest.Md5Util;
import com.zaltatro.framework.imagecrop.CropImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Mine tab and the screens it opens, against stubs/server, each test with accounts of its own. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
	/**
	 * Base of the operator account route: account() posts to this path plus "s", and the cleanup
	 * deletes OPERATOR + "/" + id.
	 */
	private static final String OPERATOR = System.getProperty(ZhuBoJieServer.HOST_PROPERTY) + "/operator/account";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Ids of every account this test instance created, appended by account() and deleted one by
	 * one after the test.
	 */
	private final JSONArray accounts = new JSONArray();
	/**
	 * Replaced on each openMine() call, so later assertStarts() calls tap views of the newest tab.
	 */
	private FragmentActivity host;
	private MineFragment mine;

	/**
	 * Logs out before deleting, so no session of a deleted account stays stored for the next test.
	 */
	@After
	public void logOutAndRemoveAccounts() throws Exception {
		UserManager.logout();
		for (int i = 0; i < accounts.length(); i++) {
			HttpHelper.delete(OPERATOR + "/" + accounts.getInt(i), null);
		}
	}

	@Test
	public void plainUserSeesCountsAndOpensTheEntries() throws Exception {
		// A non-null room makes the account an anchor on the given platform; a null room makes a
		// plain user.
		int anchor = account("主播甲", 1, "30001");
		int user = account("用户甲", 0, null);
		login(user);
		assertEquals(200, FollowApi.follow(anchor).getCode());
		openMine();
		// The name arrives from a background load, so the assertions below wait for it before
		// reading the other views.
		waitFor(() -> "用户甲".equals(text(host, R.id.myname)));
		assertEquals("申请主播", text(host, R.id.apply));
		// For a plain user, the fans count is hidden and the notice and message areas are removed
		// from layout.
		assertEquals(View.INVISIBLE, host.findViewById(R.id.myfansNum).getVisibility());
		assertEquals(View.GONE, host.findViewById(R.id.noticeLinear).getVisibility());
		assertEquals(View.GONE, host.findViewById(R.id.messageFrame).getVisibility());

		// assertStarts returns the started intent, so the extras the tab put on it can be checked
		// in the same line.
		assertEquals(user, assertStarts(R.id.myAttention, AttentionAnchorsActivity.class).getIntExtra("accountId", 0));
		assertStarts(R.id.myCommentLiner, CommentActivity.class);
		assertEquals(user, assertStarts(R.id.yugaoLinear, ShowPreviewActivity.class).getIntExtra("accountId", 0));
		assertTrue(assertStarts(R.id.my_head_img, UserHomePage.class).getBooleanExtra("isFromMyTab", false));
		assertEquals(user, assertStarts(R.id.hot_action_bar_right_frameLayout, SettingActivity.class).getIntExtra("accountId", 0));

		// a notice of a followed anchor counts on the tab once it reloads
		login(anchor);
		// notice() uses the logged-in session, so the anchor must be logged in to create its own
		// notice.
		notice(anchor, "今晚八点唱歌", 0);
		// Back as the user, so the reload counts notices of anchors this user follows.
		login(user);
		// This broadcast makes the tab reload, and the count appears only after that reload.
		app.sendBroadcast(new Intent("com.kk.zhubojie.notice.info.update"));
		waitFor(() -> "1".equals(text(host, R.id.yugaoNum)));

		// The logout broadcast alone resets the tab's name and hides the login area, with the
		// session still stored.
		app.sendBroadcast(new Intent("com.kk.zhubojie.login.out"));
		waitFor(() -> "未登录".equals(text(host, R.id.myname)));
		assertEquals(View.GONE, host.findViewById(R.id.loginLiner).getVisibility());
		// Clears the stored session, so the apply tap below goes to the login screen.
		UserManager.logout();
		assertStarts(R.id.apply, LoginActivity.class);
	}

	@Test
	public void followedAnchorsUnfollowAndFollowAgain() throws Exception {
		int anchor = account("主播乙", 2, "30002");
		int user = account("用户乙", 0, null);
		login(user);
		FollowApi.follow(anchor);
		openMine();
		waitFor(() -> "用户乙".equals(text(host, R.id.myname)));
		// The screen is built from the intent the tab started, so it sees the same accountId
		// extra.
		AttentionAnchorsActivity screen = Robolectric
				.buildActivity(AttentionAnchorsActivity.class, assertStarts(R.id.myAttention, AttentionAnchorsActivity.class))
				.setup().get();
		// Unwrapped from the header adapter, so position 0 is the first anchor and not the list's
		// header.
		ListAdapter rows = rows(screen, R.id.attention_anchors_fragment);
		waitFor(() -> rows.getCount() == 1);
		assertEquals("主播乙", text(row(rows, 0), R.id.item_anchro_name));
		assertEquals("取消关注", text(row(rows, 0), R.id.attention));

		// The same button toggles the follow; the server's following list is checked empty after
		// the first tap.
		row(rows, 0).findViewById(R.id.attentionLinear).performClick();
		waitFor(() -> "关注".equals(text(row(rows, 0), R.id.attention)));
		assertEquals(0, new JSONObject(HttpHelper.get(ApiUrls.accountStat + user + "/following/latest",
				HeaderUtil.buildHeaders(false, true)).getLabel()).getJSONArray("objects").length());
		row(rows, 0).findViewById(R.id.attentionLinear).performClick();
		waitFor(() -> "取消关注".equals(text(row(rows, 0), R.id.attention)));

		// Tapping the row body opens the anchor's home page, with the anchor's id as the
		// "anchorId" extra.
		row(rows, 0).findViewById(R.id.item_rl).performClick();
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserHomePage.class.getName(), home.getComponent().getClassName());
		assertEquals(anchor, home.getIntExtra("anchorId", 0));
	}

	@Test
	public void commentMessagesOpenTheDetailAndClearTheRedDot() throws Exception {
		int anchor = account("主播丙", 3, "30003");
		int user = account("用户丙", 0, null);
		login(anchor);
		// The anchor posts a text message, and its message_id is what the comment and the detail
		// intent refer to.
		JSONObject post = new JSONObject(new ServerApi().sendAnchorMessage(anchor, "今天的歌",
				new JSONObject().put("text", "今天的歌").put("message_type", 0).toString()).getLabel());
		int message = post.getInt("message_id");
		login(user);
		// Commenting as the user, so the comment belongs to someone other than the message's
		// anchor.
		JSONObject comment = new JSONObject(HttpHelper.create(ApiUrls.messageBase + message + "/comment",
				new JSONObject().put("content", "好听").toString(), HeaderUtil.buildHeaders(true, true)).getLabel());

		// Logged in as the anchor again, so the tab counts comments on the anchor's messages.
		login(anchor);
		openMine();
		waitFor(() -> "1".equals(text(host, R.id.pinlunNum)));
		// A comment count above zero shows the message frame that acts as the red dot.
		assertEquals(View.VISIBLE, host.findViewById(R.id.messageFrame).getVisibility());
		CommentActivity screen = Robolectric
				.buildActivity(CommentActivity.class, assertStarts(R.id.myCommentLiner, CommentActivity.class)).setup().get();
		ListAdapter rows = rows(screen, R.id.comment_fragment);
		// an empty list shows one placeholder row
		waitFor(() -> "用户丙".equals(text(row(rows, 0), R.id.repler_name)));
		// With the comment loaded the count stays one, so the real row takes the placeholder's
		// place instead of joining it.
		assertEquals(1, rows.getCount());
		assertEquals("好听", text(row(rows, 0), R.id.reply_content));
		assertEquals("今天的歌", text(row(rows, 0), R.id.dynamic_content));
		// the list's broadcast takes the tab's red dot away
		waitFor(() -> host.findViewById(R.id.messageFrame).getVisibility() == View.GONE);

		// The message area of the row opens the message's detail, and the reply button opens a
		// reply to that one comment.
		row(rows, 0).findViewById(R.id.messageLinear).performClick();
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(DynamicDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(message, detail.getIntExtra("messageId", 0));
		assertEquals(anchor, detail.getIntExtra("anchorId", 0));
		row(rows, 0).findViewById(R.id.reply).performClick();
		Intent reply = shadowOf(screen).getNextStartedActivity();
		assertEquals(comment.getInt("comment_id"), reply.getIntExtra("comment_id", 0));
		assertTrue(reply.getBooleanExtra("fromMessageListReply", false));
	}

	@Test
	public void aCommentListReplyWithoutItsListShowsTheServerErrorTip() throws Exception {
		login(account("用户戊", 0, null));
		// ApiUrls.commentList is a static field, so the original value is kept here and restored
		// in the finally block for later tests.
		String list = ApiUrls.commentList;
		// a 200 whose body holds no "objects"
		ApiUrls.commentList = ApiUrls.followMessage + "/new";
		try {
			// Built without an intent, since the error path needs no extras.
			CommentActivity screen = Robolectric.buildActivity(CommentActivity.class).setup().get();
			// The tip layout only becomes visible once the background load returns, so the test
			// waits for it.
			waitFor(() -> screen.findViewById(R.id.tip_layout).getVisibility() == View.VISIBLE);
			assertEquals(screen.getString(R.string.tip_layout_server_error), text(screen, R.id.tip_textview));
		} finally {
			ApiUrls.commentList = list;
		}
	}

	@Test
	public void showPreviewsCopyTheRoomAndHighlightThePushedNotice() throws Exception {
		// Platform 1 with room "30004"; the room number is what the copy step later puts on the
		// clipboard.
		int anchor = account("主播丁", 1, "30004");
		int user = account("用户丁", 0, null);
		login(user);
		FollowApi.follow(anchor);
		login(anchor);
		// a notice as the server stores it (notice_content a JSON string with its picture) back through NoticeApi
		int notice = notice(anchor, "周末户外直播", 0);
		// Read back as the anchor; the only notice is at index 0.
		LivePreview own = NoticeApi.getNotices(anchor).getPreviews().get(0);
		assertEquals("周末户外直播", own.getContent());
		assertEquals("http://pic.example/1.jpg", own.getPicUrl());
		// The notice starts now (0 days ahead), and it reads back with the status "showing".
		assertEquals("showing", own.getStatus());

		login(user);
		openMine();
		waitFor(() -> "用户丁".equals(text(host, R.id.myname)));
		// The extras a push would carry are added to the tab's own intent, and the notice_id extra
		// is what highlights that notice's row.
		Intent pushed = assertStarts(R.id.yugaoLinear, ShowPreviewActivity.class).putExtra("notice_id", notice)
				.putExtra("anchor_id", anchor).putExtra("account_id", anchor);
		ShowPreviewActivity screen = Robolectric.buildActivity(ShowPreviewActivity.class, pushed).setup().get();
		ListAdapter rows = rows(screen, R.id.attention_anchors_preview);
		// Rows load in the background; the followed anchor's single notice makes exactly one row.
		waitFor(() -> rows.getCount() == 1);
		View item = row(rows, 0);
		assertEquals("主播丁", text(item, R.id.anchor_name));
		assertEquals("周末户外直播", text(item, R.id.description));
		assertEquals(View.VISIBLE, item.findViewById(R.id.livingLinear).getVisibility());
		// getCreatedFromResId tells which drawable the background came from, which is how the
		// highlight is detected.
		assertEquals(R.drawable.sp_notice_highlight_bg,
				shadowOf(item.findViewById(R.id.sp_notic_bg_ll).getBackground()).getCreatedFromResId());

		// The living area asks first; confirming copies the room number to the clipboard and then
		// starts an intent whose data is the channel download URL.
		item.findViewById(R.id.livingLinear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		assertEquals("30004", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		Intent jump = shadowOf(screen).getNextStartedActivity();
		assertEquals(ToolUtils.getChannelDownloadUrl("YY"), jump.getDataString());
		// readCount comes from AnchorsTabTest and counts reads of the notice; the copy step marks
		// it read once.
		waitFor(() -> readCount(notice) == 1);

		ListView list = (ListView) screen.findViewById(R.id.attention_anchors_preview);
		list.performItemClick(item, 1, 1); // row 0 is the list's pull header
		// Only the first started intent is read here, and its accountId is the anchor's.
		assertEquals(anchor, shadowOf(screen).getNextStartedActivity().getIntExtra("accountId", 0));
	}

	@Test
	public void anchorSetsEditsAndCancelsItsNotice() throws Exception {
		// A fresh anchor has no notice, so the notice line asks to set one.
		int anchor = account("主播戊", 2, "30005");
		login(anchor);
		openMine();
		// Wait for the anchor's data first; until it loads, the apply button and fans count may
		// not reflect an anchor yet.
		waitFor(() -> "点击设置".equals(text(host, R.id.noticeType)));
		assertEquals(View.GONE, host.findViewById(R.id.apply).getVisibility());
		assertEquals("粉丝：0", text(host, R.id.myfansNum));
		// The fans count is also a link to the fans list for this anchor.
		assertEquals(anchor, assertStarts(R.id.myfansNum, FansListActivity.class).getIntExtra("anchorId", 0));
		BroadcastNotifyActivity screen = notifyScreen();
		assertEquals("设置开播通知", text(screen, R.id.client_layer_title_text));

		// too short a text, then an end not after the start (the end wheel on today's first minute)
		setText(screen, R.id.bn_edit_notify_text, "开播啦");
		// The title bar's help button is the save action on this screen; each failed check shows a
		// dialog with the reason.
		screen.findViewById(R.id.client_layer_help_button).performClick();
		waitFor(() -> screen.getString(R.string.dynamic_text_too_short).equals(dialogText()));
		setText(screen, R.id.bn_edit_notify_text, "今晚八点准时开播");
		// Day 0, hour item 0, minute item 0 is the earliest end the picker offers today, which is
		// not after the start.
		pickEnd(screen, 0);
		screen.findViewById(R.id.client_layer_help_button).performClick();
		waitFor(() -> screen.getString(R.string.time_start_more_end).equals(dialogText()));

		// tomorrow's end, and a picture from the camera
		pickEnd(screen, 1);
		assertEquals("明天", text(screen, R.id.end_day_text));
		// With the camera feature present, the picture menu offers the camera entry tapped next.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		screen.findViewById(R.id.add_anchor_img).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_fromCamera).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(CustomCameraActivity.class.getName(), camera.getComponent().getClassName());
		// The camera activity would write its picture to savePath; the test writes a real JPEG
		// there instead.
		Files.write(new File(camera.getStringExtra("savePath")).toPath(), jpeg());
		// An empty result intent is enough, as the screen takes the picture from savePath.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.show_anchor_img).getVisibility());
		screen.findViewById(R.id.client_layer_help_button).performClick();
		// The screen finishes only after the save succeeds, so isFinishing marks the save as done.
		waitFor(screen::isFinishing);
		LivePreview saved = NoticeApi.getNotices(anchor).getPreviews().get(0);
		assertEquals("今晚八点准时开播", saved.getContent());
		// The picture was uploaded, so the stored URL points at the server's files path and not at
		// a local file.
		assertTrue(saved.getPicUrl().startsWith(System.getProperty(ZhuBoJieServer.HOST_PROPERTY) + "/files/"));
		// The chosen end day (1, tomorrow) is kept in preferences.
		assertEquals(1, ZhuBoJiePrefs.getNoticeEndDay());
		waitFor(() -> text(host, R.id.noticeType).endsWith("开播  点击修改"));

		// With a notice saved, the same entry opens the screen in edit mode, prefilled with the
		// saved text.
		BroadcastNotifyActivity edit = notifyScreen();
		assertEquals("修改开播通知", text(edit, R.id.client_layer_title_text));
		assertEquals("今晚八点准时开播", text(edit, R.id.bn_edit_notify_text));
		setText(edit, R.id.bn_edit_notify_text, "今晚九点准时开播");
		edit.findViewById(R.id.client_layer_help_button).performClick();
		waitFor(edit::isFinishing);
		assertEquals("今晚九点准时开播", NoticeApi.getNotices(anchor).getPreviews().get(0).getContent());

		BroadcastNotifyActivity cancel = notifyScreen();
		cancel.findViewById(R.id.bn_btn_cancel_notify).performClick();
		// Lets 800 ms of delayed main-looper work run before the latest dialog is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		waitFor(cancel::isFinishing);
		assertTrue(NoticeApi.getNotices(anchor).getPreviews().isEmpty());
		// After the cancel the tab goes back to its no-notice text.
		waitFor(() -> "点击设置".equals(text(host, R.id.noticeType)));
	}

	@Test
	public void applyToBeAnAnchorGoesUnderReview() throws Exception {
		// A plain user, so the tab shows the apply button and not the fans count.
		login(account("用户己", 0, null));
		openMine();
		waitFor(() -> "申请主播".equals(text(host, R.id.apply)));
		host.findViewById(R.id.apply).performClick();
		// Started for a result, so the result code of the apply screen can be fed back to the tab
		// below.
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		ApplyAnchorActivity screen = Robolectric.buildActivity(ApplyAnchorActivity.class, started).setup().get();
		ViewGroup form = (ViewGroup) screen.findViewById(R.id.apply_plat_linearlayout);
		// The platform form is filled by a background load; its children are indexed by position
		// below.
		waitFor(() -> form.getChildCount() > 0);

		// With no platform chosen, "next" shows a prompt dialog instead of going on.
		screen.findViewById(R.id.apply_plat_next_btn).performClick();
		assertEquals("请选择您的直播平台 ", dialogText());
		// Child 1 of the form is the YY platform item.
		View yy = form.getChildAt(1);
		assertEquals("YY", text(yy, R.id.apply_anchor_item_plat_text));
		yy.performClick(); // the layout's own item listener
		assertTrue(((RadioButton) yy.findViewById(R.id.apply_anchor_item_plat_radiobtn)).isChecked());
		yy.findViewById(R.id.apply_anchor_item_plat_layout).performClick();
		setText(screen, R.id.apply_anchor_item_edittext, "10010");
		screen.findViewById(R.id.apply_plat_next_btn).performClick();
		// With the platform chosen but the user ID still empty, the next check fails on that
		// field.
		assertEquals("请输入您的用户ID号", dialogText());
		// Child 11 holds the user ID field, made visible once a platform was chosen.
		TextView id = (TextView) form.getChildAt(11).findViewById(R.id.apply_anchor_item_edittext_invite);
		assertEquals(View.VISIBLE, id.getVisibility());
		id.setText("yy123");
		// Child 13 is the category item; after it is tapped the first step passes and the photo
		// step shows.
		form.getChildAt(13).findViewById(R.id.apply_anchor_item_category_layout).performClick();
		screen.findViewById(R.id.apply_plat_next_btn).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.apply_anchor_photo_layout).getVisibility());

		// the photo: camera, then the 3:4 crop
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		screen.findViewById(R.id.apply_photo_left_img).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_fromCamera).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// After the camera result, the screen starts the crop at once, with a 3:4 aspect.
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(3, crop.getIntExtra("aspectX", 0));
		assertEquals(4, crop.getIntExtra("aspectY", 0));
		// 375 × 500 is exactly 3:4, the shape the crop asks for.
		Bitmap photo = Bitmap.createBitmap(375, 500, Bitmap.Config.ARGB_8888);
		// The crop result carries the bitmap itself in the "data" extra.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent("inline-data").putExtra("data", photo));
		assertTrue(screen.findViewById(R.id.apply_photo_btn).isEnabled());

		((CheckBox) screen.findViewById(R.id.apply_user_agreement_btn)).setChecked(false);
		screen.findViewById(R.id.apply_photo_btn).performClick();
		// Without the agreement ticked, submitting shows a prompt and does not send.
		assertEquals("请阅读并同意主播协议", dialogText());
		((CheckBox) screen.findViewById(R.id.apply_user_agreement_btn)).setChecked(true);
		screen.findViewById(R.id.apply_photo_btn).performClick();
		waitFor(screen::isFinishing);
		// The screen finishes with result code 50 once the application is accepted.
		assertEquals(50, shadowOf(screen).getResultCode());
		// Fed back to the tab, code 50 switches the apply button to the under-review text at once.
		shadowOf(host).receiveResult(started, 50, null);
		assertEquals("主播审核中", text(host, R.id.apply));
		// and so the server has it: a new tab shows it, and the button only tells so
		openMine();
		// The new tab reads the review state from the server, not from the result code.
		waitFor(() -> "主播审核中".equals(text(host, R.id.apply)));
		host.findViewById(R.id.apply).performClick();
		// Under review, the button only shows a toast and starts nothing.
		assertEquals("您的资料已提交审核，2个工作日内有审核结果", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds a new host each time, so views and started intents of an earlier tab are left behind.
	 */
	private void openMine() {
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		mine = new MineFragment();
		// commitNow adds the fragment synchronously, so its views exist when this method returns.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
		// Runs the work the fragment posted on creation; loads that finish later still need
		// waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the tab's view and returns the screen it started, checked to be that class. */
	private Intent assertStarts(int view, Class<?> screen) {
		// getNextStartedActivity takes the intent off the queue, so each call sees only the start
		// this tap caused.
		host.findViewById(view).performClick();
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	/**
	 * Opens the notice screen from the tab's notice line, built from the started intent so its
	 * extras reach it.
	 */
	private BroadcastNotifyActivity notifyScreen() throws Exception {
		BroadcastNotifyActivity screen = Robolectric
				.buildActivity(BroadcastNotifyActivity.class, assertStarts(R.id.noticeLinear, BroadcastNotifyActivity.class))
				.setup().get();
		// The whole content becomes visible only after the screen's data loads, so fields are read
		// after that.
		waitFor(() -> screen.findViewById(R.id.allcontent).getVisibility() == View.VISIBLE);
		return screen;
	}

	/** Sets the end on the picker: the day (0 today, 1 tomorrow), the first hour and minute it offers. */
	private static void pickEnd(Activity screen, int day) {
		// Tapping the end row opens the picker as the latest dialog.
		screen.findViewById(R.id.bn_end_rl).performClick();
		android.app.Dialog picker = ShadowDialog.getLatestDialog();
		((WheelView) picker.findViewById(R.id.music_alarm_picker_day)).setCurrentItem(day);
		((WheelView) picker.findViewById(R.id.music_alarm_picker_hour)).setCurrentItem(0);
		((WheelView) picker.findViewById(R.id.music_alarm_picker_min)).setCurrentItem(0);
		// The ok button applies all three wheels at once.
		picker.findViewById(R.id.common_dialog_btn_ok).performClick();
	}

	/** A notice of the logged-in anchor from now for an hour (plus the days), with a picture URL; returns its id. */
	private static int notice(int anchor, String text, int days) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// days is int but 86400000L is long, so the product cannot overflow; days 1 adds
		// 86,400,000 ms.
		long start = System.currentTimeMillis() + days * 86400000L;
		NoticeRequest request = new NoticeRequest();
		request.setStartTime(format.format(new Date(start)));
		// The end is 3,600,000 ms, one hour, after the start.
		request.setEndTime(format.format(new Date(start + 3600000)));
		request.setContent(text);
		request.setPicPath("http://pic.example/1.jpg");
		// Returns the notice_id from the server's reply.
		return new JSONObject(NoticeApi.createNotice(anchor, request).getLabel()).getInt("notice_id");
	}

	/** A new account through the operator's route (an anchor on a platform with a room, or a plain user). */
	private int account(String nickname, int platform, String room) throws Exception {
		// The number is nanoTime % 100000000 plus 100000000, nine digits from 100000000 up, after
		// "137"; a remainder of 12345678 gives "137112345678".
		JSONObject account = new JSONObject().put("phone", "137" + (System.nanoTime() % 100000000L + 100000000L))
				.put("password", "pass1234").put("nickname", nickname).put("color", "#90A4AE");
		if (room != null) {
			account.put("anchor", new JSONObject().put("platform_id", platform).put("room_number", room));
		}
		// The route takes an array of accounts and returns their ids in order; here the array has
		// one entry.
		JSONArray ids = new JSONObject(HttpHelper.create(OPERATOR + "s", new JSONArray().put(account).toString(), null)
				.getLabel()).getJSONArray("ids");
		// Recorded before returning so the cleanup deletes it even if the test fails later.
		accounts.put(ids.getInt(0));
		// The phone is kept so login() can sign in with it by id.
		phones.put(ids.getInt(0), account.getString("phone"));
		return ids.getInt(0);
	}

	/**
	 * Account id to phone, filled by account() and read by login().
	 */
	private final java.util.Map<Integer, String> phones = new java.util.HashMap<Integer, String>();

	/** Logs in as the login screen does (session, account id, logged-in flag, the user's row). */
	private void login(int account) throws Exception {
		// Any earlier session is cleared before the new login.
		UserManager.logout();
		// The password is sent as the MD5 of the fixed account password, encrypted with
		// CryptoUtil.KEY.
		JSONObject body = new JSONObject().put("contact", phones.get(account))
				.put("password", CryptoUtil.encrypt(new Md5Util().getMd5("pass1234"), CryptoUtil.KEY));
		JSONObject session = new JSONObject(
				HttpHelper.create(ApiUrls.localLoginSecret, body.toString(), HeaderUtil.buildHeaders(true, false)).getLabel());
		// The session and id go into the same preferences the app reads, so its requests are sent
		// as this account.
		SessionPrefs.getPreferences().setLoginId(session.getInt("user_id"));
		SessionPrefs.getPreferences().setSessionId(session.getString("session_id"));
		SessionPrefs.getPreferences().setUserLoggedIn(true);
		User user = new User();
		// The local user row carries only the id; the screens load the rest.
		user.setUserId(account);
		UserDao.getInstance().insertUser(user);
	}

	private static ListAdapter rows(Activity screen, int list) {
		// The adapter is unwrapped from the header wrapper, so row positions count data rows only.
		return ((HeaderViewListAdapter) ((ListView) screen.findViewById(list)).getAdapter()).getWrappedAdapter();
	}

	private static View row(ListAdapter rows, int position) {
		// A fresh view each time, with no reused view and no parent.
		return rows.getView(position, null, null);
	}

	private static void setText(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// Null when the view is missing, so checks written as "x".equals(text(...)) are false
		// instead of failing.
		return view == null ? null : view.getText().toString();
	}

	private static String dialogText() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog exists or the latest one is closed; otherwise the text in its
		// no_net_text view.
		return dialog == null || !dialog.isShowing() ? null : text(dialog.getWindow().getDecorView(), R.id.no_net_text);
	}

	private static byte[] jpeg() throws Exception {
		// A blank 320 × 240 image, encoded as a real JPEG so the screen can decode it.
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Runs the main looper (and its clock) until the condition holds; the workers run on. */
	private static void waitFor(Check condition) throws Exception {
		// At most 500 rounds, each moving the looper clock 20 ms and sleeping 20 ms, about 10 s of
		// each, before failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.holds()) {
				return;
			}
			// Real sleep gives background threads time, as idling the looper only runs main-thread
			// work.
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/**
	 * Unlike a plain supplier, the condition may throw, so checks can parse JSON or call the
	 * server.
	 */
	interface Check {
		boolean holds() throws Exception;
	}
}
