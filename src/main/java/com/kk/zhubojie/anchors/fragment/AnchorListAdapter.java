/*
 * Feeds a list view with anchor entries, showing a single tall tip row when the list is empty and
 * one row per entry otherwise. setAnchors replaces the adapter's own copy and asks the view to
 * redraw, after which getView picks the row layout from the view type and reuses child views
 * cached in holders stored as view tags. Each row's content string is parsed as JSON for its text
 * and an optional picture. Rows are grouped under a date tip shown only where the first two
 * characters of the start time change from the previous row. The live block of each row carries
 * its position as a tag and forwards clicks to the listener given to setClickListener.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.model.AnchorInfo3;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.roundimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主播等列表Adapter
 */
public class AnchorListAdapter extends BaseAnchorAdapter {
	/**
	 * The adapter's own list, never reassigned; setAnchors copies into it, so later changes to the
	 * caller's list show only after another setAnchors call.
	 */
	private List<AnchorInfo3> anchors = new ArrayList<AnchorInfo3>();
	private Context context = null;		
	/**
	 * View type ids must stay within 0 to typeCount - 1, as the list view requires of
	 * getItemViewType.
	 */
	final int typeCount = 2;
	final int typeEmpty = 0;
	final int typeItem = 1;
	/**
	 * Shared by every row: the default picture stands in while loading, on failure and for an
	 * empty URI, and loaded images are cached in memory and on disk.
	 */
	private DisplayImageOptions imageOptions;
	/**
	 * Null until setClickListener is called; getView attaches whatever value it holds at bind
	 * time.
	 */
	private View.OnClickListener clickListener;
	
