/*
 * Downloads a new app package in a service, mirrors its progress in a notification and then opens
 * the system installer. onStartCommand reads the file path, download URL and icon from the intent,
 * posts the notification, creates the handler and hands the download to the remote service with a
 * DownloadListener. The listener turns callbacks into messages for DownloadHandler, which updates
 * the notification's custom views and, on completion or failure, reposts it with a final text.
 * Success queues a second message that starts the installer and stops the service. The handler has
 * to exist before the first callback, which is why it is created before invoke.
 */
package com.kk.zhubojie.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.kk.zhubojie.R;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.zaltatro.download.DownloadCallback;
import com.zaltatro.download.DownloadFile;
import com.zaltatro.framework.service.NetworkConfig;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.service.DownloadDataStore;
import com.zaltatro.framework.service.IRemoteService;
import com.zaltatro.framework.service.ServiceBase;
import com.zaltatro.framework.service.ServiceBridge;

import java.io.File;

public class DownloadStartService extends ServiceBase {
	private final int stateIdle = 0;
	private final int stateDownloading = 1;
	private final int stateFinished = 2;
	private final int stateFailed = 3;
	private final int stateCancelled = 4;
	private final int stateStarting = 5;
	private final int stateRetrying = 6;
	private final int stateUnknown = 7;
	
	/**
	 * Message codes for DownloadHandler's what field; the handler also handles the plain value 1
	 * separately.
	 */
	private final int msgDownloadDone = 0x00010001;
	private final int msgDownloadFailed = 0x00010002;
	private final int msgProgress = 0x00010003;
	private final int msgOpenInstaller = 0x00010004;
	
	/**
	 * Path from the latest start intent; the installer step reads it when it runs, so a later
	 * start with another path changes which file is opened.
	 */
	private String filePath = "";
  private int downloadState = stateDownloading;
  private UpdateChecker.UpdateInfo updateInfo = null;
	
	/**
	 * Created on each start that has a path and URL; sendStateMessage and sendMessage use it, so
	 * callbacks must not arrive before it is set.
	 */
	private DownloadHandler handler = null;
	
	/**
	 * Kept as fields so the handler can change and repost the same notification instead of
	 * building a new one.
	 */
	private NotificationManager notificationManager = null;
	private Notification notification = null;
	private PendingIntent pendingIntent = null;
	RemoteViews notificationView = null;
	  
  @Override
  protected DownloadDataStore createStore() {
    return new DownloadDataStore();
  }

  @Override
  protected NetworkConfig createNetworkConfig() {
    return new NetworkConfig();
  }
	
