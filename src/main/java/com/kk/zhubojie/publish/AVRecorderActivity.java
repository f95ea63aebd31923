/*
 * Keeps the camera open while the screen is resumed and, while the record button is held, a
 * MediaRecorder writing one clip file; stopClip adds each saved clip's path and length to a list
 * and a running total. A 100 ms tick redraws the progress and, at the limit, stops and merges as
 * Next does. The merge runs on the worker queue and posts its outcome to onMessage, which opens
 * the preview and then deletes the clips.
 */
package com.kk.zhubojie.publish;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.VideoUtil;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.log.Logger;

import java.io.File;
import java.util.ArrayList;

import multi_image.ScanSingleAVActivity;

/**
 * Records a video in clips with the camera: holding the record button records a clip, releasing
 * it stops, up to RecordConfig's length in all. Next joins the clips into one mp4 and opens
 * AVPreviewActivity; the album button picks a clip with ScanSingleAVActivity instead. Started by
 * the publish menu and, with nav_type "new", by the preview to record afresh.
 */
public class AVRecorderActivity extends BaseUmengFragmentActivity implements View.OnClickListener,
		View.OnTouchListener, SurfaceHolder.Callback {
	/**
	 * Codes for the UI handler's onMessage; WORKER_MERGE goes through postEmptyToWorker to
	 * onWorkerMessage instead, so it may share MSG_PROGRESS's value.
	 */
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_MERGED = 2;
	private static final int MSG_MERGE_FAILED = 3;
	private static final int WORKER_MERGE = 1;
	private static final int REQUEST_PICK = 1;

	/**
	 * getMaxDuration is in seconds; each use multiplies it by 1000 to compare it with millisecond
	 * counts.
	 */
	private RecordConfig config = new RecordConfig();
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * Non-null only while a clip is recording; startClip and stopClip use it as the recording
	 * flag.
	 */
	private MediaRecorder mediaRecorder;
	private ProgressBar progressBar;
	private TextView timerText;
	private Dialog progressDialog;

	/**
	 * Saved clip files in recording order, the order the merge joins them; a new clip is named by
	 * the list's size.
	 */
	private ArrayList<String> clips = new ArrayList<String>();
	private String clipPath;
	private long clipStart;
	/**
	 * Sum of the saved clips' lengths, never above the limit because stopClip caps each clip's
	 * share.
	 */
	private long recordedMillis;
	private String mergedPath;
	private String dynamicContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_avrecorder_activity);
		SurfaceView surfaceView = new SurfaceView(this);
		((ViewGroup) findViewById(R.id.recorder_surface_parent)).addView(surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		progressBar = (ProgressBar) findViewById(R.id.recorder_progress);
		// The bar counts milliseconds: a 15 second limit gives a maximum of 15000.
		progressBar.setMax(config.getMaxDuration() * 1000);
		timerText = (TextView) findViewById(R.id.txtTimer);
		findViewById(R.id.recorder_video).setOnTouchListener(this);
		findViewById(R.id.recorder_next).setOnClickListener(this);
		findViewById(R.id.recorder_select).setOnClickListener(this);
		findViewById(R.id.client_layer_back_button).setOnClickListener(this);
		dynamicContent = getIntent().getStringExtra("dynamiccontent");
		showProgress();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Back from the preview to record afresh: the clips so far are dropped.
		if ("new".equals(intent.getStringExtra("nav_type"))) {
			deleteClips();
		}
		if (intent.hasExtra("dynamiccontent")) {
			dynamicContent = intent.getStringExtra("dynamiccontent");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open(0);
			camera.setDisplayOrientation(CameraHelper.getCameraDisplayOrientation(this, 0));
			// On the first resume the surface may not exist yet; surfaceCreated then starts the
			// preview, so whichever comes second starts it.
			if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
				startPreview();
			}
		} catch (Exception e) {
			camera = null;
			showToast("摄像头不可用/无权使用");
		}
	}

	@Override
	protected void onPause() {
		// The recorder must be stopped and the camera locked again before the camera is released;
		// stopClip also keeps the clip recorded so far.
		stopClip();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startPreview() {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} catch (Exception e) {
				Logger.error("AVRecorderActivity preview: " + e.getMessage());
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startClip();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopClip();
				break;
			default:
				break;
		}
		// Returning true claims the gesture, so the later ACTION_UP or ACTION_CANCEL reaches this
		// listener too.
		return true;
	}

	private void startClip() {
		// E.g. with a 15 second limit and recordedMillis at 15000, the press is ignored.
		if (camera == null || mediaRecorder != null || recordedMillis >= config.getMaxDuration() * 1000L) {
			return;
		}
		new File(StoragePath.videoDir).mkdirs();
		clipPath = new File(StoragePath.videoDir, "clip_" + clips.size() + "." + config.getFileFormat()).getPath();
		try {
			// Read before unlock hands the camera to the recorder; the clip is recorded at the
			// preview size.
			Camera.Size size = camera.getParameters().getPreviewSize();
			camera.unlock();
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setCamera(camera);
			// MediaRecorder requires this order: sources, output format, encoders and settings,
			// output file, then prepare and start; a call made too early throws
			// IllegalStateException.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoSize(size.width, size.height);
			mediaRecorder.setVideoFrameRate(config.getVideoFrameRate());
			mediaRecorder.setVideoEncodingBitRate(config.getVideoBitrate());
			mediaRecorder.setAudioEncodingBitRate(config.getAudioBitrate());
			mediaRecorder.setAudioSamplingRate(config.getSampleRate());
			mediaRecorder.setAudioChannels(1);
			mediaRecorder.setMaxFileSize(config.getMaxFileSize());
			mediaRecorder.setOrientationHint(CameraHelper.getCameraDisplayOrientation(this, 0));
			mediaRecorder.setOutputFile(clipPath);
			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			Logger.error("AVRecorderActivity record: " + e.getMessage());
			// releaseRecorder clears mediaRecorder and relocks the camera, so the next press can
			// try again; the failed clip is never added.
			releaseRecorder();
			showToast("录制失败，请检查摄像头和录音权限");
			return;
		}
		clipStart = SystemClock.uptimeMillis();
		handler.sendEmptyMessageDelayed(MSG_PROGRESS, 100);
	}

	private void stopClip() {
		if (mediaRecorder == null) {
			return;
		}
		handler.removeMessages(MSG_PROGRESS);
		// Only what is left below the limit counts: limit 15000, recordedMillis 12000 and a clip
		// of 3400 ms add 3000.
		long length = Math.min(SystemClock.uptimeMillis() - clipStart,
				config.getMaxDuration() * 1000L - recordedMillis);
		boolean saved = true;
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// Stopped before any frame was written: the clip holds nothing.
			saved = false;
		}
		// Released before the file check so the camera is relocked on both paths.
		releaseRecorder();
		if (saved && new File(clipPath).exists()) {
			clips.add(clipPath);
			recordedMillis += length;
		} else {
			new File(clipPath).delete();
			showToast("录制时间太短");
		}
		showProgress();
	}

	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (camera != null) {
			camera.lock();
		}
	}

	private void showProgress() {
		long millis = recordedMillis;
		if (mediaRecorder != null) {
			// While recording, the live clip time is added: 4000 saved plus 1500 running shows
			// 5500 on the bar and 5'' as whole seconds.
			millis += SystemClock.uptimeMillis() - clipStart;
		}
		progressBar.setProgress((int) millis);
		timerText.setText(millis / 1000 + "''");
	}

	private void deleteClips() {
		for (String clip : clips) {
			new File(clip).delete();
		}
		clips.clear();
		recordedMillis = 0;
		showProgress();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.recorder_next:
				// Ends a clip still recording so it is saved and counted before the list is
				// checked.
				stopClip();
				if (clips.isEmpty()) {
					showToast("请按住按钮录制视频");
				} else {
					mergeClips();
				}
				break;
			case R.id.recorder_select:
				stopClip();
				Intent pick = new Intent(this, ScanSingleAVActivity.class);
				if (!TextUtils.isEmpty(dynamicContent)) {
					pick.putExtra("dynamiccontent", dynamicContent);
				}
				startActivityForResult(pick, REQUEST_PICK);
				break;
			case R.id.client_layer_back_button:
				onBackPressed();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		stopClip();
		deleteClips();
		super.onBackPressed();
	}

	private void mergeClips() {
		progressDialog = new Dialog(this);
		progressDialog.setContentView(R.layout.activity_recorder_progress);
		progressDialog.setCancelable(false);
		progressDialog.show();
		mergedPath = new File(StoragePath.videoDir, "record_" + System.currentTimeMillis() + ".mp4").getPath();
		postEmptyToWorker(WORKER_MERGE);
	}

	@Override
	protected void onWorkerMessage(Message msg) {
		if (msg.what == WORKER_MERGE) {
			try {
				VideoUtil.mergeVideos(mergedPath, clips);
				// A merge that throws and one that leaves no output file both count as failure.
				postEmptyMessage(new File(mergedPath).exists() ? MSG_MERGED : MSG_MERGE_FAILED);
			} catch (Exception e) {
				postEmptyMessage(MSG_MERGE_FAILED);
			}
		}
	}

	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
			case MSG_PROGRESS:
				showProgress();
				// Reaching the limit acts like Next: the clip is stopped, capped to the limit, and
				// merged; no further tick is scheduled.
				if (recordedMillis + SystemClock.uptimeMillis() - clipStart >= config.getMaxDuration() * 1000L) {
					stopClip();
					mergeClips();
				} else {
					handler.sendEmptyMessageDelayed(MSG_PROGRESS, 100);
				}
				break;
			case MSG_MERGED:
				progressDialog.dismiss();
				// openPreview reads recordedMillis, so it must run before deleteClips zeroes it.
				openPreview(mergedPath, true);
				deleteClips();
				break;
			case MSG_MERGE_FAILED:
				progressDialog.dismiss();
				// The clips are kept, so Next can retry the merge.
				showToast("视频合成失败，请重新录制");
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null) {
			if (data.hasExtra("dynamiccontent")) {
				dynamicContent = data.getStringExtra("dynamiccontent");
			}
			// A picked file goes to the preview with duration 0; the clips recorded so far stay.
			openPreview(data.getStringExtra("avPath"), false);
		}
	}

	private void openPreview(String path, boolean fromRecord) {
		Intent intent = new Intent(this, AVPreviewActivity.class);
		intent.putExtra("path", path);
		// Milliseconds under the key "duaration"; 0 when the length is not measured here.
		intent.putExtra("duaration", fromRecord ? recordedMillis : 0L);
		intent.putExtra("fromrecord", fromRecord);
		if (!TextUtils.isEmpty(dynamicContent)) {
			intent.putExtra("dynamiccontent", dynamicContent);
		}
		startActivity(intent);
	}
}