	public AnchorListAdapter(Context context) {
		super(context);
		this.context = context;
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.notic_pic_default)
		.showImageOnLoading(R.drawable.notic_pic_default)
		.showImageForEmptyUri(R.drawable.notic_pic_default)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
	}
	
	/**
	 * addAll throws a NullPointerException for a null argument, and that happens after the list
	 * was already cleared; the notify makes the view query getCount again.
	 */
	public void setAnchors(List<AnchorInfo3> anchors) {
		this.anchors.clear();
		this.anchors.addAll(anchors);
		this.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return typeCount;
	}

	/**
	 * The type depends only on whether the list is empty and not on position, so with 0 entries
	 * position 0 is typeEmpty and with 3 entries every position is typeItem.
	 */
	@Override
	public int getItemViewType(int position) {
		int type;
		if(anchors == null || anchors.size() == 0)
			type = typeEmpty;
		else
			type = typeItem;
		
		return type;
	}

	@Override
	public int getCount() {
		// An empty list still reports one row so the tip can show: 0 entries gives 1 and 5 entries
		// gives 5.
		return anchors == null || anchors.isEmpty() ? 1 : anchors.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		// Because getViewTypeCount returns 2, a recycled convertView always comes from the same
		// type's pool, so the tag cast below matches the holder class.
		switch (this.getItemViewType(position)) {
		case typeEmpty:										
			EmptyHolder emptyHolder;
			if (convertView == null) {
				emptyHolder = new EmptyHolder();
				convertView = View.inflate(context, R.layout.null_style_layout, null);
				emptyHolder.tipView = (TextView) convertView.findViewById(R.id.null_tip);		
				convertView.setTag(emptyHolder);
			} else {
				emptyHolder = (EmptyHolder) convertView.getTag();					
			}	
			// The cast requires the tip's parent in null_style_layout to be a LinearLayout; the
			// height is the screen height minus 160dp converted to pixels, so the message fills
			// most of the screen.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emptyHolder.tipView.getLayoutParams();	
			params.height = ToolUtils.getScreenHeight(context) - ToolUtils.dpToPx(context, 160.0F);
			emptyHolder.tipView.setLayoutParams(params);	
			emptyHolder.tipView.setText(R.string.no_today_anchor);																												
			break;
		case typeItem:
			ItemHolder itemHolder;
			// Views are inflated and searched only once per new row; a reused row gets its holder
			// back from the tag.
			if (convertView == null) {	
				convertView = View.inflate(context, R.layout.zhibo_item, null);			
				itemHolder = new ItemHolder();
				itemHolder.startTimeView = (TextView)convertView.findViewById(R.id.start_time);
				itemHolder.descriptionView = (TextView)convertView.findViewById(R.id.description);
				itemHolder.anchorNameView = (TextView)convertView.findViewById(R.id.anchor_name);
				itemHolder.headImageView = (RoundedImageView)convertView.findViewById(R.id.anchro_head_img);
				itemHolder.livingTagView = (TextView) convertView.findViewById(R.id.living);
				itemHolder.willLiveTagView = (TextView) convertView.findViewById(R.id.will_live);
				itemHolder.willLiveLayout = (LinearLayout)convertView.findViewById(R.id.will_liveLinear);
				itemHolder.livingLayout = (LinearLayout)convertView.findViewById(R.id.livingLinear);
				itemHolder.dateTipView = (TextView)convertView.findViewById(R.id.date_tip);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();									
			}	
					
			// A content string that is not a JSON object, or one without "text", throws
			// JSONException; the trace is printed and the row is returned with only the fields set
			// before the failure updated.
			try {
				AnchorInfo3 anchorInfo = anchors.get(position);			
				itemHolder.anchorNameView.setText(anchorInfo.getAnchorName());				
				String content = anchorInfo.getContent();					
				System.out.println("content=" + content);
				JSONObject obj = new JSONObject(content);
				String text = obj.getString("text");
				itemHolder.descriptionView.setText(text);
				// A status of "standby" shows the upcoming block with the grey clock icon; any
				// other status shows the live block with the other clock and colour.
				if(anchorInfo.getStatus().equals("standby")) {					
					itemHolder.willLiveLayout.setVisibility(View.VISIBLE);
					itemHolder.livingLayout.setVisibility(View.GONE);
					itemHolder.startTimeView.setTextColor(context.getResources().getColor(R.color.will_play));
					Drawable drawable = context.getResources().getDrawable(R.drawable.timehui);
					// setCompoundDrawables draws with the drawable's current bounds, so they are
					// set first to its minimum size, or nothing would show.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					itemHolder.startTimeView.setCompoundDrawables(drawable, null, null, null);
				} else {							
					itemHolder.willLiveLayout.setVisibility(View.GONE);
					itemHolder.livingLayout.setVisibility(View.VISIBLE);
					itemHolder.startTimeView.setTextColor(context.getResources().getColor(R.color.radiobtn_checked));
					Drawable drawable = context.getResources().getDrawable(R.drawable.timezhi);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					itemHolder.startTimeView.setCompoundDrawables(drawable, null, null, null);
				}
				// The start time must have at least three characters, or substring throws; for "31
				// 20:15" the time view gets "20:15" and the date tip gets "31".
				String dateString = anchorInfo.getStartTime();	//30 00:00
				String timeString = dateString.substring(3);
				String monthString = dateString.substring(0, 2);				
				itemHolder.startTimeView.setText(timeString);						
				itemHolder.dateTipView.setText(monthString);		
				// The tip shows on row 0 and wherever the first two characters differ from the
				// previous row's; for starts "30 20:00", "30 21:00", "31 08:00" it shows on rows 0
				// and 2, so only adjacent rows are grouped.
				boolean visible = false;
				if(position == 0) {
					visible = true;
				} else {
					String preTime = anchors.get(position - 1).getStartTime();
					if(monthString.equals(preTime.substring(0, 2))) {
						visible = false;
					} else {
						visible = true;
					}
				}	
				if(visible) {
					itemHolder.dateTipView.setVisibility(View.VISIBLE);
					itemHolder.dateTipView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
						
						}
					});
				} else
					itemHolder.dateTipView.setVisibility(View.GONE);
				// A null platform throws a NullPointerException inside setPlatformIcon.
				String platform = anchorInfo.getPlatform();
				setPlatformIcon(platform, itemHolder.anchorNameView);
				String imageUrl = anchorInfo.getHeadImageUrl();
				itemHolder.headImageView.setCornerRadius(ToolUtils.pxToDp(context, 10.0F));
				// A non-empty "pic" value in the content wins; a missing or null "pic", or an
				// empty one, falls back to the anchor's head image URL.
				if(obj.isNull("pic") == true) {					
					ImageLoader.getInstance().displayImage(imageUrl, itemHolder.headImageView,imageOptions, null);
				} else {
					String pic = obj.getString("pic");
					if(pic != null && pic.length() > 0) {
						ImageLoader.getInstance().displayImage(pic, itemHolder.headImageView,imageOptions, null);
					} else {
						ImageLoader.getInstance().displayImage(imageUrl, itemHolder.headImageView,imageOptions, null);
					}
				}					
				// The position is set again on every bind because recycled rows move between
				// positions; the shared listener reads it back from this key to know which row was
				// tapped.
				itemHolder.livingLayout.setTag(R.id.zhibo_anchor_head_key, position);
				itemHolder.livingLayout.setOnClickListener(clickListener);												
			}catch (JSONException e) {
				e.printStackTrace();
			}					
			break;			
		default:												
			break;
		}	
			
		return convertView;
	}
	
	/**
	 * Puts the icon for a known platform name to the right of the text; any other name clears the
	 * right icon so a recycled row does not keep the previous platform's icon.
	 */
	private void setPlatformIcon(String platform, TextView textView) {
		if(platform.equals("YY")) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.yy);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView.setCompoundDrawables(null, null, drawable, null);							
		} else if(platform.equals("繁星")) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.fx);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView.setCompoundDrawables(null, null, drawable, null);
		} else if(platform.equals("我秀")) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.wx);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView.setCompoundDrawables(null, null, drawable, null);
		} else if(platform.equals("6间房")) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.liujianfang);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView.setCompoundDrawables(null, null, drawable, null);
		}  
		else if(platform.equals("齐齐互动")) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.qiqi);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView.setCompoundDrawables(null, null, drawable, null);
		} else if(platform.equals("新浪秀场")) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.sinazhi);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView.setCompoundDrawables(null, null, drawable, null);
		} else if(platform.equals("9158")) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.jiuyi);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView.setCompoundDrawables(null, null, drawable, null);
		} else {
			textView.setCompoundDrawables(null, null, null, null);
		}
	}
	
	/**
	 * Child views of an item row, found once on inflation and kept in the row's tag.
	 */
	private static class ItemHolder {
		TextView startTimeView;		
		TextView descriptionView;	
		TextView anchorNameView;
		TextView livingTagView;
		TextView willLiveTagView;
		LinearLayout willLiveLayout;
		LinearLayout livingLayout; 
		RoundedImageView headImageView;
		TextView dateTipView;
	}
	
	/**
	 * Holds the tip view of the empty row.
	 */
	private static class EmptyHolder {
		TextView tipView;
	}	
}
