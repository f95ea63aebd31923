/*
 * Grid adapter that shows one folder's images at a time while keeping each folder's selections
 * across folder switches. loadFolder swaps the displayed path list and makes sure the folder has
 * entries in mSelectMap (selected positions) and mImagesMap (its path list), so it must run before
 * getView. getView binds each cell, restores its checkbox from mSelectMap, and shows the thumbnail
 * from BitmapLoader, either cached or delivered later by path tag, rotated by its EXIF angle. Taps
 * on the image or the checkbox go to updateSelection, which checks that the file decodes, enforces
 * maxCount over all folders and reports the total to the SelectionListener. getSelectedPaths maps
 * the stored positions back to paths.
 */
package multi_image;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.kk.zhubojie.R;
import com.kk.zhubojie.utils.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @description 多图选择的grid适配器，图片和复选框均可点击选择
 */
@SuppressLint("NewApi")
public class PhotoGridAdapter extends BaseAdapter {
	/**
	 * All cells share this Point. Each MyImageView's measure callback overwrites it, and it is
	 * handed to BitmapLoader as the decode target, so cells bound before any measure pass 0x0 and
	 * are decoded without down-sampling.
	 */
	private Point mPoint = new Point(0, 0);//用来封装ImageView的宽和高
	private List<Integer> mSelectList = new ArrayList<Integer>();//某选照片夹中选中照片的absolute位置列表
	private GridView mGridView;
	/**
	 * Maps a folder name to the grid positions selected in that folder, in selection order.
	 */
	private HashMap<String, ArrayList<Integer>> mSelectMap = new HashMap<String, ArrayList<Integer>>();
	/**
	 * Maps a folder name to the path list recorded the first time that folder was loaded;
	 * getSelectedPaths resolves positions against it.
	 */
	private HashMap<String, ArrayList<String>> mImagesMap = new HashMap<String, ArrayList<String>>();
	private SelectionListener listener;
	Context context;//上下文对象
	protected LayoutInflater mInflater;
	private String folderName;//某一个照片夹
	private List<String> mImagePathList = new ArrayList<String>();//某选照片夹中照片的绝对路径列表
	private int maxCount;
	/**
	 * Starts as leftCount from the constructor and is added to the total in the limit check, but
	 * it is left out of the count reported to the listener.
	 */
	int currentSelected = 0;//当前选中照片的个数
	int imageCount = 0;
	int remainCount = 0;
	public interface SelectionListener {
		void onSelectionChanged(boolean selected, int count);
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * folderName is set here, but getView also needs the mSelectMap entry that only loadFolder
	 * creates.
	 */
	public PhotoGridAdapter(Context context, GridView gridView, int leftCount, String firstFolderName) {
		super();
		mGridView = gridView;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.currentSelected = leftCount;
		this.folderName = firstFolderName;

	}
	/**
	 * @description grid adapter 开始初始化
	 * @param pathList 当前照片夹中 照片的绝对路径列表
	 * @param newFolderName 当前照片夹
	 */
	public void loadFolder(List<String> pathList, String newFolderName) {
		mImagePathList.clear();
		mSelectList.clear();
		mImagePathList.addAll(pathList);
		folderName = newFolderName;
		if (!mSelectMap.containsKey(newFolderName)) {
			ArrayList<Integer> mSelectedPicArray = new ArrayList<Integer>();
			mSelectMap.put(newFolderName, mSelectedPicArray);
		}
		if (!mImagesMap.containsKey(newFolderName)) {
			// pathList must be an ArrayList or this cast throws. The list is stored as given, and
			// a later load of the same folder keeps the first list.
			mImagesMap.put(newFolderName, (ArrayList<String>) pathList);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mImagePathList.size();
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
	public View getView(final int position, View view, ViewGroup parent) {
		String path = mImagePathList.get(position);
		final ItemHolder hold;
        ///1. ui
		if (view == null) {
			view = mInflater.inflate(R.layout.grid_child_item, null);
			hold = new ItemHolder();
			//图片
			hold.image = (MyImageView) view.findViewById(R.id.child_image);
			//复选框
			hold.checkBox = (CheckBox) view.findViewById(R.id.child_checkbox);
			//测量图片时每个imageview得尺寸
			hold.image.setListener(new MyImageView.OnMeasureListener() {

				@Override
				public void onMeasured(int width, int height) {
					mPoint.set(width, height);
				}
			});
			view.setTag(hold);
		} else {
			hold = (ItemHolder) view.getTag();
			// A recycled cell shows the placeholder until its new image arrives, instead of the
			// previous path's image.
			hold.image.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		// The path tag lets the async callback find this ImageView with findViewWithTag. If the
		// cell has since been bound to another path, the lookup fails and the result is dropped.
		hold.image.setTag(path);
		final ItemHolder itemHolder = hold;
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				// A CheckBox toggles itself before its click listener runs, so for a checkbox tap
				// isChecked already holds the wanted state. An image tap leaves the box unchanged,
				// so the inverse is passed.
				boolean isSelected = itemHolder.checkBox.isChecked();
				switch (view.getId()) {
					case R.id.child_image:
						updateSelection(!isSelected, position, itemHolder);
						break;
					case R.id.child_checkbox:
						updateSelection(isSelected, position, itemHolder);
						break;

					default:
						break;
				}
			}
		};
		hold.image.setOnClickListener(listener);
		hold.checkBox.setOnClickListener(listener);
		hold.checkBox.setChecked(mSelectMap.get(folderName).contains(position));///按选中记录恢复复选框状态
        ///2.data
		Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(path, mPoint, new BitmapLoader.BitmapLoadListener() {
		//为图片绑定路径
			@Override
			public void onBitmapLoaded(Bitmap bitmap, String path) {
				ImageView iv = (ImageView) mGridView.findViewWithTag(path);
				if (bitmap != null && iv != null) {
					int digree = ToolUtils.getExifRotation(path);
					if (digree != 0) {
						iv.setImageBitmap(ToolUtils.rotateBitmap(digree, bitmap));
					} else {
						iv.setImageBitmap(bitmap);
					}
				}
			}
		});
		// A cached Bitmap is rotated by the EXIF angle the same way the async callback does it; on
		// a miss the placeholder stays until the callback fills the view.
		int digree = ToolUtils.getExifRotation(path);
		Bitmap finalBitmap = null;
		if (bitmap != null) {
			if (digree != 0) {
				finalBitmap = ToolUtils.rotateBitmap(digree, bitmap);
			} else {
				finalBitmap = bitmap;
			}
			hold.image.setImageBitmap(finalBitmap);
		} else {
			hold.image.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		return view;
	}
	//判断用户当前选择的图片张数。。。
	/**
	 * @param selected path所指定图片是否要选中
	 * @param position 选中位置在grid中位置absolute
	 * @param holder path所指定图片所在的grid_child_item
	 */
	private void updateSelection(boolean selected, int position, ItemHolder holder) {//是否选择，
		//选择图片的同时判断该张图片资源是否可用
		Bitmap bitmap = ToolUtils.decodeFileScaled(mImagePathList.get(position), 10, 10);

		// Only a non-null probe with at least one row byte counts as usable, and the probe is
		// recycled at once because only the check matters.
		if (bitmap != null && bitmap.getRowBytes() >= 1) {

			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}

			// Sums the selections of every folder, not just the current one, so the limit spans
			// all folders.
			int tempImageCount = 0;
			Iterator<Map.Entry<String, ArrayList<Integer>>> it = mSelectMap.entrySet().iterator();
			while (it.hasNext()) {
				PhotoFolder tempFolder = new PhotoFolder();
				Map.Entry<String, ArrayList<Integer>> entry = it.next();
				String key = entry.getKey();
				List<Integer> value = entry.getValue();
				tempImageCount += value.size();
			}
			// Example with maxCount 9 and leftCount 3: with 6 already selected, 3+6 = 9 reaches
			// the limit and the tap is refused; with 5 selected it is accepted. maxCount starts at
			// 0, so without setMaxCount any non-negative total is refused.
			if (selected && this.currentSelected + tempImageCount >= maxCount) {///超过设置的上限，点击后不选中
				holder.checkBox.setChecked(false);
				Toast.makeText(context, "图片总数已达上限（" + maxCount + "张）", Toast.LENGTH_SHORT).show();
			} else {

				//当前点击position目前（上时刻）还未选中，则执行一次缩放
				if (!mSelectMap.get(folderName).contains(position)) {
					animateScale(holder.checkBox);
				}
				if (selected) {
					mSelectMap.get(folderName).add(position);
					holder.checkBox.setChecked(true);
					tempImageCount++;//每新选中一张该值加一
				} else {
					// The Integer cast selects List.remove(Object), so the position value is
					// removed rather than the element at that index.
					mSelectMap.get(folderName).remove((Integer) position);
					holder.checkBox.setChecked(false);
					tempImageCount--;//每取消选中一张该值减一
				}
				// The reported count is the cross-folder total after this change, without
				// leftCount. setListener must have been called before the first accepted tap.
				if (tempImageCount <= 0) {
					listener.onSelectionChanged(false, 0);//往界面发送选中状态
				} else {
					listener.onSelectionChanged(true, tempImageCount);
				}
			}

		} else {
			Toast.makeText(context, "图片不可用！", Toast.LENGTH_SHORT).show();
			holder.checkBox.setChecked(false);
		}


	}

	/**
	 * Scales the view on both axes through 14 keyframes in 150 ms, from half size up to 1.3 and
	 * back to normal size.
	 */
	private void animateScale(final View target) {
		float[] value = {0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1f};
		AnimatorSet anim = new AnimatorSet();
		anim.playTogether(ObjectAnimator.ofFloat(target, "scaleX", value), ObjectAnimator.ofFloat(target, "scaleY", value));
		anim.setDuration(150L);
		anim.start();
	}

	/**
	 * @return ArrayList<String>返回全目录下，图片选中图片路路径。
	 */
	public ArrayList<String> getSelectedPaths() {
		// Paths come grouped by folder in HashMap iteration order, and within a folder in
		// selection order. Each stored position indexes that folder's list in mImagesMap.
		ArrayList<String> pathList = new ArrayList<String>();
		Iterator<Map.Entry<String, ArrayList<Integer>>> it = mSelectMap.entrySet().iterator();
		while (it.hasNext()) {

			Map.Entry<String, ArrayList<Integer>> entry = it.next();
			String key = entry.getKey();
			List<Integer> value = entry.getValue();
			for (int i = 0; i < value.size(); i++) {
				pathList.add(mImagesMap.get(key).get(mSelectMap.get(key).get(i)));
			}
		}
		return pathList;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	/**
	 * Keeps a cell's image and checkbox in the view tag so recycled cells skip findViewById.
	 */
	public static class ItemHolder {
		public MyImageView image;
		public CheckBox checkBox;
	}

}
