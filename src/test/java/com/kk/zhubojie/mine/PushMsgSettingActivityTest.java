/*
 * Checks the push settings screen reached from the settings screen, with its switches and what
 * they store on the server and in the device binding. One test creates an anchor and a user, logs
 * in as the user, follows the anchor and binds the device token, then turns off all push, turns it
 * on, turns off comment push and turns off push for the one followed anchor. Login, opening a
 * screen, waiting and cleanup come from SettingsTest.
 */
package com.kk.zhubojie.mine;

import static com.kk.zhubojie.set.SettingsTest.logIn;
import static com.kk.zhubojie.set.SettingsTest.messagesGone;
import static com.kk.zhubojie.set.SettingsTest.open;
import static com.kk.zhubojie.set.SettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.kk.zhubojie.R;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.praise.FollowApi;
import com.kk.zhubojie.set.SettingActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.XGPushUtil;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Push settings from the settings screen: all push (the device bound or not), comments, shows, one anchor. */
@RunWith(RobolectricTestRunner.class)
public class PushMsgSettingActivityTest {

	/**
	 * Logs out and calls SettingsTest's messagesGone after each test.
	 */
	@After
	public void tearDown() throws Exception {
		UserManager.logout();
		messagesGone();
	}

	@Test
	public void switchesReachTheServer() throws Exception {
		// An eight-digit zero-padded suffix; the anchor uses the same number plus a trailing "0",
		// so the two phones differ.
		String phone = "136" + String.format("%08d", System.nanoTime() % 100000000);
		JSONArray accounts = new JSONArray()
				.put(new JSONObject().put("phone", phone + "0").put("password", "pw1234").put("nickname", "主播P")
						.put("color", "#E57373").put("anchor", new JSONObject().put("platform_id", 1)))
				.put(new JSONObject().put("phone", phone).put("password", "pw1234").put("nickname", "用户P").put("color", "#81C784"));
		// Ids come back in the array's order, so index 0 is the anchor.
		int anchorId = new JSONObject(HttpHelper.create(ApiUrls.getApiHost() + "/operator/accounts", accounts.toString(),
				HeaderUtil.buildHeaders(true, false)).getLabel()).getJSONArray("ids").getInt(0);
		// Logs in as the plain user, the second account.
		logIn(phone, "pw1234");
		FollowApi.follow(anchorId);
		XGPushManager.registerPush(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		// The device token must be bound first, so the all-push switch can show unbinding and
		// binding it again.
		assertTrue(XGPushUtil.registerDeviceToken(ZhuBoJiePrefs.getDeviceToken()));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("accountId",
				UserManager.getUserId());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		settings.findViewById(R.id.push_setting).performClick();
		// The push screen is built from the intent the settings screen started.
		PushMsgSettingActivity push = (PushMsgSettingActivity) open(shadowOf(settings).getNextStartedActivity());
		ListView list = (ListView) push.findViewById(R.id.push_setting_listview);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		ToggleButton all = (ToggleButton) push.findViewById(R.id.btn_push_setting);
		ToggleButton comments = (ToggleButton) push.findViewById(R.id.comment_btn_push_setting);
		assertTrue(all.isChecked() && comments.isChecked());
		// Following turns push on for the anchor, so its row's switch starts checked.
		assertTrue(((ToggleButton) row(list).findViewById(R.id.dingyuetuisong)).isChecked());

		// all push off asks first, unbinds the device and veils the rows under it; on binds it again
		push.findViewById(R.id.push_setting).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		waitFor(() -> !all.isChecked());
		assertEquals(View.VISIBLE, push.findViewById(R.id.comment_push_dust).getVisibility());
		// The token is gone from the device binding after the switch goes off.
		assertFalse(XGPushUtil.checkTokenExists(ZhuBoJiePrefs.getDeviceToken()));
		push.findViewById(R.id.push_setting).performClick();
		waitFor(all::isChecked);
		assertTrue(XGPushUtil.checkTokenExists(ZhuBoJiePrefs.getDeviceToken()));

		push.findViewById(R.id.comment_push).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		waitFor(() -> !comments.isChecked());
		// Read back from the server, so the check covers the saved value and not only the switch.
		JSONObject settingsOnServer = new JSONObject(HttpHelper.get(ApiUrls.accountPush, HeaderUtil.buildHeaders(false, true)).getLabel());
		assertEquals(0, settingsOnServer.getInt("is_accept_comment"));

		// one anchor's shows: the row's tap turns them off
		row(list).findViewById(R.id.item_rl).performClick();
		waitFor(() -> !((ToggleButton) row(list).findViewById(R.id.dingyuetuisong)).isChecked());
		// The user follows one anchor, so the first entry of the following list is that anchor.
		JSONObject followed = new JSONObject(HttpHelper.get(ApiUrls.accountStat + UserManager.getUserId() + "/following/latest",
				HeaderUtil.buildHeaders(false, true)).getLabel()).getJSONArray("objects").getJSONObject(0);
		assertEquals(0, followed.getInt("is_accept_push"));
	}

	/** The first anchor's row, bound afresh. */
	private static View row(ListView list) {
		// Skips the list's headers and builds a fresh view of the first data row, so the switch
		// shows the adapter's current state.
		return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
	}
}
