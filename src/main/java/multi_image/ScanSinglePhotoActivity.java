/*
 * Lets the user pick one JPEG or PNG from external storage and returns its path to the caller.
 * onCreate starts loadPhotos, whose worker thread queries MediaStore newest-modified first, groups
 * the paths by parent directory name into mGroupMap, then sends message 1. The handler builds the
 * PhotoFolder list on the UI thread and shows the first folder in the grid. Tapping the title
 * opens a popup of folders, served by FolderAdapter, for switching folders; the title text doubles
 * as the key of the folder shown. Tapping a cell checks that the file decodes, then finishes with
 * RESULT_OK and the path under picPath, while back finishes with RESULT_CANCELED.
 */
package multi_image;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 单张图片选择
 */
public class ScanSinglePhotoActivity extends BaseUmengFragmentActivity implements OnClickListener {

    private ProgressDialog mProgressDialog;
    /**
     * The LinkedHashMap keeps folders in first-seen order. Because the query is sorted newest
     * first, the folder holding the most recently modified image comes first and each list runs
     * from newest to oldest. The loader thread writes it, and the UI thread reads it only after
     * message 1.
     */
    private HashMap<String, List<String>> mGroupMap = new LinkedHashMap<String, List<String>>();
    private TextView titleText;
    private ImageView btnBack;//返回按钮
    private ImageView arrow_img;//箭头
    /**
     * Folder summaries in mGroupMap order; the popup's positions index this list after a shift of
     * one.
     */
    private ArrayList<PhotoFolder> folders = new ArrayList<PhotoFolder>();
    private GridView mGroupGridView;
    private SinglePhotoGridAdapter mGroupGridAdapter;
    private Button btnPreview;
    private Button btnComplete;
    private int index = 0;
    private LinearLayout title;
    private View bottomBar;// bottom bar
    /**
     * Created on the UI thread, so the loader's message is handled there, and not before onCreate
     * has returned and the views it uses are set up.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mProgressDialog.dismiss();
                    // buildFolderList returns null when no images were found, which leaves the
                    // grid without an adapter.
                    folders = buildFolderList(mGroupMap);
                    if (null != folders) {
                        titleText.setText(folders.get(0).getName());
                        mGroupGridAdapter = new SinglePhotoGridAdapter(ScanSinglePhotoActivity.this, mGroupGridView, folders.get(0).getName());
                        mGroupGridView.setAdapter(mGroupGridAdapter);
                        // The title now names the folder shown, and later lookups in mGroupMap use
                        // that text as the key. The cast holds because loadPhotos stores
                        // ArrayLists.
                        mGroupGridAdapter.loadFolder((ArrayList<String>) mGroupMap.get(folders.get(0).getName()), folders.get(0).getName());
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_photo_layout);
        // Running this before initViews works because its result only arrives through mHandler
        // after onCreate.
        loadPhotos();
        initViews();
        mGroupGridView = (GridView) findViewById(R.id.child_grid);
        mGroupGridView.setOnItemClickListener(mItemClickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog if the activity ends while scanning, so the dialog is not
        // left on a destroyed activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if(null!=folders)
            folders.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_photo_back_button:
                setResult(Activity.RESULT_CANCELED);//无数据
                finish();
                break;
            case R.id.title_linear:
                // prompt menu which is named pic selector ...
                View view = LayoutInflater.from(ScanSinglePhotoActivity.this).inflate(R.layout.photo_selector_popupwindow, null);
                final View empty_view = view.findViewById(R.id.photo_selector_popupwindow_emptyview);
                final PopupWindow popupWindow = new ScanPhotoPopUpWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // The first stage list adaptation ...
                FolderAdapter adapter = new FolderAdapter();
                ZhibojieListView mListView = (ZhibojieListView) view.findViewById(R.id.photo_list);
                mListView.setPullRefreshEnable(false);
                mListView.setPullLoadEnable(false);
                mListView.setAdapter(adapter);
                mListView.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // List positions are shifted by one, so position 1 maps to folders.get(0).
                        // Choosing the folder already shown only closes the popup; another folder
                        // reloads the grid and the title.
                        if (!titleText.getText().toString().equals(folders.get(position - 1).getName())) {
                            ArrayList<String> mCurrentSelGroupList = (ArrayList<String>) mGroupMap.get(folders.get(position - 1).getName());
                            mGroupGridAdapter.loadFolder(mCurrentSelGroupList, folders
                                    .get(position - 1).getName());
                            titleText.setText(folders.get(position - 1).getName());
                        }
                        arrow_img.setImageResource(R.drawable.arrow_down);
                        popupWindow.dismiss();
                    }
                });
                // Tapping the empty area of the popup closes it.
                empty_view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        popupWindow.dismiss();
                    }
                });
                // The adapter shares the activity's folder list, so a row and the click handler
                // refer to the same folder by the same index.
                adapter.setFolders(folders);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow
                        .setBackgroundDrawable(new BitmapDrawable());
                // However the popup closes, the arrow turns back down and the window's alpha and
                // dim amount return to 1.
                popupWindow.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        arrow_img.setImageResource(R.drawable.arrow_down);
                        resetWindowAlpha();
                    }
                });
                view.setAnimation(AnimationUtils.loadAnimation(ScanSinglePhotoActivity.this, R.anim.inuptodown));
                popupWindow.showAsDropDown(titleText, 0, 20);
                arrow_img.setImageResource(R.drawable.arrow_up);
                // The empty area becomes visible 650 ms after the popup is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        empty_view.setVisibility(View.VISIBLE);
                    }
                }, 650);
                break;
            default:
                break;
        }

    }


    /**
     * reset window alpha
     */
    private void resetWindowAlpha() {
        // Restores full opacity and sets dimAmount to 1 on the activity window.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        lp.dimAmount = 1f;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onWorkerMessage(Message msg) {

    }


