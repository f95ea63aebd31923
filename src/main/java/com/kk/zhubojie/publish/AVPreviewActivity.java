/*
 * Preview screen for a recorded clip. onCreate shows a loading view and posts 513 to the worker
 * thread, which waits two seconds and posts 258 back to the UI thread. Handling 258 runs
 * prepareVideo, which rewrites the clip to an mp4, saves a cover frame and sizes the TextureView.
 * Once the surface exists, preparePlayer loads the file into the activity's own MediaPlayer.
 * Tapping the overlay starts playback plus a timer whose 257 messages refresh the progress bar
 * until pause or completion cancels it. The other buttons lead to PublishAVActivity or
 * AVRecorderActivity, carrying the file, cover, duration and bitrate.
 */
package com.kk.zhubojie.publish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.VideoUtil;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.util.BitmapSaver;
import com.zaltatro.framework.component.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AVPreviewActivity extends BaseUmengFragmentActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,TextureView.SurfaceTextureListener,View.OnClickListener{
	
    private TextView playCancelView, previewOkView;

    private ImageView backButton;
    
    private SeekBar progressBar;
    /**
     * Non-null only while overlay-started playback runs. Pause and completion cancel the timer and
     * null this field.
     */
    private Timer progressTimer;
    private TimerTask progressTimerTask;

    private TextureView previewTexture;
    private RelativeLayout videoParentLayout;

    /**
     * Created in initViews, reset for each reload and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;

    private RelativeLayout playerLayout;
    private ImageView playButton;
    private TextView playerDurationText;
    private TextView durationText;

    private String dynamicContent;
    private String filePath;
    /**
     * Starts from the intent's "duaration" extra and is replaced by the player's duration in ms
     * once preparePlayer succeeds.
     */
    private long duration;
    private boolean fromRecord;

    private String picPath;
    /**
     * Placeholders until prepareVideo reads the display metrics and the cover frame size.
     */
    private int videoWidth = 480;
    private int screenWidth = 480;
    private int videoHeight = 480;
    private int screenHeight = 800;
  	
    private LinearLayout loadingLayout;
    
    /**
     * The value "avpublish" routes back and OK to publishing and keeps the file when the user
     * cancels.
     */
    private String pageFrom = "";	//用以记录是从哪个页面过来的
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	    
		Logger.debug("avpreview", "onNewIntent");
        setContentView(R.layout.dynamic_avpreview_activity);
       
    	initViews();

        //第一次加载数据
		readIntentExtras();        

        // Loading stays visible until message 258 calls showContent.
        showLoading();
       
        
        // 513 is handled in onWorkerMessage off the UI thread.
        postEmptyToWorker(513);      
    }

    private void initViews(){
        playCancelView = (TextView) findViewById(R.id.play_cancel);
        playCancelView.setOnClickListener(this);
        previewOkView = (TextView) findViewById(R.id.preview_ok);
        previewOkView.setOnClickListener(this);
        
        backButton = (ImageView) findViewById(R.id.client_layer_back_button);
        backButton.setVisibility(View.GONE);
        
        progressBar = (SeekBar) findViewById(R.id.recorder_progress);
        durationText = (TextView) findViewById(R.id.recorder_duration_text);

        playerDurationText = (TextView) findViewById(R.id.preview_player_duration);
        playerLayout = (RelativeLayout) findViewById(R.id.preview_player_rl);
        playerLayout.setOnClickListener(this);
        playButton = (ImageView) findViewById(R.id.preview_player_play);

        previewTexture = (TextureView) findViewById(R.id.preview_video);
        
        loadingLayout = (LinearLayout)findViewById(R.id.preview_loading_layout);
        videoParentLayout = (RelativeLayout)findViewById(R.id.preview_video_parent);
        
        // No source yet; prepareVideo attaches the listeners and preparePlayer loads the file.
        mediaPlayer = new MediaPlayer();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        Logger.debug("avpreview", "onNewIntent");
        
        pageFrom = "";
                
        dynamicContent = "";
        
        dynamicContent = getIntent().getStringExtra("dynamiccontent");
        
        pageFrom = getIntent().getStringExtra("pagefrom");
        
        // Returning from the publish screen keeps the current file. Playback is stopped and
        // re-prepared, and one 257 refreshes the progress display. Any other source reloads from
        // scratch.
        if(getIntent().hasExtra("pagefrom") && TextUtils.equals(pageFrom, "avpublish")){
        	stopPlayback();
        	postEmptyMessage(257);
        }else{
	        showLoading();
	        // Playback stops before the reload path replaces filePath.
	        mediaPlayer.reset();
	        
	        readIntentExtras();        
	        postEmptyToWorker(513); 
        }

    }
    
   
    private void readIntentExtras() {
    	// A missing duration reads as 0 and a missing fromrecord flag reads as false.
    	dynamicContent = getIntent().getStringExtra("dynamiccontent");
        filePath = getIntent().getStringExtra("path");
        duration = getIntent().getLongExtra("duaration", 0);
        fromRecord = getIntent().getBooleanExtra("fromrecord", false);

    }

    /**
     * 必须在主线程中执行
     */
    private void prepareVideo() {
        // Without the source file there is nothing to preview, so the activity ends.
        if (!new File(filePath).exists()) {
            showToast("生成的视频不存在！");
            finish();
            return;
        }
        
		// 将底层生成的音视频合并成mp4格式的文件
		ArrayList<String> audioAvfiles = new ArrayList<String>();
		audioAvfiles.add(filePath);
		// The output goes to videoDir with "my" prefixed to the source name, for example a.mp4
		// becomes mya.mp4. Any old copy is deleted so the merge writes a fresh file.
		String mp4OutputFixedFfile = StoragePath.videoDir+"my"+new File(filePath).getName();
		if (FileUtils.pathExists(mp4OutputFixedFfile)) {
			FileUtils.deleteRecursively(mp4OutputFixedFfile);
		}
		try {
			// The list holds only the one recorded file. On failure a toast reports lack of space
			// and the activity ends.
			VideoUtil.mergeVideos(mp4OutputFixedFfile, audioAvfiles);
		} catch (Exception e) {
			ToolUtils.showToast((Context) this, (CharSequence) "由于空间不足,mp4文件转换失败！");
			finish();
			return;
		}
		// From here on, filePath names the merged file, and that file is what the player, publish
		// and record intents use.
		filePath = mp4OutputFixedFfile;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        picPath = StoragePath.imageCacheDir + "av_preview.jpg";
        // The frame serves both as the saved cover image and as the source of the video
        // dimensions.
        Bitmap bitmap = VideoUtil.getFrameBitmap(filePath);
        if (bitmap == null) {
            showToast("生成预览图片失败！");
            finish();
            return;
        }
 
        BitmapSaver.saveBitmap(bitmap, picPath, Bitmap.CompressFormat.JPEG);

        videoWidth = bitmap.getWidth();
        videoHeight = bitmap.getHeight();
        // Float division keeps the aspect ratio. A 1080 px screen and a 480x640 frame give 1080 *
        // 1.333 = 1440 px, whereas integer division would give 1080.
        int previewHeight = (int)(screenWidth * (videoHeight / (videoWidth * 1.0f)));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewTexture.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = previewHeight;
        previewTexture.setLayoutParams(layoutParams);

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        previewTexture.setSurfaceTextureListener(this);
        previewTexture.setOnClickListener(this);

        // The listener is attached after the texture may already exist, in which case no
        // availability callback would come for it, so the player is prepared directly.
        if (previewTexture.isAvailable()) {
            onSurfaceTextureAvailable(previewTexture.getSurfaceTexture(), previewTexture.getWidth(),
                    previewTexture.getHeight());
        }
    }

    @Override
    protected void onPause() {
    	// pausePlayback cancels the timer first, so no further 257 refreshes are posted after
    	// pausing.
        pausePlayback();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        
        super.onDestroy();
    }

    /**
     * Resets the player, then loads filePath onto the given surface, prepares synchronously and
     * rewinds to 0. After that the overlay shows the play icon and the whole length in seconds.
     */
    private void preparePlayer(Surface surface) {
        try {
        	Logger.debug("avpreview", "prepare(Surface surface)");
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
            // Replaces the intent value. For example 15400 ms is shown as 15''.
            duration = mediaPlayer.getDuration();
            playButton.setImageResource(R.drawable.play);
            playerLayout.setVisibility(View.VISIBLE);
            playerDurationText.setText(((int)(duration/1000))+"''");
        } catch (Exception e) {
        	// On failure only a log line is written, and the overlay keeps its previous state.
        	Logger.error("AVPreviewActivity err:"+e.getMessage());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Also called by prepareVideo and stopPlayback. Each call wraps the texture in a new
        // Surface.
        preparePlayer(new Surface(surface));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_video:
                pausePlayback();
                break;
            case R.id.client_layer_back_button:
            	pausePlayback();
            	if(!TextUtils.isEmpty(pageFrom) && pageFrom.equals("avpublish")){
            		goToPublish();
            	}else{
            		goToRecord();
            	}
                
                break;
            case R.id.play_cancel:
            	pausePlayback();
                showCancelConfirm();
                break;
            case R.id.preview_ok:
            	pausePlayback();
            	goToPublish();
                break;
            case R.id.preview_player_rl:
                // Start happens only when the player is not already playing. The overlay is hidden
                // in either case.
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    try {
                        mediaPlayer.start();
                    		// The timer posts 257 every 10 ms from its own thread, and the UI is
                    		// updated in onMessage. It is cancelled on pause and in onCompletion.
                    		progressTimer = new Timer();
    						progressTimerTask = new TimerTask() {
    							@Override
    							public void run() {
    									postEmptyMessage(257);
    							}
    						};
    						// No initial delay and a 10 ms period. Each tick runs on the timer's
    						// thread and only posts a message.
    						progressTimer.schedule(progressTimerTask, 0,10);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
                }
                
                playerLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void goToPublish(){
    	Intent intent = new Intent(AVPreviewActivity.this, PublishAVActivity.class);
    	intent.putExtra("avFilePath", filePath);
        intent.putExtra("picPath", picPath);
        intent.putExtra("recordDuration", duration);
        intent.putExtra("avBitrate", VideoUtil.getBitrate(filePath, duration));
        
        if(!TextUtils.isEmpty(dynamicContent)){
        	intent.putExtra("dynamiccontent", dynamicContent);
        }
        
        startActivity(intent);
    }
    
    private void goToRecord(){
    	Intent recordIntent = new Intent(AVPreviewActivity.this, AVRecorderActivity.class);
    	recordIntent.putExtra("nav_type", "new");
    	recordIntent.putExtra("avFilePath", filePath);
    	recordIntent.putExtra("picPath", picPath);
    	recordIntent.putExtra("recordDuration", duration);
    	recordIntent.putExtra("avBitrate", VideoUtil.getBitrate(filePath, duration));
    	recordIntent.putExtra("pagefrom", pageFrom);
    	
    	if(!TextUtils.isEmpty(dynamicContent)){
        	recordIntent.putExtra("dynamiccontent", dynamicContent);
        }
    	
		startActivity(recordIntent);
    }
    
    private void pausePlayback() {
    	Logger.debug("avpreview", "pauseMediaPlayer");
    	// The timer is cancelled even when the player is not playing, so no refresh keeps running.
    	if(progressTimer != null){
    		progressTimer.cancel();
    		progressTimer = null;
    	}
    	try{
	        // The pause icon and overlay change only when a playing player was paused. Exceptions
	        // are swallowed.
	        if (mediaPlayer != null  && mediaPlayer.isPlaying()) {
	            mediaPlayer.pause();
	            playButton.setImageResource(R.drawable.sound_pause);
	            playerLayout.setVisibility(View.VISIBLE);
	            durationText.setVisibility(View.GONE);
	        }
    	}catch(Exception ex)
    	{
    		
    	}
       
    }

    /**
     * Stops playback and re-prepares the same file through onSurfaceTextureAvailable, so the next
     * tap plays from the start.
     */
    private void stopPlayback() {
    	Logger.debug("avpreview", "stopMediaPlayer");
        try{
	        if (mediaPlayer != null  && mediaPlayer.isPlaying()) {
	            mediaPlayer.stop();
	        }
	        if (previewTexture.isAvailable()) {
	            onSurfaceTextureAvailable(previewTexture.getSurfaceTexture(), previewTexture.getWidth(),
	                    previewTexture.getHeight());
	        }
	        playButton.setImageResource(R.drawable.play);
            playerLayout.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.GONE);
        }catch(Exception ex){
        }
    }
    
    @Override
    public void onBackPressed() {
    	pausePlayback();
    	// Coming from publish, back returns there. Otherwise the user is asked before the clip is
    	// discarded.
    	if(!TextUtils.isEmpty(pageFrom) && pageFrom.equals("avpublish")){
    		goToPublish();
    	}else{
    		showCancelConfirm();
    	}
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    	Logger.debug("avpreview", "onCompletion");
    	// Timer updates stop here, and the overlay shows the full length again.
    	if(progressTimer != null){
    		progressTimer.cancel();
    		progressTimer = null;
    	}
    	playerLayout.setVisibility(View.VISIBLE);
    	playButton.setImageResource(R.drawable.play);
    	playerDurationText.setText(((int)(duration/1000))+"''");
    	durationText.setVisibility(View.GONE);
    	progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    	Logger.debug("avpreview", "onPrepared");
        // This local shadows the duration field. The progress bar range becomes the player's
        // duration in ms.
        int duration = mp.getDuration();
        progressBar.setMax(duration);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }
   
	@Override
	protected void onMessage(final Message msg) {
		super.onMessage(msg);

		switch (msg.what) {
			case 257:{
				// refresh progress and remaining time while playing
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					int currentPosition = mediaPlayer.getCurrentPosition();		
					// remaining = duration - duration * position / max. With duration and max both
					// 15000 and position 6000, this gives 9000, shown as 9''.
					int remaining = (int) (duration- (duration * currentPosition / progressBar.getMax()));
					progressBar.setProgress(currentPosition);
					if(durationText.getVisibility() == View.GONE)
						durationText.setVisibility(View.VISIBLE);
					if(progressBar.getVisibility() == View.GONE)
						progressBar.setVisibility(View.VISIBLE);		
					playerDurationText.setText((remaining/1000)+"''");
					durationText.setText((remaining/1000)+"''");
				}
				
				break;
			}
			case 258:
			{
				Logger.debug("avpreview" ,"MSG_UI_LOAD_UI_PAGE");
				// 258 is handled on the UI thread, as prepareVideo requires.
				prepareVideo();	
				showContent();
				break;
			}
		}
	}
   
	@Override
	protected void onWorkerMessage(final Message msg){
		super.onWorkerMessage(msg);
		switch (msg.what) {
			case 513: {
				try {
					// Blocks only the worker thread, delaying the load by two seconds.
					Thread.sleep(2000);
					postEmptyMessage(258);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
				}
		         
		}
	}
	
    private void showCancelConfirm() {
        final ActionDialog dialog = new ActionDialog(this);
        dialog.setContentTextRes(R.string.confirm_cancel);
        dialog.setSureListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                
                // Deletion runs on a background thread, and files reached from publish are kept.
                // filePath is read when the thread runs.
                new Thread(new Runnable() {					
					@Override
					public void run() {
						if(TextUtils.isEmpty(pageFrom) || !pageFrom.equals("avpublish")){
							FileUtils.deleteRecursively(filePath);
						}
						
					}
				}).start();
                
                // Navigation does not wait for the deletion to finish.
                goToRecord();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    //显示加载界面
	private void showLoading(){
		// Hides the video area while the loading layout is shown.
		loadingLayout.setVisibility(View.VISIBLE);
		videoParentLayout.setVisibility(View.GONE);
	} 

	 //显示UI界面 
	private void showContent(){
		// Reverses showLoading once the preview is ready.
		loadingLayout.setVisibility(View.GONE);
		videoParentLayout.setVisibility(View.VISIBLE);
	}
}
