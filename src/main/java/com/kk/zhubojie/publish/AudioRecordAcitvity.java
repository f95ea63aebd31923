/*
 * Runs a hold-to-record voice screen that pairs a photo with a recording of up to 60 seconds,
 * plays it back, and then hands it to the publishing screen. Long-click and touch listeners on the
 * record button start and stop capture through AudioRecorder. The recorder callbacks only update
 * counters and post message codes; onMessage turns those codes into view changes, and file
 * deletion goes to onWorkerMessage. Shared flags (showPlayView, playReleasePcm, fromPublishPage,
 * recordDuration) decide which buttons show, which PCM file plays, and whether finishing returns a
 * result or starts PublishAudioRecordActivity. Finishing a fresh take copies the temporary PCM and
 * encodes an MP3 on a separate thread before the screen closes.
 */
package com.kk.zhubojie.publish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.component.audiorecord.AudioRecorder;
import com.kk.component.audiorecord.MP3Encoder;
import com.kk.component.audiorecord.PcmUtils;
import com.kk.zhubojie.R;
import com.kk.zhubojie.dialog.ConfirmDialog;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.imagecrop.BitmapSaver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Relies on the base activity for handler, showToast, postEmptyMessage and postEmptyToWorker, and
 * for delivering posted codes to onMessage and onWorkerMessage.
 */
public class AudioRecordAcitvity extends BaseUmengFragmentActivity implements OnClickListener {
    /**
     * Message codes shared by the recorder callbacks, the touch listeners and the encode thread; a
     * code with no case in onMessage or onWorkerMessage is dropped by their default branch.
     */
    private static final int MSG_AUDIO_RECODE_VOLUME_CHANGED = 100;
    private static final int MSG_AUDIO_RECODE_FAILED_TOO_SHORT = 101;
    private static final int MSG_AUDIO_RECODE_SUCCESS = 102;
    private static final int MSG_AUDIO_DATA_EMPTY = 103;
    private static final int MSG_AUDIO_RECODE_FULL = 104;
    private static final int MSG_AUDIO_PLAY_COMPLETED = 105;
    private static final int MSG_AUDIO_RECODE_RESET = 106;
    private static final int MSG_AUDIO_RECODE_PLAY_PROCESS = 107;
    private static final int MSG_AUDIO_RETRY_RECORD = 108;
    private static final int MSG_AUDIO_RETRY_STOP_CAPTURE = 109;
    private static final int MSG_AUDIO_RESET_RECODE_VIEW_STATUS_RESUME_MODE = 111;
    private static final int MSG_AUDIO_RECODE_PROCESS = 112;
    private static final int MSG_AUDIO_INITIALIZED_FAILED = 113;
    private static final int MSG_AUDIO_DELETE_TEMP_FILE = 114;
    private static final int MSG_AUDIO_PLAY_STREAM_FAILED = 115;
    private static final int MSG_AUDIO_ENCODED = 116;
    private static final int MSG_AUDIO_ENCODE_FAILED = 117;

    private ImageView backButton;
    private TextView titleText;
    private View controlBtnLayout;
    private Button recordButton;
    private TextView controlText;
    private Button repeatButton;
    private Button finishButton;
    private View micLayout;
    private ImageView micAnimView;
    private TextView timeText;
    private View playLayout;
    private ImageView playIcon;
    private TextView playTimeText;
    private ImageView photoView;
    
    private SeekBar seekBar;
    
    /**
     * Volume meter frames, decoded the first time their level band appears and then reused until
     * releaseBitmaps recycles them.
     */
    private Bitmap micBitmap0;
    private Bitmap micBitmap1;
    private Bitmap micBitmap2;
    private Bitmap micBitmap3;
    private Bitmap micBitmap4;
    private Bitmap micBitmap5;
    private Bitmap micBitmap6;
    private Bitmap micBitmap7;
    private Bitmap micBitmap8;
    private Bitmap micBitmap9;
    
    /**
     * Seconds captured so far, rounded from the recorder's progress; copied into recordDuration
     * when a capture completes or reaches its cap.
     */
    private int currentSeconds;
    
   /**
    * Photo path handed to the publish screen when fromCamera is set.
    */
   public static final String tmpPicPath = StoragePath.dynamicDir + "/dynamic_tmp_pic.jpg";
    
    /**
     * Set true by the completion callbacks and kept across recreation through onSaveInstanceState.
     */
    protected boolean resetRecord = false;
    
    protected boolean isRecording = false; 
    
    private String recordFilePath;
    
    private String photoUrl;
    
    private AudioRecorder recorder;
    
    /**
     * Length of the current recording in whole seconds. It feeds the time labels, the playback
     * countdown and the cap for a resumed capture (60 minus this value).
     */
    private int recordDuration = 0;
    
    /**
     * Peak meter level from 0 to 99 seen since the last ACTION_DOWN on the record button.
     */
    private int maxLevel = 0;
    
    private String emptyText = "";
    
    private boolean fromCamera;
    
    /**
     * True when the screen is opened with publishPhotoPath. Finishing then returns a result
     * instead of starting the publish screen, and back leaves without deleting files.
     */
    private boolean fromPublishPage = false;
    
