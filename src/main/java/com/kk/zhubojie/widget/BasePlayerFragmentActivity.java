/*
 * Activity base that listens for player broadcasts for its whole lifetime: onCreate registers a
 * MvActionReceiver for a fixed list of action strings, and onDestroy unregisters it before the
 * parent's teardown runs.
 */
package com.kk.zhubojie.widget;

import android.content.IntentFilter;
import android.os.Bundle;

import com.kk.zhubojie.player.MvActionReceiver;

public class BasePlayerFragmentActivity extends BaseUmengFragmentActivity {

	/**
	 * Created only if still null when onCreate runs, so a receiver assigned earlier is the one
	 * that gets registered.
	 */
	protected MvActionReceiver playerReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onAttentionSucceeded();
	}

	@Override
	protected void onDestroy() {
		onRefreshAttention();
		super.onDestroy();
	}

	/**
	 * 新增mv播放事件
	 */
	private void onAttentionSucceeded() {
		if (playerReceiver == null)
			playerReceiver = new MvActionReceiver();

		IntentFilter intentFilter = new IntentFilter();
	
		intentFilter.addAction("mv_buffering_update_action");
		intentFilter.addAction("mv_open_file_action");
		intentFilter.addAction("mv_open_file_failed_action");
		intentFilter.addAction("mv_prepared_action");
		intentFilter.addAction("mv_open_file_success_action");
		intentFilter.addAction("mv_play_action");
		intentFilter.addAction("mv_pause_action");
		intentFilter.addAction("mv_play_error_action");
		intentFilter.addAction("mv_play_complete_action");
		intentFilter.addAction("mv_video_size_change_action");
		intentFilter.addAction("mv_pause_when_buffering");
		intentFilter.addAction("mv_seek_complete_action");
		intentFilter.addAction("mv_video_notsupport_action");
		intentFilter.addAction("seekbar_update_action");
		intentFilter.addAction("error_action");
		intentFilter.addAction("ui_action");
		intentFilter.addAction("sdcard_error_action");
		// Registered on this Activity, so it has to be unregistered on the same Activity, which
		// onRefreshAttention does from onDestroy.
		registerReceiver(playerReceiver, intentFilter);
	}

	/**
	 * 注销mv播放事件接收器
	 */
	private void onRefreshAttention() {

		if (playerReceiver != null)
			unregisterReceiver(playerReceiver);

	}

}
