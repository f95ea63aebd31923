/*
 * Static helpers for camera recording setup. getCameraDisplayOrientation combines a camera's
 * mounted orientation with the screen rotation from getDisplayDegrees to get the angle a preview
 * must be turned by. createAudioConfig builds a RecordConfig from an audio grade. The methods
 * share no state.
 */
package com.kk.zhubojie.publish;

import android.app.Activity;
import android.content.ContentValues;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

public class CameraHelper {
	
	public static ContentValues sharedValues = null;
	
	public static int getCameraDisplayOrientation(final Activity activity, int cameraId){
		
		int rotation = 0;
		// On SDK levels up to FROYO no camera info is read, and the method returns 0.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			 Camera.getCameraInfo(cameraId, info);
			 int degrees = getDisplayDegrees(activity);
			 // Front example: sensor 270 and screen 90 give (270+90)%360=0, then (360-0)%360=0.
			 // Back example: sensor 90 and screen 270 give (90-270+360)%360=180.
			 if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				 rotation = (info.orientation + degrees) % 360;
				 rotation = (360 - rotation) % 360;  // compensate the mirror
			 } else {  // back-facing
				 rotation = (info.orientation - degrees + 360) % 360;
			 }
		}
		return rotation;
	 }
	
	public static int getDisplayDegrees(Activity activity) {
		int rotation = 0;
		// A rotation value outside the four cases leaves the result at 0.
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0: rotation = 0; break;
        case Surface.ROTATION_90: rotation = 90; break;
        case Surface.ROTATION_180: rotation = 180; break;
        case Surface.ROTATION_270: rotation = 270; break;
		}
		return rotation;
	}
	
	
	public static RecordConfig createAudioConfig(int audioGrade){
		RecordConfig config = new RecordConfig();
		// Grades 2, 1 and 0 each set a bitrate and a quality. Any other grade returns the
		// constructor defaults of 96000 and 12.
		if(audioGrade == 2){
			config.setAudioBitrate(128 * 1000);
			config.setAudioQuality(0);
		}else if(audioGrade == 1){
			config.setAudioBitrate(128 * 1000);
			config.setAudioQuality(5);
		}else if(audioGrade == 0){
			config.setAudioBitrate(96 * 1000);
			config.setAudioQuality(20);
		}
		return config;
	}

	
	public static int toSampleCount(int v){
		// The int cast truncates the quotient toward zero.
		return (int)(v / 0.0441);
	}
}
