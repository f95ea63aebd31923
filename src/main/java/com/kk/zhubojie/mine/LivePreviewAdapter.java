/*
 * Shows a list of upcoming and ongoing live-show previews, one row per preview, grouped under a
 * start-time title. Callers load the data with setPreviews, which replaces the rows and refreshes
 * the list, or with addPreviews, which appends without refreshing. getView then binds each
 * recycled row through a ViewHolder. The selected preview id and the click listener are plain
 * fields that are read only while a row is being bound, so a change to either shows up only after
 * the rows are bound again. The click listener is attached to each row's "living" badge, and the
 * badge carries that row's LivePreview as its tag.
 */
package com.kk.zhubojie.mine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.BaseAnchorAdapter;
import com.kk.zhubojie.model.LivePreview;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.roundimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LivePreviewAdapter extends BaseAnchorAdapter {
    
    private List<LivePreview> previews = new ArrayList<LivePreview>();
    private Context context = null;
    /**
     * The row whose preview id equals this value gets the highlight backgrounds; the default of -1
     * highlights no row unless some preview really has id -1.
     */
    private int selectedId = -1;
    /**
     * Built once in the constructor and shared by all rows; one placeholder covers loading, empty
     * URLs and failures, and images are cached in memory and on disc.
     */
    private DisplayImageOptions displayOptions;
    /**
     * Shared by every row's living layout; it stays null until setClickListener is called, and
     * rows pick it up only when they are next bound.
     */
    private View.OnClickListener clickListener;
    
    public LivePreviewAdapter(Context context){
        super(context);
        this.context = context;
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.notic_pic_default).showImageForEmptyUri(R.drawable.notic_pic_default)
                .showImageOnFail(R.drawable.notic_pic_default).cacheInMemory(true).cacheOnDisc(true)
                .build();
    }
    
    /**
     * Only stores the id and does not refresh the list, so the highlight moves when the rows are
     * next bound.
     */
    public void setSelectedId(int id){
        this.selectedId = id;
    }
    
    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list are
     * not seen here; a null list throws.
     */
    public void setPreviews(List<LivePreview> list){
        previews.clear();
        this.previews.addAll(list);
        notifyDataSetChanged();
    }
    
    /**
     * Appends without calling notifyDataSetChanged, so the new rows appear only after a later
     * refresh.
     */
    public void addPreviews(List<LivePreview> list){
        if(this.previews != null)
            this.previews.addAll(list);
    }
    
    @Override
    public int getCount() {
        return previews.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing; a negative position still
        // throws from get.
        if(position < previews.size())
            return previews.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with a preview after the list is
        // replaced or reordered.
        return position;
    }
    
    /**
     * Linear scan that is true only if some loaded preview has the current selectedId.
     */
    public boolean hasSelected(){
        for(LivePreview preview : previews){
            if(preview.getId() == selectedId){
                return true;
            }
        }
        return false;
    }
    
    public void setClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        
        // Inflate and cache the child views only for a fresh row; a recycled row reuses the holder
        // stored in its tag.
        if(convertView == null){
            convertView = View.inflate(context, R.layout.zhibo_preview_item, null);
            holder = new ViewHolder();
            holder.startTimeView = (TextView)convertView.findViewById(R.id.start_time);
            holder.descriptionView = (TextView)convertView.findViewById(R.id.description);
            holder.anchorNameView = (TextView)convertView.findViewById(R.id.anchor_name);
            holder.headImage = (RoundedImageView) convertView.findViewById(R.id.anchro_head_img);
            holder.livingView = (TextView)convertView.findViewById(R.id.living);
            holder.willLiveView = (TextView)convertView.findViewById(R.id.will_live);
            holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.titlell);
            holder.noticeBgLayout = (LinearLayout) convertView.findViewById(R.id.sp_notic_bg_ll);
            holder.timeLineLayout = (LinearLayout) convertView.findViewById(R.id.sp_time_line_ll);
            holder.anchorNameLayout = (LinearLayout)convertView.findViewById(R.id.anchor_name_ll);
            holder.livingLayout = (LinearLayout)convertView.findViewById(R.id.livingLinear);
            holder.willLiveLayout = (LinearLayout)convertView.findViewById(R.id.will_liveLinear);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        LivePreview preview = previews.get(position);
        holder.anchorNameView.setText(preview.getAnchorName());
        
        String description = preview.getDescription();
        holder.descriptionView.setText(description);
        
        // The status must be non-null; "standby" shows the will-live badge, and any other value
        // takes the living branch.
        if(preview.getStatus().equals("standby")){
            holder.willLiveLayout.setVisibility(View.VISIBLE);
            holder.livingLayout.setVisibility(View.GONE);
            
            // These layout params belong to a recycled row. Adding the same LEFT_OF rule again
            // replaces the earlier anchor, so the name always sits left of whichever badge is
            // visible.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.anchorNameLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.will_liveLinear);
            holder.anchorNameLayout.setLayoutParams(layoutParams);
            
        }else{
            holder.willLiveLayout.setVisibility(View.GONE);
            holder.livingLayout.setVisibility(View.VISIBLE);
            
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.anchorNameLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.livingLinear);
            holder.anchorNameLayout.setLayoutParams(layoutParams);
        }
        holder.startTimeView.setText(preview.getStartTime());
        
        setPlatformIcon(preview.getPlatform(), holder.anchorNameView);
        
        String imageUrl;
        // The preview picture wins when it is non-empty; otherwise the anchor head URL is used,
        // and if that is empty too the loader shows the placeholder.
        if(!TextUtils.isEmpty(preview.getPicUrl()))
            imageUrl = preview.getPicUrl();
        else
            imageUrl = preview.getAnchorHeadUrl();
        
        holder.headImage.setCornerRadius(ToolUtils.pxToDp(context, 10));
        
        ImageLoader.getInstance().displayImage(imageUrl, holder.headImage, displayOptions, null);
        
        // The tag lets the shared listener tell which preview was tapped; it is reset on every
        // bind because the row views are recycled.
        holder.livingLayout.setTag(preview);
        holder.livingLayout.setOnClickListener(clickListener);
        
        // the date title is shown on the first item of each start time group
        boolean isZero = false;
        
        // A title shows when the start time differs from the row above. For example, start times
        // 10:00, 10:00, 12:00 show titles at positions 0 and 2 only.
        if(position == 0){
            isZero = true;
        }else if(! previews.get(position -1).getStartTime().equals(previews.get(position).getStartTime())){
            isZero = true;
        }
        
        if(isZero)
            holder.titleLayout.setVisibility(View.VISIBLE);
        else
            holder.titleLayout.setVisibility(View.GONE);
        
        // Both branches set the backgrounds so a recycled row never keeps an earlier highlight.
        if(selectedId == preview.getId()){
            holder.noticeBgLayout.setBackgroundResource(R.drawable.sp_notice_highlight_bg);
            holder.timeLineLayout.setBackgroundResource(R.drawable.sp_timeline_highlight);
        }else{
            holder.noticeBgLayout.setBackgroundResource(R.drawable.sp_notic_bg);
            holder.timeLineLayout.setBackgroundResource(R.drawable.sp_timeline);
        }
        
        return convertView;
    }
    
    /**
     * Puts the icon for the named platform at the right of the anchor name. setCompoundDrawables
     * needs explicit bounds, hence setBounds to the drawable's minimum size. An unknown name
     * clears the icon so a recycled row loses its old one, and a null name throws.
     */
    private void setPlatformIcon(String platformName, TextView anchorNameView){
        if(platformName.equals("YY")){
            Drawable drawable= context.getResources().getDrawable(R.drawable.yy);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            anchorNameView.setCompoundDrawables(null, null, drawable, null);
        }else if(platformName.equals("繁星")){
            Drawable drawable= context.getResources().getDrawable(R.drawable.fx);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            anchorNameView.setCompoundDrawables(null, null, drawable, null);
        }else if(platformName.equals("我秀")){
            Drawable drawable= context.getResources().getDrawable(R.drawable.wx);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            anchorNameView.setCompoundDrawables(null, null, drawable, null);
        }else if(platformName.equals("6间房")){
            Drawable drawable= context.getResources().getDrawable(R.drawable.liujianfang);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            anchorNameView.setCompoundDrawables(null, null, drawable, null);
        }else if(platformName.equals("齐齐互动")){
            Drawable drawable= context.getResources().getDrawable(R.drawable.qiqi);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            anchorNameView.setCompoundDrawables(null, null, drawable, null);
        }else if(platformName.equals("新浪秀场")){
            Drawable drawable= context.getResources().getDrawable(R.drawable.sinazhi);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            anchorNameView.setCompoundDrawables(null, null, drawable, null);
        }else if(platformName.equals("9158")){
            Drawable drawable= context.getResources().getDrawable(R.drawable.jiuyi);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            anchorNameView.setCompoundDrawables(null, null, drawable, null);
        }else{
            anchorNameView.setCompoundDrawables(null, null, null, null);
        }
    }
    
    /**
     * Caches the row's child views in the row's tag so findViewById runs once per inflated row.
     */
    private static class ViewHolder{
        TextView startTimeView;
        TextView descriptionView;
        TextView anchorNameView;
        RoundedImageView headImage;
        TextView livingView;
        TextView willLiveView;
        LinearLayout titleLayout;
        LinearLayout noticeBgLayout;
        LinearLayout timeLineLayout;
        LinearLayout anchorNameLayout;
        LinearLayout livingLayout;
        LinearLayout willLiveLayout;
    }

}
