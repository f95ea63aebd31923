/*
 * Drives the dynamic detail screen under Robolectric against a running server, using real
 * accounts, uploads and posts. Each test logs in through SettingsTest, creates uploads and
 * dynamics through ServerApi, opens the screen with an intent, then clicks its views and polls
 * with SettingsTest.waitFor until worker threads and server replies have landed. setUp gives every
 * test the same device: mounted storage with free space, a player that reports 1.5 s clips, and
 * this test's MediaPlaybackService bound in place of the real one. The login state is a singleton,
 * so it is cleared both before and after each test. The helpers read the server side back:
 * comments fetches the comment list, and fetches counts the request lines in the server's log
 * file.
 */
package com.kk.zhubojie.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.kk.zhubojie.set.SettingsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.db.AudioVideoDbHelper;
import com.kk.zhubojie.model.Comment;
import com.kk.zhubojie.player.MediaPlaybackService;
import com.kk.zhubojie.player.MediaPlayerFacade;
import com.kk.zhubojie.praise.ServerApi;
import com.kk.zhubojie.set.SettingsTest;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.net.HttpHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A dynamic's detail screen against stubs/server: its clip played through the service and its cache, comments, report, delete. */
@RunWith(RobolectricTestRunner.class)
public class DynamicDetailActivityTest {
	/**
	 * Phone numbers of two accounts the server knows; logIn pairs them with the passwords
	 * anchor123 and user1234.
	 */
	private static final String ANCHOR = "13800000001", USER = "13800000002";

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers free space on external storage, so the clip cache has room to write the files
		// that AudioVideoDbHelper.isCached checks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// The device's player: every clip lasts 1.5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// The device binds MediaPlayerFacade to the service; the facade keeps its controller in a static field.
		ReflectionHelpers.setStaticField(MediaPlayerFacade.class, "controller", null);
		// The service is created once here, and its binder is handed back for any bind to its
		// component name, so the screen's player talks to this instance.
		MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class), service.onBind(null));
		// Starts logged out even if another test class left a user in the singleton.
		UserManager.logout();
	}

	@After
	public void tearDown() {
		// the login state lives in a singleton that outlasts the test
		UserManager.logout();
	}

	@Test
	public void playsAudioAndVideoToTheEndThenAgainFromTheCache() throws Exception {
		int anchorId = logIn(ANCHOR, "anchor123");
		String audio = upload(anchorId, "audio"), video = upload(anchorId, "video");
		// Type 1 is an audio dynamic, and it is opened with the same messageType.
		DynamicDetailActivity audioDetail = open(anchorId, post(anchorId, 1, audio), 1);
		View play = audioDetail.findViewById(R.id.item_play);

		// on mobile data the screen asks first; yes plays, and is not asked again
		play.performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.sure_but).performClick();
		assertTrue(playsToTheEnd(audioDetail, R.id.item_play));
		assertTrue(AudioVideoDbHelper.isCached(audioDetail, audio));
		// One GET of the clip's file in the server log after the first play.
		assertEquals(1, fetches(audio));
		play.performClick();
		assertTrue(playsToTheEnd(audioDetail, R.id.item_play));
		// Still one fetch after the second play, so the replay came from the cache and not the
		// server.
		assertEquals(1, fetches(audio));
		// The latest dialog is still the first question, so no second mobile-data question was
		// shown.
		assertTrue(ShadowDialog.getLatestDialog() == ask);
		audioDetail.finish();

		DynamicDetailActivity videoDetail = open(anchorId, post(anchorId, 2, video), 2);
		// the device draws the video into the header's surface
		((TextureView) videoDetail.findViewById(R.id.item_textureView)).setSurfaceTexture(new SurfaceTexture(0));
		// Taps the video surface twice; the cover here is hot_item_imageview_av, which
		// playsToTheEnd expects to be visible again after each end.
		for (int i = 0; i < 2; i++) {
			videoDetail.findViewById(R.id.item_textureView).performClick();
			assertTrue(playsToTheEnd(videoDetail, R.id.hot_item_imageview_av));
		}
		// Both plays cost a single fetch, the same as the audio case.
		assertEquals(1, fetches(video));
		assertTrue(ShadowDialog.getLatestDialog() == ask);
	}

	@Test
	public void unlikingTakesAwayOnlyTheUsersOwnName() throws Exception {
		int anchorId = logIn(ANCHOR, "anchor123");
		String anchorName = UserManager.getCurrentUser().getNickname();
		// Type 0 is a text dynamic with no clip.
		int messageId = post(anchorId, 0, null);
		// another account liked it first, the user after
		assertTrue(ServerApi.likeMessage(anchorId, messageId));
		logIn(USER, "user1234");
		String userName = UserManager.getCurrentUser().getNickname();
		assertTrue(ServerApi.likeMessage(anchorId, messageId));
		DynamicDetailActivity detail = open(anchorId, messageId, 0);
		// The names are joined with a comma in the order of the likes: the anchor first, then the
		// user.
		assertEquals(anchorName + "," + userName, text(detail.getWindow().getDecorView(), R.id.hot_item_tv_praise_names));

		detail.findViewById(R.id.item_praise_linearlayout).performClick();
		// After the user's unlike, the count text reads "1", the anchor's like that is left.
		waitFor(() -> "1".equals(text(detail.getWindow().getDecorView(), R.id.hot_item_textview_praise)));
		assertEquals(anchorName, text(detail.getWindow().getDecorView(), R.id.hot_item_tv_praise_names));
	}

	@Test
	public void commentReplyDeleteReportThenTheOwnerDeletesTheDynamic() throws Exception {
		int anchorId = logIn(ANCHOR, "anchor123");
		int messageId = post(anchorId, 0, null);
		logIn(USER, "user1234");
		DynamicDetailActivity detail = open(anchorId, messageId, 0);
		ListView list = (ListView) detail.findViewById(R.id.detail_listview);
		// performItemClick and onItemLongClick take list positions, which count the header views,
		// so adapter index 0 is list position header.
		int header = list.getHeaderViewsCount();

		send(detail, "写得真好");
		// The newest comment sits at adapter index 0, which is where send waited for it.
		Comment comment = (Comment) detail.adapter.getItem(0);
		assertEquals("写得真好", comment.content);
		// a tap on a comment replies to its writer
		list.performItemClick(detail.adapter.getView(0, null, list), header, 0);
		assertEquals("回复:" + comment.fromAccountName, ((EditText) detail.findViewById(R.id.input_text)).getHint().toString());
		send(detail, "谢谢");
		View row = detail.adapter.getView(0, null, list);
		// A reply row reads "回复  " with two spaces, then the writer's name, a colon and the text.
		assertEquals("回复  " + comment.fromAccountName + ": 谢谢", text(row, R.id.dynamic_item_tv_content));
		// The server holds two comments: the first one and the reply.
		assertEquals(2, comments(messageId).length());

		// a long press on one's own reply deletes it
		list.getOnItemLongClickListener().onItemLongClick(list, row, header, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		// Once the reply is deleted, index 0 is the first comment again, matched by its commentId.
		waitFor(() -> detail.adapter.getItem(0) != null && ((Comment) detail.adapter.getItem(0)).commentId == comment.commentId);
		assertEquals(1, comments(messageId).length());

		// another's dynamic: the more window reports it
		detail.findViewById(R.id.client_layer_right_button).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		// dialogText stays null until a dialog with a no_net_text view is up, so the wait ends
		// only when the report's success text is shown.
		waitFor(() -> detail.getString(R.string.report_successs).equals(dialogText()));

		// the owner deletes it: the list learns its position, and the dynamic is gone
		logIn(ANCHOR, "anchor123");
		DynamicDetailActivity own = open(anchorId, messageId, 0);
		own.findViewById(R.id.client_layer_right_button).performClick();
		View more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, more.findViewById(R.id.btn_report).getVisibility());
		more.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		waitFor(own::isFinishing);
		// The result code 10000 carries back the position 3 that open put into the intent.
		assertEquals(10000, shadowOf(own).getResultCode());
		assertEquals(3, shadowOf(own).getResultIntent().getIntExtra("position", -1));

		// opened again from a stale list, the deleted dynamic closes its screen
		DynamicDetailActivity gone = open(anchorId, messageId, 0);
		waitFor(gone::isFinishing);
	}

	@Test
	public void anEmptyCommentCannotBeSentAndALoggedOutOneAsksToLogIn() throws Exception {
		int anchorId = logIn(ANCHOR, "anchor123");
		int messageId = post(anchorId, 0, null);
		UserManager.logout();
		DynamicDetailActivity detail = open(anchorId, messageId, 0);
		EditText input = (EditText) detail.findViewById(R.id.input_text);
		View send = detail.findViewById(R.id.commit_reply_button);

		// Text made only of spaces leaves the send button disabled, and real text enables it.
		input.setText("   ");
		assertFalse(send.isEnabled());
		input.setText("沙发");
		assertTrue(send.isEnabled());
		send.performClick();
		// When logged out, sending shows the login tip, starts LoginActivity and stores nothing on
		// the server.
		assertEquals(detail.getString(R.string.login_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, comments(messageId).length());
	}

	/** Plays the clip in view from its play request to its end; true when it played and its progress moved. */
	private static boolean playsToTheEnd(DynamicDetailActivity detail, int cover) throws Exception {
		SeekBar seekBar = (SeekBar) detail.findViewById(R.id.mediacontroller_progress);
		// A one-element array, so that the lambda below can update it.
		int[] progress = {0};
		waitFor(() -> MediaPlayerFacade.isPlaying());
		waitFor(() -> {
			// Keeps the largest progress seen across the polls, so a reading of 0 after the end
			// does not hide earlier movement.
			progress[0] = Math.max(progress[0], seekBar.getProgress());
			return !MediaPlayerFacade.isPlaying() && seekBar.getVisibility() == View.GONE;
		});
		// True only if the progress moved at some point and the cover came back once playback
		// stopped.
		return progress[0] > 0 && detail.findViewById(cover).getVisibility() == View.VISIBLE;
	}

	private static int logIn(String phone, String password) throws Exception {
		SettingsTest.logIn(phone, password);
		// Returns the anchor id of the account that is now logged in.
		return UserManager.getCurrentUser().getAnchorId();
	}

	/** A clip file uploaded as the publish screens do; returns its URL. */
	private static String upload(int anchorId, String kind) throws Exception {
		// A timestamped name gives each call a file of its own in the cache directory.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), kind + System.nanoTime());
		// The body starts with the kind and a timestamp, so each upload's content differs, and "
		// clip bytes" is appended until there are at least 60000 ASCII characters.
		StringBuilder body = new StringBuilder(kind + System.nanoTime());
		while (body.length() < 60000) {
			body.append(" clip bytes");
		}
		Files.write(file.toPath(), body.toString().getBytes(StandardCharsets.US_ASCII));
		ServerApi api = new ServerApi();
		// Any kind other than "audio" is uploaded as a video.
		return kind.equals("audio") ? api.uploadAudio("" + anchorId, file.getPath()) : api.uploadVideo("" + anchorId, file.getPath());
	}

	/** Posts a dynamic of the type given (0 text, 1 audio, 2 video) as the publish screens do; returns its id. */
	private static int post(int anchorId, int type, String clip) throws Exception {
		// The JSON the publish screens send; the text reads, for example, "第1类动态" for type 1.
		JSONObject content = new JSONObject().put("message_type", type).put("textTemplate", "UpDownTemplate")
				.put("text", "第" + type + "类动态").put("version", "1.0").put("picArray", new JSONArray());
		// Text dynamics carry no av object; av_duration 1500 matches the 1.5 s that setUp's player
		// reports.
		if (type != 0) {
			content.put("av", new JSONObject().put("av_url", clip).put("av_duration", 1500).put("av_bitrate", 16000)
					.put("av_pic_url", ApiUrls.getApiHost() + "/files/cover").put("av_pic_height", 300).put("av_pic_width", 400));
		}
		String reply = new ServerApi().sendAnchorMessage(anchorId, "动态", content.toString()).getLabel();
		// The server's reply body, read from getLabel, holds the new message_id.
		return new JSONObject(reply).getInt("message_id");
	}

	private static DynamicDetailActivity open(int anchorId, int messageId, int type) throws Exception {
		// Position 3 is what a delete hands back to the list, as the owner test checks.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicDetailActivity.class)
				.putExtra("anchorId", anchorId).putExtra("messageId", messageId).putExtra("messageType", type).putExtra("position", 3);
		DynamicDetailActivity detail = Robolectric.buildActivity(DynamicDetailActivity.class, intent).setup().get();
		// Waits until loading has ended, or until the screen is closing, which is how a deleted
		// dynamic ends.
		waitFor(() -> detail.isFinishing() || detail.findViewById(R.id.detail_loading_layout).getVisibility() == View.GONE);
		return detail;
	}

	private static void send(DynamicDetailActivity detail, String text) throws Exception {
		((EditText) detail.findViewById(R.id.input_text)).setText(text);
		detail.findViewById(R.id.commit_reply_button).performClick();
		// Returns once the newest comment at index 0 carries exactly this text.
		waitFor(() -> detail.adapter.getItem(0) != null && text.equals(((Comment) detail.adapter.getItem(0)).content));
	}

	private static JSONArray comments(int messageId) throws Exception {
		// Asks for the first page of up to 20 comments from comment_id 0 downward, with the
		// logged-in user's headers.
		String url = ApiUrls.messageBase + messageId + "/comment/list?comment_id=0&count=20&direction=down";
		return new JSONObject(HttpHelper.get(url, HeaderUtil.buildHeaders(true, true)).getLabel()).getJSONArray("objects");
	}

	/** How many times the server sent the clip at this URL (its log has a line per request). */
	private static long fetches(String url) throws Exception {
		// Keeps the path from "/files/" on; the trailing space in the match keeps a longer path
		// with the same prefix from being counted.
		String file = url.substring(url.indexOf("/files/"));
		return Files.readAllLines(Paths.get(System.getProperty("zhubojie.server.log"))).stream()
				.filter(line -> line.contains("GET " + file + " ")).count();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog is up or the latest dialog has no no_net_text view.
		return dialog == null || dialog.findViewById(R.id.no_net_text) == null ? null : text(dialog.getWindow().getDecorView(), R.id.no_net_text);
	}
}
