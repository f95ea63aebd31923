/*
 * Shows the user's comment and reply messages, each a JSON object, in a list view, with a
 * placeholder row when the list is empty. Each result row keeps a holder under its plain tag and
 * its own click listener under the repler_name id tag. On each bind, getView points that listener
 * at the current item. It then fills in the commenter's avatar and name, a relative time, the
 * comment text, and the target post's author, title and thumbnail. Any missing or mistyped field
 * clears the row's text and images. Clicks on the row, avatar, name or reply button open the post
 * detail or the commenter's home page, using ids read from the same JSON.
 */
package com.kk.zhubojie.mine;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.component.views.CircleImageView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.BaseAnchorAdapter;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.detail.DynamicDetailActivity;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentMessageAdapter extends BaseAnchorAdapter {

    private List<JSONObject> comments = new ArrayList<>();
    private Context context = null;
    private DisplayImageOptions avatarOptions;
    final int typeCount = 2;
    final int typeEmpty = 0;
    final int typeItem = 1;

    public CommentMessageAdapter(Context context) {
        super(context);
        this.context = context;
        // One option set serves both the avatar and the post thumbnail, so both show the default
        // user picture while loading, on failure and for a null URL.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.user_pic_default)
                .showImageOnLoading(R.drawable.user_pic_default)
                .showImageForEmptyUri(R.drawable.user_pic_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Copies the elements into the adapter's own list and refreshes the view.
     */
    public void setData(List<JSONObject> comments) {
        this.comments.clear();
        this.comments.addAll(comments);
        this.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return typeCount;
    }


    @Override
    public int getCount() {
        // An empty list reports one row so the placeholder layout can be shown.
        return comments == null || comments.size() == 0 ? 1 : comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is chosen by list emptiness alone, which matches getCount: with no items, the
        // single row is the placeholder.
        if (comments.size() == 0) {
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
        CommentViewHolder holder;
        CommentClickListener listener;
        View view;
        switch (type) {
            case typeEmpty:
                // The placeholder is inflated anew on each call; convertView is not reused for it.
                view = View.inflate(context, R.layout.empty_style_layout, null);
                break;

            case typeItem:
                if (convertView == null) {
                    view = View.inflate(context, R.layout.mycomment_item, null);
                    holder = new CommentViewHolder();
                    // One listener is created per inflated row and stays with it through
                    // recycling; setData below points it at whichever item the row shows now.
                    listener = new CommentClickListener();

                    holder.avatar = (CircleImageView) view.findViewById(R.id.repler_item_userhead);
                    holder.nameText = (TextView) view.findViewById(R.id.repler_name);
                    holder.timeText = (TextView) view.findViewById(R.id.reply_time);
                    holder.contentText = (TextView) view.findViewById(R.id.reply_content);
                    holder.dynamicNameText = (TextView) view.findViewById(R.id.dynamic_name);
                    holder.dynamicContentText = (TextView) view.findViewById(R.id.dynamic_content);
                    holder.replyTypeIcon = (ImageView) view.findViewById(R.id.img_tip);
                    holder.dynamicImage = (ImageView) view.findViewById(R.id.dynamic_img);
                    holder.replyButton = (Button) view.findViewById(R.id.reply);
                    holder.messageLayout = (LinearLayout) view.findViewById(R.id.messageLinear);

                    view.setTag(holder);
                    // The listener is keyed by an id resource, so this tag sits beside the holder
                    // tag without replacing it.
                    view.setTag(R.id.repler_name, listener);
                } else {
                    view = convertView;
                    holder = (CommentViewHolder) view.getTag();
                    listener = (CommentClickListener) view.getTag(R.id.repler_name);
                }

                JSONObject jsonObject = comments.get(position);

                // Any missing or mistyped field throws JSONException, and the views of the row
                // are then cleared.
                try {
                    // Listeners are bound before any field is parsed, so even a row that fails
                    // below still responds to clicks with its own item's data.
                    listener.setData(jsonObject);
                    holder.messageLayout.setOnClickListener(listener);
                    holder.avatar.setOnClickListener(listener);
                    holder.nameText.setOnClickListener(listener);
                    holder.replyButton.setOnClickListener(listener);
                    // Type 1 shows the audio icon and type 2 the video icon. Any other value hides
                    // the icon, so a recycled row drops a stale one.
                    int messageType = jsonObject.getInt("message_type");
                    if (messageType == 1) {
                        holder.replyTypeIcon.setVisibility(View.VISIBLE);
                        holder.replyTypeIcon.setImageResource(R.drawable.message_audio);
                    } else if (messageType == 2) {
                        holder.replyTypeIcon.setVisibility(View.VISIBLE);
                        holder.replyTypeIcon.setImageResource(R.drawable.message_vidio);
                    } else {
                        holder.replyTypeIcon.setVisibility(View.GONE);
                    }

                    String imageUrl = jsonObject.getString("message_image_url");
                    String anchorlogoUrl = jsonObject.getString("message_anchor_logo_url");
                    String anchorName = jsonObject.getString("message_anchor_name");
                    String content = jsonObject.getString("content");
                    String title = jsonObject.getString("message_title");
                    int commentType = jsonObject.getInt("comment_type");
                    String accountName = jsonObject.getString("from_account_name");
                    String accountLogo = jsonObject.getString("from_account_logo_url");

                    String timeText = jsonObject.getString("created_at");
                    // The server time is parsed with a fixed pattern and formatted against the
                    // current clock, with "MM-dd" given for both of the formatter's pattern
                    // arguments.
                    long time = DateUtil.parseTime("yyyy-MM-dd'T'HH:mm:ss", timeText);
                    long nowTime = System.currentTimeMillis();
                    String timeString = DateUtil.formatPostTime(context, time, nowTime, "MM-dd", "MM-dd");

                    //显示用户时间
                    holder.timeText.setText(timeString);

                    holder.nameText.setText(accountName);

                    //显示内容
                    if (commentType == 1) {
                        holder.contentText.setText(content);//评论了你
                    } else {
                        int index = content.indexOf(":");
                        String data = "回复了你" + ":" + content.substring(index + 1);
                        holder.contentText.setText(data);//回复了你
                    }

                    holder.dynamicNameText.setText(anchorName);

                    // An empty title falls back to a label chosen by message type: audio for 1,
                    // video for 2, and photo for any other value.
                    if (title != null && title.length() > 0) {
                        holder.dynamicContentText.setText(title);
                    } else {
                        if (messageType == 1) {
                            holder.dynamicContentText.setText("发布音频");
                        } else if (messageType == 2) {
                            holder.dynamicContentText.setText("发布视频");
                        } else {
                            holder.dynamicContentText.setText("发布照片");
                        }
                    }

                    holder.avatar.setBorderColor(-2236189);
                    holder.avatar.setBorderWidth(ToolUtils.dpToPx(context, 1.0F));
                    ImageLoader.getInstance().displayImage(accountLogo, holder.avatar, avatarOptions, null);
                    // message_image_url holds a JSON array in string form, and its first entry
                    // becomes the thumbnail. An empty string or an empty array falls back to the
                    // post author's logo. A string that is not an array throws, and the row is
                    // cleared.
                    if (imageUrl != null && imageUrl.length() > 0) {
                        JSONArray array = new JSONArray(imageUrl);
                        if (array.length() > 0) {
                            String url = array.getString(0);
                            ImageLoader.getInstance().displayImage(url, holder.dynamicImage, avatarOptions, null);
                        } else {
                            ImageLoader.getInstance().displayImage(anchorlogoUrl, holder.dynamicImage, avatarOptions, null);
                        }
                    } else {
                        ImageLoader.getInstance().displayImage(anchorlogoUrl, holder.dynamicImage, avatarOptions, null);

                    }

                } catch (JSONException e) {
                    // The views are cleared, but the click listeners set above stay bound to this
                    // item.
                    e.printStackTrace();
                    holder.timeText.setText("");
                    holder.nameText.setText("");
                    holder.contentText.setText("");
                    holder.dynamicNameText.setText("");
                    holder.dynamicContentText.setText("");
                    holder.replyTypeIcon.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage(null, holder.avatar, avatarOptions, null);
                    ImageLoader.getInstance().displayImage(null, holder.dynamicImage, avatarOptions, null);
                }
                break;
            default:
                view = convertView;
                break;
        }
        return view;
    }

    private static class CommentViewHolder {
        CircleImageView avatar;
        TextView timeText;
        TextView nameText;
        TextView contentText;
        ImageView replyTypeIcon;
        TextView dynamicNameText;
        TextView dynamicContentText;
        ImageView dynamicImage;
        Button replyButton;
        LinearLayout messageLayout;
    }

    /**
     * Click handler shared by one row's message area, avatar, name and reply button. It reads ids
     * from the JSON given by getView at click time and starts an activity, or only logs if a
     * needed field is missing.
     */
    private class CommentClickListener implements View.OnClickListener {
        private JSONObject data;

        public void setData(JSONObject data) {
            this.data = data;
        }

        @Override
        public void onClick(View v) {
            // Does nothing until getView has given it an item.
            if (data == null) {
                return;
            }

            switch (v.getId()) {

                // Tapping the message area opens the post detail with the author id, message id,
                // type and author name, flagged as coming from the message list.
                case R.id.messageLinear:
                    try {
                        int messageAnchorId = data.getInt("message_anchor_id");
                        int messageId = data.getInt("message_id");
                        int messageType = data.getInt("message_type");
                        String nickName = data.getString("message_anchor_name");
                        Intent intent = new Intent(context, DynamicDetailActivity.class);
                        intent.putExtra("anchorId", messageAnchorId);
                        intent.putExtra("messageId", messageId);
                        intent.putExtra("messageType", messageType);
                        intent.putExtra("nickName", nickName);
                        intent.putExtra("fromMessageListSource", true);
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // The avatar and the name both open the commenter's home page with their account
                // id.
                case R.id.repler_item_userhead:
                case R.id.repler_name:
                    try {
                        int accountId = data.getInt("from_account_id");
                        // 字段缺失时抛出异常，不跳转
                        data.getInt("from_anchor_id");
                        Intent intent = new Intent(context, UserHomePage.class);
                        intent.putExtra("accountId", accountId);
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // The reply button opens the same detail screen, adding the comment id and a reply
                // flag instead of the source flag.
                case R.id.reply:

                    try {
                        int messageAnchorId = data.getInt("message_anchor_id");
                        int messageId = data.getInt("message_id");
                        int commentId = data.getInt("comment_id");
                        int messageType = data.getInt("message_type");
                        String nickName = data.getString("message_anchor_name");
                        Intent intent = new Intent(context, DynamicDetailActivity.class);
                        intent.putExtra("anchorId", messageAnchorId);
                        intent.putExtra("messageId", messageId);
                        intent.putExtra("nickName", nickName);
                        intent.putExtra("comment_id", commentId);
                        intent.putExtra("messageType", messageType);
                        intent.putExtra("fromMessageListReply", true);
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }
    }
}
