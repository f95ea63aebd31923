/*
 * Shows one post with its author header, its pictures or audio/video player, a like/comment/share
 * bar, and a paged comment list with a reply box below it. The work is split between two message
 * switches: onWorkerMessage makes each HTTP call, parses the JSON and answers with a numbered
 * code, and onMessage turns that code into view changes. For example, worker code 1 loads the post
 * and returns as 5, and on the first success 5 asks for comments through 2, which return as 6.
 * Comments are shown one page of 20 at a time. commentList feeds the adapter, commentListBackup
 * keeps the first page, and pageIndex, taken from the server's page_index, decides whether the
 * post header is attached. Playback goes through MediaPlayerFacade: playbackListener filters
 * callbacks by the actionName tag, and the audio state 0 to 3 drives updatePlayState.
 */
package com.kk.zhubojie.detail;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.component.views.CircleImageView;
import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.db.AudioVideoDbHelper;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.db.entity.User;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.MenuDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.hot.GrapeGridview;
import com.kk.zhubojie.hot.HotImageAdapter;
import com.kk.zhubojie.model.AudioInfo;
import com.kk.zhubojie.model.Comment;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.player.MediaPlayerFacade;
import com.kk.zhubojie.player.MvActionReceiver;
import com.kk.zhubojie.player.PlaybackListener;
import com.kk.zhubojie.praise.ServerApi;
import com.kk.zhubojie.sharesdk.ShareDialogHelper;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.ImagePagerLauncher;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.widget.BasePlayerFragmentActivity;
import com.kk.zhubojie.widget.KGSeekBar;
import com.kk.zhubojie.widget.KeyboardListenRelativeLayout;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.roundimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every view click through the single onClick switch, keyed by view id. That includes
 * buttons inside the popup and menu it builds itself. Pull-to-refresh and load-more callbacks from
 * the ZhibojieListView arrive in onRefresh and onLoadMore.
 */
public class DynamicDetailActivity extends BasePlayerFragmentActivity implements View.OnClickListener, ZhibojieListView.OnRefreshListener {
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions userDisplayOptions;
    private ZhibojieListView listView;
    private KeyboardListenRelativeLayout keyboardLayout;
    private View headerView;
    public RoundedImageView imageOne;
    public RoundedImageView imageTwo;
    private GrapeGridview imageGridView;
    private CircleImageView headImage;
    private TextView nameText;
    private TextView dateText;
    private TextView contentText;
    private TextView praiseText;
    private TextView commentText;
    private LinearLayout praiseButtonLayout;
    private LinearLayout commentButtonLayout;
    private LinearLayout shareButtonLayout;
    private RelativeLayout praiseLayout;
    private View divider;
    private LinearLayout replyLayout;
    private View loadingLayout;
    private AnimationDrawable loadingAnimation;
    private View tipLayout;
    private ImageView tipImage;
    private TextView tipText;
    private TextView praiseNamesText;
    private EditText inputEditText;
    private Button commitButton;
    private ImageView backButton;
    private ImageView rightButton;
    private TextView titleText;
    private PopupWindow moreWindow;
    private MenuDialog commentMenu;
    private NoNetDialog progressDialog;
    /**
     * Id of the shown post, taken from the intent and used in every request URL. parseDetail fills
     * dynamicInfo.messageId but never changes this field.
     */
    private int messageId;
    /**
     * Page of comments currently shown, counted from 1. parseComments sets it to the server's
     * page_index plus one, case 6 forces it to 1, and cases 9 and 10 step it up or down. On page 1
     * the post header is attached to the list; on later pages it is removed.
     */
    public int pageIndex;
    public DynamicCommentAdapter adapter;
    /**
     * Author's anchor id from the intent. parseDetail overwrites it with the value in the loaded
     * post, and the detail, delete and profile requests read it from here.
     */
    private int anchorId;
    private DynamicMessage dynamicInfo;
    private List<Comment> commentList;
    /**
     * Copy of the first page of comments. When later pages replace commentList, this copy lets
     * cases 8 and 10 rebuild page 1 without another request. New and deleted comments are applied
     * to both lists so the copy stays aligned.
     */
    private List<Comment> commentListBackup;
    /**
     * Index into commentList, not a list-view position, of the comment picked by long press. Case
     * 17 removes the entry at this index once the server confirms the delete.
     */
    private int deleteCommentPosition;
    /**
     * True when the signed-in user's anchor id equals the anchorId from the intent. It lets that
     * user delete any comment and swaps the report button for delete in the more window.
     */
    private boolean isOwner = false;
    private int screenWidth;
    private int gridItemWidth;
    private LayoutInflater inflater;
    private boolean firstLoad = true;
    /**
     * Kind of comment the reply box will post. 1 is a comment on the post; 2 is a reply to another
     * comment, which also sends replyId as to_account_id and is set by tapping a comment row.
     */
    private int commentType;
    private int replyId;
    private String replyNickName;
    /**
     * Tracked from the keyboard layout callbacks. dispatchTouchEvent swallows an outside tap to
     * hide the keyboard only while this is true.
     */
    private boolean keyboardShown = false;
    /**
     * Distance in pixels from the reply box's top edge to the bottom of the screen, recomputed on
     * every global layout pass.
     */
    private int replyBottomOffset;
    /**
     * Distance from the bottom of a tapped comment row to the bottom of the screen, saved on tap.
     * The global layout listener consumes it, resetting it to 0, once the keyboard has lifted the
     * reply box.
     */
    private int scrollOffset;
    private int deleteCommentId;
    private ActionDialog deleteDynamicDialog;
    private ActionDialog deleteCommentDialog;
    private ActionDialog reportDialog;
    /**
     * Set when scrollToPendingComment had to smooth-scroll. The scroll listener clears it after it
     * opens the reply on the target row once scrolling stops there.
     */
    private boolean scrollToPendingPosition = false;
    /**
     * Index in commentList of the comment to open a reply on, as found by findCommentIndex; -1
     * when the comment is not on the loaded page.
     */
    private int pendingPosition;
    /**
     * Comment to highlight and jump to, from the comment_id extra. A value of 0 or less means
     * none, so case 6 skips the jump.
     */
    private int commentId;
    private int lastVisiblePosition;
    private boolean fromMessageListReply;
    private boolean fromMessageListSource;
    /**
     * Set from the isFromCommentButton extra. Case 6 reads it once to jump past the header to the
     * first comment, then clears it.
     */
    private Boolean fromCommentButton;
    /**
     * Post kind, read from the intent and then replaced by the detail JSON. 0 shows pictures; 1
     * and 2 show the media header, with 1 playing without a surface and 2 rendering into the
     * TextureView.
     */
    private int messageType;
    private int listPosition;

    // audiovideo
    private RoundedImageView avImageView;
    private TextureView textureView;
    private ImageView playButton;
    public RelativeLayout avLayout;
    private ProgressBar avProgressBar;
    private KGSeekBar seekBar;
    private TextView durationText;
    /**
     * Tag stamped on the AudioInfo before playback. Each playbackListener callback that checks the
     * tag ignores items whose tag differs.
     */
    private String actionName;
    /**
     * Debounce for media taps. It is set when a tap is taken and cleared on early returns or 200
     * ms after playback is requested, so taps in between are ignored.
     */
    private boolean playProcessing = false;
    /**
     * Largest height in pixels that any picture or media cover may take, from
     * UiUtil.getDialogWidth.
     */
    private int dialogWidth;
    private String nickName;

    /**
     * Order matters here. Intent extras must be read before initViews, because the adapter built
     * there is given commentId to highlight. Views must be bound before initViews attaches
     * listeners to them. readSavedState runs after onAttentionSucceeded, so a restored reply
     * target overrides the default commentType of 1. The header is not built yet: it waits for the
     * detail response, which decides messageType. Worker code 1 then fetches the post.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaPlayerFacade.bind(this);
        setContentView(R.layout.detail);
        onAttentionSucceeded();
        actionName = "detail_action";

        if (inflater == null) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        bindViews();
        initViews();
        readSavedState(savedInstanceState);

        postEmptyToWorker(1);
    }

    /**
     * Leaving the screen stops playback, resets the post's audio state to 0 and redraws the idle
     * controls, so coming back shows the play button rather than a stale playing state. Picture
     * posts (type 0) have no audio object, hence the type check.
     */
    @Override
    protected void onStop() {
        MediaPlayerFacade.stop();
        if (dynamicInfo != null && messageType != 0) {
            dynamicInfo.audio.setState(0);
            updatePlayState();
        }
        super.onStop();
    }

