/*
 * Shows an anchor's photo album as a single list row holding a grid. When there are no photos and
 * empty display is off, it shows a placeholder row instead. getView builds a fresh
 * PhotoGridAdapter on every call from the current photos, the add-button flag, the maximum count
 * and the click listener. As a result, values changed through the setters take effect at the next
 * getView.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.kk.zhubojie.R;
import com.kk.zhubojie.hot.GrapeGridview;

import java.util.List;

/**
 * 主播主页的相册gridview adapter
 */
public class AnchorPhotoAdapter extends BaseAnchorAdapter {
	private Context context = null;

	final int viewTypeCount = 2;
	final int typeEmpty = 0;
	final int typeItem = 1;

	private List<String> photos;
	private PhotoGridAdapter gridAdapter;
	/**
	 * Defaults to 9 and is passed to each new grid adapter; setMaxCount affects only grids built
	 * afterwards.
	 */
	private int maxCount = 9;		//最多显示9个
	private DisplayImageOptions photoOptions;
	private LayoutInflater inflater;
	private View.OnClickListener itemClickListener;
	
	/**
	 * Also passed to the grid as the add-button flag, so when it is true the row is shown even
	 * with no photos.
	 */
	private boolean showWhenEmpty;		//没有相册时，是否显示这个控件

	public AnchorPhotoAdapter(Context context) {
		super(context);
		this.context = context;
		if (inflater == null)
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_small)
				.showImageForEmptyUri(R.drawable.pic_small)
				.showImageOnFail(R.drawable.pic_small)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	/**
	 * Keeps the caller's list by reference and refreshes, so the grid is rebuilt from it.
	 */
	public void setPhotos(List<String> photos) {
		this.photos = photos;
		notifyDataSetChanged();
	}
	
	public void setShowWhenEmpty(boolean show) {
		this.showWhenEmpty = show;
	}
	
	public void setOnItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}
	
	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}
	
	@Override
	public int getCount() {
		// Always one row: either the whole album as one grid, or the placeholder.
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		//没有相册
		if (showWhenEmpty == false && (photos == null || photos.size() == 0)) {
			return typeEmpty;
		} else {
			return typeItem;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		int type = getItemViewType(position);
		PhotoViewHolder photoHolder = null;
		
		switch (type) {
		// The placeholder is inflated anew each time, even when a convertView is passed in.
		case typeEmpty:
			view = View.inflate(context, R.layout.no_content_style_layout, null);
			break;
		case typeItem:
			if (view == null) {
				photoHolder = new PhotoViewHolder();
				
				view = inflater.inflate(R.layout.anchor_photo_layout, null);
				photoHolder.gridView = (GrapeGridview) view.findViewById(R.id.anchor_photo_gridview);
				
				view.setTag(photoHolder);
			} else {
				photoHolder = (PhotoViewHolder) view.getTag();
			}
			
			gridAdapter = new PhotoGridAdapter(context, photos);
			gridAdapter.setShowAddButton(showWhenEmpty);
			gridAdapter.setMaxCount(maxCount);
			gridAdapter.setAddClickListener(itemClickListener);
			photoHolder.gridView.setAdapter(gridAdapter);
			break;
		}
		return view;
	}
	
	public void setMaxCount(int max) {
		this.maxCount = max;
	}
	
	
	private static class PhotoViewHolder {
		GrapeGridview gridView;
	}
}
