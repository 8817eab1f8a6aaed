/*
 * Keeps one process-wide instance of the guide's state, created on the first getInstance call.
 * Each location update replaces a rough coordinate and stamps its time, and a second stamp records
 * only GPS fixes. The played list grows in order of play and answers isPlayed, getPointTag and
 * getLastPlayed. Static helpers read the app type from config assets, auto play from shared
 * preferences, and the walk-mode flag, which is kept outside the instance.
 */
package com.alnora.zjxh.service;

import android.content.Context;

import com.alnora.zjxh.MyApp;
import com.alnora.zjxh.data.ITourData;
import com.alnora.zjxh.rangeaudio.PointTag;
import com.amap.api.location.AMapLocation;

import java.util.ArrayList;

/** The guide's shared state: the location, the walk mode and what has been played. */
public class GlobalParam {
    private static GlobalParam instance;
    public static boolean isCallPhoneStatus = false;
    private static boolean walkMode = false;

    private GeoCoordinate locationRough;
    private long lastTimer = 0;
    private long lastGpsTimer = 0;
    private final ArrayList<PointTag> playedList = new ArrayList<PointTag>();
    private PointTag nowPlaying;

    public static synchronized GlobalParam getInstance() {
        if (instance == null) {
            instance = new GlobalParam();
        }
        return instance;
    }

    /** Config App_type, 1 when not set. */
    public static int getCurrentAppType() {
        String value = MyApp.getValueFromConfigAssets("App_type");
        // A missing key yields 1; a present value is trimmed and then parsed, so a non-numeric
        // value throws NumberFormatException.
        return value == null ? 1 : Integer.parseInt(value.trim());
    }

    /** The type of the main tour area, 0 when there is none. */
    public int getAppMainSceneType() {
        ITourData main = MyApp.getInstance().getMainTourData("getAppMainSceneType");
        return main == null ? 0 : main.getTourType();
    }

    public synchronized void setLocation(AMapLocation location, boolean isGps) {
        // lastTimer is stamped on every fix and lastGpsTimer only when isGps is set. After a
        // network fix the two stamps therefore differ, and the gap shows how old the last GPS fix
        // is.
        locationRough = new GeoCoordinate(location.getLatitude(), location.getLongitude());
        lastTimer = System.currentTimeMillis();
        if (isGps) {
            lastGpsTimer = lastTimer;
        }
    }

    public synchronized GeoCoordinate getLocationRough() {
        return locationRough;
    }

    public synchronized boolean locationReady_rough() {
        return locationRough != null;
    }

    /**
     * Only the coordinate is cleared, so locationReady_rough turns false; the time stamps keep
     * their values.
     */
    public synchronized void resetLocationParam() {
        locationRough = null;
    }

    public long getLastTimer() {
        return lastTimer;
    }

    public long getLastGpsTimer() {
        return lastGpsTimer;
    }

    public static void setWalkMode(boolean isWalkMode) {
        walkMode = isWalkMode;
    }

    public static boolean isWalkMode() {
        return walkMode;
    }

    public static boolean getAppAutoPlay() {
        return MyApp.getInstance().getSharedPreferences("ifremind", Context.MODE_PRIVATE).getBoolean("auto_play", true);
    }

    public synchronized void addPlayed(PointTag pointTag) {
        playedList.add(pointTag);
        // Duplicates are not checked, so a point added twice appears twice; it also becomes the
        // now-playing point.
        nowPlaying = pointTag;
    }

    public synchronized boolean isPlayed(PointTag pointTag) {
        for (PointTag played : playedList) {
            if (played.isEqualTo(pointTag)) {
                return true;
            }
        }
        return false;
    }

    /** The played point with this parent and name, or null. */
    public synchronized PointTag getPointTag(int parentId, String tourName) {
        for (PointTag played : playedList) {
            // Matches on parent id and name rather than item id, and returns the earliest entry
            // played that matches.
            if (played.getTourData().getParentId() == parentId && played.getTourData().getTourName().equals(tourName)) {
                return played;
            }
        }
        return null;
    }

    public synchronized PointTag getLastPlayed() {
        return playedList.isEmpty() ? null : playedList.get(playedList.size() - 1);
    }

    /** Clears the now-playing point once the speech is silent. */
    public static void checkAutoPlayStatus() {
        if (!MyApp.isMediaPlaying()) {
            // Clears the pointer only; the played list is untouched, so isPlayed still reports the
            // point.
            getInstance().nowPlaying = null;
        }
    }
}
