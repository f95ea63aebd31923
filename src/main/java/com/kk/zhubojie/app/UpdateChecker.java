/*
 * Asks the server whether a newer app version exists and starts its download. fetchUpdateInfo
 * sends a GET with built headers, copies the status code and parses the body into an UpdateInfo.
 * parseResponse puts the download URL into the static ValueHolder, and startDownload reads it from
 * there, so a fetch must come before startDownload in the same process. startDownload builds the
 * target path from the version name, refuses paths that leave the download directory, then starts
 * DownloadStartService and binds to it with a no-op connection.
 */
package com.kk.zhubojie.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.StoragePath;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.util.ValueHolder;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class UpdateChecker {
  /**
   * Static, so each new UpdateChecker replaces the context that every instance uses.
   */
  protected static Context context = null;
  private static  boolean bound = false;
  
  public UpdateChecker(Context context) {
    this.context = context;
  }

  public class UpdateInfo {
    private boolean hasUpdate = false;
    private String title = "";
    private String releaseInfo = "";
    private int errorCode = -1;
    /**
     * Stays -1 when the request returned no response.
     */
    private int status = -1;
    private String versionName = "";
    
    private int mustUpdateTag = 0;

    /**
     * Only update_tag 1 counts as an update, after which the other keys are required. Bad JSON or
     * a missing key resets hasUpdate to false, but fields set before the failure keep their
     * values. The version name keeps the part after the last underscore, so "app_2.3.1" gives
     * "2.3.1" and a name without one is kept whole.
     */
    public void parseResponse(String json) {
      try {
    	JSONObject object = new JSONObject(json);
    	int updateTag = object.getInt("update_tag");
    	if (updateTag == 1) {
    		hasUpdate = true;
    	}
        if (hasUpdate) {
	        releaseInfo = object.getString("app_release_info");
	        ValueHolder.value = object.getString("app_url");
	        mustUpdateTag = object.getInt("must_update_tag");
	        String versionNameTemp = object.getString("app_version_name");
	        if (versionNameTemp != null) {
	          String[] s = versionNameTemp.split("_");
	          versionName = s[s.length - 1];
	        }
        }

      } catch (Exception e) {
        e.printStackTrace();
        hasUpdate = false;
      }
    }

    public boolean hasUpdate() {
      return hasUpdate;
    }

    public int getStatus() {
      return status;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public String getReleaseInfo() {
      return releaseInfo;
    }
    
    public String getVersionName() {
      return versionName;
    }

    public int getMustUpdateTag() {
      return mustUpdateTag;
    }
  }

  public UpdateInfo fetchUpdateInfo() throws ApiException, IOException {
    Map<String, Object> headers = HeaderUtil.buildHeaders(false, true);
    UpdateInfo updateInfo = new UpdateInfo();
    String responseString = "";
    LookupEntry response = HttpHelper.get(ApiUrls.appUpdate + "user=" + 1 , headers);
    if(response != null){
    	responseString = response.getLabel();
    	updateInfo.setStatus(response.getCode());
    }
    
    // An empty body leaves the defaults, so hasUpdate stays false.
    if (! TextUtils.isEmpty(responseString)) {
      updateInfo.parseResponse(responseString);
    }
    return updateInfo;
  }

  /**
   * The callbacks do nothing; the binding only keeps a connection to the already started service.
   */
  private static class EmptyServiceConnection implements ServiceConnection {
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }
  }
  
  protected static EmptyServiceConnection serviceConnection = new EmptyServiceConnection();
  
  public void startDownload(String versionName,int resId) {
	// For version "2.3.1" the file is the download directory prefix followed by "v2.3.1".
	String filePrefix = StoragePath.apkDownloadDir + "v";
	String filePath = filePrefix + versionName;
	// Rejects version names that would move the file out of the download directory, such as ones
	// with "/../".
	if (!isInSameDir(filePrefix, filePath)) {
		return;
	}
    Intent serviceIntent = new Intent(context, DownloadStartService.class);
    serviceIntent.putExtra("FILE_PATH", filePath);
    serviceIntent.putExtra("APP_URL", ValueHolder.getValue());
    serviceIntent.putExtra("ICON_ID", resId);
    context.startService(serviceIntent);
    // Flags of 0 leave out BIND_AUTO_CREATE, so the bind relies on startService above; bound
    // records whether binding succeeded.
    bound = context.bindService(new Intent().setClass(context, DownloadStartService.class),
        serviceConnection, 0);
  }

  /**
   * Compares canonical parent directories; for a prefix ending in "apk/v", "apk/v1.0" shares the
   * parent "apk" and passes, while "apk/v/../../x" resolves elsewhere and fails. Two null parents
   * count as equal, and an IOException counts as a mismatch, so the download is skipped.
   */
  private static boolean isInSameDir(String prefix, String path) {
    try {
      File baseDir = new File(prefix).getCanonicalFile().getParentFile();
      File targetDir = new File(path).getCanonicalFile().getParentFile();
      return baseDir == null ? targetDir == null : baseDir.equals(targetDir);
    } catch (IOException e) {
      return false;
    }
  }
}
