/*
 * Android service that plays audio or video clips for clients bound through ServiceBinder. A play
 * call stops the current clip, resets the flags and posts message 1 to a background HandlerThread.
 * That handler either opens a locally cached file at once or starts a StreamSession download, kept
 * in cacheMap under the clip's URL. Download callbacks broadcast buffering progress. When a local
 * path is ready for the current clip, it is opened in VideoPlayer and a ProgressUpdater starts
 * polling on the main-thread handler. That poller broadcasts seek progress and pauses playback
 * when it catches up with the buffered part.
 */
package com.kk.zhubojie.player;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.TextureView;

import com.kk.zhubojie.db.AudioVideoDbHelper;
import com.kk.zhubojie.model.AudioInfo;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.log.Logger;

import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("HandlerLeak")
public class MediaPlaybackService extends Service implements PlaybackController {
	private VideoPlayer player;
	private Context context;
	private Handler progressHandler;
	private ProgressUpdater progressTask;
	/**
	 * Latest percent from onBufferingUpdate; ProgressUpdater compares it with the playback
	 * percent.
	 */
	private int bufferPercent;
	private HashMap<String, PlayTask> taskMap;
	/**
	 * Keyed by clip URL; prepareCache and stopCache change it only while holding its lock.
	 */
	private HashMap<String, StreamSession> cacheMap;
	private AudioInfo currentAudioVideo;
	private TextureView textureView;
	private HandlerThread handlerThread;
	private PlaybackHandler playbackHandler;
	/**
	 * Released and set to null in onDestroy.
	 */
	private IBinder binder = new ServiceBinder(this);
	boolean pausedByCall = false;
	private TelephonyManager telephonyManager;
	/**
	 * Set by stop, cleared by play and start; while true, getDuration returns 0.
	 */
	boolean stopped = false;
	/**
	 * True once buffering reaches 100 or a cached file is found; while true, ProgressUpdater never
	 * pauses for buffering.
	 */
	boolean bufferReady = false;
	/**
	 * Set when ProgressUpdater pauses for a low buffer, cleared when it broadcasts play again or
	 * when play is called.
	 */
	boolean pausedByBuffer = false;
	private final int reservedCodeA = 123;
	private final int reservedCodeB = 456;

	@Override
	public void onCreate() {
		super.onCreate();
		player = new VideoPlayer();
		// Made on the thread running onCreate, the main thread for a service, so ProgressUpdater
		// runs there.
		progressHandler = new Handler();
		player.setListener(playbackListener);
		// The play request is handled on this separate thread: cache lookup and download start.
		handlerThread = new HandlerThread(MediaPlaybackService.class.getSimpleName() + "$PlayBackHandler");
		handlerThread.start();
		playbackHandler = new PlaybackHandler(handlerThread.getLooper());
		if (cacheMap == null) {
			cacheMap = new HashMap<String, StreamSession>();
		}
		if (taskMap == null) {
			taskMap = new HashMap<String, PlayTask>();
		}
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Unregistered with LISTEN_NONE in onDestroy.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	class PlaybackHandler extends Handler {

		public PlaybackHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Logger.debug("MediaPlaybackService", "----------------play()");
			switch (msg.what) {
			// Broadcasts state 1. With a cached path it reports 100% buffering and opens the file
			// directly; otherwise it starts a download.
			case 1:
				AudioInfo audioVideo = (AudioInfo) msg.obj;
				broadcastState("ui_action", audioVideo, 1);
				// Uses the context stored by play, not the service's own.
				String path = AudioVideoDbHelper.getCachedFilePath(context, audioVideo.getUrl());
				Logger.debug("MediaPlaybackService", "path=" + path);
				progressTask = new ProgressUpdater(audioVideo);
				if (!ToolUtils.isEmpty(path)) {
					downloadCallback.onBufferingUpdate(audioVideo, 100);
					bufferReady = true;
					downloadCallback.onLocalPathReady(path, audioVideo, 0);
				} else {
					prepareCache(audioVideo);
				}
				break;

			// Starts a download with no state broadcast and no cache check.
			case 2:
				prepareCache((AudioInfo) msg.obj);
				break;
			}
		}

	}