    /**
     * 初始化界面部件
     */
    private void initViews() {
        title = (LinearLayout) findViewById(R.id.title_linear);
        title.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.scan_photo_title_text);
        btnBack = (ImageView) findViewById(R.id.scan_photo_back_button);
        bottomBar = findViewById(R.id.bottomBar);
        // The bottom bar is hidden and the preview and complete buttons are disabled, because a
        // single tap on a cell already returns the result.
        bottomBar.setVisibility(View.GONE);
        arrow_img = (ImageView) findViewById(R.id.tubiao);
        btnBack.setOnClickListener(this);
        // choose pic to select SHOW
        arrow_img.setVisibility(View.VISIBLE);
        // Placeholder title that the first loaded folder's name replaces.
        titleText.setText("相册");
        btnPreview = (Button) findViewById(R.id.btnPreview);
        btnComplete = (Button) findViewById(R.id.btnComplete);
        btnPreview.setEnabled(false);
        btnComplete.setEnabled(false);
    }

    private void loadPhotos() {
        // Without mounted external storage only a toast is shown: no dialog, no scan, and the grid
        // stays empty.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver mContentResolver = getContentResolver();
                    // Two placeholders restrict the query to JPEG and PNG, and rows come with the
                    // newest DATE_MODIFIED first.
                    Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?", new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    while (mCursor.moveToNext()) {
                        String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        String parentName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                        // The group key is only the parent directory's own name, so directories
                        // with the same name in different places share one group.
                        String parentPath = new File(path).getParentFile().getName();

                        if (mGroupMap.containsKey(parentPath)) {
                            mGroupMap.get(parentPath).add(path);
                        } else {
                            List<String> chileList = new ArrayList<String>();
                            chileList.add(path);
                            mGroupMap.put(parentPath, chileList);
                        }
                    }
                    mCursor.close();
                    // Sent after the cursor has been read to the end, so mGroupMap is complete
                    // when the UI thread reads it.
                    mHandler.sendEmptyMessage(1);
                }
            }).start();
        } else {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
        }
    }

    private ArrayList<PhotoFolder> buildFolderList(HashMap<String, List<String>> mGroupMap) {
        // Returns null, not an empty list, when nothing was grouped.
        if (mGroupMap.size() == 0)
            return null;
        ArrayList<PhotoFolder> list = new ArrayList<PhotoFolder>();
        Iterator<Map.Entry<String, List<String>>> it = mGroupMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> entry = it.next();
            PhotoFolder mImageBean = new PhotoFolder();
            String key = entry.getKey();
            List<String> value = entry.getValue();
            mImageBean.setName(key);
            mImageBean.setCount(value.size());
            // Every list was created with one path, so index 0 exists; it is the folder's newest
            // image and serves as the cover.
            mImageBean.setCover(value.get(0));
            list.add(mImageBean);
        }
        return list;
    }


    /**
     * OnItemClickListener for GridView
     */
    OnItemClickListener mItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The folder shown is found by the title text, and the tapped position indexes its
            // path list directly, the same list handed to loadFolder.
            List<String> mCurrentSelGroupList = mGroupMap.get(titleText.getText().toString());

            // A ToolUtils decode scaled to 10 by 10 is the usability check: only a non-null result
            // with at least one row byte passes, and it is recycled at once.
            Bitmap mBitmap = ToolUtils.decodeFileScaled(mCurrentSelGroupList.get(position), 10, 10);
            if (mBitmap != null && mBitmap.getRowBytes() >= 1) {
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
                if (mCurrentSelGroupList != null && mCurrentSelGroupList.size() > 0) {
                    Intent intent = new Intent();
                    // The caller receives the absolute file path under the extra key picPath.
                    intent.putExtra("picPath", mCurrentSelGroupList.get(position));
                    setResult(RESULT_OK, intent);//返回数据
                    finish();
                }
            } else {
                Toast.makeText(ScanSinglePhotoActivity.this, "图片不可用！", Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * update UI display
     *
     */
    class FolderAdapter extends BaseAdapter {
        /**
         * Each cover view's measure callback overwrites this Point, and it is passed to
         * BitmapLoader as the decode target; it stays 0x0 until a view has been measured.
         */
        private Point mPoint = new Point(0, 0);
        private List<PhotoFolder> folders;

        private void setFolders(ArrayList<PhotoFolder> folders) {
            this.folders = folders;
        }

        @Override
        public int getCount() {
            // Gives zero rows until setFolders has supplied a list.
            return folders != null ? folders.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder = null;
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = View.inflate(ScanSinglePhotoActivity.this, R.layout.photo_selector_item, null);
                mHolder.iv = (MyImageView) convertView.findViewById(R.id.group_image);
                mHolder.name = (TextView) convertView.findViewById(R.id.group_title);
                mHolder.size = (TextView) convertView.findViewById(R.id.group_count);
                mHolder.iv.setListener(new MyImageView.OnMeasureListener() {

                    @Override
                    public void onMeasured(int width, int height) {
                        mPoint.set(width, height);
                    }
                });
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            PhotoFolder bucket = folders.get(position);
            mHolder.name.setText(bucket.getName());
            // Count label in the form (12).
            mHolder.size.setText("(" + Integer.toString(folders.get(position).getCount()) + ")");
            String path = bucket.getCover();
            // Tagging the ImageView with the cover path lets the async callback find it in parent.
            // A row rebound to another folder no longer matches, so the late result is dropped.
            mHolder.iv.setTag(path);
            Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(path, mPoint, new BitmapLoader.BitmapLoadListener() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, String path) {
                    ImageView iv = (ImageView) parent.findViewWithTag(path);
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
            // Cached covers are rotated by their EXIF angle like the async ones, and a miss shows
            // the default picture until loading finishes.
            int digree = ToolUtils.getExifRotation(path);
            Bitmap finalBitmap = null;
            if (bitmap != null) {
                if (digree != 0) {
                    finalBitmap = ToolUtils.rotateBitmap(digree, bitmap);
                } else {
                    finalBitmap = bitmap;
                }
                mHolder.iv.setImageBitmap(finalBitmap);
            } else {
                mHolder.iv.setImageResource(R.drawable.user_pic_default);
            }
            return convertView;
        }
    }


    /**
     * Keeps a folder row's cover, name and count views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        MyImageView iv;
        TextView name, size;
    }
}
