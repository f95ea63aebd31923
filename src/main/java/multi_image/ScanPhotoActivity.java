/*
 * Lets the user pick pictures from device storage, grouped by folder, and returns the chosen paths
 * to the caller. onCreate starts a background MediaStore query that fills folderToPaths, then
 * reads the caller's selectedCount and maxNumPictures extras and wires up the views. When the scan
 * finishes, a main-thread Handler turns the map into PhotoFolder entries and loads the first
 * folder into a PhotoGridAdapter. Tapping the title opens a popup folder list, backed by
 * GroupAdapter, that switches the grid to another folder. Preview opens ImageDetailActivity on the
 * current selection, and complete returns the selection under listPaths.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
 * 查看图片的类
 */
public class ScanPhotoActivity extends BaseUmengFragmentActivity implements View.OnClickListener
{

    private ImageView backButton;
    private TextView titleText;

    private GridView gridView;

    private PhotoGridAdapter imageAdapter;

    // 文件夹名称与该文件夹下图片路径的对应关系
    private HashMap<String, List<String>> folderToPaths = new LinkedHashMap<String, List<String>>();

    // 文件夹下面的图片路径对象
    private ArrayList<PhotoFolder> folders = new ArrayList<PhotoFolder>();

    /**
     * Shown while the scan runs; it stays null when external storage is not mounted, which is why
     * onDestroy checks it before use.
     */
    private ProgressDialog progressDialog;

    /**
     * Number of pictures the caller already holds, from the selectedCount extra; it is subtracted
     * from maxNumPictures to give how many more may be picked here.
     */
    private int selectedCount = 0;

