/*
 * Builds one MediaPlayer on the first open, wires its listeners once, and reuses it for later
 * opens until an early error detaches it. An open call prepares synchronously and then notifies
 * onReset, after which startMv plays. resetDisplay returns the player to Idle so that another
 * source can be set. errorOccurred, set by the error listener, makes startMv and pausePlayback do
 * nothing until the next open clears it.
 */
package com.kk.zhubojie.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import com.zaltatro.framework.component.log.Logger;

/**
 * Wraps one reusable MediaPlayer and forwards its events to a PlaybackListener. The video open,
 * reset, start, pause and seek methods, and the player detach after an error, all take lock.
 */
public class VideoPlayer extends PlayerBase {
	
	/**
	 * When null, player events are not reported anywhere.
	 */
	protected PlaybackListener listener;
	
	private MediaPlayer mediaPlayer =null;
	
	/**
	 * Zero-length array used only for its monitor.
	 */
	private  byte[] lock = new byte[0];
	
	/**
	 * Becomes true only when pausePlayback actually pauses a playing player. Opens, resetDisplay
	 * and startMv clear it.
	 */
	private boolean paused = false;
	
	/**
	 * Set by errorListener and cleared by both open methods.
	 */
	private boolean errorOccurred = false;
	
	/**
	 * Created by each texture open and released by resetDisplay.
	 */
	private Surface surface = null;
	
	public VideoPlayer() {
		
	}
	
	public boolean openMvWithTexture(String path,TextureView textureView){
		// The Uri is turned back into a string before setDataSource.
		return openMvWithTextureUri(Uri.parse(path), textureView);
	}
	
	public boolean openMvWithTextureUri(Uri mvUri,TextureView textureView)
	{
		synchronized(lock){
			boolean isSuccess = false;
			try{
				Logger.debug("Player","open mv by textureView");
				// The player is created lazily, and listeners are attached only here and in
				// openMusicUri, so a reused player keeps them.
				if(mediaPlayer == null)
				{
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnPreparedListener(preparedListener);
			        mediaPlayer.setOnInfoListener(infoListener);
				    mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
					mediaPlayer.setOnCompletionListener(completionListener);
					mediaPlayer.setOnErrorListener(errorListener);
					mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
				}
								
				// Both flags are cleared before loading, so an earlier error does not block
				// startMv on the new source.
				errorOccurred = false;
				paused= false;
				
				String path = mvUri.toString();
				// Needs the TextureView's SurfaceTexture to exist already. Video frames are drawn
				// into this Surface.
				surface = new Surface(textureView.getSurfaceTexture());
				
				mediaPlayer.setSurface(surface);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// setDataSource is valid only in the Idle state. A reused player must therefore
				// have gone through resetDisplay first, otherwise the exception is caught and
				// false is returned.
				mediaPlayer.setDataSource(path);
				// Blocks the calling thread, while holding lock, until the source is ready.
				mediaPlayer.prepare();
			
				if (listener != null) {
					listener.onReset();	
				}
				
				Logger.debug("Player", "open mv end");
				return true;
			} catch (Exception ex) {
				Logger.debug("Player", "" + ex.toString());
			}
			
			return isSuccess;
		}

	}
	
	public boolean openMusic(String path){
		return openMusicUri(Uri.parse(path));
	}

