/*
 * Backs a one-list form for applying as an anchor. Each ApplyAnchorEntity's type, 1 to 10, picks a
 * row builder in getView: titles, a radio row per platform, a channel field, a radio row per
 * category, an invite field, and an ID title and field. setAnchorLists fills the lists that drive
 * the row count and the position arithmetic. Typed text and radio choices live in adapter fields;
 * builders read them back when a row is rebuilt, and callers read them through the getters. A
 * platform click reaches into the last-built channel field and ID rows, changing their hints and
 * the ID rows' visibility.
 */
package com.kk.zhubojie.mine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kk.component.views.ClearEditText;
import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.BaseAnchorAdapter;
import com.kk.zhubojie.model.ApplyAnchorEntity;
import com.zaltatro.framework.component.log.Logger;

import java.util.ArrayList;

public class ApplyAnchorAdapter extends BaseAnchorAdapter{
	
	/**
	 * Every row of the list in display order; its size is the row count, and its order fixes the
	 * positions used by the selection and divider arithmetic below.
	 */
	private ArrayList<ApplyAnchorEntity> entities;
	/**
	 * Only the platform entries; their count is used to find the last platform row and to shift
	 * category positions.
	 */
	private ArrayList<ApplyAnchorEntity> platEntities;
	private ArrayList<ApplyAnchorEntity> categoryEntities;
	/**
	 * Grows by one each time a platform row is built; a click walks it by index to check one
	 * button and uncheck the rest.
	 */
	private ArrayList<RadioButton>  platRadios;   //平台对应的的列表RadioButton
	private ArrayList<RadioButton>  categoryRadios; //分类对应的RadioButton
	/**
	 * Adapter position of the chosen platform row, -1 until one is clicked; builders compare it
	 * with the row position to restore the checked state when a row is inflated again.
	 */
	private int selectedPlatPosition = -1;  //默认没有选中
	private int selectedCategoryPosition = -1;
	private String  channelText = "";   //房间号对应文本框的内容
	private String inviteText = "";  //邀请码对应的文本框
	//申请者ID号对应的控件
	private ClearEditText channelEdit;
	private ClearEditText yyIdEdit;  
	private String yyIdText = ""; //yy号对应文本框
	private int  checkedPlatIndex = -1;  //选中某个平台时候,记录其索引
	private int checkedCategoryIndex = -1;  //选中某个分类
	/**
	 * Read when the ID rows are rebuilt, so they keep the visibility the last platform click gave
	 * them.
	 */
	private boolean idVisible = false;  //YY或齐齐互动ID标题是否显示的标记
	private Context context;
	/**
	 * ID title row from the most recent createIdTitleView call, kept so a platform click can show
	 * or hide it without refreshing the list.
	 */
	private View yyIdTitleView;
	
	public ApplyAnchorAdapter(Context context) {
		super(context);
		this.context = context;
		entities = new ArrayList<ApplyAnchorEntity>();
		platEntities = new ArrayList<ApplyAnchorEntity>();
		categoryEntities = new ArrayList<ApplyAnchorEntity>();
		platRadios = new ArrayList<RadioButton>();
		categoryRadios = new ArrayList<RadioButton>();
	}
	
	/**
	 * Replaces the row list with entity and appends plats and categorys to their lists; nothing
	 * here calls notifyDataSetChanged, so the list shows the new rows only after the adapter is
	 * notified.
	 */
	public void setAnchorLists(ArrayList<ApplyAnchorEntity> entity,ArrayList<ApplyAnchorEntity> plats,ArrayList<ApplyAnchorEntity> categorys){
		if (entities != null) {
			entities.clear();
		}
		entities.addAll(entity);
		platEntities.addAll(plats);
		categoryEntities.addAll(categorys);
	}

	/**
	 * Both selected positions are adapter positions, not indexes into the platform or category
	 * lists; -1 means nothing is chosen.
	 */
	public int getSelectedPlatPosition() {
		return selectedPlatPosition;
	}

	public void setSelectedPlatPosition(int selectedPlatPosition) {
		this.selectedPlatPosition = selectedPlatPosition;
	}

	public int getSelectedCategoryPosition() {
		return selectedCategoryPosition;
	}

	public void setSelectedCategoryPosition(int selectedCategoryPosition) {
		this.selectedCategoryPosition = selectedCategoryPosition;
	}
	
	/**
	 * The text setters only change what a field shows when its row is next built, because each
	 * builder fills its field from the stored string.
	 */
	public void setYyIdText(String yyIdText){
		this.yyIdText = yyIdText;
	}
	
	/**
	 * The text getters return what the TextWatchers last stored, so they reflect typing even while
	 * the field's row is off screen.
	 */
	public String getYyIdText(){
		return yyIdText;
	}
	
	public String getInviteText() {
		return inviteText;
	}
	