	/**
	 * The executer is stored under the track key so stopCache can pause it and ProgressUpdater
	 * can restart it. A second call for the same key replaces the earlier entry.
	 */
	private void prepareCache(AudioInfo audioVideo) {
		PlayTask task = new PlayTask();
		task.setAudioVideo(audioVideo);
		task.setListener(downloadCallback);
		// The same setTaskAction(0) then startDownload order is used by ProgressUpdater to restart
		// a session.
		StreamSession executer = new StreamSession(context, downloadCallback);
		executer.setTaskAction(0);
		synchronized (cacheMap) {
			cacheMap.put(audioVideo.getUrl(), executer);
		}
		executer.startDownload(task);
	}

	/**
	 * stop runs first and sets stopped to true, so the flags are reset after it.
	 * removeMessages(1) drops any play request not yet handled, so only the latest track is
	 * opened.
	 */
	@Override
	public void play(AudioInfo audioVideo, Context context) {
		stop();
		// Set before posting, because onLocalPathReady ignores any clip whose id differs from this
		// one.
		this.currentAudioVideo = audioVideo;
		// The handler thread reads this context, so it must be assigned before the message is
		// posted.
		this.context = context;
		stopped = false;
		bufferReady = false;
		pausedByBuffer = false;
		playbackHandler.removeMessages(1);
		Message msg = playbackHandler.obtainMessage();
		msg.what = 1;
		msg.obj = audioVideo;
		// play returns at once; the clip opens later on the handler thread.
		playbackHandler.sendMessageDelayed(msg, 0);
	}

	@Override
	public void play(AudioInfo audioVideo, TextureView textureView, Context context) {
		stop();
		this.currentAudioVideo = audioVideo;
		// Only this overload replaces textureView; the other play keeps the previous one.
		this.textureView = textureView;
		this.context = context;
		stopped = false;
		bufferReady = false;
		pausedByBuffer = false;
		playbackHandler.removeMessages(1);
		Message msg = playbackHandler.obtainMessage();
		msg.what = 1;
		msg.obj = audioVideo;
		playbackHandler.sendMessageDelayed(msg, 0);
	}

	public interface PlayCallback extends DownloadListener {

		void onLocalPathReady(String path, AudioInfo audioVideo, int percent);

	}

