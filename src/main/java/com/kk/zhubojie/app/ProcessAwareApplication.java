/*
 * Finds at startup whether the app runs in its main process or in a named secondary process, by
 * matching this process's id against the running process list. Subclasses call isMainProcess to
 * limit setup to the main process, and any name that matches neither counts as main.
 */
package com.kk.zhubojie.app;

import android.app.ActivityManager;
import android.content.Context;

import com.zaltatro.framework.component.base.BaseApplication;

import java.util.List;

public class ProcessAwareApplication extends BaseApplication {
  /**
   * Replaced by the package name in onCreate before checkProcess runs.
   */
  private String mainProcessName = "com.zaltatro.xiaozhan";

  private final String secondaryProcessName = "com.zaltatro.xiaozhan.bdmap";

  /**
   * -1 until checkProcess runs, so isMainProcess returns false before onCreate.
   */
  private int processType = -1;

  @Override
  public void onCreate() {
    super.onCreate();
    mainProcessName = getPackageName();
    checkProcess();
  }

  public boolean isMainProcess() {
    return processType == 0;
  }

  private void checkProcess() {
    String procName = getCurrentProcessName();
    if (mainProcessName.equals(procName))
      processType = 0;
    else if (secondaryProcessName.equals(procName))
      processType = 1;
    else
      processType = 0;
  }

  private String getCurrentProcessName() {
    int pid = android.os.Process.myPid();

    ActivityManager mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

    List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();
    if ((appProcessList != null) && (appProcessList.size() > 0)) {
      for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
        if (appProcess.pid == pid) {
          return appProcess.processName;
        }
      }
    }

    // An empty name matches neither known name, so checkProcess treats an unfound process as main.
    return "";
  }
}
