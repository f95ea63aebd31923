/*
 * Supplies banner image pages to a ViewPager, built on RecyclingPagerAdapter. getView reuses a
 * recycled page through its ViewHolder tag and has Universal Image Loader show the banner's
 * imageUrl, with one placeholder while loading, for an empty URL and on failure. With
 * setInfinite(true) the count is Integer.MAX_VALUE and positions wrap over the banners.
 */
package com.kk.zhubojie.hot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.model.BannerItem;

import java.util.List;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

	private Context context;
	private List<BannerItem> banners;
	/**
	 * Size taken once at construction; used only to wrap positions in infinite mode.
	 */
	private int bannerCount;
	private DisplayImageOptions displayOptions;
	private boolean infinite;
	private LayoutInflater inflater;

	public ImagePagerAdapter(Context context, List<BannerItem> banners) {
		this.context = context;
		this.banners = banners;
		this.bannerCount = banners.size();
		this.infinite = false;

		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_banner)
				.showImageForEmptyUri(R.drawable.pic_banner)
				.showImageOnFail(R.drawable.pic_banner).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	@Override
	public int getCount() {
		return infinite ? Integer.MAX_VALUE : banners.size();
	}

	/**
	 * Maps a pager position to a list index: with 3 banners in infinite mode, position 7 gives 7 %
	 * 3 = 1; otherwise the position is used as is, and an empty list gives -1.
	 */
	private int getRealPosition(int position) {
		if (bannerCount > 0) {
			if (infinite) {
				return position % bannerCount;
			}
		} else {
			return -1;
		}
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			// Fetched on first need and reused for later inflations.
			if (inflater == null) {
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			view = inflater.inflate(R.layout.hot_header_item, null);
			holder.imageView = ((ImageView) view.findViewById(R.id.banner_image));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final int pos = getRealPosition(position);
		final BannerItem item = banners.get(pos);
		ImageLoader.getInstance().displayImage(item.imageUrl, holder.imageView,
				displayOptions);

		return view;
	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public ImagePagerAdapter setInfinite(boolean infinite) {
		this.infinite = infinite;
		return this;
	}

	private static class ViewHolder {
		ImageView imageView;
	}
}
