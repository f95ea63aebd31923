package com.kk.component.audiorecord;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Records the microphone into a PCM file (8000 Hz, mono, 16-bit; the MP3Encoder's input) and
 * plays such a file back. In resume mode a new recording is appended to the file, so a clip can
 * be recorded in several holds, each limited to setMaxSeconds. A capture runs from startRecording
 * to stopCapture; it stops reading the microphone by itself at the limit. The first recording
 * that is not kept yet (setKeepFiles) and is shorter than a second is deleted as too short.
 * Listener calls come from the recorder's threads.
 */
public class AudioRecorder {
	private static final int SAMPLE_RATE = 8000;
	private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
	/** Samples in one frame of the queue: 20 ms. */
	private static final int FRAME_SAMPLES = 160;

	private RecorderListener listener;
	private int maxSeconds = 60;
	private boolean keepFiles = false;
	private boolean resumeMode = true;
	private String filePath;

	private volatile boolean capturing = false;
	private volatile boolean reading = false;
	private volatile boolean captureFailed = false;
	private Thread captureThread;
	private Thread writerThread;
	private final ConcurrentLinkedQueue<short[]> recordQueue = new ConcurrentLinkedQueue<short[]>();

	private volatile boolean playing = false;
	private Thread playThread;

	public void setListener(RecorderListener listener) {
		this.listener = listener;
	}

	public void setMaxSeconds(int maxSeconds) {
		this.maxSeconds = maxSeconds;
	}

	public void setKeepFiles(boolean keepFiles) {
		this.keepFiles = keepFiles;
	}

	public boolean isKeepFiles() {
		return keepFiles;
	}

	/** True (the default) appends a new recording to the file, false starts it afresh. */
	public void setResumeMode(boolean resumeMode) {
		this.resumeMode = resumeMode;
	}

	/** The PCM file that startPlayback plays. */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isCapturing() {
		return capturing;
	}

	public void startRecording(String pcmPath) {
		if (capturing) {
			return;
		}
		// The frames of the previous hold are written before this one opens the file.
		join(captureThread);
		join(writerThread);
		filePath = pcmPath;
		File file = new File(pcmPath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		if (!resumeMode) {
			file.delete();
		}
		final long startBytes = file.length();
		final AudioRecord audioRecord;
		try {
			int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(minSize, BYTES_PER_SECOND));
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				onCaptureFailed();
				return;
			}
			audioRecord.startRecording();
		} catch (Exception e) {
			onCaptureFailed();
			return;
		}
		recordQueue.clear();
		capturing = true;
		reading = true;
		captureFailed = false;
		final long maxBytes = (long) maxSeconds * BYTES_PER_SECOND;
		AudioFileWriter writer = new AudioFileWriter(this, pcmPath,
				new AudioFileWriter.AudioWriteListener() {
					@Override
					public void onBytesWritten(long bytes) {
						if (listener != null) {
							listener.onFileProgress(bytes);
							listener.onRecordProgress(bytes / (float) BYTES_PER_SECOND);
						}
					}

					@Override
					public void onComplete() {
						onWriteDone(startBytes, maxBytes);
					}
				});
		writerThread = new Thread(writer, "audio writer");
		captureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				long bytes = 0;
				while (reading && bytes < maxBytes) {
					short[] frame = new short[FRAME_SAMPLES];
					int n = audioRecord.read(frame, 0, frame.length);
					if (n < 0) {
						captureFailed = true;
						break;
					}
					if (n == 0) {
						continue;
					}
					n = (int) Math.min(n, (maxBytes - bytes) / 2);
					if (n < frame.length) {
						short[] part = new short[n];
						System.arraycopy(frame, 0, part, 0, n);
						frame = part;
					}
					int peak = 0;
					for (short s : frame) {
						peak = Math.max(peak, Math.abs(s));
					}
					recordQueue.add(frame);
					bytes += n * 2;
					if (listener != null) {
						listener.onVolumeChanged(peak);
					}
				}
				reading = false;
				try {
					audioRecord.stop();
				} catch (Exception e) {
				}
				audioRecord.release();
				AudioFileWriter.stopRequested = true;
			}
		}, "audio capture");
		writerThread.start();
		captureThread.start();
		if (listener != null) {
			listener.onRecordStart();
		}
	}

	/** Ends the capture; the frames read so far are still written. */
	public void stopCapture() {
		reading = false;
		capturing = false;
	}

	/** Runs on the writer thread once the file holds the whole hold. */
	private void onWriteDone(long startBytes, long maxBytes) {
		if (captureFailed) {
			onCaptureFailed();
			return;
		}
		if (listener == null) {
			return;
		}
		File file = new File(filePath);
		long total = file.length();
		if (total - startBytes <= 0 && !keepFiles) {
			file.delete();
			listener.onRecordEmpty();
			listener.onRecordDiscarded();
		} else if (total < BYTES_PER_SECOND && !keepFiles) {
			file.delete();
			listener.onRecordDiscarded();
		} else if (total - startBytes >= maxBytes) {
			listener.onRecordFinished();
		} else {
			listener.onWriteCompleted();
		}
	}

	private void onCaptureFailed() {
		capturing = false;
		if (listener != null) {
			listener.onInitFailed();
			listener.onRecordPaused();
		}
	}

	boolean isRecordQueueEmpty() {
		return recordQueue.isEmpty();
	}

	short[] pollRecordFrame() {
		return recordQueue.poll();
	}

	/** Plays lengthBytes of the file set by setFilePath from startByte on. */
	public void startPlayback(final long startByte, final long lengthBytes) {
		stopPlayback(true);
		final String path = filePath;
		playing = true;
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioTrack track = null;
				RandomAccessFile in = null;
				try {
					in = new RandomAccessFile(path, "r");
					in.seek(startByte);
					int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
							AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
							Math.max(minSize, BYTES_PER_SECOND / 5), AudioTrack.MODE_STREAM);
					track.play();
					byte[] buffer = new byte[BYTES_PER_SECOND / 10];
					long played = 0;
					while (playing && played < lengthBytes) {
						int n = in.read(buffer, 0, (int) Math.min(buffer.length, lengthBytes - played));
						if (n <= 0) {
							break;
						}
						track.write(buffer, 0, n);
						played += n;
						if (listener != null) {
							listener.onPlayProgress(played / (float) BYTES_PER_SECOND);
						}
					}
					track.stop();
					if (playing && listener != null) {
						// The end of the clip: the screens put their play buttons back.
						listener.onPlayCompleted();
						listener.onPlayComplete();
						listener.onRecordReset();
					}
				} catch (Exception e) {
					if (playing && listener != null) {
						listener.onPlayReset();
					}
				} finally {
					playing = false;
					if (track != null) {
						track.release();
					}
					try {
						if (in != null) {
							in.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}, "audio playback");
		playThread.start();
	}

	/** Stops playback; with wait, returns once the player is released. */
	public void stopPlayback(boolean wait) {
		playing = false;
		if (wait) {
			join(playThread);
		}
	}

	public void pausePlayback() {
		stopPlayback(false);
	}

	/** Stops playback and tells the listener that the player is back at the start. */
	public void resetPlayback() {
		stopPlayback(false);
		if (listener != null) {
			listener.onRecordReset();
		}
	}

	/** Stops playback. */
	public void release() {
		stopPlayback(true);
	}

	/** Stops playback and capture. */
	public void releaseAll() {
		stopCapture();
		release();
	}

	private static void join(Thread thread) {
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * A recorder's events. AudioRecordAcitvity and PublishAudioRecordActivity name some of the
	 * same events differently; the recorder calls every name an event has, and each screen
	 * overrides the ones it handles.
	 */
	public interface RecorderListener {
		/** The microphone could not be opened or read (also onRecordPaused). */
		default void onInitFailed() {}

		default void onRecordPaused() {}

		/** A capture began. */
		default void onRecordStart() {}

		/** Peak sample amplitude of each frame read. */
		default void onVolumeChanged(int volume) {}

		/** Seconds of sound in the file, earlier holds included. */
		default void onRecordProgress(float progress) {}

		/** Bytes in the file, earlier holds included. */
		default void onFileProgress(long progress) {}

		/** A hold was written to the file. */
		default void onWriteCompleted() {}

		/** A hold reached the length set by setMaxSeconds and was written. */
		default void onRecordFinished() {}

		/** A first recording shorter than a second was deleted. */
		default void onRecordDiscarded() {}

		/** A first recording had no sound at all (onRecordDiscarded follows). */
		default void onRecordEmpty() {}

		/** Seconds played. */
		default void onPlayProgress(float progress) {}

		/** Playback reached the end of the clip (also onPlayComplete, onRecordReset). */
		default void onPlayCompleted() {}

		default void onPlayComplete() {}

		/** Playback was reset to the start, at the end of the clip or by resetPlayback. */
		default void onRecordReset() {}

		/** Playback failed. */
		default void onPlayReset() {}

		// Declared by PublishAudioRecordActivity, which handles none of them; not called.
		default void onTotalDuration(long millisecondsTotal) {}

		default void onSignalLevel(float signalEMA) {}

		default void onRecordComplete() {}

		default void onRecordResume() {}

		default void onRecordPause() {}

		default void onStateChanged(int which) {}

		default void onRecordStop() {}

		default void onPlayStart() {}

		default void onPlayPause() {}
	}
}
