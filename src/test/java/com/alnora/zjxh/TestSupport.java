package com.alnora.zjxh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.alnora.zjxh.data.TourDataTool;
import com.alnora.zjxh.floatwindow.FloatWindowService;
import com.alnora.zjxh.service.GlobalParam;
import com.alnora.zjxh.total.MainActivity;
import com.alnora.zjxh.total.download.DownloadService;
import com.alnora.zjxh.tts.TtsService;
import com.alnora.zjxh.util.GuideManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** What a test needs beside the app: a fresh process's statics, config values, packages, waiting. */
public final class TestSupport {

    /** Robolectric keeps statics between tests; clears those a new process would not have. */
    public static void reset() throws Exception {
        set(GlobalParam.class, "instance", null);
        GlobalParam.isCallPhoneStatus = false;
        set(GuideManager.class, "instance", null);
        set(TtsService.class, "instance", null);
        for (String flag : new String[]{"bSpeakServiceStatus", "bStartSimulatorNew", "beaconLocker"}) {
            set(FloatWindowService.class, flag, false);
        }
        set(FloatWindowService.class, "bluetoothAdapter", null);
        FloatWindowService.mLeDevices.clear();
        MyApp.locationSimulator = null;
        ((List<?>) get(DownloadService.class, null, "waitList")).clear();
        set(DownloadService.class, "current", null);
    }

    /** Sets a value of config.properties as the app has read it; null removes it. */
    public static void setConfig(String key, String value) throws Exception {
        MyApp.getValueFromConfigAssets(key);
        Properties config = (Properties) get(MyApp.class, MyApp.getInstance(), "config");
        if (value == null) {
            config.remove(key);
        } else {
            config.setProperty(key, value);
        }
    }

    /** Puts a package of stubs/packages into the data folder, as the download leaves it. */
    public static void install(String stub, int id, int type) throws Exception {
        Files.copy(Paths.get("stubs/packages", stub), TourDataTool.getPackageFile(id, type).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Launches MainActivity as the launcher does, and the services it starts. */
    public static ActivityController<MainActivity> startGuide() {
        MyApp app = MyApp.getInstance();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = controller.get().getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        if (guideServiceStarted()) {
            Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
        }
        return controller;
    }

    /** Ends the service's real-time 3 s loop after its running cycle, for a test that triggers each cycle. */
    public static void stopAutoLoop() throws Exception {
        final Timer loop = (Timer) get(FloatWindowService.class, null, "timerAutoTour");
        final CountDownLatch stopped = new CountDownLatch(1);
        loop.schedule(new TimerTask() {
            @Override
            public void run() {
                loop.cancel();
                stopped.countDown();
            }
        }, 0);
        stopped.await();
        set(FloatWindowService.class, "timerAutoTour", null);
    }

    /** The services started since the last call (the AMap client starts its own too). */
    public static List<Intent> startedServices() {
        List<Intent> list = new ArrayList<Intent>();
        Intent service;
        while ((service = shadowOf(MyApp.getInstance()).getNextStartedService()) != null) {
            list.add(service);
        }
        return list;
    }

    /** True when FloatWindowService is among the services started since the last call. */
    public static boolean guideServiceStarted() {
        for (Intent service : startedServices()) {
            if (service.getComponent().getClassName().equals(FloatWindowService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** What the app has spoken since its speech engine was made. */
    public static List<String> spoken() {
        return shadowOf((TextToSpeech) get(TtsService.class, TtsService.getInstance(), "textToSpeech")).getSpokenTextList();
    }

    /** Runs the main looper, its clock in step, until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static Object get(Class<?> owner, Object target, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
