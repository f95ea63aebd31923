/*
 * A Runnable that, each time it runs, posts an empty message with the stored what code to the
 * given handler.
 */
package com.kk.component.views;

import android.os.Handler;

public class SendMessageTask implements Runnable {
	
	private volatile int what;
	private Handler handler;

	public SendMessageTask(int what, Handler handler) {
		this.what = what;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		handler.sendEmptyMessage(what);
	}

}
