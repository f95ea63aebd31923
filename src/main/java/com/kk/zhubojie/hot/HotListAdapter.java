/*
 * Fills a list with posts of three kinds: picture posts, audio posts with a cover, and video posts
 * with a cover over a TextureView. When there is no data it shows a single empty-state row
 * instead. getView picks a row type from each message's messageType, inflates or reuses the
 * matching layout, and hands it to one of three bind methods. Each bind method first calls
 * bindBaseItem for the shared name, avatar, text, time, like and comment parts. The audio and
 * video binders then set the play icon, spinner, seek bar and duration text from the message's
 * play state and, in some states, from the shared MediaPlayerFacade. Most tappable views get the
 * row position as a tag and the one listener from setClickListener, so rows bound before that call
 * keep the old listener until they are bound again.
 */
package com.kk.zhubojie.hot;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.component.views.CircleImageView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.detail.DynamicDetailActivity;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.player.MediaPlayerFacade;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.ImagePagerLauncher;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.widget.KGSeekBar;
import com.zaltatro.framework.roundimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Keeps the caller's list object itself, not a copy, so edits made to that list elsewhere change
 * what later getCount and getView calls read.
 */
public class HotListAdapter extends BaseAdapter {
    private List<DynamicMessage> items;
    private LayoutInflater inflater;
    /**
     * Image-loader settings for post pictures and covers: pic_default_big is shown while loading,
     * for an empty URL and on failure, and results are cached in memory and on disk; avatarOptions
     * below does the same with user_pic_big.
     */
    private DisplayImageOptions pictureOptions;
    private DisplayImageOptions avatarOptions;

    private View.OnClickListener clickListener;

    private boolean loaded = true;

    /**
     * Screen width in pixels, read once in the constructor; it is the width given to every single
     * picture, cover and texture view, so it does not follow a later change in screen size.
     */
    private int screenWidth;
    /**
     * Width of one of three grid cells after 40 dp of spacing is taken off; for example, a 1080 px
     * screen where dpToPx(40) returns 120 gives (1080 - 120) / 3 = 320.
     */
    private int gridCellWidth;

    private Context context = null;

    private boolean clickable = false;

    /**
     * Must equal the number of distinct values getItemViewType can return. ListView keeps one
     * recycle pool per type and only hands back a convertView of the same type, and every type
     * value must lie in 0 to TYPE_COUNT - 1.
     */
    final int TYPE_COUNT = 4; // 当前类型的数量，如下面的前四个类型


    final int TYPE_EMPTY = 0;
    final int TYPE_PICTURE = 1;
    final int TYPE_AUDIO = 2;
    final int TYPE_VIDEO = 3;

    /**
     * Height caps for single pictures, audio covers and video covers; both come from
     * UiUtil.getDialogWidth, so a tall image is cut to that height while its width stays
     * screenWidth.
     */
    private int maxPictureHeight;
    private int maxVideoHeight;


