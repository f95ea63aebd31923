/*
 * Adds to BaseFragmentActivity a HandlerThread started in onCreate; postToWorker and
 * postEmptyToWorker queue work on it, WorkerHandler runs onWorkerMessage there, and onDestroy
 * quits the looper.
 */
package com.zaltatro.framework.component.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public abstract class BaseWorkerFragmentActivity extends BaseFragmentActivity {
	protected WorkerHandler workerHandler;
	private HandlerThread workerThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		workerThread = new HandlerThread("activity worker:" + this.getClass().getSimpleName());
		workerThread.start();
		workerHandler = new WorkerHandler(workerThread.getLooper());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Once the looper quits, queued messages are discarded and later sends fail.
		if (workerHandler != null && workerHandler.getLooper() != null)
			workerHandler.getLooper().quit();
	}

	protected void postToWorker(Message msg) {
		// Unlike the fragment variant there is no null check, so calling this before onCreate
		// throws a NullPointerException.
		workerHandler.sendMessage(msg);
	}

	protected void postEmptyToWorker(int what) {
		workerHandler.sendEmptyMessage(what);
	}

	protected abstract void onWorkerMessage(Message msg);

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
