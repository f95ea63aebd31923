package com.kk.zhubojie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import appserver.ZhuBoJieServer;
import com.kk.zhubojie.player.MediaPlaybackService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README), not a test: with the stubs/server replacement running, launches the app from its launcher
 * entry as a tap on its icon does, follows the screens that the app opens (splash, first-run guide, main screen)
 * and saves a PNG of each under target/start/. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private int screens;

    @Test
    public void start() throws Exception {
        System.out.println("server " + ZhuBoJieServer.startForTests());
        Context context = RuntimeEnvironment.getApplication();
        // what the device does when the app binds its player service
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MediaPlaybackService.class),
                Robolectric.buildService(MediaPlaybackService.class).create().get().onBind(null));
        Activity splash = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        save(splash, "splash");
        settle(2200);
        save(splash, "guide");
        ((ViewPager) splash.findViewById(R.id.fragment_guide_viewpager)).setCurrentItem(2, false);
        splash.findViewById(R.id.guide_page_enter_btn).performClick();
        Activity main = launch(shadowOf(splash).getNextStartedActivity());
        settle(3000);
        save(main, "main");
    }

    private Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the app's own timers and background replies run, as on a device. */
    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    private void save(Activity activity, String screen) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start", ++screens + "-" + screen + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screens + ": " + activity.getClass().getName() + " (" + screen + ") -> " + file);
    }
}
