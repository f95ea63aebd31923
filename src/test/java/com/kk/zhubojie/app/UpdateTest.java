/*
 * Exercises the app's update flow under Robolectric against the server stub. setUp mounts external
 * storage and registers a size for it, so a download has somewhere to go. The first test goes from
 * the settings screen through the update dialog's cancel and confirm buttons to the download
 * service, its notification, the saved APK and the installer intent. The second checks that the
 * main screen offers the update once the last put-off is older than 7 days. The third builds the
 * update info from a JSON string to check the mandatory-update dialog.
 */
package com.kk.zhubojie.app;

import static com.kk.zhubojie.set.SettingsTest.text;
import static com.kk.zhubojie.set.SettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.kk.zhubojie.R;
import com.kk.zhubojie.dialog.UpdateDialog;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.service.PushTest;
import com.kk.zhubojie.set.SettingActivity;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.zaltatro.framework.component.util.ValueHolder;
import com.zaltatro.framework.service.ServiceBridge;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The update offered by stubs/server, from the settings screen (to the downloaded APK and its installer) and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers a block count, free blocks and available blocks for the external storage
		// directory, so a free-space query there gets a nonzero answer.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@Test
	public void optionalUpdateIsPutOffOrDownloadedAndInstalled() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// the check on opening only marks the new version
		View mark = settings.findViewById(R.id.new_apk_promote);
		// Opening the settings screen runs a check that only shows the new-version mark, with no
		// dialog.
		waitFor(() -> mark.getVisibility() == View.VISIBLE);
		settings.findViewById(R.id.checkUpdate).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("1.修复已知问题\n2.优化播放体验", text(update.findViewById(R.id.dialogcontent)));
		// cancelled, it keeps quiet for 7 days (MainActivity reads the time)
		update.findViewById(R.id.cancle_but).performClick();
		assertFalse(update.isShowing());
		// Cancelling records the current time; being within a minute of now shows it was just
		// written.
		assertTrue(System.currentTimeMillis() - ZhuBoJiePrefs.getCancelUpdateTime() < 60000);
		// Cancelling must not start the download service.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() == null);

		settings.findViewById(R.id.checkUpdate).performClick();
		waitFor(update::isShowing);
		update.findViewById(R.id.sure_but).performClick();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadStartService.class.getName(), start.getComponent().getClassName());
		// The APK is saved under the download directory, named after the offered version.
		File apk = new File(StoragePath.apkDownloadDir + "v1.0.1");
		assertEquals(apk.getPath(), start.getStringExtra("FILE_PATH"));

		// buildService().create() does not deliver the start command, so the test calls
		// onStartCommand itself with the captured intent.
		DownloadStartService service = Robolectric.buildService(DownloadStartService.class, start).create().get();
		service.onStartCommand(start, 0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(1238801));
		// The service stops itself once the download ends; only then are the installer intent and
		// the file checked.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		Intent installer = shadowOf(service).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getPath(), installer.getData().getPath());
		// The saved file must hold the 65536 bytes the stub serves.
		assertEquals(65536, apk.length());
		assertEquals(0, ServiceBridge.queryState(ValueHolder.getValue()));
	}

	@Test
	public void mainScreenOffersTheUpdateAtStart() throws Exception {
		PushTest.bindPlayer();
		// put off more than 7 days ago
		ZhuBoJiePrefs.setCancelUpdateTime(System.currentTimeMillis() - 8 * 86400000L);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
	}

	@Test
	public void mandatoryUpdateCannotBeRefusedAndClosesTheApp() throws Exception {
		// UpdateInfo is an inner class, so it needs an UpdateChecker instance to be created.
		UpdateChecker.UpdateInfo info = new UpdateChecker(app).new UpdateInfo();
		info.parseResponse("{\"update_tag\":1,\"must_update_tag\":1,\"app_release_info\":\"必须更新\","
				+ "\"app_url\":\"http://127.0.0.1:1/v2.apk\",\"app_version_name\":\"zhubojie_2.0\"}");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UpdateDialog update = new UpdateDialog(host, info, false);
		update.show();
		// its cancel button exits the app, a tap outside does nothing
		assertEquals(app.getString(R.string.exit), text(update.findViewById(R.id.cancle_but)));
		assertFalse(shadowOf(update).isCancelableOnTouchOutside());
		update.findViewById(R.id.sure_but).performClick();
		// Only the URL placed on the service intent is compared; nothing waits on that download.
		assertEquals("http://127.0.0.1:1/v2.apk",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("APP_URL"));
		// After confirming, the dialog also starts MainActivity with flag 1.
		Intent main = shadowOf(host).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1, main.getIntExtra("flag", 0));
	}
}
