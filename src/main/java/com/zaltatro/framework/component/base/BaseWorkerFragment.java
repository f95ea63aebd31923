/*
 * Adds to BaseFragment a HandlerThread started in onCreate; postToWorker and postEmptyToWorker
 * queue messages on it, WorkerHandler delivers each to the abstract onWorkerMessage on that
 * thread, and onDestroy quits its looper.
 */
package com.zaltatro.framework.component.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public abstract class BaseWorkerFragment extends BaseFragment {
	protected WorkerHandler workerHandler;
	protected HandlerThread workerThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		workerThread = new HandlerThread("activity worker:" + this.getClass().getSimpleName());
		workerThread.start();
		workerHandler = new WorkerHandler(workerThread.getLooper());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops any messages still queued and ends the thread.
		if (workerHandler != null && workerHandler.getLooper() != null)
			workerHandler.getLooper().quit();
	}

	protected void postToWorker(Message msg) {
		// Before onCreate the handler is null, so the message is discarded rather than throwing.
		if (workerHandler != null) {
			workerHandler.sendMessage(msg);
		}
	}

	protected void postEmptyToWorker(int what) {
		if (workerHandler != null) {
			workerHandler.sendEmptyMessage(what);
		}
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
