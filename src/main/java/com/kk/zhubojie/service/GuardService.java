/*
 * Checks whether the push process is still alive each time the service is started. onStart posts a
 * check message to a handler on the service's own worker thread. That handler scans the running
 * processes, and if no process name contains ":xg_service_v2", it posts a restart message to a
 * main-thread handler. The restart handler re-initialises XG push when a user is logged in.
 * onDestroy stops the worker thread.
 */
package com.kk.zhubojie.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.XGPushUtil;
import com.zaltatro.framework.component.log.Logger;

import java.util.List;

public class GuardService extends Service {
	protected HandlerThread workerThread;
	protected ProcessCheckHandler processHandler;
	private final int checkMessage = 1;
	//reset	
	private final int restartMessage = 2;
	
	public GuardService() {
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate(){
		// onCreate runs before onStart, so processHandler exists by the time a start request posts
		// to it.
		workerThread = new HandlerThread("guard thread");
		workerThread.start();
		processHandler = new ProcessCheckHandler(workerThread.getLooper());
	}
	
	// checks on the worker thread whether the XG push process is still alive
	public class ProcessCheckHandler extends Handler {
        public ProcessCheckHandler(Looper looper) {
        	super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch(msg.what) {
            case checkMessage:
            {
	            ActivityManager activityManager = (ActivityManager) ZhuBoJieApplication.getInstance2().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	            List<RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
	            
	            Boolean isRunning = false;
	    		for (RunningAppProcessInfo appProcess : appProcessList) {
	    			if(TextUtils.indexOf(appProcess.processName, ":xg_service_v2") >= 0) {
	    				isRunning = true;
	    				break;
	    			}
	    		}
	    		
	    		if(isRunning) {
	    			Logger.debug("TPushReceiver", "XG Process is Running return");
	    		} else {
		    		Message restartMsg = restartHandler.obtainMessage();
		    		restartMsg.what = restartMessage;
					restartHandler.sendMessage(restartMsg);
					Logger.debug("TPushReceiver", "XG Process is stoped;reset XG");
	    		}
	    	}    			
    			break;
    		default:
    			break;
    		}
        }
    }
	@Override
	public void onStart(Intent intent, int startId) {
		// Dropping any pending check first means repeated starts queue at most one check.
		processHandler.removeMessages(checkMessage);
		processHandler.sendEmptyMessage(checkMessage);		
	}
	
	/**
	 * Created during field initialisation with the no-argument constructor, so it binds to the
	 * looper of the thread constructing the service, the main thread. The XG re-init therefore
	 * runs there, not on the worker thread.
	 */
	private Handler restartHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case restartMessage:
				// No restart is attempted while no user is logged in.
				if (UserManager.isLoggedIn()) {
					XGPushUtil.initXGPush(ZhuBoJieApplication.getInstance2().getApplicationContext());
				}
				break;
			}
		}
	};
	
	public void onDestroy(){
		super.onDestroy();
		
		if(processHandler != null) {
			// Quitting the looper ends the worker thread and discards any queued checks.
			processHandler.getLooper().quit();
		}
	}
	
}
