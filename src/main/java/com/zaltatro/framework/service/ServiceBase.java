/*
 * Android service base that owns one DownloadEngine and releases it in onDestroy. The engine is
 * built in onCreate from a store supplied by the subclass and an optional network config. Bound
 * clients reach the engine through a Binder whose two calls pass straight to it.
 */
package com.zaltatro.framework.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zaltatro.download.IDataListener;
import com.zaltatro.download.IDataStore;
import com.zaltatro.download.INetworkConfig;
import com.zaltatro.download.engine.DownloadEngine;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.service.BaseService;

/**
 * 类描述：服务基类
 */
public abstract class ServiceBase extends BaseService {


	private DownloadEngine engine;
	
	/**
	 * Created together with the service object, before onCreate runs, so binder calls work only
	 * after onCreate has assigned engine.
	 */
	private IBinder binder = new ServiceBinder();
	
	@Override
	public void onCreate() {
		engine = new DownloadEngine(createStore(), Logger.getInstance());
		INetworkConfig config = createNetworkConfig();
		// Subclasses may return null, and the engine is then given no config.
		if (config != null) {
			engine.setNetworkConfig(config);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public IRemoteService getService(){
		return (IRemoteService)binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		engine.release();
	}
	
	protected abstract IDataStore createStore();
	
	protected abstract INetworkConfig createNetworkConfig();

	class ServiceBinder extends Binder implements IRemoteService	{
		@Override
		public boolean invoke(String uri, String data, IDataListener dataListener) {
			return engine.invoke(uri, data, dataListener);
		}

		@Override
		public int queryState(String key) {
			return engine.queryState(key);
		}
	}
	
}
