/*
 * Runs a queue of package downloads driven by broadcasts. ACTION_ADD appends a package unless its
 * id and type pair is already queued, and any other received action removes a queued package. Each
 * change broadcasts ACTION_QUEUE and tries to start the next download. The head of the static wait
 * list is transferred on a background thread while current points at it. The result is posted back
 * through the handler made with the service, and finish removes the package, announces success and
 * starts the following one.
 */
package com.alnora.zjxh.total.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.alnora.zjxh.MyApp;
import com.alnora.zjxh.data.TourDataTool;
import com.alnora.zjxh.happytour.utils.GenUtil;
import com.alnora.zjxh.total.model.DownloadDataPackageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads the queued packages one at a time from the package server (config Download_server);
 * index 0 of the wait list is the one downloading.
 */
public class DownloadService extends Service {
    public static final String ACTION_ADD = "com.alnora.zjxh.download.ADD";
    public static final String ACTION_DELETE = "com.alnora.zjxh.download.DELETE";
    /** Extras "percent" and "nowLength" (bytes so far). */
    public static final String ACTION_PROGRESS = "com.alnora.zjxh.download.PROGRESS";
    public static final String ACTION_QUEUE = "com.alnora.zjxh.download.QUEUE";
    public static final String ACTION_FINISH = "downloadfinish";
    private static final String TAG = "DownloadService";

    /**
     * It is static, so it outlives a single service instance and getWaitListPosition can read it
     * without one.
     */
    private static final ArrayList<DownloadDataPackageObject> waitList = new ArrayList<DownloadDataPackageObject>();
    /** The package being transferred; null when idle or once its transfer is cancelled. */
    private static volatile DownloadDataPackageObject current;

    private final Handler handler = new Handler();

    /**
     * Linear search on id and type that returns -1 when the package is absent; 0 means the package
     * is the one downloading or about to start.
     */
    public static int getWaitListPosition(int id, int type) {
        for (int i = 0; i < waitList.size(); i++) {
            if (waitList.get(i).getId() == id && waitList.get(i).getType() == type) {
                return i;
            }
        }
        return -1;
    }

    public static void sendAddDownloadBroadcast(Context context, DownloadDataPackageObject object) {
        context.sendBroadcast(new Intent(ACTION_ADD).putExtra("object", object));
    }

    public static void sendDeleteDownloadItemBroadcast(Context context, int id, int type) {
        context.sendBroadcast(new Intent(ACTION_DELETE).putExtra("id", id).putExtra("type", type));
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_ADD.equals(intent.getAction())) {
                DownloadDataPackageObject object = (DownloadDataPackageObject) intent.getSerializableExtra("object");
                // A package whose id and type are already queued is ignored, so adding it twice
                // keeps one entry.
                if (getWaitListPosition(object.getId(), object.getType()) == -1) {
                    waitList.add(object);
                }
            } else {
                int position = getWaitListPosition(intent.getIntExtra("id", 0), intent.getIntExtra("type", 0));
                if (position > -1) {
                    waitList.remove(position);
                    // Removing the head cancels its transfer. With queue [A, B], deleting A sets
                    // current to null, so A's read loop stops and A's later finish call returns
                    // early, while startNext below starts B at once.
                    if (position == 0) {
                        current = null;
                    }
                }
            }
            // Sent for every received broadcast, even an ignored duplicate or a delete of a
            // package that is not queued.
            sendBroadcast(new Intent(ACTION_QUEUE));
            startNext();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_ADD);
        filter.addAction(ACTION_DELETE);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void startNext() {
        // Only one transfer runs at a time, and new entries wait until finish calls this again.
        if (current != null || waitList.isEmpty()) {
            return;
        }
        final DownloadDataPackageObject object = waitList.get(0);
        // Set before the thread starts, so a second call made before the download ends returns
        // early.
        current = object;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = download(object);
                // finish runs through the handler rather than on the download thread, in step with
                // the receiver's changes to the queue.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(object, success);
                    }
                });
            }
        }).start();
    }

    /** Writes the package under a temporary name, renamed when complete; stops once cancelled. */
    private boolean download(DownloadDataPackageObject object) {
        File target = TourDataTool.getPackageFile(object.getId(), object.getType());
        File temp = new File(target.getPath() + ".tmp");
        boolean success = false;
        try {
            // The address is the configured server prefix followed directly by the package's url,
            // with no separator added between them.
            URLConnection connection = new URL(MyApp.getValueFromConfigAssets("Download_server") + object.getUrl()).openConnection();
            // This is -1 when the server sends no length; the percentage then stays 0 while
            // nowLength still grows.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                sendProgress(0, 0);
                // Cancellation is checked before each read, so a cancel stops the loop after at
                // most one more buffer is written.
                while (current == object && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For a total of 200000 and 50000 bytes done, 50000*100/200000 = 25. The
                    // multiply comes first, in long arithmetic, so small fractions do not truncate
                    // to 0.
                    sendProgress(total > 0 ? (int) (done * 100 / total) : 0, done);
                }
            }
            // The rename happens only if the package was not cancelled meanwhile. The finally
            // block then deletes the temp file: after a rename the file no longer exists, and
            // after a failure or cancel this removes the partial data.
            success = current == object && temp.renameTo(target);
        } catch (IOException e) {
            GenUtil.print(TAG, "download of " + object.getUrl() + " failed: " + e);
        } finally {
            temp.delete();
        }
        return success;
    }

    private void sendProgress(int percent, long nowLength) {
        // nowLength travels as a float, so receivers must read it with getFloatExtra.
        sendBroadcast(new Intent(ACTION_PROGRESS).putExtra("percent", percent).putExtra("nowLength", (float) nowLength));
    }

    private void finish(DownloadDataPackageObject object, boolean success) {
        // A late result for a cancelled package is dropped, because the delete already removed its
        // entry and may have started another.
        if (current != object) {
            return;
        }
        current = null;
        waitList.remove(object);
        if (success) {
            // ACTION_FINISH goes out only on success. ACTION_QUEUE goes out either way, because a
            // failed package also leaves the queue and is not retried.
            sendBroadcast(new Intent(ACTION_FINISH));
        }
        sendBroadcast(new Intent(ACTION_QUEUE));
        startNext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
