/*
 * Main tabbed screen that hosts three pages (dynamic feed, anchors, mine) in a pager that cannot
 * be swiped, plus an animated publish menu that is shown only to logged-in users whose user type
 * is 1. onCreate checks the stored login, either syncing third-party user info or re-verifying the
 * saved password on a background thread, then builds the views, registers a receiver for login,
 * logout and unread-message broadcasts, and queues an update check. onWorkerMessage makes the
 * network calls and hands results back through postEmptyMessage or sendMessage, and onMessage
 * turns them into UI changes; onMessage also runs the delayed publish actions picked from the
 * menu. Some state is shared across these paths: successFlag is written by the worker and read by
 * onMessage, clickSource is passed on to AddDynamicActivity, and guideStepPending links the guide
 * methods to the back key.
 */
package com.kk.zhubojie.main;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.component.adapter.ZhuBoViewPager;
import com.kk.component.adapter.ZhuBoViewPagerAdapter;
import com.kk.component.views.DynimaAnimMenu;
import com.kk.component.views.ItemButton;
import com.kk.component.views.MenuItemListener;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.anchors.fragment.AnchorsFragment;
import com.kk.zhubojie.app.UpdateChecker;
import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.db.UserDao;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.db.entity.User;
import com.kk.zhubojie.dialog.MenuDialog;
import com.kk.zhubojie.dialog.UpdateDialog;
import com.kk.zhubojie.hot.AnchorRecommendFragment;
import com.kk.zhubojie.hot.AttentionFragment;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.hot.DynamicFragment;
import com.kk.zhubojie.hot.SquareFragment;
import com.kk.zhubojie.mine.MineFragment;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.player.MediaPlayerFacade;
import com.kk.zhubojie.praise.ServerApi;
import com.kk.zhubojie.publish.AVRecorderActivity;
import com.kk.zhubojie.publish.AddDynamicActivity;
import com.kk.zhubojie.service.GuardAlarmScheduler;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.CryptoUtil;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.NewUserGuideUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.utils.UserUtil;
import com.kk.zhubojie.utils.XGPushUtil;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.kk.zhubojie.widget.BasePlayerFragmentActivity;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.util.ValueHolder;
import com.zaltatro.framework.service.ServiceBridge;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the callback target for its child fragments: attention success, attention refresh,
 * the feed's publish button and the square list's slide direction.
 */
