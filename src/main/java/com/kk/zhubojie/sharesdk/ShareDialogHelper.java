/*
 * A singleton that shows a share menu for a DynamicMessage and sends its content to Sina Weibo,
 * WeChat, WeChat Moments, QZone or QQ. showShareDialog stores the context and fills shareUrl,
 * shareContentText, imageUrl, musicUrl and contentType as instance fields. The grid's click
 * handler then calls a share method, and that method reads those fields, so a share uses whatever
 * the latest showShareDialog call set. Weibo hands off to ShareSinaEditActivity. The other four go
 * through ShareSDK with a ShareActionListener whose callbacks post codes 101 to 104 to handler,
 * and handler hides the loading dialog and shows a toast.
 */
package com.kk.zhubojie.sharesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.player.MediaPlayerFacade;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.log.Logger;

import java.util.HashMap;

public class ShareDialogHelper {
	private static ShareDialogHelper instance = null;
	/**
	 * These two arrays run in parallel, indexed by grid position. Their order (Sina, WeChat,
	 * Moments, QZone, QQ) must match the position switch in onItemClick. They must also be the
	 * same length, because the adapter counts labels but also reads icons.
	 */
	private int[] shareLabels = new int[] { R.string.share_sina,
			R.string.share_weixin, R.string.share_friends,
			R.string.share_qzone, R.string.share_qq };
	private int[] shareIcons = new int[] { R.drawable.share_sina_btn,
			R.drawable.share_wechat_btn, R.drawable.share_wechat_friends_btn,
			R.drawable.share_qzone_btn, R.drawable.share_qq_btn };
	private String imageUrl = "";
	private String shareContentText = "";
	private String shareUrl = "";
	/**
	 * Holds -1 until the first showShareDialog, then the message type. Types 1 and 2 are the ones
	 * that carry audio data and may go out as music or video.
	 */
	private int contentType = -1;
	private String musicUrl = ""; // 音频或视频的地址
	/**
	 * Set by the latest showShareDialog call and kept by the singleton between calls; the share
	 * methods, toasts and loading dialog all use it.
	 */
	private Context context;
	/**
	 * Built lazily in showLoading for the current context, and dropped when showShareDialog
	 * receives a different context.
	 */
	private NoNetDialog loadingDialog;
	public static final String SHARE_IMG_PATH = StoragePath.dynamicDir
			+ "/share_img.jpg";

	private ShareDialogHelper() {
	}

	/**
	 * Created by the no-argument Handler constructor during construction, so it posts to the
	 * looper of the thread that first calls getInstance. Every message first hides loading. Codes
	 * 101 to 104 then toast client-missing, share error, success and cancel, and the toast is
	 * skipped when context is null.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissLoading();
			switch (msg.what) {
			case 101:
				if (null != context) {
					Toast.makeText(context, R.string.weixin_client_not_exist,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 102:
				if (null != context) {
					Toast.makeText(context, R.string.share_error,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 103:
				if (null != context) {
					Toast.makeText(context, R.string.share_success,
							Toast.LENGTH_SHORT).show();
				}
				break;

			case 104:
				if (null != context) {
					Toast.makeText(context, R.string.share_cancel,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	/**
	 * Turns ShareSDK callbacks into handler messages, so the toast and dismissLoading run on the
	 * handler's thread. Only ACTION_SHARE callbacks post anything.
	 */
	class ShareActionListener implements PlatformActionListener {

		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			throwable.printStackTrace();
			if (action == Platform.ACTION_SHARE) {
				Logger.log("dev_user", "分享出错arg1:" + action);

				// Any error on either WeChat platform is reported with the client-missing message
				// (101), whatever the throwable; other platforms get the generic error (102).
				if (platform.getName().equals(Wechat.NAME)
						|| platform.getName().equals(WechatMoments.NAME)) {
					handler.sendEmptyMessage(101);
				} else {
					handler.sendEmptyMessage(102);
				}
			}
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			if (action == Platform.ACTION_SHARE) {
				Logger.log("dev_user", "分享成功");
				handler.sendEmptyMessage(103);
			}
		}

