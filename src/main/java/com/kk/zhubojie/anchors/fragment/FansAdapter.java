/*
 * Lists fans as rows with a round avatar and a nickname with a channel icon. When the adapter is
 * built as removable, each row also gets a remove button. The list is kept by reference, and
 * getView reuses rows through a view holder. Each remove button carries its row position under a
 * tag key, so the one listener from setOnRemoveClickListener can tell which fan was tapped; that
 * listener is read at bind time.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.component.views.CircleImageView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.model.Fan;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;

import java.util.List;

class FansAdapter extends BaseAdapter {

	private List<Fan> users;
	private Context context;
	private LayoutInflater inflater;
	private DisplayImageOptions avatarOptions;
	private View.OnClickListener removeClickListener;
	
	private boolean removable;		//是否可删除用户
	
	/**
	 * removable is a Boolean that gets unboxed, so passing null throws a NullPointerException.
	 */
	public FansAdapter(List<Fan> users, Context context, Boolean removable) {
		this.users = users;
		this.context = context;
		this.removable = removable;
		
		if(inflater == null)
			inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_pic_default)
				.showImageForEmptyUri(R.drawable.user_pic_default)
				.showImageOnFail(R.drawable.user_pic_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
	
	public void setOnRemoveClickListener(View.OnClickListener listener) {
		removeClickListener = listener;
	}
	
	@Override
	public int getCount() {
		// A null or empty list gives zero rows, so getView is never asked for a position when
		// users is null.
		if (users == null || users.isEmpty()) {
			return 0;
		} else {
			return users.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (users != null) {
			return users.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		FansViewHolder holder = null;
		
		if (view == null) {
			holder = new FansViewHolder();
			
			view = inflater.inflate(R.layout.fans_list_item, null);
			holder.avatar = (CircleImageView) view.findViewById(R.id.item_user_head_img);
			holder.nameText = (TextView) view.findViewById(R.id.item_user_name);
			holder.removeLayout = (LinearLayout) view.findViewById(R.id.fans_remove_linearlayout);
			view.setTag(holder);
		} else {
			holder = (FansViewHolder) view.getTag();
		}
		
		Fan user = users.get(position);
		
		// Margins are set in both branches because rows are reused. A right margin of 118dp leaves
		// room for the remove button, and 20dp is used when the button is hidden.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameText.getLayoutParams();
		if (removable) {
			params.setMargins(ToolUtils.dpToPx(context, 15.0F), 0, ToolUtils.dpToPx(context, 118.0F), 0);
			holder.removeLayout.setVisibility(View.VISIBLE);
			holder.removeLayout.setOnClickListener(removeClickListener);
			// The shared listener reads this position. It is stored again on every bind, since a
			// reused row may show another fan.
			holder.removeLayout.setTag(R.id.fans_remove_key, position);
		} else {
			params.setMargins(ToolUtils.dpToPx(context, 15.0F), 0, ToolUtils.dpToPx(context, 20.0F), 0);
			holder.removeLayout.setVisibility(View.GONE);
		}
		holder.nameText.setLayoutParams(params);
		
		holder.nameText.setText(user.nickname);
		holder.avatar.setBorderColor(0xffdde0e3);
		holder.avatar.setBorderWidth(ToolUtils.dpToPx(context, 1.0F));
		UiUtil.setChannelIcon(holder.nameText, user.platformName);
		ImageLoader.getInstance().displayImage(user.logoImageUrl, holder.avatar, avatarOptions);
		
		return view;
	}
	
	private class FansViewHolder {
		CircleImageView avatar;
		TextView nameText;
		LinearLayout removeLayout;
	}
}
