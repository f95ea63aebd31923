package com.zaltatro.framework.http;

import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.net.DataListener;
import com.zaltatro.framework.net.RequestConfig;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * 类描述：执行一个请求. Requests getUrl() + getMethod() with the config's headers and timeouts: a GET,
 * or with a policy a POST of it as the multipart/form-data part "file". The HTTP status goes to
 * onProgress, the answer's body (the error body too) to onData, then onFinish. When no answer comes
 * after getRetryCount() more attempts, the last failure is thrown with code 0.
 */
public class NetworkClient {

	public static void execute(RequestConfig config, DataListener<?> listener) throws ApiException {
		IOException failure = null;
		for (int attempt = 0; attempt <= config.getRetryCount(); attempt++) {
			try {
				send(config, listener);
				return;
			} catch (IOException e) {
				failure = e;
			}
		}
		throw ApiException.wrap(failure);
	}

	private static void send(RequestConfig config, DataListener<?> listener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(config.getUrl() + config.getMethod()).openConnection();
		try {
			conn.setConnectTimeout(timeout(config.getExtras(), "conn-timeout"));
			conn.setReadTimeout(timeout(config.getExtras(), "socket-timeout"));
			for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			ContentBody policy = config.getPolicy();
			if (policy != null) {
				HttpEntity entity = MultipartEntityBuilder.create().addPart("file", policy).build();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			int status = conn.getResponseCode();
			listener.onProgress(status);
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			byte[] body = null;
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8 * 1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
				in.close();
				body = bytes.toByteArray();
				listener.onData(body);
			}
			listener.onFinish(body);
		} finally {
			conn.disconnect();
		}
	}

	/** Milliseconds from the extras; 0 (no limit) when not given. */
	private static int timeout(Hashtable<String, Object> extras, String key) {
		Object value = extras != null ? extras.get(key) : null;
		return value instanceof Integer ? (Integer) value : 0;
	}
}
