/*
 * Robolectric tests of the launch flow. launch builds SplashActivity and advances the main looper
 * two seconds, so tasks posted within that time run. On a first run a GuideFragment appears, and
 * either its enter button or a swipe past the last page starts MainActivity; a later run finishes
 * at once and starts MainActivity directly. open checks that an Intent targets MainActivity and
 * builds it. Every controller built is recorded in screens and destroyed in tearDown, and setUp
 * drops the static prefs and player instances so each test reads fresh state.
 */
package com.kk.zhubojie.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import com.kk.component.adapter.ZhuBoViewPager;
import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.AnchorsFragment;
import com.kk.zhubojie.hot.DynamicFragment;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.mine.MineFragment;
import com.kk.zhubojie.player.MediaPlaybackService;
import com.kk.zhubojie.player.MediaPlayerFacade;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.zaltatro.download.IDataListener;
import com.zaltatro.framework.service.IRemoteService;
import com.zaltatro.framework.service.ServiceBridge;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app's start: splash, first-run guide, the main screen's three tabs, back twice to quit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Controllers built in this test; tearDown destroys each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // the app's prefs and the player's controller are singletons that outlast a test
        ReflectionHelpers.setStaticField(ZhuBoJiePrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(SessionPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaPlayerFacade.class, "controller", null);
        // the device binds MediaPlayerFacade to the player service
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // A bindService call for the player service receives this created service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // closed, so that their receivers and workers don't act in later tests
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        // Removes the remote service set by the back-press test, so it cannot affect later tests.
        ServiceBridge.setRemote(null);
    }

    private SplashActivity launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        screens.add(splash.setup());
        // Runs the tasks that come due within the first two seconds after the splash is set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash.get();
    }

    private MainActivity open(Intent next) {
        // Fails fast if the started Intent targets any screen other than MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next);
        screens.add(main.setup());
        return main.get();
    }

    @Test
    public void firstRunGuideLeadsToMainWithThreeTabsAndLaterRunsSkipIt() {
        SplashActivity splash = launch();
        // On a first run the guide is shown and no screen has been started yet.
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.splash_layout) instanceof GuideFragment);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ((ViewPager) splash.findViewById(R.id.fragment_guide_viewpager)).setCurrentItem(2);
        splash.findViewById(R.id.guide_page_enter_btn).performClick();
        assertTrue(splash.isFinishing());
        MainActivity main = open(shadowOf(splash).getNextStartedActivity());
        ZhuBoViewPager pager = main.findViewById(R.id.main_view_pager);
        assertEquals(0, pager.getCurrentItem());
        // The pager's tabs are, by index, DynamicFragment, AnchorsFragment and MineFragment.
        assertTrue(main.getFragment(0) instanceof DynamicFragment);
        assertTrue(main.getFragment(1) instanceof AnchorsFragment);
        assertTrue(main.getFragment(2) instanceof MineFragment);
        // the publish menu is an anchor's
        assertEquals(View.GONE, main.findViewById(R.id.add_dynamic_imageview).getVisibility());
        // The "my" button selects tab 2.
        main.findViewById(R.id.my).performClick();
        assertEquals(2, pager.getCurrentItem());

        // A second launch in the same test finds the guide already done, so no fragment is added
        // and the splash finishes on its own.
        SplashActivity again = launch();
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.splash_layout));
        assertTrue(again.isFinishing());
        open(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void swipingPastTheLastGuidePageOpensMain() {
        SplashActivity splash = launch();
        ViewPager pager = splash.findViewById(R.id.fragment_guide_viewpager);
        // The jump is made without smooth scrolling; the fake drag of -100 pixels then pulls
        // further left, past the last page.
        pager.setCurrentItem(2, false);
        pager.beginFakeDrag();
        pager.fakeDragBy(-100);
        pager.endFakeDrag();
        // Gives the pager one second to settle and start the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        open(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() throws InterruptedException {
        // the app update is downloading, so the process stays and only the screen closes
        ServiceBridge.setRemote(new IRemoteService() {
            public boolean invoke(String uri, String data, IDataListener listener) {
                return false;
            }

            public int queryState(String uri) {
                return 1;
            }
        });
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The first press only shows the exit toast.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        // 2.1 s is past the two-second window, so the next press again counts as a first press.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // 100 ms later the press falls inside the window, so the screen finishes.
        Thread.sleep(100);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void leavingDuringTheFirstSplashStillLeavesTheGuide() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        screens.add(splash.setup());
        // Pausing, stopping and saving state happen before the delay comes due, so the guide must
        // still be added while the screen is in the background.
        splash.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.get().getSupportFragmentManager().findFragmentById(R.id.splash_layout) instanceof GuideFragment);
    }

    @Test
    public void theGuideRecreatedByARotationStillOpensMain() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        screens.add(splash.setup());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // recreate builds a new activity instance from the saved state; splash.get() then returns
        // that instance, whose restored guide must still start MainActivity.
        splash.recreate();
        ((ViewPager) splash.get().findViewById(R.id.fragment_guide_viewpager)).setCurrentItem(2);
        splash.get().findViewById(R.id.guide_page_enter_btn).performClick();
        open(shadowOf(splash.get()).getNextStartedActivity());
    }
}
