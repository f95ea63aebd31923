/*
 * Runs a full-screen camera screen built on the legacy android.hardware.Camera API. It takes a
 * photo or picks one from the gallery, then either starts the audio-recording screen or returns
 * paths to the caller, depending on the "type" extra. Camera setup runs through openCamera,
 * configureCamera and startPreview, and lifecycle and surface callbacks release and reattach the
 * camera. A capture runs in steps: the shutter stops the preview, pictureCallback posts the JPEG
 * bytes as message 3, onWorkerMessage writes them to savePath, and onMessage reacts to the result
 * codes. Taps set focus and metering areas, and pinches step through the driver's zoom ratios.
 */
package com.kk.zhubojie.hot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.publish.AudioRecordAcitvity;
import com.kk.zhubojie.utils.CameraSizeUtil;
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
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import multi_image.ScanPhotoActivity;
import multi_image.ScanSinglePhotoActivity;

public class CustomCameraActivity extends BaseUmengFragmentActivity implements SurfaceHolder.Callback,
		OnClickListener, OnTouchListener {

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera = null;
	/**
	 * 0 means the front camera and 1 the back camera, as set by openCamera and switchCamera. This
	 * is not the CameraInfo facing constants. It starts at 0, so with two or more cameras the
	 * front one opens first.
	 */
	private int cameraFacing;
	private boolean flashOn = false;
	/**
	 * Maps camera driver coordinates (-1000..1000 on both axes) to screen pixels.
	 * previewToCameraMatrix holds its inverse, which turns tap points into focus areas.
	 */
	private Matrix cameraToPreviewMatrix = new Matrix();
	private Matrix previewToCameraMatrix = new Matrix();
	private CameraInfo cameraInfo = new CameraInfo();
	/**
	 * Zoom ratios in hundredths, as the driver reports them (100 is 1.0x). They are indexed by
	 * zoom level from 0 to maxZoom.
	 */
	private List<Integer> zoomRatios = null;
	/**
	 * Current zoom level. setZoomIndex changes it only after the driver accepts the new value.
	 */
	private int zoomIndex = 0;
	private int maxZoom = 0;
	private boolean zoomSupported = false;
	private Handler resizeHandler = new Handler();
	private ScaleGestureDetector scaleDetector;
	private ImageView backButton;
	private ImageView switchCameraButton;
	private TextView flashlightButton;
	private Button takePictureButton;
	private ImageButton fromPhotoButton;

	private Size previewSize;
	private String savePath;

	/**
	 * Selects the flow: 0 leads to the audio-recording screen, while 1 and 2 return photo paths to
	 * the caller. It also decides which gallery picker opens.
	 */
	private int type = 0;
	private int selectedCount = 0;
	private int maxNumPictures;
	/**
	 * True from the shutter press until onWorkerMessage finishes with the capture. While it is
	 * set, onResume keeps the controls disabled, and it is passed to the audio screen as
	 * "isCamera".
	 */
	private boolean fromCamera = false;
	private boolean addPhoto = false;// 是否是添加图片
	private OrientationListener orientationListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_camera);
		// Each extra is read only if present, so missing ones keep the field defaults (type 0, no
		// add-photo, null savePath).
		if (getIntent().hasExtra("type")) {
			type = getIntent().getIntExtra("type", 0);
		}
		if (getIntent().hasExtra("selectedCount")) {
			selectedCount = getIntent().getIntExtra("selectedCount", 0);
		}
		if(getIntent().hasExtra("isAddPhoto")) {
			addPhoto = getIntent().getBooleanExtra("isAddPhoto", false);
		}
		if (getIntent().hasExtra("savePath")) {
			savePath = getIntent().getStringExtra("savePath");
		}
		if (getIntent().hasExtra("maxNumPictures")) {
			maxNumPictures = getIntent().getIntExtra("maxNumPictures", 0);
		}
		// initViews must run first, because startPreview needs surfaceHolder and resizeSurfaceView
		// touches the buttons.
		initViews();
		startPreview();
		// The receiver closes this screen on a broadcast from elsewhere in the app. It is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.zhubojie.close.custom.camera.page");
		registerReceiver(closeReceiver, filter);
	}

	@Override
	protected void onResume() {
		System.out.println("onResume.....");
		super.onResume();
		// On return during a pending capture, the camera is not reopened and controls stay off.
		// Otherwise a released camera is reopened, unless an open attempt failed since the last
		// onPause.
		if (fromCamera) {
			setControlsEnabled(false);
		} else if (camera == null && !cameraOpenFailed) {
			startPreview();
		}
		orientationListener.enable();
		if (!fromCamera) {
			setControlsEnabled(true);
		}
		// Hides the flash toggle for the front camera.
		if (cameraFacing == 0) {
			flashlightButton.setVisibility(View.GONE);
		} else {
			flashlightButton.setVisibility(View.VISIBLE);
		}
		// Repeats the surface wiring from initViews, but only when surfaceView has been lost.
		if (surfaceView == null) {
			surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
			surfaceHolder = surfaceView.getHolder();// 拿到surfaceHolder对象
			surfaceHolder.setKeepScreenOn(true);
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceView.setOnTouchListener(this);
		}
	}

	/**
	 * Turns all five controls on or off together. This blocks a second capture or a camera switch
	 * while a photo is being processed.
	 */
	private void setControlsEnabled(boolean enabled) {
		takePictureButton.setEnabled(enabled);
		switchCameraButton.setEnabled(enabled);
		flashlightButton.setEnabled(enabled);
		backButton.setEnabled(enabled);
		fromPhotoButton.setEnabled(enabled);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag lets the next onResume try to open the camera again. Releasing here
		// frees the device for other apps.
		cameraOpenFailed = false;
		releaseCamera();
		orientationListener.disable();
	}

	private void initViews() {
		orientationListener = new OrientationListener(this);
		scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
		backButton = (ImageView) findViewById(R.id.action_bar_black_back_button);
		flashlightButton = (TextView) findViewById(R.id.action_bar_black_flashlight);
		switchCameraButton = (ImageView) findViewById(R.id.action_bar_black_switchcamera);
		flashlightButton.setVisibility(View.VISIBLE);
		switchCameraButton.setVisibility(View.VISIBLE);
		fromPhotoButton = (ImageButton) findViewById(R.id.from_photo);
		takePictureButton = (Button) findViewById(R.id.takepicture);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();// 拿到surfaceHolder对象
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// 点击监听事件
		backButton.setOnClickListener(this);
		flashlightButton.setOnClickListener(this);
		switchCameraButton.setOnClickListener(this);
		fromPhotoButton.setOnClickListener(this);
		takePictureButton.setOnClickListener(this);
		surfaceView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event goes to the scale detector first, so pinch-to-zoom works alongside
		// tap-to-focus.
		scaleDetector.onTouchEvent(event);
		Parameters parms;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			break;
		// Only the lift of a finger sets focus, so the tap point is the last touch position.
		case MotionEvent.ACTION_UP:
			if (camera != null) {
				parms = camera.getParameters();
				// If the driver supports no focus areas, only metering is aimed at the tap.
				// Otherwise the same single area is used for both where metering areas are
				// supported.
				if (parms.getMaxNumFocusAreas() == 0) {
					if (parms.getMaxNumMeteringAreas() != 0) {
						ArrayList<Camera.Area> meteringAreas = calculateFocusAreas(
								event.getX(), event.getY());
						parms.setMeteringAreas(meteringAreas);
						camera.setParameters(parms);
					}
				} else {
					ArrayList<Camera.Area> focusAreas = calculateFocusAreas(
							event.getX(), event.getY());
					parms.setFocusAreas(focusAreas);
					if (parms.getMaxNumMeteringAreas() != 0) {
						parms.setMeteringAreas(focusAreas);
					}
					camera.setParameters(parms);
				}
				// In auto mode a focus cycle is started for the new area. In the continuous modes
				// chosen by configureCamera, any running autofocus is cancelled.
				if (camera.getParameters().getFocusMode()
						.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
					focusAndUpdateFlash();
				} else {
					camera.cancelAutoFocus();
				}
			}
			break;
		}
		// Consuming every event keeps the later MOVE and UP events of the gesture coming to this
		// view.
		return true;
	}

	/**
	 * Builds the matrix from mirror, display rotation, scale, then translate. It uses the whole
	 * screen size, not the surface view's size.
	 */
	private void updateCameraToPreviewMatrix() {
		cameraToPreviewMatrix.reset();

		// Need mirror for front camera.
		boolean mirror = (cameraFacing == 0);
		cameraToPreviewMatrix.setScale(mirror ? -1 : 1, 1);

		// This is the value for android.hardware.Camera.setDisplayOrientation.
		cameraToPreviewMatrix.postRotate(getDisplayRotation(this));

		// Camera driver coordinates range from (-1000, 1000).
		// UI coordinates range from (0, 0) to (width, height).
		cameraToPreviewMatrix.postScale(ToolUtils.getScreenWidth(this) / 2000f,
				ToolUtils.getScreenHeight(this) / 2000f);
		cameraToPreviewMatrix.postTranslate(ToolUtils.getScreenWidth(this) / 2f,
				ToolUtils.getScreenHeight(this) / 2f);
	}
	
	/**
	 * Rebuilt on every tap, so it follows the current facing and display rotation.
	 */
	private void calculatePreviewToCameraMatrix() {
		updateCameraToPreviewMatrix();
		if (!cameraToPreviewMatrix.invert(previewToCameraMatrix)) {
			Logger.error("calculatePreviewToCameraMatrix failed to invert matrix!?");
		}
	}
	
	// Converts the (x,y) from the onTouch() event into camera driver
	// coordinates. Then returns an array of Areas each centered on (x,y) and
	// with a fixed width and height, in camera driver coordinates.
	// x and y ranges all come from onTouch - (0,0) at top left of preview and
	// (width,height) at bottom right.
	private ArrayList<Camera.Area> calculateFocusAreas(float x, float y) {
		// Maps the tap into driver space and builds a 100-unit square centred on it. On a
		// 1080x1920 portrait screen, a tap at (540, 960) maps to (0, 0) and gives the rect (-50,
		// -50, 50, 50).
		float focusAreaSize = 100;
		float[] point = new float[2];
		point[0] = x;
		point[1] = y;
		calculatePreviewToCameraMatrix();
		previewToCameraMatrix.mapPoints(point);
		x = point[0];
		y = point[1];
		Rect rect = new Rect();
		rect.left = (int) x - (int) (focusAreaSize / 2);
		rect.right = (int) x + (int) (focusAreaSize / 2);
		rect.top = (int) y - (int) (focusAreaSize / 2);
		rect.bottom = (int) y + (int) (focusAreaSize / 2);
		// Clamping shifts the square instead of shrinking it, so it stays 100 units wide. For a
		// mapped x of -980, left would be -1030, so it becomes -1000 and right becomes -900.
		if (rect.left < -1000) {
			rect.left = -1000;
			rect.right = rect.left + (int) focusAreaSize;
		} else if (rect.right > 1000) {
			rect.right = 1000;
			rect.left = rect.right - (int) focusAreaSize;
		}
		if (rect.top < -1000) {
			rect.top = -1000;
			rect.bottom = rect.top + (int) focusAreaSize;
		} else if (rect.bottom > 1000) {
			rect.bottom = 1000;
			rect.top = rect.bottom - (int) focusAreaSize;
		}
		ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
		// A single area with the maximum weight of 1000, so it fully decides focus and metering.
		areas.add(new Camera.Area(rect, 1000));
		return areas;
	}

	/**
	 * The preview is stopped here and only restarted by onMessage codes 10 and 11. On success the
	 * screen is finished or left instead.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		// 当拍照动作完成后会调用此方法，并把拍照的数据传入到参数data里
		public void onPictureTaken(byte[] data, Camera camera) {
			camera.stopPreview();
			previewing = false;
			Message msg = new Message();
			msg.what = 3;
			msg.obj = data;
			postToWorker(msg);
		}
	};

	Camera.ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	/**
	 * Tracks whether startPreview is in effect. takePicture is only allowed while it is true, and
	 * each capture path sets it false right after the call.
	 */
	private boolean previewing = false;

	/**
	 * Reapplies parameters whenever the surface size changes, and restarts the preview only if it
	 * is not already running.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		System.out.println("camera=" + camera + ",isPreviewing=" + previewing);
		if (camera != null) {
			configureCamera(camera);
			if (!previewing) {
				camera.startPreview();
				previewing = true;
			}
			if (!camera.getParameters().getFocusMode()
					.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				camera.cancelAutoFocus();
			}
		}

	}

	/**
	 * Stops the preview before rebinding, so the camera opened in onCreate draws onto the new
	 * surface.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			previewing = false;
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * releaseCamera checks for null and clears the field, so calling it again from onPause or
	 * onStop does no harm.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Set when opening the front camera fails, so onResume does not retry straight away. onPause
	 * and onStop clear it.
	 */
	private boolean cameraOpenFailed;

	/**
	 * Opens the default camera when only one exists or when the back camera is wanted. Otherwise
	 * it opens the first front-facing camera. An open failure posts message 7 and leaves camera
	 * null.
	 */
	private void openCamera() {
		int numberOfCameras;
		CameraInfo info = new CameraInfo();
		numberOfCameras = Camera.getNumberOfCameras();
		if ((numberOfCameras == 1) || (cameraFacing == 1)) {
			try {
				camera = Camera.open();
				cameraFacing = 1;
			} catch (RuntimeException e) {
				e.printStackTrace();
				postEmptyMessage(7);
			}
		} else {
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
					try {
						camera = Camera.open(i);
						cameraFacing = 0;
						break;
					} catch (RuntimeException e) {
						cameraOpenFailed = true;
						e.printStackTrace();
						postEmptyMessage(7);
					}
				}
			}
		}
	}
	
	/**
	 * configureCamera returns at once on a null camera. resizeSurfaceView still runs, so the
	 * buttons are re-enabled even if no camera opened.
	 */
	private void startPreview() {
		openCamera();
		configureCamera(camera);
		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.startPreview();
			previewing = true;
		}
		resizeSurfaceView();
	}

	/**
	 * Also the point where the switch and shutter buttons come back on after switchCamera disabled
	 * them.
	 */
	private void resizeSurfaceView() {
		switchCameraButton.setEnabled(true);
		takePictureButton.setEnabled(true);
		if (previewSize != null && surfaceView != null) {
			//控件宽度与预览图像分辨率宽度已经调整一致,扭曲的预览正是由于它们两不一致导致,调节重点在于控件高度
			int actualSurfaceViewHeight = (int)(ToolUtils.getScreenWidth(this) * (previewSize.width / (previewSize.height * 1.0f)));
			LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
			params.width = ToolUtils.getScreenWidth(this);
			params.height = actualSurfaceViewHeight;
			surfaceView.setLayoutParams(params);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_black_back_button:
			releaseCamera();
			finish();
			break;
		case R.id.action_bar_black_switchcamera:
			// Both buttons stay disabled until switchCamera either shows its toast or runs the
			// delayed resize.
			if (camera != null) {// 切换摄像头
				switchCameraButton.setEnabled(false);
				takePictureButton.setEnabled(false);
				switchCamera();
			}
			break;
		case R.id.action_bar_black_flashlight:
			// Without a flash feature the toggle does nothing beyond the toast. With no open
			// camera, flashOn is left unchanged.
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				ToolUtils.showToast(this, "不能开启闪光灯");
				return;
			}
			if (camera != null) {
				Parameters parms = camera.getParameters();
				if (flashOn) {
					flashOn = false;
					flashlightButton.setText("打开");
					flashlightButton.setSelected(false);
				} else {
					flashOn = true;
					flashlightButton.setText("关闭");
					flashlightButton.setSelected(true);
				}
				// The flash mode is written to the driver at once, so it also holds for the next
				// capture.
				if (flashOn) {
					parms.setFlashMode(Parameters.FLASH_MODE_ON);
					camera.setParameters(parms);
				} else {
					parms.setFlashMode(Parameters.FLASH_MODE_OFF);
					camera.setParameters(parms);
				}
			}
			break;
		// Result code 153 comes back to onActivityResult. For type 2, a limit of 1 uses the
		// single-photo picker, and any other limit passes maxNumPictures and selectedCount to the
		// multi-photo picker.
		case R.id.from_photo:
			fromCamera = false;
			if (type == 0) {// 拍照发通告时选取照片
				Intent photoIntent = new Intent(CustomCameraActivity.this,
						ScanSinglePhotoActivity.class);
				startActivityForResult(photoIntent, 153);
			} else if (type == 1){
				Intent photoIntent = new Intent(CustomCameraActivity.this, ScanPhotoActivity.class);
				photoIntent.putExtra("maxNumPictures", 9);
				photoIntent.putExtra("selectedCount", selectedCount);
				startActivityForResult(photoIntent, 153);
			} else if(type == 2) {
				if(maxNumPictures == 1) {
					Intent photoIntent = new Intent(CustomCameraActivity.this, ScanSinglePhotoActivity.class);
					startActivityForResult(photoIntent, 153);
				}else{
					Intent photoIntent = new Intent(CustomCameraActivity.this, ScanPhotoActivity.class);
					photoIntent.putExtra("maxNumPictures", maxNumPictures);
					photoIntent.putExtra("selectedCount", selectedCount);
					startActivityForResult(photoIntent, 153);
				}
			}
			if (type == 1)
				AnalyticsHelper.trackEvent(this, "iamge_text_dynamic_select_album_count");
			else if (type == 0)
				AnalyticsHelper.trackEvent(this, "audio_dynamic_select_album_count");
			break;
		// Disabling the orientation listener freezes its last value. That value is later used to
		// rotate the captured image.
		case R.id.takepicture:
			if (camera == null) {
				ToolUtils
						.showToast(CustomCameraActivity.this, "摄像头不可用/无权使用");
				return;
			} else {
				fromCamera = true;
				orientationListener.disable();
			}
			setControlsEnabled(false);
			// Only the back camera runs an autofocus cycle before capture, and only in auto or
			// macro mode. The picture is taken in the focus callback whether or not focus
			// succeeded.
			if (cameraFacing == 1) {// 拍照
				Parameters parameters = camera.getParameters();
				String focusMode = parameters.getFocusMode();
				if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
						|| focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
					Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							// The previewing check stops a second takePicture if the callback
							// fires after a capture has already started.
							if (previewing) {
								camera.takePicture(shutterCallback, null,
										pictureCallback);
								previewing = false;
							}
						}
					};
					camera.autoFocus(myAutoFocusCallback);
				} else {
					if (previewing) {
						camera.takePicture(shutterCallback, null,
								pictureCallback);
						previewing = false;
					}
				}
			} else {
				if (previewing) {
					camera.takePicture(shutterCallback, null, pictureCallback);
					previewing = false;
				}
			}
			break;
		}
	}

	// 获取照片路径
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request codes 153 (gallery picker) and 106 are handled. A null data intent, as with
		// a cancelled pick, leaves this screen open.
		switch (requestCode) {
		case 153:// 获取照片
		{
			if (data != null) {
				// Type 0 expects a single "picPath". fromCamera is false here because the gallery
				// button cleared it.
				if (type == 0) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String picPath = bundle.getString("picPath");
						Intent intent = new Intent(CustomCameraActivity.this,
								AudioRecordAcitvity.class);
						intent.putExtra("isCamera", fromCamera);
						intent.putExtra("picPath", picPath);
						// The four FileUtil paths are cleared on a separate thread, while the next
						// screen starts without waiting.
						new Thread(new Runnable() {
							public void run() {
								FileUtil.deleteRecursively(FileUtil
										.getTempPcmPath());
								FileUtil.deleteRecursively(FileUtil
										.getReleasePcmPath());
								FileUtil.deleteRecursively(FileUtil
										.getTempMp3Path());
								FileUtil.deleteRecursively(FileUtil
										.getReleaseMp3Path());
							}
						}).start();
						startActivity(intent);
					}
				} else if (type == 1) {
					// When adding photos, only the "listPaths" list is passed on. Otherwise the
					// picker's whole extras bundle is forwarded under "listBundle".
					if(addPhoto) {
						Intent intent = new Intent();
				        	
						Bundle bundle = data.getExtras();
						intent.putStringArrayListExtra("listPaths", bundle.getStringArrayList("listPaths"));
						intent.putExtra("isFromLib", true);
						setResult(Activity.RESULT_OK,intent);
						finish();
					}else{
						Bundle bundle = data.getExtras();
						Intent intent = new Intent();
						intent.putExtra("isFromLib", true);
						intent.putExtra("listBundle", bundle);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				} else if(type == 2) {
					// Both picker results become a "listPaths" list. A single "picPath" turns into
					// a one-element list.
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						Intent intent = new Intent();
						intent.putExtra("isFromLib", true);
						if(bundle.containsKey("picPath")) {
							String picPath = bundle.getString("picPath");
							ArrayList<String> listPaths = new ArrayList<String>();
							listPaths.add(0, picPath);
							intent.putStringArrayListExtra("listPaths", listPaths);
						}else{
							intent.putStringArrayListExtra("listPaths", bundle.getStringArrayList("listPaths"));
						}
						setResult(Activity.RESULT_OK,intent);
						finish();
					}
				}
			}
		}
			break;
		// The action string carries either the literal "inline-data", meaning the bitmap is in the
		// "data" extra, or a content URI to load.
		case 106:
			if (data == null) {
				showToast("图片不可用");
				return;
			}
			String action = data.getAction();
			Bitmap b = null;
			if (!TextUtils.isEmpty(action) && "inline-data".equals(action)) {
				b = (Bitmap) data.getExtras().get("data");
			} else {
				Uri uri = Uri.parse(action);
				try {
					b = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
				// The source row is deleted once it has been read, even if loading the bitmap
				// failed.
				getContentResolver().delete(uri, null, null);
			}
			if (b != null) {
				// The bitmap is written to savePath, and the audio screen receives it under
				// "path", not "picPath".
				BitmapSaver.saveBitmap(savePath, b);
				Intent intent2 = new Intent(this, AudioRecordAcitvity.class);
				intent2.putExtra("path", savePath);
				new Thread(new Runnable() {
					public void run() {
						FileUtil.deleteRecursively(FileUtil.getTempPcmPath());
						FileUtil.deleteRecursively(FileUtil.getReleasePcmPath());
						FileUtil.deleteRecursively(FileUtil.getTempMp3Path());
						FileUtil.deleteRecursively(FileUtil.getReleaseMp3Path());
					}
				}).start();
				startActivity(intent2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Decodes a captured JPEG and saves it. Its outcome is reported as one of the codes onMessage
	 * handles: 10 for low space, 11 for a failed write, 1 for type 0 and 2 for the other types.
	 */
	@Override
	protected void onWorkerMessage(Message msg) {
		byte[] cameraData;
		switch (msg.what) {
		case 3:
			cameraData = (byte[]) msg.obj;
			if (cameraData != null) {
				// The facing and the orientation frozen at the shutter press are passed along. A
				// null result posts nothing, so the preview stays stopped.
				byte[] resultData = ToolUtils.processCapturedImage(
						CustomCameraActivity.this, cameraData, cameraFacing,
						orientationListener.getOrientation());
				if (resultData != null) {
					File file = new File(StoragePath.dynamicDir);
					if (!file.exists()) {
						file.mkdirs();
					}
					// Compares free space with the processed byte count before writing, and posts
					// 10 if it is too small.
					if (ToolUtils.getAvailableStorage() < resultData.length) {
						postEmptyMessage(10);
					} else {
						File imageFile = new File(savePath);// 图片原路径
						File filec = null;
						// Any old file at savePath is removed before the new image is written.
						if (imageFile.exists()) {
							filec = new File(savePath);
							filec.delete();
						}
						OutputStream os = null;
						boolean saved = false;
						try {
							os = new FileOutputStream(imageFile);
							os.write(resultData);
							saved = true;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// A failing close also counts as a failed save, so a partly flushed
							// file is never reported as done.
							if (os != null) {
								try {
									os.close();
								} catch (IOException e) {
									e.printStackTrace();
									saved = false;
								}
							}
						}
						if (!saved) {
							postEmptyMessage(11);
						} else if (type == 0) {
							postEmptyMessage(1);
						} else {
							postEmptyMessage(2);
						}
					}
				}
			}
			// Cleared on every path through this case, so onResume may enable the controls again.
			fromCamera = false;
			break;
		default:
			break;
		}
	}

	// 切换前后摄像头
	private void switchCamera() {
		// Releases the current camera, opens the first camera facing the other way, reconfigures
		// it and restarts the preview on the same surface.
		int cameraCount = 0;
		CameraInfo cameraInfo = new CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		// With fewer than two cameras, the two buttons disabled in onClick are turned back on
		// here.
		if (cameraCount < 2) {
			ToolUtils.showToast(this, "无可用第二摄像头");
			switchCameraButton.setEnabled(true);
			takePictureButton.setEnabled(true);
			return;
		}
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			// The delayed resizeSurfaceView applies the new previewSize that configureCamera just
			// computed. It is 650 ms when moving to the front camera and 200 ms when moving to the
			// back camera.
			if (cameraFacing == 1) {
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
					camera.stopPreview();
					previewing = false;
					camera.release();
					camera = null;
					camera = Camera.open(camIdx);
					flashlightButton.setVisibility(View.GONE);
					cameraFacing = 0;
					configureCamera(camera);
					resizeHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							resizeSurfaceView();
						}
					}, 650);
					camera.cancelAutoFocus();
					try {
						camera.setPreviewDisplay(surfaceHolder);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					camera.startPreview();
					previewing = true;
					break;
				}
			} else {
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
					camera.stopPreview();
					previewing = false;
					camera.release();
					camera = null;
					camera = Camera.open(camIdx);
					flashlightButton.setVisibility(View.VISIBLE);
					if (!flashOn) {
						flashlightButton.setText("打开");
						flashlightButton.setSelected(false);
					}
					cameraFacing = 1;
					configureCamera(camera);
					resizeHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							resizeSurfaceView();
						}
					}, 200);
					camera.cancelAutoFocus();
					try {
						camera.setPreviewDisplay(surfaceHolder);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					camera.startPreview();
					previewing = true;
					break;
				}
			}
		}
	}

	// 发音频通告跳转至确认页面
	@Override
	protected void onMessage(Message msg) {
		// Handles the result codes posted by onWorkerMessage and openCamera.
		switch (msg.what) {
		case 1:
			// The check skips starting the next screen if this one is already finishing.
			if (!isFinishing()) {
				new Thread(new Runnable() {
					public void run() {
						FileUtil.deleteRecursively(FileUtil.getTempPcmPath());
						FileUtil.deleteRecursively(FileUtil.getReleasePcmPath());
						FileUtil.deleteRecursively(FileUtil.getTempMp3Path());
						FileUtil.deleteRecursively(FileUtil.getReleaseMp3Path());
					}
				}).start();
				Intent intent = new Intent(CustomCameraActivity.this,
						AudioRecordAcitvity.class);
				intent.putExtra("picPath", savePath);
				startActivity(intent);
			}
			break;
		case 9:
			resizeSurfaceView();
			break;
		// Tells the caller the photo came from the camera. The image itself is at the savePath it
		// passed in.
		case 2:
			Intent intent = new Intent();
	        intent.putExtra("isFromLib", false);
	        setResult(Activity.RESULT_OK,intent);
			finish();
			break;
		case 10:// sd卡空间不足
			
			ToolUtils.showToast(CustomCameraActivity.this, "SD卡空间不足");
			// falls through: the preview restarts as after a failed save
		case 11:
			// The preview was stopped by pictureCallback, so restarting it here lets the user
			// retry. This also undoes the orientation freeze and the control lock set at the
			// shutter press.
			if (camera != null) {
				camera.startPreview();
				previewing = true;
				orientationListener.enable();
				setControlsEnabled(true);
			}
			break;
		case 7:
			ToolUtils.showToast(CustomCameraActivity.this, "摄像头不可用/无权使用");
			break;
		}
	}

	/**
	 * Clears the preview callback and stops the preview before release.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
			camera.release();
		}
		camera = null;
	}

	/**
	 * 配置摄像机参数
	 * 
	 * @param camera
	 */
	private void configureCamera(Camera camera) {
		// Reads the zoom range, rotation, preview and picture sizes, focus mode and flash into one
		// Parameters object. It writes them with a single setParameters at the end.
		if (camera == null) {
			return;
		}
		Parameters parameters = camera.getParameters();
		zoomSupported = parameters.isZoomSupported();
		if (zoomSupported) {
			maxZoom = parameters.getMaxZoom();
			zoomIndex = parameters.getZoom();
			try {
				zoomRatios = parameters.getZoomRatios();
			} catch (NumberFormatException e) {
				e.printStackTrace();
				zoomSupported = false;
				zoomRatios = null;
			}
		}
		parameters.setPictureFormat(ImageFormat.JPEG);
		// Both the display and the JPEG rotation come from getDisplayRotation. For example, a
		// portrait ROTATION_0 gives 90.
		camera.setDisplayOrientation(getDisplayRotation(this));
		parameters.setRotation(getDisplayRotation(this));
		parameters.setPreviewFrameRate(30);
		// The chosen size is kept in the field, and resizeSurfaceView later derives the view
		// height from it.
		previewSize = CameraSizeUtil.getInstance().findPreviewSize(
				parameters.getSupportedPreviewSizes(),
				CameraSizeUtil.getInstance().getScreenRatio(this),
				ToolUtils.getScreenHeight(this));
		parameters.setPreviewSize(previewSize.width, previewSize.height);

		System.out.println("screenSize=" + ToolUtils.getScreenWidth(this)
				+ "," + ToolUtils.getScreenHeight(this));
		System.out.println("previewSize=" + previewSize.width + ","
				+ previewSize.height);
		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		// Set a size for captured images:
		if (pictureSizes.contains(previewSize)) {
			parameters.setPictureSize(previewSize.width, previewSize.height);
		} else {
			float localSurfaceRatio = (previewSize.width) / (previewSize.height * 1.0f);
			Camera.Size pictureSize = CameraSizeUtil.getInstance()
					.findPictureSize(parameters.getSupportedPictureSizes(),
							localSurfaceRatio,
							ToolUtils.getScreenHeight(this));
			// Falls back to the largest area. Between 3264x2448 (about 7.99 MP) and 4000x3000 (12
			// MP), 4000x3000 wins, and on a tie the earlier entry stays. An empty list leaves the
			// picture size unchanged.
			if (pictureSize == null) {
				// Fall back to the largest supported picture size
				List<Camera.Size> allSizes = parameters
						.getSupportedPictureSizes();
				Camera.Size size = null;
				int index = -1;
				for (int i = 0; i < allSizes.size(); i++) {
					if (size == null
							|| allSizes.get(i).width * allSizes.get(i).height > size.width
									* size.height) {
						size = allSizes.get(i);
						index = i;
					}
				}
				if (index != -1) {
					Camera.Size size2 = allSizes.get(index);
					parameters.setPictureSize(size2.width, size2.height);
				}
			} else {
				parameters.setPictureSize(pictureSize.width,
						pictureSize.height);
			}
		}
		System.out.println("PictureSize="
				+ parameters.getPictureSize().width + ","
				+ parameters.getPictureSize().height);
		// Set effects and white balance:
		parameters.setColorEffect(Parameters.EFFECT_NONE);
		parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		// Continuous-picture mode is used only for the listed models when supported. Other devices
		// get continuous-video mode if offered.
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null) {
			Log.i("video", Build.MODEL);
			if ((Build.MODEL.startsWith("GT-I950")
					|| Build.MODEL.endsWith("SCH-I959") || Build.MODEL
						.endsWith("MEIZU MX3"))
					&& focusModes
							.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes
					.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if (parameters.getFocusMode().equals("FocusMode:fixed")) {
				parameters.setFocusMode("FocusMode:fixed");
			}
		}
		// Restores a flash that was turned on, but only for the back camera on a device with a
		// flash.
		if (flashOn
				&& cameraFacing == 1
				&& getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH)) {
			flashlightButton.setSelected(true);
			parameters.setFlashMode(Parameters.FLASH_MODE_ON);
		}
		camera.setParameters(parameters);
	}

	/**
	 * Maps the display rotation to the camera display orientation: ROTATION_0 gives 90, 90 gives
	 * 0, 180 gives 270, and 270 gives 180.
	 */
	private int getDisplayRotation(Activity activity) {
		int rotation = 0;

		Display display = activity.getWindowManager().getDefaultDisplay();
		switch (display.getRotation()) {
		case Surface.ROTATION_0:
			rotation = 90;
			break;
		case Surface.ROTATION_90:
			rotation = 0;
			break;
		case Surface.ROTATION_180:
			rotation = 270;
			break;
		case Surface.ROTATION_270:
			rotation = 180;
			break;
		}

		return rotation;
	}

	/**
	 * Cancels focus, reapplies the flash, and clears any focus or metering areas back to driver
	 * defaults. Parameters are written only if something was cleared. It runs after each zoom
	 * change, because earlier areas no longer match the new field of view.
	 */
	public void resetFocusAndMetering() {
		boolean changed = false;
		if (camera != null) {
			cancelFocusAndUpdateFlash();
			Parameters parameters = camera.getParameters();
			if (parameters.getMaxNumFocusAreas() > 0) {
				parameters.setFocusAreas(null);
				changed = true;
			}
			if (parameters.getMaxNumMeteringAreas() > 0) {
				parameters.setMeteringAreas(null);
				changed = true;
			}
			if (changed) {
				camera.setParameters(parameters);
			}
		}
	}

	// Cancels any running auto focus and reapplies the flash mode.
	private void cancelFocusAndUpdateFlash() {
		if (camera != null) {
			camera.cancelAutoFocus();
			updateFlashMode();
		}
	}

	// Starts auto focusing and, when done, reapplies the flash mode.
	// Called from onTouch().
	private void focusAndUpdateFlash() {
		Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				updateFlashMode();
			}
		};
		camera.autoFocus(myAutoFocusCallback);
	}

	/**
	 * Rewriting the flash mode after a focus call makes the driver apply flashOn again.
	 */
	private void updateFlashMode() {
		Camera.Parameters parameters = camera.getParameters();
		if (flashOn) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		} else {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		camera.setParameters(parameters);
	}

	/**
	 * Turns pinch gestures into zoom steps. Returning true consumes each scale step, so the next
	 * scale factor is measured from the latest span.
	 */
	private class ZoomScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (camera != null) {
				float scaleFactor = detector.getScaleFactor();
				zoomByScale(scaleFactor);
			}
			return true;
		}
	}
	
	/**
	 * Multiplies the current ratio by the gesture factor, then looks for the nearest supported
	 * level in the gesture's direction. From ratio 150 with scaleBy 1.2, f is 1.8 and the upward
	 * scan stops at the first ratio of 180 or more. If no level qualifies, the index does not
	 * change.
	 */
	public void zoomByScale(float scaleBy) {
		if (camera != null && zoomSupported) {
			float f = (float) (zoomRatios.get(zoomIndex)) / 100f
					* scaleBy;
			int index = zoomIndex; // If nothing found then do not change.
			// Results at or below 1.0x go straight to level 0, and results at or past the top
			// ratio go to maxZoom.
			if (f <= 1f) {
				index = 0;
			} else if (f >= (float) (zoomRatios.get(maxZoom)) / 100f) {
				index = maxZoom;
			} else if (scaleBy > 1f) {
				for (int i = zoomIndex; i < zoomRatios.size(); i++) {
					if ((float) (zoomRatios.get(i)) / 100f >= f) {
						index = i;
						break;
					}
				}
			} else {
				for (int i = zoomIndex; i >= 0; i--) {
					if ((float) (zoomRatios.get(i)) / 100f <= f) {
						index = i;
						break;
					}
				}
			}
			setZoomIndex(index);
		}
	}

	/**
	 * Clamps the index to 0..maxZoom and does nothing if it is unchanged. If the driver rejects
	 * the value, zoomIndex keeps its old value.
	 */
	public void setZoomIndex(int index) {
		if (index < 0) {
			index = 0;
		}
		if (index > maxZoom) {
			index = maxZoom;
		}
		if (index != zoomIndex) {
			if (camera != null) {
				Parameters parameters = camera.getParameters();
				if (parameters.isZoomSupported()) {
					parameters.setZoom(index);
					try {
						camera.setParameters(parameters);
						zoomIndex = index;
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					resetFocusAndMetering();
				}
			}
		}
	}

	/**
	 * Buckets the device angle into 0, 90, 180 or 270. The last value before disable() is passed
	 * to processCapturedImage.
	 */
	class OrientationListener extends OrientationEventListener {
		int orientation;

		public OrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int rotation) {
			// 100 maps to 90, and 225 falls to 270 because the 180 bucket excludes it.
			// ORIENTATION_UNKNOWN (-1) lands in 0.
			if ((rotation <= 45) || (rotation > 315)) {
				orientation = 0;
			} else if ((rotation > 45) && (rotation <= 135)) {
				orientation = 90;
			} else if ((rotation > 135) && (rotation < 225)) {
				orientation = 180;
			} else {
				orientation = 270;
			}
		}

		public int getOrientation() {
			return orientation;
		}
	}

	/**
	 * Releasing here as well covers a stop that was not preceded by a release in onPause.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		cameraOpenFailed = false;
		if (camera != null)
			releaseCamera();
	}

	/**
	 * Finishes this screen when the close broadcast registered in onCreate arrives.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.kk.zhubojie.close.custom.camera.page")) {
				CustomCameraActivity.this.finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		if (closeReceiver != null) 
			unregisterReceiver(closeReceiver);
	}
}
