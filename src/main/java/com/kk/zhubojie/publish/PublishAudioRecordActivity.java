/*
 * Publishes a recorded audio clip as a post with a cover photo and a caption of at most 1000
 * characters. The launching intent supplies the photo path and duration. From this screen the user
 * can replay the recording, swap the photo through a camera or album flow, or go back to the
 * recorder; the results come back in onActivityResult. Publishing uploads the compressed photo,
 * then the MP3, then sends a message whose content is built by buildPublishJson, and each outcome
 * becomes a numeric code handled in onMessage. The playImage tag is the shared playback flag: true
 * means idle, false means playing.
 */
package com.kk.zhubojie.publish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.component.audiorecord.AudioRecorder;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.MenuDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.model.AudioInfo;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.model.ImageInfo;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.praise.ServerApi;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.BitmapCompressUtil;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.imagecrop.BitmapSaver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishAudioRecordActivity extends BaseUmengFragmentActivity implements View.OnClickListener{

	/**
	 * Target file for camera captures; openCamera deletes it before launching, so its existence
	 * after request 101 returns means a new photo.
	 */
	public static final String TEMP_PIC_PATH = StoragePath.dynamicDir + "/anchor_tmp_pic.jpg";
	public NoNetDialog loadingDialog;
	private TextView titleText;
	private ImageView rightButton;
	private ImageView backButton;
	private EditText contentEdit;
	private TextView countText;
	
	private View timeLayout;
	private TextView timeText;
	private ImageView photoImage;
	private ImageView playImage;

	/**
	 * Side length in pixels of the square photo preview, computed in setupViews and reused by
	 * loadScaledBitmap.
	 */
	private int photoSize;
	private String picPath;
	private String audioPath;
	
	/**
	 * Characters still allowed, set by the caption watcher; publishing is refused only when this
	 * is negative.
	 */
	public int remainingCount;
	public String content;
	private MenuDialog menuDialog ;
	/**
	 * Shown in seconds as "N''"; when the MP3 header cannot be read, it is also the fallback
	 * duration sent to the server.
	 */
	private int recordDuration = 0;
	private AudioRecorder recorder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_record_activity);
		// Restores the caption saved by onSaveInstanceState; setupViews then puts it into the edit
		// text.
		if(savedInstanceState != null){
			content = savedInstanceState.getString("content");
		}
		initViews();
		setupViews();
		readIntentData();
		recorder = new AudioRecorder();
		// The recorder is used only for playback here; its callbacks are turned into handler
		// messages so the UI is updated from onMessage.
		recorder.setListener(recorderListener);
		TelephonyManager telephonyManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Lets playback pause when a call rings or is answered; onDestroy removes this
		// registration with LISTEN_NONE.
		telephonyManager.listen(phoneStateListener , PhoneStateListener.LISTEN_CALL_STATE);
	}
	 private AudioRecorder.RecorderListener recorderListener = new AudioRecorder.RecorderListener() {
	        
	        @Override
	        public void onTotalDuration(long millisecondsTotal) {

	        }
	        
	        @Override
	        public void onSignalLevel(float signalEMA) {
	        }
	        
	        @Override
	        public void onRecordComplete() {
	        }
	        
	        @Override
	        public void onRecordResume() {
	            
	        }
	        
	        @Override
	        public void onRecordPause() {
	            
	        }
	        
	        @Override
	        public void onPlayProgress(float ms) {
	            // Rounds half up to a whole count, so 2.5 becomes 3 and 2.4 becomes 2; code 107
	            // then shows recordDuration minus this value.
	            int num = (int)Math.floor(ms + 0.5);
	            Message msg = new Message();
	            msg.what = 107;
	            msg.obj = num;
	            // Dropping any queued 107 first leaves at most one pending progress update, so a
	            // fast stream of callbacks does not pile up.
	            handler.removeMessages(107);
	            handler.sendMessage(msg);
	        }
	        
	        @Override
	        public void onStateChanged(int which) {
	        }
	        
	        @Override
	        public void onInitFailed() {
	        	Logger.log("333","录音对象初始化失败");
	        }
	        @Override
			public void onRecordStart() {
				
			}
	        @Override
			public void onRecordStop() {
			}
	        @Override
			public void onPlayStart() {
				// Removing before sending keeps a single pending 105 or 106, for the same reason
				// as the progress message.
				handler.removeMessages(105);
				handler.sendEmptyMessage(105);
			}
	        @Override
			public void onPlayComplete() {
				handler.removeMessages(106);
				handler.sendEmptyMessage(106);
			} @Override
					public void onPlayPause() {
				
					}
	    };
	    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
	        @Override
	        public void onCallStateChanged(int state, String incomingNumber) {
	            // Ringing and off-hook both pause playback and set the tag back to idle, so the
	            // next tap on the play button starts playback again instead of stopping it.
	            switch(state){
	                case TelephonyManager.CALL_STATE_IDLE:
	                    break;
	                case TelephonyManager.CALL_STATE_OFFHOOK:
	                	if(recorder != null){
		                	recorder.pausePlayback();
		                }
	                	if(playImage != null){
		                	playImage.setTag(true);
		                }
	                    break;
	                case TelephonyManager.CALL_STATE_RINGING:
	                	if(recorder != null){
		                	recorder.pausePlayback();
		                }
	                	if(playImage != null){
		                	playImage.setTag(true);
		                }
	                    break;
	                default:
	                    break;
	            }
	        }
	 };
	/**
	 * Must run before setupViews and readIntentData, because both dereference these views.
	 */
	private void initViews(){
		titleText = (TextView)findViewById(R.id.client_layer_title_text);
		rightButton = (ImageView)findViewById(R.id.client_layer_right_button);
		backButton = (ImageView)findViewById(R.id.client_layer_back_button);
		contentEdit = (EditText)findViewById(R.id.publish_record_edittext);
		countText = (TextView)findViewById(R.id.publish_record_number_textview);
		photoImage = (ImageView)findViewById(R.id.publish_record_photo_img);
		timeLayout = findViewById(R.id.publish_record_time_layout);
		timeText = (TextView)findViewById(R.id.publish_record_time_textview);
		playImage = (ImageView)findViewById(R.id.publish_record_play_img);
	}
	
	/**
	 * The caption text is set before the watcher is attached, so a restored caption updates
	 * remainingCount and the counter only on the next edit.
	 */
	private void setupViews(){
		contentEdit.setText(content);
		titleText.setText("发布音频");
		bindTextLimit(contentEdit,countText,1000);
		backButton.setOnClickListener(this);
		rightButton.setImageResource(R.drawable.btn_nav_plus);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);
		photoImage.setOnClickListener(this);
		timeLayout.setOnClickListener(this);
		playImage.setOnClickListener(this);
		playImage.setTag(true);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) photoImage
				.getLayoutParams();
		// Fits three squares across the screen after 52dp of margins. For example, if the screen
		// is 1080px wide and dpToPx(52) gives 156, each side is (1080 − 156) / 3 = 308.
		photoSize = (ToolUtils.getScreenWidth(this) - ToolUtils
				.dpToPx(this, 52)) / 3;
		layoutParams.width = photoSize;
		layoutParams.height = photoSize;
		photoImage.setLayoutParams(layoutParams);
	}
	
	/**
	 * The photo is decoded at full screen size here (square = false), while photos chosen later
	 * are decoded to the preview square.
	 */
	private void readIntentData(){
		Intent intent = getIntent();
		picPath = intent.getStringExtra("picPath");
		recordDuration = intent.getIntExtra("recordDuration", 0);
		if(FileUtil.exists(picPath)){
			Bitmap b = loadScaledBitmap(picPath, false);
			photoImage.setImageBitmap(b);
		}
		timeText.setText(String.format("%d''", recordDuration));
		// Publishing uploads this MP3, while the play button replays the release PCM file, so the
		// two files must stay in step.
		audioPath = FileUtil.getReleaseMp3Path();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("content", contentEdit.getText().toString().trim());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TelephonyManager telephonyManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Unregisters the listener added in onCreate before releasing the recorder, so a later
		// call event does not reach a released recorder.
		telephonyManager.listen(phoneStateListener , PhoneStateListener.LISTEN_NONE);
		if(recorder != null){
			recorder.release();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses only when the tag reads false (playing); if playImage is null the condition is
		// treated as true.
		if (recorder != null && (playImage != null ? ! (Boolean)playImage.getTag() : true)){
			recorder.pausePlayback();
		}
	}
	@Override
	protected void onWorkerMessage(Message msg) {
		// Code 1 is what the publish button posts with postEmptyToWorker; without a network
		// connection it posts 3 (network error) instead of uploading.
		switch (msg.what) {
		case 1:
			if (ToolUtils.isNetworkAvailable(this)) {
				publishDynamic();
			} else {
				postEmptyMessage(3);
			}
            break;
		default:
			break;
		}
		
	}
	
	private void showTipDialog(int strId) {
		if (!isFinishing()) {
			NoNetDialog d = new NoNetDialog(this);
			d.setNoNetTextRes(strId);
			d.show();
		}
	}
	

	/**
	 * The steps run in order: compress and upload the photo, check for and upload the MP3, build
	 * the content JSON, then send. A failure at any step posts one result code and stops, so a
	 * missing audio file (9) is found only after the photo upload. An empty photo path posts 8.
	 */
	private void publishDynamic() {
		ServerApi api = new ServerApi();
		DynamicMessage info = new DynamicMessage();
		PicInfo imageInfo = new PicInfo();
		String imageUrl = null;
		String path = this.picPath;
		if(!ToolUtils.isEmpty(path)){
			if(!path.contains("http://")){
				// path不是url地址，需要上传图片
				ImageInfo image = BitmapCompressUtil.compressImage(path);
				// A null result from compression is treated the same as a missing photo (code 8),
				// which resets the preview to the add-photo image.
				if (image == null) {
					postEmptyMessage(8);
					return;
				}
				try{
					imageUrl = api.uploadImage(String.valueOf(UserManager.getCurrentUser().getUserId()), image.getPath());
					// An empty URL posts code 4 (server error), not a network error.
					if (imageUrl == null || TextUtils.isEmpty(imageUrl)) {
						postEmptyMessage(4);
						return;
					}
				}catch(ApiException e){
					e.printStackTrace();
					showExceptionTip(e);
					return;
				}
				imageInfo.setHeight(image.getHeight());
				imageInfo.setWidth(image.getWidth());
				imageInfo.setUrl(imageUrl);
			}
			String audioUrl = null;
			
			if(FileUtil.exists(audioPath)){
				try{
					// Upload errors go through showExceptionTip, which maps the status to 7, 4 or
					// 3.
					audioUrl = api.uploadAudio(String.valueOf(UserManager.getCurrentUser().getUserId()), audioPath);
				}catch(ApiException e){
					e.printStackTrace();
					showExceptionTip(e);
					return;
				}
				String title = contentEdit.getText().toString().trim();
				if (imageUrl == null || TextUtils.isEmpty(imageUrl)
						|| audioUrl == null
						|| TextUtils.isEmpty(audioUrl)) {
					postEmptyMessage(4);
					return;
				}
				// The title is the trimmed caption passed through ServerApi.truncate; the same
				// caption also goes into the content JSON as "text".
				info.title = ServerApi.truncate(title);
				info.content = buildPublishJson(imageInfo, audioUrl);
				try {
					LookupEntry entry = api.sendAnchorMessage(
							UserManager.getCurrentUser().getUserId(), info.title, info.content);
					String jsonStr = entry.getLabel();
					int code = entry.getCode();
					// Only status 201 with a non-empty label counts as success; the label is
					// parsed into a DynamicMessage and sent as code 2 for onMessage to broadcast.
					if (code == 201
							&& !TextUtils.isEmpty(jsonStr)) {
						info = parseDynamicMessage(jsonStr);
						sendMessage(handler.obtainMessage(2, info));
					} else {
						AnalyticsHelper.onEvent(this,
								"dynamic_publish_fail_count");
						handleErrorCode(code);
					}
				} catch (ApiException e) {
					e.printStackTrace();
					AnalyticsHelper.onEvent(this, "dynamic_publish_fail_count");
					postEmptyMessage(3);
				} catch (JSONException e) {
					e.printStackTrace();
					AnalyticsHelper.onEvent(this, "dynamic_publish_fail_count");
					postEmptyMessage(4);
				}
			}else{
				postEmptyMessage(9);
			}
		}else{
			postEmptyMessage(8);
		}
	}
	
	/**
	 * Builds the local copy of the new post from the server response. The author fields come from
	 * the current user and both counters start at zero, because the response does not carry them.
	 */
	private DynamicMessage parseDynamicMessage(String jsonStr)
			throws JSONException {
		JSONObject json = new JSONObject(jsonStr);
		DynamicMessage info = new DynamicMessage();
		if (!json.isNull("message_id")) {
			info.messageId = json.getInt("message_id");
		}
		if (!json.isNull("message_title")) {
			info.title = json.getString("message_title");
		}
		if (!json.isNull("message_created_at")) {
			info.createdAt = json.getString("message_created_at");
		}
		if (!json.isNull("message_modify_at")) {
			info.modifiedAt = json.getString("message_modify_at");
		}
		info.commentCount = 0;
		info.likeCount = 0;
		info.accountId = UserManager.getCurrentUser().getUserId();
		info.account = UserManager.getCurrentUser().getUserId();
		info.nickName = UserManager.getCurrentUser().getNickname();
		info.anchorLogoUrl = UserManager.getCurrentUser().getUserHeadUrl();
		info.gender = UserManager.getCurrentUser().getGender();
		// message_content is a JSON string nested inside the response, so it is parsed a second
		// time. Inside "av" every field is read with a throwing getter: a missing key raises
		// JSONException instead of leaving a default.
		if (!json.isNull("message_content")) {
			String jsonContent = json.getString("message_content");
			json = new JSONObject(jsonContent);
			if (!json.isNull("message_type")) {
				info.messageType = json.getInt("message_type");
			}
			if (!json.isNull("text")) {
				info.content = json.getString("text");
			}
			if (!json.isNull("av")) {
				json = json.getJSONObject("av");
				AudioInfo av = new AudioInfo();
				av.setUrl(json.getString("av_url"));
				av.setDuration(json.getLong("av_duration"));
				av.setBitrate((long) json.getInt("av_bitrate"));
				av.setPicUrl(json.getString("av_pic_url"));
				av.setPicHeight(json.getDouble("av_pic_height"));
				av.setPicWidth(json.getDouble("av_pic_width"));
				info.audio = av;
			}
		}
		return info;
	}
	
	/**
	 * Each outcome code dismisses the loading dialog (when it is showing and the activity is not
	 * finishing) before showing its own feedback. enableRightButton runs after every code,
	 * including the playback codes 106 and 107.
	 */
	@Override
	protected void onMessage(Message msg) {
		super.onMessage(msg);
		switch (msg.what) {
		case 2: {// 成功
			if (loadingDialog != null && loadingDialog.isShowing()
					&& !isFinishing()) {
				loadingDialog.dismiss();
			}
			// The temporary PCM and MP3 files are deleted off the main thread; finish() does not
			// wait for this to complete.
			new Thread(new Runnable() {
				@Override
				public void run() {
					FileUtil.deleteRecursively(FileUtil.getTempPcmPath());
					FileUtil.deleteRecursively(FileUtil.getReleasePcmPath());
					FileUtil.deleteRecursively(FileUtil.getTempMp3Path());
					FileUtil.deleteRecursively(FileUtil.getReleaseMp3Path());
				}
			}).start();
			DynamicMessage info = (DynamicMessage) msg.obj;
			// Listeners for this action get the parsed post under "dynamicInfo"; confirmExit sends
			// the same action with no extra.
			Intent data = new Intent("com.kk.zhubojie.publish.dynamic.success").putExtra("dynamicInfo",info);
			sendBroadcast(data);
			finish();
			break;
		}
		case 4: {// 服务器异常
			if (loadingDialog != null && loadingDialog.isShowing()
					&& !isFinishing()) {
				loadingDialog.dismiss();
			}
			showTipDialog(R.string.server_error);
		}
			break;
		case 3: {// 网络异常
			if (loadingDialog != null && loadingDialog.isShowing()
					&& !isFinishing()) {
				loadingDialog.dismiss();
			}
			showTipDialog(R.string.unite_net_error);
		}
			break;
		case 8:
			if (loadingDialog != null && loadingDialog.isShowing()
					&& !isFinishing()) {
				loadingDialog.dismiss();
			}
			showToast("相片不存在，请重新拍摄");
			// Resets the preview to the add-photo image; picPath is left unchanged.
			photoImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_add_photo_nor));

			break;
		case 9:
			if (loadingDialog != null && loadingDialog.isShowing()
					&& !isFinishing()) {
				loadingDialog.dismiss();
			}
			showToast("音频文件不存在，请退出当前界面重新录制");
			

			break;
		case 7: // 未登录
			if (loadingDialog != null && loadingDialog.isShowing()
					&& !isFinishing()) {
				loadingDialog.dismiss();
			}
			startActivity(new Intent(this,
					LoginActivity.class));
			break;
		case 5:
			loadingDialog.hideLoading();
			loadingDialog.setNoNetTextRes(R.string.empty_dynamic);
			loadingDialog.setDelay(2000);
			loadingDialog.setAutoDismiss(true);
			loadingDialog.show();
			break;
		case 6:
			loadingDialog.hideLoading();
			loadingDialog.hideFace();
			loadingDialog.setNoNetTextRes(R.string.dynamic_text_too_short);
			loadingDialog.setDelay(2000);
			loadingDialog.setAutoDismiss(true);
			loadingDialog.show();
			break;
		case 106:
			// On completion the full duration, the play icon and the idle tag are all restored.
			timeText.setText(String.format("%d''", recordDuration));
			playImage.setImageResource(R.drawable.sound_record_publish_play_icon);
			playImage.setTag(true);
			break;
		
		case 107:
			int num = (Integer) msg.obj;
			if (timeText != null) {
				// Shows the time left: with recordDuration 15 and num 3 it displays "12''".
				timeText.setText(String.format("%d''", recordDuration - num));
			}
			break;
		}
		enableRightButton();
	}
	private void enableRightButton() {
		if (rightButton != null) {
			rightButton.setEnabled(true);
		}
	}

	
	
	/**
	 * Maps an API status code to a result code. 403 posts 7 (login), any other code of 400 or
	 * above posts 4, and anything lower posts 3. For example, 500 gives 4 and 0 gives 3.
	 */
	private void showExceptionTip(ApiException e) {
		if (e.getCode() == 403) {
			postEmptyMessage(7);
		} else if (e.getCode() >= 400) {
			postEmptyMessage(4);
		} else {
			postEmptyMessage(3);
		}
	}
	
	/**
	 * 403 posts 7. Any other code, or 201 with an empty body, is treated as a server error (4).
	 */
	private void handleErrorCode(int code) {
		if (code == 403) {
			postEmptyMessage(7);
		} else {
			postEmptyMessage(4);
		}
	}
	// 拼成所需json
	public String buildPublishJson(PicInfo imageInfo, String audioUrl) {
		JSONObject jsP = new JSONObject();
		String json = "";
		try {

			jsP.put("message_type", 1);
			jsP.put("textTemplate", "UpDownTemplate");
			jsP.put("text", contentEdit.getText().toString().trim());
			jsP.put("version", ToolUtils.getVersionName(this));
			JSONObject jsA = new JSONObject();
			jsA.put("av_url", audioUrl);
			MP3AudioHeader header = readMp3Header(new File(audioPath));
			if (header != null) {
				// A length just over 59 seconds, and up to 60, is sent as exactly 60000 ms. Any
				// other length is truncated from seconds to milliseconds: 45.678 becomes 45678.
				if (header.getPreciseTrackLength() > 59
						&& header.getPreciseTrackLength() <= 60) {
					jsA.put("av_duration", 60 * 1000L);
				} else {
					jsA.put("av_duration",
							(long) (header.getPreciseTrackLength() * 1000));
				}
				// The header reports the bitrate in kbps, so 16 becomes 16000.
				jsA.put("av_bitrate", (int) (header.getBitRateAsNumber() * 1000));
			} else {
				// Without a readable header, the whole-second duration from the intent is used and
				// the bitrate is fixed at 16000.
				jsA.put("av_duration", recordDuration * 1000);
				jsA.put("av_bitrate", 16 * 1000);
			}
			jsA.put("av_pic_url", imageInfo.getUrl());
			jsA.put("av_pic_height", imageInfo.getHeight());
			jsA.put("av_pic_width", imageInfo.getWidth());
			
			jsP.put("av", jsA);
		} catch (Exception e) {
			return json;
		}
		json = jsP.toString();
		return json;
	}

	/**
	 * Returns null on any failure, including a file that is not an MP3, because the cast and all
	 * read exceptions are swallowed; callers must handle null.
	 */
	private MP3AudioHeader readMp3Header(File file) {
		MP3AudioHeader audioHeader = null;
		try {
			AudioFile audioFile = AudioFileIO.read(file);
			MP3File mp3File = (MP3File) audioFile;

			audioHeader = (MP3AudioHeader) mp3File.getAudioHeader();

		} catch (Exception e) {

		}
		return audioHeader;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled results are ignored, so a cancelled photo pick keeps the current picPath and
		// preview.
		if(resultCode == RESULT_OK){
			switch(requestCode){
			// Returned from the recorder screen, which may report a new duration; the time label
			// is refreshed to match.
			case 100:
				if(intent != null){
					if(intent.hasExtra("recordDuration")){
						recordDuration = intent.getIntExtra("recordDuration", 0);
						if(timeText != null){
							timeText.setText(String.format("%d''", recordDuration));
						}

					}
				}				
				break;
			case 101:
				// 相机按钮
						if (intent != null && intent.hasExtra("isFromLib")) {
							// 从相册选择
							if(intent.getBooleanExtra("isFromLib", false)){

								Bundle extra = intent.getExtras();
								if(extra.containsKey("listPaths")){
									ArrayList<String> paths = extra.getStringArrayList("listPaths");
									// Only the first chosen path is used, because openCamera asks
									// for at most one picture.
									String path = paths.get(0);
									if(FileUtil.exists(path)){
										Bitmap b = loadScaledBitmap(path, true);
										photoImage.setImageBitmap(b);
										picPath = path;
									}

								}
							}else{// 从相机拍摄
								
								// Depends on openCamera having deleted TEMP_PIC_PATH before
								// launch, so an existing file here is the new capture.
								if(FileUtil.exists(TEMP_PIC_PATH)){
									Bitmap b = loadScaledBitmap(TEMP_PIC_PATH, true);
									photoImage.setImageBitmap(b);
									picPath = TEMP_PIC_PATH;
								}
							}
						}
				break;
			case 102:
				// 点图片打开图图预览返回
				if(intent != null ){
					Bundle extra = intent.getExtras();
					if(extra != null && extra.containsKey("picPath")){
						String path = extra.getString("picPath");
						if(FileUtil.exists(path)){
							Bitmap b = loadScaledBitmap(path, true);
							photoImage.setImageBitmap(b);
							picPath = path;
						}
					}
				}
				break;
			
			case 108:
				if (intent == null) {
					showToast("图片不可用");
					return;
				}
				String action = intent.getAction();
				Bitmap b = null;
				// "inline-data" means the bitmap itself is in the extras; otherwise the action
				// string is treated as a content URI, which is read and then deleted.
				if (!TextUtils.isEmpty(action) && "inline-data".equals(action)) {
					b = (Bitmap) intent.getExtras().get("data");
				} else {
					Uri uri = Uri.parse(action);
					try {
						b = MediaStore.Images.Media.getBitmap(
								getContentResolver(), uri);
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
					getContentResolver().delete(uri,
							null, null);
				}
				if (b != null) {
					photoImage.setImageBitmap(b);
					// The decoded bitmap is written over the file at picPath, so the image that
					// gets uploaded matches the preview.
					BitmapSaver.save(picPath, b);
				}
				break;
			
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the user must confirm through confirmExit before the recording is
		// discarded.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Creates the dialog lazily. It stays up until dismissed in onMessage and cannot be cancelled
	 * by touching outside it.
	 */
	private NoNetDialog getLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new NoNetDialog(this);
			loadingDialog.setAutoDismiss(false);
			loadingDialog.hideFace();
			loadingDialog.setCanceledOnTouchOutside(false);
		}
		return loadingDialog;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.client_layer_back_button:
			confirmExit();
			break;
		// The menu rows use this activity as their click listener, so menuDialog is already set
		// when these ids arrive.
		case R.id.menu_fromCamera:
			
			openCamera();
			if (menuDialog.isShowing()) {
				menuDialog.dismiss();
			}
			AnalyticsHelper.onEvent(this, "audio_dynamic_select_album_count");
			
			break;
		case R.id.cancel:
			if (null != menuDialog)
				menuDialog.dismiss();
			
			break;
		case R.id.publish_record_photo_img:

			showMenu();
			break;
		case R.id.publish_record_time_layout:
			// Playback is paused before opening the recorder, which gets the current photo and
			// duration and reports back under request 100.
			if(recorder != null){
				recorder.pausePlayback();
			}
			Intent intent = new Intent(this,AudioRecordAcitvity.class);
			intent.putExtra("publishPhotoPath", picPath);
			intent.putExtra("publishTimeDuration", recordDuration);
			startActivityForResult(intent, 100);
			break;
		case R.id.publish_record_play_img:
			// A true tag means idle: the tap checks that the release PCM exists and then plays it
			// from byte 0 to its length. A false tag means playing: the tap stops playback. The
			// tag and icon are flipped in both branches.
			if((Boolean) playImage.getTag()){
				File file = new File(FileUtil.getReleasePcmPath());
				if(!file.exists()){
					showToast("录音文件不存在，请重新录制");
					return;
				}
				if(FileUtil.getReleasePcmPath() != null){
					if(recorder == null){
						recorder = new AudioRecorder();
						recorder.setListener(recorderListener);
					}
					recorder.setFilePath(FileUtil.getReleasePcmPath());
					recorder.startPlayback(0, file.length());
				}
				playImage.setTag(false);
				playImage.setImageResource(R.drawable.sound_record_publish_pause_icon);
			}else{
				if(recorder == null){
					recorder = new AudioRecorder();
					recorder.setListener(recorderListener);
				}
				recorder.stopPlayback(false);
				playImage.setTag(true);
				playImage.setImageResource(R.drawable.sound_record_publish_play_icon);
			}

			break;
		case R.id.client_layer_right_button:
			// The button stays disabled until enableRightButton runs, either at once on the
			// over-limit path or after onMessage handles a result code.
			rightButton.setEnabled(false);
			AnalyticsHelper.onEvent(this,
					"audio_page_publish_click_count");
			if(recorder != null){
				recorder.pausePlayback();
			}
			// Exactly 1000 characters (remaining 0) can still be published, even though the
			// counter is already in the limit color.
			if (remainingCount < 0) {
				Toast.makeText(PublishAudioRecordActivity.this, "超过最大字数限制",1500).show();
				enableRightButton();
			}else{
				if (loadingDialog == null) {
					loadingDialog = getLoadingDialog();
				}
				loadingDialog.showLoading();
				loadingDialog.setNoNetTextRes(R.string.add_committing);
				loadingDialog.show();
				postEmptyToWorker(1);
			}
			break;
		}
		
	
		
		
	}
	/**
	 * Confirming deletes the same temporary audio files as a successful publish and sends the
	 * success action without a post, so listeners are told the screen closed.
	 */
	private void confirmExit(){
		final ActionDialog actionDialog = new ActionDialog(PublishAudioRecordActivity.this);
		actionDialog.setContentTextRes(R.string.confirm_cancel);
		actionDialog.setSureListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionDialog.dismiss();
				new Thread(new Runnable() {
					@Override
					public void run() {
						FileUtil.deleteRecursively(FileUtil.getTempPcmPath());
						FileUtil.deleteRecursively(FileUtil.getReleasePcmPath());
						FileUtil.deleteRecursively(FileUtil.getTempMp3Path());
						FileUtil.deleteRecursively(FileUtil.getReleaseMp3Path());

					}
				}).start();
				Intent data = new Intent("com.kk.zhubojie.publish.dynamic.success");
				sendBroadcast(data);
				PublishAudioRecordActivity.this.finish();
			}
		});
		actionDialog.setCancelListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionDialog.dismiss();
			}
		});
		actionDialog.show();
	}
	/**
	 * The menu view and dialog are built once and reused, and show is skipped if the menu is
	 * already visible.
	 */
	private void showMenu() {
		if (null == menuDialog) {
			View menuWindow = LayoutInflater.from(this).inflate(
					R.layout.menu, null);
			TextView cancel = (TextView) menuWindow
					.findViewById(R.id.cancel);
			TextView fromCamera = (TextView) menuWindow
					.findViewById(R.id.menu_fromCamera);
			cancel.setOnClickListener(this);
			fromCamera.setOnClickListener(this);
			menuDialog = MenuDialog.create(this, menuWindow);

		}
		if (!menuDialog.isShowing()) {
			menuDialog.show();
		}

	}
	/**
	 * Creates the storage directory if needed and clears the old temp photo before starting the
	 * camera screen, which is asked to save one picture to TEMP_PIC_PATH under request 101.
	 */
	public void openCamera() {
		File file = new File(StoragePath.dynamicDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		FileUtil.deleteRecursively(TEMP_PIC_PATH);
		if (ToolUtils.hasCamera(this)) {

			Intent intent = new Intent(this, CustomCameraActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("selectedCount", 0);
			intent.putExtra("savePath",
					TEMP_PIC_PATH);
			intent.putExtra("maxNumPictures", 1);
			startActivityForResult(intent,
					101);
		} else {
			ToolUtils.showToast(this, "没有摄像头");
		}

	}
	private void bindTextLimit(final EditText editText,final TextView countText,final int limitCount) {

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			
				final String text = editText.getText().toString().trim();
				// Counts the trimmed text, so leading and trailing spaces are not counted. With
				// 1003 characters, remaining is −3 and publishing is refused.
				remainingCount = limitCount - text.length();
				// The counter switches to the limit color at 0, one character before publishing is
				// refused.
				if (remainingCount > 0) {
					countText.setTextColor(getResources().getColor(
							R.color.normal_color));
				} else {
					countText.setTextColor(getResources().getColor(
							R.color.limit_color));
				}
				countText.setText(remainingCount+"");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
	/**
	 * Decodes the image to fit the preview square, or to the screen size when square is false,
	 * then applies the EXIF rotation when it is non-zero so the photo shows upright.
	 */
	private Bitmap loadScaledBitmap(String picPath,boolean square){
		int exifRotation = ToolUtils.getExifRotation(picPath);

		 Bitmap b = null;
		if (square) {
			b =ToolUtils.decodeFileScaled(picPath, photoSize, photoSize);
		}else{
			b =ToolUtils.decodeFileScaled(picPath, ToolUtils.getScreenWidth(this), ToolUtils.getScreenHeight(this));
		}
		
		 if(exifRotation != 0){
			 b = ToolUtils.rotateBitmap(exifRotation, b);
		 }
		 
		return b;
	}
}
