/*
 * Drives the app under Robolectric as a command-line run rather than an assertion test. It copies
 * the files named in the push property into the audio tour folder, gives the speech engine its
 * ready signal, and opens the launcher activity. Then it taps each text in the tap property and
 * runs the main looper for the seconds property. Finally it prints the visible texts and spoken
 * lines and saves a 480 by 800 screenshot. The top field follows whichever activity was opened
 * last. runStarted must follow each step that can start services or activities, because
 * Robolectric only records those starts.
 */
package com.alnora.zjxh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnora.zjxh.happytour.utils.DefinitionAdv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;

/**
 * The README's start command, not a test: Robolectric is the device. It does the host's part
 * (pushed files, the launcher intent, creating what the app starts, the speech engine's ready
 * signal, taps, a running main looper) and prints the screen's texts and what was spoken.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private Activity top;

    @Test
    public void start() throws Exception {
        MyApp app = MyApp.getInstance();
        // The property holds comma-separated file paths, and blank entries from stray commas or an
        // unset property are skipped.
        for (String name : System.getProperty("push", "").split(",")) {
            if (!name.isEmpty()) {
                Path file = Paths.get(name);
                // Each file keeps its own name inside DefinitionAdv.AUDIOTOUR_PATH and replaces
                // any file of that name already there.
                Files.copy(file, Paths.get(DefinitionAdv.AUDIOTOUR_PATH, file.getFileName().toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Takes the most recently created TextToSpeech, so the app's engine must exist by now;
        // calling its init listener with SUCCESS gives the ready signal a real engine would send.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (String text : System.getProperty("tap", "").split(",")) {
            if (!text.isEmpty()) {
                // Searches the current top activity, which changes if an earlier tap opened a new
                // screen; only shown TextViews whose text equals this string match.
                View view = find(top.getWindow().getDecorView(), text);
                if (view == null) {
                    throw new AssertionError("nothing on the screen shows " + text);
                }
                view.performClick();
                // Creates whatever the click started, so the next tap searches the new screen.
                runStarted();
            }
        }
        int seconds = Integer.parseInt(System.getProperty("seconds", "10"));
        // Each second takes ten steps. Each step advances the looper clock 100 ms and also sleeps
        // 100 ms of real time, so the app's own threads and timers keep pace. The default of 10
        // seconds gives 100 steps.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStarted();
            Thread.sleep(100);
        }

        System.out.println("== screen: " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView());
        System.out.println("== spoken");
        for (String line : shadowOf(tts).getSpokenTextList()) {
            System.out.println(line);
        }
        View decor = top.getWindow().getDecorView();
        // The decor is measured and laid out at exactly 480 by 800 pixels, so it fills the bitmap
        // drawn below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so a target folder must exist in the working directory or the
        // write throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== target/screen.png");
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        // The activity class is taken from the intent's component, so the intent must name one
        // explicitly; setup takes the activity through create, start and resume.
        top = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top.getComponentName();
        // Reports this activity as the top of the only running task, for app code that asks
        // ActivityManager which screen is in front.
        shadowOf((ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // An activity that starts another during setup is opened here in turn, and top ends at the
        // last one.
        runStarted();
    }

    /** Creates the app's own services and activities that it has started since the last call. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        MyApp app = MyApp.getInstance();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Services outside the app's package are drained from the record but not created.
            if (name.startsWith(app.getPackageName())) {
                // startCommand(0, 1) calls onStartCommand with no flags and start id 1.
                Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().startCommand(0, 1);
            }
        }
        // Each open calls runStarted again, so starts made by the new activity are drained before
        // this loop continues.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            open(intent);
        }
    }

    private static View find(View view, String text) {
        // The search is depth-first with children in order, and the first match wins, so a text
        // shown twice is tapped at its earliest place in the tree.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(View view) {
        // isShown also checks ancestors, so texts inside a hidden group are skipped even though
        // the group's children are still visited.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
