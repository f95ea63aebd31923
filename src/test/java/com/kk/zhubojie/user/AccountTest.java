/*
 * Drives the account screens end to end under Robolectric, against a ZhuBoJieServer whose SMS
 * codes and request log the tests read. Each test opens LoginActivity through a bare host activity
 * and UserManager.openLogin, or builds MainActivity, then types into fields and clicks. The
 * screens answer from worker threads, so waitFor polls a condition while sleeping real time and
 * advancing the main looper. Outcomes are checked in SessionPrefs, UserDao, the application's sent
 * broadcasts, the latest dialog, and direct HttpHelper calls to the same server. Every activity
 * made through started() lands in STARTED, so tearDown can finish it before logging out.
 */
package com.kk.zhubojie.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import appserver.ZhuBoJieServer;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.kk.zhubojie.R;
import com.kk.zhubojie.db.UserDao;
import com.kk.zhubojie.db.entity.User;
import com.kk.zhubojie.hot.GrapeGridview;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.mine.ApplyAnchorActivity;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.player.MediaPlaybackService;
import com.kk.zhubojie.publish.PublishPictureTest;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.CryptoUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.zaltatro.framework.component.digest.Md5Util;
import com.zaltatro.framework.imagecrop.CropImage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Log in, register, QQ sign-in, password reset and the agreements, each from its screen against stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PublishPictureTest.DeviceCamera.class)
public class AccountTest {
	/**
	 * Seeded from the clock modulo 1,000,000 and bumped by newPhone, so runs start from different
	 * numbers and each registering test gets a phone no other call in the run has used.
	 */
	private static int nextPhone = (int) (System.nanoTime() % 1000000);
	/**
	 * Shared by the static helpers: started() adds every activity it is given, and tearDown
	 * finishes and clears them after each test.
	 */
	private static final List<Activity> STARTED = new ArrayList<Activity>();

	@Before
	public void setUp() {
		// Storage is reported mounted and the camera feature present, so the avatar's camera path
		// in the register test can open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// One back-facing camera at index 0 gives the camera screen a device to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Total, free and available block counts for external storage, so it reports 50000 of
		// 100000 blocks available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
	}

	/** The login state outlasts a test, and so do the tips' timers, which leave a finishing screen alone. */
	@After
	public void tearDown() {
		for (Activity activity : STARTED) {
			activity.finish();
		}
		STARTED.clear();
		// Logout and remember-password off put SessionPrefs back to a logged-out start, which the
		// next test's login screen and MainActivity read.
		UserManager.logout();
		SessionPrefs.getPreferences().setRememberPassword(false);
	}

