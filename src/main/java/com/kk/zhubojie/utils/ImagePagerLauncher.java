/*
 * Opens the full-screen image pager activity on a list of pictures, starting at a chosen index and
 * using a slide transition. The two entry points differ only in the display options they pass to
 * the pager. failOptions shows the failure picture while an image loads, and userPicOptions shows
 * a user placeholder instead.
 */
package com.kk.zhubojie.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.kk.zhubojie.R;
import com.kk.zhubojie.model.PicInfo;

import java.io.Serializable;
import java.util.List;

import multi_image.ImagePagerWithWHActivity;

public class ImagePagerLauncher {
	
	/**
	 * Built once and shared by every launch; images are cached both in memory and on disk.
	 */
	private static DisplayImageOptions failOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.loading_fail_big)
	.showImageOnFail(R.drawable.loading_fail_big)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.build();
	
	private static DisplayImageOptions userPicOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.user_pic_big)
	.showImageOnFail(R.drawable.loading_fail_big)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.build();
	/**
	 * The list is passed as a Serializable extra, so it must be a Serializable list implementation
	 * or the cast throws.
	 */
	public static void startImagePager(List<PicInfo> urls,
			Context context, int index,boolean showTab,boolean showClickSave,String umengEventId) {
		Intent imagePagerIntent = new Intent(context, ImagePagerWithWHActivity.class);
		imagePagerIntent.putExtra("image_urls", (Serializable)urls);
		imagePagerIntent.putExtra("image_index", index);
		// The event id extra is added only when one is given, so the pager finds it absent rather
		// than null.
		if(umengEventId != null)
			imagePagerIntent.putExtra("umengEventId",umengEventId);
		// configure is called before startActivity, so the pager already has its settings when it
		// opens.
		ImagePagerWithWHActivity.configure(R.drawable.loading_fail_big, R.drawable.loading_pic_big, failOptions, showTab,showClickSave);
		context.startActivity(imagePagerIntent);
		((Activity)context).overridePendingTransition(R.anim.disappear_bottom_right_in,
				R.anim.disappear_bottom_right_out);
	}

	public static void startUserPicPager(List<PicInfo> urls,
			Context context, int index,boolean showTab,boolean showClickSave,String umengEventId) {
		Intent imagePagerIntent = new Intent(context, ImagePagerWithWHActivity.class);
		imagePagerIntent.putExtra("image_urls", (Serializable)urls);
		imagePagerIntent.putExtra("image_index", index);
		if(umengEventId != null)
			imagePagerIntent.putExtra("umengEventId",umengEventId);
		ImagePagerWithWHActivity.configure(R.drawable.loading_fail_big, R.drawable.loading_pic_big, userPicOptions, showTab,showClickSave);
		context.startActivity(imagePagerIntent);
		((Activity)context).overridePendingTransition(R.anim.disappear_bottom_right_in,
				R.anim.disappear_bottom_right_out);
	}
}