	public void setInviteText(String inviteStr){
		this.inviteText = inviteStr;
	}
	
	public void setChannelText(String channelStr){
		channelText = channelStr;
	}
	
	public String getChannelText(){
		return channelText;
	}
	
	/**
	 * Changes the ID rows only when they are next built; a platform click sets both this flag and
	 * the visible rows.
	 */
	public void setIdVisible(boolean show){
		idVisible = show;
	}

	public boolean isIdVisible(){
		return idVisible;
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	/**
	 * Each type code picks one builder. Every builder inflates a fresh row and ignores the
	 * convertView it is given, so the views held in fields always belong to the newest row of that
	 * kind.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApplyAnchorEntity itemEntity = entities.get(position);  //当前信息项
		Logger.debug("zhangsan", "申请主播数据列表"+position+" = "+itemEntity.toString());
		//按条目类型创建对应的视图
		switch (itemEntity.getType()) {
		
		// Title rows of types 1, 3 and 5 pass true to get the red required mark; type 7 passes
		// false.
		case 1:
			
			convertView = createTitleView(position, convertView, parent, context.getString(R.string.apply_anchor_plat_title), true);
			break;
			
		case 2:
			
			convertView = createPlatView(position, convertView, parent);
			break;
		
		case 3:
			
			convertView = createTitleView(position, convertView, parent, context.getString(R.string.apply_anchor_channel_title), true);
			break;
		
		case 4:
			
			convertView = createChannelEditView(position, convertView, parent, R.string.apply_anchor_channel_hint, R.drawable.apply_plat_number_icon);
			break;
		
		case 5:
			
			convertView = createTitleView(position, convertView, parent, context.getString(R.string.apply_anchor_category_title), true);
			break;
			
		case 6:
			convertView = createCategoryView(position, convertView, parent);
			break;
			
		case 7:   //邀请码标题,该标题为可选,所以不必填
			convertView = createTitleView(position, convertView, parent, context.getString(R.string.apply_anchor_invite_title), false);
			break;
			
		case 8:
			convertView = createInviteView(position, convertView, parent, R.string.apply_anchor_invite_hint, R.drawable.invite);
			break;
		case 9:
			convertView = createIdTitleView(position, convertView, parent, "用户ID(YY和齐齐互动必填)", true);
			break;
		case 10:
			convertView = createYyIdView(position, convertView, parent, R.string.apply_anchor_yy_hint, R.drawable.apply_plat_number_icon);
			break;
		default:
			convertView = null;
			break;
		}
		
		return convertView;
	}
	
	
	/**
	 * Appends "*" and colours only that last character red. A title of length 4 grows to 5, and
	 * the span covers 4 to 5, so the title text itself keeps the layout's colour.
	 */
	private View createTitleView(int  position,View convertView,ViewGroup parent,String titleStr,boolean showRedStar){
		convertView = View.inflate(context, R.layout.apply_anchor_item_title, null);
		TextView titleText = (TextView) convertView.findViewById(R.id.apply_anchor_item_title_text);
		if (showRedStar) {
			titleStr += "*";
			SpannableString spannableString = new SpannableString(titleStr);
			spannableString.setSpan(new ForegroundColorSpan(Color.RED), titleStr.length() - 1, titleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleText.setText(spannableString);
		}else{
			titleText.setText(titleStr);
		}
		return convertView;
	}
	
	/**ID标题,按所选平台动态显示*/
	private View createIdTitleView(int  position,View convertView,ViewGroup parent,String titleStr,boolean showRedStar){
		convertView = View.inflate(context, R.layout.apply_anchor_item_title, null);
		TextView titleText = (TextView) convertView.findViewById(R.id.apply_anchor_item_title_text);
		// Kept so a later platform click can toggle this row directly; the idVisible check below
		// makes a rebuilt row match the last click.
		yyIdTitleView = convertView;
		if (showRedStar) {
			titleStr += "*";
			SpannableString spannableString = new SpannableString(titleStr);
			spannableString.setSpan(new ForegroundColorSpan(Color.RED), titleStr.length() - 1, titleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleText.setText(spannableString);
		}else{
			titleText.setText(titleStr);
		}
		if (idVisible) {
			convertView.setVisibility(View.VISIBLE);
		}else{
			convertView.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**填写YY或者齐齐互动的ID号*/
	private View createYyIdView(int position,View convertView,ViewGroup parent,int hintStrId,int drawableId){
		convertView = View.inflate(context, R.layout.apply_anchor_item_edittext_invite, null);
		// The ID field reuses the invite row layout; the reference is kept so platform clicks can
		// change its hint and visibility.
		ClearEditText yyIdEditText = (ClearEditText) convertView.findViewById(R.id.apply_anchor_item_edittext_invite);
		yyIdEdit = yyIdEditText;
		Drawable drawable = context.getResources().getDrawable(drawableId);
		// setCompoundDrawables draws nothing without bounds, so the bounds are set to the
		// drawable's minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		yyIdEditText.setCompoundDrawables(drawable, null, null, null);
		yyIdEditText.setHint(hintStrId);
		// The stored text is filled in before the listener is attached, so restoring it does not
		// fire the watcher.
		yyIdEditText.setText(yyIdText);
		yyIdEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				yyIdText = s.toString(); //每变化一下就给ID号字段赋值
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		// Only the edit box is hidden, not the row around it; the title row is hidden separately
		// in createIdTitleView.
		if (idVisible) {
			yyIdEdit.setVisibility(View.VISIBLE);
		}else{
			yyIdEdit.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Builds the required room-number field. Its hint starts from the resource and is replaced
	 * with a platform-specific text when a platform row is clicked, and each edit copies the text
	 * into channelText.
	 */
	private View createChannelEditView(int position,View convertView,ViewGroup parent,int hintStrId,int drawableId){
		convertView = View.inflate(context, R.layout.apply_anchor_item_edittext, null);
		ClearEditText edittext = (ClearEditText) convertView.findViewById(R.id.apply_anchor_item_edittext);
		channelEdit = edittext;
		Drawable drawable = context.getResources().getDrawable(drawableId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		edittext.setCompoundDrawables(drawable, null, null, null);
		edittext.setHint(hintStrId);
		edittext.setText(channelText);
		edittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				channelText = s.toString();  
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		return convertView;
	}
	
	/**初始化邀请码的EditText*/
	private View createInviteView(int position,View convertView,ViewGroup parent,int hintStrId,int drawableId){
		convertView = View.inflate(context, R.layout.apply_anchor_item_edittext_invite, null);
		// No field keeps this view; invite input leaves the row only through inviteText.
		ClearEditText invitetext = (ClearEditText) convertView.findViewById(R.id.apply_anchor_item_edittext_invite);
		Drawable drawable = context.getResources().getDrawable(drawableId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		invitetext.setCompoundDrawables(drawable, null, null, null);
		invitetext.setHint(hintStrId);
		invitetext.setText(inviteText);
		invitetext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				inviteText = s.toString(); //每变化一下就给邀请码字段赋值
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		return convertView;
	}
	
	
	/**初始化平台对应的条形Item*/
	private View createPlatView(final int position,View convertView,ViewGroup parent){
		// Final so the click listener can read this row's platform name.
		final ApplyAnchorEntity itemEntity = entities.get(position);
		PlatViewHolder viewHolder = new PlatViewHolder();
		convertView = View.inflate(context, R.layout.apply_anchor_item_plat, null);
		viewHolder.layout = convertView.findViewById(R.id.apply_anchor_item_plat_layout);
		viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.apply_anchor_item_plat_radiobtn);
		viewHolder.text = (TextView) convertView.findViewById(R.id.apply_anchor_item_plat_text);
		viewHolder.line = convertView.findViewById(R.id.apply_anchor_item_plat_line);
		platRadios.add(viewHolder.radioButton);  //放到平台对应的列表,便于动态刷新
		viewHolder.text.setText(itemEntity.getPlatformName());
		Drawable platIcon = getPlatIcon(itemEntity.getPlatformId());
		platIcon.setBounds(0, 0, platIcon.getMinimumWidth(), platIcon.getMinimumHeight());
		viewHolder.text.setCompoundDrawables(platIcon, null, null, null);
		if (selectedPlatPosition == position) {  //当前条已被选中
			viewHolder.radioButton.setChecked(true);
		}else{
			viewHolder.radioButton.setChecked(false);
		}
		
		if (platEntities != null && platEntities.size() > 0) {  //最后一条的下划线不留左边距
			// Matches when the last platform row sits at position platEntities.size(), which is
			// the case when one row comes before them; with 3 platforms that is position 3, whose
			// divider loses its left margin.
			if (position == platEntities.size()) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.line.getLayoutParams();
				layoutParams.setMargins(0, 0, 0, 0);
				viewHolder.line.setLayoutParams(layoutParams);
			}
		}
		
		viewHolder.layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stored first so rows rebuilt later by getView show this choice.
				selectedPlatPosition = position; //当前选中条目位置
				checkedPlatIndex = position - 1; //以平台Title的position为参照
				if (platRadios != null && platRadios.size() > 0) {
					// Checks the button at checkedPlatIndex and unchecks every other; for example,
					// a click at position 2 checks platRadios index 1. The hint and ID-row updates
					// run only in the matching branch.
					for (int i = 0; i < platRadios.size(); i++) {
						if (i == checkedPlatIndex) {
							platRadios.get(i).setChecked(true);
							String platNameStr = itemEntity.getPlatformName();
							if (channelEdit != null) {
								channelEdit.setHint("请输入您在" + platNameStr + "的房间号");
							}
							if (yyIdTitleView != null && yyIdEdit != null){  //控制ID号相关控件的显示
								// An exact match on the platform name decides whether the ID rows
								// are shown and required; idVisible records the result for rows
								// built later.
								if (platNameStr.equals("YY") || platNameStr.equals("齐齐互动")) {
									yyIdTitleView.setVisibility(View.VISIBLE);
									yyIdEdit.setVisibility(View.VISIBLE);
									yyIdEdit.setHint("请输入您在" + platNameStr + "的ID号");
									idVisible = true;
								}else{
									yyIdTitleView.setVisibility(View.GONE);
									yyIdEdit.setVisibility(View.GONE);
									yyIdEdit.setHint("请输入您的ID号");    //return to the default string
									idVisible = false;
								}
							}
							
						}else{
							platRadios.get(i).setChecked(false);
						}
					}
				}
			}
		});
		return convertView;
		
	}
	
	/**
	 * Ids 1 to 7 each map to their own icon; any other id, including 0 or a negative one, gets the
	 * same icon as id 2.
	 */
	private Drawable getPlatIcon(int platId){
		Drawable drawable;
	    if (platId == 1) {
	    	drawable = context.getResources().getDrawable(R.drawable.yy);
		}else if(platId == 2){
			drawable = context.getResources().getDrawable(R.drawable.fx);
		}else if(platId == 3){
			drawable = context.getResources().getDrawable(R.drawable.wx);
		}else if(platId == 4){
			drawable = context.getResources().getDrawable(R.drawable.liujianfang);
		} else if(platId == 5){
			drawable = context.getResources().getDrawable(R.drawable.qiqi);
		} else if(platId == 6){
			drawable = context.getResources().getDrawable(R.drawable.sinazhi);
		}else if(platId == 7){
			drawable = context.getResources().getDrawable(R.drawable.jiuyi);
		}else{
			drawable = context.getResources().getDrawable(R.drawable.fx);
		}
		return drawable;
	}
	
	/**初始化分类对应的条形条目*/
	private View createCategoryView(final int position,View convertView,ViewGroup parent){
		ApplyAnchorEntity itemEntity = entities.get(position);
		CategoryViewHolder viewHolder = new CategoryViewHolder();
		convertView = View.inflate(context, R.layout.apply_anchor_item_category, null);
		viewHolder.layout = convertView.findViewById(R.id.apply_anchor_item_category_layout);
		viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.apply_anchor_item_category_radiobtn);
		viewHolder.text = (TextView) convertView.findViewById(R.id.apply_anchor_item_category_text);
		viewHolder.line = convertView.findViewById(R.id.apply_anchor_item_category_line);
		// Added on every build, like platRadios, so a click can walk it by index.
		categoryRadios.add(viewHolder.radioButton);
		viewHolder.text.setText(itemEntity.getCategoryName());
		if (selectedCategoryPosition == position) {  //当前条已被选中
			viewHolder.radioButton.setChecked(true);
		}else{
			viewHolder.radioButton.setChecked(false);
		}
		
		
		if (categoryEntities != null && categoryEntities.size() > 0) {
			// The last category row is the one at platEntities.size() + categoryEntities.size() +
			// 5; for example, 3 platforms and 2 categories put it at 10, and its divider loses its
			// left margin.
			if (position == platEntities.size() + categoryEntities.size() + 5) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.line.getLayoutParams();
				layoutParams.setMargins(0, 0, 0, 0);
				viewHolder.line.setLayoutParams(layoutParams);
			}
		}
		
		viewHolder.layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedCategoryPosition = position;
				// Category positions are shifted by six plus the platform count: with 3 platforms,
				// a click at position 9 gives index 0 and a click at 10 gives index 1.
				checkedCategoryIndex = position - 6 - platEntities.size();
				if (categoryRadios != null && categoryRadios.size() > 0) {
					for (int i = 0; i < categoryRadios.size(); i++) {
						if (i == checkedCategoryIndex) {
							categoryRadios.get(i).setChecked(true);
						}else{
							categoryRadios.get(i).setChecked(false);
						}
					}
				}
			}
		});
		return convertView;
	}
	
	
	/**
	 * Holds one row's views only while that row is built; it is never stored with setTag.
	 */
	static class PlatViewHolder{
		View  layout;    //整个条目对应的layout
		View  line;  //条目下边的线
		RadioButton radioButton;  //选择按钮
		TextView    text;     //选择按钮右边的文本项
	}
	
	/**
	 * Same role as PlatViewHolder, for category rows.
	 */
	static class CategoryViewHolder{
		View layout;
		View line;
		RadioButton radioButton;
		TextView text;
	}

}
