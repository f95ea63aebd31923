/*
 * Lazily created singleton that holds the application so the download service can be stopped from
 * any caller, plus a static helper that brings up the main screen. getInstance is synchronized, so
 * concurrent first calls create one instance.
 */
package com.kk.zhubojie.app;

import android.content.Context;
import android.content.Intent;

import com.kk.zhubojie.main.MainActivity;
import com.zaltatro.framework.service.ServiceBridge;

public final class ServiceController {
  private static ZhuBoJieApplication application = null;
  private static ServiceController instance = null;

  private ServiceBridge.BoundContext downloadTask = null;

  private ServiceController(ZhuBoJieApplication micloudApp) {
    application = micloudApp;
  }

  public static synchronized ServiceController getInstance() {
    if (null == instance) {
      ZhuBoJieApplication base = (ZhuBoJieApplication) ZhuBoJieApplication.getInstance();
      instance = new ServiceController(base);
    }
    return instance;
  } 

  public void stopDownloadService() {
    if (downloadTask != null) {
      ServiceBridge.unbind(downloadTask);
    } 
    // The stop goes through the application context, so it does not depend on which screen is
    // showing.
    Intent intent = new Intent(application, DownloadStartService.class);
    application.stopService(intent);
  }
  
  /**
   * 启动主界面
   * @param context
   */
  public static void startMainActivity(Context context) {
	  Intent intent = new Intent();
	  intent.setClass(context, MainActivity.class);
	  // If MainActivity is already in the task, CLEAR_TOP finishes the activities above it instead
	  // of stacking a new copy.
	  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  intent.putExtra("flag", 1);
	  context.startActivity(intent);
  }
}
