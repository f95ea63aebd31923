/*
 * Helpers for message actions and uploads. They like and unlike a message, send feedback on it,
 * fetch the newest messages from the followMessage endpoint, upload image, audio and video for an
 * account, and post an anchor message. Paths are built from ApiUrls bases plus ids, and requests
 * go through HttpHelper with headers from HeaderUtil. Uploads hand off to MediaUploader and return
 * its string. Error handling differs per method: some return false or null, while others throw
 * ApiException to the caller.
 */
package com.kk.zhubojie.praise;

import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.net.MediaUploader;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.ToolUtils;

import com.zaltatro.framework.component.base.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("null")
public class ServerApi {



	public static boolean likeMessage(int accountId, int messageId) {
		String url = ApiUrls.anchorFollowList + accountId + "/message/" + messageId + "/like";
		boolean success = false;
		try {
			LookupEntry lookupEntry = HttpHelper.create(url,	null, HeaderUtil.buildHeaders(true, true));
			int code = lookupEntry.getCode();
			// Only 201 counts as liked; a 200 or any other code returns false.
			if (code == 201){
				success = true;
			}
		} catch (ApiException e) {
			success = false;
			e.printStackTrace();
		}finally {
			
		}
		return success;
	}

	/**
	 * Returns nothing, so callers learn neither the response code nor a failure; an ApiException
	 * is only logged.
	 */
	public static void unlikeMessage(int accountId, int messageId) {
		String url = ApiUrls.anchorFollowList + accountId + "/message/" + messageId + "/like";
		
		try {
			LookupEntry lookupEntry = HttpHelper.delete(url,	HeaderUtil.buildHeaders(true, true));
			lookupEntry.getCode();
		} catch (ApiException e) {
			e.printStackTrace();
		}finally {

		}
	}

	public static String truncate(String message) {
        int max = 140;
        
        // Gives "" when ToolUtils.isEmpty is true; otherwise keeps at most the first 140 chars.
        // For example, a 200-char message becomes its first 140 chars and a 50-char one is
        // unchanged.
        return ToolUtils.isEmpty(message) ? "" : message.substring(0, message.length() <= max ? message.length() : max);
        
	}

	/**
	 * Unlike the like calls, request failures propagate to the caller as ApiException.
	 */
	public static LookupEntry submitFeedback(int messageId, int feedbackType) throws ApiException {
		String url = ApiUrls.messageBase + messageId + "/feedback";
		
		JSONObject feedbackJson = new JSONObject();
		try {
			feedbackJson.put("feedback_type", feedbackType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LookupEntry lookupEntry = HttpHelper.create(url,
				feedbackJson.toString(), HeaderUtil.buildHeaders(true, true));
		return lookupEntry;
	}


	public static LookupEntry fetchLatest() {

		String url = ApiUrls.followMessage + "/new";

		// Stays null if the GET throws, so callers must null-check the result.
		LookupEntry lookupEntry = null;
		try {
			lookupEntry = HttpHelper.get(url, HeaderUtil.buildHeaders(true, true));
		} catch (ApiException e) {
		
			e.printStackTrace();
		}finally {

		}
		return lookupEntry;
	}



	/**
	 * Both uploadImage overloads target the same account image path. One reads a file by name; the
	 * other sends bytes already in memory.
	 */
	public String uploadImage(String accountId, String imageName) throws ApiException {
		String url = ApiUrls.getApiHost() + "/v1/account/" + accountId + "/image";
		return MediaUploader.fetchImageUrlFromFile(imageName, url);
	}


	public String uploadImage(String accountId,byte[] imageStream) throws ApiException {
		String url = ApiUrls.getApiHost() + "/v1/account/" + accountId + "/image";
		return MediaUploader.fetchImageUrlFromBytes(imageStream, url);
	}
	
	public  String uploadAudio(String accountId, String audioName) throws ApiException {
		String url = ApiUrls.getApiHost() + "/v1/account/" + accountId + "/audio";
		return MediaUploader.uploadAudioFile(audioName, url);
	}
	
	public  String uploadVideo(String accountId, String videoName) throws ApiException {
		String url = ApiUrls.getApiHost() + "/v1/account/" + accountId + "/video";
		return MediaUploader.uploadVideoFile(videoName, url);
	}
	



	/**
	 * The body holds the title, the content and a fixed utf8 format. Both ApiException and
	 * JSONException propagate to the caller.
	 */
	public LookupEntry sendAnchorMessage(int accountId, String messageTitle, String messageBody)
			throws ApiException, JSONException {
		String url = ApiUrls.getApiHost() + "/v1/anchor/" + accountId + "/message";
		//{"message_title": "abc", "message_format": "utf8", "message_content": "def gahi"}
		JSONObject sendJson = new JSONObject();

		sendJson.put("message_title", messageTitle);
		sendJson.put("message_content", messageBody);
		sendJson.put("message_format", "utf8");
		return HttpHelper.create(url, sendJson.toString(), HeaderUtil.buildHeaders(true, true));
	}



}
