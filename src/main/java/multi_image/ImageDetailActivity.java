/*
 * Shows a list of images full screen in a pager, one page each, with a position counter such as
 * "3/5" and an optional delete button. The caller hands in the lists through the static
 * setImageLists before the activity starts, and saved state restores them after a restart. The
 * adapter builds each page as a ViewSwitcher from its loading view to its image. A local path is
 * decoded synchronously, scaled to the screen and turned to match its EXIF rotation; a remote URL
 * is loaded by Universal Image Loader, whose listeners update a progress bar and flip the
 * switcher. Confirming a delete finishes with RESULT_OK and the current index's entry from the
 * delete list.
 */
package multi_image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.dialog.ConfirmDialog;
import com.kk.zhubojie.dialog.MenuDialog;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.widget.BaseUmengActivity;
import com.zaltatro.framework.component.imagebrowser.HackyViewPager;
import com.zaltatro.framework.component.photoview.ZoomAttacher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/***
 * 多图片浏览
 *<p>
 * extras: <br/>
 *    boolean isVisible = intent.getBooleanExtra("isVisibleTrash",true);<br/>
 *    int position = intent.getIntExtra("showImgPosition",0);<br/>
 */
public class ImageDetailActivity extends BaseUmengActivity {
  
    /** = 多图片浏览 =**/
    private HackyViewPager pager;

    /**
     * Set once in onCreate from imagePaths.size(); getCount returns it, so later changes to the
     * list never change the number of pages.
     */
    private int imageCount = 0;

    /**
     * Built pages keyed by position, so a page the pager destroyed and asks for again is added
     * back without decoding or downloading again.
     */
    private WeakHashMap<Integer, ViewSwitcher> switcherCache = new WeakHashMap<Integer, ViewSwitcher>();

    private DisplayImageOptions displayOptions;

    private TextView countView;

    /**
     * Updated only by onPageSelected; used as the index into deletePaths when a delete is
     * returned.
     */
    private int currentIndex = 0;

    private ImageView backButton;

    private ImageButton deleteButton;

    private static boolean editMode = false;
    
    /**
     * When false the delete button is hidden and gets no click listener.
     */
    private boolean trashVisible;
    
    private MenuDialog loadingDialog;
    
    /**
     * Bounds passed to decodeFileScaled so local images are decoded no larger than the screen
     * needs.
     */
    private int screenWidth,screenHeight;
    
    /**
     * Start page, from the "showImgPosition" extra unless saved state overrides it.
     */
    private int showPosition;
    
    /**
     * Looked up lazily on the first tap, not in onCreate.
     */
    private RelativeLayout titleLayout;
    
    private ImageDetailActivity activity;
    