	private PlayCallback downloadCallback = new PlayCallback() {

		@Override
		public void onDownloadProgress(AudioInfo audioVideo, int percent) {
			// The part of the clip on disk is the part that can play.
			onBufferingUpdate(audioVideo, percent);
		}

		@Override
		public void onDownloadFailed(AudioInfo audioVideo, int code, Exception e) {
			Logger.debug("MediaPlaybackService", "down load failed !!!!!-------------------------");
			// A failure is not broadcast while the player is paused for a reason other than
			// buffering.
			if (player.isPlaying() && player.isPaused() && !pausedByBuffer) {
				return;
			}
			// Reads the code from the exception cast to ApiException, so e must be one.
			sendBroadcast(new Intent("error_action").putExtra("code", ((ApiException) e).getCode()).putExtra("audioVideo", audioVideo));
		}

		@Override
		public void onSdcardError(AudioInfo audioVideo) {
			sendBroadcast(new Intent("sdcard_error_action").putExtra("audioVideo", audioVideo));

		}

		@Override
		public void onBufferingUpdate(AudioInfo audioVideo, int percent) {
			sendBroadcast(new Intent("mv_buffering_update_action").putExtra("percent", percent).putExtra("audioVideo", audioVideo));
			bufferPercent = percent;
			// Only an exact 100 sets bufferReady, and only play clears it again.
			if (percent == 100) {
				bufferReady = true;
			}
		}

		@Override
		public void onLocalPathReady(String path, AudioInfo audioVideo, int percent) {
			// A path for a clip that is no longer current is dropped, for example a download that
			// finishes after play switched tracks.
			if (audioVideo.getId() == currentAudioVideo.getId()) {
				// Type 1 opens as music; any other type opens as video on textureView.
				if (audioVideo.getType() == 1) {
					player.openMusic(path);
				} else {
					player.openMvWithTexture(path, textureView);
				}
				Logger.debug("BaseDynamicFragment", "start audioVideo id = " + audioVideo.getId());
				sendBroadcast(new Intent("mv_prepared_action").putExtra("width", player.getVideoWidth())
						.putExtra("height", player.getVideoHeight()).putExtra("audioVideo", audioVideo));
				progressTask = new ProgressUpdater(audioVideo);
				// First progress tick after 200 ms; ProgressUpdater then reposts every 500 ms.
				progressHandler.postDelayed(progressTask, 200);
			}
		}

	};
	private PlaybackListener playbackListener = new PlaybackListener() {

		@Override
		public void onSizeChanged(int width, int height) {
		}

		@Override
		public void onReset() {
		}

		@Override
		public void onPrepared() {
		}

		@Override
		public void onVideoSizeChanged(int width, int height, AudioInfo audioVideo) {

		}

		@Override
		public void onPlay(AudioInfo audioVideo) {
			sendBroadcast(new Intent("mv_play_action").putExtra("audioVideo", audioVideo));
		}

		@Override
		public void onPause() {

		}

		@Override
		public boolean onError(int what, int extra) {

			return false;
		}

		@Override
		public void onComplete() {
			sendBroadcast(new Intent("mv_play_complete_action"));
			// Ends the polling loop for the finished clip.
			progressHandler.removeCallbacks(progressTask);
		}

		@Override
		public void onCacheProgress(int percent, AudioInfo audioVideo) {
		}

		@Override
		public void onSeekProgress(int percent, AudioInfo audioVideo) {
			sendBroadcast(new Intent("seekbar_update_action").putExtra("percent", percent).putExtra("audioVideo", audioVideo));
		}

		@Override
		public void onDownloadBuffer(int percent, AudioInfo audioVideo) {

		}

		@Override
		public void onCacheComplete(int percent, AudioInfo audioVideo) {

		}

		@Override
		public void onBufferPause(int percent) {
			Logger.debug("MediaPlaybackService", "sendbradcast->   PAUSE_WHEN_BUFFERING_ACTION");
			// Triggered by ProgressUpdater; pauses the player and broadcasts the buffer percent at
			// the pause.
			player.pausePlayback();
			sendBroadcast(new Intent("mv_pause_when_buffering").putExtra("bufferPercent", percent));
		}

		@Override
		public void onResume() {

		}

		@Override
		public void onPrepareStart(AudioInfo audioVideo) {

		}
	};

	/**
	 * State values sent: 0 from stopPlayTask, 1 when a play request is handled, 2 from start, 3
	 * from pause.
	 */
	private void broadcastState(String action, AudioInfo audioVideo, int state) {
		sendBroadcast(new Intent(action).putExtra("audioVideo", audioVideo).putExtra("state", state));
	}

	@Override
	public void pause() {
		Logger.debug("mMediaPlayer", "pause()");
		if (player != null) {
			player.pausePlayback();
		}
		broadcastState("ui_action", currentAudioVideo, 3);
	}

	@Override
	public int getDuration() {
		if (player != null && !stopped) {
			return player.getDuration();
		}
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (player != null) {
			return player.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void stop() {
		Logger.debug("MediaPlaybackService", "user stop()");
		stopped = true;
		if (progressTask != null) {
			progressHandler.removeCallbacks(progressTask);
		}
		stopCache();
		stopPlayTask();
		try {
			if (player != null) {
				player.resetDisplay();
			}
		} catch (Exception e) {

		}
	}

	private void stopPlayTask() {
		Logger.debug("MediaPlaybackService", "stopPlayTask()");
		if (currentAudioVideo != null) {
			broadcastState("ui_action", currentAudioVideo, 0);
		}
	}

	private void stopCache() {
		Logger.debug("MediaPlaybackService", "stopCache()");
		synchronized (cacheMap) {
			if (!cacheMap.isEmpty() && cacheMap.size() > 0) {
				// Removing through the iterator lets entries be dropped during the loop without a
				// ConcurrentModificationException.
				for (Iterator<String> it = cacheMap.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					Logger.debug("MediaPlaybackService", "停止预缓存：" + key);
					StreamSession cacheTask = cacheMap.get(key);
					if (cacheTask != null) {
						cacheTask.pause();
					}
					it.remove();

				}

			} else {
				Logger.debug("MediaPlaybackService", "cache is empty");
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug("mMediaPlayer", "onDestroy()");
		if (playbackHandler != null) {
			// Drops pending play requests, then quits the looper and waits at most 500 ms for the
			// thread.
			playbackHandler.removeMessages(1);
			playbackHandler = null;
		}
		if (handlerThread != null) {
			handlerThread.getLooper().quit();
			try {
				handlerThread.join(500);
			} catch (InterruptedException e) {
			}
		}
		// A null token removes every pending callback, including ProgressUpdater.
		progressHandler.removeCallbacksAndMessages(null);
		stopCache();
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		((ServiceBinder) binder).release();
		if (player != null) {
			player.resetDisplay();
		}
		binder = null;
	}

	/**
	 * Static, so it holds no implicit reference to the service, only the controller until release.
	 */
	public static class ServiceBinder extends Binder {
		PlaybackController controller;

		ServiceBinder(PlaybackController controller) {
			this.controller = controller;
		}

		public PlaybackController getService() {
			return controller;
		}

		void release() {
			controller = null;
		}
	}

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing or an active call while playing stops the clip fully; idle does nothing, so
			// playback does not come back by itself.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (isPlaying()) {
					pausedByCall = true;
					stop();
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (isPlaying()) {
					pausedByCall = true;
					stop();
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			default:
				break;
			}
		}
	};

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int i = msg.arg1;
			switch (msg.what) {
			default:
				if (msg.what == '\002') {

				}
				break;
			}
		}
	};