	@Test
	public void loginFromTheMineTabThenAgainAtEachStart() throws Exception {
		MainActivity main = startMain();
		((RadioButton) ((RadioGroup) main.findViewById(R.id.main_radio_group)).getChildAt(2)).performClick();
		// The third button of the bottom radio group, clicked above, is the mine tab; idling lets
		// the switch run before its head image is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.my_head_img).performClick();
		// The head image only records a started intent; start() builds the LoginActivity it names.
		LoginActivity login = (LoginActivity) start(shadowOf(main).getNextStartedActivity());
		type(login, R.id.et_user_name, "13800000002");
		type(login, R.id.et_user_pass, "user1234");
		// Remember-password is toggled by a real down and up touch, not performClick; the
		// assertions below expect it on.
		tap(login.findViewById(R.id.login_islock_pass));
		click(login, R.id.user_login);
		waitFor(login::isFinishing);

		// Success shows up as the login broadcast, the SessionPrefs flags, the stored MD5 of the
		// typed password, a user row under the login id, and an authenticated call:
		// buildHeaders(false, true) carries the new session id, and the push endpoint answers 200.
		assertTrue(broadcast("com.kk.zhubojie.login.success") != null);
		SessionPrefs prefs = SessionPrefs.getPreferences();
		assertTrue(prefs.isUserLoggedIn() && prefs.isRememberPassword());
		assertEquals(new Md5Util().getMd5("user1234"), prefs.getLoginPassword());
		User user = UserDao.getInstance().queryUser("user_id = ?", new String[] { "" + prefs.getLoginId() });
		assertFalse(user.getNickname().isEmpty());
		assertEquals(200, HttpHelper.get(ApiUrls.accountPush, HeaderUtil.buildHeaders(false, true)).getCode());

		// after logging out the screen offers the phone and the remembered password, and they log in again
		UserManager.logout();
		login = openLogin();
		// The phone comes back prefilled and no password is typed, so the second login uses only
		// what was remembered.
		assertEquals("13800000002", text(login, R.id.et_user_name));
		click(login, R.id.user_login);
		waitFor(login::isFinishing);
		assertTrue(UserManager.isLoggedIn());

		// each start checks the saved password again; while it holds, nothing is asked
		int checks = serverLog("POST /v1/password/verify/secret -> 201");
		startMain();
		// checks holds the successful verify calls already logged, so this wait ends only on the
		// one the new start makes.
		waitFor(() -> serverLog("POST /v1/password/verify/secret -> 201") > checks);
		// The 3.5 s gives a late verify dialog time to show up before checking that it is absent.
		settle(3500);
		assertFalse(main.getString(R.string.verifypassword).equals(dialogText(R.id.dialogcontent)));
		assertTrue(UserManager.isLoggedIn());

		// once the password changed elsewhere, the start asks to log in again
		prefs.setLoginPassword(new Md5Util().getMd5("changed1"));
		// With another password's MD5 stored, the saved password no longer matches, so this
		// start's check shows the verify dialog; its confirm button logs out and opens
		// LoginActivity.
		MainActivity next = startMain();
		waitFor(() -> next.getString(R.string.verifypassword).equals(dialogText(R.id.dialogcontent)));
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		assertFalse(UserManager.isLoggedIn());
		assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerWithAvatarThenFollowRecommendedAnchors() throws Exception {
		// A fresh phone, since registration needs a number without an account.
		String phone = newPhone();
		LoginActivity login = openLogin();
		openProfile(login, phone, "abc123");

		// avatar: the camera's photo, cropped
		click(login, R.id.regist_userIcon);
		// The menu starts the camera screen for a result; its photo is handed back through
		// receiveResult, which makes the login screen start CropImage, whose saved result is
		// handed back the same way.
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_fromCamera).performClick();
		ShadowActivity shadow = shadowOf(login);
		Intent shot = shadow.getNextStartedActivityForResult().intent;
		Activity camera = start(shot);
		camera.findViewById(R.id.takepicture).performClick();
		waitFor(camera::isFinishing);
		shadow.receiveResult(shot, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		cropImage.findViewById(R.id.save).performClick();
		shadow.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropImage).getResultIntent());

		// The nickname is the prefix plus the phone's last four digits: 13900012345 gives 新人2345.
		type(login, R.id.regist_user_nickname, "新人" + phone.substring(7));
		click(login, R.id.regist_girl);
		click(login, R.id.regist_save_userinfo);
		// Saving the profile leads to the recommended-anchor grid; waiting until it has items
		// covers the server's reply.
		waitFor(() -> ((GrapeGridview) login.findViewById(R.id.recommend_gridview)) != null
				&& ((GrapeGridview) login.findViewById(R.id.recommend_gridview)).getCount() > 0);
		assertEquals(View.VISIBLE, login.findViewById(R.id.regist_replace_layout).getVisibility());
		// Following the recommended anchors ends registration; the login broadcast must carry page
		// tag 2, where 0 would mean the extra is missing.
		click(login, R.id.attention_button);
		waitFor(login::isFinishing);
		assertEquals(2, broadcast("com.kk.zhubojie.login.success").getIntExtra("login_to_where_page_tag", 0));

