/*
 * Backs a grid of photos in square cells, each a third of the screen width less spacing, with an
 * optional trailing add-photo cell. Paths holding http or https load through ImageLoader with the
 * cell size appended; any other path is decoded from file, scaled and rotated by its EXIF
 * orientation. Every cell gets the one listener set by setAddClickListener, and photo cells also
 * carry their position as a tag so that listener can tell them apart.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.utils.ToolUtils;

import java.util.List;

public class PhotoGridAdapter extends BaseAnchorAdapter {
	private LayoutInflater inflater;
	private List<String> photoPaths;
	private boolean showAddButton;
	private Context context = null;
	/**
	 * Upper bound on photos before the add cell disappears; getCount reads it, so set it through
	 * setMaxCount before the grid draws.
	 */
	private int maxCount = 9;
	private int imageSize;
	private DisplayImageOptions displayOptions;
	private View.OnClickListener addClickListener;

	public void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
	}

	public PhotoGridAdapter(Context context) {
		super(context);
		this.context = context;
		if (inflater == null) {
			inflater = (LayoutInflater) context
					.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		}
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.photo_default)
				.showImageOnFail(R.drawable.photo_default)
				.showImageForEmptyUri(R.drawable.photo_default)
				.cacheInMemory(true).cacheOnDisk(true).build();
		// Three cells share the width after 52 dp of spacing, e.g. 1080 px at density 3 gives
		// (1080 - 156) / 3 = 308 px per side.
		imageSize = (ToolUtils.getScreenWidth(this.context) - ToolUtils.dpToPx(
				this.context, 52)) / 3;
	}

	public PhotoGridAdapter(Context context, List<String> photoPaths) {
		this(context);
		this.photoPaths = photoPaths;
	}

	public void setAddClickListener(View.OnClickListener addClickListener) {
		this.addClickListener = addClickListener;
	}

	@Override
	public int getCount() {
		int count = photoPaths.size();
		// Add cell shows only while enabled and below the limit: with maxCount 9, 4 photos give 5
		// cells but 9 photos give 9.
		if (showAddButton && count < maxCount) {
			return count + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return photoPaths != null ? photoPaths.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.hot_gridview_item, null);
			holder = new PhotoHolder();
			holder.photo = (ImageView) convertView
					.findViewById(R.id.hot_girdview_item_iv);
			convertView.setTag(holder);
		} else {
			holder = (PhotoHolder) convertView.getTag();
		}
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.photo
				.getLayoutParams();
		layoutParams.width = imageSize;
		layoutParams.height = imageSize;
		holder.photo.setLayoutParams(layoutParams);
		// the cell after the last photo is the "add photo" button
		if (position == photoPaths.size()) {
			holder.photo.setBackgroundResource(R.drawable.add_photo_selector);
			holder.photo.setOnClickListener(addClickListener);
		} else {
			// Appends the cell size to the path, e.g. with imageSize 308 the path gets /308x308,
			// so the request names the size shown.
			String url = photoPaths.get(position) + "/" + imageSize + "x" + imageSize;
			holder.photo.setOnClickListener(null);
			// Any path holding an http or https scheme goes to ImageLoader; everything else is
			// treated as a local file.
			if (url.contains("http://") || url.contains("https://")) {
				ImageLoader.getInstance().displayImage(url, holder.photo,
						displayOptions);
			} else {
				Bitmap bitmap = loadBitmap(url, true);
				holder.photo.setImageBitmap(bitmap);
			}
			// Position tag lets the shared listener tell which photo was tapped.
			holder.photo.setTag(R.id.anchor_addphoto_key, position);
			holder.photo.setOnClickListener(addClickListener);
		}
		return convertView;
	}

	/**
	 * Decodes at the cell size when isLoadOrigin is true and at the screen size otherwise, then
	 * rotates by the EXIF angle; an angle of 0 leaves the bitmap as decoded.
	 */
	private Bitmap loadBitmap(String photoPath, boolean isLoadOrigin) {
		Bitmap bitmap = null;
		int orientation = ToolUtils.getExifRotation(photoPath);
		System.out.println("degree=" + orientation);
		if (isLoadOrigin) {
			bitmap = ToolUtils.decodeFileScaled(photoPath, imageSize,
					imageSize);
		} else {
			bitmap = ToolUtils.decodeFileScaled(photoPath,
					ToolUtils.getScreenWidth(context),
					ToolUtils.getScreenHeight(context));
		}
		if (orientation != 0) {
			bitmap = ToolUtils.rotateBitmap(orientation, bitmap);
		}
		return bitmap;
	}

	public class PhotoHolder {
		public ImageView photo;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

}
