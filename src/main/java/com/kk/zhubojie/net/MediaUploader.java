/*
 * Uploads an image, audio or video file as the request body and reads the stored file's url back
 * from a JSON reply. Each static entry point creates a new MediaUploader, sets url and either data
 * or filePath, then runs NetworkClient.execute with the inner request and a parser for that media
 * type. The parser keeps the reply body and the latest progress status; once execute returns,
 * parse copies them into the matching result object. The request's getPolicy decides which source
 * becomes the body.
 */
package com.kk.zhubojie.net;

import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.SessionPrefs;

import com.zaltatro.framework.net.DataListener;
import com.zaltatro.framework.http.NetworkClient;
import com.zaltatro.framework.net.ToggleState;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.util.Md5Hasher;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 媒体文件上传工具
 */
public class MediaUploader {
    /** 待上传的文件的 MD5 */
    private String fileMd5;
    /** 待上传的文件 */
    private String filePath;
    /** 基本上传 url */
    private String url;
    /** 从字节数组获得的上传流 */
    private byte[] data;
    /** 从InputStream获得的上传流 */
    private InputStream stream;
    /** 请求 */
    private BaseRequest request = new BaseRequest() {
        // Adds the session id from SessionPrefs and an API id whose last segment is debug or
        // release, following Logger.isDebug.
        @Override
        public Hashtable<String, String> getHeaders() {
            Hashtable<String, String> headers = super.getHeaders();
            headers.put("Content-Type", "application/json");
            String apiid;
            if (Logger.isDebug())
                apiid = "android/1.0.0.0.0/360/debug";
            else
                apiid = "android/1.0.0.0.0/360/release";
            headers.put("X-Session-ID", SessionPrefs.getPreferences().getSessionId());
            headers.put("X-API-ID", apiid);
            return headers;
        }

        @Override
        public String getUrl() {
            return url;
        }

        // Returns 2 to the framework as this request's retry count.
        @Override
        public int getRetryCount() {
            return 2;
        }

        // An existing regular file at filePath comes first, then data. If filePath is set but the
        // file is gone, the code falls back to data, which the file methods leave null, so the
        // result is null.
        @Override
        public ContentBody getPolicy() {
            ContentBody policy = null;
            if (!ToolUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists() && file.isFile())
                    policy = new FileBody(file, "application/octet-stream");
            }
            if (policy == null) {
                if (data != null)
                    policy = new ByteArrayBody(data, "application/octet-stream");
            }
            if (policy == null) {
                // the stream body is created but not returned
                if (stream != null)
                    new InputStreamBody(stream, "application/octet-stream");
            }
            return policy;
        }
    };

    /**
     * Each parser holds the last reply for its instance; every static method builds its own
     * MediaUploader, so uploads share no reply state.
     */
    private ImageParser imageParser = new ImageParser();

    /** 图片数据 */
    public ImageResult imageResult = new ImageResult();

    private AudioParser audioParser = new AudioParser();
    private AudioResult audioResult = new AudioResult();

    private VideoParser videoParser = new VideoParser();
    private VideoResult videoResult = new VideoResult();

    /**
     * 图片
     */
    public class ImageResult extends ToggleState {
        /**
         * All three result classes use this same serialVersionUID value.
         */
        private static final long serialVersionUID = -6099467941028828055L;

        /** 上传的图片的 Url */
        private String url;

        /** md5 */
        private String md5;

        /** 上传的状态 */
        private int status;

        public String getMd5() {
            return md5;
        }
        public void setMd5(String md5) {
            this.md5 = md5;
        }
        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
        public int getStatus() {
            return status;
        }
        public void setStatus(int status) {
            this.status = status;

        }
    }

    /**
     * 音频
     */
    public class AudioResult extends ToggleState {
        private static final long serialVersionUID = -6099467941028828055L;
        private String url;
        /** md5 */
        private String md5;
        /** 上传的状态 */
        private int status;
        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * 视频
     */
    public class VideoResult extends ToggleState {
        private static final long serialVersionUID = -6099467941028828055L;
        private String url;
        /** md5 */
        private String md5;
        /** 上传的状态 */
        private int status;
        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }



    /**
     * 从字节数组上传图片
     */
    public static ImageResult uploadImageBytes(byte[] data, String url) throws ApiException {
        // Blocks until execute returns, then fills imageResult. If no body arrived, only status is
        // set and url stays null.
        MediaUploader self = new MediaUploader();
        self.url = url;
        self.data = data;
        NetworkClient.execute(self.request, self.imageParser);
        self.imageParser.parse(self.imageResult);
        return self.imageResult;
    }

    /**
     * Same upload as uploadImageBytes, but it returns only the url. That url is null when the
     * reply is missing, is not JSON, or lacks Image_url.
     */
    public static String fetchImageUrlFromBytes(byte[] data, String url) throws ApiException {
        MediaUploader self = new MediaUploader();
        self.url = url;
        self.data = data;
        NetworkClient.execute(self.request, self.imageParser);
        self.imageParser.parse(self.imageResult);
        return self.imageResult.getUrl();
    }

    /**
     * 从文件中上传图片
     */
    public static ImageResult uploadImageFile(String filePath, String url) throws ApiException {
        MediaUploader self = new MediaUploader();
        self.url = url;
        self.filePath = filePath;
        self.fileMd5 = Md5Hasher.getInstance().hashFile(new File(filePath));
        NetworkClient.execute(self.request, self.imageParser);
        self.imageParser.parse(self.imageResult);
        return self.imageResult;
    }

    public static String fetchImageUrlFromFile(String filePath, String url) throws ApiException {
        MediaUploader self = new MediaUploader();
        self.url = url;
        self.filePath = filePath;
        self.fileMd5 = Md5Hasher.getInstance().hashFile(new File(filePath));
        NetworkClient.execute(self.request, self.imageParser);
        self.imageParser.parse(self.imageResult);
        return self.imageResult.getUrl();
    }




    /**
     * 提交图片
     */
    public static ImageResult submitImageBytes(byte[] data, String url) throws ApiException {
        // Same steps as uploadImageBytes.
        MediaUploader self = new MediaUploader();
        self.url = url;
        self.data = data;
        NetworkClient.execute(self.request, self.imageParser);
        self.imageParser.parse(self.imageResult);
        return self.imageResult;
    }




    /**
     * Callback target for NetworkClient. onData keeps the latest body and onProgress the latest
     * status; onFinish does nothing, so only what onData delivered is parsed.
     */
    private class ImageParser implements DataListener<ImageResult> {

        private byte[] body;
        private int status;

        @Override
        public void onData(byte[] obj) {
            body = obj;
        }

        public void parse(ImageResult product) {
            product.setStatus(status);
            if (body != null) {
                // Decodes the body with the platform default charset.
                String str = new String(body);
                try {
                    JSONObject object = new JSONObject(str);
                    // Image_url is read before Content_MD5, so if only Content_MD5 is missing, the
                    // url stays set while enabled becomes false.
                    product.setUrl(object.getString("Image_url"));
                    product.setMd5(object.getString("Content_MD5"));
                    product.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    product.setEnabled(false);
                }
            }
        }

        @Override
        public void onFinish(byte[] bytes) {

        }

        @Override
        public void onProgress(int status) {
            this.status = status;
        }


    }

    /**
     * Same flow for audio, reading Audio_url through audioParser; returns null when no url could
     * be parsed.
     */
    public static String uploadAudioFile(String filePath, String url) throws ApiException {
        MediaUploader self = new MediaUploader();
        self.url = url;
        self.filePath = filePath;
        self.fileMd5 = Md5Hasher.getInstance().hashFile(new File(filePath));
        NetworkClient.execute(self.request, self.audioParser);
        self.audioParser.parse(self.audioResult);
        return self.audioResult.getUrl();
    }

    /**
     * Same as ImageParser but reads Audio_url into an AudioResult.
     */
    private class AudioParser implements DataListener<AudioResult> {

        private byte[] body;
        private int status;

        @Override
        public void onData(byte[] obj) {
            body = obj;
        }

        public void parse(AudioResult product) {
            product.setStatus(status);
            if (body != null) {
                String str = new String(body);
                try {
                    JSONObject object = new JSONObject(str);
                    product.setUrl(object.getString("Audio_url"));
                    product.setMd5(object.getString("Content_MD5"));
                    product.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    product.setEnabled(false);
                }
            }
        }

        @Override
        public void onFinish(byte[] bytes) {

        }

        @Override
        public void onProgress(int status) {
            this.status = status;
        }


    }

    /**
     * Same flow for video, reading Video_url through videoParser; returns null when no url could
     * be parsed.
     */
    public static String uploadVideoFile(String filePath, String url) throws ApiException {
        MediaUploader self = new MediaUploader();
        self.url = url;
        self.filePath = filePath;
        self.fileMd5 = Md5Hasher.getInstance().hashFile(new File(filePath));
        NetworkClient.execute(self.request, self.videoParser);
        self.videoParser.parse(self.videoResult);
        return self.videoResult.getUrl();
    }

    /**
     * Same as ImageParser but reads Video_url into a VideoResult.
     */
    private class VideoParser implements DataListener<VideoResult> {

        private byte[] body;
        private int status;

        @Override
        public void onData(byte[] obj) {
            body = obj;
        }

        public void parse(VideoResult product) {
            product.setStatus(status);
            if (body != null) {
                String str = new String(body);
                try {
                    JSONObject object = new JSONObject(str);
                    product.setUrl(object.getString("Video_url"));
                    product.setMd5(object.getString("Content_MD5"));
                    product.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    product.setEnabled(false);
                }
            }
        }

        @Override
        public void onFinish(byte[] bytes) {

        }

        @Override
        public void onProgress(int status) {
            this.status = status;
        }


    }
}
