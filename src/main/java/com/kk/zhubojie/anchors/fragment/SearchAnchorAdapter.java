/*
 * Lists anchor search results, one row per AnchorInfo2 copied in by setAnchors, each with avatar,
 * name, platform badge, formatted fan count and a follow button. The follow button shows the
 * anchor's follow state and is hidden on the logged-in user's own row. It carries the row position
 * and follow state as tags for the listener given to setItemClickListener, which is attached to
 * that button rather than to the row.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.component.views.CircleImageView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.model.AnchorInfo2;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchAnchorAdapter extends BaseAnchorAdapter {
	/**
	 * Owned by the adapter: setAnchors copies into it, so it is never null and getCount is simply
	 * its size.
	 */
	private List<AnchorInfo2> anchors = new ArrayList<AnchorInfo2>();
	private Context context = null;
	private DisplayImageOptions displayOptions;
	/**
	 * Attached to each row's follow button in getView; until it is set, the buttons get a null
	 * listener.
	 */
	private View.OnClickListener itemClickListener;

	private static class SearchAnchorHolder {
		TextView nameText;
		TextView fansText;
		TextView attentionText;
		ProgressBar progressBar;
		CircleImageView headImage;
		LinearLayout attentionLayout;
	}

	public SearchAnchorAdapter(Context context) {
		super(context);
		this.context = context;
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_pic_big)
				.showImageOnFail(R.drawable.user_pic_big)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
	}

	/**
	 * Replaces the whole result set; the caller's list can change afterwards without touching the
	 * rows until the next call.
	 */
	public void setAnchors(List<AnchorInfo2> anchors) {
		this.anchors.clear();
		this.anchors.addAll(anchors);
		this.notifyDataSetChanged();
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

	public void setItemClickListener(View.OnClickListener listener) {
		this.itemClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchAnchorHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.search_anchor_item,
					null);
			holder = new SearchAnchorHolder();
			holder.fansText = (TextView) convertView
					.findViewById(R.id.search_anchor_fans);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.search_anchor_name);
			holder.headImage = (CircleImageView) convertView
					.findViewById(R.id.anchros_head_img);
			holder.attentionText = (TextView) convertView
					.findViewById(R.id.attention);
			holder.attentionLayout = (LinearLayout) convertView
					.findViewById(R.id.attentionLinear);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.loading);
			convertView.setTag(holder);
		} else {
			holder = (SearchAnchorHolder) convertView.getTag();
		}

		AnchorInfo2 anchor = anchors.get(position);
		// Hidden on every bind, as a recycled row may still show the spinner.
		holder.progressBar.setVisibility(View.GONE);
		holder.fansText.setText("粉丝数：" + ToolUtils.formatCount(anchor.getFansCount()));
		String name = anchor.getName();
		String platform = anchor.getPlatform();
		holder.nameText.setText(name);
		// Same platform-to-badge mapping as the newest list but with its own badge drawables;
		// unknown platforms clear the badge so a recycled row drops its old one.
		if (platform.equals("YY")) {
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.yy, 0);
		} else if (platform.equals("繁星")) {
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fx, 0);
		} else if (platform.equals("我秀")) {
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.wx, 0);
		} else if (platform.equals("6间房")) {
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.liujianfang, 0);
		}
		else if(platform.equals("齐齐互动")){
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.qiqi, 0);
		}
		else if(platform.equals("新浪秀场")){
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.sinazhi, 0);
		}
		else if(platform.equals("9158")){
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.jiuyi, 0);
		}
		else {
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		boolean isAttention = anchor.isAttention();
		// Re-enabled on every bind so a recycled row does not keep a disabled button.
		holder.attentionLayout.setEnabled(true);
		// Followed rows get the selector text colour and one background, unfollowed rows white
		// text and the other; both branches set all three because views are recycled.
		if (isAttention) {
			holder.attentionText.setText("已关注");
			holder.attentionText.setTextColor(context.getResources()
					.getColorStateList(R.color.attention_text_selector));
			holder.attentionLayout
					.setBackgroundResource(R.drawable.attention_click_selector);
		} else {
			holder.attentionText.setText("关注");
			holder.attentionText.setTextColor(context.getResources().getColor(
					R.color.white));
			holder.attentionLayout
					.setBackgroundResource(R.drawable.living_tv_selector);
		}

		int accountId = anchor.getAccountId();
		// the logged-in user cannot follow themselves
		if (UserManager.isLoggedIn()) {
			if (accountId == UserManager.getUserId()) {
				holder.attentionLayout.setVisibility(View.GONE);
			} else {
				holder.attentionLayout.setVisibility(View.VISIBLE);
			}
		} else {
			holder.attentionLayout.setVisibility(View.VISIBLE);
		}
		String imageUrl = anchor.getImageUrl();
		holder.headImage.setBorderColor(0xffdde0e3);
		holder.headImage.setBorderWidth(ToolUtils.dpToPx(context, 1));
		ImageLoader.getInstance().displayImage(imageUrl, holder.headImage,
				displayOptions, null);
		// Tags use the same keys as NewestAnchorAdapter.bindAttention, here holding the row
		// position, which equals the anchor's index in the list.
		holder.attentionLayout.setTag(R.id.anchor_head_key, position);
		holder.attentionLayout.setTag(R.id.isattention_anchor_key, isAttention);
		holder.attentionLayout.setOnClickListener(itemClickListener);
		return convertView;
	}

}
