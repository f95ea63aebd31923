/*
 * Feeds a list view with comment rows, or with one placeholder row when the comment list is null
 * or empty. getCount, getItemViewType and bindView all branch on that same emptiness test, so the
 * placeholder layout (type 0) and the comment layout (type 1) never mix in one list state. getView
 * inflates or recycles a row, and bindView fills a comment row from the Comment at that position:
 * highlight background, reply text, post time, avatar border and a click handler that opens the
 * commenter's page. setHighlightedCommentId only affects rows bound after it is called.
 */
package com.kk.zhubojie.detail;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.component.views.CircleImageView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.model.Comment;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;

import java.util.List;

public class DynamicCommentAdapter extends BaseAdapter{
	private Context context = null;
	private List<Comment> comments;
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions ;

	/**
	 * Compared with each comment's commentId in bindView; it starts at 0, so before any id is set
	 * a comment whose id is 0 matches.
	 */
	private int highlightedCommentId;//要高亮显示的评论id
	public DynamicCommentAdapter(Context context,List<Comment> comments){
		this.context = context;
		this.comments = comments;
		
		if(inflater==null){
			inflater   =   (LayoutInflater)   context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		}
		imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.user_pic_default)
			.showImageForEmptyUri(R.drawable.user_pic_default)
			.showImageOnFail(R.drawable.user_pic_default)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	}
	/**
	 * 要高亮显示的评论
	 * @param commentId
	 */
	public void setHighlightedCommentId(int commentId){
		highlightedCommentId = commentId;
	}

	@Override
	public int getCount() {
		// Returns 1 rather than 0 for no data, so the list still shows one row, the "no comment"
		// view chosen by getItemViewType.
		if(null!=comments&&!comments.isEmpty()){
			return comments.size();
		}else{
			return 1;
		}
	}

	@Override
	public Object getItem(int position) {
		if(null!=comments&&!comments.isEmpty()){
			return comments.get(position);
		}else{
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	//2种布局
	@Override
	public int getItemViewType(int position) {
		if(null==comments||comments.isEmpty()){//没数据显示无评论view
			return 0; 
		}
		return 1;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int type = getItemViewType(position);
		// Only type-1 rows get a ViewHolder tag; a recycled placeholder row yields a null holder,
		// which bindView never touches because it returns early on an empty list.
		if(convertView==null){
			switch (type) {
			case 0:
				convertView = inflater.inflate(R.layout.dynamic_no_comment, null);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.dynamic_comment_list_item, null);
				holder = createHolder(convertView);
				convertView.setTag(holder);
				break;
			default:
				break;
			}
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}
	
	private void bindView(ViewHolder holder,int position){
		if(null==comments || comments.size()<=0) return;
		Comment comment = comments.get(position);
		if(null==comment) return;
			
		// The background is set in both branches because rows are recycled; otherwise a reused row
		// would keep the highlight of the comment it showed before.
		if(comment.commentId==highlightedCommentId){
			holder.itemLayout.setBackgroundResource(R.drawable.comment_item_light_selector);
		}else{
			holder.itemLayout.setBackgroundResource(R.drawable.dynamic_list_selector);
		}
		//用户名
		holder.nameView.setText(comment.fromAccountName);
		//评论内容 ,1为评论动态，否则为回复评论
		if(comment.commentType==1){
			holder.contentView.setText(comment.content);
		}else{//给某人回复
			// For example, toAccountName "A" and content "hi" give "回复  A: hi".
			holder.contentView.setText("回复"+"  "+comment.toAccountName+": "+comment.content);
		}
		//时间
		long postTime = DateUtil.parseTime("yyyy-MM-dd'T'HH:mm:ss", comment.createdAt);
		long now = System.currentTimeMillis();
		holder.dateView.setText(DateUtil.formatPostTime(context, postTime, now, "MM-dd", "MM-dd"));
		
		//头像
		ImageLoader.getInstance().displayImage(comment.headUrl,
				holder.headView, imageOptions);
			// Both branches set the border color and the name's compound drawable, so a recycled
			// row does not keep an anchor's border or channel icon.
			if(comment.fromAnchorId==0){//非主播
				holder.headView.setBorderColor(0xffdde0e3);
				holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}else{
				holder.headView.setBorderColor(0xfff98926);
				UiUtil.setChannelIcon(holder.nameView, comment.fromAnchorPlatformName);
			}
			holder.headView.setBorderWidth(ToolUtils.dpToPx(context, 2.0f));
		//设置用户或主播的监听
		CommentClickListener listener = new CommentClickListener(comment);
		holder.nameView.setOnClickListener(listener);
		holder.headView.setOnClickListener(listener);
	}
	
	private ViewHolder createHolder(View layout){
		ViewHolder holder = new ViewHolder();
		holder.nameView = (TextView) layout.findViewById(R.id.dynamic_item_tv_name);
		holder.headView = (CircleImageView) layout.findViewById(R.id.dynamic_item_iv_head);
		holder.dateView = (TextView) layout.findViewById(R.id.dynamic_item_tv_date);
		holder.contentView = (TextView) layout.findViewById(R.id.dynamic_item_tv_content);
		holder.itemLayout = (RelativeLayout)layout.findViewById(R.id.dynamic_comment_item_relativelayout);
		
		return holder;
	}
	
	/**
	 * 评论项的控件
	 *
	 */
	public class ViewHolder {
		public TextView nameView;
		public CircleImageView headView;
		public TextView dateView;
		public TextView contentView;
		public RelativeLayout itemLayout;
	}
	
	private class CommentClickListener implements View.OnClickListener{
		private Comment comment;
		public CommentClickListener(Comment comment){
			this.comment = comment;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dynamic_item_iv_head:
			case R.id.dynamic_item_tv_name:
				// Opens the commenter's page keyed by fromAccountId under the "accountId" extra,
				// started from the Context the adapter was built with.
				Intent intent = new Intent(context,UserHomePage.class);
				intent.putExtra("accountId", comment.fromAccountId);
				context.startActivity(intent);
				break;
			}
		}
	}
}
