/*
 * Lists anchors with a push-notification toggle each, and can switch into an edit mode that lays a
 * blocking overlay over every row. replaceAnchors swaps the whole list and refreshes it.
 * addAnchors and updateAnchor change the data without refreshing, and setEditMode only sets a flag
 * that getView reads. Each bind puts the row's Anchor in the tags of the toggle, head image and
 * row layout, and sends head and row clicks to the hosting PushMsgSettingActivity, which must be
 * the adapter's context.
 */
package com.kk.zhubojie.mine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kk.component.views.CircleImageView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.BaseAnchorAdapter;
import com.kk.zhubojie.model.Anchor;
import com.kk.zhubojie.utils.ToolUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PushMsgSettingAdapter extends BaseAnchorAdapter {
    
    private List<Anchor> anchors = new ArrayList<Anchor>();
    private Context context = null;
    private boolean isRefresh = false;
    /**
     * Read only in getView, so switching modes takes effect when the rows are next bound.
     */
    private boolean isEditMode = false;
    
    private DisplayImageOptions displayOptions;
    
    public PushMsgSettingAdapter(Context context){
        super(context);
        this.context = context;
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_pic_big).showImageForEmptyUri(R.drawable.user_pic_big)
                .showImageOnFail(R.drawable.user_pic_big).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
                .build();
    }
    
    /**
     * Replaces the contents with a copy of the list and refreshes; a null list throws.
     */
    public void replaceAnchors(boolean isRefresh, List<Anchor> list){
        this.isRefresh = isRefresh;
        anchors.clear();
        this.anchors.addAll(list);
        notifyDataSetChanged();
    }
    
    /**
     * Appends without refreshing; the new rows appear after a later notifyDataSetChanged.
     */
    public void addAnchors(List<Anchor> list){
        if(this.anchors != null)
            this.anchors.addAll(list);
    }
    
    /**
     * Copies only the push state onto the first anchor whose id matches, does nothing when none
     * matches, and does not refresh the list.
     */
    public void updateAnchor(Anchor anchor){
        for(Anchor a : anchors){
            if(a.getAnchorId() == anchor.getAnchorId()){
                a.setPushState(anchor.getPushState());
                break;
            }
        }
    }
    
    public void setEditMode(boolean isEditMode){
        this.isEditMode = isEditMode;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and look up views only for a fresh row; a recycled row reuses its cached holder.
        if(convertView == null){
            convertView = View.inflate(context, R.layout.push_msg_setting_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.item_anchro_name);
            holder.headImage = (CircleImageView)convertView.findViewById(R.id.item_anchro_head_img);
            holder.followToggle = (ToggleButton)convertView.findViewById(R.id.dingyuetuisong);
            holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.item_rl);
            holder.bottomLine = convertView.findViewById(R.id.bottomLine);
            holder.dustView = convertView.findViewById(R.id.push_msg_setting_item_dust);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        
        Anchor anchor = anchors.get(position);
        holder.nameView.setText(anchor.getName());
        
        // A fixed ARGB border colour and a 1dp border are set again on every bind.
        holder.headImage.setBorderColor(0xffdde0e3);
        holder.headImage.setBorderWidth(ToolUtils.dpToPx(context, 1));
        ImageLoader.getInstance().displayImage(anchor.getIconUrl(), holder.headImage, displayOptions, null);
        
        // 平台图标样式
        if(anchor.getPlatform().equals("YY")){
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.yy, 0);
        }else if(anchor.getPlatform().equals("繁星")){
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fx, 0);
        }else if(anchor.getPlatform().equals("我秀")){
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.wx, 0);
        }else if(anchor.getPlatform().equals("6间房")){
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.liujianfang, 0);
        }else if(anchor.getPlatform().equals("齐齐互动")){
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.qiqi, 0);
        }else if(anchor.getPlatform().equals("新浪秀场")){
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sinazhi, 0);
        }else if(anchor.getPlatform().equals("9158")){
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jiuyi, 0);
        }else{
            // Unknown platform names clear the icon so a recycled row does not keep the previous
            // one; a null platform throws above.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        
        // The last row's divider spans the full width, and every other row's divider is indented
        // 85dp. For example, with 3 anchors only position 2 gets a zero margin.
        if(anchors.size() > 0 && position == (anchors.size() -1)){
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) holder.bottomLine.getLayoutParams();
            lparams.setMargins(0, 0, 0, 0);
            holder.bottomLine.setLayoutParams(lparams);
        }else{
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) holder.bottomLine.getLayoutParams();
            lparams.setMargins(ToolUtils.dpToPx(context, 85), 0, 0, 0);
            holder.bottomLine.setLayoutParams(lparams);
        }
        
        // A push state of 0 means off; any other value turns the toggle on.
        if(anchor.getPushState() == 0){
            holder.followToggle.setChecked(false);
        }else{
            holder.followToggle.setChecked(true);
        }
        
        // In edit mode the overlay is shown and the row layout stops taking clicks; leaving edit
        // mode reverses both.
        if(this.isEditMode){
            holder.dustView.setVisibility(View.VISIBLE);
            holder.itemLayout.setClickable(false);
        }else{
            holder.dustView.setVisibility(View.GONE);
            holder.itemLayout.setClickable(true);
        }
        
        // Tags let the activity's listener find the tapped anchor. The cast requires the context
        // to be a PushMsgSettingActivity, or binding throws ClassCastException. The toggle gets a
        // tag but no listener here.
        holder.followToggle.setTag(anchor);
        holder.headImage.setTag(anchor);
        holder.headImage.setOnClickListener((PushMsgSettingActivity)context);
        holder.itemLayout.setTag(anchor);
        holder.itemLayout.setOnClickListener((PushMsgSettingActivity)context);
        // A new no-op listener is made on each bind; it consumes taps on the overlay.
        holder.dustView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // 防止点击穿透
            }
        });
        return convertView;
    }
    
    private static class ViewHolder{
        CircleImageView headImage;
        TextView nameView;
        ToggleButton followToggle;
        RelativeLayout itemLayout;
        View bottomLine;
        View dustView;
    }

}