    // 创建Handler
    private Handler scanDoneHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Message 1 is the only one sent, by the scan thread in loadImages once folderToPaths
            // is filled. Because it is handled on the main thread, it runs only after onCreate has
            // returned, so gridView, titleText, the buttons and both counts are already set when
            // it is read.
            switch (msg.what)
            {
                case 1:
                {
                    // 关闭进度条
                    progressDialog.dismiss();
                    // Folders come out in the LinkedHashMap's insertion order; since the query is
                    // sorted newest first, the folder holding the most recently modified image
                    // comes first and is opened by default.
                    folders = buildFolders(folderToPaths);
                    if (folders != null)
                    {
                        titleText.setText(folders.get(0).getName());
                        ArrayList<String> paths = (ArrayList<String>) folderToPaths.get(folders.get(0).getName());
                        imageAdapter = new PhotoGridAdapter(ScanPhotoActivity.this, gridView, selectedCount, folders.get(0).getName());
                        imageAdapter.setMaxCount(maxNumPictures);
                        imageAdapter.setListener(new PhotoGridAdapter.SelectionListener()
                        {
                            @Override
                            public void onSelectionChanged(boolean isSelectedNotEmpty, int countSelection)
                            {
                                previewButton.setEnabled(isSelectedNotEmpty);
                                completeButton.setEnabled(isSelectedNotEmpty);
                                // The label shows picks made here over the remaining room: with
                                // maxNumPictures 9, selectedCount 2 and three pictures ticked it
                                // reads 确定(3/7). Both buttons are disabled whenever nothing is
                                // selected.
                                completeButton.setText("确定" + "(" + countSelection + "/" + (maxNumPictures - selectedCount) + ")");
                            }

                        });
                        gridView.setAdapter(imageAdapter);
                        imageAdapter.loadFolder(paths, folders.get(0).getName());// 设置当前图片的集合以及当前图片的文件夹的key
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private LinearLayout titleLayout;

    private ImageView arrowImage;

    private Button previewButton;

    private Button completeButton;

    private int maxNumPictures;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_photo_layout);
        // 加载外部存储器所有的图片
        loadImages();
        gridView = (GridView) findViewById(R.id.child_grid);
        Intent intent = getIntent();
        // Both extras default to 0 when the caller omits them.
        selectedCount = intent.getIntExtra("selectedCount", 0);
        maxNumPictures = intent.getIntExtra("maxNumPictures", 0);
        initViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The dialog is still showing if the activity closes before the scan finishes; dismissing
        // it here keeps its window from outliving the activity.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.title_linear:
            {
                // A new popup and folder adapter are built on every title tap, filled from the
                // current folders list.
                View contentView = LayoutInflater.from(this).inflate(R.layout.photo_selector_popupwindow, null);
                View emptyView = contentView.findViewById(R.id.photo_selector_popupwindow_emptyview);

                // Being focusable lets the popup take key events such as back, and
                // ScanPhotoPopUpWindow plays a closing animation before the window actually goes
                // away.
                final PopupWindow popWindow = new ScanPhotoPopUpWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                GroupAdapter groupAdapter = new GroupAdapter();
                ZhibojieListView listView = (ZhibojieListView) contentView.findViewById(R.id.photo_list);
                listView.setPullLoadEnable(false);
                listView.setPullRefreshEnable(false);
                listView.setAdapter(groupAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // List positions run one ahead of the folder indices, so position 1
                        // selects folders[0]. The existing grid adapter is reused, with only its
                        // paths and folder key swapped in.
                        ArrayList<String> paths = (ArrayList<String>) folderToPaths.get(folders.get(position - 1).getName());
                        imageAdapter.loadFolder(paths, folders.get(position - 1).getName());
                        titleText.setText(folders.get(position - 1).getName());
                        arrowImage.setImageResource(R.drawable.arrow_down);
                        popWindow.dismiss();
                    }
                });
                emptyView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        popWindow.dismiss();
                    }

                });
                groupAdapter.setItems(folders);
                popWindow.setTouchable(true);
                popWindow.setOutsideTouchable(true);
                // A non-null background is what lets outside touches dismiss a PopupWindow on
                // older platform releases.
                popWindow.setBackgroundDrawable(new BitmapDrawable());
                // This runs after the real dismiss, which ScanPhotoPopUpWindow delays until its
                // closing animation ends, so the arrow flips back only then.
                popWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        arrowImage.setImageResource(R.drawable.arrow_down);
                        resetWindowAlpha();
                    }
                });
                contentView.setAnimation(AnimationUtils.loadAnimation(ScanPhotoActivity.this, R.anim.inuptodown));
                popWindow.showAsDropDown(titleText, 0, 20);
                arrowImage.setImageResource(R.drawable.arrow_up);
                // The empty view stays hidden while the popup opens and is revealed 650 ms later;
                // ScanPhotoPopUpWindow hides it again as the closing animation starts.
                new Handler().postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }, 650);
                break;
            }
            case R.id.scan_photo_back_button:
            {
                // Back returns a cancelled result with no data.
                ScanPhotoActivity.this.setResult(RESULT_CANCELED);
                ScanPhotoActivity.this.finish();
                break;
            }
            case R.id.btnPreview:
            {
                // The selected paths go to ImageDetailActivity through a static setter, as both of
                // its lists, rather than as intent extras; the extras set isVisibleTrash to false
                // and open at the first picture.
                ArrayList<String> selectedPaths = imageAdapter.getSelectedPaths();
                Intent intent = new Intent(ScanPhotoActivity.this, ImageDetailActivity.class);
                ImageDetailActivity.setImageLists(selectedPaths, selectedPaths);
                intent.putExtra("isVisibleTrash", false);
                intent.putExtra("showImgPosition", 0);
                startActivityForResult(intent, 10086);
                break;
            }
            case R.id.btnComplete:
            {
                Intent intent = new Intent();
                // The caller receives exactly the adapter's current selection under the listPaths
                // key.
                intent.putStringArrayListExtra("listPaths", imageAdapter.getSelectedPaths());
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
        }
    }

    private void resetWindowAlpha()
    {
        // 设置背景透明度为1f
        WindowManager.LayoutParams lp = ScanPhotoActivity.this.getWindow().getAttributes();
        // Restores the activity window to full opacity when the folder popup closes.
        lp.alpha = 1f;
        lp.dimAmount = 1f;
        ScanPhotoActivity.this.getWindow().setAttributes(lp);
    }

    @Override
    protected void onWorkerMessage(Message msg)
    {

    }

    /**
     * 初始化所有的view
     */
    private void initViews()
    {
        // The whole title layout, not only the text, receives the tap that opens the folder popup.
        titleLayout = (LinearLayout) this.findViewById(R.id.title_linear);
        titleLayout.setOnClickListener(this);
        titleText = (TextView) this.findViewById(R.id.scan_photo_title_text);
        backButton = (ImageView) this.findViewById(R.id.scan_photo_back_button);
        arrowImage = (ImageView) this.findViewById(R.id.tubiao);
        backButton.setOnClickListener(this);
        arrowImage.setVisibility(View.VISIBLE);
        titleText.setText("相册");
        previewButton = (Button) findViewById(R.id.btnPreview);
        completeButton = (Button) findViewById(R.id.btnComplete);
        // Before any selection the label shows zero over the remaining room, for example 确定(0/7)
        // with a limit of 9 and 2 already held.
        completeButton.setText("确定" + "(" + 0 + "/" + (maxNumPictures - selectedCount) + ")");
        previewButton.setEnabled(false);
        completeButton.setEnabled(false);
        previewButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    /**
     * 通过MediaStore在后台线程查询外部存储中的图片，按所在文件夹名称分组存入folderToPaths，完成后通知Handler
     */
    private void loadImages()
    {
        // 判断SD卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // With no mounted storage no scan runs and no message is sent, so the grid stays empty and
        // both buttons stay disabled.
        if (sdCardExist)
        {
            // 显示进度条
            progressDialog = ProgressDialog.show(this, null, "正在加载...");

            // The query runs off the main thread; folderToPaths is written only here and read by
            // the Handler once message 1 arrives.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // 扫描图片
                    Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver mContentResolver = ScanPhotoActivity.this.getContentResolver();

                    // 只查询jpeg、png、webp、gif、bmp、x-ms-bmp、vnd.wap.wbmp的图片
                    Cursor cursor = mContentResolver.query(mImageUri, null,
                            MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE
                                    + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?", new String[] { "image/jpeg", "image/png",
                                    "image/webp", "image/gif", "image/bmp", "image/x-ms-bmp", "image/vnd.wap.wbmp" }, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    // 读取图片路径
                    while (cursor.moveToNext())
                    {
                        // 获取图片的路径
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // 获取图片保存的日期
                        String date = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));

                        // 获取该图片所在文件夹的名称
                        String dirPath = new File(path).getParentFile().getName();
                        // Grouping uses only the parent folder's name, not its full path, so two
                        // directories with the same name share one group; within a group, paths
                        // keep the query's newest-first order.
                        if (!folderToPaths.containsKey(dirPath))
                        {
                            List<String> chileList = new ArrayList<String>();
                            chileList.add(path);
                            folderToPaths.put(dirPath, chileList);
                        }
                        else
                        {
                            List<String> pa = folderToPaths.get(dirPath);
                            pa.add(path);
                        }
                    }
                    cursor.close();
                    // Posts to the Handler so that building folders and touching views happen on
                    // the main thread.
                    scanDoneHandler.sendEmptyMessage(1); // 在Handler的handleMessage()中处理业务逻辑
                }
            }).start();

        }
        else
        {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 构建图片文件夹Model;遍历文件夹与图片路径的对应关系并为每个文件夹赋值，没有文件夹时返回null
     */
    private ArrayList<PhotoFolder> buildFolders(HashMap<String, List<String>> folderInfo)
    {
        ArrayList<PhotoFolder> folders = null;
        // An empty map yields null rather than an empty list, and the Handler then leaves the grid
        // without an adapter.
        if (folderInfo.size() == 0)
        {
            return null;
        }
        else
        {
            folders = new ArrayList<PhotoFolder>();
            // 遍历
            Iterator<Map.Entry<String, List<String>>> entryIterator = folderInfo.entrySet().iterator();
            while (entryIterator.hasNext())
            {
                PhotoFolder folder = new PhotoFolder();
                Map.Entry<String, List<String>> entry = entryIterator.next();
                String folderName = entry.getKey();// 文件夹名称
                // Each list holds at least one path, because loadImages creates a list only
                // together with its first path, so get(0) below always finds a cover, the newest
                // image in that folder.
                List<String> paths = entry.getValue();// 该文件夹下的图片路径
                // 设置文件夹名称
                folder.setName(folderName);
                // 设置图片数量
                folder.setCount(paths.size());
                // 设置封面图片路径
                folder.setCover(paths.get(0));
                folders.add(folder);
            }
        }
        return folders;
    }

    /**
     * Feeds the folder popup: one row per PhotoFolder, showing a cover thumbnail, the folder name
     * and the picture count.
     */
    class GroupAdapter extends BaseAdapter
    {
        private List<PhotoFolder> items;
        /**
         * Shared by all rows: it is updated whenever any thumbnail reports its measured size and
         * passed to BitmapLoader as the requested size, staying 0×0 until a thumbnail has been
         * measured.
         */
        private Point thumbSize = new Point(0, 0);

        /**
         * 为View填充item的数据
         */
        private void setItems(ArrayList<PhotoFolder> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            // The count is 0 until setItems supplies a list.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // Rows are recycled: a new row inflates its views once and stores them in a ViewHolder
            // tag, while a reused row takes them back from the tag.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = View.inflate(ScanPhotoActivity.this, R.layout.photo_selector_item, null);
                holder.thumbnail = (MyImageView) convertView.findViewById(R.id.group_image);
                holder.title = (TextView) convertView.findViewById(R.id.group_title);
                holder.count = (TextView) convertView.findViewById(R.id.group_count);
                holder.thumbnail.setListener(new MyImageView.OnMeasureListener()
                {
                    @Override
                    public void onMeasured(int width, int height)
                    {
                        thumbSize.set(width, height);
                    }
                });
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            PhotoFolder item = items.get(position);
            holder.title.setText(item.getName());
            // The count appears in brackets, for example (12).
            holder.count.setText("(" + Integer.toString(item.getCount()) + ")");
            String thumbPath = item.getCover();
            // Tagging the thumbnail with its cover path lets the load callback find the view
            // later; if the row has since been reused for another folder, findViewWithTag returns
            // null and the late bitmap is dropped.
            holder.thumbnail.setTag(thumbPath);
            Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(thumbPath, thumbSize, new BitmapLoader.BitmapLoadListener()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, String imagePath)
                {
                    ImageView iv = (ImageView) parent.findViewWithTag(imagePath);
                    if ((bitmap != null) && (iv != null))
                    {
                        // Late bitmaps get the same EXIF rotation as those returned at once below.
                        int rotation = ToolUtils.getExifRotation(imagePath);
                        iv.setImageBitmap(rotation != 0 ? ToolUtils.rotateBitmap(rotation, bitmap) : bitmap);
                    }
                }
            });
            // 旋转图片
            int rotation = ToolUtils.getExifRotation(thumbPath);
            // The EXIF rotation is applied here to a bitmap returned at once. A null return shows
            // user_pic_default until the load listener sets the image.
            if (bitmap != null)
            {
                if (rotation != 0)
                {
                    Bitmap rotatedBitmap = ToolUtils.rotateBitmap(rotation, bitmap);
                    holder.thumbnail.setImageBitmap(rotatedBitmap);
                }
                else
                {
                    holder.thumbnail.setImageBitmap(bitmap);
                }
            }
            else
            {
                holder.thumbnail.setImageResource(R.drawable.user_pic_default);
            }
            return convertView;
        }
    }

    /**
     * Static, so holders keep no reference to the activity; it only caches a row's three views.
     */
    private static class ViewHolder
    {
        MyImageView thumbnail;
        TextView title;
        TextView count;
    }

}
