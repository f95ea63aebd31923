/*
 * Static client for anchor notices: lists one anchor's notices, pages through notices from
 * followed anchors, creates, updates and deletes notices, and bumps a notice's read count. The
 * list calls parse the objects array of a 200 response into LivePreview items. In each item,
 * notice_content is itself a JSON string that holds text and an optional pic. The list, create and
 * update calls report failures as a status or code on the result: the ApiException status, or 500
 * for JSON or I/O errors. Create and update build the same request shape, so a change to the
 * notice format must touch both.
 */
package com.kk.zhubojie.praise;

import android.text.TextUtils;

import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.model.LivePreview;
import com.kk.zhubojie.model.NoticeListResult;
import com.kk.zhubojie.model.NoticeRequest;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;

import com.zaltatro.framework.component.base.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("null")
public class NoticeApi {

	// 公告列表查询
	public static NoticeListResult getNotices(int anchorId) {
		// Always asks for the latest notices of this anchor and takes no paging input, though a
		// next_page_url is kept when the response has one.
		String url = ApiUrls.anchorPage + anchorId + "/notice/latest";
		NoticeListResult noticeResult = new NoticeListResult();
		LookupEntry lookupEntry;
		int code = 0;
		try {
			lookupEntry = HttpHelper.get(url, HeaderUtil.buildHeaders(false, true));
			code = lookupEntry.getCode();
			System.out.println("resultinfos=" + lookupEntry.getLabel());
			if (code == 200) {
				String result = lookupEntry.getLabel();
				JSONObject responseJson = new JSONObject(result);
				JSONArray dataArray = responseJson.getJSONArray("objects");
				int count = dataArray.length();
				List<LivePreview> livePreviews = new ArrayList<LivePreview>(
						count);
				for (int i = 0; i < count; i++) {
					JSONObject itemJson = dataArray.getJSONObject(i);
					LivePreview livePreview = new LivePreview();
					// notice_content arrives as a JSON-encoded string, so it is parsed a second
					// time to reach text and pic.
					String notice_content = itemJson.getString("notice_content");
					JSONObject noticeContentJobject = new JSONObject(notice_content);
					livePreview.setText(noticeContentJobject.getString("text"));
					// The same text fills both text and contentText; the follow feed sets only
					// contentText.
					livePreview.setContentText(noticeContentJobject.getString("text"));
					// pic is optional; when it is absent, picUrl stays unset.
					if(noticeContentJobject.has("pic")){
						livePreview.setPicUrl(noticeContentJobject.getString("pic"));
					}
					livePreview
							.setStartTime(itemJson.getString("start_time"));
					livePreview.setEndTime(itemJson.getString("end_time"));
					livePreview.setCreatedAt(itemJson
							.getString("notice_created_at"));
					livePreview.setModifiedAt(itemJson
							.getString("notice_modify_at"));
					livePreview.setAnchorLogoUrl(itemJson
							.getString("anchor_logo_url"));
					livePreview.setNickName(itemJson
							.getString("nick_name"));
					livePreview.setPlatform(itemJson
							.getString("platform"));
					livePreview
							.setPlayStatus(itemJson.getString("play_status"));
					// notice_id is required here, unlike in the follow feed: a missing id throws
					// JSONException and the whole result becomes status "500".
					livePreview.setNoticeId(itemJson.getInt("notice_id"));
					livePreviews.add(livePreview);
				}
				noticeResult.setNotices(livePreviews);
				// next_page_url is optional here, while the follow feed requires it.
				if(responseJson.has("next_page_url")){
					noticeResult.setNextPageUrl(responseJson.getString("next_page_url"));
				}
			}
			// Reached only if parsing succeeded. A JSONException skips this line and the catch
			// reports "500" even though the HTTP code was 200.
			noticeResult.setStatus(String.valueOf(code));
		}  catch (ApiException e) {
			if(e == null){
				noticeResult.setStatus("0");
			}else{
				noticeResult.setStatus(String.valueOf(e.getStatusCode()));
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			noticeResult.setStatus("500");
		}

		return  noticeResult;
	}

	public static NoticeListResult getFollowNotices(String followurl) {
		String url;
		// An empty or null followurl starts at the first page; otherwise the caller's
		// next_page_url is fetched as given.
		if(TextUtils.isEmpty(followurl)){
			url= ApiUrls.anchorPage + "notice/follow";
		}else {
			url = followurl;
		}

		NoticeListResult noticeResult = new NoticeListResult();
		LookupEntry lookupEntry;

		int code = 0;
		try {
			lookupEntry = HttpHelper.get(url, HeaderUtil.buildHeaders(false, true));
			code = lookupEntry.getCode();
			System.out.println("resultinfos=" + lookupEntry.getLabel());
			if (code == 200) {
				String result = lookupEntry.getLabel();
				JSONObject responseJson = new JSONObject(result);
				JSONArray dataArray = responseJson.getJSONArray("objects");
				int count = dataArray.length();
				List<LivePreview> livePreviews = new ArrayList<LivePreview>(
						count);
				for (int i = 0; i < count; i++) {
					JSONObject itemJson = dataArray.getJSONObject(i);
					LivePreview livePreview = new LivePreview();
					
					String notice_content = itemJson.getString("notice_content");
					JSONObject noticeContentJobject = new JSONObject(notice_content);
					livePreview.setContentText(noticeContentJobject.getString("text"));
					if(noticeContentJobject.has("pic")){
						livePreview.setPicUrl(noticeContentJobject.getString("pic"));
					}
					livePreview
							.setStartTime(itemJson.getString("start_time"));
					livePreview.setEndTime(itemJson.getString("end_time"));
					livePreview.setCreatedAt(itemJson
							.getString("notice_created_at"));
					livePreview.setModifiedAt(itemJson
							.getString("notice_modify_at"));
					livePreview.setAnchorLogoUrl(itemJson
							.getString("anchor_logo_url"));
					livePreview.setNickName(itemJson
							.getString("nick_name"));
					livePreview.setPlatform(itemJson
							.getString("platform"));
					livePreview
							.setPlayStatus(itemJson.getString("play_status"));
					// room_number and the anchor and account ids are read only in this feed.
					livePreview
							.setRoomNumber(itemJson.getString("room_number"));
					// notice_id may be absent in this feed, and the item is then kept without one.
					// anchor_id and account_id, by contrast, are required.
					if(itemJson.has("notice_id")){
						livePreview.setNoticeId(itemJson.getInt("notice_id"));
					}
					livePreview.setAnchorId(itemJson.getInt("anchor_id"));
					livePreview.setAccountId(itemJson.getInt("account_id"));
					livePreviews.add(livePreview);
				}
				noticeResult.setNotices(livePreviews);
				// next_page_url is required here. If it is missing, the parsed notices stay set on
				// the result but the status becomes "500".
				String nextPageUrl = responseJson.getString("next_page_url");
				noticeResult.setNextPageUrl(nextPageUrl);
			}
			noticeResult.setStatus(String.valueOf(code));
		}  catch (ApiException e) {
			if(e == null){
				noticeResult.setStatus("0");
			}else{
				noticeResult.setStatus(String.valueOf(e.getStatusCode()));
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			noticeResult.setStatus("500");
		}

		return  noticeResult;
	}

	/**
	 * Builds {start_at, end_at, notice_content}, where notice_content is the pic-and-text object
	 * serialized to a string, as the list responses nest it. The body is sent with
	 * HttpHelper.create.
	 */
	public static LookupEntry createNotice(int anchorId, NoticeRequest notice){

		LookupEntry lookupEntry = new LookupEntry();
		try {
			String url = ApiUrls.anchorPage + anchorId + "/notice";

			JSONObject sendJson = new JSONObject();
			sendJson.put("start_at", notice.getStartAt());
			sendJson.put("end_at", notice.getEndAt());

			JSONObject sendContentJson = new JSONObject();
			// JSONObject.put with a null value removes the key, so a notice without a picture
			// sends no pic field.
			sendContentJson.put("pic", notice.getPic());
			sendContentJson.put("text", notice.getText());
			sendJson.put("notice_content", sendContentJson.toString());

			lookupEntry = HttpHelper.create(url,	sendJson.toString(), HeaderUtil.buildHeaders(true, true));
		} catch (ApiException e) {
			if(e == null){
				lookupEntry.setCode(0);
			}else{
				lookupEntry.setCode(e.getStatusCode());
				e.printStackTrace();
			}
		} catch (JSONException e) {
			lookupEntry.setCode(500);
			e.printStackTrace();
		}

		return lookupEntry;
	}

	public static LookupEntry updateNotice(int anchorId, NoticeRequest notice){

		LookupEntry lookupEntry = new LookupEntry();
		try {
			// The notice id carried in the request selects which notice is replaced. Start, end
			// and content are all sent whole.
			String url = ApiUrls.anchorPage + anchorId + "/notice/" + notice.getNoticeId();

			JSONObject sendJson = new JSONObject();
			sendJson.put("start_at", notice.getStartAt());
			sendJson.put("end_at", notice.getEndAt());

			JSONObject sendContentJson = new JSONObject();
			sendContentJson.put("pic", notice.getPic());
			sendContentJson.put("text", notice.getText());
			sendJson.put("notice_content", sendContentJson.toString());
			lookupEntry = HttpHelper.put(url,	sendJson.toString(),HeaderUtil.buildHeaders(true, true));
			lookupEntry.getCode();

		} catch (ApiException e) {
			if(e == null){
				lookupEntry.setCode(0);
			}else{
				lookupEntry.setCode(e.getStatusCode());
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			lookupEntry.setCode(500);
		} catch (IOException e) {
			e.printStackTrace();
			lookupEntry.setCode(500);
		}

		return lookupEntry;
	}
	/**
	 * Sends a DELETE for the notice. On ApiException, the new, unfilled LookupEntry is returned.
	 */
	public static LookupEntry deleteNotice(int anchorId, int noticeId){

		LookupEntry lookupEntry = new LookupEntry();
		try {
			String url = ApiUrls.anchorPage + anchorId + "/notice/" + noticeId;

			lookupEntry = HttpHelper.delete(url, HeaderUtil.buildHeaders(false, true));

			lookupEntry.getCode();
		} catch (ApiException e) {
		}

		return lookupEntry;
	}

	/**
	 * Returns true only for HTTP 200. Any other code, an ApiException or an IOException gives
	 * false.
	 */
	public static boolean incrementReadCount(int noticeId){
		boolean success = false;
		LookupEntry lookupEntry = new LookupEntry();
		
		// Not scoped to an anchor: the path goes straight from the anchorPage base to notice/<id>.
		String url =  ApiUrls.anchorPage + "notice/" + noticeId + "/readcount/incre";
		
		try {
			lookupEntry = HttpHelper.put(url, null, HeaderUtil.buildHeaders(true, true));
			if(lookupEntry.getCode() == 200) success = true;
		} catch (ApiException e) {
			success = false; 
			e.printStackTrace();
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		}
		
		return success;
	}

}