public class MainActivity extends BasePlayerFragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		AnchorRecommendFragment.OnAttentionListener,
		AttentionFragment.OnRefreshAttentionListener,
		DynamicFragment.OnPublishButtonClickListener,
		SquareFragment.SlideScrollListener {
	/**
	 * Path the camera result for request 1001 is copied from. The copy is made before
	 * AddDynamicActivity is started.
	 */
	public static final String anchorTmpPicPath = StoragePath.dynamicDir
			+ "/anchor_tmp_pic.jpg";
	/**
	 * Save path handed to CustomCameraActivity for image-text publishing; request 1004 reads the
	 * photo back from here.
	 */
	public static final String firstDynamicTmpPicPath = StoragePath.dynamicDir
			+ "/first_dynamic_tmp_pic.jpg";
	/**
	 * Save path handed to CustomCameraActivity when publishing audio (type 0).
	 */
	public static final String audioTmpPicPath = StoragePath.dynamicDir
			+ "/audio_tmp_pic.jpg";
	private final int publishCameraType = 1;
	private final int publishAudioType = 2;
	private ZhuBoViewPager viewPager;
	private LinearLayout loadingLayout;
	private ZhuBoViewPagerAdapter viewPagerAdapter;

	private DynimaAnimMenu addDynamicMenu;
	private RadioGroup mainRadioGroup;
	private RadioButton dynamicTab;

	private ArrayList<Fragment> fragments;
	private DynamicFragment dynamicFragment;
	private AnchorsFragment anchorsFragment;
	private MineFragment mineFragment;

	/**
	 * currentBackPressTime and lastBackPressTime hold wall-clock milliseconds for the
	 * double-press-to-exit check in onBackPressed.
	 */
	private long currentBackPressTime;
	private long lastBackPressTime;

	private MenuDialog menuDialog;
	/**
	 * Only index 0 is ever set, in initViews.
	 */
	private boolean[] tabInitialized = { false, false, false, false };

	/**
	 * Singleton guide helper; init(this) in onCreate ties it to this activity.
	 */
	private NewUserGuideUtil newUserGuide;
	/**
	 * 处理引导新手流程标志，当用户点击赞页面后，显示发布选页面
	 */
	private boolean guideStepPending = false;

	/**
	 * Set on the worker in onWorkerMessage case 1 and read on the UI side in onMessage case 2 to
	 * show or hide the red dot.
	 */
	private boolean successFlag = false;

	/** When user login, let it go to target page automatically. */
	private int loginTargetPage = -1;

	/** 添加动态时的点击来源 */
	private int clickSource = 0;

	/**
	 * The login branch runs before initViews, which reads the login state and user type to decide
	 * whether the publish menu stays visible. Both syncUserInfo and checkAutoLogin work on their
	 * own threads, so their results can arrive after the views are built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MediaPlayerFacade.bind(this);
		ZhuBoJiePrefs.setMainActivityRunning(true);
		View view = LayoutInflater.from(this).inflate(R.layout.main_layout,
				null);
		setContentView(view);
		// 1800000 ms is 30 minutes, the analytics session continuation window.
		MobclickAgent.setSessionContinueMillis(1800000L);
		MobclickAgent.onPageEnd(Logger.getTag());
		MobclickAgent.setDebugMode(false);
		newUserGuide = NewUserGuideUtil.getInstance();
		newUserGuide.init(this);
		if (SessionPrefs.getPreferences().isThirdLogin()) {
			syncUserInfo();
		} else {
			checkAutoLogin();
		}
		initViews(view);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.zhubojie.login.success");
		filter.addAction("com.kk.zhubojie.login.out");
		filter.addAction("com.kk.zhubojie.has.new.message");// 有未读消息
		filter.addAction("get_message_list_success");// 读消息列表成功
		filter.addAction("com.kk.zhubojie.no.new.message");// 没有未读消息
		// Registered after initViews because loginReceiver touches viewPager, addDynamicMenu and
		// mainRadioGroup; onDestroy unregisters it.
		registerReceiver(loginReceiver, filter);
		startGuardIfLoggedIn();
		// Worker message 2 runs the update check. A found update comes back to onMessage as
		// message 1.
		postEmptyToWorker(2);
		// 登录用户点击消息推送时的处理
		handleLaunchIntent();

		// Only on recreation from saved state: after 3 s the channel value is passed to
		// navigateAfterLogin, which acts only when that value is 1 or 2.
		if (savedInstanceState != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					navigateAfterLogin(ZhuBoJieApplication.getInstance2()
							.getUmengChannel());
				}
			}, 3000L);
		}
	}

	/**
	 * Runs the same push and navigation extras handling as onCreate when the activity is reused
	 * for a new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 登录用户点击消息推送时的处理
		handleLaunchIntent();
	}

	/**
	 * Runs only for a logged-in user. It starts push and schedules the guard service with a 300000
	 * ms (five-minute) argument, the same call loginReceiver makes after a login.
	 */
	private void startGuardIfLoggedIn() {
		if (UserManager.isLoggedIn()) {
			XGPushUtil.initXGPush(getApplicationContext());
			GuardAlarmScheduler.scheduleGuard(getApplicationContext(),
					300000,
					"com.kk.zhubojie.service.GuardService");
		}
	}

	/**
	 * resultCode is not checked here; each branch acts on the request code and, where used, on
	 * whether data is non-null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Camera result. The shot in anchorTmpPicPath is copied to a fixed publish path, and
			// copyFile returning 0 counts as success; any other value means AddDynamicActivity is
			// not started.
			case 1001:
				// 从摄像头添加图片
				String nPicPath = StoragePath.dynamicDir
						+ "/publish_dynamicdynamic.jpg";
				File nFile = new File(StoragePath.dynamicDir
						+ "/publish_dynamic");
				if (!nFile.exists()) {
					nFile.mkdirs();
				}
				int resultCopy = FileUtil.copyFile(anchorTmpPicPath, nPicPath);
				if (resultCopy == 0) {
					// 从摄像头启动添加动态页面
					Intent intent = new Intent(this, AddDynamicActivity.class);
					intent.putExtra("isFromCamera", true);
					intent.putExtra("picPath", nPicPath);
					// from where when to add dynamic
					intent.putExtra("clickFrom", clickSource);
					this.startActivity(intent);
				}
			break;
			// All result extras are forwarded unchanged as "listBundle" for AddDynamicActivity to
			// read.
			case 1002:
				if (data != null) {
					Bundle bundle = data.getExtras();
					Intent intent = new Intent(this, AddDynamicActivity.class);
					intent.putExtra("listBundle", bundle);
					// from where when add dynamic
					intent.putExtra("clickFrom", clickSource);
					startActivity(intent);
				}
			break;
			// Result of the image-text camera started in onMessage case 3. isFromLib picks between
			// a library selection (the "listBundle" extra) and the photo saved to
			// firstDynamicTmpPicPath.
			case 1004:
				// 从摄像头拍摄完照片，当用户确定之后，进入添加动态页面
				if (data != null) {
					boolean isFromLib = data.getBooleanExtra("isFromLib", false);
					if (isFromLib) {
						Intent intent = new Intent(this,
								AddDynamicActivity.class);
						Bundle bundle = data.getBundleExtra("listBundle");
						intent.putExtra("listBundle", bundle);
						// from where when to add dynamic
						intent.putExtra("clickFrom", clickSource);
						this.startActivity(intent);
					} else {
						Intent intent = new Intent(this,
								AddDynamicActivity.class);
						intent.putExtra("isFromCamera", true);
						intent.putExtra("picPath", firstDynamicTmpPicPath);
						// from where when to add dynamic
						intent.putExtra("clickFrom", clickSource);
						this.startActivity(intent);
					}
				}
			break;
			// Request 10000 belongs to the dynamic fragment, so the result is forwarded to it.
			case 10000:
				dynamicFragment.onActivityResult(requestCode, resultCode, data);
			break;
			default:
			break;
		}
	}

	/**
	 * @param index fragment index
	 * @return fragment in view pager
	 */
	public Fragment getFragment(int index) {
		// Tag in the "android:switcher:<pagerId>:<index>" form that the support
		// FragmentPagerAdapter gives its pages, so fragments the FragmentManager restored after
		// recreation can be found again. Returns null when no fragment with that tag exists.
		String fragViewTag = "android:switcher:" + viewPager.getId() + ":"
				+ index;
		return getSupportFragmentManager().findFragmentByTag(fragViewTag);
	}

	/**
	 * Order matters: the menu items and the fragments must exist before the adapter is set and the
	 * saved first page is selected.
	 */
	private void initViews(View mainView) {
		viewPager = (ZhuBoViewPager) findViewById(R.id.main_view_pager);
		mainRadioGroup = (RadioGroup) mainView.findViewById(R.id.main_radio_group);
		dynamicTab = (RadioButton) mainView.findViewById(R.id.dynamic);
		loadingLayout = (LinearLayout) mainView.findViewById(R.id.loading_state);
		addDynamicMenu = (DynimaAnimMenu) mainView.findViewById(R.id.add_dynamic_imageview);
		// List order sets the pos value in onItemClick: 0 is sound, 1 is video, 2 is camera.
		List<ItemButton> buttonList = createPublishButtons();
		// 主按钮
		ItemButton mainItemButton = new ItemButton(this, null);
		mainItemButton.setBackgroundResource(R.drawable.add_dynamic);
		addDynamicMenu.setItems(buttonList, mainItemButton);
		// callback for pop items
		addDynamicMenu.setMenuItemListener(new MenuItemListener() {
			@Override
			public void onMenuToggle(boolean isShow) {
			}

			@Override
			public void onItemClick(ItemButton itemButton, int pos) {
				// Clears every pending message and callback on the UI handler, so only the last
				// menu pick fires. The 260 ms delay runs the action after the tap. Example: pos 2
				// sends message 3, which opens the image-text camera.
				handler.removeCallbacksAndMessages(null);
				if (pos == 2) {
					handler.sendEmptyMessageDelayed(3, 260L);
				} else if (pos == 1) {
					handler.sendEmptyMessageDelayed(5, 260L);
				} else {
					handler.sendEmptyMessageDelayed(4, 260L);
				}
			}
		});
		findViewById(R.id.dynamic).setOnClickListener(this);
		findViewById(R.id.anchor).setOnClickListener(this);
		findViewById(R.id.my).setOnClickListener(this);
		// A limit of 2 keeps all three pages alive, so switching tabs does not recreate fragments.
		viewPager.setOffscreenPageLimit(2);
		// Swiping is off; pages change only through the tab buttons in onClick or through code.
		viewPager.setScrollable(false);
		loadingLayout.setVisibility(View.GONE);
		fragments = new ArrayList<Fragment>();
		// Fragments restored by the FragmentManager are reused, and new instances are made only
		// when the lookup returns null, so two copies of a page are not added.
		dynamicFragment = (DynamicFragment) getFragment(0);
		anchorsFragment = (AnchorsFragment) getFragment(1);
		mineFragment = (MineFragment) getFragment(2);
		if (dynamicFragment == null) {
			dynamicFragment = new DynamicFragment();
		}
		if (anchorsFragment == null) {
			anchorsFragment = new AnchorsFragment();
		}
		if (mineFragment == null) {
			mineFragment = new MineFragment();
		}
		fragments.add(dynamicFragment);
		fragments.add(anchorsFragment);
		fragments.add(mineFragment);
		tabInitialized[0] = true;
		viewPagerAdapter = new ZhuBoViewPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// Opens on the tab saved in onBackPressed. Page 0 also gets its selection handling called
		// directly on the next lines.
		viewPager.setCurrentItem(SessionPrefs.getPreferences().getFirstPage(), false);
		if (SessionPrefs.getPreferences().getFirstPage() == 0) {
			onDynamicTabSelected();
		}
		// user not logged in or not an anchor
		if (!UserManager.isLoggedIn() || UserManager.getCurrentUser().getUserType() != 1) {
			addDynamicMenu.setVisibility(View.GONE);
		}
	}

	/** 和下面hideAddButton方法一起使用可以达到淡入淡出的效果 */
	public void showAddButton() {
		// Acts only when the menu is GONE, so repeated calls from scroll events do not restart the
		// appear animation.
		if (addDynamicMenu != null
				&& addDynamicMenu.getVisibility() == View.GONE) {
			addDynamicMenu.setVisibility(View.VISIBLE);
			Animation appearAnimation = AnimationUtils.loadAnimation(this,
					R.anim.add_button_appear);
			addDynamicMenu.startAnimation(appearAnimation);
		}
	}

	/** 和上面showAddButton方法一起使用可以达到淡入淡出的效果 */
	public void hideAddButton() {
		// The disappear animation is started and then the view is set GONE; acting only when
		// VISIBLE keeps repeated calls harmless.
		if (addDynamicMenu != null
				&& addDynamicMenu.getVisibility() == View.VISIBLE) {
			Animation appearAnimation = AnimationUtils.loadAnimation(this,
					R.anim.add_button_disappear);
			addDynamicMenu.startAnimation(appearAnimation);
			addDynamicMenu.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		ZhuBoJiePrefs.setMainActivityRunning(false);
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	@Override
	public void onAttentionSucceeded() {
		dynamicFragment.refreshAttentionTab();
	}

	/**
	 * Only user type 1 owns the publish menu, so slide events from SquareFragment do not touch it
	 * for other users.
	 */
	@Override
	public void onSlideUp() {
		if (UserManager.getCurrentUser().getUserType() == 1) {
			hideAddButton();
		}
	}

	@Override
	public void onSlideDown() {
		if (UserManager.getCurrentUser().getUserType() == 1) {
			showAddButton();
		}
	}

	/**
	 * While a guide overlay is showing, back is consumed (returns true), so onBackPressed's exit
	 * logic does not run. When the praise step is pending, back moves on to the publish guide and
	 * records it as shown; otherwise the overlay is dismissed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (newUserGuide != null && newUserGuide.isShowing()) {
				if (guideStepPending) {
					newUserGuide.showPublishGuide(new NewUserGuideUtil.OnGuideClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					guideStepPending = false;
					SessionPrefs.getPreferences().setFirstShowPublishGuide(false);
				} else {
					newUserGuide.dismiss();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 显示的是“点此赞”页面
	 */
	private void showDynamicGuide() {
		// Shows the praise guide at most once per install state: only when no guide is on screen
		// and the preference is still true, and the preference is cleared right after.
		if (newUserGuide != null && newUserGuide.isShowing() == false) {
			if (SessionPrefs.getPreferences().isFirstShowPraiseGuide()) {
				newUserGuide.showPraiseGuide(new NewUserGuideUtil.OnGuideClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				SessionPrefs.getPreferences().setFirstShowPraiseGuide(false);
			}
		}
	}

	/**
	 * 显示的是“点此发布”的引导页面
	 */
	private void showPublishGuide() {
		// When the praise guide has not been shown yet, it is shown first and tapping it opens the
		// publish guide. guideStepPending is set so the back key can take that same step. The
		// publish preference is cleared only once the publish guide appears.
		if (newUserGuide != null && newUserGuide.isShowing() == false) {
			if (SessionPrefs.getPreferences().isFirstShowPublishGuide()) {
				if (SessionPrefs.getPreferences().isFirstShowPraiseGuide()) {
					newUserGuide.showPraiseGuide(new NewUserGuideUtil.OnGuideClickListener() {
						@Override
						public void onClick(View v) {
							// jump to publish step,
							// and request back when user press back button
							Logger.log("guide_log", "赞页面被点击");
							newUserGuide.showPublishGuide(new NewUserGuideUtil.OnGuideClickListener() {
								@Override
								public void onClick(View v) {
									Logger.log("guide_log", "发布页面被点击");
								}
							});
							SessionPrefs.getPreferences().setFirstShowPublishGuide(false);
						}
					});
					guideStepPending = true;
					SessionPrefs.getPreferences().setFirstShowPraiseGuide(false);
				} else {
					newUserGuide.showPublishGuide(new NewUserGuideUtil.OnGuideClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					SessionPrefs.getPreferences().setFirstShowPublishGuide(false);
				}
			}
		}
	}

	/**
	 * 显示“开播提醒”的功能引导页面
	 */
	public void showLiveGuide() {
		// One-time broadcast-notify guide, called from onPageSelected for anchors on the mine tab.
		// It also clears guideStepPending.
		if (newUserGuide != null && !newUserGuide.isShowing()) {
			if (SessionPrefs.getPreferences().isFirstShowBroadcastNotifyGuide()) {
				newUserGuide.showBroadcastNotifyGuide(new NewUserGuideUtil.OnGuideClickListener() {
					@Override
					public void onClick(View v) {
						Logger.log("guide_log", "开播页面被点击");
					}
				});
				guideStepPending = false;
				SessionPrefs.getPreferences().setFirstShowBroadcastNotifyGuide(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Fragment back stack entries are popped first, so exit logic runs only on the bare
		// activity.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			// Double-press exit: the second press must come within 2000 ms and strictly after the
			// first. Example: presses at 10000 and 11500 ms differ by 1500, so the activity
			// finishes. A press at 12500 ms after one at 10000 only shows the toast again and
			// moves lastBackPressTime.
			currentBackPressTime = System.currentTimeMillis();
			if (currentBackPressTime - lastBackPressTime < 2000L && currentBackPressTime - lastBackPressTime > 0L) {
				finish();
				// When ServiceBridge reports a state above 0, the process is left running after
				// finish(). Otherwise flags are reset, analytics is told, and the process exits.
				boolean isPlaying = ServiceBridge.queryState(ValueHolder.getValue()) > 0;
				if ((!isPlaying)) {
					ZhuBoJiePrefs.setMainActivityRunning(false);
					SessionPrefs.getPreferences().setWifiFlowOn(true);
					MobclickAgent.onKillProcess(this);
					System.exit(0);
				}
			} else {
				lastBackPressTime = currentBackPressTime;
				Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
				// record first show tab
				if (UserManager.isLoggedIn()) {
					// Saves the open tab for logged-in users; initViews reads it back as the first
					// page.
					SessionPrefs.getPreferences().setFirstPage(viewPager.getCurrentItem());
				}
			}
		}
	}

	/**
	 * showHotTabDot and resetDynamicTabIcon swap only the top drawable of the dynamic tab to mark
	 * or clear unread activity.
	 */
	private void showHotTabDot() {
		if (dynamicTab != null) {
			dynamicTab.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_hot_red, 0, 0);
		}
	}

	private void resetDynamicTabIcon() {
		if (dynamicTab != null) {
			dynamicTab.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.tab_hot, 0, 0);
		}
	}

	@Override
	protected void onWorkerMessage(Message message) {
		super.onMessage(message);
		switch (message.what) {
		// Fetches the latest-activity flag: the label is parsed as JSON and the "success" field is
		// compared to a fixed literal. The result is then posted to UI message 2, which draws or
		// clears the red dot. A JSON error leaves successFlag as it was and posts nothing.
		case 1:
			LookupEntry result = ServerApi.fetchLatest();
			if (result != null && !TextUtils.isEmpty(result.getLabel())) {
				JSONObject json;
				try {
					json = new JSONObject(result.getLabel());
					String str = json.getString("success");
					if (str != null && str.equals("Ture")) {
						successFlag = true;
					} else {
						successFlag = false;
					}
					postEmptyMessage(2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		// Worker message 2 is the update check, unlike UI message 2, which is the red dot. The two
		// handlers reuse the same codes. An update found goes to the UI as message 1 with the info
		// as obj.
		case 2:
			try {
				UpdateChecker checker = new UpdateChecker(this);
				UpdateChecker.UpdateInfo info = checker.fetchUpdateInfo();
				if (info != null && info.hasUpdate()) {
					Message msg = handler.obtainMessage(1, info);
					sendMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ApiException e) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * UI-side handler: update dialog (1), red dot (2), publish actions from the menu (3, 4, 5) and
	 * the failed auto-login notice (403).
	 */
	@Override
	protected void onMessage(Message message) {
		super.onMessage(message);
		switch (message.what) {
		case 1:
			UpdateChecker.UpdateInfo info = (UpdateChecker.UpdateInfo) message.obj;
			if (info.hasUpdate()) {
				// The dialog appears when 604800000 ms (7 days) have passed since the last cancel,
				// or always when the update is mandatory (tag 1). Example: a cancel three days ago
				// with tag 0 shows nothing. A mandatory dialog cannot be cancelled by back or by
				// an outside touch.
				long updateTime = ZhuBoJiePrefs.getCancelUpdateTime();
				boolean isNeedUpdate = System.currentTimeMillis() - 604800000L >= updateTime ? true
						: false;
				if (isNeedUpdate || info.getMustUpdateTag() == 1) {
					UpdateDialog updateDialog = new UpdateDialog(this, info,
							true);
					if (info.getMustUpdateTag() == 1) {
						updateDialog.setCancelable(false);
						updateDialog.setCanceledOnTouchOutside(false);
					}
					updateDialog.setActivity(this);
					updateDialog.show();

					// 统计对话框打开量
					AnalyticsHelper
							.trackEvent(this, "update_app_dialog_show_count");
				}
			}
			break;
		case 2:
			// 消息通知
			if (successFlag) {
				// The red dot and tab icon change only when dynamicFragment exists, so the tab
				// icon and the fragment dot stay in step.
				if (dynamicFragment != null) {
					dynamicFragment.showRedDot();
					showHotTabDot();
				}
			} else {
				if (dynamicFragment != null) {
					dynamicFragment.hideRedDot();
					resetDynamicTabIcon();
				}
			}
			break;
		case 3:
			// 图文
			AnalyticsHelper.trackEvent(this,
					"iamge_text_dynamic_publish_click_count");
			// Image-text publishing: the camera opens with type 1 for a result, which comes back
			// as request 1004 in onActivityResult.
			if (ToolUtils.hasCamera(this)) {
				Intent intent = new Intent(this, CustomCameraActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("savePath", firstDynamicTmpPicPath);
				startActivityForResult(intent, 1004);
			} else {
				ToolUtils.showToast(this, "没有摄像头");
			}
			break;
		case 4:
			// 音频
			AnalyticsHelper
					.trackEvent(this, "audio_dynamic_publish_click_count");
			// Audio publishing: the camera opens with type 0 and no result is expected back here.
			if (ToolUtils.hasCamera(this)) {
				Intent intent = new Intent(this, CustomCameraActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("savePath", audioTmpPicPath);
				startActivity(intent);
			} else {
				ToolUtils.showToast(this, "没有摄像头");
			}
			break;
		case 5:
			// 视频
			AnalyticsHelper
					.trackEvent(this, "video_dynamic_publish_click_count");
			Intent intent = new Intent(this, AVRecorderActivity.class);
			startActivity(intent);
			break;
		// Posted by checkAutoLogin when password verification fails; the loading dialog is shown 3
		// s later.
		case 403:
			// check user login
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					UiUtil.showLoadingDialog(MainActivity.this);
				}
			}, 3000L);
			break;
		default:
			break;
		}
	}

	/**
	 * hide add button and refresh dynamic tabs
	 */
	private void hideAddButtonAndDynamic() {
		// Hides the menu at once, with no animation, and collapses any open items before another
		// tab is shown; the feed tabs are also refreshed.
		if (addDynamicMenu != null) {
			addDynamicMenu.setVisibility(View.GONE);
			addDynamicMenu.collapse();
		}
		if (dynamicFragment != null) {
			dynamicFragment.refreshAllTabs();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
		// Assumes the radio group's children follow the page order, so index 1 checks the anchors
		// button.
		loadingLayout.setVisibility(View.GONE);
		((RadioButton) mainRadioGroup.getChildAt(index)).setChecked(true);
		switch (index) {
		case 0:
			onDynamicTabSelected();
			break;
		case 1:
			// 隐藏发布按钮、动态按钮
			hideAddButtonAndDynamic();
			AnalyticsHelper.trackEvent(this, "anchor_tab_open_count");
			// The anchors sub-tab is counted by its current index. When the inner pager does not
			// exist yet, it counts as the newest tab (index 0).
			if (anchorsFragment.viewPager == null) {
				AnalyticsHelper.trackEvent(this,
						"newest_anchor_tab_open_count");
			} else {
				int anchorTabIndex = anchorsFragment.viewPager
						.getCurrentItem();
				if (anchorTabIndex == 0) {
					AnalyticsHelper.trackEvent(this,
							"newest_anchor_tab_open_count");
				} else if (anchorTabIndex == 1) {
					AnalyticsHelper.trackEvent(this,
							"popularity_anchor_tab_open_count");
				} else if (anchorTabIndex == 2) {
					AnalyticsHelper.trackEvent(this,
							"today_broad_tab_open_count");
				}
			}
			break;
		case 2:
			// 隐藏发布按钮、动态按钮
			hideAddButtonAndDynamic();
			AnalyticsHelper.trackEvent(this, "my_tab_open_count");
			if (UserManager.isLoggedIn()) {

				if (UserManager.getCurrentUser().getUserType() == 1) {
					showLiveGuide();
				}
				if (mineFragment != null) {
					mineFragment.reloadUserInfo();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * dynamic tab selected handle
	 */
	private void onDynamicTabSelected() {
		// For a logged-in user, worker message 1 refreshes the red-dot flag. Type 1 users get the
		// publish button and the publish guide; others get the praise guide.
		if (UserManager.isLoggedIn()) {
			postEmptyToWorker(1);

			// 主播在进入赞页面点此发布和添加图标运营引导
			if (UserManager.getCurrentUser().getUserType() == 1) {
				showAddButton();
				showPublishGuide();
			} else {
				// 普通用户赞页面
				showDynamicGuide();
			}
		}

		// 统计赞/热Tab被点击量
		AnalyticsHelper.trackEvent(this, "dynamic_tab_open_count");
		// 统计赞点击量：广场、关注
		if (dynamicFragment != null && dynamicFragment.getCurrentTab() == 0) {
			AnalyticsHelper.trackEvent(this, "dynamic_square_open_count");
		} else if (dynamicFragment != null
				&& dynamicFragment.getCurrentTab() == 1) {
			AnalyticsHelper.trackEvent(this, "dynamic_attention_open_count");
		}

	}

	/**
	 * 显示录制音频的发布对话框
	 */
	private void showPublishMenu() {
		// The dialog is built once and reused; its two buttons are handled in onClick(View).
		if (menuDialog == null) {
			View v = LayoutInflater.from(this).inflate(R.layout.menu, null);
			TextView cancle = (TextView) v.findViewById(R.id.cancel);
			TextView fromCamera = (TextView) v
					.findViewById(R.id.menu_fromCamera);
			fromCamera.setText("录制音频");
			cancle.setOnClickListener(this);
			fromCamera.setOnClickListener(this);
			menuDialog = MenuDialog.create(this, v);
		}
		if (!menuDialog.isShowing()) {
			menuDialog.show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Tab buttons switch pages without animation; onPageSelected then does the per-tab work.
		case R.id.dynamic:
			if (viewPager != null) {
				viewPager.setCurrentItem(0, false);
			}
			break;

		case R.id.anchor:
			if (viewPager != null) {
				viewPager.setCurrentItem(1, false);
			}
			break;

		case R.id.my:
			if (viewPager != null) {
				viewPager.setCurrentItem(2, false);
			}
			break;

		// Same audio-publishing path as onMessage case 4, but without the analytics event; the
		// dialog is then dismissed.
		case R.id.menu_fromCamera:
			if (ToolUtils.hasCamera(this)) {
				Intent intent = new Intent(this,
						CustomCameraActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("savePath", audioTmpPicPath);
				startActivity(intent);
			} else {
				ToolUtils.showToast(this, "没有摄像头");
			}
			if (menuDialog.isShowing()) {
				menuDialog.dismiss();
			}
			break;
		case R.id.cancel:
			menuDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Called by DynamicFragment's publish button. It sets clickSource to 0 before opening the
	 * audio publish dialog.
	 */
	@Override
	public void onClick() {
		clickSource = 0;
		showPublishMenu();
	}

	/**
	 * 同步用户信息
	 */
	private void syncUserInfo() {
		// Runs only with network and a logged-in user, on a new thread, so callers return before
		// the sync finishes. A 200 response with a non-empty body is merged into the current user,
		// then inserted or updated by login id, and becomes the current user. An ApiException is
		// only printed.
		final boolean network = ToolUtils.isNetworkAvailable(this);
		// 当有网络，且已登录时，才进行同步
		if (network && UserManager.isLoggedIn()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 1.从服务器获取用户的其他信息
						LookupEntry loginResult = HttpHelper
								.get(ApiUrls.accountExtra + String.valueOf(UserManager.getUserId()),
										HeaderUtil.buildHeaders(false, true));
						if (loginResult != null && loginResult.getCode() == 200) {
							String extraResult = loginResult.getLabel();
							if (!TextUtils.isEmpty(extraResult)) {
								// 2.解析其他用户信息，并将用户信息用ContentValues保存在数据库
								User user = UserUtil.fillUserFromJson(
										extraResult, UserManager
												.getCurrentUser());
								ContentValues cv = UserUtil
										.toContentValues(user);
								User userDb = UserDao
										.getInstance()
										.queryUser(
												"user_id = ?",
												new String[] { SessionPrefs
														.getPreferences()
														.getLoginId() + "" });
								// Upsert: insert when no row matches the login id, otherwise
								// update that row with the ContentValues built from the same user.
								if (userDb == null) {
									UserDao.getInstance().insertUser(user);
								} else {
									UserDao.getInstance()
											.updateUser(
													cv,
													"user_id="
															+ SessionPrefs
																	.getPreferences()
																	.getLoginId(),
													null);
								}
								// 3.设置为当前登录用户信息
								UserManager.setCurrentUser(user);
							}
						}
					} catch (ApiException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

	}

	/**
	 * Called when the attention list refreshes, which clears the unread mark on both the tab icon
	 * and the fragment.
	 */
	@Override
	public void onRefreshAttention() {
		resetDynamicTabIcon();
		if (dynamicFragment != null) {
			dynamicFragment.hideRedDot();
		}
	}

	/**
	 * Reads extras from getIntent(). A flag of 1 finishes the activity at once. A nav_page other
	 * than -1 switches tabs, and the mine tab also reloads user info.
	 */
	private void handleLaunchIntent() {
		Intent intent = getIntent();
		final int nav_page = intent.getIntExtra("nav_page", -1);
		final int flag = getIntent().getIntExtra("flag", 0);

		if (flag == 1) {
			finish();
		} else {
			if (viewPager != null && nav_page != -1) {
				viewPager.setCurrentItem(nav_page, false);
				if (nav_page == 2 && mineFragment != null) {
					mineFragment.reloadUserInfo();
				}
			}

			// msg_type 1, 2 and 3 each log a different push-click event; 0 (the default) and other
			// values log nothing.
			int msgType = intent.getIntExtra("msg_type", 0);
			switch (msgType) {
			case 1:
				// 用户申请主播的消息统计
				AnalyticsHelper.trackEvent(this, "pushmsg_anchor_audit_rcv_click");
				break;
			case 2:
				// 用户反馈的消息统计
				AnalyticsHelper.trackEvent(this, "pushmsg_notice_anchor_feedback_rcv_click");
				break;
			case 3:
				// 通用推送消息的统计
				AnalyticsHelper.trackEvent(this, "pushmsg_notice_anchor_tip_rcv_click");
				break;
			default:
				break;
			}

			if (msgType == 1 || msgType == 2) {
				final int is_passed = intent.getIntExtra("is_passed", 0);
				final String msg_content = intent.getStringExtra("msg_content");
				// Approved anchor request (msg_type 1, is_passed 1): the local user is set to type
				// 1 right away, the profile is synced in the background, and dynamic tab handling
				// runs again so the publish button and guide appear.
				if (msgType == 1) {
					if (is_passed == 1) {
						UserManager.getCurrentUser().setUserType(1);
						// 复写身份后，同步更新用户信息
						syncUserInfo();
						onDynamicTabSelected();
					}
				}

				// 发送nav广播
				final Intent naIntent = new Intent(
						"com.kk.zhubojie.msg.push.nav");
				Bundle bundle = new Bundle();
				bundle.putInt("msg_type", msgType);
				bundle.putInt("is_passed", is_passed);
				bundle.putString("msg_content", msg_content);
				naIntent.putExtras(bundle);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(naIntent);
					}
				}, 1500L);
			}

			super.onNewIntent(intent);
		}
	}

	/**
	 * Reacts to login, logout and unread-message broadcasts registered in onCreate. The "my" tab
	 * icon shows the message state.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.kk.zhubojie.login.success")) {
				// After login the publish menu appears only for user type 1, and only while the
				// dynamic page is open; any other user has it hidden.
				if (UserManager.getCurrentUser().getUserType() == 1) {
					if (viewPager.getCurrentItem() == 0) {
						addDynamicMenu.setVisibility(View.VISIBLE);
					}
				} else {
					addDynamicMenu.setVisibility(View.GONE);
				}
				if (dynamicFragment != null) {
					dynamicFragment.refreshTabs();
				}
				// 1.更新推送设备token，同时启动守护服务
				new Thread() {
					@Override
					public void run() {
						ZhuBoJiePrefs.enablePush();
						final String token = ZhuBoJiePrefs.getDeviceToken();
						if (!TextUtils.isEmpty(token)) {
							XGPushUtil.registerDeviceToken(token);
						}
						XGPushUtil.initXGPush(getApplicationContext());
						GuardAlarmScheduler.scheduleGuard(
								getApplicationContext(),
								300000,
								"com.kk.zhubojie.service.GuardService");
					};
				}.start();

				// 2.跳转到登录后的目标页面
				loginTargetPage = intent.getIntExtra(
						"login_to_where_page_tag", -1);
				navigateAfterLogin(loginTargetPage);
			} else if (action.equals("com.kk.zhubojie.login.out")) {
				// 登出的时候需要做的事情
				if (dynamicFragment != null) {
					dynamicFragment.refreshTabs();
				}
				addDynamicMenu.setVisibility(View.GONE);
				if (dynamicFragment != null) {
					dynamicFragment.hideRedDot();
					resetDynamicTabIcon();
				}
				resetDynamicTabIcon();
				((android.widget.RadioButton) mainRadioGroup.getChildAt(2))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.tab_my, 0, 0);
			} else if (action.equals("com.kk.zhubojie.has.new.message")) {
				// 有未读消息
				((android.widget.RadioButton) mainRadioGroup.getChildAt(2))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.hasmessage_tabmy, 0, 0);
			} else if (action.equals("get_message_list_success")) {
				// 读消息列表成功
				((android.widget.RadioButton) mainRadioGroup.getChildAt(2))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.tab_my, 0, 0);
			} else if (action.equals("com.kk.zhubojie.no.new.message")) {
				// 没有未读消息
				((android.widget.RadioButton) mainRadioGroup.getChildAt(2))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.tab_my, 0, 0);
			} 
		}
	};

	/**
	 * Auto login，check verify password api when app lunch
	 */
	private void checkAutoLogin() {
		// Runs on a new thread. It acts only with network, a logged-in user and a non-third-party
		// login; onCreate already routes third-party logins to syncUserInfo.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean network = ToolUtils.isNetworkAvailable(MainActivity.this);
				if (network && UserManager.isLoggedIn() && !SessionPrefs.getPreferences().isThirdLogin()) {
					try {
						// The stored password is encrypted with CryptoUtil.KEY and sent together
						// with the phone and app version as a JSON body.
						String encode = CryptoUtil.encrypt(SessionPrefs
								.getPreferences().getLoginPassword(),
								CryptoUtil.KEY);
						String login_json_data;
						JSONObject object = new JSONObject();
						object.put("contact", SessionPrefs.getPreferences()
								.getLoginPhone());
						object.put("password", encode);
						object.put("version",
								ToolUtils.getVersionName(MainActivity.this));
						login_json_data = object.toString();
						LookupEntry accountResult = HttpHelper.create(
								ApiUrls.verifyPasswordSecret,
								login_json_data,
								HeaderUtil.buildHeaders(true, true));
						if (accountResult != null) {
							int resultCode = accountResult.getCode();
							// A 201 response with the label "true" triggers a profile sync. A 201
							// response with any other label, or a 403, posts UI message 403; other
							// codes do nothing. Any exception, including a null label, is only
							// printed.
							if (resultCode == 201) {
								if (accountResult.getLabel().equals("true")) {
									syncUserInfo();// 自动登录正常，刷新用户信息
								} else {
									postEmptyMessage(403);
								}
							} else if (resultCode == 403) {
								postEmptyMessage(403);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Targets 1 and 2 both open the dynamic page on its attention tab, and only when viewPager
	 * exists. Target 2 also schedules worker message 1 after 2000 ms to refresh the red-dot flag.
	 * Any other value, such as -1, does nothing.
	 */
	private void navigateAfterLogin(int loginTarget) {
		if (loginTarget == 1) {
			if (viewPager != null) {
				viewPager.setCurrentItem(0, false);
				if (dynamicFragment != null) {
					dynamicFragment.selectAttentionTab();
				}
			}
		} else if (loginTarget == 2 && viewPager != null) {
			viewPager.setCurrentItem(0, false);
			if (dynamicFragment != null) {
				dynamicFragment.selectAttentionTab();
			}
			workerHandler.sendEmptyMessageDelayed(1, 2000L);
		}
	}

	/**
	 * 创建发布菜单项
	 */
	private List<ItemButton> createPublishButtons() {
		// The add order fixes the positions onItemClick receives: sound is 0, video is 1 and
		// camera is 2.
		List<ItemButton> buttons = new ArrayList<ItemButton>();
		ItemButton soundPublish = new ItemButton(this, null);
		soundPublish.setBackgroundResource(R.drawable.release_sound_selector);
		buttons.add(soundPublish);
		ItemButton videoPublish = new ItemButton(this, null);
		videoPublish.setBackgroundResource(R.drawable.release_video_selector);
		buttons.add(videoPublish);
		ItemButton cameraPublish = new ItemButton(this, null);
		cameraPublish.setBackgroundResource(R.drawable.release_camera_selector);
		buttons.add(cameraPublish);
		return buttons;
	}
}
