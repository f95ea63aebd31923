/*
 * Adapter for a single-choice photo grid that shows one folder's image paths, with each cell's
 * checkbox hidden. loadFolder replaces the path list. getView shows a bitmap from BitmapLoader,
 * rotated to match its EXIF orientation, or a placeholder. Cells are tagged with their path, so a
 * bitmap delivered later through the listener goes to whichever cell still shows that path.
 */
package multi_image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 单张图片选择的grid适配器：只显示某一照片夹的图片，选择由GridView的点击完成
 */
public class SinglePhotoGridAdapter extends BaseAdapter {
	/**
	 * One size shared by all cells and passed to the loader with each request; it holds the size
	 * the most recently measured cell reported and stays 0,0 until a cell is measured.
	 */
	private Point mPoint = new Point(0, 0);//用来封装ImageView的宽和高
	private GridView mGridView;
	private LayoutInflater mInflater;
	private List<String> mImagePathList = new ArrayList<String>();//当前照片夹中照片的绝对路径列表

	public SinglePhotoGridAdapter(Context context, GridView gridView, String folderName) {
		mGridView = gridView;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * @param pathList 当前照片夹中 照片的绝对路径列表
	 * @param folderName 当前照片夹
	 */
	public void loadFolder(ArrayList<String> pathList, String folderName) {
		// The list is replaced, not merged, so paths from the previous folder disappear.
		mImagePathList.clear();
		mImagePathList.addAll(pathList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mImagePathList.size();
	}

	@Override
	public Object getItem(int position) {
		return mImagePathList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		String path = mImagePathList.get(position);
		MyImageView image;
		if (view == null) {
			view = mInflater.inflate(R.layout.grid_child_item, null);
			// 单选不需要复选框
			view.findViewById(R.id.child_checkbox).setVisibility(View.GONE);
			image = (MyImageView) view.findViewById(R.id.child_image);
			image.setListener(new MyImageView.OnMeasureListener() {

				@Override
				public void onMeasured(int width, int height) {
					// Records the measured cell size for the next loadBitmap call.
					mPoint.set(width, height);
				}
			});
		} else {
			image = (MyImageView) view.findViewById(R.id.child_image);
		}
		// The late result finds its cell by this tag, as in PhotoGridAdapter.
		image.setTag(path);
		// A non-null result is shown at once, otherwise the placeholder is set; the listener finds
		// the cell by path when the bitmap arrives instead of holding `image`, which a recycled
		// cell may use for another path by then.
		Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(path, mPoint, new BitmapLoader.BitmapLoadListener() {

			@Override
			public void onBitmapLoaded(Bitmap bitmap, String path) {
				ImageView iv = (ImageView) mGridView.findViewWithTag(path);
				// A null bitmap or a cell no longer tagged with this path leaves the grid
				// unchanged.
				if (bitmap != null && iv != null) {
					iv.setImageBitmap(rotate(bitmap, path));
				}
			}
		});
		if (bitmap != null) {
			image.setImageBitmap(rotate(bitmap, path));
		} else {
			image.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		return view;
	}

	/**
	 * Applies the EXIF rotation read for the path; a rotation of 0 returns the same bitmap.
	 */
	private Bitmap rotate(Bitmap bitmap, String path) {
		int digree = ToolUtils.getExifRotation(path);
		return digree != 0 ? ToolUtils.rotateBitmap(digree, bitmap) : bitmap;
	}
}
