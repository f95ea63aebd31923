/*
 * Robolectric tests of push handling. One test builds MainActivity, logs in through
 * SettingsTest.logIn and waits until the XG push service has been started. It then registers with
 * XG and waits until the stored device token is reported as bound. Next it broadcasts a push whose
 * custom content carries nav_page 2 and hands the last notification's content intent back to
 * MainActivity, expecting the pager to move from tab 0 to tab 2. The other test schedules the
 * guard alarm, replays its saved intent into GuardService and expects the push service to be
 * started again. setUp and tearDown reset the player binding and the login around each test.
 */
package com.kk.zhubojie.service;

import static com.kk.zhubojie.set.SettingsTest.logIn;
import static com.kk.zhubojie.set.SettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.kk.zhubojie.R;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.player.MediaPlaybackService;
import com.kk.zhubojie.player.MediaPlayerFacade;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.XGPushUtil;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** After the login the main screen registers with XG and binds its token; a pushed message opens its tab; the guard re-registers. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Robolectric's application context, used for the broadcasts, the system services and the XG
	 * calls below.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Reports external storage as mounted before any screen is built, so the app's
		// storage-state checks see a mounted volume.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runs before any activity is built, so a bind made while a screen is set up already finds
		// the registered binder.
		bindPlayer();
	}

	/** The device binds MediaPlayerFacade (in MainActivity) to the player service; the facade keeps its controller in a static field. */
	public static void bindPlayer() {
		// The static controller otherwise carries over between tests in the same JVM; clearing it
		// lets this test's bind set a new one.
		ReflectionHelpers.setStaticField(MediaPlayerFacade.class, "controller", null);
		MediaPlaybackService player = Robolectric.buildService(MediaPlaybackService.class).create().get();
		// Any bindService call for this component name now receives the created service's own
		// onBind binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class), player.onBind(null));
	}

	@After
	public void tearDown() {
		// Login state is static, so logging out here keeps the next test from starting logged in.
		UserManager.logout();
	}

	@Test
	public void loginRegistersBindsAndAPushOpensItsTab() throws Exception {
		// setup() runs create, start and resume, so the pager exists before the login begins.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		logIn("13800000002", "user1234");
		// started() drains the started-service queue on each poll, so every check only sees
		// services started since the previous one.
		waitFor(() -> started(XGPushService.class));
		// XG answers with the token after the login has bound none
		XGPushManager.registerPush(app);
		// Polls, advancing the main looper, until the token now held in the prefs is reported as
		// bound.
		waitFor(() -> XGPushUtil.checkTokenExists(ZhuBoJiePrefs.getDeviceToken()));

		// The broadcast is limited to this package; nav_page 2 in the custom content names the tab
		// the notification should open.
		app.sendBroadcast(new Intent(XGPushManager.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
				.putExtra(XGPushManager.EXTRA_CONTENT, "审核未通过").putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT,
						"{\"nav_page\":2,\"msg_type\":1,\"is_passed\":0}"));
		// Runs the receiver and the notification posting that it queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Receiving the push alone must not switch tabs.
		assertEquals(0, ((ViewPager) controller.get().findViewById(R.id.main_view_pager)).getCurrentItem());
		// The newest notification is last; its PendingIntent's saved Intent is delivered through
		// newIntent, as a tap on it would be.
		controller.newIntent(shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent());
		assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.main_view_pager)).getCurrentItem());
	}

	@Test
	public void guardReRegistersEveryFiveMinutesWhenThePushProcessIsGone() throws Exception {
		logIn("13800000002", "user1234");
		// 300000 ms is the five-minute interval; the service to run is named by its class name.
		GuardAlarmScheduler.scheduleGuard(app, 300000, "com.kk.zhubojie.service.GuardService");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The alarm must be repeating with that interval.
		assertEquals(300000, alarm.getIntervalMs());
		// The Intent the alarm would fire, replayed below as the service's start command.
		Intent tick = shadowOf(alarm.operation).getSavedIntent();
		// startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
		Robolectric.buildService(GuardService.class, tick).create().startCommand(0, 1);
		waitFor(() -> started(XGPushService.class));
	}

	private boolean started(Class<?> service) {
		// Each getNextStartedService call removes one Intent, so the loop consumes the queue and
		// returns false once it is empty.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (next.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}
}
