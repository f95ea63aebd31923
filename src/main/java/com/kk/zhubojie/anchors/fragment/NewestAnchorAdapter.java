/*
 * Feeds a list of newest anchors where each row shows up to two anchor cells, taken from a map of
 * row index to anchor list that setGroups copies in. With an empty map the list shows one
 * full-height tip row instead, using a second view type so the two row layouts recycle apart. Each
 * cell binds name, platform badge, photo and follow button. Tapping a cell opens the anchor's home
 * page by the account id stored as a tag. Follow taps go to the listener from
 * setOnAttentionClickListener, which reads the index and follow state that bindAttention tags on
 * the button.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.model.AnchorItem;
import com.kk.zhubojie.utils.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NewestAnchorAdapter extends BaseAnchorAdapter {

	private Context context = null;
	/**
	 * Type ids must stay below viewTypeCount, as ListView uses them as indexes into its recycle
	 * pools; 0 is the empty tip row and 1 the two-anchor row.
	 */
	final int viewTypeCount = 2, viewTypeEmpty = 0, viewTypeItem = 1;
	/**
	 * Keys are row positions because getView calls groups.get(position), so keys should run from 0
	 * to size minus 1, and each list needs at least one anchor since the left cell always reads
	 * index 0.
	 */
	private HashMap<Integer, ArrayList<AnchorItem>> groups;
	private View.OnClickListener attentionClickListener;

	/**
	 * Caches the child views of a two-cell row so recycled rows skip findViewById; each field is
	 * found inside its own half, as both halves share the same child ids.
	 */
	private static class NewestAnchorHolder {
		LinearLayout leftLayout;
		LinearLayout rightLayout;
		ImageView leftPhoto;
		ImageView rightPhoto;
		TextView leftName;
		TextView rightName;
		LinearLayout leftAttention;
		LinearLayout rightAttention;
	}

	private static class EmptyHolder {
		TextView tipView;
	}

	private DisplayImageOptions displayOptions;

	public NewestAnchorAdapter(Context context) {
		super(context);
		this.context = context;
		groups = new HashMap<Integer, ArrayList<AnchorItem>>();
		// Loading, empty-URI and failed images all fall back to the same placeholder, and loaded
		// images are cached in memory and on disk with EXIF orientation applied.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_pic_big)
				.showImageForEmptyUri(R.drawable.user_pic_big)
				.showImageOnFail(R.drawable.user_pic_big).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
	}

	public void setGroups(HashMap<Integer, ArrayList<AnchorItem>> groups) {
		// Copies entries into the adapter's own map, so later changes to the caller's map (but not
		// to the lists it holds) stay unseen until the next call.
		this.groups.clear();
		this.groups.putAll(groups);
		this.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public int getItemViewType(int position) {
		// Type depends only on whether there is data, so all rows share one type at any moment.
		if (groups == null || groups.size() == 0) {
			return viewTypeEmpty;
		} else {
			return viewTypeItem;
		}
	}

	@Override
	public int getCount() {
		// An empty map still reports one row so the tip can be drawn; otherwise one row per map
		// entry, e.g. 5 entries give 5 rows holding up to 10 anchors.
		if (groups == null || groups.isEmpty()) {
			return 1;
		} else {
			return groups.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// No row object is exposed; clicks reach anchors through the tags set in getView instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Gets the taps on each cell's follow button (R.id.attentionLinear).
	 */
	public void setOnAttentionClickListener(View.OnClickListener listener) {
		this.attentionClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The view type decides which holder a recycled view carries, so the getTag casts below
		// never mix the two holder classes.
		int type = getItemViewType(position);
		switch (type) {
		case viewTypeEmpty:
			EmptyHolder emptyHolder = null;
			if (convertView == null) {
				emptyHolder = new EmptyHolder();
				convertView = View.inflate(context, R.layout.null_style_layout,
						null);
				emptyHolder.tipView = (TextView) convertView
						.findViewById(R.id.null_tip);
				convertView.setTag(emptyHolder);
			} else {
				emptyHolder = (EmptyHolder) convertView.getTag();
			}
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) emptyHolder.tipView
					.getLayoutParams();
			// Tip fills the screen height less 160 dp, e.g. a 1920 px screen at density 3 gives
			// 1920 - 480 = 1440 px.
			layoutParams.height = ToolUtils.getScreenHeight(context)
					- ToolUtils.dpToPx(context, 160.0f);
			emptyHolder.tipView.setLayoutParams(layoutParams);
			emptyHolder.tipView.setText("暂无最新主播");
			break;
		case viewTypeItem:
			NewestAnchorHolder newestAnchorHolder;
			if (convertView == null) {
				convertView = View
						.inflate(context, R.layout.newest_anchor_item, null);
				newestAnchorHolder = new NewestAnchorHolder();
				newestAnchorHolder.leftLayout = (LinearLayout) convertView
						.findViewById(R.id.linearOne);
				newestAnchorHolder.rightLayout = (LinearLayout) convertView
						.findViewById(R.id.linearTwo);
				newestAnchorHolder.leftPhoto = (ImageView) newestAnchorHolder.leftLayout
						.findViewById(R.id.gridview_renqi_anchor_photo);
				newestAnchorHolder.rightPhoto = (ImageView) newestAnchorHolder.rightLayout
						.findViewById(R.id.gridview_renqi_anchor_photo);
				newestAnchorHolder.leftName = (TextView) newestAnchorHolder.leftLayout
						.findViewById(R.id.anchor_name);
				newestAnchorHolder.rightName = (TextView) newestAnchorHolder.rightLayout
						.findViewById(R.id.anchor_name);
				newestAnchorHolder.leftAttention = (LinearLayout) newestAnchorHolder.leftLayout
						.findViewById(R.id.attentionLinear);
				newestAnchorHolder.rightAttention = (LinearLayout) newestAnchorHolder.rightLayout
						.findViewById(R.id.attentionLinear);
				convertView.setTag(newestAnchorHolder);
			} else {
				newestAnchorHolder = (NewestAnchorHolder) convertView.getTag();
			}
			// Left cell always takes index 0 of this row's list and the right cell index 1 when
			// present.
			final ArrayList<AnchorItem> anchors = groups.get(position);
			String platform = anchors.get(0).getPlatform();
			android.widget.LinearLayout.LayoutParams newestLayoutParams = (LinearLayout.LayoutParams) newestAnchorHolder.leftLayout
					.getLayoutParams();
			// Cell height is half of the screen width less 45 dp, e.g. 1080 px at density 3 gives
			// (1080 - 135) / 2 = 472 px after integer division.
			newestLayoutParams.height = (ToolUtils.getScreenWidth(context) - ToolUtils
					.dpToPx(context, 45.0f)) / 2;
			newestAnchorHolder.leftLayout.setLayoutParams(newestLayoutParams);
			// The account id rides on the cell as a tag, which itemClickListener reads back to
			// open the anchor's home page.
			newestAnchorHolder.leftLayout.setTag(
					R.id.newanchor_account_id_key, anchors.get(0).getAccountId());
			newestAnchorHolder.leftLayout.setOnClickListener(itemClickListener);
			// Maps the platform name to a badge drawn right of the name; unknown names clear it,
			// which matters because a recycled row may still show an earlier anchor's badge.
			if (platform.equals("YY")) {
				newestAnchorHolder.leftName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.yy_small, 0);
			} else if (platform.equals("繁星")) {
				newestAnchorHolder.leftName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.fx_small, 0);
			} else if (platform.equals("我秀")) {
				newestAnchorHolder.leftName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.wx_small, 0);
			} else if (platform.equals("6间房")) {
				newestAnchorHolder.leftName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.jf_small, 0);
			}
			else if(platform.equals("齐齐互动")){
				newestAnchorHolder.leftName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.qiqi_t, 0);
			}
			else if(platform.equals("新浪秀场")){
				newestAnchorHolder.leftName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.sina_t, 0);
			}
			else if(platform.equals("9158")){
				newestAnchorHolder.leftName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.jiuyi_t, 0);
			}
			else {
				newestAnchorHolder.leftName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			newestAnchorHolder.leftName.setText(anchors.get(0).getName());
			// Every row but a page's last holds two anchors and pages are full, so the left
			// cell's anchor is number position * 2 of the list.
			bindAttention(newestAnchorHolder.leftAttention, anchors.get(0), position * 2);
			String url1RadioImage = anchors.get(0).getImageUrl();
			// strip the thumbnail size suffix to load the full image
			if (url1RadioImage != null && url1RadioImage.endsWith("/144x144")) {
				// e.g. a URL ending in /abc/144x144 is cut to end at /abc; any other URL, null
				// included, is passed through unchanged.
				String url1RadioUrl = url1RadioImage.substring(0,
						url1RadioImage.lastIndexOf("/"));
				newestAnchorHolder.leftPhoto.setTag(url1RadioUrl);
				ImageLoader.getInstance().displayImage(url1RadioUrl,
						newestAnchorHolder.leftPhoto, displayOptions, null);
			} else {
				newestAnchorHolder.leftPhoto.setTag(url1RadioImage);
				ImageLoader.getInstance().displayImage(url1RadioImage,
						newestAnchorHolder.leftPhoto, displayOptions, null);
			}
			// Only a row with two anchors fills the right cell; a one-anchor row hides it.
			if (anchors.size() > 1) {
				String url2RadioImage, url2RadioUrl;
				String platform2 = anchors.get(1).getPlatform();
				// Must be reset to VISIBLE, since a recycled row may come from a one-anchor row
				// that hid this cell.
				newestAnchorHolder.rightLayout.setVisibility(View.VISIBLE);
				android.widget.LinearLayout.LayoutParams recLayoutParams2 = (LinearLayout.LayoutParams) newestAnchorHolder.rightLayout
						.getLayoutParams();
				recLayoutParams2.height = (ToolUtils.getScreenWidth(context) - ToolUtils
						.dpToPx(context, 45.0f)) / 2;
				newestAnchorHolder.rightLayout
						.setLayoutParams(recLayoutParams2);
				newestAnchorHolder.rightLayout.setTag(
						R.id.newanchor_account_id_key, anchors.get(1).getAccountId());
				newestAnchorHolder.rightLayout.setOnClickListener(itemClickListener);
				if (platform2.equals("YY")) {
					newestAnchorHolder.rightName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.yy_small, 0);
				} else if (platform2.equals("繁星")) {
					newestAnchorHolder.rightName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.fx_small, 0);
				} else if (platform2.equals("我秀")) {
					newestAnchorHolder.rightName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.wx_small, 0);
				} else if (platform2.equals("6间房")) {
					newestAnchorHolder.rightName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.jf_small, 0);
				}
				else if(platform2.equals("齐齐互动")){
					newestAnchorHolder.rightName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.qiqi_t, 0);
				}
				else if(platform2.equals("新浪秀场")){
					newestAnchorHolder.rightName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.sina_t, 0);
				}
				else if(platform2.equals("9158")){
					newestAnchorHolder.rightName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.jiuyi_t, 0);
				}
				else {
					newestAnchorHolder.rightName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				newestAnchorHolder.rightName.setText(anchors.get(1).getName());
				// Right cell's index is one past the left's, e.g. row 3 covers anchors 6 and 7.
				bindAttention(newestAnchorHolder.rightAttention, anchors.get(1), position * 2 + 1);
				url2RadioImage = anchors.get(1).getImageUrl();
				if (url2RadioImage != null
						&& url2RadioImage.endsWith("/144x144")) {
					url2RadioUrl = url2RadioImage.substring(0,
							url2RadioImage.lastIndexOf("/"));
					newestAnchorHolder.rightPhoto.setTag(url2RadioUrl);
					ImageLoader.getInstance().displayImage(url2RadioUrl,
							newestAnchorHolder.rightPhoto, displayOptions,
							null);
				} else {
					newestAnchorHolder.rightPhoto.setTag(url2RadioImage);
					ImageLoader.getInstance().displayImage(url2RadioImage,
							newestAnchorHolder.rightPhoto, displayOptions,
							null);
				}
			} else {
				// INVISIBLE rather than GONE keeps the empty cell's space in the row layout.
				newestAnchorHolder.rightLayout.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
		return convertView;
	}

	/**
	 * The follow button shows the anchor's state and carries, as in SearchAnchorAdapter, the
	 * anchor's index and that state as tags for the fragment's click handler.
	 */
	private void bindAttention(LinearLayout attentionLayout, AnchorItem anchor, int index) {
		// Spinner and enabled state are reset on each bind, as a recycled button may still carry
		// them from an earlier row.
		attentionLayout.findViewById(R.id.loading).setVisibility(View.GONE);
		attentionLayout.setEnabled(true);
		TextView attentionText = (TextView) attentionLayout.findViewById(R.id.attention);
		if (anchor.isFollowing()) {
			attentionText.setText("已关注");
			attentionLayout.setBackgroundResource(R.drawable.attention_click_selector);
		} else {
			attentionText.setText("关注");
			attentionLayout.setBackgroundResource(R.drawable.living_tv_selector);
		}
		// Index and follow state are rewritten on every bind so a recycled button never reports an
		// earlier anchor to the listener.
		attentionLayout.setTag(R.id.anchor_head_key, index);
		attentionLayout.setTag(R.id.isattention_anchor_key, anchor.isFollowing());
		attentionLayout.setOnClickListener(attentionClickListener);
	}

	/**
	 * Shared by both cells of every row; it acts only on the two cell ids and ignores a cell with
	 * no account id tag.
	 */
	final View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.linearOne:
			case R.id.linearTwo:
				if (v.getTag(R.id.newanchor_account_id_key) != null) {
					int accountId = (Integer) v
							.getTag(R.id.newanchor_account_id_key);
					Intent detailIntent = new Intent(context,
							UserHomePage.class);
					detailIntent.putExtra("accountId", accountId);
					detailIntent.putExtra("fromSource", 1);
					context.startActivity(detailIntent);
				}
				break;
			default:
				break;
			}

		}
	};

}
