/*
 * Binds an anchor's list of posts to list rows, or to a single placeholder row when there are
 * none. getCount and getItemViewType choose between the placeholder layout and the post layout.
 * getView inflates or reuses a row and passes its view holder to bindDynamic, which fills in text,
 * counts, a day/month date and one of several image layouts. setData does not refresh the list, so
 * the caller calls notifyDataSetChanged afterwards. The click listener is read at bind time, so it
 * is set before rows are bound.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.hot.GrapeGridview;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.zaltatro.framework.roundimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 主播主页的动态adapter
 */
public class AnchorDynamicAdapter extends BaseAnchorAdapter  {

	private Context context = null;

	/**
	 * getItemViewType returns only 0 or 1, so a count of 2 covers every type the list sees.
	 * ListView passes back a convertView only of the same type, which is why getView can cast its
	 * tag without checking.
	 */
	final int viewTypeCount = 2;
	final int typeEmpty = 0;
	final int typeItem = 1;
	final int typeDoubleImage = 2;
	final int typeGridImages = 3;
	
	private List<DynamicMessage> dynamics;
	/**
	 * Set once in the constructor as screen width minus 78dp. On a 1080px screen at 3px per dp
	 * this is 1080 - 234 = 846px. Single, double and media images are all given this width.
	 */
	private int imageWidth;		//图片宽度
	/**
	 * Screen width minus 40dp, split in three: 1080px at 3px per dp gives (1080 - 120) / 3 =
	 * 320px.
	 */
	private int gridItemWidth;	//gridview 每项的宽度
	/**
	 * Upper bound for computed image heights: any larger height is clamped to this value before it
	 * goes into the layout params.
	 */
	private int maxImageHeight;		//图片最大高度
	private View.OnClickListener itemClickListener;

	private DisplayImageOptions defaultImageOptions;
	private DisplayImageOptions avatarImageOptions;

