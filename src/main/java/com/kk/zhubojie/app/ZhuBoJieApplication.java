package com.kk.zhubojie.app;

import android.content.Context;
import android.content.pm.PackageManager;

import com.a.a.b.ImageLoader;
import com.a.a.b.ImageLoaderConfiguration;
import com.a.a.b.a.QueueProcessingType;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.log.Logger;

import java.io.File;

public class ZhuBoJieApplication extends ProcessAwareApplication {	
	private int umengChannel = -1;
	
	static {
		Logger.setDebug(false);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug("ZhuBoJieApplication", "application on create");
		instance = this;
		if(isMainProcess()) {		
			initImageLoader(this);	
			StoragePath.createDirectories();
			if (Logger.isDebug()) {
			}
		}
	}
	
	private void initImageLoader(Context context) {               	
		File cacheDir = new File(StoragePath.imageCacheDir);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.b(3)
				.a()	
				.a(new com.a.a.a.a.b.c())
				.a(new com.a.a.a.a.a.b(cacheDir))
				.a(4)
				.c(250)
				.a(QueueProcessingType.FIFO)
				.b()
				.c();
		ImageLoader.getInstance().init(config);
	}
	
	public int readChannelFromMetaData() {
		int i = 0;
		try {
			i = getPackageManager().getApplicationInfo(getPackageName(), 128).metaData.getInt("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return i;
	}
	
	public String getVersionName() {
		return ToolUtils.getVersionName(getApplicationContext());
	}
	
	@Override
	public void onLowMemory() {
		System.gc();
		super.onLowMemory();
	}
	
	public static ZhuBoJieApplication getInstance2() {
		return (ZhuBoJieApplication)instance;
	}

	public void setUmengChannel(int umengChannel) {
		this.umengChannel = umengChannel;
	}

	public int getUmengChannel() {
		return umengChannel;
	}
}
