/*
 * Renders the profile tab for the signed-in account and keeps it current. When the activity is
 * created, it either has the worker thread (code 17) fetch account info or draws cached or
 * placeholder data. For an offline user it draws the cached user; for a signed-out user,
 * placeholder text. The worker merges the response into UserManager's current user, saves it
 * through UserDao and posts code 17 back to onMessage, which draws the view. A second worker job
 * (code 53) checks for an app update and posts 54 or 55 to hide or show the badge. A receiver
 * added in onCreateView and removed in onDestroy reacts to login, logout, notice, fans and push
 * broadcasts, while onClick routes taps to other screens.
 */
package com.kk.zhubojie.mine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.component.views.CircleImageView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.anchors.fragment.FansListActivity;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.app.UpdateChecker;
import com.kk.zhubojie.db.UserDao;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.db.entity.User;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.set.SettingActivity;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.utils.UserUtil;
import com.zaltatro.framework.service.ServiceBridge;
import com.zaltatro.framework.net.NetworkUtils;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.base.BaseWorkerFragment;
import com.zaltatro.framework.component.util.ValueHolder;

import java.io.IOException;
import java.net.HttpURLConnection;

public class MineFragment extends BaseWorkerFragment implements View.OnClickListener {

	private CircleImageView avatarView;
	private TextView nameView;
	private TextView commentCountView;

	private TextView fansNumView;
	private TextView noticeTypeView;

	private TextView popularityView;
	private TextView previewCountView;
	private Button applyButton;
	private TextView descriptionView;

	private ImageView sexView;
	private ImageView platformImageView;

	private RelativeLayout attentionLayout;
	private RelativeLayout commentLayout;
	private RelativeLayout noticeLayout;
	private RelativeLayout previewLayout;
	private FrameLayout previewFrame;
	private TextView noticeView;
	private LinearLayout loginLayout;
	private FrameLayout messageFrame;
	private ImageView backgroundView;
	private View dividerLine;
	private ImageView settingButton;
	private ImageView newVersionTip;
	private FrameLayout actionBarRightFrame;

	public MineFragment(){}             

	private DisplayImageOptions imageOptions;
	/**
	 * Set after onDestroy so onMessage drops any message still queued for a view that is gone.
	 */
	private boolean isDestroyed = false;

	private String avatarUrl;
	private String gender;

	private String userTag;
	/**
	 * accountId is filled from UserManager when signed in and sent to the server and to child
	 * screens; anchorId is only updated from an anchor account in bindUser, but from any account
	 * in the code 17 render.
	 */
	private int userType,accountId,anchorId;

	/**
	 * Code posted by the worker when the account request throws ApiException; onMessage answers it
	 * with the no-network dialog.
	 */
	private final int networkErrorWhat = 18;
	private final int refreshWhat = 19;
	/**
	 * Created in onActivityCreated, before code 53 is posted, because the worker calls
	 * fetchUpdateInfo on it.
	 */
	private UpdateChecker statusLoader;

	/**
	 * Written on the worker thread in code 17 and read on the UI thread once code 17 is posted
	 * back, so the worker assigns it before posting.
	 */
	private User currentUser;
	private boolean isFirstLoad = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// Every view lookup below must finish before onActivityCreated, which writes to these
		// fields without null checks.
		View contentView = inflater.inflate(R.layout.myinfo_layout, null);
		avatarView = (CircleImageView)contentView.findViewById(R.id.my_head_img);
		avatarView.setBorderColor(0xffdde0e3);
		avatarView.setBorderWidth(ToolUtils.dpToPx(hostActivity, 2.0f));
		nameView = (TextView)contentView.findViewById(R.id.myname);
		descriptionView = (TextView)contentView.findViewById(R.id.descrip);
		sexView = (ImageView)contentView.findViewById(R.id.mysex);
		fansNumView = (TextView)contentView.findViewById(R.id.myfansNum);
		popularityView = (TextView)contentView.findViewById(R.id.myrenqiNum);
		platformImageView = (ImageView)contentView.findViewById(R.id.platImg);

