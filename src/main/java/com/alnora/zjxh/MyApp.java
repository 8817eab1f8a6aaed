/*
 * Starts the app's location sources at launch, turns their fixes into GlobalParam location updates
 * and decides what the guide speaks. AMap fixes go through updateViewForGps with the flag true,
 * and Android network-provider fixes go through updateViewForWifi with false. The selection
 * methods read GlobalParam's rough location and the downloaded items from FenceTool. The area
 * modes find the area of one type that holds the user, and borderPlay announces it only when its
 * id differs from the last one announced. The point lists filter items by radius or by beacon
 * signal, and updatePlayList speaks the first one not yet played. onCreate must run before the
 * static helpers, because they use instance and AUDIOTOUR_PATH.
 */
package com.alnora.zjxh;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.alnora.zjxh.beacon.iBeaconClass;
import com.alnora.zjxh.data.ITourData;
import com.alnora.zjxh.floatwindow.FenceTool;
import com.alnora.zjxh.floatwindow.FloatWindowService;
import com.alnora.zjxh.happytour.download.FileUtil;
import com.alnora.zjxh.happytour.utils.DefinitionAdv;
import com.alnora.zjxh.happytour.utils.GenLocationSimulator;
import com.alnora.zjxh.happytour.utils.GenUtil;
import com.alnora.zjxh.rangeaudio.PointTag;
import com.alnora.zjxh.service.GeoCoordinate;
import com.alnora.zjxh.service.GlobalParam;
import com.alnora.zjxh.trace.TracePointFilter;
import com.alnora.zjxh.tts.TtsService;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class MyApp extends Application {
    private static final String TAG = "MyApp";
    /** Sent when a border (a new area) has been announced. */
    public static String strBorderPlayCast = "com.alnora.zjxh.BORDER_PLAY";
    /** Acceleration in m/s² above which the phone counts as shaken. */
    private static final double SHAKE_ACCELERATION = 25;

    /**
     * Set in onCreate; static helpers such as getValueFromConfigAssets, borderPlay and
     * stopWifiLocation dereference it.
     */
    private static MyApp instance;
    public static GenLocationSimulator locationSimulator;
    private static LocationListener wifiLocationListener;
    /**
     * Compared with GeoCoordinate.distanceTo results in getPointPlayListNew; starts at 20 and is
     * replaced by setCityModeRadiusNew.
     */
    private static double cityModeRadius = 20;

    public boolean recordingMode = false;
    private Properties config;
    /**
     * Id of the area borderPlay last announced; starting at -1 means the first area found is
     * announced unless its id is -1.
     */
    private int lastBorderAreaId = -1;
    private AMapLocationClient gaoDeLocationClient;
    /**
     * Lets startShakeListener register the accelerometer only once for this instance.
     */
    private boolean shakeListenerStarted = false;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must be set first, because the log folder below and every saveLog path are built from
        // it.
        DefinitionAdv.AUDIOTOUR_PATH = getFilesDir().getAbsolutePath() + "/";
        new File(DefinitionAdv.AUDIOTOUR_PATH + "log").mkdirs();
        TtsService.getInstance();
        startGaoDeLocation();
        startWifiLocation();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // Any state other than idle, ringing or off-hook, counts as being in a call.
                GlobalParam.isCallPhoneStatus = state != TelephonyManager.CALL_STATE_IDLE;
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /** Appends a line to a file of the log folder. */
    public static void saveLog(String text, String file) {
        // Each line starts with Date.toString() of the current time and ends with a newline; write
        // errors are printed by FileUtil and not rethrown.
        FileUtil.AppendToFile(DefinitionAdv.AUDIOTOUR_PATH + "log/" + file, new Date() + " " + text + "\n", "utf-8");
    }

    public static void saveLogAbsolute(String text, String file) {
        // The name is still resolved inside the log folder, as in saveLog.
        saveLog(text, file);
    }

    /** A value of the asset config.properties, null when absent. */
    public static String getValueFromConfigAssets(String key) {
        MyApp app = getInstance();
        // Loaded on first use; if the asset fails to load, the empty Properties stays cached, so
        // the file is not read again and every key returns null.
        if (app.config == null) {
            Properties properties = new Properties();
            try (InputStream in = app.getAssets().open("config.properties")) {
                properties.load(in);
            } catch (IOException e) {
                GenUtil.print(TAG, "no config.properties: " + e);
            }
            app.config = properties;
        }
        return app.config.getProperty(key);
    }

    private void startGaoDeLocation() {
        gaoDeLocationClient = new AMapLocationClient(this);
        // The listener is attached before startLocation is called.
        gaoDeLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // Error code 0 marks a successful AMap fix; null fixes and fixes with any other
                // code are dropped.
                if (location != null && location.getErrorCode() == 0) {
                    updateViewForGps(location);
                }
            }
        });
        gaoDeLocationClient.startLocation();
    }

    public void stopGaoDeLocation() {
        gaoDeLocationClient.stopLocation();
    }

    private void startWifiLocation() {
        wifiLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The network fix is wrapped in AMapLocation so that both sources reach
                // GlobalParam as the same type.
                updateViewForWifi(new AMapLocation(location), true, "wifi onLocationChanged");
            }
        };
        // Asks for updates at most every 5000 ms with no minimum distance; a missing permission
        // throws SecurityException, which is caught so startup goes on without network location.
        try {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5000, 0, wifiLocationListener);
        } catch (SecurityException e) {
            GenUtil.print(TAG, "no location permission: " + e);
        }
    }

    public static void stopWifiLocation() {
        ((LocationManager) getInstance().getSystemService(LOCATION_SERVICE)).removeUpdates(wifiLocationListener);
    }

    public static void updateViewForGps(AMapLocation location) {
        // true marks the fix as GPS; the counter counts the AMap fixes that succeed.
        GlobalParam.getInstance().setLocation(location, true);
        TracePointFilter.locationSuccessNum++;
    }

    public static void updateViewForWifi(AMapLocation location, boolean isWifi, String from) {
        saveLog("updateViewForWifi isWifi=" + isWifi + " from " + from, "Loglocation.txt");
        // Every network fix is logged to Loglocation.txt before it is passed on with false.
        GlobalParam.getInstance().setLocation(location, false);
    }

    public static boolean isMediaPlaying() {
        // Only text-to-speech is checked; no other player is looked at.
        return TtsService.getInstance().isSpeaking();
    }

    public static void StopAllMediaPlay(String from) {
        saveLog("StopAllMediaPlay from " + from, "logtts.txt");
        TtsService.getInstance().pauseSpeak();
    }

    private static boolean isTopLevel(int type) {
        // These are the four type values that autoCityPlayMode, autoCountryPlayMode,
        // autoScenePlayMode and autoRoutePlayMode search for.
        return type == 0 || type == 1 || type == 2 || type == 13;
    }

    /** True when the coordinate lies within the item's radius of its centre. */
    public static boolean inScene(ITourData item, GeoCoordinate coordinate) {
        // A null coordinate is never inside. The bound is inclusive: with radius 0, the default in
        // TourData, only the exact centre matches.
        return coordinate != null && item.getCenter().distanceTo(coordinate) <= item.getRadius();
    }

    /** The top-level area that holds the rough location, else the first one downloaded, else null. */
    public ITourData getMainTourData(String from) {
        GeoCoordinate coordinate = GlobalParam.getInstance().getLocationRough();
        ITourData first = null;
        // Items are scanned in list order, so the first area that holds the point wins even if a
        // later one also does.
        for (ITourData item : FenceTool.getPointPlayList()) {
            if (isTopLevel(item.getTourType())) {
                if (inScene(item, coordinate)) {
                    return item;
                }
                // Remembered as the fallback for when no top-level area holds the location,
                // including when the location is null.
                if (first == null) {
                    first = item;
                }
            }
        }
        return first;
    }

    public static void setCityModeRadiusNew() {
        // Takes effect on the next getPointPlayListNew call.
        cityModeRadius = FloatWindowService.setplayRadio;
    }

    /** Audio items within the play radius of the rough location, nearest first. */
    public ArrayList<PointTag> getPointPlayListNew(List<ITourData> items) {
        ArrayList<PointTag> list = new ArrayList<PointTag>();
        GeoCoordinate coordinate = GlobalParam.getInstance().getLocationRough();
        for (ITourData item : items) {
            // A null location gives an empty list, and items without narration text are skipped.
            if (coordinate != null && item.isAudioFlag()) {
                double distance = item.getCenter().distanceTo(coordinate);
                if (distance <= cityModeRadius) {
                    list.add(new PointTag(item, distance));
                }
            }
        }
        // Collections.sort is stable, so items at equal distance keep their input order.
        Collections.sort(list, new Comparator<PointTag>() {
            @Override
            public int compare(PointTag a, PointTag b) {
                return Double.compare(a.getDistance(), b.getDistance());
            }
        });
        return list;
    }

    /** The spots of the beacons heard above their spot's minimum signal, strongest first. */
    public ArrayList<PointTag> getPointPlayList_beacon(ArrayList<iBeaconClass.iBeacon> beacons) {
        // Sorts the caller's list in place.
        sortStrongestFirst(beacons);
        ArrayList<PointTag> list = new ArrayList<PointTag>();
        for (iBeaconClass.iBeacon beacon : beacons) {
            // The comparison is strict: a beacon at -80 with rssi_min -80 is skipped, and one at
            // -79 is kept. Distance is 0 because the signal order already ranks the spots.
            if (beacon.getRssi() > beacon.getiBeaconSpot().getRssi_min()) {
                list.add(new PointTag(beacon.getiBeaconSpot().getTourData(), 0));
            }
        }
        return list;
    }

    private static void sortStrongestFirst(ArrayList<iBeaconClass.iBeacon> beacons) {
        Collections.sort(beacons, new Comparator<iBeaconClass.iBeacon>() {
            @Override
            public int compare(iBeaconClass.iBeacon a, iBeaconClass.iBeacon b) {
                return Integer.compare(b.getRssi(), a.getRssi());
            }
        });
    }

    /** Speaks the first point not played yet and records it; false when there is none. */
    public boolean updatePlayList(ArrayList<PointTag> pointPlayList) {
        GlobalParam globalParam = GlobalParam.getInstance();
        for (PointTag pointTag : pointPlayList) {
            // The point is marked as played before it is spoken, and the method stops after the
            // first unplayed point.
            if (!globalParam.isPlayed(pointTag)) {
                globalParam.addPlayed(pointTag);
                TtsService.getInstance().speak(pointTag.getTourData().getTourText());
                return true;
            }
        }
        return false;
    }

    public static int autoCityPlayMode() {
        // Each auto mode returns borderPlay's code: 0 new area, 1 none, 2 same area.
        return borderPlay(findArea(0));
    }

    public static int autoCountryPlayMode() {
        return borderPlay(findArea(1));
    }

    public static int autoScenePlayMode() {
        return borderPlay(findArea(2));
    }

    public static int autoRoutePlayMode() {
        return borderPlay(findArea(13));
    }

    /** Any top-level area. */
    public static int autoWorldPlayMode() {
        return borderPlay(findArea(-1));
    }

    /** The area of the strongest known beacon's spot. */
    public static int autoScenePlayMode_beacon() {
        ArrayList<iBeaconClass.iBeacon> beacons = FenceTool.getCurrPointPlayList_beacon();
        ITourData area = null;
        // No beacons, or no matching parent, leave area null, so the result is 1.
        if (!beacons.isEmpty()) {
            sortStrongestFirst(beacons);
            ITourData spot = beacons.get(0).getiBeaconSpot().getTourData();
            for (ITourData item : FenceTool.getPointPlayList()) {
                // There is no break, so if several items match the spot's parent id and type, the
                // last one in list order is used.
                if (item.getId() == spot.getParentId() && item.getTourType() == spot.getParentType()) {
                    area = item;
                }
            }
        }
        return borderPlay(area);
    }

    /** The area of that type (any top-level one for -1) that holds the rough location, or null. */
    private static ITourData findArea(int type) {
        GeoCoordinate coordinate = GlobalParam.getInstance().getLocationRough();
        for (ITourData item : FenceTool.getPointPlayList()) {
            // A negative type accepts any of the top-level types.
            boolean isType = type < 0 ? isTopLevel(item.getTourType()) : item.getTourType() == type;
            if (isType && inScene(item, coordinate)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 0: a new area, announced now; 1: outside every area of that kind; 2: the same area as
     * before, go on.
     */
    private static int borderPlay(ITourData area) {
        // lastBorderAreaId is left untouched here, so leaving and re-entering an area does not
        // announce it again: A gives 0, then null gives 1, then A gives 2.
        if (area == null) {
            return 1;
        }
        MyApp app = getInstance();
        if (area.getId() == app.lastBorderAreaId) {
            return 2;
        }
        // Recorded before speaking, so a later call with the same area returns 2.
        app.lastBorderAreaId = area.getId();
        TtsService.getInstance().speak(area.getTourName());
        app.sendBroadcast(new Intent(strBorderPlayCast));
        return 0;
    }

    /** Registers the accelerometer once; a shake speaks the last played point again. */
    public synchronized void startShakeListener() {
        // The synchronized flag check keeps repeated calls from adding more listeners.
        if (shakeListenerStarted) {
            return;
        }
        shakeListenerStarted = true;
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Values are in m/s² and include gravity, so a phone at rest reads about 9.8. A
                // reading of (20, 10, 9.8) gives about 24.4, which is still below 25.
                float x = event.values[0], y = event.values[1], z = event.values[2];
                PointTag last = GlobalParam.getInstance().getLastPlayed();
                // Nothing is replayed while speech is running, so a long shake does not restart
                // the narration.
                if (Math.sqrt(x * x + y * y + z * z) > SHAKE_ACCELERATION && last != null && !isMediaPlaying()) {
                    TtsService.getInstance().speak(last.getTourData().getTourText());
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }
}