    /**
     * The listener is installed on every resume rather than once, so this screen's callback is put
     * back whenever it returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MvActionReceiver.setCallback(playbackListener);
    }

    /**
     * Restores the reply target saved by onSaveInstanceState. The keys, including the spellings
     * "repleyId" and "repleyNickName", must match those written there, or the values come back as
     * 0 and null.
     */
    private void readSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            replyId = savedInstanceState.getInt("repleyId");
            commentType = savedInstanceState.getInt("commentType");
            replyNickName = savedInstanceState.getString("repleyNickName");
        }
    }

    /**
     * Reads the launch extras. The int fields are assigned only when their extra is present, so a
     * missing extra leaves the Java default of 0 rather than the -1 fallback. commentType starts
     * at 1, a plain comment. isOwner is decided here against the intent's anchorId and is not
     * recomputed when parseDetail later replaces anchorId.
     */
    public void onAttentionSucceeded() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("anchorId")) {
            anchorId = intent.getIntExtra("anchorId", -1);
        }
        if (intent != null && intent.hasExtra("messageId")) {
            messageId = intent.getIntExtra("messageId", -1);
        }
        if (intent != null && intent.hasExtra("comment_id")) {
            commentId = intent.getIntExtra("comment_id", -1);
        }
        if (intent != null && intent.hasExtra("fromMessageListReply")) {
            fromMessageListReply = intent.getBooleanExtra("fromMessageListReply", false);
        }
        if (intent != null && intent.hasExtra("fromMessageListSource")) {
            fromMessageListSource = intent.getBooleanExtra("fromMessageListSource", false);
        }
        if (intent != null && intent.hasExtra("messageType")) {
            messageType = intent.getIntExtra("messageType", -1);
        }
        nickName = intent.getStringExtra("nickName");
        listPosition = intent.getIntExtra("position", -1);
        fromCommentButton = intent.getBooleanExtra("isFromCommentButton", false);
        commentType = 1;

        if (UserManager.getCurrentUser().getAnchorId() == anchorId) {
            isOwner = true;
        }
        dialogWidth = UiUtil.getDialogWidth(this);
    }

    /**
     * Finds the fixed views of the screen layout. loadingAnimation is the progress view's
     * background, cast to AnimationDrawable so showLoading and hideLoading can start and stop it.
     */
    public void bindViews() {
        listView = (ZhibojieListView) findViewById(R.id.detail_listview);
        keyboardLayout = (KeyboardListenRelativeLayout) findViewById(R.id.detail_relativelayout);
        loadingLayout = findViewById(R.id.detail_loading_layout);
        loadingAnimation = (AnimationDrawable) loadingLayout.findViewById(R.id.loading_progressbar)
                .getBackground();
        tipLayout = findViewById(R.id.detail_tip_layout);
        tipText = (TextView) tipLayout.findViewById(R.id.tip_textview);
        tipImage = (ImageView) tipLayout.findViewById(R.id.tip_imageview);
        titleText = (TextView) findViewById(R.id.client_layer_title_text);
        replyLayout = (LinearLayout) findViewById(R.id.write_reply_layout);
        inputEditText = (EditText) findViewById(R.id.input_text);
        backButton = (ImageView) findViewById(R.id.client_layer_back_button);
        rightButton = (ImageView) findViewById(R.id.client_layer_right_button);
        commitButton = (Button) findViewById(R.id.commit_reply_button);
    }


    /**
     * Builds the list header once the post's messageType is known. Type 0 uses the picture layout
     * (two stacked images plus a grid); types 1 and 2 use the media layout (cover, play button,
     * spinner, seek bar and TextureView). Only these three types assign headerView, and the shared
     * lookups after the branches read from it.
     */
    private void initHeader() {

        if (messageType == 0) {
            headerView = inflater.inflate(R.layout.dynamic_detail_header, null);
            imageGridView = (GrapeGridview) headerView.findViewById(R.id.hot_item_gridview);
            imageOne = (RoundedImageView) headerView.findViewById(R.id.hot_item_imageview_one);
            imageTwo = (RoundedImageView) headerView.findViewById(R.id.hot_item_imageview_two);
        }
        if (messageType == 1 || messageType == 2) {
            headerView = inflater.inflate(R.layout.dynamic_detail_av_header, null);
            avImageView = (RoundedImageView) headerView.findViewById(R.id.hot_item_imageview_av);
            playButton = (ImageView) headerView.findViewById(R.id.item_play);
            avLayout = (RelativeLayout) headerView.findViewById(R.id.item_av_relativelayout);
            avProgressBar = (ProgressBar) headerView.findViewById(R.id.item_av_progressbar);
            seekBar = (KGSeekBar) headerView.findViewById(R.id.mediacontroller_progress);
            textureView = (TextureView) headerView.findViewById(R.id.item_textureView);
            durationText = (TextView) headerView.findViewById(R.id.item_duration);
        }
        // 共有
        praiseLayout = (RelativeLayout) headerView.findViewById(R.id.praise_relativelayout);
        nameText = (TextView) headerView.findViewById(R.id.hot_item_tv_name);
        contentText = (TextView) headerView.findViewById(R.id.hot_item_tv_content);
        dateText = (TextView) headerView.findViewById(R.id.hot_item_tv_date);
        praiseNamesText = (TextView) headerView.findViewById(R.id.hot_item_tv_praise_names);
        praiseText = (TextView) headerView.findViewById(R.id.hot_item_textview_praise);
        commentText = (TextView) headerView.findViewById(R.id.hot_item_textview_comment);
        praiseButtonLayout = (LinearLayout) headerView.findViewById(R.id.item_praise_linearlayout);
        commentButtonLayout = (LinearLayout) headerView.findViewById(R.id.item_comment_linearlayout);
        shareButtonLayout = (LinearLayout) headerView.findViewById(R.id.item_share_linearlayout);
        divider = headerView.findViewById(R.id.view);
        headImage = (CircleImageView) headerView.findViewById(R.id.hot_item_iv_head);


        // The header is added as not selectable, so the list treats it as a disabled row. Every
        // list position must then be reduced by getHeaderViewsCount to index commentList.
        listView.addHeaderView(headerView, null, false);

        headImage.setOnClickListener(this);
        nameText.setOnClickListener(this);
        praiseButtonLayout.setOnClickListener(this);
        commentButtonLayout.setOnClickListener(this);
        shareButtonLayout.setOnClickListener(this);

        if (messageType == 1 || messageType == 2) {
            playButton.setOnClickListener(this);
            avImageView.setOnClickListener(this);
            textureView.setOnClickListener(this);
            avLayout.setOnClickListener(this);
        }

        // Long-pressing the text shows a one-button copy popup and paints the whole text with a
        // background span while the popup is open. Dismissing the popup rewrites the text with a
        // white span to clear the highlight. The popup sits 50 px left of the text's horizontal
        // centre and 60 px above its top. Returning false reports the long press as not consumed.
        contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View contentView = LayoutInflater.from(DynamicDetailActivity.this).inflate(R.layout.copy_layout, null);
                Button copyBtn = (Button) contentView.findViewById(R.id.copt_text);
                final PopupWindow popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                copyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(contentText.getText().toString());
                        Toast.makeText(DynamicDetailActivity.this, "已复制文本", Toast.LENGTH_SHORT ).show();
                    }
                });
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                // A non-null background lets setOutsideTouchable close the popup on platform
                // versions where PopupWindow handles outside touches only when a background is
                // set. The drawable wraps no bitmap, so nothing is drawn.
                popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        SpannableString spanableInfo = new SpannableString(
                                contentText.getText().toString());
                        spanableInfo.setSpan(new BackgroundColorSpan(0xFFFFFFFF),
                                0, contentText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        contentText.setText(spanableInfo);
                    }
                });
                SpannableString spanableInfo = new SpannableString(
                        contentText.getText().toString());
                spanableInfo.setSpan(new BackgroundColorSpan(0xFFB5E088),
                        0, contentText.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                contentText.setText(spanableInfo);
                int[] location = new int[2];
                contentText.getLocationOnScreen(location);
                popupWindow.showAtLocation(contentText, Gravity.NO_GRAVITY, location[0] + contentText.getWidth() / 2 - 50, location[1] - 60);
                return false;
            }
        });

        // Only picture posts have the grid. A tap opens the image pager over the whole picture
        // list at the tapped index, and does nothing until the post has loaded.
        if (imageGridView != null) {
            imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    if (dynamicInfo != null) {
                        ImagePagerLauncher.startImagePager(dynamicInfo.pictures,
                                DynamicDetailActivity.this, position, true, true, "dynamic_detail_picture_click_count");
                    }
                }
            });
        }

    }


    /**
     * Refresh is on from the start, but load more stays off until updateLoadMoreState sees a full
     * page. Both comment lists and the adapter are created only if absent. The adapter wraps the
     * same commentList instance that later cases clear and refill, so notifyDataSetChanged is
     * enough to show new pages until case 9 builds a fresh adapter.
     */
    public void initViews() {
        listView.setRefreshEnabled(true);
        listView.setLoadMoreEnabled(false);
        listView.setOnRefreshListener(this);
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        bindInputWatcher(inputEditText, commitButton);
        bindListeners();
        inputEditText.requestFocus();
        titleText.setText("动态详情");

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_default_big)
                .showImageForEmptyUri(R.drawable.pic_default_big)
                .showImageOnFail(R.drawable.pic_default_big).cacheInMemory(true)
                .cacheOnDisk(true).build();

        screenWidth = ToolUtils.getScreenWidth(this);
        // Width of one cell in a three-column grid after 40 dp of total spacing. On a 1080 px wide
        // screen where 40 dp converts to 120 px, each cell is (1080 − 120) / 3 = 320 px.
        gridItemWidth = (ToolUtils.getScreenWidth(this) - ToolUtils.dpToPx(this, 40.0F)) / 3;
        if (commentList == null) {
            commentList = new ArrayList<Comment>();
        }
        if (commentListBackup == null) {
            commentListBackup = new ArrayList<Comment>();
        }
        if (adapter == null) {
            adapter = new DynamicCommentAdapter(this, commentList);
            adapter.setHighlightedCommentId(commentId);
        }

    }

    /**
     * Wires the list's tap, long-press and scroll handlers, the retry tip, the keyboard state
     * listener, and the layout listener that scrolls a tapped comment above the reply box.
     */
    private void bindListeners() {
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Tapping a comment row turns the reply box into a reply to that comment's
                    // author. It opens the keyboard, sets the hint, stores replyId, replyNickName
                    // and commentType 2, and saves in scrollOffset how far the row's bottom sits
                    // above the screen bottom, for the layout listener below. The header count is
                    // subtracted to turn the list position into a commentList index.
                    if (commentList != null && !commentList.isEmpty() && listView != null) {
                        Comment comment = commentList.get(position
                                - listView.getHeaderViewsCount());
                        if (comment != null && inputEditText != null && view != null) {
                            toggleKeyboard();
                            inputEditText.setHint("回复:" + comment.fromAccountName);
                            replyId = comment.fromAccountId;
                            replyNickName = comment.fromAccountName;
                            commentType = 2;
                            int[] location = new int[2];
                            view.getLocationOnScreen(location);
                            int x = location[0];
                            int y = location[1];
                            // Example: on a 1920 px tall screen, a 200 px row whose top is at y
                            // 1120 ends at 1320, giving scrollOffset 600.
                            scrollOffset = ToolUtils.getScreenHeight(DynamicDetailActivity.this) - y - view.getHeight();
                        }
                    }
                }

            });


            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                               long id) {
                    // Long presses on header rows return false and fall through. On a comment row,
                    // only the post owner or the comment's author gets the delete menu, with the
                    // row's index and comment id stored for the later delete. Returning true
                    // consumes the press either way.
                    int headerViewsCount = listView.getHeaderViewsCount();
                    if (position <= headerViewsCount - 1) {
                        return false;
                    }
                    if (commentList.size() > 0) {
                        if (isOwner || commentList.get(position - headerViewsCount).fromAccountId == UserManager.getUserId()) {
                            deleteCommentPosition = position - headerViewsCount;
                            deleteCommentId = commentList.get(deleteCommentPosition).commentId;
                            showCommentMenu(deleteCommentPosition);
                        }
                    }
                    return true;
                }

            });
        }

        // Tapping the error tip retries the whole load: it swaps the tip for the list, starts the
        // loading animation and requests the post again through worker code 1.
        tipLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                showLoading();
                postEmptyToWorker(1);
            }
        });

        keyboardLayout
                .setOnKeyboardStateListener(new KeyboardListenRelativeLayout.OnKeyboardStateListener() {

                    @Override
                    public void onKeyboardStateChanged(int state) {
                        // -3: 键盘弹出, -2: 键盘收起
                        switch (state) {
                            // States other than -3 and -2 leave keyboardShown as it was.
                            case -3:
                                keyboardShown = true;
                                break;
                            case -2:
                                keyboardShown = false;
                        }
                    }
                });
        // After the keyboard lifts the reply box, replyBottomOffset grows past the box's own
        // height. If a row was just tapped, the list scrolls by replyBottomOffset − scrollOffset
        // over 300 ms so that row ends just above the box. scrollOffset is then cleared so later
        // layout passes do not scroll again. Example: if the box top moves to y 1100 on a 1920 px
        // screen, the offset is 820; with scrollOffset 600 the list scrolls 220 px, bringing the
        // row's bottom from 1320 to 1100.
        replyLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int[] location = new int[2];
                        replyLayout.getLocationOnScreen(location);
                        int x = location[0];
                        int y = location[1];
                        replyBottomOffset = ToolUtils.getScreenHeight(DynamicDetailActivity.this)
                                - y;
                        if (replyBottomOffset > replyLayout.getHeight() && scrollOffset != 0) {
                            Logger.log("message", "replayHeight" + replyBottomOffset + ",,,--y ="
                                    + y);
                            listView.smoothScrollBy(replyBottomOffset - scrollOffset, 300);
                            scrollOffset = 0;
                        }
                    }
                });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.log("message", "scrollState=" + scrollState);
                // Finishes the deferred jump started by scrollToPendingComment. Once scrolling
                // goes idle (state 0) with the flag set, and the last visible position is one past
                // the target row, the flag is cleared and a click is simulated on that row, which
                // opens the reply box through the item click listener. The child index subtracts
                // the first visible position because getChildAt counts only on-screen rows.
                if (scrollState == 0 && scrollToPendingPosition) {
                    if (lastVisiblePosition == pendingPosition + 1
                            + listView.getHeaderViewsCount()) {
                        Logger.log("message", "触发点击事件");
                        scrollToPendingPosition = false;
                        listView.performItemClick(
                                listView.getChildAt(pendingPosition
                                        - listView.getFirstVisiblePosition()
                                        + listView.getHeaderViewsCount()), pendingPosition
                                        + listView.getHeaderViewsCount(),
                                listView.getItemIdAtPosition(pendingPosition));
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Records the last visible position for the idle check above. Playback stops
                // whenever the first visible position passes the header count, so media does not
                // keep running once the header has scrolled out of view.
                lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;

                if (firstVisibleItem > listView.getHeaderViewsCount()) {
                    pausePlayerAsync();
                }
            }

        });
    }

    /**
     * Writes the reply target under the same keys readSavedState reads, so a recreated screen
     * keeps replying to the same person.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("repleyId", replyId);
        outState.putInt("commentType", commentType);
        outState.putString("repleyNickName", replyNickName);
    }

    /**
     * Draws the like state after a tap and is posted to the UI thread, so it can be called from
     * any thread. Liked shows the count in the praise colour with the pressed icon. Not liked
     * shows the count, or the placeholder label at zero, with the normal icon. Unlike fillData, it
     * prints the raw count without ToolUtils.formatCount.
     */
    private void setPraiseText(final TextView textView, final int likeCount, final int isLike) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isLike == 1) {
                    textView.setText("" + likeCount);
                    textView.setTextColor(getResources().getColor(R.color.praise_color));
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_press, 0, 0, 0);
                } else {
                    if (likeCount == 0) {
                        textView.setText("点赞");
                    } else {
                        textView.setText("" + likeCount);
                    }
                    textView.setTextColor(getResources().getColorStateList(R.color.btn_text_color));
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_like, 0, 0, 0);
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.client_layer_back_button:
                finish();
                break;
            // The like is applied to the screen before the server is asked. On a background
            // thread, the state is flipped, the count adjusted and the current user added to or
            // removed from the likers, then ServerApi is called. The lock on praiseText serialises
            // overlapping taps, so two threads never both act on the same isLike value. On like,
            // the server result only decides which analytics event is logged.
            case R.id.item_praise_linearlayout:
                if (UserManager.isLoggedIn()) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            synchronized (praiseText) {
                                if (dynamicInfo.isLike == 0) {
                                    dynamicInfo.likeCount = dynamicInfo.likeCount + 1;
                                    dynamicInfo.isLike = 1;
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            praiseLayout.setVisibility(View.VISIBLE);
                                            // The current user becomes the first liker shown.
                                            // Un-liking removes the current user's entry.
                                            dynamicInfo.likers.add(0, UserManager.getCurrentUser());
                                            setPraiseText(praiseText, dynamicInfo.likeCount,
                                                    dynamicInfo.isLike);
                                            showPraisers(dynamicInfo.likers);
                                        }
                                    });
                                    if (ServerApi.likeMessage(dynamicInfo.anchorId, dynamicInfo.messageId)) {
                                        AnalyticsHelper.logEvent(DynamicDetailActivity.this, "dynamic_detail_praise_success_count");
                                    } else {
                                        AnalyticsHelper.logEvent(DynamicDetailActivity.this, "dynamic_detail_praise_fail_count");
                                    }
                                } else {
                                    dynamicInfo.likeCount = dynamicInfo.likeCount - 1;
                                    dynamicInfo.isLike = 0;
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            setPraiseText(praiseText, dynamicInfo.likeCount, dynamicInfo.isLike);
                                            // User.equals compares user ids.
                                            dynamicInfo.likers.remove(UserManager.getCurrentUser());
                                            // At zero likes the names text is cleared and the
                                            // likers row hidden directly; otherwise the remaining
                                            // likers are redrawn.
                                            if (dynamicInfo.likeCount == 0) {
                                                praiseNamesText.setText("");
                                                praiseLayout.setVisibility(View.GONE);
                                            } else {
                                                showPraisers(dynamicInfo.likers);
                                            }
                                        }
                                    });

                                    ServerApi.unlikeMessage(dynamicInfo.anchorId, dynamicInfo.messageId);
                                }

                            }
                        }


                    }).start();


                } else {
                    // Signed-out users get the login tip and the login screen instead of a like.
                    // Share and comment submission use the same guard.
                    Toast.makeText(this, R.string.login_tip, 1500).show();
                    UserManager.openLogin(this);
                }
                break;
            case R.id.hot_item_iv_head:
            case R.id.hot_item_tv_name:
                // Opens the author's profile with the current anchorId and the post's accountId.
                // dynamicInfo is set by then, because the header holding these views is built only
                // after the detail arrives.
                intent = new Intent(this, UserHomePage.class);
                intent.putExtra("anchorId", anchorId);
                intent.putExtra("accountId", dynamicInfo.accountId);
                startActivity(intent);
                break;
            // Resets the reply box to a plain comment on the post, dropping any reply target set
            // by tapping a row.
            case R.id.item_comment_linearlayout:
                commentType = 1;
                inputEditText.setHint(R.string.comment_hint);
                toggleKeyboard();
                break;
            case R.id.item_share_linearlayout:
                if (UserManager.isLoggedIn()) {
                    ShareDialogHelper.getInstance().showShareDialog(this, dynamicInfo, false);
                    AnalyticsHelper.logEvent(this, "dynamic_detail_share_click_count");
                } else {
                    Toast.makeText(this, R.string.login_tip, 1500).show();
                    UserManager.openLogin(this);
                }
                break;
            case R.id.client_layer_right_button:
                showMoreWindow();
                break;
            case R.id.commit_reply_button:
                if (UserManager.isLoggedIn()) {
                    // Disabling the button blocks a second submission while one is in flight. The
                    // worker's failure paths turn it back on; after success, case 8 clears the
                    // box, which leaves it off.
                    commitButton.setEnabled(false);
                    commitComment();
                } else {
                    Toast.makeText(this, R.string.login_tip, 1500).show();
                    UserManager.openLogin(this);
                }
                break;
            // btn_cancel, btn_delete and btn_report live in the more window, and menu_delete and
            // menu_cancel in the comment menu. Each closes its popup before acting.
            case R.id.btn_cancel:
                dismissMoreWindow();
                break;
            case R.id.btn_delete:
                dismissMoreWindow();
                showDeleteDialog();
                break;
            case R.id.btn_report:
                dismissMoreWindow();
                showReportDialog();
                break;

            case R.id.menu_delete:
                dismissCommentMenu();
                showDeleteCommentDialog();
                break;
            case R.id.menu_cancel:
                dismissCommentMenu();
                break;
            // The one- and two-picture layouts route image taps here, opening the pager at picture
            // 0 or 1.
            case R.id.hot_item_imageview_one:
                ImagePagerLauncher.startImagePager(dynamicInfo.pictures,
                        DynamicDetailActivity.this, 0, true, true, "dynamic_detail_picture_click_count");
                break;
            case R.id.hot_item_imageview_two:
                ImagePagerLauncher.startImagePager(dynamicInfo.pictures,
                        DynamicDetailActivity.this, 1, true, true, "dynamic_detail_picture_click_count");
                break;
            case R.id.item_av_relativelayout:
            case R.id.item_play:
            case R.id.item_textureView:
            case R.id.hot_item_imageview_av:
                Logger.log("DynamicDetailActivity", "audiovideo play");
                // Media taps are debounced by playProcessing. While loading (state 1), taps are
                // ignored. If the player is playing, it is paused; if the facade reports it is
                // preparing, it is started; otherwise a fresh play begins. Every early return
                // clears the flag, and the play paths clear it 200 ms later.
                if (playProcessing == false) {
                    playProcessing = true;

                    // The tag must be set before any play call, so that playbackListener
                    // recognises callbacks for this item.
                    dynamicInfo.audio.setTag(actionName);
                    // 正在加载时不响应
                    if (dynamicInfo.audio.getState() == 1) {
                        playProcessing = false;
                        return;
                    }

                    if (MediaPlayerFacade.isPlaying()) {
                        MediaPlayerFacade.pause();
                        if (dynamicInfo.messageType == 1) {
                            AnalyticsHelper.logEvent(DynamicDetailActivity.this, "dynamic_detail_audio_pause_count");
                        }
                        if (dynamicInfo.messageType == 2) {
                            AnalyticsHelper.logEvent(DynamicDetailActivity.this, "dynamic_detail_video_pause_count");
                        }
                        playProcessing = false;
                        return;
                    }
                    if (MediaPlayerFacade.isPreparing()) {
                        MediaPlayerFacade.start();
                        playProcessing = false;
                        return;
                    }


                    final AudioInfo audioInfo = dynamicInfo.audio;
                    // A fresh play logs its analytics event first. A locally cached file plays
                    // straight away. Without a connection the network error is shown; with one,
                    // the user may be asked before mobile data is used.
                    countPlay(dynamicInfo);
                    if (AudioVideoDbHelper.isCached(this, dynamicInfo.audio.getUrl())) {
                        // 已缓存
                        playAv(audioInfo);
                    } else {
                        if (!ToolUtils.isNetworkAvailable(this)) {
                            showErrorTip(R.string.unite_net_error);
                            playProcessing = false;
                        } else {
                            boolean isclicked = UiUtil.showMobileDataConfirm(this, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SessionPrefs.getPreferences().setWifiFlowOn(false);
                                    playAv(audioInfo);
                                    AnalyticsHelper.logEvent(DynamicDetailActivity.this, "dynamic_flow_remind_use_count");
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AnalyticsHelper.logEvent(DynamicDetailActivity.this, "dynamic_flow_remind_nouse_count");
                                }
                            });

                            // When showMobileDataConfirm returns true, this branch does not play;
                            // playback then comes only from the confirm listener, which also calls
                            // setWifiFlowOn(false). On false, playback starts at once.
                            if (isclicked) {
                                Logger.log("DynamicDetailActivity", "isclicked ->  ------------------------------" + "false");
                                resetPlayingFlagDelayed();
                            } else {
                                playAv(audioInfo);
                            }

                        }

                    }
                }


                break;
            default:
                break;
        }
    }

    /**
     * Audio posts (type 1) play without a surface; any other type gets the header's TextureView to
     * render into. Both use the application context, and the debounce flag is released 200 ms
     * later.
     */
    private void playAv(AudioInfo audioInfo) {
        if (dynamicInfo.messageType == 1) {
            MediaPlayerFacade.play(audioInfo, ZhuBoJieApplication.getInstance().getApplicationContext());
        } else {
            MediaPlayerFacade
                    .play(audioInfo, textureView, ZhuBoJieApplication.getInstance().getApplicationContext());
        }
        resetPlayingFlagDelayed();
    }

    /**
     * Logs the audio or video play event by post type; picture posts log nothing.
     */
    public void countPlay(DynamicMessage dynamic) {
        if (dynamic.messageType == 1) {
            AnalyticsHelper.logEvent(DynamicDetailActivity.this, "dynamic_detail_audio_play_count");
        }
        if (dynamic.messageType == 2) {
            AnalyticsHelper.logEvent(DynamicDetailActivity.this, "dynamic_detail_video_play_count");
        }
    }

    /**
     * Clearing playProcessing on the handler after 200 ms makes repeat taps within that window
     * issue no second play or pause.
     */
    private void resetPlayingFlagDelayed() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                playProcessing = false;
            }
        }, 200);
    }

    /**
     * The null, showing and finishing checks make this a no-op when the window was never built, is
     * already closed, or the activity is going away. dismissCommentMenu and dismissProgress follow
     * the same rule.
     */
    private void dismissMoreWindow() {
        if (moreWindow != null && moreWindow.isShowing() && !isFinishing()) {
            moreWindow.dismiss();
        }
    }

    private void dismissCommentMenu() {
        if (commentMenu != null && commentMenu.isShowing() && !isFinishing()) {
            commentMenu.dismiss();
        }
    }

    /**
     * The visibility checks keep the animation's start and stop paired. hideLoading acts only on a
     * visible layout and showLoading only on a gone one, so repeated calls do nothing.
     */
    private void hideLoading() {
        if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
            loadingAnimation.stop();
        }

    }

    private void showLoading() {
        if (loadingLayout != null && loadingLayout.getVisibility() == View.GONE) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        }

    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The popup is built on first use and then reused, so the delete-or-report choice made from
     * isOwner at that moment stays fixed. It drops down from the title bar's right button, offset
     * by 50 and 20 px, and is not shown again while already showing.
     */
    private void showMoreWindow() {
        if (moreWindow == null) {
            View contentView = getLayoutInflater().inflate(R.layout.detail_more_window, null);
            moreWindow = new PopupWindow(contentView,
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    true);
            Button deleteButton = (Button) contentView.findViewById(R.id.btn_delete);
            Button cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
            Button reportButton = (Button) contentView.findViewById(R.id.btn_report);
            deleteButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            reportButton.setOnClickListener(this);
            if (isOwner) {
                reportButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                reportButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
            }
            moreWindow.setTouchable(true);
            moreWindow.setBackgroundDrawable(new BitmapDrawable());
            moreWindow.setOutsideTouchable(true);
        }
        if (!moreWindow.isShowing() && !isFinishing()) {
            moreWindow.showAsDropDown(rightButton, 50, 20);
        }
    }

    /**
     * Builds the delete/cancel menu once and reuses it. The comment acted on is the one in
     * deleteCommentPosition and deleteCommentId, which the long-press handler sets before calling.
     */
    private void showCommentMenu(final int position) {
        if (commentMenu == null) {
            View contentView = LayoutInflater.from(this).inflate(
                    R.layout.menu_comment_delete, null);
            TextView cancelButton = (TextView) contentView.findViewById(R.id.menu_cancel);
            TextView deleteButton = (TextView) contentView
                    .findViewById(R.id.menu_delete);
            deleteButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            commentMenu = MenuDialog.create(this, contentView);
        }
        if (!commentMenu.isShowing() && !isFinishing()) {
            commentMenu.show();
        }
    }

    /**
     * Confirmation for deleting the whole post. The dialog is created once; confirming closes it,
     * then deleteDynamic shows progress and sends worker code 11.
     */
    private void showDeleteDialog() {
        if (deleteDynamicDialog == null) {
            deleteDynamicDialog = new ActionDialog(this);
            deleteDynamicDialog.setContentTextRes(R.string.confirm_delete_dynamic);
            deleteDynamicDialog.setSureListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteDynamicDialog.dismiss();
                    deleteDynamic();
                }
            });
            deleteDynamicDialog.setCancelListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteDynamicDialog.dismiss();
                }
            });
        }
        if (!deleteDynamicDialog.isShowing() && !isFinishing()) {
            deleteDynamicDialog.show();
        }
    }

    /**
     * Report confirmation. On confirm, the shared progress dialog shows the reporting text and
     * worker code 21 sends the report; case 22 or an error case later closes the progress dialog.
     */
    private void showReportDialog() {
        if (reportDialog == null) {
            reportDialog = new ActionDialog(this);
            reportDialog.setContentTextRes(R.string.confirm_report_dynamic);
            reportDialog.setSureListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    reportDialog.dismiss();
                    if (progressDialog == null) {
                        progressDialog = createProgressDialog();
                    }
                    progressDialog.setNoNetTextRes(R.string.report_committing);
                    progressDialog.show();
                    postEmptyToWorker(21);
                }
            });
            reportDialog.setCancelListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    reportDialog.dismiss();
                }
            });
        }
        if (!reportDialog.isShowing() && !isFinishing()) {
            reportDialog.show();
        }
    }

    /**
     * Comment delete confirmation. On confirm, worker code 16 deletes deleteCommentId on the
     * server, and case 17 removes it from the screen.
     */
    private void showDeleteCommentDialog() {
        if (deleteCommentDialog == null) {
            deleteCommentDialog = new ActionDialog(this);
            deleteCommentDialog.setContentTextRes(R.string.confirm_delete_comment);
            deleteCommentDialog.setSureListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteCommentDialog.dismiss();
                    if (progressDialog == null) {
                        progressDialog = createProgressDialog();
                    }
                    progressDialog.setNoNetTextRes(R.string.delete_committing);
                    progressDialog.show();
                    postEmptyToWorker(16);
                }
            });
            deleteCommentDialog.setCancelListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteCommentDialog.dismiss();
                }
            });
        }
        if (!deleteCommentDialog.isShowing() && !isFinishing()) {
            deleteCommentDialog.show();
        }
    }

    /**
     * Fills the header from dynamicInfo, so it must run after initHeader has created the header
     * views. Case 5 calls it on every successful detail load, including pull-to-refresh on page 1.
     * Setting the adapter here first attaches the comment list to the ListView, after the header
     * was added; older platform versions require headers to be added before setAdapter.
     */
    private void fillData() {
        userDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user_pic_default)
                .showImageForEmptyUri(R.drawable.user_pic_default)
                .showImageOnFail(R.drawable.user_pic_default).cacheInMemory(true)
                .cacheOnDisk(true).build();
        if (messageType == 0) {
            layoutImages();
        }
        if (messageType == 1 || messageType == 2) {
            layoutAvView();
        }
        listView.setAdapter(adapter);
        nameText.setText(dynamicInfo.nickName);
        setPlatformIcon(nameText, dynamicInfo.platform);

        // Empty content hides the text view entirely; otherwise the text is trimmed before
        // display.
        if (ToolUtils.isEmpty(dynamicInfo.content)) {
            contentText.setVisibility(View.GONE);
        } else {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(dynamicInfo.content.trim());
        }

        // Parses the post time and lets DateUtil choose between the month-day pattern and the
        // full-date pattern, relative to the current time.
        long createdTime = DateUtil.parseTime(
                "yyyy-MM-dd'T'HH:mm:ss", dynamicInfo.createdAt);
        long currentTime = System.currentTimeMillis();
        dateText.setText(DateUtil.formatPostTime(this, createdTime, currentTime,
                "MM-dd HH:mm", "yyyy-MM-dd HH:mm"));

        // Same like-state rule as setPraiseText, except that counts go through
        // ToolUtils.formatCount.
        if (dynamicInfo.isLike == 1) {
            praiseText.setText(ToolUtils.formatCount(dynamicInfo.likeCount));
            praiseText.setTextColor(getResources().getColor(R.color.praise_color));
            praiseText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_press, 0, 0, 0);
        } else {
            if (dynamicInfo.likeCount == 0) {
                praiseText.setText("点赞");
            } else {
                praiseText.setText(ToolUtils.formatCount(dynamicInfo.likeCount));
            }
            praiseText.setTextColor(getResources().getColorStateList(R.color.btn_text_color));
            praiseText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_like, 0, 0, 0);
        }
        // The comment label falls back to its placeholder text at zero and shows the formatted
        // count otherwise; cases 8 and 17 keep it current after posting or deleting.
        if (dynamicInfo.commentCount == 0) {
            commentText.setText("评论");
        } else {
            commentText.setText(ToolUtils.formatCount(dynamicInfo.commentCount));
        }
        showPraisers(dynamicInfo.likers);
        ImageLoader.getInstance().displayImage(dynamicInfo.anchorLogoUrl,
                headImage, userDisplayOptions);
        headImage.setBorderColor(0xFFDDE0E3);
        headImage.setBorderWidth(ToolUtils.dpToPx(DynamicDetailActivity.this, 2.0F));
    }

    /**
     * Maps the post's audio state onto the media header. It does nothing for picture posts or
     * before the media header exists, which the seekBar check covers. Audio keeps the cover
     * visible and swaps the button image: mic when stopped, an animated drawable while playing,
     * pause image when paused. Video hides the cover, button, duration and overlay while playing
     * so the TextureView shows, and brings them back when paused or stopped. In the loading state
     * the button gives way to the spinner. Stopping also resets the duration label to the full
     * length and the seek bar to 0.
     */
    public void updatePlayState() {
        if ((messageType == 1 || messageType == 2) && seekBar != null &&
                dynamicInfo.audio != null) {
            // 0: 停止, 1: 加载中, 2: 播放, 3: 暂停
            if (dynamicInfo.audio.getState() == 0) {
                if (messageType == 1) {
                    playButton.setImageResource(R.drawable.sound_record_image_mic_1);
                } else {
                    playButton.setImageResource(R.drawable.play);
                    avImageView.setVisibility(View.VISIBLE);
                    avLayout.setVisibility(View.VISIBLE);
                }
                durationText.setText(ToolUtils.formatDuration(dynamicInfo.audio
                        .getDuration()));
                playButton.setVisibility(View.VISIBLE);
                avProgressBar.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.GONE);
                seekBar.setProgress(0);
            } else if (dynamicInfo.audio.getState() == 2) {
                if (messageType == 1) {
                    playButton.setImageResource(R.drawable.sound_playing);
                    // sound_playing must be an AnimationDrawable or this cast fails. It is started
                    // so the image animates while audio plays.
                    AnimationDrawable animationDrawable = (AnimationDrawable) playButton
                            .getDrawable();
                    animationDrawable.start();
                    playButton.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);

                } else {
                    avImageView.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    durationText.setVisibility(View.GONE);
                    avLayout.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                }
                avProgressBar.setVisibility(View.GONE);

            } else if (dynamicInfo.audio.getState() == 3) {
                if (messageType == 1) {
                    playButton.setImageResource(R.drawable.sound_pause);
                    playButton.setVisibility(View.VISIBLE);
                    avProgressBar.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                } else {
                    avImageView.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.sound_pause);
                    playButton.setVisibility(View.VISIBLE);
                    avLayout.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                    avProgressBar.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                }
            } else if (dynamicInfo.audio.getState() == 1) {
                avLayout.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                avProgressBar.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sizes the media cover to the full screen width, with its height from the cover's aspect
     * ratio capped at dialogWidth. For video, the TextureView gets the same size so the picture
     * replaces the cover in place; audio hides the TextureView and uses the mic image. Example: a
     * 720 wide by 1280 high cover on a 1080 px screen gives 1080 × 1280 / 720 = 1920, which a
     * dialogWidth of 900 caps to 900.
     */
    public void layoutAvView() {
        if (dynamicInfo.audio.getState() == 0) {
        }

        double picHeight = dynamicInfo.audio.getPicHeight();
        double picWidth = dynamicInfo.audio.getPicWidth();
        int parentWidth = screenWidth;
        int parentHeight = (int) (parentWidth * (picHeight / picWidth));
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) avImageView.getLayoutParams();

        params1.width = parentWidth;
        if (messageType == 1 && parentHeight > dialogWidth) {
            params1.height = dialogWidth;
        } else if (messageType == 2 && parentHeight > dialogWidth) {
            params1.height = dialogWidth;
        } else {
            params1.height = parentHeight;
        }
        avImageView.setLayoutParams(params1);
        ImageLoader.getInstance().displayImage(dynamicInfo.audio.getPicUrl(), avImageView, imageOptions);
        if (messageType == 1) {
            textureView.setVisibility(View.GONE);
            playButton.setImageResource(R.drawable.sound_record_image_mic_1);

        }
        seekBar.setVisibility(View.GONE);
        if (messageType == 2) {
            textureView.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.play);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textureView
                    .getLayoutParams();
            params.height = params1.height;
            params.width = params1.width;
            textureView.setLayoutParams(params);

        }
        durationText.setText(ToolUtils.formatDuration(dynamicInfo.audio
                .getDuration()));

    }

    /**
     * Chooses the picture layout by count. None hides every image view; one or two use the stacked
     * full-width image views; three or more go to the grid through a HotImageAdapter, which is a
     * local object separate from the comment adapter field. Heights follow each picture's aspect
     * ratio, capped at dialogWidth, and the divider's margins are zeroed in the one- and
     * two-picture cases.
     */
    public void layoutImages() {
        if (dynamicInfo.pictures == null || dynamicInfo.pictures.isEmpty()) {
            imageOne.setVisibility(View.GONE);
            imageTwo.setVisibility(View.GONE);
            imageGridView.setVisibility(View.GONE);
        } else {
            int size = dynamicInfo.pictures.size();
            if (size == 1) {
                imageOne.setVisibility(View.VISIBLE);
                imageTwo.setVisibility(View.GONE);
                imageGridView.setVisibility(View.GONE);
                PicInfo pic = dynamicInfo.pictures.get(0);
                // Example: an 800 wide by 600 high picture on a 1080 px screen gets 1080 × 600 /
                // 800 = 810 px, kept if dialogWidth is larger. Width and height are doubles, so
                // the ratio keeps its fraction.
                int parentHeight = (int) (screenWidth * (pic.getHeight() / pic.getWidth()));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageOne.getLayoutParams();
                params.width = screenWidth;
                if (parentHeight > dialogWidth) {
                    parentHeight = dialogWidth;
                }
                params.height = parentHeight;
                params.setMargins(0, ToolUtils.dpToPx(this, 10.0F), 0, 0);
                imageOne.setLayoutParams(params);
                imageOne.setOnClickListener(this);
                ImageLoader.getInstance().displayImage(pic.getUrl(), imageOne, imageOptions);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) divider.getLayoutParams();
                params2.setMargins(0, 0, 0, 0);
                divider.setLayoutParams(params2);
            } else if (size == 2) {
                imageOne.setVisibility(View.VISIBLE);
                imageTwo.setVisibility(View.VISIBLE);
                imageGridView.setVisibility(View.GONE);
                PicInfo pic1 = dynamicInfo.pictures.get(0);
                PicInfo pic2 = dynamicInfo.pictures.get(1);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageOne.getLayoutParams();
                double picwidth = pic2.getWidth();
                double parentWidth = screenWidth;
                double parentHeight = screenWidth;
                params.setMargins(0, ToolUtils.dpToPx(this, 10.0F), 0, 0);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) divider.getLayoutParams();
                params2.setMargins(0, 0, 0, 0);
                divider.setLayoutParams(params2);
                // Both pictures take the full screen width and stack, the second 5 dp below the
                // first. parentHeight holds the screen width here, not a height.
                int firstHeight = (int) (parentHeight * (pic1.getHeight() / pic1.getWidth()));
                if (firstHeight > dialogWidth) {
                    firstHeight = dialogWidth;
                }
                params.width = (int) parentHeight;
                params.height = firstHeight;
                imageOne.setLayoutParams(params);
                ImageLoader.getInstance().displayImage(pic1.getUrl(), imageOne, imageOptions);
                imageOne.setOnClickListener(this);

                double secondHeight = pic2.getHeight() / pic2.getWidth() * parentWidth;

                RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imageTwo.getLayoutParams();
                if (secondHeight > dialogWidth) {
                    secondHeight = dialogWidth;
                }
                params3.width = (int) parentWidth;
                params3.height = (int) secondHeight;
                params3.setMargins(0, ToolUtils.dpToPx(this, 5.0F), 0, 0);
                imageTwo.setLayoutParams(params3);
                ImageLoader.getInstance().displayImage(pic2.getUrl(), imageTwo, imageOptions);
                imageTwo.setOnClickListener(this);
            } else {
                imageOne.setVisibility(View.GONE);
                imageTwo.setVisibility(View.GONE);
                imageGridView.setVisibility(View.VISIBLE);
                HotImageAdapter adapter = new HotImageAdapter(this, dynamicInfo.pictures);
                imageGridView.setAdapter(adapter);
            }
        }
    }

    /**
     * Joins liker nicknames with commas in list order, so a user inserted at index 0 by a like
     * appears first. A null list changes nothing; an empty one hides the row. Example: nicknames A
     * and B build "A,B,", and the trailing comma is cut to give "A,B".
     */
    private void showPraisers(List<User> users) {
        if (users != null) {
            if (users.size() < 1) {
                praiseLayout.setVisibility(View.GONE);
            } else {
                praiseLayout.setVisibility(View.VISIBLE);
                String names = "";
                for (User u : users) {
                    names += u.getNickname() + ",";
                }
                names = names.substring(0, names.length() - 1);
                praiseNamesText.setText(names);
            }

        }

    }

    /**
     * Puts the platform's badge to the right of the author name when the platform string matches
     * one of the seven names checked. An empty or unmatched platform leaves the name's drawables
     * as they were.
     */
    private void setPlatformIcon(TextView textView, String platform) {
        if (!ToolUtils.isEmpty(platform)) {
            if (platform.equals("YY")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.yy, 0);
            } else if (platform.equals("繁星")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fx, 0);
            } else if (platform.equals("我秀")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.wx, 0);
            } else if (platform.equals("6间房")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.liujianfang, 0);
            } else if (platform.equals("齐齐互动")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.qiqi, 0);
            } else if (platform.equals("新浪秀场")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sinazhi, 0);
            } else if (platform.equals("9158")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jiuyi, 0);
            }
        }
    }


    /**
     * A touch that starts outside the focused EditText while the keyboard is up only hides the
     * keyboard. Returning true swallows the down event, so it does not also reach the view
     * underneath. With the keyboard down, or a touch inside the box, events pass through normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                if (keyboardShown) {
                    hideKeyboard(this);
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Counts as inside the box's vertical span from its left edge all the way to the screen's
     * right edge, in window coordinates. The strict comparisons put a touch exactly on an edge
     * outside. Returns false when nothing, or something other than an EditText, has focus.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent ev) {
        boolean flag = false;
        if (v != null && (v instanceof EditText)) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = ToolUtils.getScreenWidth(this);
            if (!(ev.getX() > left && ev.getX() < right && ev.getY() > top
                    && ev.getY() < bottom)) {
                // 点击位置在EditText之外
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Linear search of the loaded page by comment id; returns the first match's index, or -1.
     */
    private int findCommentIndex(int commentId) {
        int index;
        for (index = 0; index < commentList.size(); index++) {
            if (commentList.get(index).commentId == commentId) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    /**
     * Opens the reply box on pendingPosition's row. If the row is already on screen, a click is
     * simulated after 100 ms. Otherwise the list smooth-scrolls there after 100 ms with
     * scrollToPendingPosition set, and the scroll listener clicks once scrolling settles. Negative
     * positions do nothing.
     */
    private void scrollToPendingComment() {
        if (pendingPosition >= 0) {
            int firstListItemPosition = listView.getFirstVisiblePosition();
            int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
            int pos = pendingPosition + listView.getHeaderViewsCount();
            Logger.log("message", "firstListItemPosition=" + firstListItemPosition
                    + ",lastListItemPosition=" + lastListItemPosition
                    + "position=" + pendingPosition + ",pos = " + pos);

            if (pos >= firstListItemPosition && pos <= lastListItemPosition) {
                Logger.log("message", "直接定位");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.performItemClick(
                                listView.getChildAt(pendingPosition
                                        + listView.getHeaderViewsCount()), pendingPosition
                                        + listView.getHeaderViewsCount(),
                                listView.getItemIdAtPosition(pendingPosition
                                        + listView.getHeaderViewsCount()));
                    }
                }, 100);
            } else {
                Logger.log("message", "先滑动 再定位");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToPendingPosition = true;
                        listView.smoothScrollToPosition(pendingPosition + listView.getHeaderViewsCount());
                    }
                }, 100);
            }
        }
    }

    /**
     * Runs the UI half of each request. Each case matches a code posted from onWorkerMessage or
     * handleErrorCode.
     */
    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);

        switch (msg.what) {
            case 5:
                // The header is built only on the first successful detail load, because
                // messageType is known only then; later loads reuse it. The two message-list flags
                // each log their analytics event once and are then cleared. Comments are fetched
                // here only after the first load; later detail reloads come from onRefresh, which
                // requests comments itself.
                if (headerView == null) {
                    initHeader();
                }
                if (fromMessageListReply) {
                    AnalyticsHelper.logEvent(this, "my_messagelist_reply");
                    fromMessageListReply = false;
                } else if (fromMessageListSource) {
                    AnalyticsHelper.logEvent(this, "my_messagelist_from");
                    fromMessageListSource = false;
                }

                hideLoading();
                fillData();
                replyLayout.setVisibility(View.VISIBLE);
                if (UserManager.isLoggedIn()) {
                    rightButton.setVisibility(View.VISIBLE);
                }
                if (firstLoad) {
                    firstLoad = false;
                    postEmptyToWorker(2);

                }
                break;
            case 6:
                listView.onRefreshComplete();

                // A first-page result replaces both the list and its backup. When the screen was
                // launched to show a particular comment, the target is looked up in this page. If
                // it is found at an index above 0, it is opened after 100 ms; otherwise worker
                // code 19 fetches the page that holds it, which returns as case 20.
                pageIndex = 1;
                commentList.clear();
                commentList.addAll((List<Comment>) msg.obj);
                commentListBackup.clear();
                commentListBackup.addAll(commentList);
                adapter.notifyDataSetChanged();
                if (fromCommentButton) {
                    listView.setSelection(listView.getHeaderViewsCount());
                    fromCommentButton = false;
                }
                if (commentId > 0) {
                    pendingPosition = findCommentIndex(commentId);
                    if (pendingPosition > 0) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                scrollToPendingComment();
                            }
                        }, 100);
                    } else {
                        postEmptyToWorker(19);
                    }
                }
                updateLoadMoreState();
                break;
            case 8:
                commitButton.setEnabled(true);
                dismissProgress();
                NoNetDialog noNetDialog = new NoNetDialog(this);
                noNetDialog.hideFace();
                noNetDialog.setNoNetTextRes(R.string.reply_successs);
                noNetDialog.show();
                // The posted comment goes to the top. On page 1 it is inserted into both lists. On
                // a later page, the list is rebuilt from the backup plus the new comment, the
                // header is re-added and pageIndex is reset to 1. The list then jumps to the first
                // comment, the input is cleared and reset to a plain comment, and the count label
                // is raised by one.
                if (pageIndex == 1) {
                    commentList.add(0, (Comment) msg.obj);
                    commentListBackup.add(0, (Comment) msg.obj);
                } else {
                    commentList.clear();
                    commentListBackup.add(0, (Comment) msg.obj);
                    commentList.addAll(commentListBackup);
                    listView.addHeaderView(headerView, null, false);
                    pageIndex = 1;
                    updateLoadMoreState();
                }
                adapter.notifyDataSetChanged();
                listView.setSelection(listView.getHeaderViewsCount());
                inputEditText.setText("");
                // Leaves the send button off after clearing the box, matching the text watcher's
                // rule that a blank box cannot be submitted.
                commitButton.setEnabled(false);
                inputEditText.setHint(R.string.comment_hint);
                commentType = 1;
                dynamicInfo.commentCount++;

                if (dynamicInfo.commentCount == 0) {
                    commentText.setText("评论");
                } else {
                    commentText.setText(dynamicInfo.commentCount + "");
                }
                AnalyticsHelper.logEvent(DynamicDetailActivity.this, "dynamic_detail_comment_success_count");
                break;
            case 10:
                listView.onRefreshComplete();
                // A pull-to-refresh result; an empty result changes nothing. On page 1 the result
                // becomes the new first page and backup. On page 2 the backup is restored and the
                // header re-added. On deeper pages the earlier page simply replaces the list. In
                // the last two cases pageIndex drops by one, so from page 3 a refresh shows the
                // page before and pageIndex becomes 2.
                List<Comment> refreshList = (List<Comment>) msg.obj;
                if (refreshList != null && !refreshList.isEmpty()) {
                    commentList.clear();
                    commentList.addAll(refreshList);
                    updateLoadMoreState();
                    if (commentList != null && !commentList.isEmpty()) {
                        if (pageIndex > 1) {
                            if (pageIndex == 2) {
                                commentList.clear();
                                commentList.addAll(commentListBackup);
                                listView.addHeaderView(headerView, null, false);
                            }
                            pageIndex--;
                        } else {
                            commentListBackup.clear();
                            commentListBackup.addAll(commentList);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 9:
                listView.onLoadMoreComplete();
                // A load-more result replaces, rather than appends to, the shown comments, so only
                // one page is on screen at a time. An empty result turns load more off. Otherwise
                // pageIndex advances, the header is removed, and a new adapter is set over
                // commentList.
                List<Comment> list = (List<Comment>) msg.obj;
                if (list == null || list.isEmpty()) {
                    listView.setLoadMoreEnabled(false);
                    return;
                }
                commentList.clear();
                commentList.addAll(list);
                updateLoadMoreState();
                if (commentList != null && !commentList.isEmpty()) {
                    pageIndex++;
                    listView.removeHeaderView(headerView);
                    adapter = new DynamicCommentAdapter(this, commentList);
                    listView.setAdapter(adapter);
                }
                break;
            case 13:
                hideLoading();
                dismissProgress();
                listView.onRefreshComplete();
                listView.onLoadMoreComplete();

                // Network failure. Before the post has loaded, the list is replaced by the retry
                // tip; after that, a dialog is shown and the screen stays as it is. Case 14 does
                // the same for server errors.
                if (dynamicInfo == null) {
                    showEmptyTip(R.string.tip_layout_net_error,
                            R.drawable.tips_layout_network_error_icon);
                } else {
                    showErrorTip(R.string.unite_net_error);
                }

                break;
            case 14:
                hideLoading();
                dismissProgress();
                listView.onRefreshComplete();
                listView.onLoadMoreComplete();
                if (dynamicInfo == null) {
                    showEmptyTip(R.string.tip_layout_server_error,
                            R.drawable.tips_layout_server_error_icon);
                } else {
                    showErrorTip(R.string.server_error);
                }

                break;
            // Posted for HTTP 403 by handleErrorCode. It closes progress, shows the server-error
            // tip only if the post never loaded, and then shows UiUtil's loading dialog.
            case 15:
                hideLoading();
                dismissProgress();
                if (dynamicInfo == null) {
                    showEmptyTip(R.string.tip_layout_server_error,
                            R.drawable.tips_layout_server_error_icon);
                }
                UiUtil.showLoadingDialog(DynamicDetailActivity.this);
                break;
            case 12:
                // The post was deleted. Result 10000 carries the list position from the launch
                // intent back to the caller before the screen finishes.
                dismissProgress();

                Intent intent = new Intent();
                intent.putExtra("position", listPosition);
                setResult(10000, intent);
                finish();
                break;
            case 18:
                // Also reached for response 10006 through handleErrorCode. It shows a deleted-post
                // notice, then returns result 10000 with the list position and finishes after 1.5
                // s. It is skipped if the screen is already finishing.
                if (isFinishing()) {
                    break;
                }
                hideLoading();
                dismissProgress();
                NoNetDialog dialog = new NoNetDialog(this);
                dialog.hideFace();
                dialog.setNoNetText("该动态已被删除");
                dialog.show();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("position", listPosition);
                        setResult(10000, intent);
                        finish();
                    }
                }, 1500);
                break;
            case 17:
                dismissProgress();
                NoNetDialog noNetDialog2 = new NoNetDialog(this);
                noNetDialog2.hideFace();
                noNetDialog2.setNoNetTextRes(R.string.delete_successs);
                noNetDialog2.show();
                // Removes the comment at deleteCommentPosition from the page, removes the same
                // object from the backup, and lowers the count label. If that empties a page other
                // than the first, onRefresh reloads a page; otherwise the adapter is refreshed in
                // place.
                Comment removedComment = commentList.remove(deleteCommentPosition);
                commentListBackup.remove(removedComment);
                dynamicInfo.commentCount--;

                if (dynamicInfo.commentCount == 0) {
                    commentText.setText("评论");
                } else {
                    commentText.setText(dynamicInfo.commentCount + "");
                }
                if (commentList.isEmpty() && pageIndex != 1) {
                    onRefresh();
                } else {
                    adapter.notifyDataSetChanged();
                }
                AnalyticsHelper.logEvent(this, "dynamic_detail_delete_comment_count");
                break;
            case 20:
                // The page that holds the target comment. It replaces the shown list,
                // pendingPosition is recomputed within it, the header is removed when the page is
                // not the first, and the reply box is opened on the target after 100 ms. An empty
                // page changes nothing.
                List<Comment> commentList2 = (List<Comment>) msg.obj;
                if (commentList2 == null || commentList2.isEmpty()) {
                    return;
                }
                commentList.clear();
                commentList.addAll(commentList2);
                pendingPosition = findCommentIndex(commentId);
                updateLoadMoreState();
                if (commentList != null && !commentList.isEmpty()) {
                    if (pageIndex != 1) {
                        listView.removeHeaderView(headerView);
                    }
                    adapter.notifyDataSetChanged();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {


                            scrollToPendingComment();

                        }
                    }, 100);

                }
                break;
            case 22:
                dismissProgress();
                // Report accepted. The response's "success" string arrives in msg.obj, but only
                // the fixed report_successs text is shown. Control falls through to default, which
                // does nothing.
                String str = (String) msg.obj;
                NoNetDialog dialog2 = new NoNetDialog(this);
                dialog2.hideFace();
                dialog2.setNoNetTextRes(R.string.report_successs);
                dialog2.show();
            default:
                break;
        }
    }

    /**
     * Twenty is the page size every comment query asks for, so a full page means more may follow;
     * 19 or fewer comments turn load more off.
     */
    private void updateLoadMoreState() {
        if (commentList != null && !commentList.isEmpty() && commentList.size() >= 20) {
            listView.setLoadMoreEnabled(true);
        } else {
            listView.setLoadMoreEnabled(false);
        }
    }

    /**
     * The tip replaces the list entirely; tapping it retries, as wired in bindListeners.
     */
    private void showEmptyTip(int tipTextRes, int tipImageRes) {
        tipText.setText(tipTextRes);
        tipImage.setImageResource(tipImageRes);
        tipLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Skipped while finishing, so no dialog is opened over a closing screen.
     */
    private void showErrorTip(int tipRes) {
        if (!isFinishing()) {
            NoNetDialog dialog = new NoNetDialog(this);
            dialog.setNoNetTextRes(tipRes);
            dialog.show();
        }
    }

    /**
     * Runs the network half of each request and answers through onMessage codes. handleErrorCode
     * translates unexpected HTTP codes, ApiException becomes 13, and JSONException becomes 14. It
     * reads activity fields such as commentList, pageIndex and the input text directly.
     */
    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Loads the post. parseDetail must finish before 5 is posted, because case 5 reads
                // dynamicInfo and messageType.
                String loadAction = ApiUrls.anchorMessage + anchorId + "/message/" + messageId;
                try {
                    LookupEntry lookup1 = HttpHelper.get(loadAction, HeaderUtil.buildHeaders(true, true));
                    int response1 = lookup1.getCode();
                    if (response1 == 200) {
                        String json = lookup1.getLabel();
                        parseDetail(json);
                        postEmptyMessage(5);
                    } else {
                        handleErrorCode(response1);
                    }
                } catch (ApiException e) {
                    postEmptyMessage(13);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postEmptyMessage(14);
                }
                break;
            case 19:
                // Asks for the page of 20 that holds commentId; parseComments also sets pageIndex
                // from the reply. A 10006 reply shows a deleted-message notice here instead of
                // going through handleErrorCode.
                String commentListPageAction = ApiUrls.messageBase + messageId + "/comment/page?comment_id=" + commentId + "&page_size=20";
                try {
                    LookupEntry commentLookup = HttpHelper.get(commentListPageAction,
                            HeaderUtil.buildHeaders(true, true));
                    int response = commentLookup.getCode();
                    if (response == 200) {
                        List<Comment> commentList = parseComments(commentLookup.getLabel());
                        sendMessage(handler.obtainMessage(20,
                                commentList));
                    } else {
                        if (response == 10006) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    NoNetDialog dialog = new NoNetDialog(DynamicDetailActivity.this);
                                    dialog.hideFace();
                                    dialog.setNoNetText("该消息已被删除");
                                    dialog.show();
                                }
                            });
                        } else {
                            handleErrorCode(response);
                        }
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    postEmptyMessage(13);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postEmptyMessage(14);
                }
                break;
            case 11:
                // Deletes the post; only 204 counts as success, and any other code goes through
                // handleErrorCode.
                String url = ApiUrls.anchorMessage + anchorId + "/message/"
                        + messageId;
                try {

                    LookupEntry lookup1 = HttpHelper.delete(url, HeaderUtil.buildHeaders(true,
                            true));
                    int response1 = lookup1.getCode();
                    // A successful delete posts both 12 and 18. 12 sets result 10000 with the
                    // list position and finishes, so 18 then finds the screen finishing.
                    if (response1 == 204) {
                        postEmptyMessage(12);
                        postEmptyMessage(18);
                    } else {
                        handleErrorCode(response1);
                    }
                } catch (ApiException e) {
                    postEmptyMessage(13);
                }
                break;
            case 3:

                // Load more continues after the last shown comment, going down 20 at a time. For
                // example, a last comment id of 512 sends comment_id=512. With nothing shown, no
                // request is made.
                if (commentList != null && !commentList.isEmpty()) {
                    String loadMoreCommentAction = ApiUrls.messageBase + messageId + "/comment/list?comment_id=" + commentList.get(commentList.size() - 1).commentId + "&count=20&direction=down";

                    try {
                        LookupEntry commentLookup = HttpHelper.get(loadMoreCommentAction,
                                HeaderUtil.buildHeaders(true, true));
                        int response = commentLookup.getCode();
                        if (response == 200) {
                            List<Comment> commentList = parseComments(commentLookup.getLabel());
                            sendMessage(handler.obtainMessage(9,
                                    commentList));
                        } else {
                            handleErrorCode(response);
                        }
                    } catch (ApiException e) {
                        e.printStackTrace();
                        postEmptyMessage(13);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        postEmptyMessage(14);
                    }
                }
                break;
            case 2:
                // First page of comments from the start: comment_id=0, direction down.
                String firstCommentAction = ApiUrls.messageBase + messageId + "/comment/list?comment_id=0&count=20&direction=down";
                try {
                    LookupEntry commentLookup = HttpHelper.get(firstCommentAction,
                            HeaderUtil.buildHeaders(true, true));
                    int response = commentLookup.getCode();
                    if (response == 200) {
                        List<Comment> commentList = parseComments(commentLookup.getLabel());
                        sendMessage(handler.obtainMessage(6,
                                commentList));
                    } else {
                        handleErrorCode(response);
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    postEmptyMessage(13);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postEmptyMessage(14);
                }
                break;
            case 4:
                String loadCommentAction = "";
                // The refresh target depends on the page. On page 1, or with nothing loaded, it
                // refetches the first page. Deeper in, it asks for the 20 comments before the
                // first shown one (direction up), which case 10 treats as the previous page.
                if (commentList == null || commentList.isEmpty() || pageIndex == 1) {
                    loadCommentAction = ApiUrls.messageBase + messageId + "/comment/list?comment_id=0&count=20&direction=down";
                } else {
                    loadCommentAction = ApiUrls.messageBase + messageId + "/comment/list?comment_id=" + commentList.get(0).commentId + "&count=20&direction=up";
                }
                try {
                    LookupEntry commentLookup = HttpHelper.get(loadCommentAction,
                            HeaderUtil.buildHeaders(true, true));
                    int response = commentLookup.getCode();
                    if (response == 200) {
                        List<Comment> commentList = parseComments(commentLookup.getLabel());
                        sendMessage(handler.obtainMessage(10,
                                commentList));
                    } else {
                        handleErrorCode(response);
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    postEmptyMessage(13);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postEmptyMessage(14);
                }
                break;
            case 7:
                // Posts the reply box text. The comment type goes in the query string and the
                // target account in the body: the replied-to user for type 2, the post's author
                // otherwise. On 201 with a body, the new Comment is assembled locally from the
                // returned id and time plus the current user's profile, so it can be shown without
                // reloading. Any failure logs the failure event and re-enables the send button on
                // the UI thread.
                String postCommentAction = ApiUrls.messageBase + messageId + "/comment?comment_type=" + commentType;
                String content = inputEditText.getText().toString().trim();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("content", content);
                    if (commentType == 2) {
                        jsonObject.put("to_account_id", replyId);
                    } else {
                        jsonObject.put("to_account_id", dynamicInfo.accountId);
                    }

                    LookupEntry commentLookup = HttpHelper.create(postCommentAction,
                            jsonObject.toString(), HeaderUtil.buildHeaders(true, true));
                    int response = commentLookup.getCode();
                    String resultJson = commentLookup.getLabel();
                    if (response == 201 && !ToolUtils.isEmpty(resultJson)) {
                        JSONObject resultObject = new JSONObject(resultJson);
                        Comment comment = new Comment();
                        comment.commentId = resultObject.getInt("comment_id");
                        comment.createdAt = resultObject.getString("created_at");
                        comment.content = content;
                        User user = UserManager.getCurrentUser();
                        comment.fromAccountId = user.getUserId();
                        comment.headUrl = user.getUserHeadUrl();
                        comment.fromAccountName = user.getNickname();
                        comment.commentType = commentType;
                        comment.toAccountName = replyNickName;
                        comment.fromAnchorPlatformName = user.getAnchorPlatName();
                        comment.fromAnchorId = user.getAnchorId();
                        sendMessage(handler.obtainMessage(
                                8, comment));
                    } else {
                        AnalyticsHelper.logEvent(this, "dynamic_detail_comment_fail_count");
                        handleErrorCode(response);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                commitButton.setEnabled(true);
                            }
                        });
                    }
                } catch (ApiException e) {
                    AnalyticsHelper.logEvent(this, "dynamic_detail_comment_fail_count");
                    postEmptyMessage(13);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            commitButton.setEnabled(true);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    AnalyticsHelper.logEvent(this, "dynamic_detail_comment_fail_count");
                    e.printStackTrace();
                    postEmptyMessage(14);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            commitButton.setEnabled(true);
                        }
                    });
                }

                break;
            case 16:
                deleteComment();
                break;
            case 21:
                reportDynamic();
                break;
        }
    }

    /**
     * Maps 403 to 15, 10006 to 18, and any other code from 400 up to 14. The 10006 check must come
     * before the range check, since 10006 is also above 400. Codes below 400 post nothing, so, for
     * example, a 204 on a GET leaves progress dialogs and refresh indicators as they are.
     */
    private void handleErrorCode(int response) {
        if (response == 403) {
            postEmptyMessage(15);
        } else if (response == 10006) {
            postEmptyMessage(18);
        } else if (response >= 400) {
            postEmptyMessage(14);
        }
    }

    /**
     * Shows the shared progress dialog with the committing text, then hands the post to worker
     * code 7.
     */
    private void commitComment() {
        if (progressDialog == null) {
            progressDialog = createProgressDialog();
        }
        progressDialog.setNoNetTextRes(R.string.comment_committing);
        progressDialog.show();
        postEmptyToWorker(7);
    }

    /**
     * Shows progress with the delete text, then worker code 11 deletes the post.
     */
    private void deleteDynamic() {
        if (progressDialog == null) {
            progressDialog = createProgressDialog();
        }
        progressDialog.setNoNetTextRes(R.string.delete_committing);
        progressDialog.show();
        postEmptyToWorker(11);
    }

    /**
     * Runs on the worker side through code 16. Both 204 and 10006 lead to case 17, so a comment
     * the server no longer has is still dropped from the screen.
     */
    private void deleteComment() {
        String url = ApiUrls.messageBase + messageId + "/comment/" + deleteCommentId;
        try {
            LookupEntry lookup = HttpHelper.delete(url, HeaderUtil.buildHeaders(true, true));
            int response = lookup.getCode();
            if (response == 204) {
                postEmptyMessage(17);
            } else if (response == 10006) {
                postEmptyMessage(17);
            } else {
                handleErrorCode(response);
            }
        } catch (ApiException e) {
            e.printStackTrace();
            postEmptyMessage(13);
        }
    }

    /**
     * Sends a report for this post through ServerApi. On 201 the "success" field is read and
     * passed to case 22; a reply missing that field throws JSONException and becomes case 14.
     */
    private void reportDynamic() {
        try {
            LookupEntry lookupEntry = ServerApi.submitFeedback(messageId, 1);
            int response = lookupEntry.getCode();
            if (response == 201) {
                JSONObject jsonObject = new JSONObject(lookupEntry.getLabel());
                String str = jsonObject.getString("success");
                sendMessage(handler.obtainMessage(22, str));
            } else {
                handleErrorCode(response);
            }
        } catch (ApiException e) {
            e.printStackTrace();
            postEmptyMessage(13);
        } catch (JSONException e) {
            postEmptyMessage(14);
            e.printStackTrace();
        }
    }

    /**
     * One dialog is shared by comment, delete and report progress. It is built without
     * auto-dismiss and cannot be cancelled by an outside touch, so it stays open until
     * dismissProgress runs from a result or error case.
     */
    private NoNetDialog createProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new NoNetDialog(this);
            progressDialog.setAutoDismiss(false);
            progressDialog.hideFace();
            progressDialog.setCanceledOnTouchOutside(false);
        }

        return progressDialog;
    }

    /**
     * Replaces dynamicInfo with a fresh object built from the detail JSON. Each getX call throws
     * JSONException on a missing or mistyped key, which case 1 turns into code 14. It also updates
     * the activity's anchorId and, when message_content is present, messageType. Liker entries
     * carry only account id and nickname.
     */
    private void parseDetail(String json) throws JSONException {
        Logger.log("DynamicDetailActivity", "详情 = " + json);
        JSONObject jsonObject = new JSONObject(json);
        dynamicInfo = new DynamicMessage();
        dynamicInfo.anchorId = jsonObject.getInt("anchor_id");
        anchorId = dynamicInfo.anchorId;
        dynamicInfo.anchorLogoUrl = jsonObject.getString("anchor_logo_url");
        dynamicInfo.platform = jsonObject.getString("platform");
        dynamicInfo.title = jsonObject.getString("message_title");
        dynamicInfo.createdAt = jsonObject.getString("message_created_at");
        dynamicInfo.modifiedAt = jsonObject.getString("message_modify_at");
        dynamicInfo.likeCount = jsonObject.getInt("message_like_count");
        dynamicInfo.commentCount = jsonObject.getInt("comment_count");
        dynamicInfo.nickName = jsonObject.getString("nick_name");
        dynamicInfo.messageId = jsonObject.getInt("message_id");
        dynamicInfo.isLike = jsonObject.getInt("is_like");
        dynamicInfo.accountId = jsonObject.getInt("account_id");
        JSONArray praisersArray = jsonObject.getJSONArray("likers");
        List<User> praisers = new ArrayList<User>();
        for (int i = 0; i < praisersArray.length(); i++) {
            JSONObject object = praisersArray.getJSONObject(i);
            User user = new User();
            user.setUserId(object.getInt("account_id"));
            user.setNickname(object.getString("nick_name"));
            praisers.add(user);
        }
        dynamicInfo.likers = praisers;
        // message_content holds a JSON string, so it is parsed a second time; a missing
        // message_type means a picture post (0). Picture posts need picArray and each entry's
        // size, while the URL is optional. Audio and video posts read the av object, and the audio
        // id is set to the post id, which onCacheProgress compares against.
        if (jsonObject.has("message_content")) {
            String messageContent = jsonObject.getString("message_content");
            JSONObject contentObject = new JSONObject(messageContent);
            dynamicInfo.content = contentObject.getString("text");
            if (contentObject.has("message_type")) {
                dynamicInfo.messageType = contentObject.getInt("message_type");
            } else {
                dynamicInfo.messageType = 0;
            }
            messageType = dynamicInfo.messageType;
            if (dynamicInfo.messageType == 0) {
                JSONArray picArray = contentObject.getJSONArray("picArray");
                if (picArray != null || picArray.length() > 0) {
                    List<PicInfo> picList = new ArrayList<PicInfo>();
                    for (int i = 0; i < picArray.length(); i++) {
                        PicInfo pic = new PicInfo();
                        pic.setHeight(picArray.getJSONObject(i).getDouble("picHeight"));
                        pic.setWidth(picArray.getJSONObject(i).getDouble("picWidth"));
                        if (picArray.getJSONObject(i).has("picture")) {
                            pic.setUrl(picArray.getJSONObject(i).getString("picture"));
                        }
                        picList.add(pic);
                    }
                    dynamicInfo.pictures = picList;
                }
            }
            if (dynamicInfo.messageType == 1 ||
                    dynamicInfo.messageType == 2) {
                JSONObject avobject = contentObject.getJSONObject("av");
                AudioInfo audioInfo = new AudioInfo();
                audioInfo.setType(dynamicInfo.messageType);
                audioInfo.setUrl(avobject.getString("av_url"));
                audioInfo.setDuration(avobject.getLong("av_duration"));
                audioInfo.setBitrate((long) avobject.getInt("av_bitrate"));
                audioInfo.setPicUrl(avobject.getString("av_pic_url"));
                audioInfo.setPicHeight(avobject.getDouble("av_pic_height"));
                audioInfo.setPicWidth(avobject.getDouble("av_pic_width"));
                audioInfo.setId(dynamicInfo.messageId);
                dynamicInfo.audio = audioInfo;
            }
        }
    }

    /**
     * Turns a comment-list reply into Comment objects; an empty objects array yields an empty
     * list. As a side effect, it sets pageIndex to the server's page_index plus one when present,
     * so page_index 0 becomes page 1. A missing objects key or any missing comment field throws
     * JSONException.
     */
    private List<Comment> parseComments(String json) throws JSONException {
        Logger.log("DynamicDetailActivity", "result = " + json);
        List<Comment> list = new ArrayList<Comment>();
        JSONObject jsonObject = new JSONObject(json);
        JSONArray jsonList = jsonObject.getJSONArray("objects");
        if (jsonObject.has("page_index")) {
            pageIndex = jsonObject.getInt("page_index") + 1;
        }
        if (jsonList != null && jsonList.length() >= 1) {
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject object = jsonList.getJSONObject(i);
                Comment comment = new Comment();
                comment.commentId = object.getInt("comment_id");
                comment.content = object.getString("content");
                comment.createdAt = object.getString("created_at");
                comment.fromAccountId = object.getInt("from_account_id");
                comment.fromAccountName = object.getString("from_account_name");
                comment.headUrl = object.getString("from_account_logo_url");
                comment.toAccountId = object.getInt("to_account_id");
                comment.toAccountName = object.getString("to_account_name");
                comment.fromAnchorId = object.getInt("from_anchor_id");
                comment.fromAnchorPlatformName = object.getString("from_anchor_platform_name");
                comment.commentType = object.getInt("comment_type");
                list.add(comment);
            }
        }
        return list;
    }

    /**
     * Keeps the send button enabled only while the box holds at least one non-blank character. A
     * box of only spaces disables it, matching the trim done before posting.
     */
    private void bindInputWatcher(final EditText editText, final Button button) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getText().toString().trim().length() >= 1) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

    }

    /**
     * On page 1, a refresh also stops playback, resets the media state and reloads the post
     * through worker code 1. On every page, comments are then requested through worker code 4,
     * whose result is case 10. Picture posts have no audio, hence the null check.
     */
    @Override
    public void onRefresh() {
        Logger.log("test", "onRefresh");
        if (pageIndex == 1) {
            if (dynamicInfo.audio != null) {
                MediaPlayerFacade.stop();
                dynamicInfo.audio.setState(0);
                updatePlayState();
            }
            postEmptyToWorker(1);
        }
        postEmptyToWorker(4);
    }

    /**
     * Load more goes through worker code 3, whose result is case 9.
     */
    @Override
    public void onLoadMore() {

        postEmptyToWorker(3);
    }


    /**
     * Receives player events through MvActionReceiver once onResume installs it. Most callbacks
     * first compare the item's tag with actionName, so events for media started under other tags
     * are ignored.
     */
    private PlaybackListener playbackListener = new PlaybackListener() {
        @Override
        public void onSizeChanged(int width, int height) {

        }

        @Override
        public void onPrepared() {

        }

        @Override
        public void onVideoSizeChanged(int width, int height, AudioInfo info) {
            // Playback is started once the video size is known for this item.
            if (actionName.equals(info.getTag())) {
                MediaPlayerFacade.start();
            }
        }

        @Override
        public void onPlay(AudioInfo info) {

        }

        @Override
        public void onBufferPause(int percent) {

        }

        @Override
        public void onReset() {

        }

        @Override
        public boolean onError(int what, int extra) {
            return false;
        }

        @Override
        public void onComplete() {
            // On completion the player is rewound before being stopped. The state
            // broadcasts (onCacheComplete) then drive the UI back to idle.
            MediaPlayerFacade.seekTo(0);
            MediaPlayerFacade.stop();
        }

        @Override
        public void onCacheProgress(int percent, AudioInfo info) {

            // Buffered progress becomes the seek bar's secondary progress, scaled by ten, so 45
            // percent becomes 450. The id check limits it to this post's media.
            if (actionName.equals(info.getTag())) {
                if (dynamicInfo != null && seekBar != null) {
                    if (info.getId() == dynamicInfo.audio.getId()) {
                        seekBar.setSecondaryProgress(percent * 10);
                    }
                }
            }
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onSeekProgress(int progress, AudioInfo info) {
            // Updates playback progress, scaled by ten like the buffer, only while this post is
            // playing or paused and the URLs match. While playing, the duration label shows time
            // remaining: duration minus current position.
            if (actionName.equals(info.getTag())) {
                if (seekBar != null && dynamicInfo != null && (dynamicInfo.audio.getState() == 3 || dynamicInfo.audio.getState() == 2) && info.getUrl().equals(dynamicInfo.audio.getUrl())) {
                    seekBar.setProgress(progress * 10);
                    if (MediaPlayerFacade.isPlaying() && durationText != null) {
                        durationText.setText(ToolUtils.formatDuration((long) (MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition())));
                    }
                }
            }


        }

        @Override
        public void onDownloadBuffer(int errorCode, AudioInfo info) {
            // A download failure while the player is neither playing nor preparing resets the item
            // to idle and shows an error. Codes from 400 up are reported as server errors, lower
            // codes as network errors. If the player is already running, the error is only logged.
            if (actionName.equals(info.getTag())) {
                if (dynamicInfo != null && dynamicInfo.audio != null) {
                    Logger.log("DynamicDetailActivity", "the audiovideo cached error code = " + errorCode);
                    if (errorCode >= 400) {
                        if (!MediaPlayerFacade.isPlaying() && !MediaPlayerFacade.isPreparing()) {
                            MediaPlayerFacade.stop();
                            dynamicInfo.audio.setState(0);
                            updatePlayState();
                            showErrorTip(R.string.server_error);
                        }
                    } else {
                        if (!MediaPlayerFacade.isPlaying() && !MediaPlayerFacade.isPreparing()) {

                            MediaPlayerFacade.stop();
                            dynamicInfo.audio.setState(0);
                            updatePlayState();
                            showErrorTip(R.string.unite_net_error);
                        }
                    }
                }
            }

        }

        @Override
        public void onCacheComplete(int state, AudioInfo info) {
            // Applies state changes reported for this item. Entering state 2 from anything but
            // paused redraws the controls after a 500 ms delay; every other change, including
            // resuming from pause, redraws at once.
            if (actionName.equals(info.getTag())) {
                if (dynamicInfo != null && dynamicInfo.audio != null) {
                    if (state == 2 && dynamicInfo != null && dynamicInfo.audio.getState() != 3) {
                        dynamicInfo.audio.setState(state);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updatePlayState();
                            }
                        }, 500);

                    } else {

                        dynamicInfo.audio.setState(state);
                        updatePlayState();
                    }
                }
            }

        }

        @Override
        public void onPrepareStart(AudioInfo info) {
            // Treated as a failure: the item is reset to idle and the sdcard_error message is
            // shown.
            if (actionName.equals(info.getTag())) {
                if (dynamicInfo != null && dynamicInfo.audio != null) {

                    dynamicInfo.audio.setState(0);
                    updatePlayState();

                    showErrorTip(R.string.sdcard_error);
                }
            }


        }
    };

    /**
     * Stops the player on a new thread, so the call does not run on the scroll callback that
     * invokes it. Nothing happens before the post has loaded.
     */
    private void pausePlayerAsync() {
        if (dynamicInfo != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerFacade.stop();
                }
            }).start();
        }
    }
}
