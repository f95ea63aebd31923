/*
 * Video helpers built on mp4parser and MediaMetadataRetriever: joining MP4 files into one,
 * estimating a file's bitrate from its size, and grabbing an early frame as a thumbnail.
 * mergeVideos parses every source into a Movie before writing anything, so an unreadable input
 * throws before the target file is opened.
 */
package com.kk.zhubojie.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VideoUtil {

	public static void mergeVideos(String targetPath, List<String> videosPath)
			throws IOException {
		// A null or empty list returns without creating the target file.
		if(videosPath==null || videosPath.size()<1){
			return ;
		}
		
		List<Movie> movies = new LinkedList<Movie>();

		try {

			for (String filePath : videosPath) {
				Movie m = MovieCreator.build(filePath);
				movies.add(m);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		List<Track> videoTracks = new LinkedList<Track>();
		List<Track> audioTracks = new LinkedList<Track>();

		Iterator<Movie> movieIterator = movies.iterator();
		Movie movie = null;
		while (movieIterator.hasNext()) {
			movie = movieIterator.next();
			// Tracks are sorted by handler type; any handler other than audio or video is left out
			// of the result.
			for (Track track : movie.getTracks()) {
				if (track.getHandler().equals("soun")) {
					audioTracks.add(track);
				}
				if (track.getHandler().equals("vide")) {
					videoTracks.add(track);
				}
			}

		}
		Movie targetVideo = new Movie();
		try {
			// AppendTrack joins tracks in list order, so the clips play in the order of
			// videosPath. An IOException here is only logged, and the file is still written
			// without the track that failed.
			if (audioTracks.size() > 0) {
				targetVideo.addTrack(new AppendTrack(audioTracks
						.toArray(new Track[audioTracks.size()])));
			}
			if (videoTracks.size() > 0) {
				targetVideo.addTrack(new AppendTrack(videoTracks
						.toArray(new Track[videoTracks.size()])));
			}

		} catch (IOException e) {

			e.printStackTrace();
		}

		Container out = new DefaultMp4Builder().build(targetVideo);
		FileChannel fc = null;
		try {
			fc = new RandomAccessFile(targetPath, "rw").getChannel();
			out.writeContainer(fc);
			fc.close();
		} catch (IOException e) {

			e.printStackTrace();
			throw e;

		} finally {
			if (fc != null) {
				fc.close();
			}
		}

		movies.clear();
		return ;
	}
	
	public static int getBitrate(String filePath, long durationMillis) {
		// calculate bitrate. bit per second.
		int bitrate = 0;
		try {
			IsoFile isoFile = new IsoFile(filePath);
			if (isoFile != null) {
				long movieSize = isoFile.getSize();
				// File size in bytes times 8, divided by milliseconds, gives bits per millisecond,
				// which is truncated before being multiplied by 1000. For example, 1,000,000 bytes
				// over 10,000 ms gives 800, then 800000 bit/s. A zero duration throws
				// ArithmeticException, which is caught, so 0 is returned.
				bitrate = (int) ((movieSize * 8) / durationMillis) * 1000;
				isoFile.close();
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		return bitrate;
	}
	

	public static Bitmap getFrameBitmap(String filePath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap curBitmap = null;
		try {
			retriever.setDataSource(filePath);
			// The time is in microseconds, so this asks for the sync frame nearest 1 ms. Null is
			// returned if the source cannot be read.
			curBitmap = retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return curBitmap;
	}
	
}
