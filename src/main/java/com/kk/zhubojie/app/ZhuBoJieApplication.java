/*
 * Application object that publishes itself as the shared instance and, only in the main process,
 * sets up the image loader and creates the storage directories. It also reads the channel from
 * manifest meta-data and returns the version name and device ids for callers.
 */
package com.kk.zhubojie.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.log.Logger;

import java.io.File;
import java.io.IOException;

public class ZhuBoJieApplication extends ProcessAwareApplication {	
	private int umengChannel = -1;
	
	static {
		Logger.setDebug(false);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug("ZhuBoJieApplication", "application on create");
		// Assigned in every process, before the main-process check; getInstance2 returns this
		// value cast to this class.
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
		DiskCache diskCache;
		try {
			// LRU disk cache with no size limit (0) but at most 250 files; if it cannot be
			// created, an unlimited cache in the same directory is used instead.
			diskCache = new LruDiskCache(cacheDir, null, new Md5FileNameGenerator(), 0, 250);
		} catch (IOException e) {
			diskCache = new UnlimitedDiskCache(cacheDir);
		}
		// Four loader threads at priority 3 take tasks in FIFO order, and only one size of each
		// image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()	
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCache(diskCache)
				.threadPoolSize(4)
				.diskCacheFileCount(250)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}
	
	public int readChannelFromMetaData() {
		int i = 0;
		try {
			// 128 is PackageManager.GET_META_DATA, without which metaData would be null; a missing
			// key reads as 0, as does an unknown package.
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

	/**
	 * The device's own id (its Android id), "" when there is none. Context.getDeviceId is another
	 * thing: the id of a virtual device.
	 */
	public String getAndroidId() {
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * The SIM's subscriber id, "" when there is no SIM or the system withholds it.
	 */
	public String getImsi() {
		try {
			String imsi = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (SecurityException e) {
			return "";
		}
	}
}