	@Override
  @Deprecated
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // With a null intent the base class is not called and 0 is returned, which is
    // Service.START_STICKY_COMPATIBILITY.
    int result = 0;
    if (intent != null) {
      int iconId = intent.getIntExtra("ICON_ID", 0);
      filePath = intent.getStringExtra("FILE_PATH");
      String url = intent.getStringExtra("APP_URL");
      // Both extras must be present to start a download; otherwise only the base handling runs.
      if (filePath != null && url!= null) {
        downloadState = stateCancelled;
        showNotification(iconId);
        handler = new DownloadHandler();
        IRemoteService remoteService = getService();
        remoteService.invoke(url, filePath, new DownloadListener());
        ServiceBridge.setRemote(remoteService);
      }
      result = super.onStartCommand(intent, flags, startId);
    }
    return result;
  }
  
  @Override
  public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }
  
  private void showNotification(int iconId) {  
    // The notification uses a custom layout whose progress bar starts at 0 of a maximum of 100.
    notificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    notification = new Notification();
  
    notificationView = new RemoteViews(getPackageName(), R.layout.notification_item);
    notificationView.setImageViewResource(R.id.notificationImage, iconId);
    notificationView.setTextViewText(R.id.notificationTitle, "正在下载");
    notificationView.setTextViewText(R.id.notificationPercent, "0%");
    notificationView.setProgressBar(R.id.notificationProgress, 100, 0, false);
    
    notification.tickerText = "新版主播街下载";
    notification.contentView = notificationView;
    notification.icon = iconId;
    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; tapping the
    // notification during the download opens CancelUpdateActivity.
    Intent intent = new Intent(DownloadStartService.this, CancelUpdateActivity.class);
	  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  pendingIntent = PendingIntent.getActivity(DownloadStartService.this, 0, intent, 0);
	  notification.contentIntent = pendingIntent;
	    
    // Every notify here uses the same id, so each update replaces this notification instead of
    // adding another.
    notificationManager.notify(1238801, notification);
  }
  
	private class DownloadListener extends DownloadCallback {
    private long downloadedBytes = 0;
    private long totalBytes = 1;

    @Override
    public void onProgressChanged(DownloadFile downloadUrl, int state) {
      super.onProgressChanged(downloadUrl, state);

      // 5: finished, 4: no progress to report
      if (state == 5) {
        sendStateMessage(msgDownloadDone);
      } else if (state != 4) {
        downloadedBytes = downloadUrl.getDownloadedSize();
        totalBytes = downloadUrl.getFileSize();
        // Multiplying before dividing in long arithmetic keeps the percentage: 3,500,000 of
        // 10,000,000 bytes gives 350,000,000 / 10,000,000 = 35.
        int percent = (int)(downloadedBytes * 100 / totalBytes);
        // Progress travels as a message so the notification is updated on the handler's thread
        // rather than the callback's.
        Message message = new Message();
        message.arg1 = percent;
        message.what = msgProgress;
        sendMessage(message);
      }
    }
    
    @Override
    public void onError(DownloadFile downloadUrl, int errorType) {
      super.onError(downloadUrl, errorType);
      Logger.debug("download", "errorTyep = " + errorType);
      downloadState = stateRetrying;
      sendStateMessage(msgDownloadFailed);
    }
  }
	
	private void sendStateMessage(int state) {
    handler.sendEmptyMessage(state);
  }

  private void sendMessage(Message message) {
    handler.sendMessage(message);
  }
	
	private class DownloadHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
      // ACTION_VIEW with the package MIME type on the downloaded file opens the system installer;
      // the service stops once it has launched it.
      case msgOpenInstaller: {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("android.intent.action.VIEW");
				intent.setDataAndType(
				      Uri.fromFile(new File(filePath)),
				      "application/vnd.android.package-archive");
				startActivity(intent);// 启动新的activity
				DownloadStartService.this.stopSelf();
    	break;
      }
      // Reposts the notification with a finished text, a tap action that opens the installer and
      // auto-cancel, then queues msgOpenInstaller so the installer also opens on its own.
      case msgDownloadDone: {
        //start the installer
        Uri uri = Uri.fromFile(new File(filePath));
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        PendingIntent pi = PendingIntent.getActivity(DownloadStartService.this, 0, i, 0);
        notification.setLatestEventInfo(DownloadStartService.this, "主播街", "下载成功", pi);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = "新版主播街下载完成";
        notificationManager.notify(1238801, notification);
        handler.sendEmptyMessage(msgOpenInstaller);
        break;
      }
      // Reposts with a failure text; a tap still opens CancelUpdateActivity through the stored
      // pendingIntent, and the service stops.
      case msgDownloadFailed: {
        notification.tickerText = "新版主播街下载失败";
        notification.setLatestEventInfo(DownloadStartService.this, "主播街", "下载失败", pendingIntent);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(1238801, notification);
        DownloadStartService.this.stopSelf();
        break;
      }
      // Changing the custom views alone does not refresh the shade; notifying again with the same
      // id pushes the new percentage.
      case msgProgress: {
	      int percent = message.arg1;
	      notificationView.setTextViewText(R.id.notificationPercent,  percent + "%");
	      notificationView.setProgressBar(R.id.notificationProgress, 100, percent, false);
	      notificationManager.notify(1238801, notification);
	      break;
      }
      // Code 1 shows a network error dialog built on the service context.
      case 1: {
      	  NoNetDialog dialog = new NoNetDialog(DownloadStartService.this);
      	  dialog.setNoNetTextRes(R.string.unite_net_error);
      	  dialog.show();
      	  break;
      }
      default:
        break;
      }
    }
  }
}
