/*
 * Adapts a list of PicInfo images to grid cells, each inflated from a layout and reused through a
 * holder kept in the view's tag. getView picks the layout and holder from getItemViewType, then
 * sizes the image view and loads the picture through the shared ImageLoader with a placeholder.
 * Square cells are itemSize pixels on a side, computed once from the screen width, and that size
 * is appended to the image URL. ImageClickListener opens ImagePagerWithWHActivity with the whole
 * list and a start index, so the Context must be an Activity and the list must be Serializable.
 */
package com.kk.zhubojie.hot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.roundimageview.RoundedImageView;

import java.io.Serializable;
import java.util.List;

import multi_image.ImagePagerWithWHActivity;

public class HotImageAdapter extends BaseAdapter {

	private Context context = null;
	
	private List<PicInfo> images;
	
	private LayoutInflater inflater;
	
	private int screenWidth;
	
	private int itemSize;
	
	/**
	 * Grid cells use the small placeholder for loading, an empty URL and failure; the pager's big
	 * options set no failure image.
	 */
	private DisplayImageOptions smallOptions;
	private DisplayImageOptions bigOptions;
	
	public HotImageAdapter(Context context, List<PicInfo> images) {
		this.context = context;
		this.images = images;
		
		if (this.inflater == null) {
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		this.smallOptions = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.pic_small)
						.showImageForEmptyUri(R.drawable.pic_small).showImageOnFail(R.drawable.pic_small)
						.cacheInMemory(true).cacheOnDisk(true).build();
		this.bigOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_pic_big)
				.showImageForEmptyUri(R.drawable.user_pic_big)
				.cacheInMemory(true).cacheOnDisk(true).build();
		
		screenWidth = ToolUtils.getScreenWidth(context);
		// Three cells across after removing 40dp: on a 1080px screen at density 3, (1080 - 120) /
		// 3 = 320px per side.
		itemSize = (ToolUtils.getScreenWidth(context) - ToolUtils.dpToPx(this.context, 40.0F)) / 3;
	}

	@Override
	public int getCount() {
		// Unlike getItem, this reads the list without a null check, so the adapter needs a
		// non-null list.
		return images.size();
	}

	@Override
	public Object getItem(int index) {
		return images != null ? images.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.log("detail", "position=" + position);
		
		View itemView = null;
		ImageHolder viewHolder = null;
		WideImageHolder wideHolder = null;
		
		int type = getItemViewType(position);
		
		// New views are inflated without a parent and tagged with the holder that matches their
		// type, so the recycling branch can cast the tag back for the same type.
		if (convertView == null) {
			switch(type) {
			case 1:
				itemView = inflater.inflate(R.layout.hot_gridview_item, null);
				viewHolder = createHolder(itemView);
				itemView.setTag(viewHolder);
				break;
			case 2:
				itemView = inflater.inflate(R.layout.hot_gridview_item, null);
				viewHolder = createHolder(itemView);
				itemView.setTag(viewHolder);
				break;
			case 3:
				itemView = inflater.inflate(R.layout.hot_gridview_item_2, null);
				wideHolder = createWideHolder(itemView);
				itemView.setTag(wideHolder);
				break;
			default:
				break;
			}
		} else {
			switch(type) {
			case 1:
				itemView = convertView;
				viewHolder = (ImageHolder)itemView.getTag();
				break;
			case 2:
				itemView = convertView;
				viewHolder = (ImageHolder)itemView.getTag();
				break;
			case 3:
				itemView = convertView;
				wideHolder = (WideImageHolder)convertView.getTag();
				break;
			default:
				itemView = convertView;
				break;
			}
		}
		
		PicInfo picInfo = images.get(position);
		switch(type) {
		case 1:
			// Forces the image view to a square cell, then asks for the picture at that size: with
			// itemSize 320, a URL ending in /abc becomes /abc/320x320.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(itemSize, itemSize);
			viewHolder.image.setLayoutParams(layout);
			
			String url = picInfo.getUrl() + "/" + itemSize + "x" + itemSize;
			ImageLoader.getInstance().displayImage(url, viewHolder.image, smallOptions);
			break;
		case 2:
			int height = (int)(screenWidth * (picInfo.getHeight() / picInfo.getWidth()));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, height);
			viewHolder.image.setLayoutParams(lp);
			ImageLoader.getInstance().displayImage(picInfo.getUrl(), viewHolder.image, smallOptions);
			
			break;
		case 3:
			PicInfo picInfo2 = images.get(1);
			
			loadImage(picInfo, wideHolder.image);
			
			wideHolder.image.setOnClickListener(new ImageClickListener(0));
			
			break;
		default:
			break;
		}
		
		return itemView;
	}
	
	// Sizes the view to the image, limited to the screen width and at least one grid cell wide
	private void loadImage(PicInfo picInfo, RoundedImageView imageView) {
		int height = 0;
		int width = 0;
		// Pictures narrower than the screen keep their own pixel size; for example 500x400 on a
		// 1080px screen stays 500x400, and since 500 is at least itemSize 320 no widening follows.
		if (picInfo.getWidth() < screenWidth) {
			height = (int) picInfo.getHeight();
			width =  (int) picInfo.getWidth();
		} else {
			height = (int)(screenWidth * (picInfo.getHeight() / picInfo.getWidth()));
			width = screenWidth;
		}
		// A picture narrower than one cell is widened to itemSize, with its height scaled by the
		// picture's aspect ratio.
		if (width < itemSize) {
			width = itemSize;
			height = (int)(itemSize * (picInfo.getHeight() / picInfo.getWidth()));
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		imageView.setLayoutParams(lp);
		
		String url = picInfo.getUrl();
		ImageLoader.getInstance().displayImage(url, imageView, smallOptions);	
	}
	
	private ImageHolder createHolder(View view) {
		ImageHolder holder = new ImageHolder();
		holder.image = (RoundedImageView)view.findViewById(R.id.hot_girdview_item_iv);
		return holder;
	}
	
	private WideImageHolder createWideHolder(View view) {
		WideImageHolder holder = new WideImageHolder();
		holder.image = (RoundedImageView)view.findViewById(R.id.hot_girdview_item_iv);
		return holder;
	}
	
	public class ImageHolder {
		public RoundedImageView image;
	}
	public class WideImageHolder {
		public RoundedImageView image;
	}
	
	/**
	 * Each listener holds one start index, while the intent carries the full list so the pager can
	 * move through every image from there.
	 */
	class ImageClickListener implements android.view.View.OnClickListener {
		
		private int position;
		
		public ImageClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ImagePagerWithWHActivity.class);
			// The cast throws ClassCastException if the list implementation isn't Serializable.
			intent.putExtra("image_urls", (Serializable)images);
			intent.putExtra("image_index", position);
			// The pager is set up through a static configure call before it starts, which passes
			// in the big placeholder options.
			ImagePagerWithWHActivity.configure(R.drawable.header, R.drawable.article_img_loading, bigOptions, true, true);
			// The transition override must follow startActivity and needs the Context to be an
			// Activity; any other Context fails the cast.
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.disappear_bottom_right_in,
					R.anim.disappear_bottom_right_out);
		}
	}
}
