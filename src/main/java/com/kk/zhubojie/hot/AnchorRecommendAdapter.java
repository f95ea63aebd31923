/*
 * Adapts a list of Anchor objects to rows inflated from anchor_recommend_item, and reuses each row
 * through an AnchorViewHolder stored in the view's tag. getView takes a new or recycled row and
 * hands its holder to bindItem. bindItem draws the divider lines by column and row, loads the
 * avatar through the shared ImageLoader, sets the name and platform badge, and ticks the checkbox.
 * The adapter shares its list with the caller: setAnchors and clear empty the held list in place
 * before letting it go, and a null list makes the adapter report zero items.
 */
package com.kk.zhubojie.hot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.model.Anchor;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.roundimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class AnchorRecommendAdapter extends BaseAdapter {

	private Context context = null;
	
	private List<Anchor> anchors;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	
	private int contentWidth;
	private int cellWidth;
	
	public AnchorRecommendAdapter(Context context, 
			List<Anchor> anchors) {
		
		this.context = context;
		this.anchors = anchors;
		
		if(this.inflater == null) {
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		// Avatars show the default user picture while loading, for an empty URL and on failure,
		// and loaded images are cached both in memory and on disk.
		this.options = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.user_pic_default)
							.showImageForEmptyUri(R.drawable.user_pic_default)
							.showImageOnFail(R.drawable.user_pic_default)
							.cacheInMemory(true).cacheOnDisk(true).build();
		contentWidth = ToolUtils.getScreenWidth(context) - ToolUtils.dpToPx(this.context, 85.0F);
		cellWidth = (ToolUtils.getScreenWidth(context) - ToolUtils.dpToPx(this.context, 95.0F))/3;
	}
	
	/**
	 * Empties the list held now, in place, before taking the new reference, so a caller still
	 * holding the old list object sees it cleared; the new list is stored as given, not copied.
	 */
	public void setAnchors(List<Anchor> anchors) {
		if (this.anchors == null) {
			this.anchors = new ArrayList<Anchor>();
		} else if (this.anchors.size() > 0){
			this.anchors.clear();
		}
		this.anchors = anchors;
	}
	
	/**
	 * Clears the held list in place and then drops it, after which getCount returns 0 and getItem
	 * returns null.
	 */
	public void clear() {
		if (anchors != null) {
			anchors.clear();
			anchors = null;
		}
	}
	
	@Override
	public int getCount() {
		return anchors != null ? anchors.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return anchors != null ? anchors.get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.log("detail", "position=" + position);
		
		View view = null;
		AnchorViewHolder viewHolder = null;
		// A recycled convertView already carries its AnchorViewHolder in its tag, so findViewById
		// runs only when a row is first inflated.
		if (convertView == null) {
			view = inflater.inflate(R.layout.anchor_recommend_item, null);
			viewHolder = createHolder(view);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (AnchorViewHolder)convertView.getTag();
		}
		
		bindItem(viewHolder, position);
		
		return view;
	}
	
	/**
	 * Rows sit two to a line: even positions are the left cell and odd positions the right cell.
	 * Nothing is bound when the list is null or empty, so a recycled row keeps showing its
	 * previous content.
	 */
	private void bindItem(AnchorViewHolder viewHolder, int position) {
		
		if (anchors != null && anchors.size() > 0) {
			Anchor anchor = anchors.get(position);
			// Right cell, so it gets no vertical divider: position 3 hides the line, and because 3
			// < 6 its bottom line is indented 10dp on the left.
			if (position % 2 == 1) {
				viewHolder.verticalLine.setVisibility(View.GONE);
				// Only the first six positions (three lines of two) get new bottom-line params; a
				// recycled row bound at position 6 or later keeps whatever params its horizontal
				// line last had.
				if (position < 6) {
					android.widget.RelativeLayout.LayoutParams lp = 
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ToolUtils.dpToPx(context, 1.0F));
					lp.setMargins(ToolUtils.dpToPx(context, 10.0F), 0, 0, 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					viewHolder.horizontalLine.setLayoutParams(lp);
				}
			} else {
				if (position < 6) {
					android.widget.RelativeLayout.LayoutParams lp = 
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ToolUtils.dpToPx(context, 1.0F));
					lp.setMargins(0, 0, ToolUtils.dpToPx(context, 10.0F), 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					viewHolder.horizontalLine.setLayoutParams(lp);
				}
				
				// Left cells get a 1dp vertical divider on their right edge, ending at the bottom
				// of the header layout and inset 10dp top and bottom. It is made visible again
				// because a recycled row may have hidden it as a right cell.
				android.widget.RelativeLayout.LayoutParams lp = 
						new RelativeLayout.LayoutParams(ToolUtils.dpToPx(context, 1.0F), RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.setMargins(0, ToolUtils.dpToPx(context, 10.0F), 0, ToolUtils.dpToPx(context, 10.0F));
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.item_header_relativelayout);
				viewHolder.verticalLine.setLayoutParams(lp);
				viewHolder.verticalLine.setVisibility(View.VISIBLE);
			}
			ImageLoader.getInstance().displayImage(anchor.getIconUrl(), viewHolder.icon, options);
			viewHolder.nameText.setText(anchor.getName());
			setPlatformIcon(viewHolder.platformIcon, anchor.getPlatform());
			// The checkbox is set checked for every row, whatever the anchor holds.
			viewHolder.checkBox.setChecked(true);
		}
	}
	
	/**
	 * An empty platform leaves the image unchanged; an unlisted one clears it.
	 */
	private void setPlatformIcon(ImageView platformIcon, String platform) {
		if (!ToolUtils.isEmpty(platform)) {
			// Exact, case-sensitive comparisons against four platform names, each mapped to its
			// own badge drawable.
			if (platform.equals("YY")) {
				platformIcon.setImageResource(R.drawable.yy);
			} else if (platform.equals("繁星")) {
				platformIcon.setImageResource(R.drawable.fx);
			} else if (platform.equals("我秀")) {
				platformIcon.setImageResource(R.drawable.wx);
			} else if (platform.equals("6间房")) {
				platformIcon.setImageResource(R.drawable.liujianfang);
			} else {
				platformIcon.setImageDrawable(null);
			}
		}
	}
	
	/**
	 * Looks each child up once so that getView can reuse the references through the row's tag.
	 */
	private AnchorViewHolder createHolder(View view) {
		AnchorViewHolder holder = new AnchorViewHolder();
		holder.icon = (RoundedImageView)view.findViewById(R.id.item_header_icon_imageview);
		holder.checkBox = (CheckBox)view.findViewById(R.id.item_checkbox);
		holder.nameText = (TextView)view.findViewById(R.id.item_name_textview);
		holder.platformIcon = (ImageView)view.findViewById(R.id.item_platform_imageview);
		holder.verticalLine = view.findViewById(R.id.item_line_vertical);
		holder.horizontalLine = view.findViewById(R.id.item_line_horizontal);
		return holder;
	}

	public class AnchorViewHolder {
		public RoundedImageView icon;
		public CheckBox checkBox;
		public TextView nameText;
		public ImageView platformIcon;
		public View verticalLine;
		public View horizontalLine;
	}
}
