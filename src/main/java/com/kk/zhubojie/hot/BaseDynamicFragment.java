/*
 * A base list fragment for feeds of messages that carry pictures, audio or video: it handles row
 * clicks, plays media inline and parses feed pages from JSON. A media click goes from onClick to
 * startPlayback, which binds the row's seek bar, duration text and, for video, texture view, then
 * records playingPosition and playingMessage. Player events reach playbackListener, which writes
 * states into the matching AudioInfo and redraws rows through onPlayStateChanged and
 * updateItemView. items, playingPosition, playingMessage, playingUrl, seekBar, durationText and
 * currentItemView are the state these paths share, and stopPlayback or stopPlaybackInBackground
 * clear it. parseDynamics turns one response page into DynamicMessage objects and keeps the next
 * page URL.
 */
package com.kk.zhubojie.hot;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.component.fragment.BaseLazyLoadingFragment;
import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.praise.ServerApi;
import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.db.AudioVideoDbHelper;
import com.kk.zhubojie.detail.DynamicDetailActivity;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.hot.HotListAdapter.AudioViewHolder;
import com.kk.zhubojie.hot.HotListAdapter.VideoViewHolder;
import com.kk.zhubojie.model.AudioInfo;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.player.MediaPlayerFacade;
import com.kk.zhubojie.player.PlaybackListener;
import com.kk.zhubojie.sharesdk.ShareDialogHelper;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ImagePagerLauncher;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.widget.KGSeekBar;
import com.zaltatro.framework.component.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseDynamicFragment extends BaseLazyLoadingFragment implements
		OnClickListener {

	/**
	 * Rows sit after the list's header views, so an item index becomes a child index by adding
	 * getHeaderViewsCount() and subtracting getFirstVisiblePosition().
	 */
	protected ZhibojieListView listView;
	/**
	 * Indexed by the position that each clickable row view stores as a tag under
	 * R.id.dynamic_imageview_key.
	 */
	protected List<DynamicMessage> items;
	protected HotListAdapter adapter;
	/**
	 * Row view of the playing item, captured in startPlayback; it is null when that row was not on
	 * screen, and the seek and cache callbacks do nothing while it is null.
	 */
	protected View currentItemView;
	/**
	 * Index into items of the playing row, or -1 when none; updateItemView ignores negative
	 * values.
	 */
	protected int playingPosition;
	protected DynamicMessage playingMessage;
	/**
	 * URL passed to the player by the last startPlayback; callbacks compare the event's URL with
	 * it to drop events for other media.
	 */
	protected String playingUrl;
	/**
	 * Bound for each playback from the row's holder or views; both are null when the row was off
	 * screen.
	 */
	protected KGSeekBar seekBar;
	protected TextView durationText;
	/**
	 * Blocks re-entry into the media click path; it is set when a media click begins and cleared
	 * on every early exit, when the mobile-data dialog is shown, and one message-loop turn after
	 * startPlayback.
	 */
	private boolean clickLocked = false;
	/**
	 * Overwritten by each parseDynamics call, before its entries are read.
	 */
	protected String nextPageUrl;
	// Names the feed ("square_action", "attention_action"); set by each feed.
	protected String actionName;

	@Override
	protected void onMessage(Message message) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 marks that no row is playing before the first click.
		playingPosition = -1;
	}

	@Override
	public void onStop() {
		// Stopping before super.onStop() resets the playing row while its views are still in the
		// list.
		stopPlayback();
		super.onStop();
	}

	/**
	 * Stops the player on the calling thread. If an item was playing, its state goes back to 0,
	 * its row is redrawn, and playingPosition and playingMessage are cleared, so callbacks that
	 * check playingMessage ignore later events.
	 */
	public void stopPlayback() {
		MediaPlayerFacade.stop();
		if (null != playingMessage) {
			playingMessage.audio.setState(0);
			updateItemView(playingPosition);
			playingPosition = -1;
			playingMessage = null;
		}
	}

	/**
	 * Does the same reset as stopPlayback, but the player stop runs on a new thread while the
	 * state reset and row redraw happen at once on the caller. The player is stopped only when an
	 * item is recorded as playing.
	 */
	protected void stopPlaybackInBackground() {
		Logger.d(BaseDynamicFragment.class.getSimpleName(), "停止播放");
		if (null != playingMessage) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					MediaPlayerFacade.stop();
				}
			}).start();
			playingMessage.audio.setState(0);
			updateItemView(playingPosition);
			playingPosition = -1;
			playingMessage = null;
		}
	}

	public void showNoNetDialog(int resId) {
		// No dialog is shown while the host activity is finishing.
		if (!getActivity().isFinishing()) {
			NoNetDialog dialog = new NoNetDialog(hostActivity);
			dialog.setNoNetTextRes(resId);
			dialog.show();
		}
	}

	@Override
	public void onClick(View view) {

		// Every case reads the row position from the tag under R.id.dynamic_imageview_key, so the
		// adapter must set that tag on each of these views.
		switch (view.getId()) {

		// The five media views share one toggle path: nothing while locked or while the item is in
		// state 1, pause when this row is playing, start when this row is preparing, otherwise
		// reset the previous row and begin a new playback.
		case R.id.item_av_relativelayout:
		case R.id.item_play:
		case R.id.item_textureView:
		case R.id.hot_item_imageview_audio:
		case R.id.hot_item_imageview_video:
			if (clickLocked) {
				return;
			}
			clickLocked = true;
			final int position = (Integer) view
					.getTag(R.id.dynamic_imageview_key);

			final DynamicMessage message = items.get(position);

			// State 1 is drawn by updateItemView with a progress bar and no play icon; taps are
			// ignored until it changes.
			if (message.audio.getState() == 1) {
				clickLocked = false;
				return;
			}

			// A second tap on the row that is playing pauses it, with a separate analytics event
			// for audio (type 1) and video (type 2).
			if (MediaPlayerFacade.isPlaying() && playingPosition == position) {
				MediaPlayerFacade.pause();
				if (message.messageType == 1) {
					AnalyticsHelper.logEvent(hostActivity,
							"dynamic_audio_pause_count");
				}
				if (message.messageType == 2) {
					AnalyticsHelper.logEvent(hostActivity,
							"dynamic_video_pause_count");
				}
				clickLocked = false;
				return;
			}

			// A tap on the row that is still preparing asks the player to start instead of
			// restarting the media.
			if (MediaPlayerFacade.isPreparing() && playingPosition == position) {
				MediaPlayerFacade.start();
				clickLocked = false;
				return;
			}

			// The previous row is set to state 0 and redrawn first; playingMessage itself is
			// replaced later in startPlayback.
			if (null != playingMessage) {
				playingMessage.audio.setState(0);
				updateItemView(playingPosition);
			}

			// The play is counted before the cache and network checks, so an attempt that ends in
			// the no-network dialog is still logged.
			countPlay(message);
			// Media already in the local cache plays without the network or mobile-data checks.
			if (AudioVideoDbHelper.isCached(hostActivity,
					message.audio.getUrl())) {
				startPlayback(position, message);
			} else {
				if (!ToolUtils.isNetworkAvailable(hostActivity)) {
					showNoNetDialog(R.string.unite_net_error);
					clickLocked = false;
					return;
				}

				// When showMobileDataConfirm returns true, a confirm dialog is up: its positive
				// button stores setWifiFlowOn(false) and calls startPlayback, and the lock is
				// released now so other rows stay clickable. When it returns false, playback
				// starts at once.
				if (UiUtil.showMobileDataConfirm(hostActivity,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								SessionPrefs.getPreferences().setWifiFlowOn(
										false);
								startPlayback(position, message);
								AnalyticsHelper.logEvent(hostActivity,
										"dynamic_flow_remind_use_count");
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View v) {
								AnalyticsHelper.logEvent(hostActivity,
										"dynamic_flow_remind_nouse_count");
							}
						})) {
					clickLocked = false;
				} else {
					startPlayback(position, message);
				}
			}
			break;

		// Like toggle for logged-in users, run on a new thread and synchronized on the message so
		// two quick taps cannot interleave. Liking bumps likeCount and isLike before the server
		// call and logs success or failure; unliking calls the server first, then decrements.
		// Either way the adapter refreshes on the UI thread.
		case R.id.item_praise_linearlayout:
			int position3 = (Integer) view.getTag(R.id.dynamic_imageview_key);
			final DynamicMessage message3 = items.get(position3);
			if (UserManager.isLoggedIn()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (message3) {
							if (message3.isLike == 0) {
								// 喜欢
								message3.likeCount = message3.likeCount + 1;
								message3.isLike = 1;

								boolean b = ServerApi.likeMessage(
										message3.anchorId, message3.messageId);
								if (b) {
									AnalyticsHelper.logEvent(hostActivity,
											"dynamic_praise_success_count");
								} else {
									AnalyticsHelper.logEvent(hostActivity,
											"dynamic_praise_fail_count");
								}
							} else {
								// 取消喜欢
								ServerApi.unlikeMessage(
										message3.anchorId, message3.messageId);
								message3.likeCount = message3.likeCount - 1;
								message3.isLike = 0;
							}

							hostActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
				}).start();

			} else {
				// Logged-out users get a toast and the login screen instead.
				Toast.makeText(hostActivity, R.string.login_tip, 1500).show();
				UserManager.openLogin(hostActivity);
			}

			break;

		// Opens the detail screen flagged as coming from the comment button; request code 10000
		// lets the host's activity-result callback tell this launch apart.
		case R.id.item_comment_linearlayout:
			int position2 = (Integer) view.getTag(R.id.dynamic_imageview_key);
			DynamicMessage message2 = items.get(position2);
			Intent intent = new Intent(hostActivity,
					DynamicDetailActivity.class);
			intent.putExtra("anchorId", message2.anchorId);
			intent.putExtra("accountId", message2.accountId);
			intent.putExtra("messageId", message2.messageId);
			intent.putExtra("position", position2);
			intent.putExtra("nickName", message2.nickName);
			intent.putExtra("isFromCommentButton", true);
			intent.putExtra("messageType", message2.messageType);

			((FragmentActivity) hostActivity).startActivityForResult(intent,
					10000);
			AnalyticsHelper.logEvent(hostActivity, "dynamic_comment_click_count");
			break;

		// Sharing also needs a logged-in user; the share dialog gets the whole message.
		case R.id.item_share_linearlayout:
			if (UserManager.isLoggedIn()) {
				int position4 = (Integer) view
						.getTag(R.id.dynamic_imageview_key);
				DynamicMessage message4 = items.get(position4);
				ShareDialogHelper.getInstance().showShareDialog(hostActivity,
						message4, false);
				AnalyticsHelper.logEvent(hostActivity, "dynamic_share_click_count");
			} else {
				Toast.makeText(hostActivity, R.string.login_tip, 1500).show();
				UserManager.openLogin(hostActivity);
			}

			break;

		// Name and avatar both open the user home page for the row's anchor and account.
		case R.id.hot_item_tv_name:
		case R.id.hot_item_iv_head:
			int position7 = (Integer) view.getTag(R.id.dynamic_imageview_key);
			DynamicMessage playerItemMessage7 = items.get(position7);
			intent = new Intent(hostActivity, UserHomePage.class);
			intent.putExtra("anchorId", playerItemMessage7.anchorId);
			intent.putExtra("accountId", playerItemMessage7.accountId);
			hostActivity.startActivity(intent);
			break;

		// The first thumbnail opens the image pager at index 0; the second, below, opens it at
		// index 1.
		case R.id.hot_item_imageview_one:
			int position8 = (Integer) view.getTag(R.id.dynamic_imageview_key);
			List<PicInfo> picInfos = items.get(position8).pictures;
			ImagePagerLauncher.startImagePager(picInfos, hostActivity, 0, true, true, "dynamic_picture_click_count");
			break;

		case R.id.hot_item_imageview_two:
			int position9 = (Integer) view.getTag(R.id.dynamic_imageview_key);
			List<PicInfo> picInfos2 = items.get(position9).pictures;
			ImagePagerLauncher.startImagePager(picInfos2, hostActivity, 1, true, true, "dynamic_picture_click_count");
			break;

		default:
			break;
		}
	}

	/**
	 * Only types 1 and 2 are logged; any other messageType logs nothing.
	 */
	public void countPlay(DynamicMessage message) {
		if (message.messageType == 1) {
			AnalyticsHelper.logEvent(hostActivity, "dynamic_audio_play_count");
		}
		if (message.messageType == 2) {
			AnalyticsHelper.logEvent(hostActivity, "dynamic_video_play_count");
		}
	}

	/**
	 * Finds the row view by child index, for example 1 header, position 5 and first visible
	 * position 3 give child 3. Seek bar and duration text come from the view holder, or from
	 * findViewById when the tag holds none; an off-screen row leaves them null and playback still
	 * starts, video with a null TextureView.
	 */
	private void startPlayback(final int position, final DynamicMessage message) {

		playingUrl = message.audio.getUrl();
		final AudioInfo audio = message.audio;
		message.needsRefresh = false;

		View view = listView.getChildAt(listView.getHeaderViewsCount()
				+ position - listView.getFirstVisiblePosition());
		if (message.messageType == 1) {
			AudioViewHolder audioViewHolder = null;
			if (view != null) {
				audioViewHolder = (AudioViewHolder) view.getTag();
			}

			if (view == null) {
				seekBar = null;
				durationText = null;
			} else if (audioViewHolder == null) {
				seekBar = (KGSeekBar) view
						.findViewById(R.id.mediacontroller_progress);
				durationText = (TextView) view.findViewById(R.id.item_duration);
			} else {
				seekBar = audioViewHolder.seekBar;
				durationText = audioViewHolder.durationText;
			}

			// Audio is given the application context rather than the activity.
			MediaPlayerFacade.play(audio, ZhuBoJieApplication.getInstance2()
					.getApplicationContext());
		} else if (message.messageType == 2) {

			VideoViewHolder videoViewHolder = null;
			if (view != null) {
				videoViewHolder = (VideoViewHolder) view.getTag();
			}
			
			TextureView videoView = null;
			if (view == null) {
				seekBar = null;
				durationText = null;
			} else if (videoViewHolder == null) {
				videoView = (TextureView) view.findViewById(R.id.item_textureView);
				seekBar = (KGSeekBar) view.findViewById(R.id.mediacontroller_progress);
				durationText = (TextView) view.findViewById(R.id.item_duration);
			} else {
				videoView = videoViewHolder.textureView;
				seekBar = videoViewHolder.seekBar;
				durationText = videoViewHolder.durationText;
			}
			MediaPlayerFacade.play(audio, videoView, ZhuBoJieApplication.getInstance2()
					.getApplicationContext());
		}
		// Playing fields are recorded only after play() is called, so player callbacks fired
		// during the call do not see the new item.
		currentItemView = view;

		playingPosition = position;
		playingMessage = message;
		// A zero delay still posts the unlock to the handler's queue, so it runs after the current
		// click has finished.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				clickLocked = false;
			}
		}, 0);
	}

	/**
	 * Ignored when nothing is playing, or when state 2 arrives for another id. Otherwise the state
	 * goes to every item whose messageId equals the audio id, since parseDynamics sets the audio
	 * id to the messageId, and each index is passed to updateItemView, which skips rows off
	 * screen.
	 */
	public void onPlayStateChanged(int state, AudioInfo audio) {

		Logger.d("BaseDynamicFragment", "audioVideo  id  ->" + audio.getId()
				+ ",  playstate -> " + state);
		if (null == playingMessage
				|| (playingMessage != null
						&& playingMessage.audio.getId() != audio.getId() && state == 2)) {
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			DynamicMessage item = items.get(i);
			if (audio.getId() == item.messageId) {
				item.audio.setState(state);
			}
			updateItemView(i);
		}
	}

	/**
	 * Redraws one row from its item's state. The row must lie within the visible range, for
	 * example with 1 header, first visible 4 and last visible 9, positions 3 through 8 redraw.
	 */
	public void updateItemView(int position) {
		if (position < 0) {
			return;
		}

		if (listView.getHeaderViewsCount() + position < listView
				.getFirstVisiblePosition()
				|| listView.getHeaderViewsCount() + position > listView
						.getLastVisiblePosition()) {
			return;
		}

		final DynamicMessage item = items.get(position);
		View view = listView.getChildAt(listView.getHeaderViewsCount()
				+ position - listView.getFirstVisiblePosition());

		// 处理视频
		if (item.messageType == 2) {
			VideoViewHolder videoViewHolder = null;
			if (view != null) {
				videoViewHolder = (VideoViewHolder) view.getTag();
			}

			// Rows whose tag holds no VideoViewHolder are left as they are.
			if (videoViewHolder == null) {
				return;
			}

			if (item.audio.getState() == 2) {
				videoViewHolder.cover.setVisibility(View.GONE);
				videoViewHolder.playIcon.setVisibility(View.GONE);
				videoViewHolder.durationText.setVisibility(View.GONE);
				videoViewHolder.durationLayout.setVisibility(View.GONE);
				videoViewHolder.progressBar.setVisibility(View.GONE);
				videoViewHolder.seekBar.setVisibility(View.VISIBLE);

				if (MediaPlayerFacade.isPlaying()	&& MediaPlayerFacade.getDuration() > 0) {
					videoViewHolder.durationText.setText(ToolUtils.formatDuration(MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition()));
				} else {
					videoViewHolder.durationText.setText(ToolUtils.formatDuration(item.audio.getDuration()));
				}
			} else if (item.audio.getState() == 3) {
				videoViewHolder.cover.setVisibility(View.GONE);
				videoViewHolder.playIcon.setImageResource(R.drawable.sound_pause);
				videoViewHolder.playIcon.setVisibility(View.VISIBLE);
				videoViewHolder.durationLayout.setVisibility(View.VISIBLE);
				videoViewHolder.durationText.setVisibility(View.VISIBLE);
				videoViewHolder.progressBar.setVisibility(View.GONE);
				videoViewHolder.seekBar.setVisibility(View.VISIBLE);

				if (MediaPlayerFacade.isPreparing()	&& MediaPlayerFacade.getDuration() > 0) {
					videoViewHolder.durationText.setText(ToolUtils.formatDuration(MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition()));
				} else {
					videoViewHolder.durationText.setText(ToolUtils.formatDuration(item.audio.getDuration()));
				}
			} else if (item.audio.getState() == 1) {
				videoViewHolder.cover.setVisibility(View.VISIBLE);
				videoViewHolder.playIcon.setVisibility(View.GONE);
				videoViewHolder.durationLayout.setVisibility(View.VISIBLE);
				videoViewHolder.durationText.setVisibility(View.VISIBLE);
				videoViewHolder.progressBar.setVisibility(View.VISIBLE);
				videoViewHolder.seekBar.setVisibility(View.VISIBLE);
				videoViewHolder.seekBar.setProgress(0);
				videoViewHolder.seekBar.setSecondaryProgress(0);
				videoViewHolder.durationText.setText(ToolUtils.formatDuration(item.audio.getDuration()));
			} else if (item.audio.getState() == 0) {
				videoViewHolder.durationLayout.setVisibility(View.VISIBLE);
				videoViewHolder.playIcon.setImageResource(R.drawable.play);
				videoViewHolder.cover.setVisibility(View.VISIBLE);
				videoViewHolder.playIcon.setVisibility(View.VISIBLE);
				videoViewHolder.durationText.setVisibility(View.VISIBLE);
				videoViewHolder.progressBar.setVisibility(View.GONE);
				videoViewHolder.seekBar.setVisibility(View.GONE);
				videoViewHolder.seekBar.setSecondaryProgress(0);
				videoViewHolder.seekBar.setProgress(0);
				videoViewHolder.durationText.setText(ToolUtils.formatDuration(item.audio.getDuration()));
			} else if (item.audio.getState() == 4) {
				videoViewHolder.cover.setVisibility(View.GONE);
				videoViewHolder.playIcon.setVisibility(View.GONE);
				videoViewHolder.durationLayout.setVisibility(View.VISIBLE);
				videoViewHolder.durationText.setVisibility(View.VISIBLE);
				videoViewHolder.progressBar.setVisibility(View.VISIBLE);
				videoViewHolder.seekBar.setVisibility(View.VISIBLE);
				if (MediaPlayerFacade.isPreparing()	&& MediaPlayerFacade.getDuration() > 0) {
					videoViewHolder.durationText.setText(ToolUtils.formatDuration(MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition()));
				} else {
					videoViewHolder.durationText.setText(ToolUtils.formatDuration(item.audio.getDuration()));
				}
			}
		}

		// Audio rows use the same states; a row whose tag holds no AudioViewHolder is left as it
		// is.
		if (item.messageType == 1) {

			AudioViewHolder audioViewHolder = null;
			if (view != null) {
				audioViewHolder = (AudioViewHolder) view.getTag();
			}

			if (audioViewHolder != null) {

				if (item.audio.getState() == 0) {
					audioViewHolder.playIcon.setImageResource(R.drawable.sound_record_image_mic_1);
					audioViewHolder.playIcon.setVisibility(View.VISIBLE);
					audioViewHolder.progressBar.setVisibility(View.GONE);
					audioViewHolder.durationText.setVisibility(View.VISIBLE);
					audioViewHolder.seekBar.setVisibility(View.GONE);
					audioViewHolder.seekBar.setProgress(0);
					audioViewHolder.seekBar.setSecondaryProgress(0);
					audioViewHolder.durationText.setText(ToolUtils.formatDuration(item.audio.getDuration()));
				} else if (item.audio.getState() == 2) {
					audioViewHolder.playIcon.setImageResource(R.drawable.sound_playing);
					// The cast needs R.drawable.sound_playing to be an AnimationDrawable; start()
					// runs its frames while state 2 lasts.
					AnimationDrawable animation = (AnimationDrawable) audioViewHolder.playIcon.getDrawable();
					animation.start();
					audioViewHolder.playIcon.setVisibility(View.VISIBLE);
					audioViewHolder.progressBar.setVisibility(View.GONE);
					audioViewHolder.seekBar.setVisibility(View.VISIBLE);
					audioViewHolder.durationText.setVisibility(View.VISIBLE);

					if (MediaPlayerFacade.isPlaying() && MediaPlayerFacade.getDuration() > 0) {
						audioViewHolder.durationText.setText(ToolUtils.formatDuration(MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition()));
					} else {
						audioViewHolder.durationText.setText(ToolUtils.formatDuration(item.audio.getDuration()));
					}

				} else if (item.audio.getState() == 3) {
					audioViewHolder.playIcon.setImageResource(R.drawable.sound_pause);
					audioViewHolder.playIcon.setVisibility(View.VISIBLE);
					audioViewHolder.progressBar.setVisibility(View.GONE);
					audioViewHolder.seekBar.setVisibility(View.VISIBLE);
					audioViewHolder.durationText.setVisibility(View.VISIBLE);
					if (MediaPlayerFacade.isPreparing()	&& MediaPlayerFacade.getDuration() > 0) {
						audioViewHolder.durationText.setText(ToolUtils.formatDuration(MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition()));
					} else {
						audioViewHolder.durationText.setText(ToolUtils.formatDuration(item.audio.getDuration()));
					}
				} else if (item.audio.getState() == 1) {
					audioViewHolder.playIcon.setVisibility(View.GONE);
					audioViewHolder.progressBar.setVisibility(View.VISIBLE);
					audioViewHolder.seekBar.setVisibility(View.VISIBLE);
					audioViewHolder.seekBar.setProgress(0);
					audioViewHolder.durationText.setVisibility(View.VISIBLE);
					audioViewHolder.durationText.setText(ToolUtils.formatDuration(item.audio.getDuration()));
				} else if (item.audio.getState() == 4) {
					audioViewHolder.playIcon.setVisibility(View.GONE);
					audioViewHolder.progressBar.setVisibility(View.VISIBLE);
					audioViewHolder.seekBar.setVisibility(View.VISIBLE);
					audioViewHolder.durationText.setVisibility(View.VISIBLE);
					if (MediaPlayerFacade.isPreparing()	&& MediaPlayerFacade.getDuration() > 0) {
						audioViewHolder.durationText.setText(ToolUtils.formatDuration(MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition()));
					} else {
						audioViewHolder.durationText.setText(ToolUtils.formatDuration(item.audio.getDuration()));
					}
				}
			}
		}
	}

	/**
	 * 音视频播放回调
	 */
	private PlaybackListener playbackListener = new PlaybackListener() {

		// Drops events whose URL differs from playingUrl or whose id differs from the playing
		// message. Progress is multiplied by 10 before reaching the seek bar, so 37 becomes 370;
		// remaining time is written only while the player is playing and the row is in the visible
		// range.
		@Override
		public void onSeekProgress(final int progress,
				final AudioInfo audio) {
			if (!audio.getUrl().equals(playingUrl)) {
				return;
			}

			if (playingMessage != null && currentItemView != null) {
				if (audio.getId() != playingMessage.messageId) {
					return;
				}
				if (seekBar != null) {
					seekBar.setProgress(progress * 10);
				}

				// Uses the same visible-range test as updateItemView, with the header offset
				// added.
				int visibility = (playingPosition // 屏幕滚动到看不见是处理
						+ listView.getHeaderViewsCount() >= listView
						.getFirstVisiblePosition() && playingPosition
						+ listView.getHeaderViewsCount() <= listView
						.getLastVisiblePosition()) ? View.VISIBLE
						: View.INVISIBLE;

				if (MediaPlayerFacade.isPlaying()
						&& visibility == View.VISIBLE) {

					if (durationText != null) {
						durationText.setText(ToolUtils
								.formatDuration(MediaPlayerFacade.getDuration()
										- MediaPlayerFacade.getCurrentPosition()));

					}

				}
			}
		}

		@Override
		public void onReset() {
		}

		@Override
		public void onResume() {
		}

		@Override
		public boolean onError(int what, int extra) {
			return false;
		}

		// Rewinds to 0 before stopping; row state is left to other callbacks.
		@Override
		public void onComplete() {
			MediaPlayerFacade.seekTo(0);
			MediaPlayerFacade.stop();
		}

		// Once the video size is known for the current URL, the player is started.
		@Override
		public void onVideoSizeChanged(int widht, int height, AudioInfo audio) {

			if (audio.getUrl().equals(playingUrl)) {
				MediaPlayerFacade.start();
			}
		}

		@Override
		public void onSizeChanged(int width, int height) {
		}

		@Override
		public void onPrepared() {
		}

		// Acts only when the playing item is in state 4, which onBufferPause sets, and the player
		// is preparing; it then starts playback, sets state 2 and redraws.
		@Override
		public void onPlay(AudioInfo audio) {
			if (playingMessage != null
					&& MediaPlayerFacade.isPreparing()
					&& playingMessage.audio.getState() == 4) {
				MediaPlayerFacade.start();
				playingMessage.audio.setState(2);
				updateItemView(playingPosition);

			}
		}

		@Override
		public void onPause() {

		}

		// Cache progress is scaled by 10 into the secondary progress, and only when URL, id, row
		// view and seek bar all match the current playback.
		@Override
		public void onCacheProgress(final int progress,
				final AudioInfo audio) {
			if (audio.getUrl().equals(playingUrl) && (null != playingMessage)
					&& (null != currentItemView)
					&& (audio.getId() == playingMessage.messageId)
					&& (null != seekBar)) {
				seekBar.setSecondaryProgress(progress * 10);
			}
		}

		// For the current URL, state 2 is applied after a 500 ms delay unless the playing item is
		// in state 3; every other state is applied at once.
		@Override
		public void onCacheComplete(final int state, final AudioInfo audio) {
			if (audio.getUrl().equals(playingUrl)) {
				if (state == 2
						&& playingMessage != null
						&& playingMessage.audio.getState() != 3) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onPlayStateChanged(state, audio);
						}
					}, 500);
				} else {
					onPlayStateChanged(state, audio);
				}
			}
		}

		// Marks the playing item as state 4 and redraws its row; nothing happens when no item is
		// playing.
		@Override
		public void onBufferPause(int percent) {
			Logger.d("BaseDynamicFragment","onMVPauseWhenBuffering");
			if (null == playingMessage) {
				return;
			}
			playingMessage.audio.setState(4);
			updateItemView(playingPosition);
		}

		// For the current item, when the player is not playing, it stops, returns the item to
		// state 0, and shows server_error for codes of 400 or more, otherwise unite_net_error;
		// playingMessage stays set.
		@Override
		public void onDownloadBuffer(int errorCode, AudioInfo audio) {
			if (null != playingMessage
					&& audio.getUrl().equals(playingUrl)
					&& (audio.getId() == playingMessage.messageId)) {
				// 下载缓冲过程中的错误
				Logger.d("BaseDynamicFragment","the audiovideo cached error code = "
								+ errorCode);
				// 服务器返回错误
				if (errorCode >= 400) {
					if (!MediaPlayerFacade.isPlaying()) {
						MediaPlayerFacade.stop();
						onPlayStateChanged(0, audio);
						showNoNetDialog(R.string.server_error);
					}
				} else {
					if (!MediaPlayerFacade.isPlaying()) {
						MediaPlayerFacade.stop();
						onPlayStateChanged(0, audio);
						showNoNetDialog(R.string.unite_net_error);
					}
				}
			}
		}

		// For the current item, the item returns to state 0 and the dialog with
		// R.string.sdcard_error is shown.
		@Override
		public void onPrepareStart(AudioInfo audio) {
			if (null != playingMessage
					&& audio.getUrl().equals(playingUrl)
					&& (audio.getId() == playingMessage.messageId)) {
				onPlayStateChanged(0, audio);
				showNoNetDialog(R.string.sdcard_error);
			}
		}
	};

	/**
	 * Exposes the one listener instance created with this fragment.
	 */
	public PlaybackListener getPlaybackListener() {
		return this.playbackListener;
	}
	
	/**
	 * Expects a top-level "objects" array and "next_page_url"; getString, getInt and getJSONObject
	 * throw JSONException for missing keys, so one bad entry fails the whole page while
	 * nextPageUrl is already updated.
	 */
	public List<DynamicMessage> parseDynamics(String str) throws JSONException {
		List<DynamicMessage> messages = new ArrayList<DynamicMessage>();

		JSONObject object = new JSONObject(str);
		JSONArray array = object.getJSONArray("objects");
		nextPageUrl = object.getString("next_page_url");

		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.getJSONObject(i);

			DynamicMessage message = new DynamicMessage();

			message.anchorLogoUrl = jsonObject.getString("anchor_logo_url");
			message.anchorId = jsonObject.getInt("anchor_id");
			message.platform = jsonObject.getString("platform");
			message.title = jsonObject.getString("message_title");
			message.createdAt = jsonObject.getString("message_created_at");
			message.modifiedAt = jsonObject.getString("message_modify_at");
			message.likeCount = jsonObject.getInt("message_like_count");
			message.commentCount = jsonObject.getInt("comment_count");
			message.nickName = jsonObject.getString("nick_name");
			message.messageId = jsonObject.getInt("message_id");
			message.isLike = jsonObject.getInt("is_like");
			message.accountId = jsonObject.getInt("account_id");

			if (jsonObject.has("message_content")) {

				String message_content = jsonObject
						.getString("message_content");

				// message_content is a string that holds JSON, so it is parsed a second time.
				JSONObject messageObject = new JSONObject(message_content);

				// 先获取消息类型
				if (messageObject.has("message_type")) {
					// A missing message_type is taken as 0, the picture type.
					message.messageType = messageObject.getInt("message_type");
				} else {
					message.messageType = 0;
				}

				Logger.d("BaseDynamicFragment","message_type===========" + message.messageType);
				// Each picture needs picHeight and picWidth; its URL is set only when "picture" is
				// present.
				if (message.messageType == 0) {
					if (messageObject.has("picArray")) {
						JSONArray picArray = messageObject.getJSONArray("picArray");
						if (picArray != null || picArray.length() > 0) {
							List<PicInfo> pictures = new ArrayList<PicInfo>();
							PicInfo picInfo;
							for (int j = 0; j < picArray.length(); j++) {
								picInfo = new PicInfo();

								picInfo.setHeight(picArray.getJSONObject(j).getDouble(
												"picHeight"));
								picInfo.setWidth(picArray.getJSONObject(j).getDouble(
												"picWidth"));
								if (picArray.getJSONObject(j).has("picture")) {
									picInfo.setUrl(picArray.getJSONObject(j).getString(
													"picture"));
								}
								pictures.add(picInfo);
							}

							message.pictures = pictures;
						}
					}
				}

				// Types 1 and 2 require an "av" object. The audio id is set to the messageId,
				// which ties player callbacks back to items, and the state starts at 0.
				if (message.messageType == 1
						|| message.messageType == 2) {
					JSONObject avObject = messageObject.getJSONObject("av");

					AudioInfo audio = new AudioInfo();
					audio.setType(message.messageType);
					audio.setUrl(avObject.getString("av_url"));
					audio.setDuration(avObject.getLong("av_duration"));
					audio.setBitrate(avObject.getLong("av_bitrate"));
					audio.setPicUrl(avObject.getString("av_pic_url"));
					audio.setPicHeight(avObject.getDouble("av_pic_height"));
					audio.setPicWidth(avObject.getDouble("av_pic_width"));
					audio.setId(message.messageId);
					audio.setState(0);
					message.audio = audio;
				}
			}
			messages.add(message);
		}

		return messages;
	}
}
