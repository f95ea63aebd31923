/*
 * Supplies a grid of square images, one per PicInfo in the given list, and recycles cell views
 * through a ViewHolder kept in each view's tag. The constructor computes one side length from the
 * screen width. getView uses it both for each image's layout params and for the size suffix added
 * to each image URL. ImageLoader then loads that URL, showing placeholders while loading, for an
 * empty URL and on failure.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.roundimageview.RoundedImageView;

import java.util.List;

public class HotGridAdapter extends BaseAdapter{

    private  List<PicInfo> anchors;
    private Context context = null;
    /**
     * Holds the one image view that is looked up once per inflated cell.
     */
    public class ViewHolder {
        public RoundedImageView image;
    }
    private DisplayImageOptions smallImageOptions;
    private DisplayImageOptions largeImageOptions;
    private LayoutInflater inflater;
    private int  screenWidth;
    private int  itemWidth;
    public HotGridAdapter(Context context, List<PicInfo> anchors){
        
        this.context=context;
        this.anchors = anchors;
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        }
        // Shows pic_small while loading, for an empty URL and on failure, and caches in memory and
        // on disk.
        smallImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_small)
                .showImageForEmptyUri(R.drawable.pic_small).showImageOnFail(R.drawable.pic_small).cacheInMemory(true)
                .cacheOnDisk(true).build();
        largeImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_pic_big)
                .showImageForEmptyUri(R.drawable.user_pic_big).cacheInMemory(true).cacheOnDisk(true).build();
        screenWidth = ToolUtils.getScreenWidth(context); 
        // Side of each square cell: screen width minus ToolUtils.dpToPx(context, 88), split three
        // ways with integer division; for a width of 1080 and a result of 264, (1080 - 264) / 3 =
        // 272.
        itemWidth = (ToolUtils.getScreenWidth(context)-ToolUtils.dpToPx(this.context, 88.0F))/3;
    }
    
    @Override
    public int getCount() {
        return anchors.size();
    }

    @Override
    public Object getItem(int position) {
        
        return anchors != null ? (PicInfo) anchors.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view already carries its holder in its tag, so only a new view is inflated
        // and searched for the image.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.hot_gridview_item, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PicInfo mInfo = anchors.get(position);
        // Layout params are set on every bind, recycled or not, so every image keeps the square
        // size.
        LinearLayout.LayoutParams linear = new  LinearLayout.LayoutParams(itemWidth, itemWidth);
        holder.image.setLayoutParams(linear);
        // Requests the image at the cell's size, for example the base URL plus "/272x272" when
        // itemWidth is 272.
        String imageUrl = mInfo.getUrl() + "/" + itemWidth + "x" + itemWidth;
        ImageLoader.getInstance().displayImage(imageUrl, holder.image, smallImageOptions);
        return convertView;
        
    }

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.image = (RoundedImageView) view.findViewById(R.id.hot_girdview_item_iv);
        return holder;
    }
}