		SessionPrefs prefs = SessionPrefs.getPreferences();
		assertEquals(phone, prefs.getLoginPhone());
		assertEquals(new Md5Util().getMd5("abc123"), prefs.getLoginPassword());
		// The account, read back without session headers, shows what registration stored: gender f
		// from the girl box, at least two followed anchors, and a logo URL that serves the
		// uploaded avatar.
		JSONObject me = new JSONObject(HttpHelper.get(ApiUrls.accountExtra + prefs.getLoginId(), null).getLabel());
		assertEquals("f", me.getString("gender"));
		assertTrue(me.getInt("following_anchor_count") >= 2);
		assertEquals(200, HttpHelper.get(me.getString("logo_image_url"), null).getCode());
	}

	@Test
	public void qqLoginRegistersOnFirstUseAndAStaleSessionAsksToLogInAgain() throws Exception {
		// ShareSDK's QQ account gets a new user id per run, so the first QQ login finds no account
		// and goes to the profile view, prefilled with this nickname and gender f.
		ShareSDK.setAccount(QQ.NAME, new PlatformDb("qq-" + newPhone(), "小Q", null, "f", "token"));
		LoginActivity login = openLogin();
		click(login, R.id.qqLogin);
		waitFor(() -> visible(login, R.id.regist_scroll_modifyuserinfo));
		assertEquals("小Q", text(login, R.id.regist_user_nickname));
		assertTrue(((CheckBox) login.findViewById(R.id.regist_girl)).isChecked());
		click(login, R.id.regist_save_userinfo);
		waitFor(() -> visible(login, R.id.attention_button) && login.findViewById(R.id.attention_button).isEnabled());
		// Kept to check that the later QQ login reaches the same account.
		int id = SessionPrefs.getPreferences().getLoginId();

		// the server no longer knows the session: a 403 opens the forced re-login
		SessionPrefs.getPreferences().setSessionId("stale");
		// The attention click makes a request that carries the stale session id; confirming the
		// dialog logs out, broadcasts login.out and starts a new LoginActivity.
		click(login, R.id.attention_button);
		waitFor(() -> login.getString(R.string.verifypassword).equals(dialogText(R.id.dialogcontent)));
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		assertTrue(broadcast("com.kk.zhubojie.login.out") != null);
		assertFalse(UserManager.isLoggedIn());

		// QQ again: the account exists, so it logs straight in
		LoginActivity again = (LoginActivity) start(shadowOf(login).getNextStartedActivity());
		// The LoginActivity that the confirm started is used; the account now exists, so QQ login
		// finishes it with the third-login flag and the id kept above.
		click(again, R.id.qqLogin);
		waitFor(again::isFinishing);
		assertTrue(SessionPrefs.getPreferences().isThirdLogin());
		assertEquals(id, SessionPrefs.getPreferences().getLoginId());
		assertEquals("小Q", UserManager.getCurrentUser().getNickname());
	}

	@Test
	public void resetPasswordThenLogInWithTheNewOne() throws Exception {
		String phone = newPhone();
		// an account made as the register screen makes it
		JSONObject body = new JSONObject().put("contact", phone).put("reason", "1");
		// Reason 1 asks for a registration code; ZhuBoJieServer.smsCode then reads the code issued
		// for this phone, and the password goes as its MD5 encrypted with CryptoUtil.KEY. A 201
		// means the account exists.
		HttpHelper.put(ApiUrls.codeTel, body.toString(), HeaderUtil.buildHeaders(true, false));
		body = new JSONObject().put("contact", phone).put("check_code", ZhuBoJieServer.smsCode(phone))
				.put("nickname", "忘记").put("password", CryptoUtil.encrypt(new Md5Util().getMd5("old123"), CryptoUtil.KEY));
		assertEquals(201, HttpHelper.create(ApiUrls.registerTelSecret, body.toString(), HeaderUtil.buildHeaders(true, false)).getCode());

		LoginActivity login = openLogin();
		click(login, R.id.tv_forget_pass);
		ForgetPswActivity reset = (ForgetPswActivity) start(shadowOf(login).getNextStartedActivity());
		// Typed in 3-4-4 groups, for example 139 0001 2345; the enabled next button shows that the
		// screen accepts the spaced form.
		type(reset, R.id.forget_psw_phone_number, phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7));
		assertTrue(reset.findViewById(R.id.forget_psw_phone_next_btn).isEnabled());
		click(reset, R.id.forget_psw_phone_next_btn);
		waitFor(() -> visible(reset, R.id.forget_psw_verifycode_layout));
		type(reset, R.id.forget_psw_set_code_msg, ZhuBoJieServer.smsCode(phone));
		click(reset, R.id.forget_psw_code_next_btn);
		waitFor(() -> visible(reset, R.id.forget_psw_set_layout));
		type(reset, R.id.forget_psw_text_et, "new456");
		click(reset, R.id.forget_psw_set_next_btn);
		// The login screen stays open behind the reset screen, so the same instance is used below.
		waitFor(() -> "密码已重置，请重新登录".equals(dialogText(R.id.dialogcontent)));
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		assertTrue(reset.isFinishing());

		type(login, R.id.et_user_name, phone);
		type(login, R.id.et_user_pass, "old123");
		click(login, R.id.user_login);
		// The old password now fails with a tip, and the new one logs in.
		waitFor(() -> "密码错误，请检查后重试".equals(dialogText(R.id.no_net_text)));
		type(login, R.id.et_user_pass, "new456");
		click(login, R.id.user_login);
		waitFor(login::isFinishing);
		assertEquals(phone, SessionPrefs.getPreferences().getLoginPhone());
	}

	@Test
	public void theScreensRefuseWhatTheyCheck() throws Exception {
		LoginActivity login = openLogin();
		// assertTip reads the tip right after the click with no waitFor, so these checks must post
		// their tip on the main thread: empty phone, empty password, ten digits, five characters,
		// and a '#'.
		assertTip(login, R.id.user_login, "", "", "手机号不能为空");
		assertTip(login, R.id.user_login, "13800000002", "", "密码不能为空");
		assertTip(login, R.id.user_regist, "1380000000", "abc123", "手机号为11位的数字");
		assertTip(login, R.id.user_regist, "13800000099", "abc12", "密码为6-16位的数字或字母");
		assertTip(login, R.id.user_regist, "13800000099", "abc#123", "密码为6-16位的数字或字母");

		String phone = newPhone();
		type(login, R.id.et_user_name, phone);
		type(login, R.id.et_user_pass, "abc123");
		click(login, R.id.user_regist);
		waitFor(() -> visible(login, R.id.regist_verifycode_layout));
		String code = ZhuBoJieServer.smsCode(phone);
		// Picks a code that cannot match: 654321 when the real code is 123456, otherwise 123456.
		type(login, R.id.regist_set_code_msg, code.equals("123456") ? "654321" : "123456");
		click(login, R.id.regist_bt_next);
		waitFor(() -> login.getString(R.string.code_error).equals(dialogText(R.id.no_net_text)));

		type(login, R.id.regist_set_code_msg, code);
		click(login, R.id.regist_bt_next);
		waitFor(() -> visible(login, R.id.regist_scroll_modifyuserinfo));
		type(login, R.id.regist_user_nickname, "昵称");
		click(login, R.id.regist_boy);
		// The agreement button is clicked before saving, and save then answers with the
		// register_promote tip instead of going on.
		click(login, R.id.regist_user_agreement_btn);
		click(login, R.id.regist_save_userinfo);
		assertEquals(login.getString(R.string.register_promote), dialogText(R.id.no_net_text));

		// the agreement it asks for, and the anchor agreement of the apply-anchor screen
		assertAgreement(login, R.id.regist_user_agreement_text, "用户协议", ApiUrls.userProtocol);
		// ApplyAnchorActivity is built directly from an intent naming it.
		Activity apply = start(new Intent(RuntimeEnvironment.getApplication(), ApplyAnchorActivity.class));
		assertAgreement(apply, R.id.apply_user_agreement_text, "主播协议", ApiUrls.anchorProtocol);
	}

	/**
	 * Clicks the link, builds the screen it started, and checks its title, that its WebView last
	 * loaded url, and that url itself answers 200.
	 */
	private static void assertAgreement(Activity from, int link, String title, String url) throws Exception {
		click(from, link);
		Activity agreement = start(shadowOf(from).getNextStartedActivity());
		assertEquals(title, text(agreement, R.id.client_layer_title_text));
		assertEquals(url, shadowOf((WebView) agreement.findViewById(R.id.user_agreement_webview)).getLastLoadedUrl());
		assertEquals(200, HttpHelper.get(url, null).getCode());
	}

	// ------------------------------------------------------------------ helpers

	private static String newPhone() {
		// 139 plus eight zero-padded digits makes 11 digits starting with 1, and modulo 10^8 keeps
		// the tail at eight digits; nextPhone 12345 gives 13900012345.
		return "139" + String.format("%08d", (nextPhone++) % 100000000);
	}

	private static LoginActivity openLogin() throws Exception {
		// A bare Activity is the host that UserManager.openLogin starts from; it goes into STARTED
		// as well.
		Activity host = started(Robolectric.buildActivity(Activity.class).setup().get());
		UserManager.openLogin(host);
		return (LoginActivity) start(shadowOf(host).getNextStartedActivity());
	}

	/** From the login screen, through the SMS code, to the profile view of the register screen. */
	private static void openProfile(LoginActivity login, String phone, String password) throws Exception {
		type(login, R.id.et_user_name, phone);
		type(login, R.id.et_user_pass, password);
		click(login, R.id.user_regist);
		waitFor(() -> visible(login, R.id.regist_verifycode_layout));
		type(login, R.id.regist_set_code_msg, ZhuBoJieServer.smsCode(phone));
		click(login, R.id.regist_bt_next);
		waitFor(() -> visible(login, R.id.regist_scroll_modifyuserinfo));
	}

	private static MainActivity startMain() {
		Application app = RuntimeEnvironment.getApplication();
		// MainActivity binds the player service, and Robolectric hands that bind the binder of a
		// newly set-up MediaPlaybackService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
				Robolectric.setupService(MediaPlaybackService.class).onBind(null));
		return started(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/** How many lines of the server's log hold this text. */
	private static int serverLog(String text) {
		try {
			// Rereads the file named by the ZhuBoJieServer.LOG_PROPERTY system property on each
			// call; the IOException is rethrown unchecked so the count can be used inside waitFor
			// lambdas.
			return (int) Files.lines(Paths.get(System.getProperty(ZhuBoJieServer.LOG_PROPERTY))).filter(l -> l.contains(text)).count();
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static Activity start(Intent intent) throws Exception {
		// The intent must name its component; that class is loaded and built with the same intent,
		// so the new screen sees the caller's extras.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return started(Robolectric.buildActivity(type, intent).setup().get());
	}

	private static <T extends Activity> T started(T activity) {
		STARTED.add(activity);
		return activity;
	}

	private static void assertTip(LoginActivity login, int button, String phone, String password, String tip) {
		type(login, R.id.et_user_name, phone);
		type(login, R.id.et_user_pass, password);
		click(login, button);
		// Reads the latest dialog right after the click; if there is no dialog, the result is null
		// and the comparison fails.
		assertEquals(tip, dialogText(R.id.no_net_text));
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling runs what the click posted to the main thread, not work on other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(View view) {
		// Down and up at the same instant at (1, 1) with no modifiers, sent through the view's own
		// touch handling.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean visible(Activity activity, int id) {
		View view = activity.findViewById(id);
		// isShown also needs every ancestor visible and the view attached to a window.
		return view != null && view.isShown();
	}

	private static String dialogText(int id) {
		// Only the newest dialog is read; the result is null when there is none or it lacks that
		// view, which the waits' constant.equals(...) conditions handle.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	private static Intent broadcast(String action) {
		// Searches broadcasts in the order sent and returns the first with this action, or null.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/** Lets the screens' worker threads, the server and the main looper's timers run for this long. */
	private static void settle(long millis) throws InterruptedException {
		// Reuses waitFor's loop, so the same 15 s limit caps it; the 3500 ms used above fits.
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Lets the screens' worker threads and the server answer, running the main looper meanwhile. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps 20 ms of real time for worker threads and the server, then advances
		// the main looper 20 ms so posted and delayed tasks run; after 15 s the test fails with
		// the latest tip's text.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; last tip: " + dialogText(R.id.no_net_text));
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
