/*
 * Shows a feedback chat screen: a list whose first row is a fixed welcome message, dated from a
 * stored first-visit time, followed by each reply in the feedback conversation, plus an input box
 * whose send button adds a user reply. onCreate builds the feedback agent and its default
 * conversation, wires the adapter and the click listener, and starts a one-shot timer that writes
 * device details into the agent's user info three seconds later. The send path clears the input,
 * adds the reply, shows either a contact dialog or a thanks dialog, and then syncs the
 * conversation so the adapter refreshes. A private "fb" preferences file holds the first-visit
 * time and the first-submission flag.
 */
package com.kk.zhubojie.set;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.utils.ContactDialog;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.widget.BaseUmengActivity;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ConversationActivity extends BaseUmengActivity {

    /**
     * Static handle to the most recently created screen; onDestroy clears it only while it still
     * points at the instance being destroyed, so destroying an older instance does not wipe a
     * newer one.
     */
    public static ConversationActivity instance;

    private FeedbackAgent feedbackAgent;

    /**
     * The adapter reads the reply list straight from this conversation on every getCount, getItem
     * and getView call, so it must be assigned before the adapter is attached to the list.
     */
    private Conversation conversationManager;

    private ListView replyList;

    private EditText contentInput;

    private ReplyAdapter replyAdapter;

    /**
     * Key in the "fb" preferences under which the formatted first-visit time is stored; it is
     * written the first time the welcome row is drawn.
     */
    public static String firstIntoKey="first_into_fb";

    /**
     * Contact-map key checked on send: a missing entry, together with the first-submission flag,
     * makes the contact dialog appear instead of the thanks dialog.
     */
    private  final String plainKey="plain";

    /**
     * 提示弹窗
     */
    NoNetDialog emptyDialog=null;

    /**
     * Each dialog is created on its first use and reused on later taps; it is shown only when it
     * is not already showing and the activity is not finishing.
     */
    NoNetDialog thanksDialog=null;

    NoNetDialog netErrorDialog=null;

    private ImageView backButton,helpButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An IOException from cacheLocation is only logged, so the screen still opens.
        try {
            ToolUtils.cacheLocation(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.umeng_fb_activity_conversation);
        // Keeps the soft keyboard closed when the screen opens until the user taps the input box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        instance=this;
        // Any exception during this setup is logged and the activity finishes rather than showing
        // a half-wired screen.
        try {
            feedbackAgent = new FeedbackAgent(this);
            // 获取Conversation实例
            conversationManager = feedbackAgent.getDefaultConversation();
            replyList = (ListView) findViewById(R.id.umeng_fb_reply_list);
            replyAdapter = new ReplyAdapter(this);
            replyList.setAdapter(replyAdapter);
            // Starts an initial sync; its callback refreshes the list once sent replies come back.
            setReplyListener();
            backButton=(ImageView)findViewById(R.id.client_layer_back_button);
            TextView titleText=(TextView)findViewById(R.id.client_layer_title_text);
            titleText.setText(R.string.feed_back);
            helpButton=(ImageView)findViewById(R.id.client_layer_help_button);
            contentInput=(EditText) findViewById(R.id.umeng_fb_reply_content);
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setImageResource(R.drawable.but_set_contact_selector);
            backButton.setOnClickListener(clickListener);
            helpButton.setOnClickListener(clickListener);
            findViewById(R.id.umeng_fb_send).setOnClickListener(clickListener);

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        //延迟3秒上传设备信息
        final Timer timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    uploadDeviceInfo();
                } finally {
                    timer.cancel();
                }
            }
        }, 3*1000);

    }

    @Override
    public void onDestroy() {
        // Identity check so only the instance stored in the static field clears it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * 点击事件
     */
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.client_layer_back_button:

                    // Failures while hiding the keyboard are swallowed so that finish() still
                    // runs.
                    try {
                        hideKeyboard(ConversationActivity.this);
                    }catch (Exception e){

                    }
                    //关闭当前界面
                    finish();
                    break;
                case R.id.client_layer_help_button:

                    Intent intent=new Intent();
                    intent.setClass(ConversationActivity.this, ContactActivity.class);
                    startActivity(intent);

                    break;

                case  R.id.umeng_fb_send:

                    /**
                     * 获取用户输入内容
                     */
                    String replyContent = contentInput
                            .getEditableText().toString().trim();
                    /**
                     * 判空处理，输入框为空
                     */
                    if (TextUtils.isEmpty(replyContent)) {

                        // The input is trimmed first, so whitespace-only text such as "   "
                        // becomes "" and gets the empty-content dialog.
                        if(emptyDialog==null){
                            emptyDialog=new NoNetDialog(ConversationActivity.this);
                        }
                        emptyDialog.setNoNetTextRes(R.string.no_content);
                        emptyDialog.hideFace();
                        if (!emptyDialog.isShowing() && !isFinishing()) {
                            emptyDialog.show();
                        }
                        // Leaving the switch here skips the sync and keyboard hiding below, so
                        // nothing is sent for empty input.
                        break;
                    }

                    // Only when a network is available is the text cleared and added as a reply;
                    // offline, the typed text stays in the box.
                    boolean isNetWork=ToolUtils.isNetworkAvailable(ConversationActivity.this);


                    if(isNetWork) {
                        //网络连接成功
                        contentInput.getEditableText().clear();
                        // Adds the reply to the local conversation; the sync started further down
                        // sends it, and its callback redraws the list.
                        conversationManager.addUserReply(replyContent);

                        String value=null;
                        // Both the user info and its contact map may be null, so value stays null
                        // unless a "plain" contact entry exists.
                        if(feedbackAgent.getUserInfo()!=null&&feedbackAgent.getUserInfo().getContact()!=null) {
                            value=(String)feedbackAgent.getUserInfo().getContact().get(plainKey);
                        }
                        // Defaults to true and is set false as soon as the contact dialog is
                        // shown, so that dialog appears at most once per preferences file.
                        // Example: first send with no "plain" contact gives the contact dialog,
                        // and the second send gives the thanks dialog even if no contact was
                        // entered.
                        boolean isFirst=getPrefs().getBoolean("isFirst",true);
                        if (value==null&&isFirst) {
                            //第一次提交反馈，填写联系方式
                            ContactDialog contactDialog = new ContactDialog(ConversationActivity.this);
                            contactDialog.show();
                            // commit() writes synchronously, so the flag is stored before the next
                            // tap can read it.
                            getPrefs().edit().putBoolean("isFirst",false).commit();

                        } else {
                            //感谢弹窗
                            if(thanksDialog==null){
                                thanksDialog=new NoNetDialog(ConversationActivity.this);
                            }
                            thanksDialog.setNoNetTextRes(R.string.thanks_submit);
                            thanksDialog.setFaceImage(R.drawable.success_face);
                            if (!thanksDialog.isShowing() && !isFinishing()) {
                                thanksDialog.show();
                            }
                        }

                    }
                    else{
                        //网络连接失败
                        if(netErrorDialog==null){
                            // Offline path: the reply is not added, and only the network-error
                            // message is shown.
                            netErrorDialog=new NoNetDialog(ConversationActivity.this);
                        }
                        netErrorDialog.setNoNetTextRes(R.string.unite_net_error);
                        if (!netErrorDialog.isShowing() && !isFinishing()) {
                            netErrorDialog.show();
                        }

                    }
                    // Runs on both the online and offline paths; each call builds a new callback
                    // and starts another sync.
                    setReplyListener();
                    /**
                     * 提交之后隐藏键盘
                     */
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The input method service may be unavailable, hence the null check before
                    // hiding.
                    if (null != imm){
                        imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Hides the keyboard using the window token of whichever view currently has focus; if no view
     * has focus, nothing happens.
     */
    protected void hideKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 注册会话回调，收到回复时刷新列表
     */
    void setReplyListener() {
        // Only sent-reply results refresh the list; developer replies received during the sync are
        // ignored in this callback.
        Conversation.SyncListener replyCallback = new Conversation.SyncListener() {
            @Override
            public void onSendUserReply(List<Reply> serverReplies) {
                replyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReceiveDevReply(List<DevReply> devUserReplies) {
            }
        };
        conversationManager.sync(replyCallback);
    }



    /**
     * 保存首次进入反馈界面的时间
     * @param time
     */
    public void saveFirstIntoTime(String time){

        putPref(firstIntoKey,time);
    }

    /**
     * 首次进入反馈界面的时间
     * @return
     */
    public String getFirstIntoTime(){

        // An empty default marks "not saved yet", which getView uses as its cue to record the
        // current time.
        return getPref(firstIntoKey, "");
    }

    /**
     * Private preferences file shared by the first-visit time and the "isFirst" flag.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("fb", MODE_PRIVATE);
    }

    public boolean putPref(String key, String value) {
        // Returns commit()'s result, which is false when the write did not persist.
        return getPrefs().edit().putString(key, value).commit();
    }

    public String getPref(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }


    /**
     * Merges into the existing contact map instead of replacing it, so a "plain" contact the user
     * entered survives. It runs on the timer thread three seconds after onCreate.
     */
    private void uploadDeviceInfo(){
        /**
         * 取得当前用户信息，没有则新建
         */
        UserInfo info = feedbackAgent.getUserInfo();

        if (info == null ) {
            info = new UserInfo();
        }
        Map<String, String> ext = info.getContact();
        /**
         * 填充额外反馈信息
         */
        if (ext == null) {
            ext = new HashMap<String, String>();
        }
        // Stores the Android ID and the IMSI concatenated into one string under the "imsi" key.
        ext.put("imsi", ZhuBoJieApplication.getInstance2().getAndroidId() + ZhuBoJieApplication.getInstance2().getImsi());

        // Any network that is not mobile, including no network at all, is recorded as "wifi".
        if (ToolUtils.isMobileNetwork(ConversationActivity.this)){
            ext.put("network","3G");
        }else {
            ext.put("network","wifi");
        }




        info.setContact(ext);

        // Hands the merged info back to the agent; without this call the map changes above are not
        // applied to the agent.
        feedbackAgent.setUserInfo(info);
    }

    /**
     * 显示所有会话数据的展示控制类
     *
     *
     */
    class ReplyAdapter extends BaseAdapter {

        Context context;

        LayoutInflater inflater;

        public ReplyAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        /**
         * Adds one row for the welcome message at position 0. A null list gives 1 row, and three
         * replies give 4 rows.
         */
        @Override
        public int getCount() {
            List<Reply> replyList = conversationManager.getReplyList();
            return replyList == null ? 1 : replyList.size()+1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 returns the Integer 0 instead of a Reply; every other position is shifted
            // back by one, so position 1 maps to reply index 0.
            return position>0?conversationManager.getReplyList().get(position-1):0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 加载会话中的一条记录：欢迎语和开发者回复使用左侧布局，
         * 用户提交的内容使用右侧布局
         */
        @Override
        @SuppressLint("SimpleDateFormat")
        public View getView(int position, View convertView,
                            ViewGroup parent) {

            // data is null only for the welcome row, which is never dereferenced in the position-0
            // branch below.
            Reply data = position>0?conversationManager.getReplyList().get(position-1):null;

            ViewHolder holder;

            if (convertView == null) {

                // The welcome row and DevReply entries use the left layout, and everything
                // else uses the right one. This choice must match getItemViewType, so that a
                // recycled view always already has the right layout.
                if (data instanceof DevReply || position==0) {
                    convertView = inflater.inflate(R.layout.umeng_fb_list_item_left, null);
                } else {
                    convertView = inflater.inflate(R.layout.umeng_fb_list_item_right, null);
                }
                // The holder caches both text views on the row so recycled rows skip findViewById.
                holder = new ViewHolder();
                holder.dateView = (TextView) convertView
                        .findViewById(R.id.umeng_fb_reply_date);
                holder.contentView = (TextView) convertView
                        .findViewById(R.id.umeng_fb_reply_content);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Minute-precision pattern; both the welcome row and the reply rows use this format.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            if(position==0){

                //第一条欢迎语

                String dateStr=getFirstIntoTime();

                // The first draw saves the current time, so the welcome date stays fixed on every
                // later visit and redraw.
                if(TextUtils.isEmpty(dateStr)){

                    Date date=new Date();

                    dateStr=sdf.format(date);

                    saveFirstIntoTime(dateStr);

                }

                holder.dateView.setText(dateStr);

                holder.contentView.setText(getString(R.string.fb_welcome));

            }else{

                // Reply rows show the reply's own timestamp and content, using the same format.
                holder.dateView.setText(sdf.format(data.getDatetime()));
                holder.contentView.setText(data.getContent());
            }

            return convertView;
        }

        class ViewHolder {
            TextView dateView;

            TextView contentView;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, left and right, so the list recycles a row only into a row that uses the
            // same layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            // Type 1 is the left layout (the welcome row and DevReply entries) and type 0
            // is the right one. This matches the two types returned by getViewTypeCount.
            return position==0?1: (conversationManager.getReplyList().get(position-1) instanceof DevReply) ? 1 : 0;
        }
    }

}