	@Override
	public void start() {
		// Requires an earlier play, since currentAudioVideo is dereferenced for this log line.
		Logger.debug("BaseDynamicFragment", "start() -> currentAudioVideo id=" + currentAudioVideo.getId());
		if (player != null) {
			player.startMv();
		}
		// Clearing stopped lets getDuration report the real duration again.
		stopped = false;
		broadcastState("ui_action", currentAudioVideo, 2);
	}

	@Override
	public boolean isPlaying() {
		if (player != null) {
			return player.isPlaying();
		}
		return false;
	}

	@Override
	public void seekTo(int msec) {
		if (player != null) {
			player.seekTo(msec);
		}
	}

	/**
	 * Reschedules itself every 500 ms while playbackListener is set, even when nothing is playing.
	 * Only stop and onComplete cancel it.
	 */
	class ProgressUpdater implements Runnable {
		private AudioInfo audioVideo;

		public ProgressUpdater(AudioInfo audioVideo) {
			this.audioVideo = audioVideo;
		}

		@Override
		public void run() {
			if (playbackListener != null) {
				if (player != null && (player.isPlaying() || player.isPaused())) {
					int duration = getDuration();
					int curr = 0;
					if (duration > 0) {
						curr = player.getCurrentPosition();
						// Example: duration 200000 ms and position 50000 ms give 25. curr * 100 is
						// int math and fits for positions up to 21474836 ms.
						int percent = curr * 100 / duration;
						playbackListener.onSeekProgress(percent, audioVideo);
						// Pause when playback gets within 10% of the buffered part, resume once 15% ahead
						if (!bufferReady) {
							// Example: buffer 40 and playback 32 give a gap of 8, so it pauses.
							// Buffer 50 and playback 33 give a gap of 17, so play is broadcast.
							// Gaps from 10 to 15 change nothing.
							if (bufferPercent - percent < 10 && !pausedByBuffer) {
								Logger.debug("MediaPlaybackService", "pause by buffer ");
								pausedByBuffer = true;
								playbackListener.onBufferPause(bufferPercent);
								StreamSession cacheTask = cacheMap.get(audioVideo.getUrl());
								// A session reporting state 2 is restarted with its own task.
								if(cacheTask!=null && cacheTask.getTaskState() == 2){
									Logger.debug("MediaPlaybackService", "retry connect to server when buffer");
									cacheTask.setTaskAction(0);
									cacheTask.startDownload(cacheTask.getTask());
								}
							} else if (pausedByBuffer && bufferPercent - percent > 15) {
								playbackListener.onPlay(audioVideo);
								pausedByBuffer = false;
							}
						} else if (pausedByBuffer) {
							playbackListener.onPlay(audioVideo);
							pausedByBuffer = false;
						}
					}
				}
				progressHandler.postDelayed(this, 500);
			}
		}
	}

	@Override
	public boolean isPreparing() {
		if (player != null) {
			return player.isPaused();
		}
		return false;
	}

}
