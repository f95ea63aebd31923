/*
 * Feeds a list of popular anchors in which each row shows a group of anchors, taken from a map
 * keyed by row position. setAnchors fills that map. getCount and getItemViewType read it to pick
 * one of five row layouts from the group size and whether the position is even or odd. getView
 * inflates that layout once, keeps its child views in a holder stored as the view's tag, and on
 * every call rebinds screen-derived sizes, mask images, avatars, names with platform icons, and
 * click tags. Every anchor photo shares the listener given to setItemClickListener, and an empty
 * map still yields one placeholder row.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.zhubojie.R;
import com.kk.zhubojie.model.AnchorInfo;
import com.kk.zhubojie.utils.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 人气主播适配器
 */
public class RenqiAnchorAdapter extends BaseAnchorAdapter {
    /**
     * Kept for inflating row layouts and for the screen width and height that the row sizes are
     * derived from.
     */
    private Context context = null;
    /**
     * Row position mapped to the anchors shown in that row; getCount uses only its size, so rows
     * are expected under keys 0 to size minus 1. A position with no key is drawn as an empty row.
     */
    private HashMap<Integer, ArrayList<AnchorInfo> > anchorsByPosition = new HashMap<Integer, ArrayList<AnchorInfo> >(); //主播列表
    /**
     * Must match the number of type constants below, and each constant must lie in 0 to 4, because
     * the list uses the type value as an index into its recycling pools.
     */
    final int viewTypeCount = 5; //布局类型数

    /**
     * Used for groups of one or two anchors, which fill two slots; the second slot is hidden when
     * there is only one.
     */
    final int typeThreeItems = 0; //两个主播展示
    /**
     * Used for five-anchor groups at even positions.
     */
    final int typeFiveRight = 1;    //五个主播展示
    /**
     * Used for five-anchor groups at odd positions, so five-anchor rows alternate between the two
     * mirrored layouts.
     */
    final int typeFiveLeft = 2;    //五个主播展示
    /**
     * Used for groups of three or more anchors that do not have exactly five; rows of three hide
     * the fourth slot.
     */
    final int typeFour = 3;    //4列展示
    /**
     * Used when a position has no anchors, including the single row shown for an empty map.
     */
    final int typeEmpty = 4;    //空

    /**
     * Shared by every avatar load: the same placeholder drawable shows while loading and for an
     * empty URL, and results are cached in memory and on disk.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Null until setItemClickListener is called; bindClickTags attaches whatever value it holds at
     * bind time.
     */
    private View.OnClickListener itemClickListener;