		commentCountView = (TextView)contentView.findViewById(R.id.pinlunNum);
		previewCountView = (TextView)contentView.findViewById(R.id.yugaoNum);
		noticeView = (TextView)contentView.findViewById(R.id.mynotice);
		applyButton = (Button)contentView.findViewById(R.id.apply);
		backgroundView = (ImageView)contentView.findViewById(R.id.myinfo_bg);
		attentionLayout = (RelativeLayout)contentView.findViewById(R.id.myAttention);
		commentLayout = (RelativeLayout)contentView.findViewById(R.id.myCommentLiner);
		noticeLayout = (RelativeLayout)contentView.findViewById(R.id.noticeLinear);
		previewFrame = (FrameLayout)contentView.findViewById(R.id.yugaoFramelayout);
		previewLayout = (RelativeLayout)contentView.findViewById(R.id.yugaoLinear);
		noticeTypeView = (TextView)contentView.findViewById(R.id.noticeType);
		loginLayout = (LinearLayout)contentView.findViewById(R.id.loginLiner);
		messageFrame = (FrameLayout)contentView.findViewById(R.id.messageFrame);
		dividerLine = contentView.findViewById(R.id.divider_line);
		settingButton = (ImageView) contentView.findViewById(R.id.setting);
		newVersionTip = (ImageView) contentView.findViewById(R.id.has_new_version_tip);
		actionBarRightFrame = (FrameLayout) contentView.findViewById(R.id.hot_action_bar_right_frameLayout);
		actionBarRightFrame.setVisibility(View.VISIBLE);

		// Paired with unregisterLoginReceiver in onDestroy; registering here means broadcasts can
		// arrive before onActivityCreated has run.
		registerLoginReceiver();

