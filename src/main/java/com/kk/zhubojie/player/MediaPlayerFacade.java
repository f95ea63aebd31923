/*
 * Static front end to MediaPlaybackService. bind starts and binds the service, and
 * ServiceConnector fills controller in later, once the connection arrives. Each call forwards to
 * controller when it is set. Before that, commands do nothing, getDuration and getCurrentPosition
 * return -1, and isPlaying and isPreparing return false.
 */
package com.kk.zhubojie.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.TextureView;

import com.kk.zhubojie.model.AudioInfo;
import com.zaltatro.framework.component.log.Logger;

public class MediaPlayerFacade {
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private static PlaybackController controller = null;
	private static ServiceConnector connection = null;
	private static boolean bound = false;

	public static boolean bind(Context context) {
		boolean connectResult = true;
		// Already connected, so no new bind is made.
		if (controller != null) {
			bound = true;
		} else {
			// The application context keeps the binding from depending on the caller's lifetime.
			Context appContext = context.getApplicationContext();
			Intent intent = new Intent(appContext, MediaPlaybackService.class);
			// Starting the service as well as binding keeps it running after clients unbind, until
			// it is stopped.
			appContext.startService(intent);
			if (connection == null) {
				connection = new ServiceConnector();
			}
			// True means the bind request was accepted, not that controller is set yet.
			connectResult = bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
		return connectResult;
	}

	public static void play(AudioInfo audio, TextureView textureView, Context context) {
		Logger.debug("mMediaPlayer", "playMusic");
		if (controller != null) {
			Logger.debug("mMediaPlayer", "playMusic2222");
			controller.play(audio, textureView, context);
		}
	}

	public static void play(AudioInfo audio, Context context) {
		Logger.debug("mMediaPlayer", "playMusic");
		if (controller != null) {
			Logger.debug("mMediaPlayer", "playMusic2222");
			controller.play(audio, context);
		}
	}

	public static void start() {
		Logger.debug("mMediaPlayer", "startMV");
		if (controller != null) {
			controller.start();
		}
	}

	public static void pause() {
		if (controller != null) {
			controller.pause();
		}
	}

	public static void stop() {
		if (controller != null) {
			controller.stop();
		} else {
			Logger.debug("mMediaPlayer", "\ufffd\ufffd\ufffd\u06b2\ufffd\ufffd\ufffdNULL\ufffd\ufffd");
		}
	}

	public static int getDuration() {
		// -1 means not connected, unlike the service's 0 while stopped.
		return controller != null ? controller.getDuration() : -1;
	}

	public static int getCurrentPosition() {
		return controller != null ? controller.getCurrentPosition() : -1;
	}

	public static boolean isPlaying() {
		return controller != null ? controller.isPlaying() : false;
	}

	public static void seekTo(int msec) {
		if (controller != null) {
			controller.seekTo(msec);
		}
	}

	public static boolean isPreparing() {
		return controller != null ? controller.isPreparing() : false;
	}

	private static class ServiceConnector implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Assumes the binder is MediaPlaybackService's own ServiceBinder.
			controller = ((MediaPlaybackService.ServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			controller = null;
		}

	}
}
