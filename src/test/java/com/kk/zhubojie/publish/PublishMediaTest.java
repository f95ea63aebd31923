/*
 * Drives the publish screens under Robolectric, each test logged in first through the login
 * screen, and checks both the app's success broadcast and the feed the server then returns. Audio
 * tests feed a synthetic tone through ShadowAudioRecord and hold the record button with simulated
 * touches. Video tests write small MP4 clips with mp4parser, so joining and remuxing run on real
 * files. Much of the work ends on other threads, so the helpers poll with waitFor, sleeping
 * briefly and idling the main looper so posted results run, and fail after 20 seconds.
 */
package com.kk.zhubojie.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.player.MediaPlaybackService;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.StoragePath;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.zaltatro.framework.component.base.BaseFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Audio and video dynamics, each from its start in the publish menu to the post in the square feed. */
@RunWith(RobolectricTestRunner.class)
public class PublishMediaTest {

	@Before
	public void setUp() throws Exception {
		// Storage is mounted with 100000 free blocks and the camera feature is present, so the
		// space and camera checks before recording pass.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// the microphone: a 440 Hz tone, four times faster than real time
		final int[] sample = { 0 };
		// The one-element array lets the anonymous source carry the sample index from one read to
		// the next, so the tone runs on unbroken across reads.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					// Real time at 8000 samples a second would be size/8 ms; size/32 is a quarter
					// of that. For example, 1600 samples (200 ms of sound) sleep 50 ms. An
					// interrupt returns 0 samples read.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++) {
					// The phase step of 2π·440/8000 per sample gives 440 Hz at an 8000 Hz rate,
					// with an amplitude of 8000 inside the short range.
					data[offset + i] = (short) (8000 * Math.sin(sample[0]++ * 2 * Math.PI * 440 / 8000));
				}
				return size;
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		// bindService for MediaPlaybackService hands back the binder of a service set up here, so
		// screens that bind to the player get a working one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
				Robolectric.setupService(MediaPlaybackService.class).onBind(null));
		// The test logs in through the login screen, which finishes once the login answer has
		// arrived; waitFor polls for that.
		LoginActivity login = (LoginActivity) start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((TextView) login.findViewById(R.id.et_user_name)).setText("13800000001");
		((TextView) login.findViewById(R.id.et_user_pass)).setText("anchor123");
		click(login, R.id.user_login);
		waitFor(login::isFinishing);
	}

	@After
	public void tearDown() {
		// Removing the tone source and logging out leave the next test starting from the same
		// state.
		ShadowAudioRecord.clearSource();
		UserManager.logout();
	}

	@Test
	public void audioDynamicFromPhotoAndHeldRecordingToTheFeed() throws Exception {
		// the publish menu's audio item opens the camera; the photo comes from the album picker
		CustomCameraActivity camera = (CustomCameraActivity) start(fromPublishMenu(0));
		// The camera must save its photo where MainActivity's audio cover path points.
		assertEquals(MainActivity.audioTmpPicPath, camera.getIntent().getStringExtra("savePath"));
		click(camera, R.id.from_photo);
		ShadowActivity cameraShadow = shadowOf(camera);
		// Answering the album picker's request with a picPath, as if a photo were chosen, makes
		// the camera start the recording screen.
		Intent pick = cameraShadow.getNextStartedActivityForResult().intent;
		String photo = writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg"));
		cameraShadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("picPath", photo));
		AudioRecordAcitvity record = (AudioRecordAcitvity) start(cameraShadow.getNextStartedActivity());

		// two holds: the second goes on from the first
		hold(record, 3);
		// After the first hold, the finish button must be shown.
		assertTrue(visible(record, R.id.audio_record_control_btn_finish));
		hold(record, 5);
		// This turns bytes into milliseconds: 8000 two-byte samples a second is 16 bytes per ms,
		// so a 5 s take of about 80000 bytes gives 5000 ms. The 4500 floor leaves room for time
		// lost at press and release.
		long pcmMillis = new File(FileUtil.getTempPcmPath()).length() / 16;
		assertTrue(pcmMillis >= 4500);

		// finish shows the playback; it plays to the end and the play button comes back
		click(record, R.id.audio_record_control_btn_finish);
		click(record, R.id.audio_record_play_layout);
		// Waits until the play icon's tag turns true, once the playback has run to its end.
		waitFor(() -> (Boolean) record.findViewById(R.id.audio_record_play_icon).getTag());
		// Finish in the playback view goes on to the publish screen and closes the recorder.
		click(record, R.id.audio_record_control_btn_finish);
		waitFor(record::isFinishing);

		PublishAudioRecordActivity publish = (PublishAudioRecordActivity) start(shadowOf(record).getNextStartedActivity());
		((TextView) publish.findViewById(R.id.publish_record_edittext)).setText("今晚唱的歌");
		click(publish, R.id.client_layer_right_button);
		waitFor(publish::isFinishing);

		// The last success broadcast carries the posted DynamicMessage.
		DynamicMessage posted = (DynamicMessage) broadcast().getSerializableExtra("dynamicInfo");
		assertEquals(1, posted.messageType);
		// the whole MP3 was uploaded, its last frames too: it lasts at least as long as the PCM
		assertTrue(posted.audio.getDuration() + " < " + pcmMillis, posted.audio.getDuration() >= pcmMillis);
		// The server's feed must list the new post first, with the typed text and the same media
		// URL as the broadcast.
		JSONObject first = firstInFeed();
		JSONObject content = new JSONObject(first.getString("message_content"));
		assertEquals("今晚唱的歌", content.getString("text"));
		assertEquals(posted.audio.getUrl(), content.getJSONObject("av").getString("av_url"));
		// The uploaded file itself must be fetchable.
		assertEquals(200, HttpHelper.get(posted.audio.getUrl(), null).getCode());
	}

	@Test
	public void videoDynamicFromTwoRecordedClipsToTheFeed() throws Exception {
		// Camera 0 reports a 90° orientation for the recorder to read.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		AVRecorderActivity recorder = (AVRecorderActivity) start(fromPublishMenu(1));
		View button = recorder.findViewById(R.id.recorder_video);
		// each hold records a clip (the camera's file is a tiny MP4 made here): 2 s, then 1 s
		for (int seconds = 2; seconds >= 1; seconds--) {
			touch(button, MotionEvent.ACTION_DOWN);
			// The clip is written while the button is down: clip_0 gets 20 frames (2 s) and clip_1
			// gets 10 frames (1 s).
			writeClip(new File(StoragePath.videoDir, "clip_" + (2 - seconds) + ".mp4"), seconds * 10);
			// Moves the main looper's clock by the clip's length, so the recorder's timing sees 2
			// s, then 1 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
			touch(button, MotionEvent.ACTION_UP);
		}
		click(recorder, R.id.recorder_next);
		// Polls until the recorder has started the next screen, which happens only after the work
		// the next tap set off has come back through the looper.
		waitFor(() -> shadowOf(recorder).peekNextStartedActivity() != null);
		Intent previewIntent = shadowOf(recorder).getNextStartedActivity();
		// 2 s + 1 s = 3000 ms, allowed to differ by 50 ms. The extra key is spelled as the screens
		// spell it.
		assertEquals(3000, previewIntent.getLongExtra("duaration", 0), 50);

		// the preview remuxes the joined clip and takes its first frame as the cover
		String remuxed = StoragePath.videoDir + "my" + new File(previewIntent.getStringExtra("path")).getName();
		// The preview's remuxed file is "my" plus the joined file's name in the video directory.
		// The metadata retriever gets a frame at time 1000 for that path so a cover can be taken.
		ShadowMediaMetadataRetriever.addFrame(remuxed, 1000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		AVPreviewActivity preview = (AVPreviewActivity) start(previewIntent);
		waitFor(() -> visible(preview, R.id.preview_video_parent));
		// played, paused and played again: the progress refresh ends with the playback
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remuxed), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The player is told the file lasts 3000 ms. The surface callback is called by hand
		// because no real surface becomes available.
		preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
		// Three taps: play, pause, play again; then preview_ok goes on to publishing.
		click(preview, R.id.preview_player_rl);
		click(preview, R.id.preview_video);
		click(preview, R.id.preview_player_rl);
		click(preview, R.id.preview_ok);
		// The activity's handler is a private field of BaseFragmentActivity, read by reflection to
		// inspect its queue.
		Field ui = BaseFragmentActivity.class.getDeclaredField("handler");
		ui.setAccessible(true);
		// Two rounds of sleep and idle let results posted from other threads run; the final sleep
		// gives anything still pending time to be posted before the queue is checked.
		for (int i = 0; i < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(50);
		// No message with what 257 may still be queued once playback has ended.
		assertFalse(((Handler) ui.get(preview)).hasMessages(257));
		Intent publishIntent = shadowOf(preview).getNextStartedActivity();
		Track joined = MovieCreator.build(publishIntent.getStringExtra("avFilePath")).getTracks().get(0);
		// Milliseconds = duration units × 1000 / timescale. For example, 30 samples of 100 at
		// timescale 1000 give 3000 × 1000 / 1000 = 3000.
		assertEquals(3000, joined.getDuration() * 1000 / joined.getTrackMetaData().getTimescale());

		PublishAVActivity publish = (PublishAVActivity) start(publishIntent);
		((TextView) publish.findViewById(R.id.publish_av_edittext)).setText("两段拼成的视频");
		click(publish, R.id.client_layer_right_button);
		waitFor(publish::isFinishing);

		DynamicMessage posted = (DynamicMessage) broadcast().getSerializableExtra("dynamicInfo");
		assertEquals(2, posted.messageType);
		// The broadcast message's audio field holds the video's duration too, 3000 ± 50.
		assertEquals(3000, posted.audio.getDuration(), 50);
		JSONObject content = new JSONObject(firstInFeed().getString("message_content"));
		assertEquals("两段拼成的视频", content.getString("text"));
		assertEquals(posted.audio.getUrl(), content.getJSONObject("av").getString("av_url"));
		// The cover taken from the first frame was uploaded and answers 200.
		assertEquals(200, HttpHelper.get(content.getJSONObject("av").getString("av_pic_url"), null).getCode());
	}

	@Test
	public void aVideoPublishSentToLoginCanBeSentAgain() throws Exception {
		// A one-second clip (10 frames of 100 ms) and a photo go straight to the publish screen,
		// skipping the recorder.
		File clip = new File(StoragePath.videoDir, "again.mp4");
		writeClip(clip, 10);
		PublishAVActivity publish = (PublishAVActivity) start(new Intent(RuntimeEnvironment.getApplication(), PublishAVActivity.class)
				.putExtra("picPath", writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg")))
				.putExtra("avFilePath", clip.getPath()).putExtra("recordDuration", 1000L));
		((TextView) publish.findViewById(R.id.publish_av_edittext)).setText("登录以后再发");
		// the server no longer knows the session: the post answers 403 and the login screen opens
		String session = SessionPrefs.getPreferences().getSessionId();
		// The real session id is kept so it can be put back after the 403.
		SessionPrefs.getPreferences().setSessionId("stale");
		click(publish, R.id.client_layer_right_button);
		waitFor(() -> shadowOf(publish).peekNextStartedActivity() != null);
		// The screen opened after the 403 must be the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());
		// logged in again, the same button publishes
		SessionPrefs.getPreferences().setSessionId(session);
		// Same screen, same button, valid session: this time the post goes through and the screen
		// finishes.
		click(publish, R.id.client_layer_right_button);
		waitFor(publish::isFinishing);
	}

	@Test
	public void tooShortARecordingAndAMissingAudioFileAreRefused() throws Exception {
		Intent recordIntent = new Intent(RuntimeEnvironment.getApplication(), AudioRecordAcitvity.class)
				.putExtra("picPath", writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg")));
		AudioRecordAcitvity record = (AudioRecordAcitvity) start(recordIntent);
		// A hold of 0 lets go as soon as the press has run.
		hold(record, 0);
		waitFor(() -> "录音时间太短".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!visible(record, R.id.audio_record_control_btn_finish));
		// A take that is too short must leave neither the finish button nor the temporary PCM
		// file.
		assertTrue(!new File(FileUtil.getTempPcmPath()).exists());

		// With the release MP3 deleted, publishing must fail with a toast and keep the screen
		// open.
		new File(FileUtil.getReleaseMp3Path()).delete();
		Intent publishIntent = new Intent(RuntimeEnvironment.getApplication(), PublishAudioRecordActivity.class)
				.putExtra("picPath", recordIntent.getStringExtra("picPath")).putExtra("recordDuration", 3);
		PublishAudioRecordActivity publish = (PublishAudioRecordActivity) start(publishIntent);
		click(publish, R.id.client_layer_right_button);
		waitFor(() -> "音频文件不存在，请退出当前界面重新录制".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!publish.isFinishing());
	}

	@Test
	public void theBackKeyOnTheAudioPublishScreenAsksFirst() throws Exception {
		Intent publishIntent = new Intent(RuntimeEnvironment.getApplication(), PublishAudioRecordActivity.class)
				.putExtra("picPath", writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg")))
				.putExtra("recordDuration", 3);
		PublishAudioRecordActivity publish = (PublishAudioRecordActivity) start(publishIntent);
		// A full back press, down then up, is dispatched to the activity; idling lets the dialog
		// show.
		publish.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		publish.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!publish.isFinishing());
		// 取消 keeps the screen
		ShadowDialog.getLatestDialog().findViewById(R.id.cancle_but).performClick();
		assertTrue(!publish.isFinishing());
	}

	@Test
	public void aDiscardedTakeLeavesTheNextOneTheWholeMinute() throws Exception {
		Intent recordIntent = new Intent(RuntimeEnvironment.getApplication(), AudioRecordAcitvity.class)
				.putExtra("picPath", writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg")));
		AudioRecordAcitvity record = (AudioRecordAcitvity) start(recordIntent);
		hold(record, 20);
		// 重新录制, confirmed: the next take may go past the 40 seconds the discarded one left
		click(record, R.id.audio_record_control_btn_repeat);
		// sure_but confirms the discard.
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		hold(record, 41);
		// back from the playback view, confirmed: the same past the 19 seconds left
		click(record, R.id.audio_record_control_btn_finish);
		// Back while the playback view shows asks for confirmation instead of leaving.
		click(record, R.id.action_bar_black_back_button);
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		hold(record, 20);
		// a tap too short to record lets go of the take: the same past the 40 seconds left
		View button = record.findViewById(R.id.audio_record_control_btn);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		hold(record, 41);
		// back with no playback shown leaves, and the take goes with it
		click(record, R.id.action_bar_black_back_button);
		// Both are polled together, because the temporary PCM may be deleted only after the screen
		// is finishing.
		waitFor(() -> record.isFinishing() && !new File(FileUtil.getTempPcmPath()).exists());
	}

	/** The main screen's publish menu: the item at the given place tapped, the screen it starts. */
	private static Intent fromPublishMenu(int item) {
		// A fresh main screen is built for each call; the publish menu's items are found by their
		// place, used as the tag.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.add_dynamic_imageview);
		menu.findViewWithTag(item).performClick();
		// 300 ms of looper time lets anything the tap posted with a delay run before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return shadowOf(main).getNextStartedActivity();
	}

	/** Holds the record button until the clip holds the given seconds in all, lets go and waits for it to be written. */
	private static void hold(AudioRecordAcitvity record, int seconds) throws Exception {
		View button = record.findViewById(R.id.audio_record_control_btn);
		ImageView mic = (ImageView) record.findViewById(R.id.audio_record_mic_animation);
		TextView time = (TextView) record.findViewById(R.id.audio_record_time_text);
		touch(button, MotionEvent.ACTION_DOWN);
		// 600 ms of looper time passes after the press, before the time label is polled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// The label shows seconds followed by two apostrophes. Stripping them and prefixing "0"
		// turns an empty label into 0; for example, "5''" becomes "05", which is 5.
		waitFor(() -> Integer.parseInt("0" + time.getText().toString().replace("''", "")) >= seconds);
		touch(button, MotionEvent.ACTION_UP);
		// A zero-second hold writes nothing, so the mic icon is not awaited.
		if (seconds > 0) {
			// The mic icon switching to its OK drawable is taken as the sign that the take has
			// been written.
			waitFor(() -> mic.getDrawable() != null
					&& shadowOf(mic.getDrawable()).getCreatedFromResId() == R.drawable.sound_record_image_mic_ok);
		}
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// A single touch at (1,1) with the same down time and event time; 10 ms of looper time
		// lets the button's handlers run.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	private static JSONObject firstInFeed() throws Exception {
		// The LookupEntry's label holds the response body. The tests expect the first object of
		// the ?hot=0 list to be the newest post.
		JSONObject feed = new JSONObject(HttpHelper.get(ApiUrls.hotMessage + "?hot=0", null).getLabel());
		return feed.getJSONArray("objects").getJSONObject(0);
	}

	private static Activity start(Intent intent) throws Exception {
		// The activity class comes from the intent's component, so any intent the app started can
		// be run here with its extras.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after each click runs what the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Intent broadcast() {
		Intent found = null;
		// Keeps the last success broadcast among all those sent, and fails if there is none.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.kk.zhubojie.publish.dynamic.success".equals(intent.getAction())) {
				found = intent;
			}
		}
		assertNotNull(found);
		return found;
	}

	private static String writePhoto(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 300×200 bitmap is compressed to JPEG at quality 90 as the photo file.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/** An MP4 with one video track of the given 100 ms frames, as the camera would write it. */
	private static void writeClip(File file, final int frames) throws Exception {
		Movie movie = new Movie();
		movie.addTrack(new AbstractTrack("clip") {
			// Timescale 1000 makes each sample duration of 100 a 100 ms frame; for example, 20
			// frames give 2000 ms.
			private TrackMetaData meta = new TrackMetaData();

			@Override
			public SampleDescriptionBox getSampleDescriptionBox() {
				// A 64×48 visual sample entry describes the track's pictures.
				VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
				avc1.setWidth(64);
				avc1.setHeight(48);
				SampleDescriptionBox box = new SampleDescriptionBox();
				box.addBox(avc1);
				return box;
			}

			@Override
			public long[] getSampleDurations() {
				long[] durations = new long[frames];
				Arrays.fill(durations, 100);
				return durations;
			}

			@Override
			public TrackMetaData getTrackMetaData() {
				meta.setTimescale(1000);
				return meta;
			}

			@Override
			public String getHandler() {
				// The handler "vide" marks the track as video.
				return "vide";
			}

			@Override
			public List<Sample> getSamples() {
				List<Sample> samples = new ArrayList<Sample>();
				for (int i = 0; i < frames; i++) {
					// Each sample is five bytes whose last byte is the frame index, so no two
					// frames are alike.
					samples.add(new SampleImpl(ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, (byte) i })));
				}
				return samples;
			}

			@Override
			public void close() {
			}
		});
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// DefaultMp4Builder writes the movie's boxes through the stream's channel; closing the
			// stream ends the file.
			new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20 s of wall time. The latest toast goes into the failure message to
		// show what the screen reported.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Between checks, 20 ms pass for other threads, then an idle runs what they posted on
			// the main thread.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
