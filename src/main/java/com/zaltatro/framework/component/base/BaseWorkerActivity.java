/*
 * Extends BaseActivity with a background HandlerThread started in onCreate, whose WorkerHandler
 * runs the abstract onWorkerMessage off the main thread, and quits that thread's looper in
 * onDestroy.
 */
package com.zaltatro.framework.component.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public abstract class BaseWorkerActivity extends BaseActivity {
	protected WorkerHandler workerHandler;
	protected HandlerThread workerThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		workerThread = new HandlerThread("activity worker:" + this.getClass().getSimpleName());
		workerThread.start();
		workerHandler = new WorkerHandler(workerThread.getLooper());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper discards messages still queued, so work not yet started is dropped
		// and the thread ends.
		if (workerHandler != null && workerHandler.getLooper() != null)
			workerHandler.getLooper().quit();
	}

	protected abstract void onWorkerMessage(Message msg);

	@SuppressLint("HandlerLeak")
	public class WorkerHandler extends Handler {
		WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			onWorkerMessage(msg);
		}
	}
}
