/*
 * Adapter for a video grid that shows one folder's clips, each cell with its length in whole
 * seconds and a thumbnail made off the main thread. getView resets the cell to a placeholder, tags
 * it with the clip path and queues a thumbnail job on a single worker thread. The result is posted
 * back to the main looper and applied only to a cell that still carries that path. loadFolder
 * replaces the records.
 */
package multi_image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.zhubojie.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Grid of the clips of one folder for ScanSingleAVActivity: a thumbnail of each clip's first
 * frame, made on a background thread, and its length. A PhotoRecord's index holds the length in
 * milliseconds.
 */
public class VideoGridAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private GridView gridView;
	private List<PhotoRecord> records = new ArrayList<PhotoRecord>();
	/**
	 * One worker thread, so thumbnails are made one at a time in the order getView requests them.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Posts results to the main looper, where the views may be touched.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public VideoGridAdapter(Context context, GridView gridView, String folderName) {
		this.inflater = LayoutInflater.from(context);
		this.gridView = gridView;
	}

	public void loadFolder(ArrayList<PhotoRecord> list, String newFolderName) {
		records.clear();
		records.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.grid_av_item, null);
		}
		final PhotoRecord record = records.get(position);
		ImageView image = (ImageView) view.findViewById(R.id.child_image);
		TextView durationText = (TextView) view.findViewById(R.id.av_duration_text);
		// Integer division truncates; e.g. an index of 65432 shows "65''".
		durationText.setText(record.getIndex() / 1000 + "''");
		// Resetting first stops a recycled cell from showing the previous clip's thumbnail while
		// the new one is made.
		image.setImageResource(R.drawable.friends_sends_pictures_no);
		// The thumbnail finds its cell by this tag; a cell rebound meanwhile drops it.
		image.setTag(record.getPath());
		// Each getView call queues a new job, including repeat calls for the same position.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(record.getPath(),
						MediaStore.Images.Thumbnails.MINI_KIND);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The lookup by path at delivery time skips cells that were rebound to
						// another clip meanwhile.
						ImageView cell = (ImageView) gridView.findViewWithTag(record.getPath());
						if (cell != null && thumbnail != null) {
							cell.setImageBitmap(thumbnail);
						}
					}
				});
			}
		});
		return view;
	}
}
