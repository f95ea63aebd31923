/*
 * Static wrappers over the HTTP calls that follow or unfollow an anchor and page through the
 * anchors an account follows. Each call goes through HttpHelper with headers from HeaderUtil.
 * Failures come back as a code or status on the returned object instead of being thrown: an
 * ApiException's status code, or 500 where an I/O or JSON error is caught. Callers check that code
 * rather than catching.
 */
package com.kk.zhubojie.praise;

import android.text.TextUtils;

import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.model.Anchor;
import com.kk.zhubojie.model.ApiResult;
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
public class FollowApi {

	/**
	 * Sends a DELETE to the follow resource. The entry carries the HTTP code, or the ApiException
	 * status code when the call throws.
	 */
	public static LookupEntry unfollow(int anchorId) {
		LookupEntry lookupEntry = new LookupEntry();
		try {
			String url = ApiUrls.anchorCategory + anchorId + "/follow";
			lookupEntry = HttpHelper.delete(url, HeaderUtil.buildHeaders(false, true));
		} catch (ApiException e) {
			if(e == null){
				lookupEntry.setCode(0);
			}else{
				lookupEntry.setCode(e.getStatusCode());
				e.printStackTrace();
			}
		}
		return lookupEntry;
	}

	public static LookupEntry follow(int anchorId) {
		LookupEntry lookupEntry = new LookupEntry();
		try {
			// Built on the anchorStatus base, unlike unfollow, which uses anchorCategory.
			String url = ApiUrls.anchorStatus+ anchorId + "/follow";
			// A PUT with no body; the path alone marks the follow.
			lookupEntry = HttpHelper.put(url, null,HeaderUtil.buildHeaders(false, true));
		} catch (ApiException e) {
			if(e == null){
				lookupEntry.setCode(0);
			}else{
				lookupEntry.setCode(e.getStatusCode());
				e.printStackTrace();
			}
		} catch (IOException e) {
			lookupEntry.setCode(500);
			e.printStackTrace();
		}
		return lookupEntry;
	}

	//获取关注的主播列表
		public static ApiResult getFollowingList(int accountId, String url) {
			ApiResult apiResult = new ApiResult();
			// An empty or null url fetches the first page. Callers can pass the next_page_url from
			// an earlier result to get later pages.
			if (TextUtils.isEmpty(url)) {
				url = ApiUrls.accountStat + accountId + "/following/latest";
			}
			LookupEntry lookupEntry = new LookupEntry();
			int code = 0;
			try {
				lookupEntry = HttpHelper.get(url,	HeaderUtil.buildHeaders(false, true));
				code = lookupEntry.getCode();
				System.out.println("resultinfos="+ lookupEntry.getLabel());
				// Only a 200 body is parsed; any other code leaves anchors and the next page unset
				// and is returned just as the status. A missing key in any item throws
				// JSONException, which drops the whole page and reports "500".
				if (code == 200) {
					String result = lookupEntry.getLabel();
					JSONObject responseJson = new JSONObject(result);
					JSONArray dataArray = responseJson.getJSONArray("objects");
					int count = dataArray.length();
					List<Anchor> anchors = new ArrayList<Anchor>(count);
					for (int i = 0; i < count; i++) {
						JSONObject itemJson = dataArray.getJSONObject(i);
						Anchor anchor = new Anchor();
						anchor.setAnchorId(itemJson.getInt("following_anchor_id"));
						anchor.setNickname(itemJson.getString("nickname"));
						anchor.setLogoUrl(itemJson.getString("logo_image_url"));
						anchor.setPlatformName(itemJson.getString("platform_name"));
						anchor.setPushState(itemJson.getInt("is_accept_push"));
						anchor.setAccountId(itemJson.getInt("account_id"));
						// Every anchor of this list is one the user follows.
						anchor.setFollowed(true);
						anchors.add(anchor);
					}
					apiResult.setAnchors(anchors);
					String nextPageUrl = responseJson.getString("next_page_url");
					apiResult.setNextPageUrl(nextPageUrl);
				}
				apiResult.setStatus(String.valueOf(code));
			} catch (ApiException e) {
				if(e == null){
					apiResult.setStatus("0");
				}else{
					apiResult.setStatus(String.valueOf(e.getStatusCode()));
					e.printStackTrace();
				}
			} catch (JSONException e) {
				apiResult.setStatus("500");
				e.printStackTrace();
			}
			return apiResult;
		}
}
