/*
 * Translates player broadcast intents into calls on one static PlaybackListener, matching the
 * intent action by string and unpacking int extras plus an AudioInfo taken from the serializable
 * "audioVideo" extra. Several actions map to callbacks with other names (pause to onResume, seek
 * completion to onPrepared, error_action to onDownloadBuffer, ui_action to onCacheComplete,
 * sdcard_error_action to onPrepareStart). The open-file actions and unknown actions are ignored.
 */
package com.kk.zhubojie.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kk.zhubojie.model.AudioInfo;
import com.zaltatro.framework.component.log.Logger;

public class MvActionReceiver extends BroadcastReceiver {
	/**
	 * Shared by every receiver instance. setCallback replaces it, and while it is null each event
	 * is dropped.
	 */
	public static PlaybackListener callback;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("mv_buffering_update_action")) {
			if (callback != null) {
				// A missing percent arrives as 0. The AudioInfo is null when the intent has no
				// "audioVideo" extra.
				callback.onCacheProgress(intent.getIntExtra("percent", 0),(AudioInfo) intent.getSerializableExtra("audioVideo"));
			}
		} else if(action.equals("mv_open_file_action") || action.equals("mv_open_file_failed_action") || 
				action.equals("mv_open_file_success_action")){
			// open-file actions are not forwarded
		} else if (action.equals("mv_prepared_action")) {
			if (callback != null) {
					// A prepared broadcast is reported as a video size change, with width and
					// height each defaulting to 0.
					callback.onVideoSizeChanged(intent.getIntExtra("width", 0),intent.getIntExtra("height", 0),(AudioInfo) intent.getSerializableExtra("audioVideo"));
			}
		} else if (action.equals("mv_play_action")) {
			if (callback != null) {
				callback.onPlay((AudioInfo) intent.getSerializableExtra("audioVideo"));
			}
		} else if (action.equals("mv_pause_action")) {
			if (callback != null) {
				// A pause broadcast is forwarded as onResume.
				callback.onResume();
			}
		} else if (action.equals("mv_play_error_action")) {
			if (callback != null) {
				// Missing what or extra values arrive as -1.
				callback.onError(intent.getIntExtra("what", -1),intent.getIntExtra("extra", -1));
			}
		} else if (action.equals("mv_play_complete_action")) {
			if (callback != null) {
				callback.onComplete();
			}
		} else if (action.equals("mv_video_size_change_action")) {
			if (callback != null) {
				callback.onSizeChanged(intent.getIntExtra("width",0), intent.getIntExtra("height",0));
			}
		} else if (action.equals("mv_pause_when_buffering")) {
			Logger.debug("PlayerBroadcastReceiver", "PAUSE_WHEN_BUFFERING_ACTION");
			// -1 stands for a broadcast sent without bufferPercent.
			final int bufferPercent = intent.getIntExtra("bufferPercent",-1);;
			if (callback != null) {
				callback.onBufferPause(bufferPercent);
			}
		} else if (action.equals("mv_seek_complete_action")) {
				if(callback != null){
					// Seek completion is reported through onPrepared.
					callback.onPrepared();
				}
		} else if(action.equals("seekbar_update_action")){
			if(callback != null)
				callback.onSeekProgress(intent.getIntExtra("percent", -1), (AudioInfo)intent.getSerializableExtra("audioVideo"));
			
		} else if(action.equals("error_action")){
			if(callback != null)
				callback.onDownloadBuffer(intent.getIntExtra("code", -1), (AudioInfo)intent.getSerializableExtra("audioVideo"));
			
		} else if(action.equals("ui_action")){
			if(callback != null)
				callback.onCacheComplete(intent.getIntExtra("state", -1), (AudioInfo)intent.getSerializableExtra("audioVideo"));
		} else if(action.equals("sdcard_error_action")){
			if(callback != null)
				callback.onPrepareStart((AudioInfo)intent.getSerializableExtra("audioVideo"));
		}
	}
	
	public static void setCallback(PlaybackListener callback){
		MvActionReceiver.callback = callback;
	}
}
