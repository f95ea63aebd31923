/*
 * Lists MP4 videos on external storage, grouped by the name of their parent folder, and returns
 * the path of the one the user taps. onCreate starts loadVideos, which shows a progress dialog and
 * queries MediaStore on a background thread, filling folderMap. When the query is done, the thread
 * sends message 1 to scanDoneHandler, which runs on the main thread, builds the folder groups and
 * loads the first folder into the grid. Tapping the title opens a popup listing the groups, and
 * choosing one reloads the grid. folderMap is written only by the worker thread and is read on the
 * main thread only after that message.
 */
package multi_image;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 功能: 视频扫描
 */
public class ScanSingleAVActivity extends BaseUmengFragmentActivity
		implements OnClickListener {
	private ImageView backButton;
	private TextView titleText;
	private GridView gridView;
	private ProgressDialog progressDialog;
	private View bottomBar;
	private ImageView arrowImage;
	private VideoGridAdapter gridAdapter;
	private Button previewButton, completeButton;
	/**
	 * LinkedHashMap keeps insertion order, and rows arrive newest-modified first, so the first
	 * group is the folder of the most recently modified video. Keys are bare folder names, so
	 * /a/Camera and /b/Camera share one list.
	 */
	private HashMap<String, List<PhotoRecord>> folderMap = new LinkedHashMap<String, List<PhotoRecord>>();
	/**
	 * Replaced by buildGroups once the scan ends, and becomes null when no video matched.
	 */
	private ArrayList<PhotoFolder> groups = new ArrayList<PhotoFolder>();
	private int selectedIndex = 0;
	private String dynamicContent;
	private LinearLayout titleLayout;
	// 时长上限（毫秒）
	private int maxDuration = 30990;
	// 10M
	private int maxSize = 10 * 1024 * 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_photo_layout);
		// The scan finishes by posting a message, and that message is handled on the main thread
		// only after onCreate returns, so the views set up after this call already exist when the
		// handler uses them.
		loadVideos(); // 加载所有视频
		initViews();// 初始化View

		gridView = (GridView) findViewById(R.id.child_grid);
		gridView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a scan-done message still in the queue, so it is not handled after the dialog and
		// views are gone.
		scanDoneHandler.removeCallbacksAndMessages(null);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (groups != null) {
			groups.clear();
		}
	}

	private Handler scanDoneHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 1 is the only message loadVideos sends, and it arrives once the cursor has been read
			// and closed.
			case 1:
				progressDialog.dismiss();
				groups = buildGroups(folderMap);// 视频文件夹分组
				// When no video matched, the grid gets no adapter and the title keeps its default
				// text.
				if (groups != null) {
					titleText.setText(groups.get(0).getName());
					gridAdapter = new VideoGridAdapter(ScanSingleAVActivity.this,
							gridView, groups.get(0).getName());
					gridView.setAdapter(gridAdapter);
					// The cast holds because loadVideos only ever stores ArrayList values in
					// folderMap.
					gridAdapter.loadFolder((ArrayList<PhotoRecord>) folderMap
							.get(groups.get(0).getName()), groups.get(0)
							.getName());
				}
				break;
			}
		}
	};

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// The title text is used as the key of the folder shown in the grid. It stays in step
			// because the scan-done handler and the popup selection both set the title together
			// with loadFolder.
			ArrayList<PhotoRecord> imgList = (ArrayList<PhotoRecord>) folderMap
					.get(titleText.getText().toString());
			if (imgList != null && imgList.size() > 0) {
				// 单选逻辑
				Intent intent = new Intent();
				// The extras "avPath" and, when the caller passed one, "dynamiccontent" form the
				// result for the caller.
				intent.putExtra("avPath", imgList.get(position)
						.getPath());
				if (!TextUtils.isEmpty(dynamicContent)) {
					intent.putExtra("dynamiccontent", dynamicContent);
				}
				ScanSingleAVActivity.this.setResult(RESULT_OK, intent);
				ScanSingleAVActivity.this.finish();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_photo_back_button:
			// Back returns RESULT_CANCELED with no data.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.title_linear:
			View inflate = LayoutInflater.from(ScanSingleAVActivity.this).inflate(
					R.layout.photo_selector_popupwindow, null);
			final View emptyview = inflate
					.findViewById(R.id.photo_selector_popupwindow_emptyview);
			final PopupWindow popup = new ScanPhotoPopUpWindow(inflate,
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, true);
			GroupAdapter adapter = new GroupAdapter();

			ZhibojieListView listView = (ZhibojieListView) inflate
					.findViewById(R.id.photo_list);
			listView.setPullRefreshEnable(false);
			listView.setPullLoadEnable(false);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The popup list's positions are one ahead of groups, so position 1 maps to
					// groups.get(0). Choosing the folder already shown only closes the popup.
					if (!titleText.getText().toString().equals(
							groups.get(position - 1).getName())) {
						ArrayList<PhotoRecord> imgList = (ArrayList<PhotoRecord>) folderMap.get(groups
								.get(position - 1).getName());
						gridAdapter.loadFolder(imgList, groups
								.get(position - 1).getName());
						titleText.setText(groups.get(position - 1).getName());
						// 如果和当前选中的视频组名不相同，就切换
					}
					arrowImage.setImageResource(R.drawable.arrow_down);
					popup.dismiss();
				}
			});
			emptyview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
				}
			});

			adapter.setGroups(groups);
			popup.setTouchable(true);
			popup.setOutsideTouchable(true);
			// A non-null background lets outside touches dismiss the popup, as set just above.
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					arrowImage.setImageResource(R.drawable.arrow_down);
					// Any way the popup closes restores the arrow and full window opacity.
					resetWindowAlpha();
				}
			});
			inflate.setAnimation(AnimationUtils.loadAnimation(
					ScanSingleAVActivity.this, R.anim.inuptodown));
			// The popup drops down under the title, offset 20 pixels vertically.
			popup.showAsDropDown(titleText, 0, 20);

			arrowImage.setImageResource(R.drawable.arrow_up);
			// 过0.65秒才显示empty view
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					emptyview.setVisibility(View.VISIBLE);
				}
			}, 650);

			break;
		default:
			break;
		}
	}

	/**
	 * Sets window alpha and dim amount back to 1, undoing any dimming applied while the popup was
	 * open.
	 */
	private void resetWindowAlpha() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 1f;
		lp.dimAmount = 1f;
		getWindow().setAttributes(lp);
	}

	/**
	 * Left empty, because scan results arrive through scanDoneHandler instead.
	 */
	@Override
	protected void onWorkerMessage(Message msg) {
	}

	private void initViews() {
		titleLayout = (LinearLayout) findViewById(R.id.title_linear);
		titleLayout.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.scan_photo_title_text);
		backButton = (ImageView) findViewById(R.id.scan_photo_back_button);
		bottomBar = findViewById(R.id.bottomBar);
		// One tap picks a video, so the bottom bar with preview and complete is hidden and its
		// buttons are disabled.
		bottomBar.setVisibility(View.GONE);
		arrowImage = (ImageView) findViewById(R.id.tubiao);

		backButton.setOnClickListener(this);
		arrowImage.setVisibility(View.VISIBLE);
		titleText.setText("视频");
		previewButton = (Button) findViewById(R.id.btnPreview);
		completeButton = (Button) findViewById(R.id.btnComplete);
		previewButton.setEnabled(false);
		completeButton.setEnabled(false);

	}

	/**
	 * 加载所有的视频文件
	 */
	private void loadVideos() {
		// Without mounted storage, only a toast is shown: no dialog, no scan, and the grid stays
		// empty.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(ScanSingleAVActivity.this, "暂无外部存储",
					Toast.LENGTH_SHORT).show();
		} else {
			dynamicContent = getIntent().getStringExtra(
					"dynamiccontent");
			progressDialog = ProgressDialog
					.show(this, null, "正在加载...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					Uri mImageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					ContentResolver mContentResolver = ScanSingleAVActivity.this
							.getContentResolver();
					String projection[] = { MediaStore.Video.Media.DATA,// 视频路径
							MediaStore.Video.Thumbnails.VIDEO_ID// 视频ID
					};
					// The order matches the three ? placeholders: MIME type, then maximum
					// duration, then maximum size. For example, a 20000 ms, 5 MB video/mp4 passes,
					// while a 40000 ms clip does not.
					String[] selectionArgs = { "video/mp4",
							String.valueOf(maxDuration),
							String.valueOf(maxSize), };
					// 只查询MP4视频
					Cursor cursor = mContentResolver
							.query(mImageUri, null,
									MediaStore.Video.Media.MIME_TYPE + "=?"
											+ " and "
											+ MediaStore.Video.Media.DURATION
											+ "<=?" + " and "
											+ MediaStore.Video.Media.SIZE
											+ "<=?", selectionArgs,
									MediaStore.Video.Media.DATE_MODIFIED
											+ " desc");
					while (cursor.moveToNext()) {
						// 获取视频的路径
						String path = cursor.getString(cursor
								.getColumnIndex(MediaStore.Video.Media.DATA));
						// Rows whose file is no longer on disk are skipped, so they never form or
						// enlarge a group.
						if (FileUtils.fileExists(path)) {
							String duration = cursor.getString(cursor
									.getColumnIndex(MediaStore.Video.Media.DURATION));
							// An empty duration becomes "0" so that Integer.valueOf below gets a
							// number. The duration is kept in the record's index field.
							if (TextUtils.isEmpty(duration)) {
								duration = "0";
							}
							// 获取该视频的父路径名
							String dirPath = new File(path).getParentFile()
									.getName();
							PhotoRecord pr = new PhotoRecord();
							pr.setPath(path);
							pr.setIndex(Integer.valueOf(duration));
							// A new folder gets a list holding this record, so every list in the
							// map has at least one entry.
							if (!folderMap.containsKey(dirPath)) {
								List<PhotoRecord> list = new ArrayList<PhotoRecord>();
								list.add(pr);
								folderMap.put(dirPath, list);
								// 该文件夹还没有记录，新建列表并加入
							} else {
								// 该文件夹已经有视频存在，就继续添加进去
								List<PhotoRecord> list = folderMap.get(dirPath);
								list.add(pr);
							}
						}
					}
					cursor.close();
					// scanDoneHandler was created on the main thread, so sending from this worker
					// thread moves the follow-up work onto the UI thread.
					scanDoneHandler.sendEmptyMessage(1);
				}
			}).start();
		}
	}

	// 将分组好的视频文件转换为List(每个Group以文件夹中的第一个视频作封面)
	private ArrayList<PhotoFolder> buildGroups(
			HashMap<String, List<PhotoRecord>> folderMap) {
		// Returns null for an empty map. Otherwise it makes one PhotoFolder per entry, in map
		// order, each with its folder name, its video count and, as cover, the first and therefore
		// most recently modified path.
		ArrayList<PhotoFolder> groups = null;
		if (folderMap.size() == 0) {
			groups = null;
		} else {
			groups = new ArrayList<PhotoFolder>();
			for (Map.Entry<String, List<PhotoRecord>> entry : folderMap
					.entrySet()) {
				PhotoFolder group = new PhotoFolder();
				String dirPath = entry.getKey();
				List<PhotoRecord> list = entry.getValue();
				group.setName(dirPath); // 文件夹名
				group.setCount(list.size()); // 该文件夹下视频数
				group.setCover(list.get(0).getPath()); // 用第一个做封面
				groups.add(group);
			}
		}
		return groups;
	}

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		MyImageView thumbnail;
		TextView titleView;
		TextView countView;
	}

	/**
	 * Supplies the popup's folder rows, each with name, video count and cover thumbnail, from the
	 * list passed to setGroups before the popup is shown.
	 */
	class GroupAdapter extends BaseAdapter {
		private List<PhotoFolder> groupList;

		/**
		 * One size shared by all rows, updated whenever a thumbnail reports its measured size, and
		 * (0, 0) until the first measure.
		 */
		private Point imageSize = new Point(0, 0);

		private void setGroups(ArrayList<PhotoFolder> groups) {
			this.groupList = groups;
		}

		@Override
		public int getCount() {
			// With no groups set, the popup shows zero rows.
			return groupList != null ? groupList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return groupList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view. Otherwise the holder is
			// read back from the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(ScanSingleAVActivity.this,
						R.layout.photo_selector_item, null);
				holder.thumbnail = (MyImageView) convertView
						.findViewById(R.id.group_image);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.group_title);
				holder.countView = (TextView) convertView
						.findViewById(R.id.group_count);
				holder.thumbnail
						.setListener(new MyImageView.OnMeasureListener() {
							@Override
							public void onMeasured(int width, int height) {
								imageSize.set(width, height);
							}
						});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PhotoFolder group = groupList.get(position);
			holder.titleView.setText(group.getName());
			holder.countView.setText("(" + Integer.toString(group.getCount())
					+ ")");
			String tag = group.getCover();
			// The cover path doubles as the view tag, which the load callback uses to find the
			// target view.
			holder.thumbnail.setTag(tag);

			// A non-null return is drawn at once. A null return leaves the default picture, and
			// the listener sets the bitmap later.
			Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(tag,
					imageSize, new BitmapLoader.BitmapLoadListener() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap, String tag) {
							ImageView imageView = (ImageView) gridView
									.findViewWithTag(tag);
							if (bitmap != null && imageView != null) {
								int orientation = ToolUtils
										.getExifRotation(tag);
								if (orientation != 0) {
									imageView.setImageBitmap(ToolUtils
											.rotateBitmap(orientation, bitmap));
								} else {
									imageView.setImageBitmap(bitmap);
								}
							}
						}
					});
			// A non-zero EXIF rotation is applied before the cover is shown, so it appears
			// upright.
			int orientation = ToolUtils.getExifRotation(tag);
			if (bitmap != null) {
				if (orientation != 0) {
					bitmap = ToolUtils.rotateBitmap(orientation, bitmap);
				}
				holder.thumbnail.setImageBitmap(bitmap);
			} else {
				holder.thumbnail.setImageResource(R.drawable.user_pic_default);
			}
			return convertView;
		}
	}
}
