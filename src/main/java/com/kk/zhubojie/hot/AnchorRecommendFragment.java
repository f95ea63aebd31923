/*
 * Lets the user pick recommended anchors in a grid and follow them in one request, either from the
 * registration flow or elsewhere in the app. onCreateView builds the grid and posts worker message
 * 1; onWorkerMessage makes the HTTP calls for loading (1) and following (3) and reports outcomes
 * as message codes (2, 4, 5, 6, 403) that onMessage turns into UI updates. The anchors list and
 * the anchorMap selection, keyed by grid position, are shared by both sides: a load replaces the
 * list and selects every anchor, grid taps add or remove positions, and a follow sends the ids of
 * whatever is selected. nextPageUrl advances with each response, so the change button fetches a
 * new batch.
 */
package com.kk.zhubojie.hot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.zhubojie.R;
import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.model.Anchor;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.base.BaseWorkerFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnchorRecommendFragment extends BaseWorkerFragment implements View.OnClickListener{
	private GrapeGridview gridView;
	private AnchorRecommendAdapter anchorAdapter;
	private Button changeButton,attentionButton;
	private TextView tipView,arrowView;
	//要显示的主播信息
	private List<Anchor> anchors;
	//当前选择的主播
	private HashMap<Integer, Anchor> anchorMap;
	//推荐的下一页面的url
	private String nextPageUrl;
	//是否从注册页面过来的
	private boolean fromRegistPage = false;
	private NoNetDialog loadingDialog;
	/**
	 * The flag is read back in onCreate, which calls getArguments() without a null check, so the
	 * fragment must be created through this method.
	 */
	public static AnchorRecommendFragment newInstance(boolean isFromRegistPage){
		AnchorRecommendFragment fragment = new AnchorRecommendFragment();
		Bundle args = new Bundle();
		args.putBoolean("isFromRegistPage", isFromRegistPage);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromRegistPage = getArguments().getBoolean("isFromRegistPage");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(anchorAdapter!=null){
			anchorAdapter.clear();
		}
		if(anchors!=null){
			anchors.clear();
		}
		if(anchorMap!=null){
			anchorMap.clear();
		}
	}
	
	/**
	 * Set in onAttach; the host activity must implement OnAttentionListener or attaching fails
	 * with a ClassCastException naming the activity.
	 */
	private OnAttentionListener listener;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnAttentionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+"must implement OnAttentionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.anchor_recommend, null);
		gridView = (GrapeGridview) view.findViewById(R.id.recommend_gridview);
		changeButton = (Button) view.findViewById(R.id.change_button);
		attentionButton = (Button) view.findViewById(R.id.attention_button);
		tipView = (TextView) view.findViewById(R.id.recommend_tip_textview);
		arrowView = (TextView) view.findViewById(R.id.anchor_recommend_arrow_textview);
		
		anchors = new ArrayList<Anchor>();
		anchorAdapter = new AnchorRecommendAdapter(hostActivity, anchors);
		gridView.setAdapter(anchorAdapter);
		anchorMap = new HashMap<Integer, Anchor>();
		
		setListeners();
		// The first request uses the latest-recommendations URL with "8" appended; parseAnchors
		// then replaces nextPageUrl with the server's next_page_url.
		nextPageUrl = ApiUrls.recommendLatest+"8";
		postEmptyToWorker(1);
		return view;
	}
	
	public void setListeners(){
		changeButton.setOnClickListener(this);
		attentionButton.setOnClickListener(this);
		arrowView.setOnClickListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the checkbox inside the tapped item view and mirrors its new state into
				// anchorMap under the tapped position, so the follow button is enabled exactly
				// while at least one position is selected.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
				checkBox.setChecked(!checkBox.isChecked());
				if(checkBox.isChecked()){//当前被选中
					anchorMap.put(position, anchors.get(position));
				}else{//取消该主播
					anchorMap.remove(position);
				}
				if(anchorMap.size()>0){//有选中的主播
					attentionButton.setEnabled(true);
				}else{//未选择主播
					attentionButton.setEnabled(false);
				}
			}
		});
		//隐藏显示
		if(fromRegistPage){//从注册页面进来
			tipView.setVisibility(View.GONE);
			arrowView.setVisibility(View.VISIBLE);
		}else{
			tipView.setVisibility(View.VISIBLE);
			arrowView.setVisibility(View.GONE);
		}
	}
	
	public void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onPageStart("AnchorRecommendFragment");
	}
	
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd("AnchorRecommendFragment");
	}

	@Override
	protected void onMessage(Message message) {
		// Every message dismisses the loading dialog first, whatever the outcome.
		hideLoading();
		switch (message.what) {
		case 2://获取推荐主播成功
			if(anchorAdapter!=null){
				// The worker assigned a new list to anchors, so the adapter must be handed that
				// list before notifying; notifying alone would redraw its old list.
				anchorAdapter.setAnchors(anchors);
				anchorAdapter.notifyDataSetChanged();
				// Enabled when anchors were loaded, because every loaded anchor starts out selected.
				attentionButton.setEnabled(!anchors.isEmpty());
			}
			break;
		case 4://关注主播成功
			Toast.makeText(hostActivity, "关注成功", Toast.LENGTH_LONG).show();
			// From registration, success broadcasts the login-success action with page tag 2, sets
			// channel 2 and closes the activity; otherwise the host is told through listener.
			if(fromRegistPage){//从注册页面来关注主播 
				Intent intent = new Intent("com.kk.zhubojie.login.success");
				intent.putExtra("login_to_where_page_tag", 2);
				getActivity().sendBroadcast(intent);
				ZhuBoJieApplication.getInstance2().setUmengChannel(2);
				getActivity().finish();//销毁当前页面
			}else{
				//告诉主页有主播关注成功了
				if(listener!=null){
					listener.onAttentionSucceeded();
				}
			}
			break;
		case 5://服务器错误
			showToastResId(R.string.server_error);
			break;
		case 6://网络错误
			showToastResId(R.string.unite_net_error);
			break;
		case 403:
			UiUtil.showLoadingDialog(getActivity());
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 处理返回的错误码
	 * @param code 错误码
	 */
	private void handleErrorCode(int code){
		// 403 posts its own message and codes above 400 post the server-error message 5; any other
		// non-200 code, including 400 itself, posts nothing.
		if(code == HttpStatus.SC_FORBIDDEN){
			postEmptyMessage(403);
		}else if(code > HttpStatus.SC_BAD_REQUEST){
			postEmptyMessage(5);
		}
	}
	
	@Override
	protected void onWorkerMessage(Message message) {
		switch (message.what) {
		case 1://获取推荐主播
			try {
				// On 200 the body is parsed and the selection is rebuilt so every loaded anchor is
				// selected under its index, for example 8 anchors give keys 0 to 7, before message
				// 2 is posted.
				LookupEntry lookup = HttpHelper.get(nextPageUrl, HeaderUtil.buildHeaders(true, true));
				if(lookup.getCode()==HttpStatus.SC_OK){
					anchors = parseAnchors(lookup.getLabel());
					anchorMap.clear();
					int size = anchors.size();
					for(int i=0;i<size;i++){
						anchorMap.put(i, anchors.get(i));
					}
					postEmptyMessage(2);
				}else{//请求失败
					handleErrorCode(lookup.getCode());
				}
			} catch (ApiException e) {
				e.printStackTrace();
				postEmptyMessage(6);
			} catch (JSONException e) {
				postEmptyMessage(5);
				e.printStackTrace();
			}
			break;
		case 3://提交关注的主播
			// An empty selection gives an empty string, which is reported with message 6, the same
			// code used for network errors.
			String param = buildAnchorIdsJson(anchorMap);
			if(!ToolUtils.isEmpty(param)){
				Logger.debug(param);
				try {
					LookupEntry lookup = HttpHelper.put(ApiUrls.followPatch, param, HeaderUtil.buildHeaders(true, true));
					if(lookup.getCode()==HttpStatus.SC_OK){
						postEmptyMessage(4);
					}else{
						handleErrorCode(lookup.getCode());
					}
				} catch (ApiException e) {
					e.printStackTrace();
					postEmptyMessage(6);
				} catch (IOException e) {
					postEmptyMessage(5);
					e.printStackTrace();
				}
			}else{//ids为空
				postEmptyMessage(6);
			}
			break;
		}
	}
	
	/**
	 * Collects the anchorId of each selected entry in HashMap iteration order. The array is stored
	 * in its string form, so ids 12 and 34 produce {"anchor_ids":"[12,34]"}, with the array as a
	 * quoted string value.
	 */
	private String buildAnchorIdsJson(HashMap<Integer, Anchor> anchors){
		String param = "";
		if(null!=anchors&&!anchors.isEmpty()){
			JSONArray array = new JSONArray();
			for(Map.Entry<Integer, Anchor> anchor: anchors.entrySet()){
				array.put(anchor.getValue().getAnchorId());
			}
			JSONObject object = new JSONObject();
			try {
				object.put("anchor_ids", array.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
			param = object.toString();
		}
		return param;
	}
	
	//解析主播信息
	private List<Anchor> parseAnchors(String label) throws JSONException{
		List<Anchor> anchors = new ArrayList<Anchor>();
		if(!ToolUtils.isEmpty(label)){
			JSONObject object = new JSONObject(label);
			JSONArray array = object.getJSONArray("objects");
			// getString throws when next_page_url is absent, failing the whole parse; a value
			// ToolUtils.isEmpty reports as empty falls back to the first-page URL, so the next
			// change request starts over.
			nextPageUrl = object.getString("next_page_url");
			if(ToolUtils.isEmpty(nextPageUrl)){
				nextPageUrl = ApiUrls.recommendLatest+"8";
			}
			if(null!=array&&array.length()>0){//objects 有内容
				for(int i=0;i<array.length();i++){
					JSONObject item = (JSONObject) array.get(i);
					Anchor anchor = new Anchor();
					
					// account_id and platform_name are optional; anchor_id, logo_image_url and
					// nickname are required and throw JSONException when missing.
					if(item.has("account_id")){
						anchor.setAccountId(item.getInt("account_id"));
					}
					anchor.setAnchorId(item.getInt("anchor_id"));
					anchor.setLogoUrl(item.getString("logo_image_url"));
					anchor.setNickname(item.getString("nickname"));
					
					if(item.has("platform_name")){
						anchor.setPlatformName(item.getString("platform_name"));
					}
					anchors.add(anchor);
				}
			}
		}
		return anchors;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_button:
			// Both buttons check connectivity before showing the loading dialog and posting to the
			// worker, so with no network only a toast appears and nothing is queued.
			if(ToolUtils.isNetworkAvailable(hostActivity)){
				showLoading("加载中...");
				postEmptyToWorker(1);
			}else{
				showToastResId(R.string.unite_net_error);
			}
				
			break;
		case R.id.attention_button:
			if(ToolUtils.isNetworkAvailable(hostActivity)){
				showLoading("关注中...");
				postEmptyToWorker(3);
			}else{
				showToastResId(R.string.unite_net_error);
			}
			
			break;
		case R.id.anchor_recommend_arrow_textview://注册进入
			// The arrow only acts from registration: it sends the same login-success broadcast as
			// a successful follow but with page tag 1 and channel 1, then closes the activity.
			if(fromRegistPage){
				Intent intent = new Intent("com.kk.zhubojie.login.success");
				intent.putExtra("login_to_where_page_tag", 1);
				getActivity().sendBroadcast(intent);
				ZhuBoJieApplication.getInstance2().setUmengChannel(1);
				getActivity().finish();//销毁当前页面
			}
			break;
		}
	}
	
	/**
	 * Reuses one NoNetDialog, dismissing it first if already showing, then blocks cancel on
	 * outside touch, turns auto-dismiss off, calls hideFace and shows the given text.
	 */
	private void showLoading(String text) {
		if(loadingDialog == null){
			loadingDialog = new NoNetDialog(getActivity());
		}else if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setAutoDismiss(false);
		loadingDialog.hideFace();
		loadingDialog.setNoNetText(text);
		loadingDialog.show();
	}
	
	private void hideLoading(){
		if(loadingDialog!=null){
			loadingDialog.dismiss();
		}
	}
	/**
	 * 关注成功回调接口
	 */
	public interface OnAttentionListener{
		public void onAttentionSucceeded();
	}
}
