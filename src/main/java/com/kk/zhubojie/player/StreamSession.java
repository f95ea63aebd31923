/*
 * Caches a remote audio or video clip to a local file on a worker thread and reports progress, so
 * playback can start from the file before the download ends. startDownload looks up the cache
 * record for the clip URL. It then either resumes from the cached byte offset with
 * continueDownload or fetches the whole body with downloadFile. When either throws, retryDownload
 * asks for the rest with an HTTP Range request starting at the bytes already written. Every loop
 * checks the shared PlayTask state between reads, so pause or setTaskAction from another thread
 * stops it after the current chunk. Progress, the first moment enough bytes exist to play,
 * completion and failures go to the PlayCallback, and byte counts go to the cache database.
 */
package com.kk.zhubojie.player;

import android.content.Context;

import com.kk.zhubojie.db.AudioVideoDbHelper;
import com.kk.zhubojie.model.AudioInfo;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamSession extends BaseDownloader{
	
    // task states: 0 running, 1 paused, 2 stopped
    private PlayTask mTask;
    
    /**
     * Retries left for the current download. startDownload sets it to 1, and retryDownload sets it
     * back to 1 after each chunk it reads.
     */
    private int mRetryCount = 1;
    /**
     * Size of the buffer each loop allocates, 512 KiB; a single read may return fewer bytes.
     */
    private static int BUFFER_SIZE = 512 * 1024;
    /**
     * Used as both the connect and the read timeout on every connection, in milliseconds; a
     * stalled read throws and so goes through the retry path.
     */
    private static int TIMEOUT_MS = 8000;
    
    /**
     * Set once onLocalPathReady has fired, so whichever path first reaches the playback threshold
     * hands the player the file, and later checks skip it.
     */
    private boolean mStartedPlaying;
    /**
     * Field initializers run after the superclass constructor returns, so this cast sees whatever
     * listener that constructor left in the inherited field.
     */
    private MediaPlaybackService.PlayCallback mListener = (MediaPlaybackService.PlayCallback) listener;
    
    
    public StreamSession(Context context, MediaPlaybackService.PlayCallback listener) {
        super(context, listener);
    }

    /**
     * Writes the state straight into the current task, and the running loop sees it before its
     * next read. Does nothing when no task has been started.
     */
    public void setTaskAction(int action) {
        if (mTask != null) {
        	Logger.debug("downloadTask", "mTask.setAction(action);");
            mTask.setState(action);
        }
    }

    public int getTaskState() {
        // -1 means no task has been started; otherwise the value is 0 running, 1 paused or 2
        // stopped.
        return mTask != null ? mTask.getState() : -1;
    }

    public PlayTask getTask() {
        return mTask;
    }

    public void pause() {
        if (mTask != null) {
            // Only flags the task. The worker loop exits after its current read and records the
            // partial cache as paused.
            mTask.setState(1);
        }
    }

    
    public void startDownload(PlayTask task) {
        // The worker thread reads this field on every loop pass, so calling this again while a
        // download runs changes the task that thread checks.
        mTask = task;
        
        // Each catch block retries while this is above zero and counts the retry down.
        mRetryCount = 1;
        // Looks the clip up by URL. A record with a cache file resumes from its stored byte count;
        // anything else starts over.
        AudioInfo ai = AudioVideoDbHelper.getCacheInfo(context, task.getAudioVideo().getUrl());
		
		Logger.debug("NormalCacheExecuter", "ExecuteDownload cacheSize:" + (int) ai.getCacheSize() + "断点续传");
		
        // Both branches run the network work on a new thread, so this method returns at once and
        // all results arrive through the callbacks.
        if (ai.getCacheSize() >= 0 && ai.hasCache()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The path and full size from the cache record are copied onto the task's
					// clip, because continueDownload and its storage check read them from there.
					mTask.getAudioVideo().setCachePath(ai.getCachePath());
					mTask.getAudioVideo().setFileSize(ai.getFileSize());
					// The cached byte count becomes both the Range offset and the file position.
					continueDownload(context, (int) ai.getCacheSize());
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					downloadFile(context);
				}
			}).start();
		}
    }

    /**
     * Makes sure both storage directories exist before returning the cache one; mkdirs also
     * creates missing parent directories.
     */
    private File getCacheDir(){
		File sdDir = new File(StoragePath.downloadDir);
		if(!sdDir.exists() || !sdDir.isDirectory()){
			sdDir.mkdirs();
		}
		File dir = new File(StoragePath.avCacheDir);
		if(!dir.exists() || !dir.isDirectory()){
			dir.mkdirs();
		}
		return dir;
	}
    
    /**
     * Fetches the clip from byte 0 with a plain GET into the file ToolUtils.getHashedFile returns
     * for the URL. Only status 200 is accepted, and a thrown exception hands the bytes already
     * written to retryDownload.
     */
    private void downloadFile(Context context){
		AudioInfo av = mTask.getAudioVideo();

		File cacheFile = ToolUtils.getHashedFile(getCacheDir(), mTask.getAudioVideo().getUrl());
		RandomAccessFile raf = null;
		InputStream inputStream = null;
		HttpURLConnection connection = null ;
		int totalLength = 0 , progress = 0;
		try {
			Logger.debug("NormalCacheExecuter", "the video url is : " +av.getUrl());
			URL url = new URL(av.getUrl());
			connection = (HttpURLConnection) url.openConnection();  
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			connection.setRequestProperty("Accept-Language", "zh-CN");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("http.protocol.expect-continue", "false");
			connection.connect();
			Logger.debug("NormalCacheExecuter", "have conected  to this server");
			int statusCode = connection.getResponseCode();
			Logger.debug("NormalCacheExecuter", "Http getResponseCode =" + statusCode);
			// A non-200 status is reported as a failure without any retry. It is reported only
			// while the task is running, so a paused or stopped task raises no error.
			if(statusCode != HttpURLConnection.HTTP_OK){
				Logger.error("NormalCacheExecuter", "the server error , errorCode = " + statusCode);
				if(mTask.getState() == 0){
					mListener.onDownloadFailed(av, 0, ApiException.fromResponseCode(statusCode));
				}
				mTask.setState(2);
				return;
			}
			cacheFile.createNewFile();
			// In "rwd" mode every change to the file content is written synchronously to the
			// device.
			raf = new RandomAccessFile(cacheFile, "rwd");
			totalLength = connection.getContentLength();
			Logger.debug("NormalCacheExecuter", "the download file's length=" + totalLength);
			// getContentLength returns -1 when the server sends no length, so this check then
			// passes. On a storage error the method returns without changing the task state.
			if(ToolUtils.getAvailableStorage() < totalLength){
				mListener.onSdcardError(av);
				return;
			}
			inputStream = connection.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			// Sizes the file to its final length up front when it is known, then writes from the start.
			if (totalLength > 0) {
				raf.setLength(totalLength);
			}
			raf.seek(0);
			Logger.debug("NormalCacheExecuter", "the audiovideo's bitmate="+ av.getBitrate());
			// Playback threshold is five seconds of audio at the clip's bitrate: 128000 bits/s
			// gives 5*128000/8 = 80000 bytes. With no bitrate it is an eighth of the file and at
			// least 40 KiB. 4,000,000 bytes gives 500,000, while 200,000 bytes gives 25,000, which
			// is raised to 40,960.
			long readbuffer = calcBufferBytes(av.getBitrate(), 5);
			if( readbuffer == 0){
				readbuffer = (totalLength/8);
				if(readbuffer <= 40*1024){
					readbuffer = 40*1024;
				}
			}
			Logger.debug("NormalCacheExecuter", "the readbuffer : " + readbuffer);
			// Length and path are stored on the clip before the loop, so saveCache and a later
			// retryDownload can read them.
			av.setFileSize(totalLength);
			av.setCachePath(cacheFile.getAbsolutePath());
			int nRead  = 0 ;
			Logger.debug("NormalCacheExecuter", "playCache()-start-DownloadTask.ACTION_START");
			// cache state: 1 while downloading, 0 when complete
			while (mTask.getState() == 0 && (nRead = inputStream.read(buffer)) != -1) {
				raf.write(buffer, 0, nRead);
				progress += nRead;
				// The product is taken in long so progress*100 cannot overflow int for files over
				// about 21 MB; an unknown length reports 0%.
				mListener.onDownloadProgress(av, totalLength > 0 ? (int) (progress * 100L / totalLength) : 0);
				// Stores the byte count after every chunk, so the record startDownload reads later
				// holds the bytes written so far.
				AudioVideoDbHelper.saveCache(context, av, progress, 1);
				// Hands the player the file as soon as the threshold is reached, while the rest
				// keeps downloading into the same file.
				if (!mStartedPlaying && progress >= readbuffer && mTask.getState() == 0) {
					Logger.debug("NormalCacheExecuter",  "this audiovideo has cached and start to play() ");
					mListener.onLocalPathReady(cacheFile.getAbsolutePath(), mTask.getAudioVideo(),  progress * 100 / totalLength);
					mStartedPlaying = true;
				}
			}
			Logger.debug("NormalCacheExecuter", "playCache()-end-DownloadTask.ACTION_START");

			// State 1 means the loop stopped on pause. The record stays marked as in progress
			// unless every byte had already arrived.
			if (mTask.getState() == 1) {
				Logger.debug("NormalCacheExecuter", "pause : " + av.getUrl());
				AudioVideoDbHelper.saveCache(context, av, progress, progress == totalLength ? 0 : 1);
				listener.onDownloadProgress(av, progress * 100 / totalLength);
				listener.onBufferingUpdate(av, 100);
			} else {
				// Otherwise the stream ended or the state is no longer 0 or 1. A clip that never
				// reached the threshold is handed to the player here, but only while the task is
				// running.
				if (!mStartedPlaying && mTask.getState() == 0) {
					mListener.onLocalPathReady(cacheFile.getAbsolutePath(), mTask.getAudioVideo(), progress * 100 / totalLength);
				}
				Logger.debug("NormalCacheExecuter", "finished : " + av.getUrl());
				AudioVideoDbHelper.saveCache(context, av, progress, 0);
				listener.onDownloadProgress(av, 100);
				listener.onBufferingUpdate(av, 100);
			}
		} catch (Exception e) {
			Logger.debug("NormalCacheExecuter", "read error : "+ e.getMessage());
			e.printStackTrace();
			// The percentage is reported before the retry decision; without a known length it is
			// 0.
			if(totalLength <= 0){
				mListener.onDownloadProgress(av, 0);
			} else { 
				mListener.onDownloadProgress(av, progress*100 / totalLength);
			}
			// This is a post-decrement. With the count at 1, the first failure retries and leaves
			// 0.
			if(mRetryCount-- > 0)
				retryDownload(context, mTask, progress, e);
			else{
				if(mTask.getState() == 0){
					mTask.setState(2);
					mListener.onDownloadFailed(av, 0, ApiException.fromException(e));
				}
			}
		} finally {
			// Closed in finally, so every return and exception path releases the file, stream and
			// connection.
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) 
				connection.disconnect();
		}
	}
    
    /**
     * Resumes after a failure with a Range request from the bytes already written, using the size
     * and path stored on the clip. It runs on the failing thread and calls itself from its own
     * catch block while retries remain.
     */
    private void retryDownload(Context context, PlayTask task, int progress, Exception e ){
		Logger.debug("downloadTask", "cotinueDownload");
		
		AudioInfo av = task.getAudioVideo();
		// Without a local path there is no file to append to: the failure is reported as when no
		// retry is left.
		if (av == null || mListener == null || av.getCachePath() == null) {
			if (av != null && mListener != null && task.getState() == 0) {
				task.setState(2);
				mListener.onDownloadFailed(av, 0, ApiException.fromException(e));
			}
			return;
		}
		
		// Only the missing bytes must fit. For a 4,000,000-byte clip with 1,500,000 written,
		// 2,500,000 bytes of free space are needed.
		if(ToolUtils.getAvailableStorage() < av.getFileSize() - progress){
			mListener.onSdcardError(av);
			return;
		}
		File file = new File(av.getCachePath());
		RandomAccessFile raf = null;
		InputStream inputStream = null;
		HttpURLConnection connection = null ;
		// The total comes from the stored size, not from this response, since a 206 reply's
		// Content-Length covers only the remaining bytes.
		int totalLength = (int) av.getFileSize();
		
		try {
			raf = new RandomAccessFile(file, "rwd");
			raf.seek(progress);
			URL url = new URL(av.getUrl());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Range", "bytes="+ progress+ "-");
			connection.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument," +
					"application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword,*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("http.protocol.expect-continue", "false");
			connection.connect();
			Logger.debug("NormalCacheExecuter", "connected");
			int statusCode = connection.getResponseCode();
			Logger.debug("NormalCacheExecuter", "Http getResponseCode =" + statusCode);
			
			// Any status below 400 is accepted, which covers both 206 Partial Content and a 200
			// full body.
			if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
				if (statusCode == HttpURLConnection.HTTP_OK && progress > 0) {
					// The server sent the whole body, so it is written from the start.
					progress = 0;
					raf.seek(0);
				}
				inputStream = connection.getInputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				
				Logger.debug("NormalCacheExecuter", "bitmate=" + av.getBitrate());
				long readbuffer = calcBufferBytes(av.getBitrate(), 5);
				if(readbuffer == 0){
					readbuffer = totalLength/8;
					if(readbuffer <= 40*1024){
						readbuffer = 40*1024;
					}
				}
				
				Logger.debug("NormalCacheExecuter", "readbuffer : " + readbuffer);
				int length;
				while (task.getState() == 0 && (length = inputStream.read(buffer)) != -1) {
					// Each chunk restores the retry budget, so the download gives up only after a
					// retry that reads nothing fails.
					mRetryCount = 1;
					raf.write(buffer, 0, length);
					progress += length;
					if (!mStartedPlaying && progress >= readbuffer && mTask.getState() == 0) {
						mListener.onLocalPathReady(file.getAbsolutePath(), task.getAudioVideo(),  progress * 100 / totalLength);
						mStartedPlaying = true;
					}
					mListener.onDownloadProgress(av, (int) (progress * 100L / totalLength));
				}
				av.setCachePath(file.getAbsolutePath());
				if (task.getState() == 1) {
					Logger.debug("NormalCacheExecuter", "pause : " + av.getUrl());
					// This path writes the cache record only when the loop ends, not per chunk,
					// and uses updateCache rather than saveCache.
					AudioVideoDbHelper.updateCache(context, av, progress, progress == totalLength ? 0 : 1);
					mListener.onDownloadProgress(av, progress * 100 / totalLength);
				} else {
					Logger.debug("NormalCacheExecuter", "finished : " + av.getUrl());
					if (!mStartedPlaying && mTask.getState() == 0) {
						mListener.onLocalPathReady(file.getAbsolutePath(), task.getAudioVideo(),  progress * 100 / totalLength);
						mStartedPlaying = true;
					}
					AudioVideoDbHelper.updateCache(context, av, progress, 0);
					mListener.onDownloadProgress(av, 100);
					listener.onBufferingUpdate(av, 100);
				}
			} else {
				Logger.error("NormalCacheExecuter", "the server error , errorCode = " + statusCode);
				if (mTask.getState() == 0) {
					mListener.onDownloadFailed(av, 0, ApiException.fromResponseCode(statusCode));
				}
				mTask.setState(2);
			}
		} catch (Exception ex) {
			Logger.debug("NormalCacheExecuter", "read error : "+ ex.getMessage());
			ex.printStackTrace();
			if(totalLength <= 0){
				mListener.onDownloadProgress(av, 0);
			} else {
				mListener.onDownloadProgress(av, progress * 100 / totalLength);
			}
			// Each nested retry resumes from the progress reached here, and every retry adds one
			// stack frame.
			if(mRetryCount-- > 0)
				retryDownload(context, mTask, progress, ex);
			else{
				if(mTask.getState() == 0){
					mListener.onDownloadFailed(av,0, ApiException.fromException(ex));
				}
				mTask.setState(2);
			}
		} finally{
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if(connection != null)
				connection.disconnect();
		}
	}
    
    /**
     * Resumes a cached clip from the stored offset with a Range request. Unlike the other paths,
     * it takes the total length from this response, and it updates the record after every chunk.
     */
    private void continueDownload(Context context, int progress ){
    	Logger.debug("NormalCacheExecuter", "ContinueDownloadTask");
		HttpURLConnection connection = null ;
		AudioInfo av = mTask.getAudioVideo();
		File file = new File(av.getCachePath());
		RandomAccessFile raf = null;
		InputStream inputStream = null;
		
		// Checked before any connection is opened, using the size copied from the cache record in
		// startDownload.
		if(ToolUtils.getAvailableStorage() < av.getFileSize() - progress){
			mListener.onSdcardError(av);
			return;
		}
		
		int totalLength = (int) av.getFileSize();
		try {
			raf = new RandomAccessFile(file, "rwd");
			// Positions the write at the end of the cached bytes, so the requested range continues
			// the file.
			raf.seek(progress);
			URL url = new URL(av.getUrl());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Range", "bytes="+ progress+ "-");
			connection.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword,*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("http.protocol.expect-continue", "false");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.connect();
			Logger.debug("NormalCacheExecuter", "ContinueDownloadTask connected");
			int statusCode = connection.getResponseCode();
			Logger.debug("NormalCacheExecuter", "Http getResponseCode =" + statusCode);
			if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
				if (statusCode == HttpURLConnection.HTTP_OK && progress > 0) {
					progress = 0;
					raf.seek(0);
				}
				// The response holds the bytes from the offset on (from 0 for a full body), so the
				// whole clip is the offset plus this response's Content-Length.
				totalLength = progress + connection.getContentLength();
				inputStream = connection.getInputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				int nRead = 0;
				Logger.debug("NormalCacheExecuter", "bitmate=" + av.getBitrate());
				// Same playback threshold as in downloadFile, but the fallback uses the total
				// computed from this response.
				long readbuffer = calcBufferBytes(av.getBitrate(), 5);
				if(readbuffer == 0 && readbuffer == 0){
					readbuffer = totalLength/8;
					if(readbuffer <= 40*1024){
						readbuffer = 40*1024;
					}
				}
				Logger.debug("NormalCacheExecuter", "readbuffer : " + readbuffer);

				while (mTask.getState() == 0 && (nRead = inputStream.read(buffer)) != -1) {
					raf.write(buffer, 0,nRead);
					progress += nRead;
					mListener.onDownloadProgress(av, (int) (progress * 100L / totalLength));
					AudioVideoDbHelper.updateCache(context, av, progress, 1);
					if (!mStartedPlaying && progress >= readbuffer && mTask.getState() == 0) {
						mListener.onLocalPathReady(file.getAbsolutePath(),mTask.getAudioVideo(),  progress * 100 / totalLength);
						mStartedPlaying = true;
					}
				}
				av.setCachePath( file.getAbsolutePath());
				if (mTask.getState() == 1) {
					Logger.debug("NormalCacheExecuter", "pause : " + av.getUrl());
					// Same pause rule as the other paths: the record is marked complete only if
					// progress reached the total.
					AudioVideoDbHelper.updateCache(context, av, progress, progress == totalLength ? 0 : 1);
					mListener.onDownloadProgress(av, progress * 100 / totalLength);
				} else {
					if (!mStartedPlaying && mTask.getState() == 0) {
						mListener.onLocalPathReady(file.getAbsolutePath(), mTask.getAudioVideo(),  progress * 100 / totalLength);
						mStartedPlaying = true;
					}
					Logger.debug("NormalCacheExecuter", "finished : " + av.getUrl());
					AudioVideoDbHelper.updateCache(context, av, progress, 0);
					mListener.onDownloadProgress(av, 100);
				}
			} else {
				Logger.error("NormalCacheExecuter", "the server error , errorCode = " + statusCode);
				if (mTask.getState() == 0) {
					mListener.onDownloadFailed(av, 0, ApiException.fromResponseCode(statusCode));
				}
				mTask.setState(2);
			}
		} catch (Exception e) {
			Logger.debug("NormalCacheExecuter", "read error : "+ e.getMessage());
			e.printStackTrace();
			if(totalLength <= 0){
				mListener.onDownloadProgress(av, 0);
			} else {
				mListener.onDownloadProgress(av, progress * 100 / totalLength);
			}
			// A failure here falls back to retryDownload with the progress reached. That method
			// then reads the size stored on the clip, not the total computed above.
			if(mRetryCount-- > 0)
				retryDownload(context, mTask, progress, e);
			else{
				if(mTask.getState() == 0){
					mListener.onDownloadFailed(av,0, ApiException.fromException(e));
				}
				mTask.setState(2);
			}
		} finally{
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if(connection != null)
				connection.disconnect();
		}
	
	}

    
    /**
     * 根据比特率和时间长度计算响院数据的大小
     */
    private static long calcBufferBytes(long bitrate, int seconds){
    	// seconds is widened to long before the multiplication. For a bitrate in bits per second
    	// the result is in bytes, so 5 * 128000 / 8 = 80000.
    	return  seconds * bitrate / 8; 
    }
}
