/*
 * Tests the auto tour that FloatWindowService runs, driven by fixes injected through Robolectric's
 * LocationManager shadow. Each test resets state and installs hangzhou.json, then waits or runs
 * main-looper tasks and reads the narrations that TestSupport records. The cases cover the
 * narration order near a spot and the guards that keep the guide silent. They also cover play
 * modes that depend on which area holds the fix, speak-status timeouts driven by backdating
 * lastTimerSetStatus, and the shake repeat. Several checks depend on running exactly one looper
 * task at a time, so the order of broadcasts, speech and runOneTask matters.
 */
package com.alnora.zjxh.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.alnora.zjxh.MyApp;
import com.alnora.zjxh.TestSupport;
import com.alnora.zjxh.service.GlobalParam;
import com.alnora.zjxh.total.MainActivity;
import com.alnora.zjxh.tts.TtsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;

/** The auto tour that FloatWindowService runs once MainActivity has started it. */
@RunWith(RobolectricTestRunner.class)
public class AutoTourTest {
    /**
     * Exact narration texts expected for the two points near the Broken Bridge fix.
     */
    private static final String BROKEN_BRIDGE = "Broken Bridge, where the Bai Causeway meets the shore.";
    private static final String BAI_CAUSEWAY = "Bai Causeway, a walk across the lake.";
    private MyApp app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.install("hangzhou.json", 1, 0);
        app = MyApp.getInstance();
    }

    /** A fix from the network provider, which MyApp listens to. */
    private void fix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamps the fix with the current wall-clock and elapsed-realtime values.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The provider is enabled before the location is simulated so that the fix is delivered.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        // Advances the main looper by five seconds so that work posted after the fix runs before
        // the test checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void narratesTheAreaThenEachPointInRangeNearestFirstAndOnce() throws Exception {
        TestSupport.startGuide();
        fix(30.2590, 120.1520);
        // Waits for at least three narrations, then expects exactly the area name followed by the
        // two points, nearest first. No point is repeated.
        TestSupport.waitFor("three narrations", () -> TestSupport.spoken().size() >= 3);
        assertEquals(Arrays.asList("Hangzhou", BROKEN_BRIDGE, BAI_CAUSEWAY), TestSupport.spoken());
        // Entering the area is also expected to send the strBorderPlayCast broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MyApp.strBorderPlayCast.equals(i.getAction())));
    }

    @Test
    public void guardsKeepTheGuideSilent() throws Exception {
        ActivityController<MainActivity> guide = TestSupport.startGuide();
        TestSupport.stopAutoLoop();
        // Before any fix arrives, the guide is expected to stay silent even after a finish
        // broadcast.
        assertSilent("no fix");
        fix(30.2590, 120.1520);

        guide.pause();
        assertSilent("guide screen not in front");
        guide.resume();

        // Narration is gated on the auto_play flag in the "ifremind" preferences; commit() writes
        // it before the next check runs.
        app.getSharedPreferences("ifremind", Context.MODE_PRIVATE).edit().putBoolean("auto_play", false).commit();
        assertSilent("auto play off");
        app.getSharedPreferences("ifremind", Context.MODE_PRIVATE).edit().putBoolean("auto_play", true).commit();

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertSilent("phone call");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertSilent("GPS off");
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Starts speech between a finish broadcast and one looper task. Speak status is expected
        // to stay false while TTS is playing.
        app.sendBroadcast(new Intent("AUDIO_PLAY_FINISH_EVNET"));
        TtsService.getInstance().speak("playing");
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse("speech playing", FloatWindowService.getSpeakServiceStatus());
        app.sendBroadcast(new Intent("AUDIO_PLAY_FINISH_EVNET"));

        // Once every guard is lifted, the area name is expected to be spoken.
        TestSupport.waitFor("the guide to speak once nothing holds it", () -> TestSupport.spoken().contains("Hangzhou"));
    }

    /**
     * Sends the finish broadcast and drains the main looper. It then expects no speak status and
     * no narration, labelled with the guard under test.
     */
    private void assertSilent(String guard) throws Exception {
        app.sendBroadcast(new Intent("AUDIO_PLAY_FINISH_EVNET"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(guard, FloatWindowService.getSpeakServiceStatus());
        assertTrue(guard, TestSupport.spoken().isEmpty());
    }

    @Test
    public void borderResultsFollowTheAreaThatHoldsTheFix() throws Exception {
        // Adds a second area, xixi.json (ids 3, 2), next to Hangzhou.
        TestSupport.install("xixi.json", 3, 2);
        assertEquals(0, GlobalParam.getInstance().getAppMainSceneType());
        fix(30.2590, 120.1520);
        assertEquals(0, GlobalParam.getInstance().getAppMainSceneType());
        assertEquals(0, MyApp.autoCityPlayMode());
        // The same fix gives 0 on the first call and 2 on the second, so the order of these calls
        // matters.
        assertEquals(2, MyApp.autoCityPlayMode());
        assertEquals(1, MyApp.autoScenePlayMode());
        assertEquals(1, MyApp.autoCountryPlayMode());
        assertEquals(1, MyApp.autoRoutePlayMode());
        // A fix inside the Xixi area changes the scene and world modes to 0.
        fix(30.2705, 120.0605);
        assertEquals(0, MyApp.autoScenePlayMode());
        assertEquals(0, MyApp.autoWorldPlayMode());
        assertEquals(Arrays.asList("Hangzhou", "Xixi Wetland", "Hangzhou"), TestSupport.spoken());
        // A fix outside both installed areas is expected to give world mode 1.
        fix(40.0, 116.0);
        assertEquals(1, MyApp.autoWorldPlayMode());
    }

    @Test
    public void speakStatusClearsAfterItsDelayAndIsForcedClearAfterTimeouts() throws Exception {
        TestSupport.startGuide();
        TestSupport.stopAutoLoop();
        FloatWindowService.setSpeakServiceStatus(true, "test");
        FloatWindowService.lastTimerSetStatus = System.currentTimeMillis();
        // Clearing with a 5000 ms delay keeps the status true at 4900 ms and false at exactly 5000
        // ms of looper time.
        FloatWindowService.setSpeakStatus(false, 5000, "test");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(FloatWindowService.getSpeakServiceStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(FloatWindowService.getSpeakServiceStatus());

        FloatWindowService.setSpeakServiceStatus(true, "test");
        app.sendBroadcast(new Intent("AUDIO_PLAY_FINISH_EVNET"));
        TtsService.getInstance().speak("long story");
        // Backdating lastTimerSetStatus stands for elapsed time. At 61 s, with speech still
        // playing, the status is expected to stay set.
        FloatWindowService.lastTimerSetStatus = System.currentTimeMillis() - 61000;
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue("still playing after 61 s", FloatWindowService.getSpeakServiceStatus());
        app.sendBroadcast(new Intent("AUDIO_PLAY_FINISH_EVNET"));
        FloatWindowService.lastTimerSetStatus = System.currentTimeMillis() - 301000;
        // Past 300 s the status is forced clear and media playing is reset; this needs two looper
        // tasks.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse("playing over 300 s", FloatWindowService.getSpeakServiceStatus());
        assertFalse(MyApp.isMediaPlaying());

        // Drains leftover tasks so the next case starts from an empty queue.
        shadowOf(Looper.getMainLooper()).idle();
        FloatWindowService.setSpeakServiceStatus(true, "test");
        FloatWindowService.lastTimerSetStatus = System.currentTimeMillis() - 61000;
        // 61 s with nothing playing is expected to clear the status after one task.
        app.sendBroadcast(new Intent("AUDIO_PLAY_FINISH_EVNET"));
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse("silent over 60 s", FloatWindowService.getSpeakServiceStatus());
    }

    @Test
    public void refreshTaskStartsTheShakeListenerAndAShakeRepeatsTheLastPoint() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer must exist before the guide starts, so the refresh task finds it and
        // registers exactly one listener.
        shadowOf(sensors).addSensor(accelerometer);
        TestSupport.startGuide();
        fix(30.2590, 120.1520);
        TestSupport.waitFor("both points", () -> TestSupport.spoken().size() >= 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{20, 20, 9.8f}).build());
        assertEquals(BAI_CAUSEWAY, TestSupport.spoken().get(3));
    }
}