    /**
     * Needs a non-null context, since it is used right away for the inflater, the screen metrics
     * and the height caps; all of these are computed once here and never refreshed.
     */
    public HotListAdapter(Context context, List<DynamicMessage> items) {
        super();
        this.context = context;
        this.items = items;
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        pictureOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_default_big).showImageForEmptyUri(R.drawable.pic_default_big).showImageOnFail(R.drawable.pic_default_big).cacheInMemory(true).cacheOnDisk(true).build();

        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_pic_big).showImageOnFail(R.drawable.user_pic_big).showImageForEmptyUri(R.drawable
                .user_pic_big).cacheInMemory(true).cacheOnDisk(true).build();
        screenWidth = ToolUtils.getScreenWidth(context);

        // ToolUtils.getScreenWidth is called a second time here rather than reusing screenWidth;
        // both calls read the same context.
        gridCellWidth = (ToolUtils.getScreenWidth(context) - ToolUtils.dpToPx(this.context, 40)) / 3;

        maxPictureHeight = UiUtil.getDialogWidth(this.context);
        maxVideoHeight = UiUtil.getDialogWidth(this.context);


    }


    /**
     * The one listener is shared by every tagged view in every row; it tells rows apart only by
     * the position stored under R.id.dynamic_imageview_key.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        // A null or empty list still counts as one row so the empty-state layout appears; for
        // example, 0 messages give 1 and 5 messages give 5.
        return items != null && !items.isEmpty() ? items.size() : 1;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // The empty case returns TYPE_EMPTY for the single placeholder row that getCount reports.
        if ((items == null || items.size() == 0)) {
            type = TYPE_EMPTY;
        } else {
            // messageType 1 maps to the audio layout and 2 to the video layout; any other value,
            // including 0 or an unknown number, falls through to the picture layout.
            int messageType = items.get(position).messageType;
            if (messageType == 1) {
                type = TYPE_AUDIO;
            } else if (messageType == 2) {
                type = TYPE_VIDEO;
            } else {
                type = TYPE_PICTURE;
            }

        }
        return type;
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when the list itself is null.
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across inserts or removals.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each case either builds a new row with its holder or reuses a recycled one, then binds
        // it; the cast on a reused tag is sound because ListView only passes back a convertView of
        // the same type.
        switch (getItemViewType(position)) {
            case TYPE_EMPTY:
                // The empty row is inflated fresh on every call and given no holder tag, so any
                // recycled view passed in is dropped.
                convertView = inflater.inflate(R.layout.no_content_style_layout, null);
                break;
            case TYPE_PICTURE:
                PictureViewHolder pictureHolder;
                // A new row gets its child views looked up once and cached in the tag, so later
                // binds of this view skip findViewById.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.hot_list_item, null);
                    pictureHolder = createPictureHolder(convertView);
                    convertView.setTag(pictureHolder);
                } else {
                    pictureHolder = (PictureViewHolder) convertView.getTag();
                }
                bindPictureItem(pictureHolder, position);
                break;
            case TYPE_AUDIO:
                AudioViewHolder audioHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.hot_list_audio_item, null);
                    audioHolder = createAudioHolder(convertView);
                    convertView.setTag(audioHolder);
                } else {
                    audioHolder = (AudioViewHolder) convertView.getTag();
                }
                bindAudioItem(audioHolder, position);
                break;
            case TYPE_VIDEO:
                VideoViewHolder videoHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.hot_list_video_item, null);
                    videoHolder = createVideoHolder(convertView);
                    convertView.setTag(videoHolder);
                } else {
                    videoHolder = (VideoViewHolder) convertView.getTag();
                }
                bindVideoItem(videoHolder, position);
                break;
        }

        return convertView;
    }

    /**
     * Fills an audio row: shared parts first, then the cover size and image, then the controls for
     * the current play state.
     */
    private void bindAudioItem(final AudioViewHolder audioHolder, final int position) {
        if (items == null || items.size() <= 0) {
            return;
        }
        final DynamicMessage message = items.get(position);
        bindBaseItem(audioHolder, position);
        // Repeats the messageType check getItemViewType used for this row, so the body runs
        // whenever the row was typed as audio.
        if (message.messageType == 1) {

            // The cover keeps the picture's aspect ratio at full screen width; for example, a
            // ratio of 0.75 on a 1080 px screen gives 810 px, which is then cut to
            // maxPictureHeight if larger.
            double height = message.audio.getPicHeight() / message.audio.getPicWidth();
            double h = screenWidth * height;
            int h1 = (int) h;
            int realHeight = h1 > maxPictureHeight ? maxPictureHeight : h1;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) audioHolder.cover.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = realHeight;
            // The 10 dp top margin is set on each bind because recycled rows share the same layout
            // params object.
            layoutParams.setMargins(0, ToolUtils.dpToPx(context, 10), 0, 0);
            audioHolder.cover.setLayoutParams(layoutParams);

            ImageLoader.getInstance().displayImage(message.audio.getPicUrl(), audioHolder.cover, pictureOptions);

            // The cover, play icon and duration area all carry the row position and the shared
            // listener, so a tap on any of them reaches the same handler.
            audioHolder.cover.setTag(R.id.dynamic_imageview_key, position);
            audioHolder.cover.setOnClickListener(clickListener);

            audioHolder.playIcon.setOnClickListener(clickListener);
            audioHolder.playIcon.setTag(R.id.dynamic_imageview_key, position);
            audioHolder.durationLayout.setOnClickListener(clickListener);
            audioHolder.durationLayout.setTag(R.id.dynamic_imageview_key, position);

            // The displayed flag is set each time the row is bound. Play states outside 0 to 4
            // match no branch below, so the controls keep whatever a previous binding of this
            // recycled view left.
            message.displayed = true;
            // 播放状态：0 空闲，1 缓冲，2 播放中，3 暂停，4 加载中
            if (message.audio.getState() == 0) {
                // Idle: the mic icon and the full stored duration show, and the seek bar is
                // hidden.
                audioHolder.playIcon.setImageResource(R.drawable.sound_record_image_mic_1);
                audioHolder.playIcon.setVisibility(View.VISIBLE);
                audioHolder.progressBar.setVisibility(View.GONE);
                audioHolder.durationText.setVisibility(View.VISIBLE);
                audioHolder.seekBar.setVisibility(View.GONE);

                audioHolder.durationText.setText(ToolUtils.formatDuration(message.audio.getDuration()));


            } else if (message.audio.getState() == 2) {
                audioHolder.playIcon.setImageResource(R.drawable.sound_playing);
                // The cast relies on sound_playing being an animation drawable; start() begins its
                // frame loop each time the row is bound in this state.
                AnimationDrawable animationDrawable = (AnimationDrawable) audioHolder.playIcon.getDrawable();
                animationDrawable.start();
                audioHolder.playIcon.setVisibility(View.VISIBLE);
                audioHolder.progressBar.setVisibility(View.GONE);
                audioHolder.seekBar.setVisibility(View.VISIBLE);
                audioHolder.durationText.setVisibility(View.VISIBLE);

                // While the player reports playing with a known length, the text shows the time
                // left; for example, 180000 total and 45000 elapsed passes 135000 to
                // formatDuration. Otherwise it shows the stored duration.
                if (MediaPlayerFacade.isPlaying() && MediaPlayerFacade.getDuration() > 0) {
                    audioHolder.durationText.setText(ToolUtils.formatDuration((long) (MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition())));
                } else {
                    audioHolder.durationText.setText(ToolUtils.formatDuration(message.audio.getDuration()));
                }


            } else if (message.audio.getState() == 3) {
                // Paused: the pause icon replaces the play icon and the seek bar stays visible.
                // The time left is used only when the player reports preparing with a positive
                // duration.
                audioHolder.playIcon.setImageResource(R.drawable.sound_pause);
                audioHolder.playIcon.setVisibility(View.VISIBLE);
                audioHolder.progressBar.setVisibility(View.GONE);
                audioHolder.seekBar.setVisibility(View.VISIBLE);
                audioHolder.durationText.setVisibility(View.VISIBLE);

                if (MediaPlayerFacade.isPreparing() && MediaPlayerFacade.getDuration() > 0) {
                    audioHolder.durationText.setText(ToolUtils.formatDuration((long) (MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition())));
                } else {
                    audioHolder.durationText.setText(ToolUtils.formatDuration(message.audio.getDuration()));
                }


            } else if (message.audio.getState() == 1) {
                // Buffering: the spinner takes the icon's place and the seek bar is shown reset to
                // 0, with the full stored duration as text.
                audioHolder.playIcon.setVisibility(View.GONE);
                audioHolder.progressBar.setVisibility(View.VISIBLE);
                audioHolder.seekBar.setVisibility(View.VISIBLE);
                audioHolder.seekBar.setProgress(0);
                audioHolder.durationText.setVisibility(View.VISIBLE);

                audioHolder.durationText.setText(ToolUtils.formatDuration(message.audio.getDuration()));

            } else if (message.audio.getState() == 4) {
                // Loading: like buffering, but the seek bar progress is left as the view last had
                // it.
                audioHolder.playIcon.setVisibility(View.GONE);
                audioHolder.progressBar.setVisibility(View.VISIBLE);
                audioHolder.seekBar.setVisibility(View.VISIBLE);
                audioHolder.durationText.setVisibility(View.VISIBLE);

                if (MediaPlayerFacade.isPreparing() && MediaPlayerFacade.getDuration() > 0) {
                    audioHolder.durationText.setText(ToolUtils.formatDuration((long) (MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition())));
                } else {
                    audioHolder.durationText.setText(ToolUtils.formatDuration(message.audio.getDuration()));
                }

            }

        }
    }


    /**
     * Fills a video row. Its cover and texture view are given the same size so they fill the same
     * box, and the play state decides whether the cover hides the texture.
     */
    private void bindVideoItem(final VideoViewHolder videoHolder, final int position) {
        if (items == null || items.size() <= 0) {
            return;
        }
        final DynamicMessage message = items.get(position);
        bindBaseItem(videoHolder, position);
        if (message.messageType == 2) {

            // The video cover size is read from message.audio, the same field the audio rows use,
            // with the same ratio arithmetic but capped by maxVideoHeight.
            double height = message.audio.getPicHeight() / message.audio.getPicWidth();
            double h = screenWidth * height;
            int h1 = (int) h;
            int realHeight = h1 > maxVideoHeight ? maxVideoHeight : h1;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoHolder.cover.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = realHeight;
            videoHolder.cover.setLayoutParams(layoutParams);
            ImageLoader.getInstance().displayImage(message.audio.getPicUrl(), videoHolder.cover, pictureOptions);

            // The texture view takes the cover's exact width and height, so hiding the cover in
            // states 2, 3 and 4 leaves the texture showing in the same place.
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) videoHolder.textureView.getLayoutParams();
            layoutParams1.height = layoutParams.height;
            layoutParams1.width = layoutParams.width;
            videoHolder.textureView.setLayoutParams(layoutParams1);

            // The texture view is made visible on every bind; only the cover's visibility decides
            // which of the two is seen.
            videoHolder.textureView.setVisibility(View.VISIBLE);

            videoHolder.cover.setTag(R.id.dynamic_imageview_key, position);
            videoHolder.cover.setOnClickListener(clickListener);

            videoHolder.textureView.setTag(R.id.dynamic_imageview_key, position);
            videoHolder.textureView.setOnClickListener(clickListener);

            videoHolder.playIcon.setOnClickListener(clickListener);
            videoHolder.playIcon.setTag(R.id.dynamic_imageview_key, position);
            videoHolder.durationLayout.setOnClickListener(clickListener);
            videoHolder.durationLayout.setTag(R.id.dynamic_imageview_key, position);

            // The icon is reset to the video drawable before the state branches; states 3 and 0
            // then swap it for the pause or play drawable.
            videoHolder.playIcon.setImageResource(R.drawable.video);
            message.displayed = true;

            if (message.audio.getState() == 2) {

                // Playing: the cover, icon and duration area are hidden and only the seek bar
                // stays. The duration text is still updated while hidden, using the time left when
                // the player is playing with a known length.
                videoHolder.cover.setVisibility(View.GONE);
                videoHolder.playIcon.setVisibility(View.GONE);
                videoHolder.durationText.setVisibility(View.GONE);
                videoHolder.durationLayout.setVisibility(View.GONE);
                videoHolder.progressBar.setVisibility(View.GONE);
                videoHolder.seekBar.setVisibility(View.VISIBLE);

                if (MediaPlayerFacade.isPlaying() && MediaPlayerFacade.getDuration() > 0) {
                    videoHolder.durationText.setText(ToolUtils.formatDuration((long) (MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition())));
                } else {
                    videoHolder.durationText.setText(ToolUtils.formatDuration(message.audio.getDuration()));
                }

            } else if (message.audio.getState() == 3) {
                // Paused: the cover stays hidden and the pause icon and duration area show. The
                // time left is used only when the player reports preparing with a positive
                // duration.
                videoHolder.cover.setVisibility(View.GONE);
                videoHolder.playIcon.setVisibility(View.VISIBLE);
                videoHolder.playIcon.setImageResource(R.drawable.sound_pause);
                videoHolder.durationLayout.setVisibility(View.VISIBLE);
                videoHolder.durationText.setVisibility(View.VISIBLE);
                videoHolder.progressBar.setVisibility(View.GONE);
                videoHolder.seekBar.setVisibility(View.VISIBLE);
                if (MediaPlayerFacade.isPreparing() && MediaPlayerFacade.getDuration() > 0) {
                    videoHolder.durationText.setText(ToolUtils.formatDuration((long) (MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition())));
                } else {
                    videoHolder.durationText.setText(ToolUtils.formatDuration(message.audio.getDuration()));
                }

            } else if (message.audio.getState() == 1) {

                // Buffering: the cover stays visible under the spinner, and both the primary and
                // secondary seek bar progress are cleared.
                videoHolder.cover.setVisibility(View.VISIBLE);
                videoHolder.playIcon.setVisibility(View.GONE);
                videoHolder.durationLayout.setVisibility(View.VISIBLE);
                videoHolder.durationText.setVisibility(View.VISIBLE);
                videoHolder.progressBar.setVisibility(View.VISIBLE);
                videoHolder.seekBar.setVisibility(View.VISIBLE);
                videoHolder.seekBar.setProgress(0);
                videoHolder.seekBar.setSecondaryProgress(0);

                videoHolder.durationText.setText(ToolUtils.formatDuration(message.audio.getDuration()));

            } else if (message.audio.getState() == 0) {
                // Idle: the cover, play icon and full stored duration show, and the seek bar is
                // hidden with both progress values cleared.
                videoHolder.playIcon.setImageResource(R.drawable.play);
                videoHolder.durationLayout.setVisibility(View.VISIBLE);
                videoHolder.cover.setVisibility(View.VISIBLE);
                videoHolder.playIcon.setVisibility(View.VISIBLE);
                videoHolder.durationText.setVisibility(View.VISIBLE);
                videoHolder.progressBar.setVisibility(View.GONE);
                videoHolder.seekBar.setVisibility(View.GONE);
                videoHolder.seekBar.setSecondaryProgress(0);
                videoHolder.seekBar.setProgress(0);

                videoHolder.durationText.setText(ToolUtils.formatDuration(message.audio.getDuration()));

            } else if (message.audio.getState() == 4) {

                // Loading: the cover and icon are hidden while the spinner, duration area and seek
                // bar show.
                videoHolder.cover.setVisibility(View.GONE);
                videoHolder.playIcon.setVisibility(View.GONE);
                videoHolder.durationLayout.setVisibility(View.VISIBLE);
                videoHolder.durationText.setVisibility(View.VISIBLE);
                videoHolder.progressBar.setVisibility(View.VISIBLE);
                videoHolder.seekBar.setVisibility(View.VISIBLE);

                if (MediaPlayerFacade.isPreparing() && MediaPlayerFacade.getDuration() > 0) {
                    videoHolder.durationText.setText(ToolUtils.formatDuration((long) (MediaPlayerFacade.getDuration() - MediaPlayerFacade.getCurrentPosition())));
                } else {
                    videoHolder.durationText.setText(ToolUtils.formatDuration(message.audio.getDuration()));
                }

            }


        }
    }


    /**
     * Lays out a picture row by picture count: none, one large image, two stacked images, or a
     * grid for three or more. It also sets the grid's tap handlers.
     */
    private void bindPictureItem(final PictureViewHolder pictureHolder, final int position) {
        if (items == null || items.size() <= 0) {
            return;
        }
        final DynamicMessage message = items.get(position);
        bindBaseItem(pictureHolder, position);


        // With no pictures all three image areas are hidden, and the divider gets a 10 dp top
        // margin to keep space under the text.
        if (message.pictures == null || message.pictures.isEmpty()) {
            pictureHolder.imageOne.setVisibility(View.GONE);
            pictureHolder.imageTwo.setVisibility(View.GONE);
            pictureHolder.gridView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pictureHolder.dividerView.getLayoutParams();
            layoutParams.setMargins(0, ToolUtils.dpToPx(context, 10), 0, 0);
            pictureHolder.dividerView.setLayoutParams(layoutParams);
        } else {
            int size = message.pictures.size();
            // One picture: shown at full screen width with its own aspect ratio, capped at
            // maxPictureHeight.
            if (size == 1) {
                pictureHolder.imageOne.setVisibility(View.VISIBLE);
                pictureHolder.imageTwo.setVisibility(View.GONE);
                pictureHolder.gridView.setVisibility(View.GONE);

                PicInfo info = message.pictures.get(0);
                // For example, a picture with a ratio of 0.5 on a 1080 px screen gives 540 px, and
                // one with a ratio of 2.0 gives 2160 px before the cap.
                double height = info.getHeight() / info.getWidth();
                double h = screenWidth * height;
                int h1 = (int) h;

                int realHeight = h1 > maxPictureHeight ? maxPictureHeight : h1;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pictureHolder.imageOne.getLayoutParams();

                layoutParams.width = screenWidth;
                layoutParams.height = realHeight;

                layoutParams.setMargins(0, ToolUtils.dpToPx(context, 10), 0, 0);
                pictureHolder.imageOne.setLayoutParams(layoutParams);
                pictureHolder.imageOne.setTag(R.id.dynamic_imageview_key, position);
                pictureHolder.imageOne.setOnClickListener(clickListener);
                ImageLoader.getInstance().displayImage(info.getUrl(), pictureHolder.imageOne, pictureOptions);

                // 距离底部rl的下边0邻边距
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) pictureHolder.dividerView.getLayoutParams();
                layoutParams1.setMargins(0, 0, 0, 0);
                pictureHolder.dividerView.setLayoutParams(layoutParams1);
            } else if (size == 2) {
                // Two pictures: both are shown at full screen width and stacked, each with its own
                // aspect-ratio height capped at maxPictureHeight, with the second placed 5 dp
                // below.
                pictureHolder.imageOne.setVisibility(View.VISIBLE);
                pictureHolder.imageTwo.setVisibility(View.VISIBLE);
                pictureHolder.gridView.setVisibility(View.GONE);

                PicInfo infoOne = message.pictures.get(0);
                PicInfo infoTwo = message.pictures.get(1);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pictureHolder.imageOne.getLayoutParams();
                RelativeLayout.LayoutParams layoutParamsDiv = (RelativeLayout.LayoutParams) pictureHolder.dividerView.getLayoutParams();

                // This ratio belongs to the second picture; h and w both hold the screen width,
                // one as a double for the second image and one as an int for the first.
                double height = infoTwo.getHeight() / infoTwo.getWidth();
                double h = screenWidth;
                int w = screenWidth;

                layoutParams.setMargins(0, ToolUtils.dpToPx(context, 10), 0, 0);
                layoutParamsDiv.setMargins(0, 0, 0, 0);
                pictureHolder.dividerView.setLayoutParams(layoutParamsDiv);

                double height1 = infoOne.getHeight() / infoOne.getWidth();
                double h1 = w * height1;

                // The height is cast to int before it is compared with the cap, so the fraction is
                // dropped first.
                int r = (int) h1 > maxPictureHeight ? maxPictureHeight : (int) h1;
                layoutParams.width = w;
                layoutParams.height = r;

                pictureHolder.imageOne.setLayoutParams(layoutParams);
                ImageLoader.getInstance().displayImage(infoOne.getUrl(), pictureHolder.imageOne, pictureOptions);

                pictureHolder.imageOne.setTag(R.id.dynamic_imageview_key, position);
                pictureHolder.imageOne.setOnClickListener(clickListener);

                // For example, a second picture with a ratio of 0.6 on a 1080 px screen gives 648
                // px, kept unless maxPictureHeight is smaller.
                double height2 = h * height;

                double h2 = height2 > maxPictureHeight ? maxPictureHeight : height2;

                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) pictureHolder.imageTwo.getLayoutParams();
                layoutParams2.width = (int) h;
                layoutParams2.height = (int) h2;
                layoutParams2.setMargins(0, ToolUtils.dpToPx(context, 5), 0, 0);
                pictureHolder.imageTwo.setLayoutParams(layoutParams2);
                ImageLoader.getInstance().displayImage(infoTwo.getUrl(), pictureHolder.imageTwo, pictureOptions);

                pictureHolder.imageTwo.setTag(R.id.dynamic_imageview_key, position);
                pictureHolder.imageTwo.setOnClickListener(clickListener);


            } else {
                // Three or more pictures: a new HotImageAdapter over the message's picture list is
                // set on the grid each time the row is bound.
                pictureHolder.imageOne.setVisibility(View.GONE);
                pictureHolder.imageTwo.setVisibility(View.GONE);
                pictureHolder.gridView.setVisibility(View.VISIBLE);
                pictureHolder.gridView.setAdapter(new HotImageAdapter(this.context, message.pictures));

                // 距离底部rl的下边0邻边距
                RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) pictureHolder.dividerView.getLayoutParams();
                layoutParams3.setMargins(0, ToolUtils.dpToPx(context, 10), 0, 0);
                pictureHolder.dividerView.setLayoutParams(layoutParams3);
            }

        }

        // Both grid handlers are attached on every picture row, even when the grid is hidden. They
        // capture this row's message, so they stay correct after the view is recycled and bound
        // again.
        pictureHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position here is the onItemClick parameter, which hides the row position; it
                // is the tapped picture's index and becomes the pager's starting page.
                ImagePagerLauncher.startImagePager(message.pictures, context, position, true, true, "dynamic_picture_click_count");
            }


        });

        // A touch on empty grid space opens the post's detail screen with the ids, nickname, type
        // and row position as extras.
        pictureHolder.gridView.setTouchInterceptor(new GrapeGridview.OnBlankTouchListener() {
            @Override
            public boolean onBlankTouch() {


                // The cast below requires the adapter's context to be a FragmentActivity; the
                // result comes back there under request code 10000.
                Intent intent = new Intent(context, DynamicDetailActivity.class);

                intent.putExtra("anchorId", message.anchorId);
                intent.putExtra("accountId", message.accountId);
                intent.putExtra("messageId", message.messageId);
                intent.putExtra("position", position);
                intent.putExtra("nickName", message.nickName);
                intent.putExtra("messageType", message.messageType);

                ((FragmentActivity) context).startActivityForResult(intent, 10000);
                // The analytics event is recorded after the detail screen is started.
                AnalyticsHelper.onEvent(context, "dynamic_detail_open_count");
                return false;
            }
        });
    }


    /**
     * Binds the parts every row type shares. It assumes the list is non-empty and the position is
     * valid, which each caller checks before calling it.
     */
    private void bindBaseItem(BaseViewHolder baseHolder, final int position) {

        final DynamicMessage message = items.get(position);

        // Only the last row gets a white bottom strip; every other row uses list_press, so the
        // strip looks like a divider between rows.
        if (position == items.size() - 1) {
            baseHolder.bottomView.setBackgroundResource(R.color.white);
        } else {
            baseHolder.bottomView.setBackgroundResource(R.color.list_press);
        }

        baseHolder.nameText.setText(message.nickName);


        if (ToolUtils.isEmpty(message.title)) {
            baseHolder.contentText.setVisibility(View.GONE);
        } else {
            baseHolder.contentText.setVisibility(View.VISIBLE);
            baseHolder.contentText.setText(message.title);
        }

        // The platform icon is drawn to the right of the nickname.
        setCategoryIcon(baseHolder.nameText, message.platform);

        // This value is overwritten below by the time formatted from createdAt, which is what
        // finally shows.
        baseHolder.dateText.setText(message.displayTime);

        // A liked post shows its count in praise_color with the pressed icon, even when the count
        // is 0.
        if (message.isLike == 1) {// 点赞过
            baseHolder.praiseText.setText(ToolUtils.formatCount(message.likeCount));

            baseHolder.praiseText.setTextColor(context.getResources().getColor(R.color.praise_color));
            baseHolder.praiseText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_press, 0, 0, 0);

        } else {// 没点赞
            baseHolder.praiseText.setTextColor(context.getResources().getColorStateList(R.color.btn_text_color));
            baseHolder.praiseText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_like, 0, 0, 0);
            // An unliked post with no likes shows the word 点赞 instead of 0; with likes it shows
            // the count from ToolUtils.formatCount.
            if (message.likeCount == 0) {
                baseHolder.praiseText.setText("点赞");
            } else {
                baseHolder.praiseText.setText(ToolUtils.formatCount(message.likeCount));
            }
        }

        // With no comments the word 评论 shows in place of a 0 count.
        if (message.commentCount == 0) {
            baseHolder.commentCountText.setText("评论");
        } else {
            baseHolder.commentCountText.setText(ToolUtils.formatCount(message.commentCount));

        }

        // createdAt is parsed with the pattern yyyy-MM-dd'T'HH:mm:ss and then formatted against
        // the current time.
        long time = DateUtil.parseTime("yyyy-MM-dd'T'HH:mm:ss", message.createdAt);
        // The current time is passed in so formatPostTime can word the post time relative to now;
        // both pattern arguments are MM-dd.
        long current = System.currentTimeMillis();
        // 格式化时间
        String dateText = DateUtil.formatPostTime(context, time, current, "MM-dd", "MM-dd");

        baseHolder.dateText.setText(dateText);

        // The avatar reuses the same image-loader settings, with user_pic_big as its placeholder.
        ImageLoader.getInstance().displayImage(message.anchorLogoUrl, baseHolder.avatarView, avatarOptions);

        // Name and avatar taps are routed to the shared listener only while clickable is false.
        if (!clickable) {
            baseHolder.nameText.setTag(R.id.dynamic_imageview_key, position);
            baseHolder.avatarView.setTag(R.id.dynamic_imageview_key, position);

            baseHolder.nameText.setOnClickListener(clickListener);

            baseHolder.avatarView.setOnClickListener(clickListener);
        }

        // The border is an opaque grey ARGB colour with a width of 1 dp, set again on every bind.
        baseHolder.avatarView.setBorderColor(0xffdde0e3);
        baseHolder.avatarView.setBorderWidth(ToolUtils.dpToPx(context, 1));

        // The comment, like and share areas always carry the row position and the shared listener,
        // whatever the row type.
        baseHolder.commentLayout.setTag(R.id.dynamic_imageview_key, position);
        baseHolder.praiseLayout.setTag(R.id.dynamic_imageview_key, position);
        baseHolder.shareLayout.setTag(R.id.dynamic_imageview_key, position);

        baseHolder.commentLayout.setOnClickListener(clickListener);
        baseHolder.praiseLayout.setOnClickListener(clickListener);
        baseHolder.shareLayout.setOnClickListener(clickListener);
    }

    /**
     * Matches the platform name by exact, case-sensitive equality and puts the chosen drawable in
     * the right-hand slot of the text view.
     */
    private void setCategoryIcon(TextView tv, String categoryName) {
        // Empty or unrecognized platform names clear the icon a recycled row showed before.
        if (ToolUtils.isEmpty(categoryName)) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            return;
        }
        if (categoryName.equals("YY")) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.yy, 0);
        } else if (categoryName.equals("繁星")) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fx, 0);
        } else if (categoryName.equals("我秀")) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.wx, 0);
        } else if (categoryName.equals("6间房")) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.liujianfang, 0);
        } else if (categoryName.equals("齐齐互动")) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.qiqi, 0);
        } else if (categoryName.equals("新浪秀场")) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sinazhi, 0);
        } else if (categoryName.equals("9158")) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jiuyi, 0);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Looks up the picture row's views once. The ids for the shared parts are the same in all
     * three row layouts, so the holder-building methods repeat the same lookups for
     * BaseViewHolder.
     */
    private PictureViewHolder createPictureHolder(View convertView) {

        PictureViewHolder holder = new PictureViewHolder();


        holder.nameText = (TextView) convertView.findViewById(R.id.hot_item_tv_name);
        holder.avatarView = (CircleImageView) convertView.findViewById(R.id.hot_item_iv_head);
        holder.dateText = (TextView) convertView.findViewById(R.id.hot_item_tv_date);
        // Only the picture layout has the grid and the two large image views.
        holder.gridView = (GrapeGridview) convertView.findViewById(R.id.hot_item_gridview);

        holder.commentCountText = (TextView) convertView.findViewById(R.id.hot_item_textview_comment);
        holder.praiseText = (TextView) convertView.findViewById(R.id.hot_item_textview_praise);
        holder.contentText = (TextView) convertView.findViewById(R.id.hot_item_tv_content);
        holder.imageOne = (RoundedImageView) convertView.findViewById(R.id.hot_item_imageview_one);
        holder.imageTwo = (RoundedImageView) convertView.findViewById(R.id.hot_item_imageview_two);

        holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.item_comment_linearlayout);
        holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.item_praise_linearlayout);
        holder.shareLayout = (LinearLayout) convertView.findViewById(R.id.item_share_linearlayout);

        holder.dividerView = convertView.findViewById(R.id.view);// 横向分割线
        holder.bottomView = convertView.findViewById(R.id.item_boottom_view);// 项目底部分割线
        return holder;

    }

    /**
     * Builds the audio holder: the shared views plus the cover, play icon, duration area, spinner,
     * seek bar and duration text.
     */
    private AudioViewHolder createAudioHolder(View convertView) {

        AudioViewHolder holder = new AudioViewHolder();

        holder.nameText = (TextView) convertView.findViewById(R.id.hot_item_tv_name);
        holder.avatarView = (CircleImageView) convertView.findViewById(R.id.hot_item_iv_head);
        holder.dateText = (TextView) convertView.findViewById(R.id.hot_item_tv_date);
        holder.commentCountText = (TextView) convertView.findViewById(R.id.hot_item_textview_comment);
        holder.praiseText = (TextView) convertView.findViewById(R.id.hot_item_textview_praise);
        holder.contentText = (TextView) convertView.findViewById(R.id.hot_item_tv_content);
        holder.cover = (RoundedImageView) convertView.findViewById(R.id.hot_item_imageview_audio);

        holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.item_comment_linearlayout);
        holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.item_praise_linearlayout);
        holder.shareLayout = (LinearLayout) convertView.findViewById(R.id.item_share_linearlayout);

        holder.dividerView = convertView.findViewById(R.id.view);// 横向分割线
        holder.bottomView = convertView.findViewById(R.id.item_boottom_view);// 项目底部分割线

        holder.playIcon = (ImageView) convertView.findViewById(R.id.item_play);
        holder.durationLayout = (RelativeLayout) convertView.findViewById(R.id.item_av_relativelayout);
        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.item_av_progressbar);
        holder.seekBar = (KGSeekBar) convertView.findViewById(R.id.mediacontroller_progress);
        holder.durationText = (TextView) convertView.findViewById(R.id.item_duration);
        return holder;

    }

    /**
     * Builds the video holder, which has the same audio controls plus the texture view; its cover
     * comes from its own id, hot_item_imageview_video.
     */
    private VideoViewHolder createVideoHolder(View convertView) {

        VideoViewHolder holder = new VideoViewHolder();

        holder.nameText = (TextView) convertView.findViewById(R.id.hot_item_tv_name);
        holder.avatarView = (CircleImageView) convertView.findViewById(R.id.hot_item_iv_head);
        holder.dateText = (TextView) convertView.findViewById(R.id.hot_item_tv_date);
        holder.commentCountText = (TextView) convertView.findViewById(R.id.hot_item_textview_comment);
        holder.praiseText = (TextView) convertView.findViewById(R.id.hot_item_textview_praise);
        holder.contentText = (TextView) convertView.findViewById(R.id.hot_item_tv_content);
        holder.cover = (RoundedImageView) convertView.findViewById(R.id.hot_item_imageview_video);

        holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.item_comment_linearlayout);
        holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.item_praise_linearlayout);
        holder.shareLayout = (LinearLayout) convertView.findViewById(R.id.item_share_linearlayout);

        holder.dividerView = convertView.findViewById(R.id.view);// 横向分割线
        holder.bottomView = convertView.findViewById(R.id.item_boottom_view);// 项目底部分割线

        holder.playIcon = (ImageView) convertView.findViewById(R.id.item_play);
        holder.durationLayout = (RelativeLayout) convertView.findViewById(R.id.item_av_relativelayout);
        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.item_av_progressbar);
        holder.seekBar = (KGSeekBar) convertView.findViewById(R.id.mediacontroller_progress);
        holder.textureView = (TextureView) convertView.findViewById(R.id.item_textureView);
        holder.durationText = (TextView) convertView.findViewById(R.id.item_duration);
        return holder;

    }


    /**
     * Views found in every row layout, so bindBaseItem can take any of the three holder types.
     */
    public class BaseViewHolder {
        public TextView nameText;
        public TextView dateText;
        public TextView commentCountText;
        public TextView praiseText;
        public TextView contentText;
        public LinearLayout commentLayout;
        public LinearLayout praiseLayout;

        public LinearLayout shareLayout;
        public View dividerView;

        public View bottomView;

        public CircleImageView avatarView;

    }

    /**
     * Picture rows add the grid and the two large images that bindPictureItem switches between by
     * picture count.
     */
    public class PictureViewHolder extends BaseViewHolder {

        public GrapeGridview gridView;
        public RoundedImageView imageOne;
        public RoundedImageView imageTwo;

    }

    /**
     * Audio rows add a cover and the play controls that bindAudioItem sets from the play state.
     */
    public class AudioViewHolder extends BaseViewHolder {
        public RoundedImageView cover;

        public ImageView playIcon;
        public RelativeLayout durationLayout;
        public TextView durationText;
        public ProgressBar progressBar;

        public KGSeekBar seekBar;


    }

    /**
     * Video rows have the same controls as audio rows plus the texture view, which is kept the
     * same size as the cover.
     */
    public class VideoViewHolder extends BaseViewHolder {
        public RoundedImageView cover;

        public ImageView playIcon;
        public RelativeLayout durationLayout;
        public TextView durationText;
        public ProgressBar progressBar;

        public KGSeekBar seekBar;
        public TextureView textureView;
    }


}
