/*
 * Sets up a camera shadow and a media-store provider, logs in through the login screen, then
 * drives the picture publish path: the camera or a gallery picker, the publish screen, the success
 * broadcast and the square feed tab of a live main screen. Gallery rows come from picture(), which
 * writes a real JPEG under DCIM and inserts a row through the content resolver, so the pickers see
 * those files in reverse insertion order. Screens get their results through the main looper, so
 * waitFor polls conditions while idling it. Refused posts are checked by comparing the server
 * feed's length before and after.
 */
package com.kk.zhubojie.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.hot.DynamicFragment;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.player.MediaPlaybackService;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import multi_image.ImageDetailActivity;
import multi_image.ScanPhotoActivity;
import multi_image.ScanSinglePhotoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * A picture dynamic from the main screen's publish menu, by camera or from the gallery, to the square feed, as
 * the anchor 13800000001 against stubs/server; the pickers' limit, the single picker, and a post left with no picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PublishPictureTest.DeviceCamera.class)
public class PublishPictureTest {

	/** The device's camera: focusing succeeds at once and the shutter gives a real JPEG. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Robolectric fills this with the camera being shadowed, which is passed back to the
		 * callbacks as the camera that fired them.
		 */
		@RealObject
		Camera real;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Focus succeeds synchronously, inside the autoFocus call.
			callback.onAutoFocus(true, real);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback fires, with jpeg()'s bytes; the shutter and raw callbacks are
			// never called.
			jpeg.onPictureTaken(jpeg(), real);
		}
	}

	/** The device's media store as the pickers query it: a row per picture, newest first, of the asked types. */
	public static class Gallery extends ContentProvider {
		/**
		 * Rows are kept in insertion order, and the row count gives each inserted row its 1-based
		 * id.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE };

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			// Walks from the last inserted row to the first, so "newest first" holds only because
			// the tests insert with rising dates; DATE_MODIFIED is never read. Projection,
			// selection and order are ignored, and a row is kept only if its MIME type is among
			// the selection arguments.
			for (int i = rows.size() - 1; i >= 0; i--) {
				ContentValues row = rows.get(i);
				if (Arrays.asList(args).contains(row.getAsString(columns[2]))) {
					cursor.addRow(new Object[] { row.get(columns[0]), row.get(columns[1]), row.get(columns[2]) });
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void anchorWithCameraAndStorage() throws Exception {
		// Camera feature, a back-facing camera 0, and mounted storage with 50000 of 100000 blocks
		// free, so the camera screen and the space checks pass.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// Registers Gallery under the media store authority, so media store queries reach it.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		// bindService for the playback service returns the binder of a service set up here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
				Robolectric.setupService(MediaPlaybackService.class).onBind(null));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_user_name)).setText("13800000001");
		((TextView) login.findViewById(R.id.et_user_pass)).setText("anchor123");
		// The login screen finishes once the login answer has arrived.
		login.findViewById(R.id.user_login).performClick();
		waitFor(login::isFinishing);
	}

	@After
	public void logOut() {
		UserManager.logout();
	}

	@Test
	public void byCameraToTheSquareFeed() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent shot = pictureItemOfThePublishMenu(main);
		// setup() runs create, start and resume, so the camera screen is live before the shutter
		// is clicked.
		ActivityController<CustomCameraActivity> camera = Robolectric.buildActivity(CustomCameraActivity.class, shot).setup();
		camera.get().findViewById(R.id.takepicture).performClick();
		waitFor(() -> camera.get().isFinishing());
		// DeviceCamera's JPEG must have been saved at the savePath the main screen asked for.
		assertTrue(new File(shot.getStringExtra("savePath")).length() > 0);

		// The camera's result handed back to the main screen makes it start the publish screen.
		shadowOf(main).receiveResult(shot, Activity.RESULT_OK, shadowOf(camera.get()).getResultIntent());
		publish(shadowOf(main).getNextStartedActivity(), "第一张照片");
		assertEquals(1, shownInTheSquareFeed(main, "第一张照片").pictures.size());
	}

	@Test
	public void fromGalleryByFolderWithPreviewToTheSquareFeed() throws Exception {
		// Dates 1, 2 and 3: c is the newest, so its folder opens first; within Camera, b comes
		// before a.
		String a = picture("Camera", "a.jpg", 1), b = picture("Camera", "b.jpg", 2);
		picture("Screenshots", "c.jpg", 3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent shot = pictureItemOfThePublishMenu(main);
		ActivityController<CustomCameraActivity> camera = Robolectric.buildActivity(CustomCameraActivity.class, shot).setup();
		camera.get().findViewById(R.id.from_photo).performClick();
		Intent pick = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
		ScanPhotoActivity picker = Robolectric.buildActivity(ScanPhotoActivity.class, pick).setup().get();
		GridView grid = loadedGrid(picker);
		assertEquals("Screenshots", text(picker, R.id.scan_photo_title_text)); // the newest picture's folder first

		picker.findViewById(R.id.title_linear).performClick();
		ListView folders = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.photo_list);
		folders.performItemClick(null, 2, 2); // row 0 is the list's pull header
		assertEquals("Camera", text(picker, R.id.scan_photo_title_text));
		// Positions 0 and 1 of the Camera grid are b, then a.
		tick(grid, 0);
		tick(grid, 1);
		// The complete button counts the picks against the limit of 9.
		assertEquals("确定(2/9)", text(picker, R.id.btnComplete));
		picker.findViewById(R.id.btnPreview).performClick();
		Intent preview = shadowOf(picker).getNextStartedActivityForResult().intent;
		ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, preview).setup().get();
		// The preview opens at the first of the two picks.
		assertEquals("1/2", text(detail, R.id.show_count));
		picker.findViewById(R.id.btnComplete).performClick();

		// The picker's result goes to the camera screen, which finishes and passes the paths on.
		shadowOf(camera.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertTrue(camera.get().isFinishing());
		shadowOf(main).receiveResult(shot, Activity.RESULT_OK, shadowOf(camera.get()).getResultIntent());
		Intent add = shadowOf(main).getNextStartedActivity();
		// The order of ticking is kept: b (position 0, ticked first), then a.
		assertEquals(Arrays.asList(b, a), add.getBundleExtra("listBundle").getStringArrayList("listPaths"));
		publish(add, "相册里的两张");
		assertEquals(2, shownInTheSquareFeed(main, "相册里的两张").pictures.size());
	}

	@Test
	public void singlePickerReturnsOnePath() throws Exception {
		picture("Camera", "a.jpg", 1);
		// b is the newest, so it sits at grid position 0.
		String b = picture("Camera", "b.jpg", 2);
		Intent start = new Intent(app, CustomCameraActivity.class).putExtra("type", 2).putExtra("maxNumPictures", 1);
		ActivityController<CustomCameraActivity> camera = Robolectric.buildActivity(CustomCameraActivity.class, start).setup();
		camera.get().findViewById(R.id.from_photo).performClick();
		Intent pick = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
		ScanSinglePhotoActivity picker = Robolectric.buildActivity(ScanSinglePhotoActivity.class, pick).setup().get();
		GridView grid = loadedGrid(picker);
		// A single tap returns that path at once, without a complete button.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals(b, shadowOf(picker).getResultIntent().getStringExtra("picPath"));
		shadowOf(camera.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The camera screen passes the one path on as a listPaths list of one.
		assertEquals(Arrays.asList(b), shadowOf(camera.get()).getResultIntent().getStringArrayListExtra("listPaths"));
	}

	@Test
	public void tenthPictureRefusedAndNoPictureNotPosted() throws Exception {
		// Ten pictures dated 0 to 9, for a picker limited to 9.
		for (int i = 0; i < 10; i++) {
			picture("Camera", i + ".jpg", i);
		}
		Intent pick = new Intent(app, ScanPhotoActivity.class).putExtra("maxNumPictures", 9);
		ScanPhotoActivity picker = Robolectric.buildActivity(ScanPhotoActivity.class, pick).setup().get();
		GridView grid = loadedGrid(picker);
		for (int i = 0; i < 10; i++) {
			tick(grid, i);
		}
		// The tenth tick is refused with the limit toast, and the counter stays at 9/9.
		assertEquals("图片总数已达上限（9张）", ShadowToast.getTextOfLatestToast());
		assertEquals("确定(9/9)", text(picker, R.id.btnComplete));

		// the only picture deleted in the preview: the post is refused before anything is sent
		Intent start = new Intent(app, AddDynamicActivity.class).putExtra("isFromCamera", true)
				.putExtra("picPath", picture("Camera", "only.jpg", 20));
		// A publish screen opened as if after a camera shot, holding one picture.
		AddDynamicActivity add = Robolectric.buildActivity(AddDynamicActivity.class, start).setup().get();
		GridView photos = (GridView) add.findViewById(R.id.publish_photo_gridview);
		// Tapping the picture opens the preview for a result.
		photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
		Intent preview = shadowOf(add).getNextStartedActivityForResult().intent;
		ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, preview).setup().get();
		detail.findViewById(R.id.delete_but).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_but).performClick();
		shadowOf(add).receiveResult(preview, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertEquals(1, photos.getAdapter().getCount()); // the add cell alone
		// The feed's length is read before the tap; after the refusal it must be unchanged.
		int posts = feed().getJSONArray("objects").length();
		add.findViewById(R.id.client_layer_right_button).performClick();
		// The refusal appears in the latest dialog's no_net_text view, which is polled until it
		// shows the text.
		waitFor(() -> "请至少添加一张图片".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.no_net_text)).getText().toString()));
		assertEquals(posts, feed().getJSONArray("objects").length());
	}

	@Test
	public void aShotAfterADeletedOneKeepsEveryPicture() throws Exception {
		Intent start = new Intent(app, AddDynamicActivity.class).putExtra("isFromCamera", true)
				.putExtra("picPath", picture("Camera", "first.jpg", 1));
		AddDynamicActivity add = Robolectric.buildActivity(AddDynamicActivity.class, start).setup().get();
		GridView photos = (GridView) add.findViewById(R.id.publish_photo_gridview);
		// Marks 1 and 2 become each shot file's single byte, so a and b can be told apart by
		// content.
		String a = shot(add, photos, 1), b = shot(add, photos, 2);
		// the first shot deleted in the preview, then a third shot
		photos.performItemClick(photos.getAdapter().getView(1, null, photos), 1, 1);
		Intent preview = shadowOf(add).getNextStartedActivityForResult().intent;
		// The preview's answer is built by hand, with deletePic naming a.
		shadowOf(add).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("deletePic", a));
		String c = shot(add, photos, 3);
		// The list keeps the starting picture, b and c in that order, and a is gone.
		assertEquals(Arrays.asList(start.getStringExtra("picPath"), b, c),
				Arrays.asList(photos.getAdapter().getItem(0), photos.getAdapter().getItem(1), photos.getAdapter().getItem(2)));
		// c got a new path, and b's file still holds mark 2, so the third shot did not overwrite
		// b.
		assertTrue(!b.equals(c));
		assertEquals(2, Files.readAllBytes(new File(b).toPath())[0]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the device's decoder: a missing file decodes to null
	public void aPictureGoneBeforePublishingIsReportedAndPublishCanBeTappedAgain() throws Exception {
		// The graphics mode above means the missing file decodes to null when publishing reads it.
		String gone = picture("Camera", "gone.jpg", 1);
		Intent start = new Intent(app, AddDynamicActivity.class).putExtra("isFromCamera", true).putExtra("picPath", gone);
		AddDynamicActivity add = Robolectric.buildActivity(AddDynamicActivity.class, start).setup().get();
		// The file is deleted after the screen has loaded the path, so it is gone only when
		// publishing reads it.
		new File(gone).delete();
		int posts = feed().getJSONArray("objects").length();
		add.findViewById(R.id.client_layer_right_button).performClick();
		// The failure shows as the server_error text in the latest dialog.
		waitFor(() -> add.getString(R.string.server_error).equals(
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.no_net_text)).getText().toString()));
		// The publish button is enabled again, so the post can be retried.
		assertTrue(add.findViewById(R.id.client_layer_right_button).isEnabled());
		assertEquals(posts, feed().getJSONArray("objects").length());
	}

	/** One camera shot (the camera writes it at dynamicTmpPicPath; its one byte tells it apart): the path the list got. */
	private static String shot(AddDynamicActivity add, GridView photos, int mark) throws Exception {
		// The add cell is always last; the new picture takes its place, so the item at the old
		// last index is the new path.
		int last = photos.getAdapter().getCount() - 1; // the add cell
		photos.performItemClick(photos.getAdapter().getView(last, null, photos), last, last);
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_fromCamera).performClick();
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		// Writing the file by hand and answering with isFromLib false acts as the camera's return.
		Files.write(new File(AddDynamicActivity.dynamicTmpPicPath).toPath(), new byte[] { (byte) mark });
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("isFromLib", false));
		return (String) photos.getAdapter().getItem(last);
	}

	/** The main screen's publish menu opened and its picture item tapped: the camera it starts for its result. */
	private static Intent pictureItemOfThePublishMenu(MainActivity main) {
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.add_dynamic_imageview);
		assertEquals(View.VISIBLE, menu.getVisibility()); // an anchor's
		// The last child is tapped first, then the item tagged 2, the picture item.
		menu.getChildAt(menu.getChildCount() - 1).performClick();
		menu.findViewWithTag(2).performClick();
		// 300 ms of looper time lets anything the tap posted with a delay run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		// The activity started for a result must be the camera.
		assertEquals(CustomCameraActivity.class.getName(), camera.getComponent().getClassName());
		return camera;
	}

	/** The publish screen the main screen started: the text typed, publish tapped, the success broadcast. */
	private void publish(Intent intent, String content) throws Exception {
		AddDynamicActivity add = Robolectric.buildActivity(AddDynamicActivity.class, intent).setup().get();
		((EditText) add.findViewById(R.id.add_dynamic_edittext)).setText(content);
		// Publishing ends with the screen finishing, and the last broadcast sent must be the
		// success one.
		add.findViewById(R.id.client_layer_right_button).performClick();
		waitFor(() -> add.isFinishing());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.kk.zhubojie.publish.dynamic.success", sent.get(sent.size() - 1).getAction());
	}

	/** The square feed, reloaded on the broadcast, shows the post first. */
	private static DynamicMessage shownInTheSquareFeed(MainActivity main, String title) throws Exception {
		DynamicFragment tab = null;
		// The last DynamicFragment among the main screen's fragments is the one used.
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			tab = fragment instanceof DynamicFragment ? (DynamicFragment) fragment : tab;
		}
		ListView feed = (ListView) tab.getFragmentAt(0).getView().findViewById(R.id.hot_listview);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) feed.getAdapter();
		// Polls until the list has a row past its headers and footers and the first such row
		// carries the posted text, which shows the feed has reloaded.
		waitFor(() -> rows.getCount() > rows.getHeadersCount() + rows.getFootersCount()
				&& title.equals(((DynamicMessage) rows.getItem(rows.getHeadersCount())).title));
		return (DynamicMessage) rows.getItem(rows.getHeadersCount());
	}

	private JSONObject feed() throws Exception {
		return new JSONObject(HttpHelper.get(ApiUrls.hotMessage + "?hot=0", null).getLabel());
	}

	private String picture(String folder, String name, int date) throws Exception {
		// The file goes under DCIM/<folder>/ on external storage, the folder the picker lists it
		// under.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder + "/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), jpeg());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.DATE_MODIFIED, date);
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The insert goes to Gallery, so the row becomes visible to the pickers' queries.
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file.getPath();
	}

	static byte[] jpeg() {
		try {
			// A 320×240 RGB image with its top-left quarter filled in the default color, encoded
			// to JPEG by ImageIO. It is used both for gallery files and for the camera shadow's
			// shots.
			BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			image.getGraphics().fillRect(0, 0, 160, 120);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			// Checked exceptions are wrapped, so the shadow's takePicture can call this without
			// declaring them.
			throw new RuntimeException(e);
		}
	}

	private static GridView loadedGrid(Activity picker) throws Exception {
		GridView grid = (GridView) picker.findViewById(R.id.child_grid);
		// The picker's grid has no adapter until its rows have been delivered, so waitFor polls
		// for one.
		waitFor(() -> grid.getAdapter() != null);
		return grid;
	}

	private static void tick(GridView grid, int position) {
		// A view built fresh for the position has its child_image clicked as a tick, so the grid
		// need not be laid out.
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.child_image).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the worker threads' results have arrived. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds of idle plus 10 ms, about 5 s of sleep; the final assert fails the test
		// if the condition never held.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}
}
