/*
 * Shows anchor search results, held as JSON objects, in a list view. setData replaces the whole
 * list and refreshes it. When the list is empty, getCount reports one row and getView inflates a
 * placeholder layout for it. Result rows are recycled through a holder stored as the view's tag.
 * Each row is filled with a nickname, a fan count, a platform badge and an avatar loaded by the
 * image loader, or is cleared if the JSON lacks a required field. The follow area of each row is
 * hidden but is still tagged and given the shared click listener.
 */
package com.kk.zhubojie.mine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.component.views.CircleImageView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.BaseAnchorAdapter;
import com.kk.zhubojie.utils.ToolUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnchorSearchAdapter extends BaseAnchorAdapter {
    private List<JSONObject> data = new ArrayList<>();
    private Context context = null;
    private View.OnClickListener clickListener;
    private DisplayImageOptions avatarOptions;
    /**
     * There are two row types, placeholder and result, so the list view only recycles a row into
     * another row of the same type.
     */
    final int typeCount = 2;
    final int typeEmpty = 0;
    final int typeItem = 1;

    public AnchorSearchAdapter(Context context) {
        super(context);

        this.context = context;
        // Avatars show the big user picture while loading and when the URL is null, and they are
        // cached in memory and on disk.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user_pic_big)
                .showImageForEmptyUri(R.drawable.user_pic_big)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * are not seen until setData runs again.
     */
    public void setData(List<JSONObject> data) {
        this.data.clear();
        this.data.addAll(data);
        this.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return typeCount;
    }


    @Override
    public int getCount() {
        // An empty list still reports one row, which getView turns into the placeholder.
        return data == null || data.size() == 0 ? 1 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, never on the position, so all rows
        // share one type at any moment.
        if (data == null || data.size() == 0) {
            return typeEmpty;
        } else {
            return typeItem;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        AnchorViewHolder viewHolder;
        View view;
        switch (type) {
            case typeEmpty:
                // The placeholder is inflated fresh on every call; convertView is not reused for
                // it.
                view = View.inflate(context, R.layout.no_content_style_layout, null);
                break;

            case typeItem:
                if (convertView == null) {
                    view = View.inflate(context, R.layout.search_anchor_item, null);
                    viewHolder = new AnchorViewHolder();
                    viewHolder.fansText = (TextView) view.findViewById(R.id.search_anchor_fans);
                    viewHolder.nameText = (TextView) view.findViewById(R.id.search_anchor_name);
                    viewHolder.avatar = (CircleImageView) view.findViewById(R.id.anchros_head_img);
                    viewHolder.attentionLayout = (LinearLayout) view.findViewById(R.id.attentionLinear);

                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (AnchorViewHolder) view.getTag();
                }
                //隐藏关注按钮
                viewHolder.attentionLayout.setVisibility(View.GONE);
                // In result mode getCount equals the list size, so position is a valid index.
                JSONObject jsonObject = data.get(position);

                try {
                    // 字段缺失时抛出异常，跳过后续显示
                    jsonObject.getInt("following_anchor_id");
                    // isNull is true both for a missing key and for a JSON null, so the fan count
                    // is blanked in either case rather than throwing.
                    if (!jsonObject.isNull("follower_count")) {
                        int fans = jsonObject.getInt("follower_count");
                        viewHolder.fansText.setText("粉丝数：" + ToolUtils.formatCount(fans));
                    } else {
                        viewHolder.fansText.setText("");
                    }

                    String nikeName = jsonObject.getString("nickname");
                    String platform = jsonObject.getString("platform_name");
                    viewHolder.nameText.setText(nikeName);

                    // Each known platform name picks a badge drawn to the right of the nickname.
                    // Any other name clears the badge, so a recycled row does not keep the
                    // previous one.
                    if (platform.equals("YY")) {
                        viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.yy, 0);
                    } else if (platform.equals("繁星")) {
                        viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fx, 0);
                    } else if (platform.equals("我秀")) {
                        viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.wx, 0);
                    } else if (platform.equals("6间房")) {
                        viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.liujianfang, 0);
                    } else if (platform.equals("齐齐互动")) {
                        viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.qiqi, 0);
                    } else if (platform.equals("新浪秀场")) {
                        viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sinazhi, 0);
                    } else if (platform.equals("9158")) {
                        viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jiuyi, 0);
                    } else {
                        viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    String headUrl = null;
                    // A null URL makes the loader show the empty-URI placeholder image.
                    if (!jsonObject.isNull("logo_image_url")) {
                        headUrl = jsonObject.getString("logo_image_url");
                    }

                    viewHolder.avatar.setBorderColor(0xFFDDE0E3);
                    viewHolder.avatar.setBorderWidth(ToolUtils.dpToPx(context, 2.0F));
                    ImageLoader.getInstance().displayImage(headUrl, viewHolder.avatar, avatarOptions, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Clearing every field keeps a recycled row from showing the previous item's
                    // data when this item fails to parse.
                    viewHolder.nameText.setText("");
                    viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    viewHolder.fansText.setText("");
                    ImageLoader.getInstance().displayImage(null, viewHolder.avatar, avatarOptions, null);
                }

                // The row's position and a false value are stored on the follow layout under two
                // id keys. These tags are rewritten on every bind, so a recycled row never carries
                // an old position.
                viewHolder.attentionLayout.setTag(R.id.anchor_head_key, position);
                viewHolder.attentionLayout.setTag(R.id.isattention_anchor_key, false);
                viewHolder.attentionLayout.setOnClickListener(clickListener);
                break;
            default:
                view = convertView;
                break;
        }
        return view;
    }

    private static class AnchorViewHolder {
        private CircleImageView avatar;
        private TextView nameText;
        private TextView fansText;
        private LinearLayout attentionLayout;
    }
}