    /**
     * 构造
     *
     * @param context 上下文环境
     */
    public RenqiAnchorAdapter(Context context){
        super(context);
        // Stored separately from the superclass because getView and the size calculations below
        // read this field directly.
        this.context = context;
        //图片显示选项，默认图为 pic_small
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_small).showImageForEmptyUri(R.drawable.pic_small).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    }

    /**
     * 设置适配器数据
     *
     * @param anchors HashMap
     */
    public void setAnchors(HashMap<Integer, ArrayList<AnchorInfo> > anchors){
        // Clearing first drops rows the new map does not contain. putAll copies the map entries
        // but not the lists, so the adapter shares the caller's list objects.
        anchorsByPosition.clear();
        anchorsByPosition.putAll(anchors);
        // Makes the list ask again for the count, the types and the views, so the new grouping
        // takes effect.
        notifyDataSetChanged();
    }

    /**
     * Five layouts means five recycling pools, so getView is only handed a convertView that was
     * inflated for the same type.
     */
    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    /**
     * Reports one row when there is no data, so the empty-state row can still be shown.
     */
    @Override
    public int getCount() {
        return anchorsByPosition.size() == 0 ? 1 : anchorsByPosition.size();
    }

    /**
     * Rows are not exposed as items; every position yields null.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Picks the layout from the size of the position's group and, for five anchors, from the
     * parity of the position. For example, five anchors at position 0 give typeFiveRight, at
     * position 1 typeFiveLeft, four anchors give typeFour, two give typeThreeItems, and a missing
     * key gives typeEmpty.
     */
    @Override
    public int getItemViewType(int position) {
        // getAnchorList returns an empty list rather than null for a missing key, so size() here
        // is safe for every position getCount can produce.
        ArrayList<AnchorInfo> anchors = getAnchorList(position);
        if(anchors.size() == 0){
            return typeEmpty;
        }
        else if(anchors.size() == 5 && position % 2 == 0){
            return typeFiveRight;
        }
        else if(anchors.size() == 5 && position % 2 == 1){
            return typeFiveLeft;
        }
        else if(anchors.size() > 2){
            return typeFour;
        }
        else{
            return typeThreeItems;
        }
    }

    /**
     * The id is the row position itself, not an anchor id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取当前位置的主播
     *
     * @param position 当前位置
     * @return ArrayList<AnchorInfo>
     */
    private ArrayList<AnchorInfo> getAnchorList(int position){
        // Starts from a fresh empty list, so a position with no key yields an empty list instead
        // of null.
        ArrayList<AnchorInfo> anchorsTemp = new ArrayList<AnchorInfo>();
        // Scans the keys one by one. A match gives the same result as a direct lookup of position
        // in the map.
        Iterator<Integer> it= anchorsByPosition.keySet().iterator();
        while(it.hasNext()){
            if(position == Integer.parseInt(it.next().toString())){
                // Returns the list object held in the map, not a copy.
                anchorsTemp = anchorsByPosition.get(position);
                break;
            }
        }
        return anchorsTemp;
    }

    /**
     * Works in three passes over the same view type: inflate and cache a holder for a new row, or
     * fetch the cached holder from a recycled row, then bind data. Only the holder variable for
     * this type is non-null, and the bind pass reads only that one. Sizes, visibility, masks and
     * tags are set again on every call, because a recycled row still carries the previous row's
     * values.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TwoSlotHolder holder1 = null;
        FiveSlotHolder holder2 = null;
        FiveSlotHolder holder3 = null;
        FourSlotHolder holder4 = null;
        EmptyHolder holder5 = null;
        // Computed once so that all three switches agree on the layout and the holder class.
        int viewType = getItemViewType(position);
        if(convertView == null){
            switch (viewType){
                case typeThreeItems:
                    convertView = View.inflate(context, R.layout.renqi_anchor_item_three, null);
                    holder1 = new TwoSlotHolder();
                    // Each slot holds child views with the same ids, so lookups are scoped to the
                    // slot layout to reach that slot's own photo, mask and name.
                    holder1.firstSlot = (LinearLayout)convertView.findViewById(R.id.linearOne);
                    holder1.firstPhoto = (ImageView)holder1.firstSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder1.firstCover = (ImageView)holder1.firstSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder1.firstName = (TextView)holder1.firstSlot.findViewById(R.id.anchor_name);

                    holder1.secondSlot = (LinearLayout)convertView.findViewById(R.id.linearTwo);
                    holder1.secondPhoto = (ImageView)holder1.secondSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder1.secondCover = (ImageView)holder1.secondSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder1.secondName = (TextView)holder1.secondSlot.findViewById(R.id.anchor_name);
                    // Storing the holder as the tag lets later calls skip the findViewById lookups
                    // when this view is recycled.
                    convertView.setTag(holder1);
                    break;
                case typeFiveRight:
                    // This layout has a right-hand container, captured as rightLayout, whose
                    // height the bind pass sets.
                    convertView = View.inflate(context, R.layout.renqi_anchor_item_one, null);

                    // One holder class serves both five-slot layouts. Here only rightLayout is
                    // filled and leftLayout stays null.
                    holder3 = new FiveSlotHolder();
                    holder3.rightLayout = (LinearLayout)convertView.findViewById(R.id.right_linear_layout);

                    holder3.firstSlot = (LinearLayout)convertView.findViewById(R.id.linearOne);
                    holder3.firstPhoto = (ImageView)holder3.firstSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder3.firstCover = (ImageView)holder3.firstSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder3.firstName = (TextView)holder3.firstSlot.findViewById(R.id.anchor_name);

                    holder3.secondSlot = (LinearLayout)convertView.findViewById(R.id.linearTwo);
                    holder3.secondPhoto = (ImageView)holder3.secondSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder3.secondCover = (ImageView)holder3.secondSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder3.secondName = (TextView)holder3.secondSlot.findViewById(R.id.anchor_name);

                    holder3.thirdSlot = (LinearLayout)convertView.findViewById(R.id.linearThree);
                    holder3.thirdPhoto = (ImageView)holder3.thirdSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder3.thirdCover = (ImageView)holder3.thirdSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder3.thirdName = (TextView)holder3.thirdSlot.findViewById(R.id.anchor_name);

                    holder3.fourthSlot = (LinearLayout)convertView.findViewById(R.id.linearFour);
                    holder3.fourthPhoto = (ImageView)holder3.fourthSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder3.fourthCover = (ImageView)holder3.fourthSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder3.fourthName = (TextView)holder3.fourthSlot.findViewById(R.id.anchor_name);

                    holder3.fifthSlot = (LinearLayout)convertView.findViewById(R.id.linearFive);
                    holder3.fifthPhoto = (ImageView)holder3.fifthSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder3.fifthCover = (ImageView)holder3.fifthSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder3.fifthName = (TextView)holder3.fifthSlot.findViewById(R.id.anchor_name);
                    convertView.setTag(holder3);
                    break;
                case typeFiveLeft:
                    convertView = View.inflate(context, R.layout.renqi_anchor_item_two, null);
                    // In the left-hand variant only leftLayout is filled and rightLayout stays
                    // null.
                    holder2 = new FiveSlotHolder();
                    holder2.leftLayout = (LinearLayout)convertView.findViewById(R.id.left_linear_layout);
                    holder2.firstSlot = (LinearLayout)convertView.findViewById(R.id.linearOne);
                    holder2.firstPhoto = (ImageView)holder2.firstSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder2.firstCover = (ImageView)holder2.firstSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder2.firstName = (TextView)holder2.firstSlot.findViewById(R.id.anchor_name);

                    holder2.secondSlot = (LinearLayout)convertView.findViewById(R.id.linearTwo);
                    holder2.secondPhoto = (ImageView)holder2.secondSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder2.secondCover = (ImageView)holder2.secondSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder2.secondName = (TextView)holder2.secondSlot.findViewById(R.id.anchor_name);

                    holder2.thirdSlot = (LinearLayout)convertView.findViewById(R.id.linearThree);
                    holder2.thirdPhoto = (ImageView)holder2.thirdSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder2.thirdCover = (ImageView)holder2.thirdSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder2.thirdName = (TextView)holder2.thirdSlot.findViewById(R.id.anchor_name);

                    holder2.fourthSlot = (LinearLayout)convertView.findViewById(R.id.linearFour);
                    holder2.fourthPhoto = (ImageView)holder2.fourthSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder2.fourthCover = (ImageView)holder2.fourthSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder2.fourthName = (TextView)holder2.fourthSlot.findViewById(R.id.anchor_name);

                    holder2.fifthSlot = (LinearLayout)convertView.findViewById(R.id.linearFive);
                    holder2.fifthPhoto = (ImageView)holder2.fifthSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder2.fifthCover = (ImageView)holder2.fifthSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder2.fifthName = (TextView)holder2.fifthSlot.findViewById(R.id.anchor_name);
                    convertView.setTag(holder2);
                    break;
                case typeFour:
                    convertView = View.inflate(context, R.layout.renqi_anchor_item_four, null);
                    holder4 = new FourSlotHolder();
                    holder4.firstSlot = (LinearLayout)convertView.findViewById(R.id.linearOne);
                    holder4.firstPhoto = (ImageView)holder4.firstSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder4.firstCover = (ImageView)holder4.firstSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder4.firstName = (TextView)holder4.firstSlot.findViewById(R.id.anchor_name);

                    holder4.secondSlot = (LinearLayout)convertView.findViewById(R.id.linearTwo);
                    holder4.secondPhoto = (ImageView)holder4.secondSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder4.secondCover = (ImageView)holder4.secondSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder4.secondName = (TextView)holder4.secondSlot.findViewById(R.id.anchor_name);

                    holder4.thirdSlot = (LinearLayout)convertView.findViewById(R.id.linearThree);
                    holder4.thirdPhoto = (ImageView)holder4.thirdSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder4.thirdCover = (ImageView)holder4.thirdSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder4.thirdName = (TextView)holder4.thirdSlot.findViewById(R.id.anchor_name);

                    holder4.fourthSlot = (LinearLayout)convertView.findViewById(R.id.linearFour);
                    holder4.fourthPhoto = (ImageView)holder4.fourthSlot.findViewById(R.id.gridview_renqi_anchor_photo);
                    holder4.fourthCover = (ImageView)holder4.fourthSlot.findViewById(R.id.mengceng_anchor_photo);
                    holder4.fourthName = (TextView)holder4.fourthSlot.findViewById(R.id.anchor_name);
                    convertView.setTag(holder4);
                    break;
                // This case has no break of its own and falls into default, which only breaks.
                case typeEmpty:
                    holder5 = new EmptyHolder();
                    convertView = View.inflate(context, R.layout.null_style_layout, null);
                    holder5.emptyTip = (TextView)convertView.findViewById(R.id.null_tip);
                    convertView.setTag(holder5);
                default:
                    break;
            }
        }
        else
        {
            // The recycled view was inflated for this same type, so its tag is the matching holder
            // class and the cast holds.
            switch (viewType){
                case typeThreeItems:
                    holder1 = (TwoSlotHolder)convertView.getTag();
                    break;
                case typeFiveRight:
                    holder3 = (FiveSlotHolder)convertView.getTag();
                    break;
                case typeFiveLeft:
                    holder2 = (FiveSlotHolder)convertView.getTag();
                    break;
                case typeFour:
                    holder4 = (FourSlotHolder)convertView.getTag();
                    break;
                case typeEmpty:
                    holder5 = (EmptyHolder)convertView.getTag();
                    break;
                default:
                    break;
            }
        }

        switch (viewType){
            case typeThreeItems:
                // This type is used only for groups of one or two, so index 0 always exists.
                ArrayList<AnchorInfo> anchorsThree = getAnchorList(position);
                // Each slot is half the screen wide and made square by height, for example 1080 /
                // 2 = 540 pixels.
                int gridviewHeightThree = ToolUtils.getScreenWidth(context) / 2;
                // The cast assumes the slot's parent is a LinearLayout. Only the first slot's
                // height is set here.
                LinearLayout.LayoutParams slotParamsThree = (LinearLayout.LayoutParams)holder1.firstSlot.getLayoutParams();
                slotParamsThree.height = gridviewHeightThree;
                holder1.firstSlot.setLayoutParams(slotParamsThree);

                setImageHeight(holder1.firstPhoto, gridviewHeightThree);
                setImageHeight(holder1.firstCover, gridviewHeightThree);
                // 0 selects the large mask drawable, which suits these half-width slots.
                setOverlayImage(holder1.firstCover, 0);
                AnchorInfo anchorInfoThree1 = anchorsThree.get(0);
                ImageLoader.getInstance().displayImage(anchorInfoThree1.getAvatarUrl(), holder1.firstPhoto, imageOptions, null);
                String anchorChannelThree1 = anchorInfoThree1.getChannel();
                holder1.firstName.setText(anchorInfoThree1.getName());
                setPlatformIcon(holder1.firstName, anchorChannelThree1);
                // Rank labels assume each of the first three rows covers five ranks, so row p,
                // slot k is labelled rank 5p + k + 1; for example row 1, slot 0 gives 第六位 (sixth).
                // Rows after the third store a null label.
                if(position == 0){
                    bindClickTags(holder1.firstPhoto, anchorInfoThree1.getAnchorId(), anchorInfoThree1.getAccountId(), "第一位");
                }
                else if(position == 1){
                    bindClickTags(holder1.firstPhoto, anchorInfoThree1.getAnchorId(), anchorInfoThree1.getAccountId(), "第六位");
                }
                else if(position == 2){
                    bindClickTags(holder1.firstPhoto, anchorInfoThree1.getAnchorId(), anchorInfoThree1.getAccountId(), "第十一位");
                }
                else{
                    bindClickTags(holder1.firstPhoto, anchorInfoThree1.getAnchorId(), anchorInfoThree1.getAccountId(), null);
                }
                // INVISIBLE keeps the empty slot's space in the layout, so the first slot does not
                // stretch into it.
                if(anchorsThree.size() == 1){
                    holder1.secondSlot.setVisibility(View.INVISIBLE);
                }
                else if(anchorsThree.size() == 2){
                    // Made visible again because a recycled row may have hidden this slot for a
                    // one-anchor group.
                    holder1.secondSlot.setVisibility(View.VISIBLE);
                    setImageHeight(holder1.secondPhoto, gridviewHeightThree);
                    setImageHeight(holder1.secondCover, gridviewHeightThree);
                    setOverlayImage(holder1.secondCover, 0);
                    AnchorInfo anchorInfoThree2 = anchorsThree.get(1);
                    ImageLoader.getInstance().displayImage(anchorInfoThree2.getAvatarUrl(), holder1.secondPhoto, imageOptions, null);
                    String anchorChannelThree2 = anchorInfoThree2.getChannel();
                    holder1.secondName.setText(anchorInfoThree2.getName());
                    setPlatformIcon(holder1.secondName, anchorChannelThree2);
                    if(position == 0){
                        bindClickTags(holder1.secondPhoto, anchorInfoThree2.getAnchorId(), anchorInfoThree2.getAccountId(), "第二位");
                    }
                    else if(position == 1){
                        bindClickTags(holder1.secondPhoto, anchorInfoThree2.getAnchorId(), anchorInfoThree2.getAccountId(), "第七位");
                    }
                    else if(position == 2){
                        bindClickTags(holder1.secondPhoto, anchorInfoThree2.getAnchorId(), anchorInfoThree2.getAccountId(), "第十二位");
                    }
                    else{
                        bindClickTags(holder1.secondPhoto, anchorInfoThree2.getAnchorId(), anchorInfoThree2.getAccountId(), null);
                    }
                }
                break;
            case typeFiveRight:
                // Only groups of exactly five reach this layout, so indices 0 to 4 exist.
                ArrayList<AnchorInfo> anchorsRight = getAnchorList(position);
                // Half the screen width, for example 1080 / 2 = 540 pixels. It is used both as the
                // right container's height and as the side of the first, square photo.
                int contentWidth = ToolUtils.getScreenWidth(context) / 2;
                int rightPadding = (contentWidth - ToolUtils.dpToPx(context, 1.0f)) / 2;
                LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams)holder3.rightLayout.getLayoutParams();
                rightParams.height = contentWidth;
                holder3.rightLayout.setLayoutParams(rightParams);

                // Only the first slot gets an explicit square size. The other four keep the sizes
                // given by the inflated layout.
                setSquareSize(holder3.firstPhoto, contentWidth);

                setSquareSize(holder3.firstCover, contentWidth);
                setOverlayImage(holder3.firstCover, 0);
                AnchorInfo anchorInfoFour1 = anchorsRight.get(0);
                ImageLoader.getInstance().displayImage(anchorInfoFour1.getAvatarUrl(), holder3.firstPhoto, imageOptions, null);
                String anchorChannelFour1 = anchorInfoFour1.getChannel();
                setPlatformIcon(holder3.firstName, anchorChannelFour1);
                holder3.firstName.setText(anchorInfoFour1.getName());
                // Only even positions arrive here, so position 0 gets ranks one to five and
                // position 2 ranks eleven to fifteen. Every other even row gets a null label.
                if(position == 0){
                    bindClickTags(holder3.firstPhoto, anchorInfoFour1.getAnchorId(), anchorInfoFour1.getAccountId(), "第一位");
                }
                else if(position == 2){
                    bindClickTags(holder3.firstPhoto, anchorInfoFour1.getAnchorId(), anchorInfoFour1.getAccountId(), "第十一位");
                }
                else{
                    bindClickTags(holder3.firstPhoto, anchorInfoFour1.getAnchorId(), anchorInfoFour1.getAccountId(), null);
                }


                // Slots two to five use the small mask (value 1) and get no size from code.
                setOverlayImage(holder3.secondCover, 1);
                AnchorInfo anchorInfoFour2 = anchorsRight.get(1);
                ImageLoader.getInstance().displayImage(anchorInfoFour2.getAvatarUrl(), holder3.secondPhoto, imageOptions, null);
                String anchorChannelFour2 = anchorInfoFour2.getChannel();
                setPlatformIcon(holder3.secondName, anchorChannelFour2);
                holder3.secondName.setText(anchorInfoFour2.getName());
                if(position == 0){
                    bindClickTags(holder3.secondPhoto, anchorInfoFour2.getAnchorId(), anchorInfoFour2.getAccountId(), "第二位");
                }
                else if(position == 2){
                    bindClickTags(holder3.secondPhoto, anchorInfoFour2.getAnchorId(), anchorInfoFour2.getAccountId(), "第十二位");
                }
                else{
                    bindClickTags(holder3.secondPhoto, anchorInfoFour2.getAnchorId(), anchorInfoFour2.getAccountId(), null);
                }

                setOverlayImage(holder3.thirdCover, 1);
                AnchorInfo anchorInfoFour3 = anchorsRight.get(2);
                ImageLoader.getInstance().displayImage(anchorInfoFour3.getAvatarUrl(), holder3.thirdPhoto, imageOptions, null);
                String anchorChannelFour3 = anchorInfoFour3.getChannel();
                setPlatformIcon(holder3.thirdName, anchorChannelFour3);
                holder3.thirdName.setText(anchorInfoFour3.getName());
                if(position == 0){
                    bindClickTags(holder3.thirdPhoto, anchorInfoFour3.getAnchorId(), anchorInfoFour3.getAccountId(), "第三位");
                }
                else if(position == 2){
                    bindClickTags(holder3.thirdPhoto, anchorInfoFour3.getAnchorId(), anchorInfoFour3.getAccountId(), "第十三位");
                }
                else{
                    bindClickTags(holder3.thirdPhoto, anchorInfoFour3.getAnchorId(), anchorInfoFour3.getAccountId(), null);
                }

                setOverlayImage(holder3.fourthCover, 1);
                AnchorInfo anchorInfoFour4 = anchorsRight.get(3);
                ImageLoader.getInstance().displayImage(anchorInfoFour4.getAvatarUrl(), holder3.fourthPhoto, imageOptions, null);
                String anchorChannelFour4 = anchorInfoFour4.getChannel();
                setPlatformIcon(holder3.fourthName, anchorChannelFour4);
                holder3.fourthName.setText(anchorInfoFour4.getName());
                if(position == 0){
                    bindClickTags(holder3.fourthPhoto, anchorInfoFour4.getAnchorId(), anchorInfoFour4.getAccountId(), "第四位");
                }
                else if(position == 2){
                    bindClickTags(holder3.fourthPhoto, anchorInfoFour4.getAnchorId(), anchorInfoFour4.getAccountId(), "第十四位");
                }
                else{
                    bindClickTags(holder3.fourthPhoto, anchorInfoFour4.getAnchorId(), anchorInfoFour4.getAccountId(), null);
                }

                setOverlayImage(holder3.fifthCover, 1);
                AnchorInfo anchorInfoFour5 = anchorsRight.get(4);
                ImageLoader.getInstance().displayImage(anchorInfoFour5.getAvatarUrl(), holder3.fifthPhoto, imageOptions, null);
                String anchorChannelFour5 = anchorInfoFour5.getChannel();
                setPlatformIcon(holder3.fifthName, anchorChannelFour5);
                holder3.fifthName.setText(anchorInfoFour5.getName());
                if(position == 0){
                    bindClickTags(holder3.fifthPhoto, anchorInfoFour5.getAnchorId(), anchorInfoFour5.getAccountId(), "第五位");
                }
                else if(position == 2){
                    bindClickTags(holder3.fifthPhoto, anchorInfoFour5.getAnchorId(), anchorInfoFour5.getAccountId(), "第十五位");
                }
                else{
                    bindClickTags(holder3.fifthPhoto, anchorInfoFour5.getAnchorId(), anchorInfoFour5.getAccountId(), null);
                }
                break;
            case typeFiveLeft:

                // Only groups of exactly five at odd positions reach this layout.
                ArrayList<AnchorInfo> anchorsLeft = getAnchorList(position);
                // Half of the screen width less 1 dp. For example, with a 1080-pixel screen and 1
                // dp as 3 pixels, (1080 - 3) / 2 = 538 after integer division. It becomes the left
                // container's height and the first image's height.
                int leftContentWidth = (ToolUtils.getScreenWidth(context) - ToolUtils.dpToPx(context, 1.0f)) / 2;
                int leftContentMargin = leftContentWidth / 2;
                LinearLayout.LayoutParams leftParams = null;
                leftParams = (LinearLayout.LayoutParams)holder2.leftLayout.getLayoutParams();
                leftParams.height = leftContentWidth;
                holder2.leftLayout.setLayoutParams(leftParams);

                setImageHeight(holder2.firstPhoto, leftContentWidth);
                setImageHeight(holder2.firstCover, leftContentWidth);
                setOverlayImage(holder2.firstCover, 0);
                AnchorInfo anchorInfo1 = anchorsLeft.get(0);
                ImageLoader.getInstance().displayImage(anchorInfo1.getAvatarUrl(), holder2.firstPhoto, imageOptions, null);
                String anchorChannel1 = anchorInfo1.getChannel();
                holder2.firstName.setText(anchorInfo1.getName());
                setPlatformIcon(holder2.firstName, anchorChannel1);
                // Only odd positions arrive here, and only row 1 falls within the first three
                // rows, so it alone gets labels six to ten. Every other odd row gets null.
                if(position == 1){
                    bindClickTags(holder2.firstPhoto, anchorInfo1.getAnchorId(), anchorInfo1.getAccountId(), "第六位");
                }
                else{
                    bindClickTags(holder2.firstPhoto, anchorInfo1.getAnchorId(), anchorInfo1.getAccountId(), null);
                }

                // As in the right-hand variant, the four smaller slots get the small mask and keep
                // the heights from the layout.
                setOverlayImage(holder2.secondCover, 1);
                AnchorInfo anchorInfo2 = anchorsLeft.get(1);
                ImageLoader.getInstance().displayImage(anchorInfo2.getAvatarUrl(), holder2.secondPhoto, imageOptions, null);
                String anchorChannel2 = anchorInfo2.getChannel();
                holder2.secondName.setText(anchorInfo2.getName());
                setPlatformIcon(holder2.secondName, anchorChannel2);
                if(position == 1){
                    bindClickTags(holder2.secondPhoto, anchorInfo2.getAnchorId(), anchorInfo2.getAccountId(), "第七位");
                }
                else{
                    bindClickTags(holder2.secondPhoto, anchorInfo2.getAnchorId(), anchorInfo2.getAccountId(), null);
                }

                setOverlayImage(holder2.thirdCover, 1);
                AnchorInfo anchorInfo3 = anchorsLeft.get(2);
                ImageLoader.getInstance().displayImage(anchorInfo3.getAvatarUrl(), holder2.thirdPhoto, imageOptions, null);
                String anchorChannel3 = anchorInfo3.getChannel();
                holder2.thirdName.setText(anchorInfo3.getName());
                setPlatformIcon(holder2.thirdName, anchorChannel3);
                if(position == 1){
                    bindClickTags(holder2.thirdPhoto, anchorInfo3.getAnchorId(), anchorInfo3.getAccountId(), "第八位");
                }
                else{
                    bindClickTags(holder2.thirdPhoto, anchorInfo3.getAnchorId(), anchorInfo3.getAccountId(), null);
                }

                setOverlayImage(holder2.fourthCover, 1);
                AnchorInfo anchorInfo4 = anchorsLeft.get(3);
                ImageLoader.getInstance().displayImage(anchorInfo4.getAvatarUrl(), holder2.fourthPhoto, imageOptions, null);
                String anchorChannel4 = anchorInfo4.getChannel();
                holder2.fourthName.setText(anchorInfo4.getName());
                setPlatformIcon(holder2.fourthName, anchorChannel4);
                if(position == 1){
                    bindClickTags(holder2.fourthPhoto, anchorInfo4.getAnchorId(), anchorInfo4.getAccountId(), "第九位");
                }
                else{
                    bindClickTags(holder2.fourthPhoto, anchorInfo4.getAnchorId(), anchorInfo4.getAccountId(), null);
                }

                setOverlayImage(holder2.fifthCover, 1);
                AnchorInfo anchorInfo5 = anchorsLeft.get(4);
                ImageLoader.getInstance().displayImage(anchorInfo5.getAvatarUrl(), holder2.fifthPhoto, imageOptions, null);
                String anchorChannel5 = anchorInfo5.getChannel();
                holder2.fifthName.setText(anchorInfo5.getName());
                setPlatformIcon(holder2.fifthName, anchorChannel5);
                if(position == 1){
                    bindClickTags(holder2.fifthPhoto, anchorInfo5.getAnchorId(), anchorInfo5.getAccountId(), "第十位");
                }
                else{
                    bindClickTags(holder2.fifthPhoto, anchorInfo5.getAnchorId(), anchorInfo5.getAccountId(), null);
                }
                break;
            case typeFour:
                // Groups here have at least three anchors, so indices 0 to 2 are read
                // unconditionally and index 3 only when the size is four.
                ArrayList<AnchorInfo> anchorsFour = getAnchorList(position);
                // Four columns share the screen width less 3 dp. For example, with a 1080-pixel
                // screen and 3 dp as 9 pixels, (1080 - 9) / 4 = 267, which is used as each image's
                // height.
                int fourItemWidth = (ToolUtils.getScreenWidth(context) - ToolUtils.dpToPx(context, 3.0f)) / 4;

                // Sets only the first slot's height in its LinearLayout parent.
                LinearLayout.LayoutParams fourSlotParams = (LinearLayout.LayoutParams)holder4.firstSlot.getLayoutParams();
                fourSlotParams.height = fourItemWidth;
                holder4.firstSlot.setLayoutParams(fourSlotParams);

                setImageHeight(holder4.firstPhoto, fourItemWidth);
                setImageHeight(holder4.firstCover, fourItemWidth);
                // All four slots use the small mask, unlike the first slot of the other layouts.
                setOverlayImage(holder4.firstCover, 1);
                AnchorInfo anchorInfoFour1_1 = anchorsFour.get(0);
                ImageLoader.getInstance().displayImage(anchorInfoFour1_1.getAvatarUrl(), holder4.firstPhoto, imageOptions, null);
                String anchorChannelFour1_1 = anchorInfoFour1_1.getChannel();
                setPlatformIcon(holder4.firstName, anchorChannelFour1_1);
                holder4.firstName.setText(anchorInfoFour1_1.getName());
                // Same rank scheme as the two-slot rows: positions 0, 1 and 2 start at ranks one,
                // six and eleven, and later rows get null.
                if(position == 0){
                    bindClickTags(holder4.firstPhoto, anchorInfoFour1_1.getAnchorId(), anchorInfoFour1_1.getAccountId(), "第一位");
                }
                else if(position == 1){
                    bindClickTags(holder4.firstPhoto, anchorInfoFour1_1.getAnchorId(), anchorInfoFour1_1.getAccountId(), "第六位");
                }
                else if(position == 2){
                    bindClickTags(holder4.firstPhoto, anchorInfoFour1_1.getAnchorId(), anchorInfoFour1_1.getAccountId(), "第十一位");
                }
                else{
                    bindClickTags(holder4.firstPhoto, anchorInfoFour1_1.getAnchorId(), anchorInfoFour1_1.getAccountId(), null);
                }

                setImageHeight(holder4.secondPhoto, fourItemWidth);
                setImageHeight(holder4.secondCover, fourItemWidth);
                setOverlayImage(holder4.secondCover, 1);
                AnchorInfo anchorInfoFour2_1 = anchorsFour.get(1);
                ImageLoader.getInstance().displayImage(anchorInfoFour2_1.getAvatarUrl(), holder4.secondPhoto, imageOptions, null);
                String anchorChannelFour2_1 = anchorInfoFour2_1.getChannel();
                holder4.secondName.setText(anchorInfoFour2_1.getName());
                setPlatformIcon(holder4.secondName, anchorChannelFour2_1);
                if(position == 0){
                    bindClickTags(holder4.secondPhoto, anchorInfoFour2_1.getAnchorId(), anchorInfoFour2_1.getAccountId(), "第二位");
                }
                else if(position == 1){
                    bindClickTags(holder4.secondPhoto, anchorInfoFour2_1.getAnchorId(), anchorInfoFour2_1.getAccountId(), "第七位");
                }
                else if(position == 2){
                    bindClickTags(holder4.secondPhoto, anchorInfoFour2_1.getAnchorId(), anchorInfoFour2_1.getAccountId(), "第十二位");
                }
                else{
                    bindClickTags(holder4.secondPhoto, anchorInfoFour2_1.getAnchorId(), anchorInfoFour2_1.getAccountId(), null);
                }

                setImageHeight(holder4.thirdPhoto, fourItemWidth);
                setImageHeight(holder4.thirdCover, fourItemWidth);
                setOverlayImage(holder4.thirdCover, 1);
                AnchorInfo anchorInfoFour3_1 = anchorsFour.get(2);
                ImageLoader.getInstance().displayImage(anchorInfoFour3_1.getAvatarUrl(), holder4.thirdPhoto, imageOptions, null);
                String anchorChannelFour3_1 = anchorInfoFour3_1.getChannel();
                holder4.thirdName.setText(anchorInfoFour3_1.getName());
                setPlatformIcon(holder4.thirdName, anchorChannelFour3_1);
                if(position == 0){
                    bindClickTags(holder4.thirdPhoto, anchorInfoFour3_1.getAnchorId(), anchorInfoFour3_1.getAccountId(), "第三位");
                }
                else if(position == 1){
                    bindClickTags(holder4.thirdPhoto, anchorInfoFour3_1.getAnchorId(), anchorInfoFour3_1.getAccountId(), "第八位");
                }
                else if(position == 2){
                    bindClickTags(holder4.thirdPhoto, anchorInfoFour3_1.getAnchorId(), anchorInfoFour3_1.getAccountId(), "第十三位");
                }
                else{
                    bindClickTags(holder4.thirdPhoto, anchorInfoFour3_1.getAnchorId(), anchorInfoFour3_1.getAccountId(), null);
                }

                // A three-anchor group hides the fourth slot but keeps its space, so the other
                // three columns keep their width.
                if(anchorsFour.size() == 3){
                    holder4.fourthSlot.setVisibility(View.INVISIBLE);
                }
                else if(anchorsFour.size() == 4){
                    // Shown again because a recycled row may have hidden it for a three-anchor
                    // group.
                    holder4.fourthSlot.setVisibility(View.VISIBLE);
                    setImageHeight(holder4.fourthPhoto, fourItemWidth);
                    setImageHeight(holder4.fourthCover, fourItemWidth);
                    setOverlayImage(holder4.fourthCover, 1);
                    AnchorInfo anchorInfoFour4_1 = anchorsFour.get(3);
                    ImageLoader.getInstance().displayImage(anchorInfoFour4_1.getAvatarUrl(), holder4.fourthPhoto, imageOptions, null);
                    String anchorChannelFour4_1 = anchorInfoFour4_1.getChannel();
                    holder4.fourthName.setText(anchorInfoFour4_1.getName());
                    setPlatformIcon(holder4.fourthName, anchorChannelFour4_1);
                    if(position == 0){
                        bindClickTags(holder4.fourthPhoto, anchorInfoFour4_1.getAnchorId(), anchorInfoFour4_1.getAccountId(), "第四位");
                    }
                    else if(position == 1){
                        bindClickTags(holder4.fourthPhoto, anchorInfoFour4_1.getAnchorId(), anchorInfoFour4_1.getAccountId(), "第九位");
                    }
                    else if(position == 2){
                        bindClickTags(holder4.fourthPhoto, anchorInfoFour4_1.getAnchorId(), anchorInfoFour4_1.getAccountId(), "第十四位");
                    }
                    else{
                        bindClickTags(holder4.fourthPhoto, anchorInfoFour4_1.getAnchorId(), anchorInfoFour4_1.getAccountId(), null);
                    }
                }
                break;

            case typeEmpty:
                // The cast assumes the tip's parent in the empty layout is a LinearLayout.
                LinearLayout.LayoutParams emptyParams = (LinearLayout.LayoutParams)holder5.emptyTip.getLayoutParams();
                // Gives the message most of the screen height: the full screen height minus 160
                // dp.
                emptyParams.height = ToolUtils.getScreenHeight(context) - ToolUtils.dpToPx(context, 160.0f);
                holder5.emptyTip.setLayoutParams(emptyParams);
                // Text meaning that there are no popular anchors yet.
                holder5.emptyTip.setText("暂无人气主播");
                break;

            default:
                break;
        }

        return convertView;
    }

    /**
     * 设置事件监听者
     *
     * @param listener 事件监听者
     */
    public void setItemClickListener(View.OnClickListener listener){
        // Used only by bindClickTags during getView, so rows bound before this call keep the
        // listener they had until they are bound again.
        this.itemClickListener = listener;
    }


    /**
     * 设置图片为正方形
     *
     * @param v 图片组件
     * @param width 宽度
     */
    private void setSquareSize(ImageView v, int width) {
        // The cast requires the image's direct parent to be a FrameLayout; any other parent throws
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
        params.width = width;
        params.height = width;
        v.setLayoutParams(params);
    }

    /**
     * Sets the height only and leaves the width to the layout. It has the same FrameLayout parent
     * requirement as setSquareSize.
     */
    private void setImageHeight(ImageView v, int height){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
        params.height = height;
        v.setLayoutParams(params);
    }

    /**
     * 设置图片覆盖层
     *
     * @param v 图片组件
     * @param position 0：大图遮罩；1：小图遮罩
     */
    private void setOverlayImage(ImageView v, int position) {
        // Despite its name, the parameter picks the mask size: 0 gives the large mask, and every
        // other value gives the small one.
        if(position == 0){
            v.setImageResource(R.drawable.big_mongolia_layor);
        }
        else{
            v.setImageResource(R.drawable.small_mongolia_layor);
        }
    }

    /**
     * 设置平台图标
     *
     * @param v 文本组件
     * @param channel 渠道名称
     */
    private void setPlatformIcon(TextView v, String channel){
        // A null channel throws here. A channel that matches none of these names clears the icon
        // a recycled text view showed before.
        if(channel.equals("YY")){
            // A matching channel puts its icon in the right-hand drawable slot, after the name
            // text. The other three slots are passed as 0, which leaves them empty.
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.yy_small, 0);
        }
        else if(channel.equals("繁星")){
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fx_small, 0);
        }
        else if(channel.equals("我秀")){
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.wx_small, 0);
        }
        else if(channel.equals("6间房")){
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jf_small, 0);
        }
        else if(channel.equals("齐齐互动")){
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.qiqi_t, 0);
        }
        else if(channel.equals("新浪秀场")){
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sina_t, 0);
        }
        else if(channel.equals("9158")){
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jiuyi_t, 0);
        }
        else {
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * 绑定事件参数
     *
     * @param v 图片组件
     * @param anchorId 主播ID
     * @param accountId 帐号ID
     * @param postionName 人气位次
     */
    private void bindClickTags(ImageView v, int anchorId, int accountId, String postionName){
        // Keyed tags need resource ids as keys, which these R.id values are. The shared listener
        // can then tell which anchor was tapped by reading these tags from the clicked view.
        v.setTag(R.id.renqi_anchorId_key, anchorId);
        v.setTag(R.id.renqi_accountId_key, accountId);
        // Written on every bind, even when null, so a recycled photo never keeps an earlier row's
        // rank label.
        v.setTag(R.id.renqi_anchor_detailname_key, postionName);
        // Every photo shares the one listener. If it is still null, this clears any listener left
        // on a recycled photo.
        v.setOnClickListener(itemClickListener);
    }


    /**
     * Holds the views of the one-or-two-anchor layout: a slot container, photo, mask and name for
     * each of its two slots.
     */
    private static class TwoSlotHolder{
        LinearLayout firstSlot;
        LinearLayout secondSlot;
        ImageView firstPhoto;
        ImageView firstCover;
        ImageView secondPhoto;
        ImageView secondCover;
        TextView firstName;
        TextView secondName;
    }

    /**
     * Shared by both five-anchor layouts. Exactly one of leftLayout and rightLayout is set,
     * matching the layout that was inflated.
     */
    private static class FiveSlotHolder{
        LinearLayout leftLayout;
        LinearLayout rightLayout;
        LinearLayout firstSlot;
        LinearLayout secondSlot;
        LinearLayout thirdSlot;
        LinearLayout fourthSlot;
        LinearLayout fifthSlot;
        ImageView firstPhoto;
        ImageView firstCover;
        ImageView secondPhoto;
        ImageView secondCover;
        ImageView thirdPhoto;
        ImageView thirdCover;
        ImageView fourthPhoto;
        ImageView fourthCover;
        ImageView fifthPhoto;
        ImageView fifthCover;
        TextView firstName;
        TextView secondName;
        TextView thirdName;
        TextView fourthName;
        TextView fifthName;
    }

    /**
     * Holds the views of the four-column layout. fourthSlot is kept so that three-anchor groups
     * can hide it.
     */
    private static class FourSlotHolder{
        LinearLayout firstSlot;
        LinearLayout secondSlot;
        LinearLayout thirdSlot;
        LinearLayout fourthSlot;
        ImageView firstPhoto;
        ImageView firstCover;
        ImageView secondPhoto;
        ImageView secondCover;
        ImageView thirdPhoto;
        ImageView thirdCover;
        ImageView fourthPhoto;
        ImageView fourthCover;
        TextView firstName;
        TextView secondName;
        TextView thirdName;
        TextView fourthName;
    }

    /**
     * Holds only the message view of the empty-state layout.
     */
    private static class EmptyHolder{
        TextView emptyTip;
    }
}