	/**
	 * Builds image option sets that use a placeholder drawable while loading and for empty URIs,
	 * and cache in memory and on disk. Sizes are taken from the screen only once, so an existing
	 * adapter keeps them.
	 */
	public AnchorDynamicAdapter(Context context) {
		super(context);
		this.context = context;

		defaultImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_default_big)
				.showImageForEmptyUri(R.drawable.pic_default_big)
				.showImageOnFail(R.drawable.pic_default_big)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		
		avatarImageOptions =  new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_pic_big)
				.showImageForEmptyUri(R.drawable.user_pic_big)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		
		dynamics = new ArrayList<DynamicMessage>();
		imageWidth = ToolUtils.getScreenWidth(context) - ToolUtils.dpToPx(context, 78.0F);
		gridItemWidth = (ToolUtils.getScreenWidth(context) - ToolUtils.dpToPx(context, 40.0F))/3;
		maxImageHeight = UiUtil.getDialogWidth(context);
	}
	
	/**
	 * Copies the items into the adapter's own list, so later changes to the caller's list are not
	 * seen. It does not notify the list, and a null argument throws from addAll.
	 */
	public void setData(List<DynamicMessage> dynamics) {
		this.dynamics.clear();
		this.dynamics.addAll(dynamics);
	}
	
	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public int getCount() {
		// An empty list still yields one row, which getItemViewType reports as typeEmpty so that
		// the placeholder layout is shown instead of a blank list.
		if (dynamics == null || dynamics.size() == 0) return 1;
		return dynamics.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The type depends only on whether the list is empty, not on position: all posts share one
	 * layout, and bindDynamic switches the image area.
	 */
	@Override
	public int getItemViewType(int position) {

		if (dynamics.size() == 0)
			return typeEmpty;
		else
			return typeItem;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}


	/**
	 * A row is inflated only when there is no convertView. For post rows the holder is created
	 * then and stored as the tag, otherwise it is read back from the tag. Placeholder rows have no
	 * holder and are not bound.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		int type = getItemViewType(position);
		DynamicViewHolder itemHolder = null;
		
		if (view == null) {
			switch (type) {
			case typeItem:
				view = View.inflate(context, R.layout.anchor_homepage_adapter, null);
				itemHolder = new DynamicViewHolder();
				
				itemHolder.timeText = (TextView) view.findViewById(R.id.start_time);
				itemHolder.gridView = (GrapeGridview) view.findViewById(R.id.hot_item_gridview);
				itemHolder.commentCount = (TextView) view.findViewById(R.id.hot_item_textview_comment);
				itemHolder.praiseCount = (TextView) view.findViewById(R.id.hot_item_textview_praise);
				itemHolder.content = (TextView) view.findViewById(R.id.hot_item_tv_content);
				itemHolder.imageOne = (RoundedImageView) view.findViewById(R.id.hot_item_imageview_one);
				itemHolder.imageTwo = (RoundedImageView) view.findViewById(R.id.hot_item_imageview_two);
				itemHolder.commentLayout = (LinearLayout) view.findViewById(R.id.item_comment_linearlayout);
				itemHolder.praiseLayout = (LinearLayout) view.findViewById(R.id.item_praise_linearlayout);
				itemHolder.shareLayout = (LinearLayout) view.findViewById(R.id.item_share_linearlayout);
				itemHolder.mediaLayout = (RelativeLayout) view.findViewById(R.id.item_av_relativelayout);
				itemHolder.imageOneLayout = (RelativeLayout) view.findViewById(R.id.hot_item_imageview_one_relative);
				itemHolder.durationText = (TextView) view.findViewById(R.id.item_duration);
				itemHolder.playIcon = (ImageView) view.findViewById(R.id.item_play);
				
				view.setTag(itemHolder);
				break;
			case typeEmpty:
				view = View.inflate(context, R.layout.no_content_style_layout, null);
				break;
			}
		}  else {
			switch (type) {
			case typeItem:
				itemHolder = (DynamicViewHolder) view.getTag();
				break;
			}
		}
		
		switch (type) {
		case typeItem:
			bindDynamic(itemHolder, position);
			break;
		}

		return view;
	}

	/**
	 * Rows are recycled, so the branches below set the visibility of the image widgets explicitly
	 * for the layout they use. The size check matters because getCount reports one row for an
	 * empty list.
	 */
	private void bindDynamic(DynamicViewHolder holder, final int position) {
		
		if(dynamics != null && dynamics.size() > 0){
			DynamicMessage msg = dynamics.get(position);
			
			if (ToolUtils.isEmpty(msg.title)) {
				holder.content.setVisibility(View.GONE);
			} else {
				holder.content.setVisibility(View.VISIBLE);
				holder.content.setText(msg.title);
			}
			
			// A liked post shows its number, even 0, with the pressed icon and the praise color.
			// An unliked post with no likes shows the 点赞 label instead of 0.
			if (msg.isLike == 1) {
				// 已点赞
				holder.praiseCount.setText(ToolUtils.formatCount(msg.likeCount));
				holder.praiseCount.setTextColor(context.getResources().getColor(R.color.praise_color));
				holder.praiseCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_press, 0, 0, 0);
			} else {
				if (msg.likeCount == 0) {
					holder.praiseCount.setText("点赞");
				} else {
					holder.praiseCount.setText(ToolUtils.formatCount(msg.likeCount));
				}
				holder.praiseCount.setTextColor(context.getResources().getColorStateList(R.color.btn_text_color));
				holder.praiseCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_like, 0, 0, 0);
			}
			
			// Zero comments shows the 评论 label instead of a number.
			if (msg.commentCount == 0) {
				holder.commentCount.setText("评论");
			} else {
				holder.commentCount.setText(ToolUtils.formatCount(msg.commentCount));
			}
			
			// createdAt is parsed with a date-time pattern that has no zone. formatPostTime is
			// then given the current time and MM-dd for both of its pattern arguments.
			long createAt = DateUtil.parseTime("yyyy-MM-dd'T'HH:mm:ss", msg.createdAt);
			long current = System.currentTimeMillis();
			String createTime = DateUtil.formatPostTime(context, createAt, current, "MM-dd", "MM-dd");
			// A result containing a dash is taken as MM-dd and rewritten day first without leading
			// zeros, so 03-07 becomes 7/3. Any other result is shown as returned.
			if (createTime.contains("-")) {
				int index = createTime.indexOf("-");
				String month = createTime.substring(0, index);
				String day = createTime.substring(index+1);
				
				// Assumes two digits and keeps only the second one when the first is 0, so 09
				// becomes 9.
				if (month.charAt(0) == '0') {
					month = "" + month.charAt(1);
				}
				if (day.charAt(0) == '0') {
					day = "" + day.charAt(1);
				}
				createTime = day + "/" + month;
				// For 7/3, the span from 0 to 1 ("7") is drawn at 22dp and the span from 1 to 3
				// ("/3") at 15dp. AbsoluteSizeSpan is given pixels here, hence the dpToPx
				// conversion.
				SpannableString ss = new SpannableString(createTime);
				AbsoluteSizeSpan span1 = new AbsoluteSizeSpan(ToolUtils.dpToPx(context, 22.0F));
				ss.setSpan(span1, 0, createTime.indexOf("/"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				AbsoluteSizeSpan span2 = new AbsoluteSizeSpan(ToolUtils.dpToPx(context, 15.0F));
				ss.setSpan(span2, createTime.indexOf("/"), createTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.timeText.setText(ss);
			} else {
				holder.timeText.setText(createTime);
			}
			
			//有图片，或是有视频
			if ((msg.pictures != null && !msg.pictures.isEmpty()) || msg.messageType > 0) {
				
				// Stays 0 only when the picture list is null, which can reach this point only for
				// a post whose messageType is above 0.
				int pics = 0;
				if (msg.pictures != null)
					pics = msg.pictures.size();
				
				// One picture, or any post with messageType above 0, uses the single large image.
				// Two pictures use two images. Three or more pictures go to the grid, because zero
				// pictures with messageType 0 or less never enters this block.
				if (pics == 1 || msg.messageType > 0) {
					holder.imageOneLayout.setVisibility(View.VISIBLE);
					holder.imageOne.setVisibility(View.VISIBLE);
					holder.imageTwo.setVisibility(View.GONE);
					holder.gridView.setVisibility(View.GONE);
					
					// pic stays null when there is no picture list. The messageType == 0 path is
					// reached only with exactly one picture, so pic is set there.
					PicInfo pic = null;
					if(msg.pictures != null){
						pic = msg.pictures.get(0);
					}
					
					// Height keeps the source aspect ratio at imageWidth; for example, if the
					// height/width ratio evaluates to 0.5, an 846px width gives 423px. Type 0 uses
					// the picture's size, types above 0 use the cover size from msg.audio, and any
					// other type leaves the height at 0.
					int imgHeight = 0;
					if (msg.messageType == 0) {
						//图片
						double width = imageWidth;
						imgHeight = (int) (width * (pic.getHeight() / pic.getWidth()));
					} else if (msg.messageType > 0) {
						//音频或视频
						double width = imageWidth;
						imgHeight = (int) (width * (msg.audio.getPicHeight() / msg.audio.getPicWidth()));
					}
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageOne
							.getLayoutParams();
					
					// The width is always imageWidth and only the height varies, so a very tall
					// source is limited to maxImageHeight.
					params.width = imageWidth;
					if (imgHeight > maxImageHeight) {
						imgHeight = maxImageHeight;
					}
					params.height = imgHeight;
					params.setMargins(0, ToolUtils.dpToPx(context, 5.0F), 0, 0);
					holder.imageOne.setLayoutParams(params);
					holder.imageOne.setCornerRadius(ToolUtils.pxToDp(context, 10.0F));
					
					// messageType 1 shows the mic icon and 2 shows the video icon, both with a
					// duration. Pictures hide the overlay.
					if (msg.messageType == 1) {
						holder.mediaLayout.setVisibility(View.VISIBLE);
						holder.playIcon.setImageResource(R.drawable.sound_record_image_mic_1);
						holder.durationText.setText(ToolUtils.formatDuration(msg.audio.getDuration()));
						// The displayed size is appended to the URL as "/WxH", for example
						// "/846x423", using the same values set on the layout params.
						ImageLoader.getInstance().displayImage(msg.audio.getPicUrl() + "/" + imageWidth + "x" + imgHeight, holder.imageOne,
								defaultImageOptions);
					} else if (msg.messageType == 2) {
						holder.durationText.setText(ToolUtils.formatDuration(msg.audio.getDuration()));
						holder.mediaLayout.setVisibility(View.VISIBLE);
						holder.playIcon.setImageResource(R.drawable.video);
						ImageLoader.getInstance().displayImage(msg.audio.getPicUrl() + "/" + imageWidth + "x" + imgHeight, holder.imageOne,
								defaultImageOptions);
					} else {
						holder.mediaLayout.setVisibility(View.GONE);
						ImageLoader.getInstance().displayImage(pic.getUrl() + "/" + imageWidth + "x" + imgHeight, holder.imageOne,
								defaultImageOptions);
					}
				} else if (pics == 2) {
					holder.imageOneLayout.setVisibility(View.VISIBLE);
					holder.imageOne.setVisibility(View.VISIBLE);
					holder.imageTwo.setVisibility(View.VISIBLE);
					holder.gridView.setVisibility(View.GONE);
					holder.mediaLayout.setVisibility(View.GONE);
					
					// Each of the two images gets imageWidth and its own ratio-derived height,
					// clamped separately, so the two can differ in height. The media overlay is
					// hidden for this layout.
					PicInfo pic1 = msg.pictures.get(0);
					PicInfo pic2 = msg.pictures.get(1);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageOne
							.getLayoutParams();
					
					pic2.getWidth();
					double imgWidth = imageWidth;
					int imgHeight = (int) (imgWidth * (pic1.getHeight() / pic1.getWidth()));
					params.width = imageWidth;
					if (imgHeight > maxImageHeight) {
						imgHeight = maxImageHeight;
					}
					params.height = imgHeight;
					params.setMargins(0, ToolUtils.dpToPx(context, 5.0F), 0, 0);
					holder.imageOne.setLayoutParams(params);
					holder.imageOne.setCornerRadius(ToolUtils.pxToDp(context, 10.0F));
					ImageLoader.getInstance().displayImage(pic1.getUrl() + "/" + imageWidth + "x" + imgHeight,
							holder.imageOne, defaultImageOptions);

					int imgHeight2 = (int) ((pic2.getHeight() / pic2.getWidth()) * imgWidth);
					params = (RelativeLayout.LayoutParams) holder.imageTwo.getLayoutParams();
					params.width = (int) imgWidth;
					if (imgHeight2 > maxImageHeight) {
						imgHeight2 = maxImageHeight;
					}
					params.height = imgHeight2;
					params.setMargins(0, ToolUtils.dpToPx(context, 5.0F), 0, 0);
					holder.imageTwo.setLayoutParams(params);
					holder.imageTwo.setCornerRadius(ToolUtils.pxToDp(context, 10.0F));
					// imgWidth is a double, so it is cast back to int to keep the URL as "846x…"
					// rather than "846.0x…".
					ImageLoader.getInstance().displayImage(pic2.getUrl() + "/" + ((int) imgWidth) + "x" + ((int) imgHeight2),
							holder.imageTwo, defaultImageOptions);
				} else {
					// Grid for three or more pictures. A new HotGridAdapter is built on each bind,
					// so a reused row shows the current post's pictures.
					holder.imageOneLayout.setVisibility(View.GONE);
					holder.imageOne.setVisibility(View.GONE);
					holder.imageTwo.setVisibility(View.GONE);
					holder.gridView.setVisibility(View.VISIBLE);
					holder.gridView.setScrollable(false);

					holder.gridView.setAdapter(new HotGridAdapter(context, msg.pictures));
				}
			} else {
				// Text-only post: all image widgets are hidden.
				holder.imageOneLayout.setVisibility(View.GONE);
				holder.imageOne.setVisibility(View.GONE);
				holder.imageTwo.setVisibility(View.GONE);
				holder.gridView.setVisibility(View.GONE);
			}
			
			// The position is stored under one tag key on each of the three buttons, so the single
			// shared listener can read which post was tapped. It is set again on every bind
			// because holders are reused for other positions.
			holder.commentLayout.setTag(R.id.anchorhomepage_dynamic__key, position);
			holder.praiseLayout.setTag(R.id.anchorhomepage_dynamic__key, position);
			holder.shareLayout.setTag(R.id.anchorhomepage_dynamic__key, position);
			
			holder.commentLayout.setOnClickListener(itemClickListener);
			holder.praiseLayout.setOnClickListener(itemClickListener);
			holder.shareLayout.setOnClickListener(itemClickListener);
		}
	}
	

	/**
	 * Holds the row's child views, looked up once when the row is inflated and kept in the row's
	 * tag.
	 */
	public class DynamicViewHolder {
		public TextView timeText;
		public TextView content;
		public GrapeGridview gridView;
		public TextView commentCount;
		public TextView praiseCount;
		public LinearLayout commentLayout;
		public LinearLayout praiseLayout;
		public LinearLayout shareLayout;
		public RoundedImageView imageOne;
		public RoundedImageView imageTwo;
		public RelativeLayout mediaLayout;
		public TextView durationText;
		public ImageView playIcon;
		public RelativeLayout imageOneLayout;
	}
}
