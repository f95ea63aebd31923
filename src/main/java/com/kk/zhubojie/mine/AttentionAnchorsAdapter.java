/*
 * Shows the followed-anchors list. Each row gets the anchor's name, a platform icon chosen by
 * platform name, a round avatar loaded through Universal Image Loader, and a follow button whose
 * text and look depend on anchor.isFollowed(). Both the row and the button send clicks to the
 * hosting AttentionAnchorsActivity, with the Anchor set as that view's tag. Callers feed data with
 * setAnchors or appendAnchors and sync follow state with updateFollowState.
 */
package com.kk.zhubojie.mine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.component.views.CircleImageView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.BaseAnchorAdapter;
import com.kk.zhubojie.model.Anchor;
import com.kk.zhubojie.utils.ToolUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AttentionAnchorsAdapter extends BaseAnchorAdapter {
	
	private List<Anchor> anchors;
	private Context context = null;
	/**
	 * Shared by every row: the same placeholder shows while loading, on failure and for an empty
	 * URL, and images are cached in memory and on disk.
	 */
	private DisplayImageOptions imageOptions; //图像加载参数

	public AttentionAnchorsAdapter(Context context) {
		super(context);
		anchors = new ArrayList<Anchor>();
		this.context = context;
		//图像加载配置
		imageOptions =new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.user_pic_big)
				.showImageOnLoading(R.drawable.user_pic_big)
				.showImageForEmptyUri(R.drawable.user_pic_big)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();  
	}
	
	
	/**
	 * Copies the given items into the adapter's own list and redraws at once.
	 */
	public void setAnchors(List<Anchor> anchors) {
		this.anchors.clear();
		this.anchors.addAll(anchors);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Adds without calling notifyDataSetChanged, so the new rows appear only after the adapter is
	 * notified.
	 */
	public void appendAnchors(List<Anchor> anchors){
		if (this.anchors != null) {
			this.anchors.addAll(anchors);
		}
	}
	
	//更新列表中对应主播的关注状态
	public void updateFollowState(Anchor anchor){
		// Updates only the first entry with the same anchor id and does not redraw; visible rows
		// change on the next notifyDataSetChanged.
		for(Anchor anchor2 : anchors){
			if (anchor2.getAnchorId() == anchor.getAnchorId()) {
				anchor2.setFollowed(anchor.isFollowed());
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return anchors.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		AttentionViewHolder viewHolder;
		// View lookups happen once per inflated row; a recycled row brings its holder back through
		// the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.attention_anchors_item, null);
			viewHolder = new AttentionViewHolder();
			//初始化控件
			viewHolder.nameText  = (TextView) convertView.findViewById(R.id.item_anchro_name);
			viewHolder.headImage = (CircleImageView) convertView.findViewById(R.id.item_anchro_head_img);
			viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_rl);
			viewHolder.attentionLayout = (LinearLayout) convertView.findViewById(R.id.attentionLinear);
			viewHolder.loadingBar = (ProgressBar) convertView.findViewById(R.id.loading);
			viewHolder.attentionText = (TextView) convertView.findViewById(R.id.attention);
			viewHolder.bottomLine = convertView.findViewById(R.id.bottomLine);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = ((AttentionViewHolder)convertView.getTag());
		}
		final Anchor anchor = anchors.get(position);
		
		viewHolder.nameText.setText(anchor.getName());
		viewHolder.headImage.setBorderColor(0xffdde0e3); //设置CircleImageView的边缘圆圈颜色
		viewHolder.headImage.setBorderWidth(ToolUtils.dpToPx(context, 1.0f));  //设置CircleImageView边缘厚度
		ImageLoader.getInstance().displayImage(anchor.getIconUrl(), viewHolder.headImage, imageOptions,null);  //加载头像
		// A platform name outside this chain clears the right-hand icon, which also removes one a
		// recycled row may still show.
		if (anchor.getPlatName().equals("YY")) {
			viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.yy, 0);
		}else if (anchor.getPlatName().equals("繁星")) {
			viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.fx, 0);
		}else if (anchor.getPlatName().equals("我秀")) {
			viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.wx, 0);
		}else if (anchor.getPlatName().equals("6间房")) {
			viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.liujianfang, 0);
		}else if (anchor.getPlatName().equals("齐齐互动")) {
			viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.qiqi, 0);
		}else if (anchor.getPlatName().equals("新浪秀场")) {
			viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.sinazhi, 0);
		}else if (anchor.getPlatName().equals("9158")) {
			viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.jiuyi, 0);
		}else {
			viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		// Both branches set a margin because rows are recycled: the last row's divider spans the
		// full width, and every other divider starts 85dp in.
		if (anchors.size() > 0 && position == anchors.size() - 1) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.bottomLine.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			viewHolder.bottomLine.setLayoutParams(layoutParams);
		}else{
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.bottomLine.getLayoutParams();
			layoutParams.setMargins(ToolUtils.dpToPx(context, 85.0f), 0, 0, 0);
			viewHolder.bottomLine.setLayoutParams(layoutParams);
		}
		// Resets the loading bar and button state that a recycled row may still carry.
		viewHolder.loadingBar.setVisibility(View.GONE);
		viewHolder.attentionLayout.setEnabled(true);
		
		if (anchor.isFollowed()) {  //关注
			viewHolder.attentionText.setText("取消关注");
			viewHolder.attentionText.setTextColor(context.getResources().getColorStateList(R.color.attention_text_selector));
			viewHolder.attentionLayout.setBackgroundResource(R.drawable.attention_click_selector);
		}else{
			viewHolder.attentionText.setText("关注");
			viewHolder.attentionText.setTextColor(context.getResources().getColor(R.color.white));
			viewHolder.attentionLayout.setBackgroundResource(R.drawable.living_tv_selector);
		}
		
		viewHolder.attentionLayout.setTag(anchor);
		// The cast requires the context to be an AttentionAnchorsActivity; any other context
		// throws ClassCastException when a row is bound.
		viewHolder.attentionLayout.setOnClickListener((AttentionAnchorsActivity)context);
		viewHolder.itemLayout.setTag(anchor);
		viewHolder.itemLayout.setOnClickListener((AttentionAnchorsActivity)context);
		return convertView;
	}
	
	private static class AttentionViewHolder{
		private CircleImageView headImage;
		private TextView nameText;
		private RelativeLayout itemLayout;
		private TextView attentionText;
		private ProgressBar loadingBar;
		private LinearLayout attentionLayout;
		private View bottomLine;
	}
	
}