		return contentView;
	}

	@Override protected void onWorkerMessage(Message msg) {
		switch (msg.what) {
			case 17:// 获取我的信息
			{
				// Draws the cached user at once, through code 52, so the tab shows something while
				// the request is in flight.
				postEmptyMessage(52);
				String url = ApiUrls.accountInfo + accountId;
				try {
					// Runs on the worker thread; a 200 response is merged and saved, a 403 posts
					// code 403, and any other code is ignored.
					LookupEntry entry = HttpHelper.get(url, HeaderUtil.buildHeaders(false, true));
					int code = entry.getCode();
					if (code == HttpURLConnection.HTTP_OK) {
						isFirstLoad = false;
						String data = entry.getLabel();
						System.out.println("myinfodata=" + data);
						if (!TextUtils.isEmpty(data)) {
							currentUser = UserManager.getCurrentUser();
							// fillUserFromJson merges the response into the cached user object, so
							// fields absent from the JSON keep their cached values.
							currentUser = UserUtil.fillUserFromJson(data, currentUser);
							// Drops any code 17 still queued before posting a fresh one, so at
							// most one pending redraw runs from the merged user.
							handler.removeMessages(17);
							postEmptyMessage(17);
							UserManager.setCurrentUser(currentUser);
							ContentValues values = UserUtil.toContentValues(currentUser);
							// 更新或插入数据库
							User localUser = UserDao.getInstance().queryUser("user_id = ?", new String[] { "" + currentUser.getUserId() });
							if (localUser == null) {
								UserDao.getInstance().insertUser(currentUser);
							} else {
								UserDao.getInstance().updateUser(values, "user_id=" + currentUser.getUserId(), null);
							}
						}

					} else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
						postEmptyMessage(403);
					}
				} catch (ApiException e) {
					e.printStackTrace();
					postEmptyMessage(networkErrorWhat);
				}
			}
			break;
			case 53: {
				try {
					// The update check runs only when queryState returns zero or less; otherwise
					// no badge message is posted and the badge keeps its state.
					if (ServiceBridge.queryState(ValueHolder.getValue()) <= 0) {
						UpdateChecker.UpdateInfo info = statusLoader.fetchUpdateInfo();
						// Only a status of 200 moves the badge; a null result or another status
						// leaves it as it is.
						if (info != null && info.getStatus() == 200) {
							if (!info.hasUpdate()) {
								postEmptyMessage(54); // hide new version
							} else {
								postEmptyMessage(55); // show new version
							}
						}
					}
				} catch (ApiException e) {
					// ignored
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
				break;

		}
	}

	@Override protected void onMessage(Message msg) {
		if (!isDestroyed) {
			switch (msg.what) {
				case 52:
					// Redraws from UserManager's cached user, which the worker may have just
					// replaced.
					bindUser(UserManager.getCurrentUser());
					break;
				case 54:
					newVersionTip.setVisibility(View.GONE);
					break;
				case 55:
					newVersionTip.setVisibility(View.VISIBLE);
					break;
				case 17:
				// Any exception while drawing is caught below, so a bad field stops the redraw
				// part way and leaves the remaining views as they were.
				try {
					if (currentUser != null) {
						gender = currentUser.getGender();
						userType = currentUser.getUserType();
						anchorId = currentUser.getAnchorId();
						userTag = currentUser.getInviteCode();
						nameView.setText(currentUser.getNickname());
						if (currentUser.getMessageCount() > 0) {
							messageFrame.setVisibility(View.VISIBLE);
							// Counts above 999 keep the number and add a plus, e.g. 1500 shows
							// "1500+"; bindUser shows the bare count.
							if (currentUser.getMessageCount() > 999) {
								commentCountView.setText(currentUser.getMessageCount() + "+");
							} else {
								commentCountView.setText("" + currentUser.getMessageCount());
							}

							// Each redraw broadcasts whether unread messages exist, so other
							// screens can show or clear their own marker.
							Intent intent = new Intent("com.kk.zhubojie.has.new.message");
							hostActivity.sendBroadcast(intent);
						} else {
							messageFrame.setVisibility(View.GONE);

							Intent intent = new Intent("com.kk.zhubojie.no.new.message");
							hostActivity.sendBroadcast(intent);
						}

						avatarUrl = currentUser.getUserHeadUrl();
						ImageLoader.getInstance().displayImage(avatarUrl, avatarView, imageOptions, null);

						sexView.setVisibility(View.VISIBLE);
						if (gender.equals("m")) {
							sexView.setImageResource(R.drawable.male);
						} else {
							sexView.setImageResource(R.drawable.female);
						}
						String description = currentUser.getUserDescription();
						// A literal "null" string counts as no description; anchors (userType 1)
						// and other users get different placeholder text.
						if (description != null && description.length() > 0 && !description.equals("null")) {
							descriptionView.setText(description);
						} else {
							if (userType != 1) {
								descriptionView.setText(R.string.normaluser_no_description);
							} else {
								descriptionView.setText(R.string.no_description_tip);
							}
						}

						// An empty status leaves the notice text unchanged; "showed" and "nothing"
						// prompt to set one, "standby" shows the start time, and any other value
						// shows the live label.
						if (!TextUtils.isEmpty(currentUser.getPlayNotifyStatus())) {
							String status = currentUser.getPlayNotifyStatus();
							if (status.equals("showed") || status.equals("nothing")) {
								noticeTypeView.setText("点击设置");
							} else if (status.equals("standby")) {
								if (!TextUtils.isEmpty(currentUser.getPlayStartTime())) {
									// Reduces the ISO-style start time to hours and minutes, e.g.
									// a start time ending in T20:30:00 is shown as 20:30; an empty
									// start time leaves the text unchanged.
									String time = DateUtil.formatTime("HH:mm", DateUtil.parseTime("yyyy-MM-dd'T'HH:mm:ss", currentUser.getPlayStartTime()));
									noticeTypeView.setText(time + "开播" + "  点击修改");
								}
							} else {
								noticeTypeView.setText("直播中" + "  点击修改");
							}
						}

						previewCountView.setText("" + currentUser.getNoticeCount());

						// userType 1 gets the anchor layout (platform icon, counts, notice row); 0
						// gets the label "主播审核中" and any other value "申请主播", and onClick later
						// branches on those exact labels.
						if (userType == 1) {
							String platform = currentUser.getAnchorPlatName();
							platformImageView.setVisibility(View.VISIBLE);

							dividerLine.setVisibility(View.VISIBLE);
							ToolUtils.setChannelIcon(platformImageView, platform);
							backgroundView.setImageResource(R.drawable.anchorbg);
							applyButton.setVisibility(View.GONE);

							fansNumView.setText("粉丝：" + ToolUtils.formatCount(currentUser.getFollowerCount()));
							popularityView.setText("人气:" + ToolUtils.formatCount(currentUser.getLikeCount()));
							fansNumView.setVisibility(View.VISIBLE);
							popularityView.setVisibility(View.VISIBLE);
							noticeLayout.setVisibility(View.VISIBLE);
							noticeView.setText("开播通知");

						} else {
							noticeLayout.setVisibility(View.GONE);
							dividerLine.setVisibility(View.GONE);
							applyButton.setVisibility(View.VISIBLE);
							backgroundView.setImageResource(R.drawable.normalbg);
							if (userType == 0) {
								applyButton.setText("主播审核中");
							} else {
								applyButton.setText("申请主播");
							}
							platformImageView.setVisibility(View.GONE);
							fansNumView.setVisibility(View.INVISIBLE);
							popularityView.setVisibility(View.INVISIBLE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				case networkErrorWhat:
					showDialog(R.string.unite_net_error);
					break;
				case 403:
					// A 403 from the account request opens the loading dialog through UiUtil.
					UiUtil.showLoadingDialog(getActivity());
					break;
			}
		}
	}

	private NoNetDialog loadingDialog;
	/**
	 * Reuses one NoNetDialog per fragment; a copy already showing is dismissed first so the new
	 * text is applied and the dialog is shown again.
	 */
	private void showDialog(int content) {
		if (loadingDialog == null) {
			loadingDialog = new NoNetDialog(hostActivity);
		} else if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog.hideFace();
		loadingDialog.setNoNetTextRes(content);
		loadingDialog.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built before any bind, because bindUser and the code 17 redraw pass these options to
		// ImageLoader; empty URLs and in-progress loads show the default avatar.
		imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.user_pic_big).showImageOnLoading(R.drawable.user_pic_big).cacheInMemory(true).cacheOnDisk(true).build();

		statusLoader = new UpdateChecker(hostActivity);

		if (UserManager.isLoggedIn()) {
			bindClickListeners();

			accountId = UserManager.getUserId();

			// With no network, the worker fetch is skipped and the cached user is drawn directly
			// through bindUser.
			if (NetworkUtils.isNetworkAvailable(hostActivity)) {
				postEmptyToWorker(17);
			} else {
				currentUser = UserManager.getCurrentUser();
				bindUser(currentUser);
			}

		} else {
			// Signed-out state: only the apply button, action bar, avatar and name get listeners,
			// and each of these checks isLoggedIn before acting.
			loginLayout.setVisibility(View.GONE);
			descriptionView.setText(R.string.logintip);
			applyButton.setVisibility(View.VISIBLE);
			applyButton.setText(R.string.login_or_register);
			applyButton.setOnClickListener(this);
			backgroundView.setImageResource(R.drawable.normalbg);

			actionBarRightFrame.setOnClickListener(this);
			avatarView.setOnClickListener(this);
			nameView.setOnClickListener(this);
			nameView.setText("未登录");
		}

		// The update check is queued whether or not the user is signed in.
		postEmptyToWorker(53);
	}

	/**
	 * Draws a user on the UI thread without the try/catch of the code 17 redraw, so a null user or
	 * a field that throws here is not caught.
	 */
	private void bindUser(User user) {

		gender = user.getGender();
		userType = user.getUserType();
		userTag = user.getInviteCode();
		// anchorId is only refreshed for anchors, so a non-anchor keeps any earlier value.
		if (userType == 1) {
			anchorId = user.getAnchorId();
		}
		nameView.setText(user.getNickname());

		avatarUrl = user.getUserHeadUrl();
		ImageLoader.getInstance().displayImage(avatarUrl, avatarView, imageOptions, null);

		sexView.setVisibility(View.VISIBLE);
		// An empty gender leaves the sex icon visible but with its previous image.
		if (!TextUtils.isEmpty(gender)) {
			if (gender.equals("m")) {
				sexView.setImageResource(R.drawable.male);
			} else {
				sexView.setImageResource(R.drawable.female);
			}
		}

		String description = user.getUserDescription();
		if (description != null && description.length() > 0 && !description.equals("null")) {
			descriptionView.setText(description);
		} else {
			if (userType != 1) {
				descriptionView.setText(R.string.normaluser_no_description);
			} else {
				descriptionView.setText(R.string.no_description_tip);
			}
		}

		if (user.getMessageCount() > 0) {
			messageFrame.setVisibility(View.VISIBLE);
			commentCountView.setText("" + user.getMessageCount());
		} else {
			messageFrame.setVisibility(View.GONE);

		}

		previewCountView.setText("" + user.getNoticeCount());

		if (userType == 1) {
			String platform = user.getAnchorPlatName();
			platformImageView.setVisibility(View.VISIBLE);
			ToolUtils.setChannelIcon(platformImageView, platform);
			applyButton.setVisibility(View.GONE);

			fansNumView.setVisibility(View.VISIBLE);
			popularityView.setVisibility(View.VISIBLE);
			fansNumView.setText("粉丝：" + ToolUtils.formatCount(user.getFollowerCount()));
			popularityView.setText("人气:" + ToolUtils.formatCount(user.getLikeCount()));

			noticeLayout.setVisibility(View.VISIBLE);
			dividerLine.setVisibility(View.VISIBLE);
			noticeView.setText("开播通知");
			noticeLayout.setVisibility(View.VISIBLE);
			String status = user.getPlayNotifyStatus();
			// A null status counts the same as "nothing" or "showed".
			if (status == null || status.equals("nothing") || status.equals("showed")) {
				noticeTypeView.setText("点击设置");
			} else if (status.equals("standby")) {
				// No empty check here, unlike the code 17 redraw; the "standby" branch formats
				// whatever start time the user holds.
				String time = DateUtil.formatTime("HH:mm", DateUtil.parseTime("yyyy-MM-dd'T'HH:mm:ss", user.getPlayStartTime()));
				noticeTypeView.setText(time + "开播" + "  点击修改");
			} else {
				noticeTypeView.setText("直播中" + "  点击修改");
			}
		} else {
			noticeLayout.setVisibility(View.GONE);
			dividerLine.setVisibility(View.GONE);
			applyButton.setVisibility(View.VISIBLE);
			if (userType == 0) {
				applyButton.setText("主播审核中");
			} else {
				applyButton.setText("申请主播");
			}
			platformImageView.setVisibility(View.GONE);
			fansNumView.setVisibility(View.INVISIBLE);
			popularityView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Attaches this fragment as the click listener for every tappable view; onClick then tells
	 * them apart by view id.
	 */
	private void bindClickListeners() {
		avatarView.setOnClickListener(this);
		applyButton.setOnClickListener(this);
		attentionLayout.setOnClickListener(this);
		commentLayout.setOnClickListener(this);
		noticeLayout.setOnClickListener(this);
		actionBarRightFrame.setOnClickListener(this);
		nameView.setOnClickListener(this);
		previewLayout.setOnClickListener(this);
		fansNumView.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		// Removed before super.onDestroy so getActivity is still available for unregisterReceiver.
		unregisterLoginReceiver();
		super.onDestroy();
		isDestroyed = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.hot_action_bar_right_frameLayout:
				if (hostActivity != null) {
					Intent intent = new Intent(hostActivity, SettingActivity.class);
					// accountId is only passed to settings when signed in; signed out,
					// SettingActivity gets no extra.
					if (UserManager.isLoggedIn()) {
						intent.putExtra("accountId", accountId);
					}
					hostActivity.startActivity(intent);
				}

				break;
			case R.id.my_head_img:
			case R.id.myname:
				if (UserManager.isLoggedIn()) {
					Intent intent = new Intent(hostActivity, UserHomePage.class);
					intent.putExtra("accountId", accountId);
					intent.putExtra("isFromMyTab", true);
					hostActivity.startActivity(intent);
				} else {
					UserManager.openLogin(hostActivity);
					// loginPending marks that this tab started the login, so a later login
					// broadcast records the analytics event.
					loginPending = true;
				}
				break;
			case R.id.myfansNum: {
				Intent intent = new Intent(hostActivity, FansListActivity.class);
				// Sends anchorId, which is only refreshed for anchors, with isMyself so the list
				// treats it as the user's own fans.
				intent.putExtra("anchorId", anchorId);
				intent.putExtra("isMyself", true);
				startActivity(intent);
			}
			break;
			case R.id.apply:
				if (UserManager.isLoggedIn()) {
					// The action depends on the button's current text: "申请主播" starts the
					// application for result 49, "主播审核中" only shows a toast, and any other text
					// does nothing.
					if (applyButton.getText().equals("申请主播")) {
						Intent intent = new Intent(getActivity(), ApplyAnchorActivity.class);
						startActivityForResult(intent, 49);
					} else if (applyButton.getText().equals("主播审核中")) {
						showToast("您的资料已提交审核，2个工作日内有审核结果");
					}
				} else {
					Intent intent = new Intent(hostActivity, LoginActivity.class);
					loginPending = true;
					// No result handling exists for request 14; the login broadcast received by
					// LoginStateReceiver does the refresh instead.
					startActivityForResult(intent, 14);
				}
				break;
			case R.id.myAttention: {
				Intent intent = new Intent(hostActivity, AttentionAnchorsActivity.class);
				intent.putExtra("accountId", accountId);
				hostActivity.startActivity(intent);
			}
			break;
			case R.id.myCommentLiner: {
				Intent intent = new Intent(hostActivity, CommentActivity.class);
				hostActivity.startActivity(intent);
			}
			break;
			case R.id.yugaoLinear: {
				Intent intent = new Intent(hostActivity, ShowPreviewActivity.class);
				intent.putExtra("accountId", accountId);
				hostActivity.startActivity(intent);
			}
			break;
			case R.id.noticeLinear: {
				Intent intent = new Intent(hostActivity, BroadcastNotifyActivity.class);
				intent.putExtra("accountId", accountId);
				hostActivity.startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_CANCELED) {
			// Result 50 from the application screen flips the label to "主播审核中", so the next tap
			// shows the pending toast instead of reopening the form.
			if (requestCode == 49 && resultCode == 50) {
				applyButton.setText("主播审核中");
			}
		}
	}

	/**
	 * Public hook to refetch the account; does nothing when signed out.
	 */
	public void reloadUserInfo() {
		if (UserManager.isLoggedIn()) {
			postEmptyToWorker(17);
		}
	}

	private void registerLoginReceiver() {
		// Reuses one receiver instance so unregisterLoginReceiver removes the same object that was
		// registered.
		if (loginReceiver == null) {
			loginReceiver = new LoginStateReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.kk.zhubojie.login.success");
		intentFilter.addAction("com.kk.zhubojie.login.out");
		intentFilter.addAction("get_message_list_success");
		intentFilter.addAction("com.kk.zhubojie.notice.info.update");
		intentFilter.addAction("com.kk.zhubojie.msg.push.nav");
		intentFilter.addAction("com.kk.zhubojie.fans.info.update");

		// From Android 13 an export flag is required; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps from reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(loginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(loginReceiver, intentFilter);
		}
	}

	private void unregisterLoginReceiver() {
		if (loginReceiver != null) {
			getActivity().unregisterReceiver(loginReceiver);
		}
	}

	private MineFragment.LoginStateReceiver loginReceiver = null;

	/**
	 * Runs on the UI thread and changes views directly; anything that needs fresh server data is
	 * handed to the worker as code 17.
	 */
	private class LoginStateReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.kk.zhubojie.login.success")) {
				loginLayout.setVisibility(View.VISIBLE);
				bindClickListeners();
				nameView.setClickable(true);
				avatarView.setClickable(true);
				accountId = UserManager.getUserId();
				postEmptyToWorker(17);

				// Records the event only if a tap on this tab started the login and onResume has
				// not cleared the flag since.
				if (loginPending) {
					AnalyticsHelper.recordEvent(getActivity(), "my_tab_open_count");
				}
				loginPending = false;

			} else if (action.equals("com.kk.zhubojie.login.out")) {
				// Resets views to the signed-out state but keeps the listeners bound, so avatar,
				// name and apply taps fall back to their not-logged-in branches.
				loginLayout.setVisibility(View.GONE);
				nameView.setClickable(true);
				avatarView.setClickable(true);
				fansNumView.setVisibility(View.INVISIBLE);
				descriptionView.setText(R.string.logintip);
				applyButton.setVisibility(View.VISIBLE);
				popularityView.setVisibility(View.INVISIBLE);
				sexView.setVisibility(View.GONE);
				platformImageView.setVisibility(View.GONE);
				backgroundView.setImageResource(R.drawable.normalbg);
				applyButton.setText(R.string.login_or_register);
				avatarView.setImageResource(R.drawable.user_pic_big);
				nameView.setText("未登录");
			} else if (action.equals("get_message_list_success")) {
				// Hides the unread marker once the message list has been loaded elsewhere.
				messageFrame.setVisibility(View.GONE);
			} else if (action.equals("com.kk.zhubojie.notice.info.update")) {
				postEmptyToWorker(17);
			} else if (action.equals("com.kk.zhubojie.fans.info.update")) {
				postEmptyToWorker(17);

			} else if (action.equals("com.kk.zhubojie.msg.push.nav")) {
				// Missing extras default to 0, so a push without a type is ignored and a type 1
				// push without is_passed shows the dialog.
				int msgType = intent.getIntExtra("msg_type", 0);
				int isPassed = intent.getIntExtra("is_passed", 0);
				String content = intent.getStringExtra("msg_content");

				switch (msgType) {
					case 1:
						if (isPassed == 0) {
							showNoticeDialog(content);
						}
						break;
					case 2:
						showBroadcastDialog(content);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Two-button dialog: cancel only dismisses, confirm dismisses and opens
	 * BroadcastNotifyActivity without the accountId extra that the notice row tap adds.
	 */
	private void showBroadcastDialog(String content) {
		final ActionDialog dialog = new ActionDialog(getActivity());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentText(content);
		dialog.setSureTextRes(R.string.confirm_button_text);
		dialog.setCancelListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setSureListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
				getActivity().startActivity(new Intent(getActivity(), BroadcastNotifyActivity.class));
			}
		});

		dialog.show();
	}

	/**
	 * Single-button dialog: the cancel button is hidden and confirm only dismisses.
	 */
	private void showNoticeDialog(String content) {
		final ActionDialog dialog = new ActionDialog(getActivity());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentText(content);
		dialog.setCancelVisibility(View.GONE);
		dialog.setSureListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}


	/**
	 * Set by the avatar, name or apply tap when it opens login, read and cleared by the login
	 * broadcast, and cleared on each resume.
	 */
	private boolean loginPending;
	@Override public void onResume() {
		super.onResume();
		loginPending = false;
		// Umeng page tracking; onPageStart here and onPageEnd in onPause must use the same page
		// name to form a pair.
		com.umeng.analytics.MobclickAgent.onPageStart("MineFragment");
	}

	@Override public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd("MineFragment");
	}
}
