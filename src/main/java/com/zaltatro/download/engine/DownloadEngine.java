package com.zaltatro.download.engine;

import com.zaltatro.download.DownloadFile;
import com.zaltatro.download.IDataListener;
import com.zaltatro.download.IDataStore;
import com.zaltatro.download.INetworkConfig;
import com.zaltatro.download.StreamSession;
import com.zaltatro.framework.component.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类描述：下载引擎. invoke(url, path, listener) downloads url into the file at path on a pool thread.
 * A file already partly there is continued with a Range request; the task row (key = url) is kept
 * in the store; progress, the end and errors go to the listener. queryState is above 0 while a url
 * is being downloaded.
 */
public class DownloadEngine {
	private static final String TAG = "DownloadEngine";
	private static final int TIMEOUT = 20 * 1000;

	private final IDataStore store;
	private final Logger logger;
	/** Null means the defaults: 8 KB buffer, no retry, resume on, one download at a time. */
	private INetworkConfig config;
	private ExecutorService executor;
	/** The tasks between invoke and their end, by key. */
	private final Map<String, StreamSession> running = new ConcurrentHashMap<String, StreamSession>();
	private volatile boolean released;

	public DownloadEngine(IDataStore store, Logger logger) {
		this.store = store;
		this.logger = logger;
	}

	public void setNetworkConfig(INetworkConfig config) {
		this.config = config;
	}

	/**
	 * Starts downloading uri into the file at path. False when the engine is released, an argument
	 * is missing, or uri is being downloaded already.
	 */
	public synchronized boolean invoke(String uri, String path, final IDataListener listener) {
		if (released || uri == null || path == null || running.containsKey(uri)) {
			return false;
		}
		List<StreamSession> rows = store.query("key = ?", new String[] { uri });
		final StreamSession session = rows != null && !rows.isEmpty() ? rows.get(0) : new StreamSession();
		boolean stored = session.getKey() != null;
		session.setKey(uri);
		session.setFilePath(path);
		session.setFileName(new File(path).getName());
		session.setState(IDataListener.STATE_WAITING);
		if (stored) {
			store.update(session);
		} else {
			session.setId(store.insert(session));
		}
		running.put(uri, session);
		if (executor == null) {
			executor = Executors.newFixedThreadPool(config != null ? Math.max(1, config.getMaxConcurrent()) : 1);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				download(session, listener);
			}
		});
		return true;
	}

	/**
	 * The state of a running download (IDataListener.STATE_*), 0 when the key is not running.
	 */
	public int queryState(String key) {
		StreamSession session = key != null ? running.get(key) : null;
		return session != null ? session.getState() : 0;
	}

	/**
	 * Stops every download where it is; the rows and partial files stay for a later resume.
	 */
	public synchronized void release() {
		released = true;
		running.clear();
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	private void download(StreamSession session, IDataListener listener) {
		DownloadFile file = new DownloadFile(session);
		int retries = config != null ? config.getMaxRetries() : 0;
		for (int attempt = 0; !released; attempt++) {
			try {
				int state = fetch(session, listener, file);
				if (state == IDataListener.STATE_DONE) {
					end(session, listener, file, 0);
				} else if (state == IDataListener.STATE_FAILED) {
					end(session, listener, file, IDataListener.ERROR_HTTP);
				}
				return;
			} catch (IOException e) {
				log("attempt " + attempt + " at " + session.getKey() + ": " + e);
				if (attempt >= retries) {
					end(session, listener, file, IDataListener.ERROR_IO);
					return;
				}
			}
			try {
				Thread.sleep(config != null ? config.getRetryInterval() : 0);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * One attempt. Returns STATE_DONE when the file is complete, STATE_FAILED when the server
	 * refuses it, or the running state when the engine was released meanwhile.
	 */
	private int fetch(StreamSession session, IDataListener listener, DownloadFile file) throws IOException {
		if (config != null && !config.isNetworkConnected()) {
			throw new IOException("no network");
		}
		File target = new File(session.getFilePath());
		long have = (config == null || config.isResumeSupported()) && target.isFile() ? target.length() : 0;
		session.setState(IDataListener.STATE_CONNECTING);
		HttpURLConnection conn = (HttpURLConnection) new URL(session.getKey()).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (config != null) {
				for (Map.Entry<String, String> header : config.getExtraHeaders().entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = conn.getResponseCode();
			if (code == 416 && have > 0 && have == session.getFileSize()) {
				return IDataListener.STATE_DONE; // complete already
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				log(session.getKey() + " answered " + code);
				return IDataListener.STATE_FAILED;
			}
			if (code == HttpURLConnection.HTTP_OK) {
				have = 0; // the whole file comes again
			}
			long length = conn.getContentLength();
			session.setFileSize(length >= 0 ? have + length : 0);
			session.setMimeType(conn.getContentType());
			session.setHaveRead(have);
			session.setState(session.getFileSize() > 0 ? IDataListener.STATE_DOWNLOADING : IDataListener.STATE_NO_PROGRESS);
			store.update(session);
			File dir = target.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target, have > 0);
			try {
				byte[] buffer = new byte[config != null ? config.getBufferSize() : 8 * 1024];
				long reported = -1;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					have += read;
					session.setHaveRead(have);
					if (released) {
						store.update(session);
						return session.getState();
					}
					// reported once a percent, or once each 64 KB while the size is unknown
					long step = session.getFileSize() > 0 ? have * 100 / session.getFileSize() : have >> 16;
					if (step != reported) {
						reported = step;
						store.update(session);
						listener.onProgressChanged(file, session.getState());
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (session.getFileSize() > 0 && have < session.getFileSize()) {
				throw new IOException("closed at " + have + " of " + session.getFileSize());
			}
			return IDataListener.STATE_DONE;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Stores the final state (error 0: done), then tells the listener; the key no longer counts as
	 * running by then. A released engine reports nothing more.
	 */
	private void end(StreamSession session, IDataListener listener, DownloadFile file, int error) {
		if (released) {
			return;
		}
		session.setState(error == 0 ? IDataListener.STATE_DONE : IDataListener.STATE_FAILED);
		store.update(session);
		running.remove(session.getKey());
		if (error == 0) {
			listener.onProgressChanged(file, IDataListener.STATE_DONE);
		} else {
			listener.onError(file, error);
		}
	}

	private void log(String msg) {
		if (config != null && config.isLogEnabled()) {
			logger.debug(TAG, msg);
		}
	}
}