    /**
     * Same flow as the texture open but with no Surface, so audio alone is prepared.
     */
    public boolean openMusicUri(Uri uri){
      synchronized(lock){
        try {
            // The player is created and wired as in openMvWithTextureUri.
            boolean isSuccess = false;
            if(mediaPlayer == null)
            {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnInfoListener(infoListener);
                mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            }

            paused= false;
            errorOccurred = false;

            String path = uri.toString();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();

            if (listener!= null) {
                listener.onReset();
            }

            Logger.debug("Player", "open music end");
            isSuccess = true;

            return isSuccess;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
      }
    }

	
	/**
	 * Detaches the output and resets the player to Idle so that the next open can set a new
	 * source. The MediaPlayer object is kept, but the Surface from the last texture open is
	 * released.
	 */
	public void resetDisplay(){
		synchronized(lock){
			try {
				if(mediaPlayer != null){
			    	paused= false;
			    	mediaPlayer.setDisplay(null);
			    	mediaPlayer.setSurface(null);
			    	// The player returns to Idle and loses its data source.
			    	mediaPlayer.reset();
				}
				
				if(surface!=null){
					surface.release();
					surface = null;
				}

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public void startMv() {	// 开始播放
		synchronized(lock){
		    // No call is made without a player or after an error, until the next open resets the
		    // flag.
		    if(mediaPlayer!=null && !errorOccurred )
			{
				mediaPlayer.start();
				System.err.println("mv===="+mediaPlayer);
				paused = false;
			}
		}
		Logger.debug("mv", "startMV end");
	}

	/**
	 * The listener gets onResume whenever a player exists and no error was flagged, even when
	 * nothing was playing.
	 */
	public void pausePlayback(){
		synchronized(lock){
			if(mediaPlayer != null && !errorOccurred)
			{
				if (isPlaying()){
					mediaPlayer.pause();
					paused = true;
				}
				
				if(listener != null){	// 暂停播放
					listener.onResume();
				}
			}
		}
	}

    public void seekTo(int pos){
    	synchronized(lock){
	    	// errorOccurred is not checked here. The result arrives later through
	    	// seekCompleteListener as onPrepared.
	    	if(mediaPlayer != null){
	        	mediaPlayer.seekTo(pos);
	        }
    	}
    }

    public int getDuration(){
    	int duration = 0;
    	// Not locked. The value is 0 when there is no player.
    	if ( mediaPlayer != null) {
    		System.out.println("mv's duration="+mediaPlayer.getDuration());
    		return duration = mediaPlayer.getDuration();
    	}
    	return duration;
    }

    public int getCurrentPosition(){
        if( mediaPlayer != null){
        	// Exceptions, such as those from a player in the wrong state, read as position 0.
        	try{
            	return mediaPlayer.getCurrentPosition();
        	}
        	catch(Exception ex){
        	}
        }
        return 0;
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
        	// Errors read as not playing, which lets pausePlayback skip the pause call.
        	try {
            	return mediaPlayer.isPlaying();
        	}
        	catch(Exception ex){
        	}
        }
        return false;
    }



    public int getVideoWidth(){
    	// Unlike the position getters there is no try, so only a missing player yields 0.
    	if (mediaPlayer != null) {
    		return mediaPlayer.getVideoWidth();
    	}

    	return 0;
    }

    public int getVideoHeight(){
    	if (mediaPlayer != null) {
    		return mediaPlayer.getVideoHeight();
    	}

    	return 0;
    }


    
	MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Logger.debug("Player","onInfo : " + what + " / " + extra);
			// Returning false leaves the info unhandled. The event is only logged.
			return false;
		}
	};

	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

		// Left empty because both opens prepare synchronously and do their follow-up work
		// themselves.
		public void onPrepared(MediaPlayer mp) {
			
			
		}
	};

	MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			try {
				// The size is read back from the player, not taken from the callback arguments,
				// and then passed on. Exceptions are ignored.
				int iw = mp.getVideoWidth();
				int ih = mp.getVideoHeight();
				if (listener != null) {
					listener.onSizeChanged(iw, ih);
				}
			} catch (Exception ex) {

			}
		}
	};


	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			Logger.debug("Player", "onCompletion");
			if (listener != null) {				
				listener.onComplete();
			}
		}
	};
	
	/**
	 * Playback position, in ms, at or below which an error on a high-end device leads to detaching
	 * instead of onError.
	 */
	private final int retryThresholdMs = 10000;
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
	     // On a high-end device with an error at or before 10000 ms, the player is detached under
	     // lock and released on another thread, and the listener gets onPause. The next open then builds a
	     // fresh player. Otherwise the error is forwarded. Returning true marks the error as
	     // handled, so MediaPlayer does not go on to call the completion listener.
	     public boolean onError(MediaPlayer mp, int what, int extra) {				
			Logger.debug("Player", "onError: what/extra:" + what + "/" + extra);
			 
			// If the position cannot be read it stays 0, which counts as within the threshold.
			// Example: an error at 4000 ms on a high-end device detaches the player, while one at
			// 15000 ms is forwarded as onError.
			int currentPosition = 0;
			try {
				currentPosition = mp.getCurrentPosition();
			} catch (Exception e1) {
			}
			
			// Set on both branches. Only the next open clears it.
			errorOccurred = true;
			if (DeviceCapability.isHighEndDevice() && (currentPosition <= retryThresholdMs)) {
				final MediaPlayer erroredPlayer = mp;
				synchronized(lock) {
					// The field is cleared only if it still holds the failed player, so a
					// different current player is left in place.
					if(mediaPlayer == erroredPlayer){
						mediaPlayer = null;
					}
				}
				// release the player off the calling thread
				Thread releaseMediaThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Release runs on its own thread, so the error callback does not wait for
						// it.
						erroredPlayer.release();
					}
				});
				releaseMediaThread.start();
				
				if (listener != null) {	
					listener.onPause();
				}
			}	
			else if (listener != null)
			{
				listener.onError(what, extra);
			}
			
			Logger.debug("Player","onError end");
			return true;
	    }
		
	 };
	 
	 private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener(){

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Logger.debug("Player","onSeekComplete");
		    if(listener != null)
		    {
		    	   // Seek completion is reported to the listener as onPrepared.
		    	   listener.onPrepared();
		    }
		  }
		 
	 };

	 public void setListener(PlaybackListener l)
	 {
		 this.listener = l;
	 }
	
		
		/**
		 * True only after pausePlayback paused a playing player, until the next open, reset or
		 * start.
		 */
		public boolean isPaused(){
			return paused;
		}

}