    /**
     * True while the audio to play or keep is the release PCM from an earlier publish. A new
     * successful or full capture clears it, so playback and finishing switch to the temp PCM.
     */
    protected boolean playReleasePcm = false;
    
    /**
     * Also decides what the finish button does: when false, a tap shows the playback view; when
     * true, a tap commits the recording.
     */
    protected boolean showPlayView = false;//是否显示播放界面
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mRecordDuration", recordDuration);
        outState.putBoolean("isResetRecord", resetRecord);
        outState.putBoolean("isRecording", isRecording);
        outState.putBoolean("isCamera", fromCamera);
        outState.putBoolean("isFromPublishPage", fromPublishPage);
        outState.putBoolean("isPlayReleasePcm", playReleasePcm);
        outState.putString("photoUrl", photoUrl);
        outState.putBoolean("isShowPlayView", showPlayView);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_record_activity);
        // Restores the saved fields before initIntentData and restoreViewState run, so both see
        // them.
        if(savedInstanceState != null){
            recordDuration = savedInstanceState.getInt("mRecordDuration");
            resetRecord = savedInstanceState.getBoolean("isResetRecord");
            isRecording = savedInstanceState.getBoolean("isRecording");
            fromCamera = savedInstanceState.getBoolean("isCamera"); 
            fromPublishPage = savedInstanceState.getBoolean("isFromPublishPage");
            playReleasePcm = savedInstanceState.getBoolean("isPlayReleasePcm");
            photoUrl = savedInstanceState.getString("photoUrl");
            showPlayView = savedInstanceState.getBoolean("isShowPlayView");
        }
        initViews();
        initListeners();
        initIntentData();
        // Created after the listeners are attached; the touch listeners reach it only on user
        // input, which arrives after onCreate returns.
        recorder = new AudioRecorder();
        recorder.setListener(recorderListener);
        
        // Stops playback when a call rings or is answered; the LISTEN_NONE call in onDestroy
        // removes this registration.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        // Runs last because it reads fields set by both the saved state and the intent.
        restoreViewState();
    }

    /**
     * Binds every view and sets the idle texts; this must run before any listener or
     * restoreViewState touches these fields.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.action_bar_black_back_button);
        titleText = (TextView) findViewById(R.id.action_bar_black_title_text);
        titleText.setText("录音");
        
        controlBtnLayout = findViewById(R.id.audio_record_control_btn_layout);
        recordButton = (Button) findViewById(R.id.audio_record_control_btn);
        controlText = (TextView) findViewById(R.id.audio_record_control_textview);
        repeatButton = (Button) findViewById(R.id.audio_record_control_btn_repeat);
        finishButton = (Button) findViewById(R.id.audio_record_control_btn_finish);
        
        controlText.setText("按住录音");
        
        micLayout = findViewById(R.id.audio_record_mic_layout);
        micAnimView = (ImageView) findViewById(R.id.audio_record_mic_animation);
        timeText = (TextView) findViewById(R.id.audio_record_time_text);
        
        playLayout = findViewById(R.id.audio_record_play_layout);
        playIcon = (ImageView) findViewById(R.id.audio_record_play_icon);
        playTimeText = (TextView) findViewById(R.id.audio_record_play_time);
        // The tag is the playback toggle: true means playback is stopped and the next tap on the
        // play layout starts it. onClick, onPause and the call listener all read it as a Boolean.
        playIcon.setTag(true);
        
        photoView = (ImageView) findViewById(R.id.audio_record_photo_img);
        
        seekBar = (SeekBar) findViewById(R.id.audio_record_seekbar);
        
        // Progress is counted in whole seconds, matching the 60-second cap given to setMaxSeconds.
        seekBar.setMax(60);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        // Capture starts from the long click and stops on ACTION_UP or ACTION_CANCEL. onTouch
        // returns false so the button's own touch handling, which detects the long press, still
        // runs.
        recordButton.setOnLongClickListener(longClickListener);
        recordButton.setOnTouchListener(touchListener);
        
        repeatButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        
        playLayout.setOnClickListener(this);
        
    }

    /**
     * Chooses the entry mode. With publishPhotoPath the screen reopens an existing recording
     * (release PCM, play view, passed duration); otherwise it shows the photo from picPath at
     * once, and all playback flags keep their defaults.
     */
    private void initIntentData() {
        Intent intent = getIntent();
        if(intent.hasExtra("publishPhotoPath")){//发布界面 --> 录音界面 --> 发布界面
            fromPublishPage = true;
            playReleasePcm = true;
            showPlayView = true;
            fromCamera = false;
            photoUrl = intent.getStringExtra("publishPhotoPath");
            recordDuration = intent.getIntExtra("publishTimeDuration",0);//界面显示的录音时长
        }else{ //自定义相机拍照界面 --> 录音界面 --> 发布界面
            photoUrl = getIntent().getStringExtra("picPath");
            //显示图片
            Bitmap decodeFileScaled = ToolUtils.decodeFileScaled(photoUrl, ToolUtils.getScreenWidth(this),ToolUtils.getScreenHeight(this));
            // A rotation of 0 keeps the scaled bitmap as it is; any other angle replaces it with a
            // rotated copy.
            int exifRotation = ToolUtils.getExifRotation(photoUrl);
            Bitmap rotateBitmap = decodeFileScaled;
            if(exifRotation != 0){
                rotateBitmap = ToolUtils.rotateBitmap(exifRotation, decodeFileScaled);
            }
            photoView.setScaleType(ScaleType.FIT_CENTER);
            photoView.setImageBitmap(rotateBitmap);
        }
    }
    
    /** 恢复试图状态 **/
    private void restoreViewState(){
        // A publish-page entry with a positive duration opens straight in playback, with Redo and
        // Finish showing. Every other case shows only the hold-to-record control.
        if(fromPublishPage){//发布界面 --> 录音界面 --> 发布界面
            // The photo is redrawn only if its file still exists.
            if(FileUtil.exists(photoUrl)){
                Bitmap decodeFileScaled = ToolUtils.decodeFileScaled(photoUrl, ToolUtils.getScreenWidth(this),ToolUtils.getScreenHeight(this));
                int exifRotation = ToolUtils.getExifRotation(photoUrl);
                Bitmap rotateBitmap = decodeFileScaled;
                if(exifRotation != 0){
                    rotateBitmap = ToolUtils.rotateBitmap(exifRotation, decodeFileScaled);
                }
                photoView.setScaleType(ScaleType.FIT_CENTER);
                photoView.setImageBitmap(rotateBitmap);
            }
            if(recordDuration > 0){//已录制
                controlBtnLayout.setVisibility(View.GONE);
                repeatButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                playIcon.setImageResource(R.drawable.sound_record_image_play);
                // Shows seconds followed by two apostrophes, so 12 becomes 12''.
                playTimeText.setText(String.format("%d''", recordDuration));
                micLayout.setVisibility(View.GONE);
                playLayout.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.GONE);
                seekBar.setProgress(recordDuration);
            }else{
                controlBtnLayout.setVisibility(View.VISIBLE);
                repeatButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                micLayout.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                playLayout.setVisibility(View.GONE);
            }
            
        }else{
            // Camera entry always starts at the idle record state.
            controlBtnLayout.setVisibility(View.VISIBLE);
            repeatButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.GONE);
            micLayout.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            playLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the view side of each message code. Recorder callbacks and the encode thread only
     * post codes, so their view changes all happen here.
     */
    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUDIO_RECODE_VOLUME_CHANGED:
            {
                // Volume arrives already scaled to 0–99 by onVolumeChanged. Each band of ten picks
                // one of ten frames: 49 / 10 = 4 selects the fifth frame. Any other band leaves
                // the frame unchanged.
                int volume = (Integer)msg.obj;
                if(volume > maxLevel){
                    maxLevel = volume;
                }
                switch (volume / 10) {
                    case 0:
                        // Decodes each frame once and reuses it afterwards.
                        if (micBitmap0 == null) {
                            micBitmap0 = BitmapSaver.decodeResource(getApplicationContext(), R.drawable.sound_record_image_mic_1);
                        }
                        micAnimView.setImageBitmap(micBitmap0);
                        break;
                    case 1:
                        if (micBitmap1 == null) {
                            micBitmap1 = BitmapSaver.decodeResource(getApplicationContext(), R.drawable.sound_record_image_mic_2);
                        }
                        micAnimView.setImageBitmap(micBitmap1);
                        break;
                        
                    case 2:
                        if (micBitmap2 == null) {
                            micBitmap2 = BitmapSaver.decodeResource(getApplicationContext(), R.drawable.sound_record_image_mic_3);
                        }
                        micAnimView.setImageBitmap(micBitmap2);
                        break;
                        
                    case 3:
                        if (micBitmap3 == null) {
                            micBitmap3 = BitmapSaver.decodeResource(getApplicationContext(), R.drawable.sound_record_image_mic_4);
                        }
                        micAnimView.setImageBitmap(micBitmap3);
                        break;
                        
                    case 4:
                        if (micBitmap4 == null) {
                            micBitmap4 = BitmapSaver.decodeResource(getApplicationContext(), R.drawable.sound_record_image_mic_5);
                        }
                        micAnimView.setImageBitmap(micBitmap4);
                        break;
                        
                    case 5:
                        if (micBitmap5 == null) {
                            micBitmap5 = BitmapSaver.decodeResource(getApplicationContext(), R.drawable.sound_record_image_mic_6);
                        }
                        micAnimView.setImageBitmap(micBitmap5);
                        break;
                        
                    case 6:
                        if (micBitmap6 == null) {
                            micBitmap6 = BitmapSaver.decodeResource(getApplicationContext(), R.drawable.sound_record_image_mic_7);
                        }
                        micAnimView.setImageBitmap(micBitmap6);
                        break;
                        
                    case 7:
                        if (micBitmap7 == null) {
                            micBitmap7 = BitmapSaver.decodeResource(getApplicationContext(), R.drawable.sound_record_image_mic_8);
                        }
                        micAnimView.setImageBitmap(micBitmap7);
                        break;
                        
                    case 8:
                        if (micBitmap8 == null) {
                            micBitmap8 = BitmapSaver.decodeResource(getApplicationContext(), R.drawable.sound_record_image_mic_9);
                        }
                        micAnimView.setImageBitmap(micBitmap8);
                        break;
                        
                    case 9:
                        if (micBitmap9 == null) {
                            micBitmap9 = BitmapSaver.decodeResource(getApplicationContext(), R.drawable.sound_record_image_mic_10);
                        }
                        micAnimView.setImageBitmap(micBitmap9);
                        break;
                        
                    default:
                        break;
                }
                break;
            }
            case MSG_AUDIO_RECODE_FAILED_TOO_SHORT://录音时间太短
            {
                // Returns the counter and the progress bar to zero and hides the meter and the
                // bar.
                showToast("录音时间太短");
                timeText.setText(String.format("%d''", 0));
                micLayout.setVisibility(View.GONE);
                seekBar.setProgress(0);
                seekBar.setVisibility(View.GONE);
                break;
            }
            // There is no break here: a full recording also runs every step of
            // MSG_AUDIO_RECODE_SUCCESS below, and it hides the record control first because no
            // time is left.
            case MSG_AUDIO_RECODE_FULL:
                showToast("已经达到最大录音时间，录音已停止");
                controlBtnLayout.setVisibility(View.GONE);//录音到最大时长时，按钮隐藏
            case MSG_AUDIO_RECODE_SUCCESS:
                // A new capture replaces any earlier release PCM, so later playback and finishing
                // use the temp PCM.
                playReleasePcm = false;
                micAnimView.setImageResource(R.drawable.sound_record_image_mic_ok);
                repeatButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                break;
            // Playback ended or was reset: restores the play icon and the full duration, and sets
            // the tag so the next tap starts playback again.
            case MSG_AUDIO_RECODE_RESET:
                playIcon.setImageResource(R.drawable.sound_record_image_play);
                playTimeText.setText(String.format("%d''", recordDuration));
                playIcon.setTag(true);
                break;
            case MSG_AUDIO_RECODE_PLAY_PROCESS:
            {
                // Counts down: for a 20-second recording with 7 seconds played, the label shows
                // 13''.
                int recodePlayRecondsPassed = (Integer)msg.obj;
                playTimeText.setText(String.format("%d''", recordDuration - recodePlayRecondsPassed));
                break;
            }
            case MSG_AUDIO_RETRY_RECORD://重试录制
                // Stops any playback first, then starts a new capture into the temp PCM path with
                // the seconds counter at zero.
                recorder.stopPlayback(true);//停止播放
                recordFilePath = FileUtil.getTempPcmPath();
                currentSeconds = 0;
                micLayout.setVisibility(View.VISIBLE);
                recorder.startRecording(recordFilePath);
                seekBar.setVisibility(View.VISIBLE);
                break;
            case MSG_AUDIO_RETRY_STOP_CAPTURE: //重试录制 -- 停止录制
                recorder.stopCapture();
                break;
            // Posted by both completion callbacks. With keep-files on, a later release while
            // capturing without the long-press flag stops capture and offers to continue, instead
            // of posting MSG_AUDIO_RECODE_FAILED_TOO_SHORT.
            case MSG_AUDIO_RESET_RECODE_VIEW_STATUS_RESUME_MODE:
                recorder.setKeepFiles(true);//保存音频文件
                onRecordStarted();
                break;
            case MSG_AUDIO_ENCODED:
                onRecordEncoded();
                break;
            // Re-enables the finish button that was disabled before the encode thread started, so
            // the user can try again.
            case MSG_AUDIO_ENCODE_FAILED:
                finishButton.setEnabled(true);
                showToast("保存录音失败,请重试");
                break;
            case MSG_AUDIO_RECODE_PROCESS://录音进度
                // Progress is in whole seconds from onRecordProgress and feeds both the label and
                // the 60-step bar.
                int progress = (Integer)msg.obj;
                timeText.setText(String.format("%d''", progress));
                seekBar.setProgress(progress);
                break;
            // Reached from onRecordPaused and onPlayReset. Both return the screen to the idle
            // record state, turn keep-files off and have the worker delete the temp PCM.
            case MSG_AUDIO_INITIALIZED_FAILED://录音状态初始化失败
            case MSG_AUDIO_PLAY_STREAM_FAILED:
                showToast("录音失败，请检查录音权限或退出当前界面后重试");
                controlText.setText("按住录音");
                timeText.setText(String.format("%d''", 0));
                controlBtnLayout.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
                repeatButton.setVisibility(View.GONE);
                micLayout.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                seekBar.setProgress(0);
                if(recorder != null){
                    recorder.setKeepFiles(false);
                }
                postEmptyToWorker(MSG_AUDIO_DELETE_TEMP_FILE);
                break;
            default:
                break;
        }
    }
    
    /**
     * Receives codes posted with postEmptyToWorker, so deleting the temp PCM stays out of
     * onMessage.
     */
    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUDIO_DELETE_TEMP_FILE://删除临时文件
                FileUtil.deleteRecursively(FileUtil.getTempPcmPath());
                break;
            default:
                break;
        }
    }

    /**
     * Handles the back, redo, finish and play taps; the record button is driven by the long-click
     * and touch listeners instead.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) 
        {
            case R.id.action_bar_black_back_button:
                handleBack();
                break;
            case R.id.audio_record_control_btn_repeat:
                //重新录制
                ConfirmDialog dialog = new ConfirmDialog(this);
                // Redo asks first. Confirming stops playback, clears the length and restores the
                // full cap, deletes the temp PCM and returns every view to the idle hold-to-record
                // state.
                dialog.setContentTextRes(R.string.confirm_cancel);
                dialog.setSureListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        recorder.resetPlayback();
                        recorder.setKeepFiles(false);//初始化为不保存音频文件
                        // The full 60 seconds are available again because recordDuration goes back
                        // to 0 on the next step.
                        recorder.setMaxSeconds(60);
                        recordDuration = 0;
                        postEmptyToWorker(MSG_AUDIO_DELETE_TEMP_FILE);
                        
                        controlText.setText("按住录音");
                        timeText.setText(String.format("%d''", 0));
                        controlBtnLayout.setVisibility(View.VISIBLE);
                        finishButton.setVisibility(View.GONE);
                        repeatButton.setVisibility(View.GONE);
                        micLayout.setVisibility(View.GONE);
                        playLayout.setVisibility(View.GONE);
                        seekBar.setVisibility(View.GONE);
                        seekBar.setProgress(0);
                        showPlayView = false;
                    }
                });
                dialog.show();
              
                break;
            // The finish button acts twice: the first tap (showPlayView false) swaps to the
            // playback view, and the next tap commits.
            case R.id.audio_record_control_btn_finish:
                //完成录制
                if(showPlayView){
                    // If playReleasePcm is still set, nothing was captured since entering from the
                    // publish page, so there is nothing new to encode and the screen just closes.
                    if(playReleasePcm){
                        finish();
                    }else if(FileUtil.exists(FileUtil.getTempPcmPath())){
                        // Copying and MP3 encoding run on a separate thread. The result, the next
                        // activity and finish() follow when it is done (MSG_AUDIO_ENCODED), so the
                        // next screen finds the release files whole.
                        finishButton.setEnabled(false);
                        // Disabling the button first keeps a second tap from starting another
                        // encode; MSG_AUDIO_ENCODE_FAILED turns it back on.
                        new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                try {
                                    // Removes the previous release PCM so the copy starts from an
                                    // empty target; the release MP3 is cleared the same way below.
                                    if(FileUtil.exists(FileUtil.getReleasePcmPath())){
                                        FileUtil.deleteRecursively(FileUtil.getReleasePcmPath());
                                    }
                                    FileUtil.copyFile(FileUtil.getTempPcmPath(), FileUtil.getReleasePcmPath());
                                    
                                    if(FileUtil.exists(FileUtil.getReleaseMp3Path())){
                                        FileUtil.deleteRecursively(FileUtil.getReleaseMp3Path());
                                    }
                                    File mp3File = new File(FileUtil.getReleaseMp3Path());
                                    //转码成mp3文件
                                    byte[] pcm = PcmUtils.readFileToBytes(FileUtil.getTempPcmPath());
                                    // The PCM bytes become 16-bit samples, and the encoder gets
                                    // the whole recording in one call.
                                    short[] src = PcmUtils.bytesToShorts(pcm);
                                    // The output buffer is 7200 bytes plus 2.5 bytes per sample:
                                    // 80,000 samples give 7200 + 200,000 = 207,200 bytes.
                                    byte[] dst = new byte[(int)(7200 + src.length * 2 * 1.25)];
                                    MP3Encoder mp3Enc = new MP3Encoder();
                                    mp3Enc.init(8000, 1, 8000, 16);  
                                    FileOutputStream fileOutputStream=new FileOutputStream(mp3File);  
                                    // encode returns the number of bytes it wrote into dst. That
                                    // count is written out before flush reuses dst from index 0
                                    // for its remaining bytes.
                                    int dstCount = mp3Enc.encode(src, src, src.length, dst);
                                    fileOutputStream.write(dst,0,dstCount);
                                    fileOutputStream.write(dst,0,mp3Enc.flush(dst));
                                    fileOutputStream.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    postEmptyMessage(MSG_AUDIO_ENCODE_FAILED);
                                    return;
                                }catch (IOException e) {
                                    e.printStackTrace();
                                    postEmptyMessage(MSG_AUDIO_ENCODE_FAILED);
                                    return;
                                } 
                                postEmptyMessage(MSG_AUDIO_ENCODED);
                            }
                        }).start();
                    }else{
                        // Reached when the temp PCM is gone, for example after the failure path in
                        // onMessage deleted it.
                        showToast("录音文件不存在,请重新录音");
                    }
                }else{
                    // First tap: hides the recording controls and shows the play layout with the
                    // full duration; setting showPlayView sends the next tap to the commit branch.
                    controlBtnLayout.setVisibility(View.GONE);
                    micLayout.setVisibility(View.GONE);
                    seekBar.setVisibility(View.GONE);
                    
                    playIcon.setImageResource(R.drawable.sound_record_image_play);
                    playTimeText.setText(String.format("%d''", recordDuration));
                    playLayout.setVisibility(View.VISIBLE);
                    showPlayView = true;
                }
                break;
            case R.id.audio_record_play_layout:
                //播放
                File releasePcmFile;
                String filePath;
                // Plays the release PCM while playReleasePcm is set, otherwise the temp PCM from
                // the latest capture; a missing file only shows a toast.
                if(playReleasePcm){
                    filePath = FileUtil.getReleasePcmPath();
                }else{
                    filePath = FileUtil.getTempPcmPath();
                }
                releasePcmFile = new File(filePath);
                if(!releasePcmFile.exists()){
                    showToast("录音文件不存在,请重新录音");
                    break;
                }
                if(filePath != null && recorder != null){
                    // A true tag starts playback over the whole file, from byte 0 to its length,
                    // and flips the icon to pause; a false tag stops playback and restores the
                    // play icon.
                    if((Boolean)playIcon.getTag()){
                        recorder.setFilePath(filePath);
                        recorder.startPlayback(0, releasePcmFile.length());
                        playIcon.setImageResource(R.drawable.sound_record_image_pause);
                        playIcon.setTag(false);
                    }else{
                        recorder.stopPlayback(false);
                        playIcon.setImageResource(R.drawable.sound_record_image_play);
                        playIcon.setTag(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Hands the encoded recording on, once MSG_AUDIO_ENCODED says the release files are written. */
    private void onRecordEncoded() {
        if(recorder != null){
            recorder.resetPlayback();
        }
        // From the publish page, the duration goes back as the activity result. Otherwise the
        // publish screen starts with the photo path and duration, and a broadcast tells the camera
        // screen to close.
        if(fromPublishPage){
            Intent intent = new Intent();
            intent.putExtra("recordDuration", recordDuration);
            setResult(RESULT_OK, intent);
        }else{
            Intent intent = new Intent(this, PublishAudioRecordActivity.class);
            // fromCamera picks the fixed temporary photo path; otherwise the photo path this
            // screen received is passed on.
            if(fromCamera){
                intent.putExtra("picPath", tmpPicPath);
            }else{
                intent.putExtra("picPath", photoUrl);
            }
            intent.putExtra("recordDuration", recordDuration);
            //发广播，通知关闭自定义相机页面
            sendBroadcast(new Intent("com.kk.zhubojie.close.custom.camera.page"));
            this.startActivity(intent);
        }
        finish();
    }

    /**
     * Unregisters the call listener, releases the recorder and recycles the meter frames.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if(recorder != null){
            recorder.releaseAll();
        }
        releaseBitmaps();
    }
    
    @Override
    protected void onPause() {//页面不可见时终止播放
        super.onPause();
        if(recorder != null){
            // A missing playIcon counts as playing, so the reset still happens; otherwise a false
            // tag means playback is running.
            boolean isPlaying = playIcon != null ? (!(Boolean)playIcon.getTag()) : true;
            if(isPlaying){
                recorder.resetPlayback();
            }
        }
    }

    /**
     * Ignored while the record button is held past the long press. From the publish page it leaves
     * without touching files. In the playback view it asks to discard and, on confirm, resets to a
     * fresh recording while staying open. Otherwise it deletes the four PCM and MP3 files and
     * closes.
     */
    private void handleBack() {
        if(!longPressed){
            if(fromPublishPage){//发布界面进入录音界面
                releaseBitmaps();
                finish();
            }else{
                if(showPlayView){
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.setContentTextRes(R.string.confirm_cancel);
                    dialog.setSureListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            recorder.resetPlayback();
                            recorder.setKeepFiles(false);//初始化为不保存音频文件
                            recorder.setMaxSeconds(60);
                            recordDuration = 0;
                            postEmptyToWorker(MSG_AUDIO_DELETE_TEMP_FILE);
                            
                            controlText.setText("按住录音");
                            timeText.setText(String.format("%d''", 0));
                            controlBtnLayout.setVisibility(View.VISIBLE);
                            finishButton.setVisibility(View.GONE);
                            repeatButton.setVisibility(View.GONE);
                            micLayout.setVisibility(View.GONE);
                            playLayout.setVisibility(View.GONE);
                            seekBar.setVisibility(View.GONE);
                            seekBar.setProgress(0);
                            showPlayView = false;
                        }
                    });
                    dialog.show();
                }else{
                    // Deletion runs on its own thread while finish proceeds at once.
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            FileUtil.deleteRecursively(FileUtil.getTempPcmPath());
                            FileUtil.deleteRecursively(FileUtil.getReleasePcmPath());
                            FileUtil.deleteRecursively(FileUtil.getTempMp3Path());
                            FileUtil.deleteRecursively(FileUtil.getReleaseMp3Path());
                        }
                    }).start();
                    releaseBitmaps();
                    finish();
                }
            }
        }
    }
    
    /**
     * Back is always consumed here and routed through handleBack, so the default back handling
     * never runs; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            handleBack();
            result = true;
        }else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    /**
     * Set by onLongClick and cleared on ACTION_DOWN and on release. It tells the touch listener
     * whether a release ends a long-press capture, and it makes handleBack do nothing meanwhile.
     */
    private boolean longPressed = false;
    
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        
        @Override
        public boolean onLongClick(View v) {
            // Storage checks come first. Capture is then queued with a cap equal to the seconds
            // left: after a 25-second take, 60 - 25 = 35.
            longPressed = true;
            if (!StoragePath.isSdCardMounted()) {
                showToast("SD卡不存在,请检查");
            } else if (StoragePath.isLowStorage()) {
                showToast("SD没有足够的空间"); 
            }else{
                recorder.setMaxSeconds(60 - recordDuration);
                // Dropping any pending copy first keeps at most one start request queued.
                handler.removeMessages(MSG_AUDIO_RETRY_RECORD);
                handler.sendEmptyMessageDelayed(MSG_AUDIO_RETRY_RECORD,1);
            }
            return false;
        }
    };
    
    private OnTouchListener touchListener = new OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case android.view.MotionEvent.ACTION_DOWN:
                // A new hold clears the peak level, stops playback and resets the long-press flag.
                maxLevel = 0;
                recorder.resetPlayback();
                longPressed = false;
                controlText.setText("松开结束");
                break;
            case android.view.MotionEvent.ACTION_UP:
            case android.view.MotionEvent.ACTION_CANCEL:
                // On release or cancel there are three cases. A long-press capture stops and
                // offers to continue. A capture without the flag counts as too short unless
                // keep-files is on. No capture at all (released before the long press, or a
                // storage check failed) discards the recording and its temp PCM.
                if(recorder.isCapturing()){
                    if(longPressed){
                        longPressed = false;
                        handler.removeMessages(MSG_AUDIO_RETRY_STOP_CAPTURE);
                        handler.sendEmptyMessageDelayed(MSG_AUDIO_RETRY_STOP_CAPTURE,1);
                        controlText.setText("继续录音");
                    }else{
                        longPressed = false;
                        boolean needRetry = recorder != null ? !recorder.isKeepFiles() : true;
                        if(needRetry){//录制失败需重试
                            handler.removeMessages(MSG_AUDIO_RECODE_FAILED_TOO_SHORT);
                            handler.sendEmptyMessage(MSG_AUDIO_RECODE_FAILED_TOO_SHORT);
                            controlText.setText("按住录音");
                            //停止录制
                            handler.removeMessages(MSG_AUDIO_RETRY_STOP_CAPTURE);
                            handler.sendEmptyMessageDelayed(MSG_AUDIO_RETRY_STOP_CAPTURE,1);
                        }else{
                            handler.removeMessages(MSG_AUDIO_RETRY_STOP_CAPTURE);
                            handler.sendEmptyMessageDelayed(MSG_AUDIO_RETRY_STOP_CAPTURE,1);
                            controlText.setText("继续录音");
                        }
                    }
                }else{//未在录音
                    // The cap returns to the full 60 seconds with the duration at 0, and the
                    // worker deletes the temp PCM.
                    recorder.setResumeMode(true);
                    longPressed = false;
                    controlText.setText("按住录音");
                    recorder.setKeepFiles(false);//初始化为不保存音频文件
                    recorder.setMaxSeconds(60);
                    recordDuration = 0;
                    postEmptyToWorker(MSG_AUDIO_DELETE_TEMP_FILE);
                }
                break;
            case android.view.MotionEvent.ACTION_MOVE:
                break;
            }
            return false;
        }
    };
    
    /**
     * Callbacks only update counters and post codes. Removing a pending code before sending keeps
     * one copy of each in the queue, so fast progress updates do not pile up.
     */
    private AudioRecorder.RecorderListener recorderListener = new AudioRecorder.RecorderListener() {
        
        @Override
        public void onWriteCompleted() {
            // Normal end of capture: the last rounded second becomes the duration, then the
            // success and keep-files messages follow.
            recordDuration = currentSeconds;
            if (!resetRecord)
                resetRecord = true;
            handler.removeMessages(MSG_AUDIO_RECODE_SUCCESS);
            handler.sendEmptyMessage(MSG_AUDIO_RECODE_SUCCESS);
            handler.removeMessages(MSG_AUDIO_RESET_RECODE_VIEW_STATUS_RESUME_MODE);
            handler.sendEmptyMessage(MSG_AUDIO_RESET_RECODE_VIEW_STATUS_RESUME_MODE);
        }
        
        @Override
        public void onVolumeChanged(int volume) {
            Message msg = new Message();
            msg.what = MSG_AUDIO_RECODE_VOLUME_CHANGED;
            // Scales a 16-bit amplitude to 0–99: 16384 gives 16384 * 99 / 32767 = 49, and abs
            // folds -16384 to 49 as well. The product stays within int range.
            msg.obj = Math.abs(volume * 99 / 32767);
            handler.sendMessage(msg);
        }
        
        @Override
        public void onRecordStart() {
            Logger.log("333", "录音对象初始化失败");
        }
        
        @Override
        public void onRecordReset() {
            handler.removeMessages(MSG_AUDIO_RECODE_RESET);
            handler.sendEmptyMessage(MSG_AUDIO_RECODE_RESET);
        }
        
        @Override
        public void onRecordProgress(float progress) {
            // Rounds to the nearest second: 2.4 gives 2 and 2.5 gives 3.
            int second = (int) Math.floor(progress + 0.5);
            currentSeconds = second;
            recordDuration = currentSeconds;
            Message msg = new Message();
            msg.what = MSG_AUDIO_RECODE_PROCESS;
            msg.obj = second;
            handler.removeMessages(MSG_AUDIO_RECODE_PROCESS);
            handler.sendMessage(msg);
        }
        
        @Override
        public void onRecordPaused() {
            handler.removeMessages(MSG_AUDIO_INITIALIZED_FAILED);
            handler.sendEmptyMessage(MSG_AUDIO_INITIALIZED_FAILED);
        }
        
        @Override
        public void onRecordFinished() {
            // Capture stopped at the cap: same bookkeeping as onWriteCompleted, but
            // MSG_AUDIO_RECODE_FULL also hides the record control.
            recordDuration = currentSeconds;
            if (!resetRecord)
                resetRecord = true;
            handler.removeMessages(MSG_AUDIO_RECODE_FULL);
            handler.sendEmptyMessage(MSG_AUDIO_RECODE_FULL);
            handler.removeMessages(MSG_AUDIO_RESET_RECODE_VIEW_STATUS_RESUME_MODE);
            handler.sendEmptyMessage(MSG_AUDIO_RESET_RECODE_VIEW_STATUS_RESUME_MODE);
        }
        
        @Override
        public void onRecordDiscarded() {
            // A discarded capture takes the same too-short path as a release without kept files.
            handler.removeMessages(MSG_AUDIO_RECODE_FAILED_TOO_SHORT);
            handler.sendEmptyMessage(MSG_AUDIO_RECODE_FAILED_TOO_SHORT);
        }
        
        @Override
        public void onRecordEmpty() {
            handler.removeMessages(MSG_AUDIO_DATA_EMPTY);
            handler.sendEmptyMessage(MSG_AUDIO_DATA_EMPTY);
        }
        
        @Override
        public void onPlayReset() {
            handler.removeMessages(MSG_AUDIO_PLAY_STREAM_FAILED);
            handler.sendEmptyMessage(MSG_AUDIO_PLAY_STREAM_FAILED);
        }
        
        @Override
        public void onPlayProgress(float progress) {
            // Seconds played, rounded the same way as recording progress; onMessage subtracts this
            // from recordDuration for the countdown.
            int second = (int) Math.floor(progress + 0.5);
            Message msg = new Message();
            msg.what = MSG_AUDIO_RECODE_PLAY_PROCESS;
            msg.obj = second;
            handler.removeMessages(MSG_AUDIO_RECODE_PLAY_PROCESS);
            handler.sendMessage(msg);
        }
        
        @Override
        public void onPlayCompleted() {
            handler.removeMessages(MSG_AUDIO_PLAY_COMPLETED);
            handler.sendEmptyMessage(MSG_AUDIO_PLAY_COMPLETED);
        }
        
        @Override
        public void onFileProgress(long progress) {
            
        }
    };

    /**
     * Called after keep-files is switched on following a capture; it does nothing in this class.
     */
    protected void onRecordStarted() {
        
    }

    /**
     * Recycles each decoded meter frame. The isRecycled check makes repeat calls, from handleBack
     * and then from onDestroy, harmless.
     */
    protected void releaseBitmaps(){
        if(micBitmap0 != null && !micBitmap0.isRecycled()){
            micBitmap0.recycle();
        }
        if(micBitmap1 != null && !micBitmap1.isRecycled()){
            micBitmap1.recycle();
        }
        if(micBitmap2 != null && !micBitmap2.isRecycled()){
            micBitmap2.recycle();
        }
        if(micBitmap3 != null && !micBitmap3.isRecycled()){
            micBitmap3.recycle();
        }
        if(micBitmap4 != null && !micBitmap4.isRecycled()){
            micBitmap4.recycle();
        }
        if(micBitmap5 != null && !micBitmap5.isRecycled()){
            micBitmap5.recycle();
        }
        if(micBitmap6 != null && !micBitmap6.isRecycled()){
            micBitmap6.recycle();
        }
        if(micBitmap7 != null && !micBitmap7.isRecycled()){
            micBitmap7.recycle();
        }
        if(micBitmap8 != null && !micBitmap8.isRecycled()){
            micBitmap8.recycle();
        }
        if(micBitmap9 != null && !micBitmap9.isRecycled()){
            micBitmap9.recycle();
        }
    }
    
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both reset playback and the play toggle. The micLayout check
            // skips the view updates when the views are not yet bound.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if(recorder != null){
                        recorder.resetPlayback();
                    }
                    if(micLayout != null){
                        playIcon.setImageResource(R.drawable.sound_record_image_play);
                        playTimeText.setText(String.format("%d''", recordDuration));
                        playIcon.setTag(true);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if(recorder != null){
                        recorder.resetPlayback();
                    }
                    if(micLayout != null){
                        playIcon.setImageResource(R.drawable.play);
                        playTimeText.setText(String.format("%d''", recordDuration));
                        playIcon.setTag(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
}
