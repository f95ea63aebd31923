/*
 * Callback receiving streamed body bytes, a final body, and integer progress.
 */
package com.zaltatro.framework.net;

/**
 * 类描述：数据回调
 */
public interface DataListener<T> {

	public abstract void onFinish(byte[] body);
	
	public abstract void onData(byte[] body);
	
	public abstract void onProgress(int value);
	
}
