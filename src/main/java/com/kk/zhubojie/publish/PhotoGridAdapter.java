/*
 * Backs a three-column photo grid. Each path in the list fills a square cell, and while fewer than
 * nine photos are held, one extra cell at the end shows an add button. That button is wired to the
 * listener given to setOnAddClickListener. For each position, getView either draws the add cell,
 * loads a remote image through the shared ImageLoader, or decodes a local file through loadBitmap.
 * The cell size is computed once in the constructor from the screen width.
 */
package com.kk.zhubojie.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.BaseAnchorAdapter;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.log.Logger;

import java.util.List;

public class PhotoGridAdapter extends BaseAnchorAdapter {
	private LayoutInflater inflater;
	/**
	 * Held by reference; getCount and getView read its size on every call.
	 */
	private List<String> photoPaths;
	private Context context = null;
	private int itemSize;
	/**
	 * getView attaches whatever value this field holds when the add cell is drawn, so it must be
	 * set before then.
	 */
	private View.OnClickListener clickListener;
	private DisplayImageOptions imageOptions;
	
    public PhotoGridAdapter(Context context) {
    	super(context);
        this.context = context;
        if(inflater == null) {
        	inflater = (LayoutInflater) context.getSystemService(
        			Context.LAYOUT_INFLATER_SERVICE);     
        }
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_default)
                .showImageForEmptyUri(R.drawable.photo_default)
                .showImageOnFail(R.drawable.photo_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)               
                .build();
        // Screen width minus a 52dp margin, split across three columns; a 1080px width with a
        // 156px margin gives 308px per cell.
        itemSize = (ToolUtils.getScreenWidth(this.context) - ToolUtils.dpToPx(this.context, 52.0F)) / 3;
    }
    
    public PhotoGridAdapter(Context context, List<String> photoPaths) {
    	this(context);
    	this.photoPaths = photoPaths;
    }
    
    public void setOnAddClickListener(View.OnClickListener clickListener){
    	this.clickListener = clickListener;
    }
    
    @Override
	public int getCount() {
    	final int count = photoPaths.size();
    	// Nine photos is the cap: 3 photos give 4 cells, while 9 photos give 9 cells and no add
    	// cell.
    	if(count < 9){
    		return count + 1;
    	}else{
    		return count;
    	}
	}

	@Override
	public Object getItem(int position) {
		return photoPaths != null ? photoPaths.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.debug("publis", "position="+position);
		ViewHolder holder = null;
		// A recycled view keeps its holder in the tag, so findViewById runs only when a cell is
		// first inflated.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.hot_gridview_item_2, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView)convertView.findViewById(R.id.hot_girdview_item_iv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The cast relies on the item layout placing the ImageView inside a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.imageView.getLayoutParams();
		params.width = itemSize;
		params.height = itemSize;
		holder.imageView.setLayoutParams(params);
		
		// the cell after the last photo is the "add photo" button
		if(position == photoPaths.size()){
			holder.imageView.setClickable(true);
			holder.imageView.setImageResource(R.drawable.add_photo_selector);
			holder.imageView.setOnClickListener(clickListener);
		}else{
			String path = photoPaths.get(position);
			if(path.contains("http://")){
				ImageLoader.getInstance().displayImage(path, holder.imageView, imageOptions);
			}else{
				Bitmap bitmap = loadBitmap(path, false);
				holder.imageView.setImageBitmap(bitmap);
			}
			// A recycled view may have been the add cell, so photo cells turn clicking back off.
			holder.imageView.setClickable(false);
		}
		
		return convertView;
	}
	
	/**
	 * Reads the EXIF rotation, then decodes the file scaled to one cell when square is true or to
	 * the screen size otherwise. The result is rotated when the angle is non-zero. getView always
	 * passes false.
	 */
	private Bitmap loadBitmap(String path, boolean square) {    
        int degree = ToolUtils.getExifRotation(path);
        System.out.println("degree=" + degree);
        Bitmap temp = null;
        if(square){
        	temp = ToolUtils.decodeFileScaled(path, itemSize, itemSize);
        }else{
        	temp = ToolUtils.decodeFileScaled(path, ToolUtils.getScreenWidth(context), 
        			ToolUtils.getScreenHeight(context));
        }
        if(degree != 0) {
            return ToolUtils.rotateBitmap(degree, temp);
        } 
        return temp;
    }
    
	public class ViewHolder {
        public ImageView imageView;        
	}

}
