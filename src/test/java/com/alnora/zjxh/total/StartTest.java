/*
 * Tests MainActivity's start path and the values ConfigReader takes from assets/config.properties.
 * Each test resets state and overrides config keys with TestSupport.setConfig, then builds
 * activities. The cases cover the guide service start, orientation locking, the front-page
 * redirect and the default for Map_autoguide_start.
 */
package com.alnora.zjxh.total;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.widget.Button;

import com.alnora.zjxh.R;
import com.alnora.zjxh.TestSupport;
import com.alnora.zjxh.downloadPack.DownloadActivity;
import com.alnora.zjxh.guidedevice.ConfigReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start and the device config of assets/config.properties. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Empty activity named by the Frontpage config. The Landscape variant below is the class
     * expected when the orientation is horizontal.
     */
    public static class FrontPage extends Activity {
    }

    public static class FrontPageLandscape extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherOpensGuideWhoseDownloadButtonOpensTheList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With default config, building MainActivity is expected to start the guide service.
        assertTrue(TestSupport.guideServiceStarted());
        Button download = main.findViewById(R.id.btn_download);
        assertEquals("Download", download.getText().toString());
        download.performClick();
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void orientationIsLockedOnlyForActivitiesThatOptIn() throws Exception {
        // "Horizontal" is expected to lock MainActivity to landscape while DownloadActivity stays
        // unspecified.
        TestSupport.setConfig("Orientation", "Horizontal");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                Robolectric.buildActivity(MainActivity.class).setup().get().getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                Robolectric.buildActivity(DownloadActivity.class).setup().get().getRequestedOrientation());
    }

    @Test
    public void frontPageOfTheConfigOpensInsteadOfTheGuide() throws Exception {
        TestSupport.setConfig("Frontpage", FrontPage.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With Frontpage set, MainActivity finishes itself and starts the named class instead.
        assertTrue(main.isFinishing());
        assertEquals(FrontPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The upper-case value is expected to select the name with "Landscape" appended.
        TestSupport.setConfig("Orientation", "HORIZONTAL");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FrontPageLandscape.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // null removes the key, so MainActivity is expected to stay open.
        TestSupport.setConfig("Frontpage", null);
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void guideServiceStartsOnlyWhenTheMapAutoGuideFlagIsOn() throws Exception {
        TestSupport.setConfig("Map_autoguide_start", "No");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(TestSupport.guideServiceStarted());

        // With the key removed, the flag is expected to default to on and the screen mode to
        // vertical.
        TestSupport.setConfig("Map_autoguide_start", null);
        assertTrue(ConfigReader.isMapAutoGuideStart());
        assertEquals(ConfigReader.SCREEN_MODE_VERTICAL, ConfigReader.getScreenMode());
    }
}