    /** = save Instance  =**/
    private static ArrayList<String> imagePaths;
    /**
     * Read by the same index as the pager position, so entry i belongs to page i; the entry at the
     * current page is sent back as "deletePic".
     */
    private static ArrayList<String> deletePaths;
    /**
     * Static, so its entries outlive the activity unless onDestroy clears them.
     */
    private static HashMap<Integer, ProgressBar> progressBars = new HashMap<Integer, ProgressBar>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imag_detail);
        
        Intent data = getIntent();
        trashVisible = data.getBooleanExtra("isVisibleTrash",true);
        showPosition = data.getIntExtra("showImgPosition", 0);
        editMode = data.getBooleanExtra("isEditModel", false);
        
        // Saved values replace both the intent extras and whatever setImageLists stored, so after
        // the process is killed the lists come back from the bundle.
        if(savedInstanceState!=null){
            imagePaths = savedInstanceState.getStringArrayList("IMG_ARRAYLIST");
            showPosition = savedInstanceState.getInt("SHOW_POSITION",0);
            trashVisible = savedInstanceState.getBoolean("IS_VISIBLE_TRASH",true);
            deletePaths = savedInstanceState.getStringArrayList("IMG_DELETELIST");
        }
        
        pager = (HackyViewPager) findViewById(R.id.pager);
        countView = (TextView) findViewById(R.id.show_count);
        backButton = (ImageView) findViewById(R.id.client_layer_back_button);
        deleteButton = (ImageButton) findViewById(R.id.delete_but);
        screenHeight = ToolUtils.getScreenHeight(this);
        screenWidth = ToolUtils.getScreenWidth(this);
        
        // With no list the count stays 0 and the pager shows no pages.
        if (imagePaths != null) {
            imageCount = imagePaths.size();
        }
        pager.setAdapter(pagerAdapter);
        countView.setText("1/" + imageCount);
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setPageMargin(ToolUtils.dpToPx(this, 5.0F));
        // Called after setAdapter, so the count is known when the pager checks the requested page
        // against it.
        pager.setCurrentItem(showPosition);  
        
        displayOptions = ToolUtils.createImageOptions();
        findViewById(R.id.show_count).setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        if (trashVisible) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(clickListener);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        activity = this;
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
       // The lists are saved so they survive process death. Position and trash visibility are
       // written as currently shown.
       outState.putStringArrayList("IMG_ARRAYLIST", imagePaths);
       // Saves the page being viewed, not the original start position, so a restore reopens on
       // that page.
       outState.putInt("SHOW_POSITION", pager.getCurrentItem());
       outState.putBoolean("IS_VISIBLE_TRASH", trashVisible);
       outState.putStringArrayList("IMG_DELETELIST", deletePaths);
	   super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // The static map holds views of this activity; clearing it here lets them go with the
        // activity.
        progressBars.clear();
        super.onDestroy();
    }

	private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return imageCount;
        }

        // Each call inflates a new layout; the ViewSwitcher found in it is the object added to the
        // pager and returned as the page.
        private ViewSwitcher createSwitcher(){
            LayoutInflater inflater = LayoutInflater.from(ImageDetailActivity.this);
            View mView = inflater.inflate(R.layout.img_load_layout, null);
            return (ViewSwitcher) mView.findViewById(R.id.viewSwitcher);
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by identity because instantiateItem returns the view itself as
            // the page object.
            return view == object;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the cache still holds it for reuse.
            container.removeView((View) object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image;
            ViewSwitcher switcher = switcherCache.get(position);
            if(switcher == null){
                switcher = createSwitcher();
                image = (ImageView) switcher.findViewById(R.id.image_item);
                image.setId(position);
                try {
                    if(imagePaths!=null){
                        String imgUrl = imagePaths.get(position);
                        if (ToolUtils.isEmpty(imgUrl)) {
                            // An empty path gives no page object, and nothing is cached for that
                            // position.
                            return null;
                        }
                        /** 本地图片 **/
                        if (!imgUrl.contains("http://") && !imgUrl.contains("https://")) {
                                // Flips at once, since the decode below runs on this thread;
                                // remote pages flip only in onLoadingComplete.
                                switcher.showNext();
                                File file = new File(imgUrl);
                                if (!file.exists()) {
                                    // A missing file shows the failure image and gets no zoom
                                    // handling.
                                    image.setImageResource(R.drawable.article_img_loadfail);
                                } else {
                                    Bitmap bm = ToolUtils.decodeFileScaled(imgUrl, screenWidth, screenHeight);
                                    // A nonzero EXIF rotation turns the scaled bitmap before it is
                                    // shown, so photos taken sideways appear upright.
                                    int orientation = ToolUtils.getExifRotation(imgUrl);
                                    if (orientation != 0) {
                                        bm = ToolUtils.rotateBitmap(orientation, bm);
                                    }
                                    image.setImageBitmap(bm);
                                    ZoomAttacher attacher = new ZoomAttacher(
                                            image);
                                    // Tapping a zoomable image shows or hides the title bar.
                                    attacher.setOnTapListener(new ZoomAttacher.OnTapListener() {
                                        @Override
                                        public void onTap(View arg0, float arg1, float arg2) {
                                            toggleTitleVisibility();
                                        }
                                    });
                                }
                        }
                        /** 远端图片 **/
                        else {
                            ProgressBar loadingProgress = (ProgressBar) switcher.findViewById(R.id.img_loading_progress);
                            loadingProgress.setProgressDrawable(getResources().getDrawable(R.drawable.load_progress));
                            // Kept by position in the static map until onDestroy.
                            progressBars.put(position, loadingProgress);
                            // The download runs asynchronously; ProgressListener fills the bar and
                            // ImageLoadListener flips or marks the page when it ends.
                            ImageLoader.getInstance().displayImage(imgUrl, image, displayOptions, new ImageLoadListener(switcher, image), new ProgressListener(loadingProgress));
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // On running out of memory every cached page is dropped and a collection is
                    // requested; this page is still cached and shown as far as it was set up.
                    e.printStackTrace();
                    switcherCache.clear();
                    System.gc();
                }
                switcherCache.put(position, switcher);
            }
            container.addView(switcher);
            return switcher;
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        
        @Override
        public void onPageSelected(int position) {
            currentIndex = position;
            // Shows a 1-based position, e.g. page index 2 of 5 gives "3/5".
            countView.setText((position + 1) + "/" + imageCount);
        }
        
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };
    
    /**
     * Bound to one page's switcher and image, so a download that finishes updates only the page
     * that started it.
     */
    private class ImageLoadListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener{
        
        private ViewSwitcher switcher;
        private ImageView imageView;
        
        public ImageLoadListener(ViewSwitcher switcher,ImageView imageView){
            this.switcher = switcher;
            this.imageView = imageView;
        }
        
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
        
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
        
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (switcher != null) {
                // Moves from the loading child to the image child now that the bitmap is set.
                switcher.showNext();
            }
            ZoomAttacher attacher = new ZoomAttacher(imageView);
            attacher.setOnTapListener(new ZoomAttacher.OnTapListener() {
                @Override
                public void onTap(View arg0, float arg1, float arg2) {
                    toggleTitleVisibility();
                }
            });
        }
        
        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            // The switcher is not flipped, so the loading child stays visible with its progress
            // bar hidden and the failure icon and text shown.
            if (switcher != null) {
                View progressBar = switcher.findViewById(R.id.img_loading_progress);
                progressBar.setVisibility(View.INVISIBLE);
                ImageView tips_icon = (ImageView) switcher.findViewById(R.id.defaule_img);
                tips_icon.setImageResource(R.drawable.loading_fail_big);
                TextView tips = (TextView) switcher.findViewById(R.id.loading_text);
                tips.setText(R.string.load_fail);
            }
        }
    }
    
    /** 图片加载进度 **/
    private class ProgressListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener{
        
        private ProgressBar progressBar;
        
        public ProgressListener(ProgressBar progressBar){
            this.progressBar = progressBar;
        }
        @Override
        public void onProgressUpdate(String imageUri, View view, int current, int total) {
            if(progressBar!=null){
                // When the reported total differs from the bar's maximum, the bar is rescaled and
                // restarted at 0.
                if(progressBar.getMax()!=total){
                    progressBar.setMax(total);
                    progressBar.setProgress(0);
                }
                // Only values below the total are written, e.g. with total 2000, current 500 shows
                // 500 of 2000, and current 2000 leaves the last value.
                if(current<total){
                    progressBar.setProgress(current);
                }
            }
        }
        
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.client_layer_back_button:
                // Leaving clears the cache and both static lists so the pages and paths are not
                // kept after the activity ends.
                switcherCache = null;
                imagePaths = null;
                deletePaths = null;
                System.gc();
                finish();
                break;
            case R.id.delete_but:
                showDeleteDialog();
                break;
            case R.id.btn_delete_img:
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                Intent data = new Intent();
                if(deletePaths!=null){
                    data.putExtra("deletePic",deletePaths.get(currentIndex));
                }
                // -1 is RESULT_OK; the "deletePic" extra is added only when a delete list was
                // given.
                setResult(-1, data);
                finish();
                // finish() does not stop this method, so the static lists are still cleared after
                // it.
                imagePaths = null;
                deletePaths = null;
                break;
            case R.id.btn_cancel:
                if(loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                break;
            }
        }

    };
    
    /**
     * Asks for confirmation; touching outside dismisses the dialog without a result, and
     * confirming returns the current page's delete entry with RESULT_OK and closes the activity.
     */
    private void showDeleteDialog(){
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setContentText("是否删除此照片？");
        dialog.setCanceledOnTouchOutside(true);
        dialog.setSureListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                if(deletePaths!=null){
                    data.putExtra("deletePic",deletePaths.get(currentIndex));
                }
                setResult(-1, data);
                finish();
                imagePaths = null;
                deletePaths = null;
            }
        });
        dialog.show();
    }
    
    /**
     * Stores the caller's list objects themselves in static fields, which the next onCreate reads;
     * it must be called before the activity is started or the pager starts empty.
     */
    public static void setImageLists(ArrayList<String> imagePaths,ArrayList<String> deletePaths){
        ImageDetailActivity.imagePaths = imagePaths;
        ImageDetailActivity.deletePaths = deletePaths;
    }
    
    /**
     * Swaps the title bar between VISIBLE and INVISIBLE, so it keeps its space in the layout while
     * hidden.
     */
    private void toggleTitleVisibility(){
        if(titleLayout==null){
            titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        }
        if(titleLayout.getVisibility() == View.VISIBLE){
            titleLayout.setVisibility(View.INVISIBLE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
        }
    }
    
}
