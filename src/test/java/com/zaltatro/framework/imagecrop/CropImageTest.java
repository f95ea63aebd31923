/*
 * Drives the crop activity under Robolectric with an 800x600 picture and a 3:4 request for a
 * 375x500 result. start builds the intent and runs the activity through setup. assertShape checks
 * that the frame keeps a 3:4 ratio and stays inside the picture. The first test drags the frame's
 * bottom-right corner outward and expects a larger frame of the same shape. It then saves and
 * expects an inline-data result carrying a 375x500 bitmap. The second test expects a missing file
 * to finish the activity as cancelled.
 */
package com.zaltatro.framework.imagecrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.kk.zhubojie.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The crop screen that the avatar and anchor photo pickers open: a frame of their shape, their size back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CropImageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CropImage start(Uri picture) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.kk.zhubojie", CropImage.class.getName());
        intent.setData(picture);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("outputX", 375);
        intent.putExtra("outputY", 500);
        intent.putExtra("scale", true);
        // setup runs create, start and resume, so the picture is loaded and the frame is placed
        // before any test reads them.
        return Robolectric.buildActivity(CropImage.class, intent).setup().get();
    }

    private static void assertShape(Rect frame, int width, int height) {
        // Width over height must be 0.75 within 0.02, which leaves room for the frame edges being
        // whole pixels.
        assertEquals(3f / 4f, (float) frame.width() / frame.height(), 0.02f);
        // The frame is in picture pixels, so it must lie within 0..width by 0..height.
        assertTrue(frame.left >= 0 && frame.top >= 0 && frame.right <= width && frame.bottom <= height);
    }

    @Test
    public void savedCropHasTheAskedSizeAndTheFrameKeepsItsShape() throws Exception {
        File file = folder.newFile("photo.png");
        // A blank picture wider than 3:4, so the largest 3:4 frame it can hold is 450x600.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", file);
        CropImage activity = start(Uri.fromFile(file));
        CropImageView view = (CropImageView) activity.findViewById(R.id.image);
        assertShape(view.getCropRect(), 800, 600);

        long t = SystemClock.uptimeMillis();
        Rect before = view.getCropRect();
        // Assumes the picture is fitted and centred in the view, using the smaller of the two
        // view-to-picture ratios. For a 400x400 view, 400/800 = 0.5 is smaller than 400/600, which
        // gives a 400x300 image with 50 px bands above and below.
        float scale = (float) view.getWidth() / 800 < (float) view.getHeight() / 600
                ? (float) view.getWidth() / 800 : (float) view.getHeight() / 600;
        // Converts the frame's bottom-right corner from picture pixels to view pixels: the
        // centring offset plus the edge times the scale.
        float cornerX = (view.getWidth() - 800 * scale) / 2 + before.right * scale;
        float cornerY = (view.getHeight() - 600 * scale) / 2 + before.bottom * scale;
        // One gesture: press on the corner, move 400 px right and 30 px down, then lift, with all
        // events sharing the same down time.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cornerX, cornerY, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, cornerX + 400, cornerY + 30, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, cornerX + 400, cornerY + 30, 0));
        Rect after = view.getCropRect();
        assertTrue("dragging the corner out grows the frame", after.width() > before.width());
        // After the drag the frame must still be 3:4 and inside the picture.
        assertShape(after, 800, 600);

        // Because scale is true, saving is expected to resize the cropped region to outputX by
        // outputY and return it as the data extra of an inline-data result.
        activity.findViewById(R.id.save).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("inline-data", shadow.getResultIntent().getAction());
        Bitmap data = (Bitmap) shadow.getResultIntent().getExtras().get("data");
        assertEquals(375, data.getWidth());
        assertEquals(500, data.getHeight());
    }

    @Test
    public void unreadablePictureIsCancelled() {
        // No file exists at this path, so loading fails, and the activity must finish at once with
        // RESULT_CANCELED.
        CropImage activity = start(Uri.fromFile(new File(folder.getRoot(), "missing.jpg")));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
