/*
 * Robolectric tests of the settings screen, plus static helpers that the other test classes also
 * use. logIn drives LoginActivity from a plain host activity, open builds whatever activity an
 * Intent names, and waitFor polls a condition while advancing the main looper. The tests cover
 * several flows: turning the wifi reminder off through its confirmation and back on; measuring,
 * confirming and clearing the image cache; reading the version on the about screen; and sending
 * feedback, which is refused when blank or offline and asks once for a contact. The last test logs
 * out and checks that the device token is unbound and the notifications are cleared. tearDown logs
 * out and waits for self-closing messages, so neither reaches the next test.
 */
package com.kk.zhubojie.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kk.zhubojie.R;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.XGPushUtil;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings (wifi reminder, cache, about, feedback and contact) and log out, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The cache and image-cache directories used below must be seen as writable external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() throws Exception {
		// the login state outlasts the test
		UserManager.logout();
		// Waits until no self-closing message of a live screen is still showing, so its timer
		// cannot act during a later test.
		messagesGone();
	}

	@Test
	public void wifiReminderCacheAndAbout() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ToggleButton wifi = (ToggleButton) settings.findViewById(R.id.setting_av_wifi_btn);
		// The reminder starts switched on.
		assertTrue(wifi.isChecked());
		// turning the reminder off asks first
		settings.findViewById(R.id.setting_av_wifi_layout).performClick();
		// The first click only opens a confirmation dialog, so the toggle is unchanged.
		assertTrue(wifi.isChecked());
		// Confirming turns off both the toggle and the stored setting.
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		assertFalse(wifi.isChecked() || SessionPrefs.getPreferences().isWifiFlowOnSetting());
		// Switching the reminder back on takes effect at once, with no dialog.
		settings.findViewById(R.id.setting_av_wifi_layout).performClick();
		assertTrue(wifi.isChecked() && SessionPrefs.getPreferences().isWifiFlowOnSetting());

		// an empty cache has nothing to clear; a full one is measured, confirmed and cleared
		FileUtil.deleteRecursively(StoragePath.cacheDir);
		// With the cache directory deleted, the click only shows a toast and opens no
		// confirmation.
		settings.findViewById(R.id.deletecache_layout).performClick();
		assertEquals("没有缓存需要清除！", ShadowToast.getTextOfLatestToast());
		File cached = new File(StoragePath.imageCacheDir, "a.jpg");
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			// 2048 bytes are shown as 2.00KB in the confirmation (2048 / 1024 = 2, with two
			// decimals).
			out.write(new byte[2048]);
		}
		settings.findViewById(R.id.deletecache_layout).performClick();
		assertEquals("确定要清除2.00KB缓存吗？", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialogcontent)));
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		// Clearing finishes asynchronously, so the test polls for the toast before checking the
		// file.
		waitFor(() -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());

		settings.findViewById(R.id.about).performClick();
		// The about screen is built from the Intent the click started, so it receives the same
		// extras.
		Activity about = open(shadowOf(settings).getNextStartedActivity());
		assertEquals("当前版本V1.0.0", text(about.findViewById(R.id.version_show)));
	}

	@Test
	public void feedbackIsSentAndTheContactAskedOnce() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.feedback).performClick();
		ConversationActivity conversation = (ConversationActivity) open(shadowOf(settings).getNextStartedActivity());
		View send = conversation.findViewById(R.id.umeng_fb_send);
		// the input beside send (the list's rows hold that id too)
		TextView input = (TextView) ((ViewGroup) send.getParent()).getChildAt(0);
		// A separate agent reads the same stored conversation and user info, which lets the test
		// inspect what was sent.
		FeedbackAgent agent = new FeedbackAgent(app);

		// Whitespace-only input counts as no content.
		input.setText("  ");
		send.performClick();
		assertEquals(app.getString(R.string.no_content), dialogText());
		// offline the feedback is refused
		ConnectivityManager cm = (ConnectivityManager) conversation.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored once the offline case is done.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the screen see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		input.setText("播放有卡顿");
		send.performClick();
		assertEquals(app.getString(R.string.unite_net_error), dialogText());
		// Nothing was stored while offline.
		assertTrue(agent.getDefaultConversation().getReplyList().isEmpty());

		// the first one sent asks for a contact, which is refused empty and then kept
		shadowOf(cm).setActiveNetworkInfo(online);
		// The same text is still in the input and is sent now that the network is back.
		send.performClick();
		assertEquals("播放有卡顿", agent.getDefaultConversation().getReplyList().get(0).getContent());
		// the welcome line and the reply
		assertEquals(2, ((ListView) conversation.findViewById(R.id.umeng_fb_reply_list)).getAdapter().getCount());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.isWriteContact), text(ask.findViewById(R.id.dialogcontent)));
		// Confirming starts ContactActivity from the conversation screen.
		ask.findViewById(R.id.sure_but).performClick();
		ContactActivity contact = (ContactActivity) open(shadowOf(conversation).getNextStartedActivity());
		// The title bar's help button submits the contact; empty input is refused with a toast and
		// the screen stays open.
		contact.findViewById(R.id.common_title_bar_help_button).performClick();
		assertEquals("请输入联系方式", ShadowToast.getTextOfLatestToast());
		assertFalse(contact.isFinishing());
		((TextView) contact.findViewById(R.id.umeng_fb_contact_info)).setText("qq 10001");
		contact.findViewById(R.id.common_title_bar_help_button).performClick();
		assertTrue(contact.isFinishing());
		// The entered contact is stored under the "plain" key of the user info.
		assertEquals("qq 10001", agent.getUserInfo().getContact().get("plain"));

		// the next one is thanked for
		input.setText("希望增加夜间模式");
		send.performClick();
		assertEquals(app.getString(R.string.thanks_submit), dialogText());
		// The second reply is stored, and a thank-you message is shown instead of the contact
		// question.
		assertEquals(2, agent.getDefaultConversation().getReplyList().size());
	}

	@Test
	public void logOutUnbindsTheDeviceAndOpensTheLogin() throws Exception {
		logIn("13800000002", "user1234");
		// Idling the looper lets registration store the device token.
		XGPushManager.registerPush(app);
		shadowOf(Looper.getMainLooper()).idle();
		String token = ZhuBoJiePrefs.getDeviceToken();
		// Binds the token on the server, so the logout below has a binding to remove.
		assertTrue(XGPushUtil.registerDeviceToken(token));
		// The session headers are captured while logged in, so the device query after logout can
		// still be authorised.
		Map<String, Object> session = HeaderUtil.buildHeaders(true, true);
		// This push posts the single notification that logging out must clear.
		app.sendBroadcast(new Intent(XGPushManager.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
				.putExtra(XGPushManager.EXTRA_CONTENT, "新评论").putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, "{\"come_from\":1}"));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		// Logging out completes asynchronously; waitFor advances the looper until the screen
		// finishes.
		waitFor(settings::isFinishing);
		assertFalse(UserManager.isLoggedIn());
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Logging out must also send the "com.kk.zhubojie.login.out" broadcast.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.kk.zhubojie.login.out".equals(i.getAction())));
		assertEquals(0, shadowOf(notifications).size());
		// The query uses the pre-logout headers and expects the server to report the token as no
		// longer bound.
		LookupEntry query = HttpHelper.put(ApiUrls.deviceQuery, "{\"device_token\":\"" + token + "\"}", session);
		assertEquals("{\"is_exist\":false}", query.getLabel());
	}

	public static void logIn(String phone, String password) throws Exception {
		// A plain Activity only serves as the host from which openLogin starts LoginActivity.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UserManager.openLogin(host);
		LoginActivity login = (LoginActivity) open(shadowOf(host).getNextStartedActivity());
		((TextView) login.findViewById(R.id.et_user_name)).setText(phone);
		((TextView) login.findViewById(R.id.et_user_pass)).setText(password);
		login.findViewById(R.id.user_login).performClick();
		// The screen finishes after the login request succeeds, which can take several looper
		// turns.
		waitFor(login::isFinishing);
	}

	public static Activity open(Intent intent) throws Exception {
		// Loads the class the Intent names; asSubclass throws ClassCastException if it is not an
		// Activity, and the Intent is passed so its extras reach the screen.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String dialogText() {
		// Reads the label of the most recent dialog's no_net_text view.
		return text(ShadowDialog.getLatestDialog().findViewById(R.id.no_net_text));
	}

	public static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The self-closing messages close from a timer thread (unless their screen has finished): let them close in this test. */
	public static void messagesGone() throws Exception {
		// The dialog's "context" field is read by reflection; dialogs whose screen has finished
		// are skipped, since those are not closed by their timer.
		waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof NoNetDialog && d.isShowing()
						&& !((Activity) ReflectionHelpers.getField(d, "context")).isFinishing()));
	}

	public static void waitFor(BooleanSupplier done) throws Exception {
		// A condition not met within 20 seconds fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives background threads time to run, and idleFor moves the looper clock
			// 50 ms so delayed main-thread tasks come due.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