		@Override
		public void onCancel(Platform platform, int action) {
			if (action == Platform.ACTION_SHARE) {
				Logger.log("dev_user", "取消分享 arg1:" + action);
				handler.sendEmptyMessage(104);
			}
		}

	}

	public static ShareDialogHelper getInstance() {

		if (instance == null) {
			instance = new ShareDialogHelper();
		}

		return instance;
	}

	public void showShareDialog(final Context context,
			DynamicMessage dynamicMessage, boolean isLandscape) {
		// A loading dialog belongs to the context it was built with, so a different context clears
		// it and showLoading builds a new one.
		if (this.context != context) {
			loadingDialog = null;
		}
		this.context = context;

		// The context is stored before this check, so even a null message replaces the held
		// context, and then nothing is shown.
		if (null == dynamicMessage) {
			return;
		}

		View contentView = LayoutInflater.from(context).inflate(
				R.layout.share_dialog_layout, null);
		// isLandscape is passed as isCenter. Landscape gets the centred 80%-width dialog with the
		// top view's close image; portrait gets the full-width bottom sheet with a cancel button.
		final MenuDialog dialog = MenuDialog.createMenuDialog(context,
				contentView, isLandscape);

		View topView = contentView.findViewById(R.id.share_dialog_top_view);
		TextView cancelBtn = (TextView) contentView
				.findViewById(R.id.share_dialog_cancel);
		ImageView closeImg = (ImageView) contentView
				.findViewById(R.id.share_dialog_colse_img);
		if (isLandscape) {
			topView.setVisibility(View.VISIBLE);

			cancelBtn.setVisibility(View.GONE);

			closeImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		} else {
			topView.setVisibility(View.GONE);

			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		}

		GridView gridView = (GridView) contentView
				.findViewById(R.id.share_gridview);
		gridView.setAdapter(new ShareGridAdapter(context, shareLabels,
				shareIcons));

		// Example: accountId 12 and messageId 345 give the message host followed by "12/345".
		shareUrl = ApiUrls.getMessageHost() + dynamicMessage.accountId + "/"
				+ dynamicMessage.messageId;
		contentType = dynamicMessage.messageType;
		shareContentText = dynamicMessage.title;
		if (null == shareContentText || TextUtils.isEmpty(shareContentText)) {
			if (UserManager.isLoggedIn()
					&& UserManager.getCurrentUser().getUserId() == dynamicMessage.accountId) {
				if (contentType == 0) {
					shareContentText = "我发布了新的动态，快来看看吧~";
				} else if (contentType == 1) {
					shareContentText = "我发布了新的音频，快来听听吧~";
				} else if (contentType == 2) {
					shareContentText = "我发布了新的视频，快来看看吧~";
				} else {
					shareContentText = "我发布了新的动态，快来看看吧~";
				}
			} else {
				if (contentType == 0) {
					shareContentText = "我在主播街发现了有趣的主播，推荐你们来关注一下~";
				} else if (contentType == 1) {
					shareContentText = "我在主播街发现了有趣的音频，推荐你们来听一下~";
				} else if (contentType == 2) {
					shareContentText = "我在主播街发现了有趣的视频，推荐你们来看一下~";
				} else {
					shareContentText = "我在主播街发现了有趣的主播，推荐你们来关注一下~";
				}
			}
		}

		// Types 1 and 2 read audio, so it must be non-null for them. musicUrl is set only for
		// those types and otherwise keeps an earlier call's value; the share methods check
		// contentType before using it.
		if (contentType == 0) {
			// Type 0 takes the first picture's URL when the list has any, otherwise the message's
			// own imageUrl; unknown types also use imageUrl.
			if (dynamicMessage.pictures == null || dynamicMessage.pictures.isEmpty()) {
				imageUrl = dynamicMessage.imageUrl;
			} else {
				imageUrl = dynamicMessage.pictures.get(0).getUrl();
			}
		} else if (contentType == 1) {
			imageUrl = dynamicMessage.audio.getPicUrl();
			musicUrl = dynamicMessage.audio.getUrl();
		} else if (contentType == 2) {
			imageUrl = dynamicMessage.audio.getPicUrl();
			musicUrl = dynamicMessage.audio.getUrl();
		} else {
			imageUrl = dynamicMessage.imageUrl;
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Loading appears before any share. It is hidden through handler when a ShareSDK
				// callback arrives, or by the share method itself when offline. With a network,
				// the Weibo path only starts an activity and posts nothing to handler.
				showLoading();
				MediaPlayerFacade.stop();
				// Positions follow shareLabels. The analytics event is sent after each share call,
				// even when that call stopped for lack of network.
				switch (position) {
				case 0:
					shareToSinaWeibo();
					AnalyticsHelper.onEvent(ShareDialogHelper.this.context, "share_sina_weibo_click");
					break;
				case 1:
					shareToWechat();
					AnalyticsHelper.onEvent(ShareDialogHelper.this.context, "share_wechat_click");
					break;
				case 2:
					shareToWechatMoments();
					AnalyticsHelper.onEvent(ShareDialogHelper.this.context, "share_wechat_moments_click");
					break;
				case 3:
					shareToQzone();
					AnalyticsHelper.onEvent(ShareDialogHelper.this.context, "share_qzone_click");
					break;
				case 4:
					shareToQq();
					AnalyticsHelper.onEvent(ShareDialogHelper.this.context, "share_qq_click");
					break;
				}
				// The menu closes after every click, whatever the share outcome.
				dialog.cancel();
			}
		});

		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Builds each cell from the parallel arrays by position. getItem and getItemId return null and
	 * 0 because the click listener uses only the position.
	 */
	private class ShareGridAdapter extends BaseAdapter {

		private Context context;
		private int[] labels;
		private int[] icons;

		public ShareGridAdapter(Context context, int[] labels, int[] icons) {
			this.context = context;
			this.labels = labels;
			this.icons = icons;
		}

		@Override
		public int getCount() {
			return labels.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.share_dialog_gridview_item, null);
			TextView label = (TextView) view
					.findViewById(R.id.share_dialog_item_text);
			ImageView img = (ImageView) view
					.findViewById(R.id.share_dialog_item_img);

			label.setText(labels[position]);
			img.setImageResource(icons[position]);
			return view;
		}

	}

	/**
	 * Weibo is not posted from here. The three extras carry the link, image and text to
	 * ShareSinaEditActivity, whose readIntentData reads the same keys, and the user edits and
	 * posts there.
	 */
	private void shareToSinaWeibo() {
		if (!ToolUtils.isNetworkAvailable(context)) {
			Toast.makeText(context, R.string.unite_net_error,
					Toast.LENGTH_SHORT).show();
			dismissLoading();
		} else {
			Intent intent = new Intent(context, ShareSinaEditActivity.class);
			intent.putExtra("shareUrl", shareUrl);
			intent.putExtra("shareImgUrl", imageUrl);
			intent.putExtra("shareText", shareContentText);
			context.startActivity(intent);
		}
	}

	private void shareToWechat() {
		if (!ToolUtils.isNetworkAvailable(context)) {
			Toast.makeText(context, R.string.unite_net_error,
					Toast.LENGTH_SHORT).show();
			dismissLoading();
		} else {
			// initSDK runs before getPlatform on every share, as in the QZone, QQ and Moments
			// paths.
			ShareSDK.initSDK(context);
			Platform weChat = ShareSDK.getPlatform(context, Wechat.NAME);
			weChat.setPlatformActionListener(new ShareActionListener());
			Wechat.ShareParams sp = new Wechat.ShareParams();
			sp.setTitle("来自主播街的分享");
			sp.setText(shareContentText);
			sp.setUrl(shareUrl);
			sp.setImageUrl(imageUrl);
			// The share type is chosen here. Type 1 with a non-empty musicUrl goes as music with
			// that URL, type 2 with a non-empty musicUrl goes as video, and everything else goes
			// as a web page linking shareUrl. Example: an audio message whose audio URL is empty
			// is shared as a web page.
			if (contentType == 1
					&& !TextUtils.isEmpty(musicUrl)) {
				sp.setShareType(Platform.SHARE_MUSIC);
				sp.setMusicUrl(musicUrl);
			} else if (contentType == 2
					&& !TextUtils.isEmpty(musicUrl)) {
				sp.setShareType(Platform.SHARE_VIDEO);

			} else {
				sp.setShareType(Platform.SHARE_WEBPAGE);
			}

			weChat.share(sp);
		}

	}

	private void shareToWechatMoments() {
		if (!ToolUtils.isNetworkAvailable(context)) {
			Toast.makeText(context, R.string.unite_net_error,
					Toast.LENGTH_SHORT).show();
			dismissLoading();
		} else {
			ShareSDK.initSDK(context);
			Platform wechatMoments = ShareSDK.getPlatform(context,
					WechatMoments.NAME);
			wechatMoments.setPlatformActionListener(new ShareActionListener());
			WechatMoments.ShareParams sp1 = new WechatMoments.ShareParams();
			sp1.setShareType(Platform.SHARE_MUSIC);
			sp1.setText(shareContentText);
			sp1.setUrl(shareUrl);
			sp1.setImageUrl(imageUrl);
			// Same type choice as WeChat, but only the music share uses the fixed title; video and
			// web-page shares use shareContentText as their title.
			if (contentType == 1
					&& !TextUtils.isEmpty(musicUrl)) {
				sp1.setShareType(Platform.SHARE_MUSIC);
				sp1.setTitle("来自主播街的分享");
				sp1.setMusicUrl(musicUrl);
			} else if (contentType == 2
					&& !TextUtils.isEmpty(musicUrl)) {
				sp1.setShareType(Platform.SHARE_VIDEO);
				sp1.setTitle(shareContentText);
			} else {
				sp1.setShareType(Platform.SHARE_WEBPAGE);
				sp1.setTitle(shareContentText);
			}
			wechatMoments.share(sp1);
		}
	}

	private void shareToQzone() {
		if (!ToolUtils.isNetworkAvailable(context)) {
			Toast.makeText(context, R.string.unite_net_error,
					Toast.LENGTH_SHORT).show();
			dismissLoading();
		} else {
			ShareSDK.initSDK(context);
			Platform qzone = ShareSDK.getPlatform(context, QZone.NAME);
			qzone.setPlatformActionListener(new ShareActionListener());
			// QZone and QQ build identical parameters and set no share type, so every message type
			// goes out as a titled link with text and image.
			Platform.ShareParams sp2 = new Platform.ShareParams();
			sp2.setTitle("来自主播街的分享");
			sp2.setTitleUrl(shareUrl);
			sp2.setText(shareContentText);
			sp2.setImageUrl(imageUrl);
			sp2.setSite("主播街");
			sp2.setSiteUrl("http://share.example");
			sp2.setUrl(shareUrl);
			qzone.share(sp2);
		}
	}

	private void shareToQq() {
		if (!ToolUtils.isNetworkAvailable(context)) {
			Toast.makeText(context, R.string.unite_net_error,
					Toast.LENGTH_SHORT).show();
			dismissLoading();
		} else {
			ShareSDK.initSDK(context);
			Platform qqFriend = ShareSDK.getPlatform(context, QQ.NAME);
			qqFriend.setPlatformActionListener(new ShareActionListener());
			Platform.ShareParams sp3 = new Platform.ShareParams();
			sp3.setTitle("来自主播街的分享");
			sp3.setTitleUrl(shareUrl);
			sp3.setText(shareContentText);
			sp3.setImageUrl(imageUrl);
			sp3.setSite("主播街");
			sp3.setSiteUrl("http://share.example");
			sp3.setUrl(shareUrl);
			qqFriend.share(sp3);
		}
	}

	/**
	 * Reuses the dialog built for the current context. If it is already showing, it is dismissed,
	 * reset to a loading state and shown again. That state does not auto-dismiss, but an outside
	 * touch cancels it, and the method does nothing without a context.
	 */
	private void showLoading() {
		if (context == null) {
			return;
		}
		if (null == loadingDialog) {
			loadingDialog = new NoNetDialog(context);
		} else if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setAutoDismiss(false);
		loadingDialog.hideFace();
		loadingDialog.showLoading();
		loadingDialog.setNoNetText("请稍后...");
		loadingDialog.show();
	}

	/**
	 * Called by handler for every result and by the share methods when offline; it does nothing
	 * when no loading dialog has been built yet.
	 */
	public void dismissLoading() {
		if (null != loadingDialog) {
			loadingDialog.dismiss();
		}
	}

}
