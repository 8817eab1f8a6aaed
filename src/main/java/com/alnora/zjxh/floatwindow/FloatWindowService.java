/*
 * Drives automatic audio-tour narration, replays a recorded location track, and tracks nearby BLE
 * beacons. A 3 s timer and the registered broadcasts both call autoTourControlInit, which uses the
 * static busy flag bSpeakServiceStatus so that a new pass starts only after the previous one has
 * cleared it. autoTourControl checks preconditions and then runs autoTour_continue, which builds a
 * play list from beacon or GPS data and posts a handler message whose what is the delay in ms
 * before the flag is cleared. The simulator pushes positions on a static timer, and beacon results
 * are added to mLeDevices and pruned every 300 ms.
 */
package com.alnora.zjxh.floatwindow;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.alnora.zjxh.MyApp;
import com.alnora.zjxh.beacon.iBeaconClass;
import com.alnora.zjxh.beacon.iBeaconSpot;
import com.alnora.zjxh.data.ITourData;
import com.alnora.zjxh.happytour.download.FileUtil;
import com.alnora.zjxh.happytour.map.utils.GeoUtils;
import com.alnora.zjxh.happytour.utils.DefinitionAdv;
import com.alnora.zjxh.happytour.utils.DefinitionAdvPara;
import com.alnora.zjxh.happytour.utils.GenUtil;
import com.alnora.zjxh.rangeaudio.PointTag;
import com.alnora.zjxh.service.GeoCoordinate;
import com.alnora.zjxh.service.GlobalParam;
import com.alnora.zjxh.trace.DateUtil;
import com.alnora.zjxh.trace.TracePointFilter;
import com.alnora.zjxh.tts.TtsService;
import com.alnora.zjxh.util.GuideManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowService extends Service {

    /**
     * True while an auto-tour pass is in progress. autoTourControlInit sets it, and setSpeakStatus
     * clears it, either at once on an early exit or after the delay carried by a handler message.
     */
    private static boolean bSpeakServiceStatus = false;
    /**
     * Created once by startSimulator using the simulator's interval. stopSimulator does not cancel
     * it; it only clears bStartSimulatorNew, so autoRouteTask keeps firing but pushes no
     * locations.
     */
    private static Timer timerAutoRoute;

    /**
     * Read by autoRouteTask and autoTour_continue, and written only through setStartSimulator,
     * which logs every change together with its caller.
     */
    private static boolean bStartSimulatorNew = false;
    public static boolean bStartSimulator1 = false;
    /**
     * True after startSimulator has found a simulator; stopSimulator resets it unconditionally.
     */
    public static boolean bSimulatorStarted = false;
    /**
     * Wall-clock ms at which autoTourControlInit last set the busy flag, used to expire a flag
     * stuck for 60 s or 300 s.
     */
    public static long lastTimerSetStatus = 0;
    /**
     * Refreshed from the "ifremind" preferences key "range_play" on every start command, with 20
     * as the default when the key is absent.
     */
    public static int setplayRadio = 20;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GenUtil.print(TAG, "FloatWindowService onStartCommand");

        // The 3 s auto-loop timer is created once and survives repeated start commands until the
        // service is destroyed.
        if (timerAutoTour == null) {
            timerAutoTour = new Timer();
            // Period 3000 ms with no initial delay, so the first auto-tour check runs immediately
            // on service start.
            timerAutoTour.scheduleAtFixedRate(autoLoopTask, 0, 3000);
        }
        if (timer == null) {
            timer = new Timer();
            // The 1 s refresh timer is likewise created only once per service instance.
            timer.scheduleAtFixedRate(new RefreshTask(), 0, 1000);
        }

        int appType = GlobalParam.getCurrentAppType();
        //路线场景不自动启动模拟器
        if (!(appType == 1 && GlobalParam.getInstance().getAppMainSceneType() == 13)) {

            // The simulator auto-starts only when the default simulator file exists. The empty
            // file name passed here is ignored if MyApp.locationSimulator is already set.
            String strSimulatorPath = DefinitionAdv.getDefaultLocationSimulatorPath();
            if (FileUtil.fileExist(strSimulatorPath)) {
                startSimulator("", true, -1, "onStartCommand");
            }
        }

        // Because this is read on each start command, a changed preference takes effect at the
        // next start.
        setplayRadio = getSharedPreferences("ifremind", Context.MODE_PRIVATE).getInt("range_play", 20);

        // The receiver forwards every matching broadcast to autoTourControlInit.
        registerBroadcastReceiver();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates the simulator from fullFileName only when none exists. If the result is still null,
     * it returns false and changes nothing else. Otherwise it stops the GaoDe and Wi-Fi location
     * sources so they cannot overwrite the simulated fixes, rewinds the track (to the start, or to
     * startPoint), and pushes the current simulated fix through both the GPS and Wi-Fi view paths.
     * It then makes sure the replay timer exists and returns true.
     */
    public static boolean startSimulator(String fullFileName, boolean isFromStart, int startPoint, String from){
        MyApp.saveLog("-------------- startSimulator called from " + from, "GenLocationSimulator.log");
        MyApp.saveLog("startSimulator called isFromStart " + isFromStart, "GenLocationSimulator.log");
        MyApp.saveLog("startSimulator called iStartPoint " + startPoint , "GenLocationSimulator.log");

        if (MyApp.locationSimulator == null) {
            MyApp.locationSimulator = DefinitionAdv.getLocationSimulator(fullFileName);
        }

        if (MyApp.locationSimulator != null){
            MyApp.saveLog("startSimulator inside ","GenLocationSimulator.log");

            MyApp.getInstance().stopGaoDeLocation();
            MyApp.stopWifiLocation();
            MyApp.locationSimulator.resetLocation(isFromStart, startPoint);

            AMapLocation mapLocation = MyApp.locationSimulator.getCurrentLocation();
            MyApp.updateViewForGps(mapLocation);
            MyApp.saveLog("--------------updateViewForGps called inside startSimulator  called ","GenLocationSimulatorming.log");
            MyApp.updateViewForWifi(mapLocation, false,"simulator wifi onLocationChanged");

            Log.e("getParameter", "startSimulator 初始化 timerAutoRoute " + MyApp.locationSimulator.getInterval()*1000);
            bSimulatorStarted = true;
            // The period is read only when the timer is created. For example, an interval of 2
            // gives 2000 ms, and later calls keep that period even if the simulator's interval
            // changes.
            if (timerAutoRoute == null) {
                timerAutoRoute = new Timer();
                timerAutoRoute.scheduleAtFixedRate(autoRouteTask, 0, MyApp.locationSimulator.getInterval()*1000);
            }

            // The flag is set last, so the timer's first run, scheduled with no delay, may see it
            // still false and skip. The fix was already pushed above, so no position is lost.
            setStartSimulator(true, "startSimulator");

            return true;
        }

        return false;
    }

    public static void setStartSimulator(boolean bStartSimulator, String from){
        MyApp.saveLog("setStartSimulator bStartSimulator=" + bStartSimulator + " from=" + from, "Loglocation.txt");
        bStartSimulatorNew = bStartSimulator;
    }

    public static boolean  getStartSimulator(){
        return bStartSimulatorNew;
    }

    /**
     * Clearing the flag and resetting GlobalParam's location state happen only once the route
     * timer exists, that is, after a successful startSimulator.
     */
    public static void stopSimulator(String from){
        MyApp.saveLog("stopSimulator called " + from, "GenLocationSimulator.log");
        bSimulatorStarted = false;
        if (timerAutoRoute != null) {
            setStartSimulator(false, "stopSimulator");
            MyApp.saveLog("stopSimulator called","GenLocationSimulator.log");
            GlobalParam.getInstance().resetLocationParam();
        }
    }


    /**
     * Used by saveToFolder as a set of tour ids already written; the 0.0 value is only a
     * placeholder.
     */
    public static HashMap<Integer, Double> map = new HashMap<Integer, Double>();
    /**
     * Holds the getId() of each city-type entry (tour type 0) whose area contained the rough
     * location. getAllValidData only adds to it, so a city matched once stays selected in later
     * passes.
     */
    public static HashMap<Integer, String> hmap = new HashMap<Integer, String>();
    /**
     * Empty until saveToFolder first runs, after which it stays at selected.log under
     * AUDIOTOUR_PATH.
     */
    private static String strSavePath = "";
    /**
     * When exactly 1, autoTourControl runs autoTour_continue inline on the calling thread and
     * bumps the counter to 2. Any other value uses an AsyncTask.
     */
    public static int iAutoCounter = 0;
    private static Timer timerAutoTour;


    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, so the failure is only
        // printed and teardown continues.
        if (mBroadcastReceiver != null) {
            try {
                unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This field's timer and the auto-loop timer, which runs this instance's task, are
        // cancelled; the static route and beacon timers keep running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerAutoTour != null) {
            timerAutoTour.cancel();
            timerAutoTour = null;
        }

        super.onDestroy();
    }

    /**
     * autoTourControlInit discards every action except autoloop, BEACON_ADD_EVENT and
     * AUDIO_PLAY_FINISH_EVNET, so the other registered actions reach it but start no pass.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            MyApp.saveLog("触发 action = " + strAction, "autoTourControl.log");
            autoTourControlInit(strAction);
        }
    };

    /**
     * Runs every second. It restarts the shake listener and tracks foreground state. While the app
     * is in front, lastTimer follows the newest location timestamp but is snapped to now when more
     * than 10 s away. For example, a last fix at 50,000 with now at 65,000 gives a 15,000 gap, so
     * lastTimer becomes 65,000. Returning from the home screen resets
     * TracePointFilter.locationSuccessNum.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Locks on the class object, serialising this work with any other code that
            // synchronises on FloatWindowService.class.
            synchronized (FloatWindowService.class) {
                MyApp.getInstance().startShakeListener();

                if (isHome()) {
                    lastHomeMode = true; //在桌面,不算
                } else { //不在桌面,计算

                    GlobalParam gps = GlobalParam.getInstance();
                    if (lastTimer < gps.getLastTimer()) { //有新的点才更新
                        lastTimer = gps.getLastTimer();
                    }
                    long currentMs = DateUtil.getMillis();
                    if (Math.abs(currentMs - lastTimer) > 10000) {
                        lastTimer = currentMs;
                    }

                    if (lastHomeMode) {//刚回主页
                        TracePointFilter.locationSuccessNum = 0;
                    }

                    lastHomeMode = false;
                }
            }
        }
    };


    private static Timer timerScanBeacon;
    /**
     * A TimerTask can be scheduled only once, which is why this single static task goes with the
     * create-once guard on timerAutoRoute.
     */
    private static TimerTask autoRouteTask;
    static {
        autoRouteTask= new TimerTask() {
            @Override
            public void run() {

                MyApp.saveLog("autoRouteTask called bStartSimulator=" + getStartSimulator(), "GenLocationSimulator.log");
                // Each tick pushes the simulator's current location into the GPS update path, but
                // only while the simulator flag is on.
                if (FloatWindowService.getStartSimulator()){
                    MyApp.saveLog("--------------updateViewForGps called inside autoRouteTask  called ","GenLocationSimulatorming.log");
                    MyApp.updateViewForGps(MyApp.locationSimulator.getCurrentLocation());
                }
            }
        };
    }

    /**
     * Runs one auto-tour pass and reports the outcome only through handler messages, whose what
     * becomes the delay in ms before the busy flag clears. It returns false when it stopped early
     * (border playback, stale GPS, or no data in mode 2). It returns true once a play list has
     * been given to MyApp.updatePlayList. The default iBorderPlay of 2 means no border playback,
     * so the pass goes on to build the list.
     */
    private boolean autoTour_continue(){
        int iBorderPlay = 2;
        if (GlobalParam.getCurrentAppType() == 1){
            MyApp.saveLog("test5","autoTourControl.log");
            // Outside the route scene (13), this runs only when the simulator flag is on and the
            // default simulator path is empty. If the main tour has no point tag in scene type 2,
            // setWalkMode is called with true and then false, leaving walk mode off.
            if (GlobalParam.getInstance().getAppMainSceneType() != 13) {
                String  strSimulatorPath = DefinitionAdv.getDefaultLocationSimulatorPath();
                if (getStartSimulator() && strSimulatorPath.equals("")) {
                    ITourData mainTourData = MyApp.getInstance().getMainTourData("autoCityPlayMode");
                    if (mainTourData != null) {
                        PointTag pt = GlobalParam.getInstance().getPointTag(mainTourData.getParentId(), mainTourData.getTourName());
                        if (pt == null) {
                            if (GlobalParam.getInstance().getAppMainSceneType() == 2) {
                                GlobalParam.setWalkMode(true);
                                GlobalParam.setWalkMode(false);
                            }
                        }
                    } else {
                        MyApp.saveLogAbsolute("openTrueVoiceWindow main null", "UncaughtExceptionHandler.txt");
                    }
                }
            }
            MyApp.saveLog("test6","autoTourControl.log");
            MyApp.saveLog("autoTour_continue GlobalParam.getInstance().getAppMainSceneType()=" + GlobalParam.getInstance().getAppMainSceneType(), "autoTourControl.log");
            // The scene type picks the MyApp routine that decides border playback: 0 city, 1
            // country, 2 scenic (beacon or plain, per FenceTool), 13 route. Any other scene type
            // keeps 2.
            if (GlobalParam.getInstance().getAppMainSceneType() == 0) {
                iBorderPlay = MyApp.autoCityPlayMode();
            }
            else if (GlobalParam.getInstance().getAppMainSceneType() == 1) {
                iBorderPlay = MyApp.autoCountryPlayMode();
            }
            else if (GlobalParam.getInstance().getAppMainSceneType() == 2) {
                MyApp.saveLog("autoScenePlayMode_beacon FenceTool.getGuiderMode()=" + FenceTool.getGuiderMode(), "logtts.txt");
                if (FenceTool.isBeaconMode()) {
                    MyApp.saveLog("1 autoScenePlayMode_beacon FenceTool.getGuiderMode()=" + FenceTool.getGuiderMode(), "logtts.txt");
                    iBorderPlay = MyApp.autoScenePlayMode_beacon();
                }
                else{
                    MyApp.saveLog("2 autoScenePlayMode_beacon FenceTool.getGuiderMode()=" + FenceTool.getGuiderMode(), "logtts.txt");
                    iBorderPlay = MyApp.autoScenePlayMode();
                }
            }
            else if (GlobalParam.getInstance().getAppMainSceneType() == 13) {
                MyApp.saveLog("test7","autoTourControl.log");
                iBorderPlay = MyApp.autoRoutePlayMode();
            }
        } else{
            MyApp.saveLog("autoTour_continue 播报边界控制" + "  iBorderPlay=" + iBorderPlay, "autoTourControl.log");
            // For other app types, analog play or a simulator connection forces 2, which skips
            // autoWorldPlayMode.
            if (GuideManager.getInstance().getIsAnalogPlay() || GuideManager.getInstance().getIsSimulator())//模拟导览或连接导览者时 暂停国际版智能导览
                iBorderPlay = 2;
            else
                iBorderPlay = MyApp.autoWorldPlayMode();
        }
        MyApp.saveLog("autoTour_continue 播报边界控制" + "  iBorderPlay=" + iBorderPlay, "autoTourControl.log");
        // A result of 0 clears the busy flag after 5000 ms, and 1 clears it after 100 ms. Both end
        // the pass without building a play list.
        if (iBorderPlay == 0) {
            MyApp.saveLog("播报边界而已 5000", "autoTourControl.log");
            Message message = handler.obtainMessage();
            message.what = 5000;
            handler.sendMessage(message);
            return false;
        } else if (iBorderPlay == 1) {
            MyApp.saveLog("播报边界而已 100", "autoTourControl.log");
            Message message = handler.obtainMessage();
            message.what = 100;
            handler.sendMessage(message);
            return false;
        } else {
            MyApp.saveLog("不是播报边界，继续", "autoTourControl.log");
        }

        MyApp mApp = MyApp.getInstance();
        int iMessage = 0;
        ArrayList<PointTag> pointPlayList_beacon = new ArrayList<PointTag>();
        ArrayList<PointTag> pointPlayList_gps = new ArrayList<PointTag>();
        MyApp.saveLog("找到符合播报条件的景点+景区列表", "autoTourControl.log");

        MyApp.saveLog(" FenceTool.isBeaconMode()= " + FenceTool.isBeaconMode(),  "LogPTBeacon.txt");
        // Beacon hits are gathered only when not connected as a simulator and the guider mode is 0
        // or 1.
        if (!GuideManager.getInstance().getIsSimulator() &&
                (FenceTool.getGuiderMode() == 1 || FenceTool.getGuiderMode() == 0)) {
            pointPlayList_beacon = mApp.getPointPlayList_beacon(FenceTool.getCurrPointPlayList_beacon());
        }
        MyApp.saveLog("找到符合播报条件的景点+景区列表 pointPlayList_beacon=" + pointPlayList_beacon.size(), "autoTourControl.log");
        // The GPS list is built only when there are no beacon hits and the guider mode is not 0,
        // so mode 0 relies on beacons alone.
        if (pointPlayList_beacon.size() == 0 && FenceTool.getGuiderMode() != 0) {
            //检查gps信号
            if (DateUtil.getMillis() - GlobalParam.getInstance().getLastGpsTimer() > 30000 && GlobalParam.isWalkMode()) {
                iMessage = 0;
                Message message = handler.obtainMessage();
                message.what = iMessage;
                handler.sendMessage(message);
                MyApp.saveLog("在景区里面,但是gps工作不正常,自动播报不要继续", "autoTourControl.log");
                return false;
            }

            List<ITourData> iTourDataList = null;
            // The tour-data source depends on the case: the route scene filters by the city
            // containing the user (getAllValidData), guider mode 1 uses FenceTool's non-beacon
            // image-map data, and other cases use a copy of the point play list.
            if ((GlobalParam.getCurrentAppType() == 1 && GlobalParam.getInstance().getAppMainSceneType() == 13)) {
                iTourDataList = getAllValidData(FenceTool.getPointPlayList());
                MyApp.saveLog("after getAllValidData iTourDataList.size()=" + iTourDataList.size(), "autoTourControl.log");
            } else if (FenceTool.getGuiderMode() == 1) {
                iTourDataList = FenceTool.getAllImageMapTourData_not_beacon();
            } else {
                iTourDataList = getAllWithoutCertainType(FenceTool.getPointPlayList());
                MyApp.saveLog("after getAllWithoutSubObject iTourDataList_1.size()=" + iTourDataList.size(), "autoTourControl.log");
                for (int i = 0; i < iTourDataList.size(); i++) {
                    MyApp.saveLog(i + " after getAllWithoutSubObject iTourDataList_1.getTourName()=" + iTourDataList.get(i).getTourName(), "autoTourControl.log");
                }
            }

            // An empty data list ends the pass only in guider mode 2; other modes continue with an
            // empty list.
            if (iTourDataList.size() < 1 && FenceTool.getGuiderMode() == 2) {
                MyApp.saveLog("iTourDataList!=null"
                        , "autoTourControl.log");
                iMessage = 0;
                Message message = handler.obtainMessage();
                message.what = iMessage;
                handler.sendMessage(message);
                return false;
            }

            // The city-mode radius is refreshed before getPointPlayListNew uses it to pick points.
            MyApp.setCityModeRadiusNew();
            pointPlayList_gps = mApp.getPointPlayListNew(iTourDataList);
            MyApp.saveLog("after getPointPlayListNew pointPlayList_gps.size()=" + pointPlayList_gps.size(), "autoTourControl.log");
            MyApp.saveLog("找到符合播报条件的景点+景区列表 pointPlayList_gps=" + pointPlayList_gps.size(), "autoTourControl.log");
        }

        // Beacon hits take precedence over GPS hits; the two lists are never merged.
        ArrayList<PointTag> pointPlayList = new ArrayList<PointTag>();
        if (pointPlayList_beacon.size() > 0) {
            pointPlayList.addAll(pointPlayList_beacon);
        } else {
            pointPlayList.addAll(pointPlayList_gps);
        }

        // When updatePlayList reports true, the busy flag clears after 5000 ms; otherwise it
        // clears immediately with a delay of 0.
        if (mApp.updatePlayList(pointPlayList)) {
            iMessage =  5000;
        }

        Message message = handler.obtainMessage();
        message.what = iMessage;
        handler.sendMessage(message);
        return true;
    }

    /**
     * Linear search using PointTag.isEqualTo. It returns on the first match, and returns false for
     * an empty list.
     */
    private boolean isExist(ArrayList<PointTag> pointPlayList, PointTag pointTag) {
        for (int i = 0; i < pointPlayList.size(); i++){
            PointTag pti =  pointPlayList.get(i);
            if (pti.isEqualTo(pointTag)){
                return true;
            }
        }
        return false;
    }

    //保存景点信息
    private static void saveToFolder(List<ITourData> spotList) {
        Double dValueTemp = 0.0;
        ITourData spot_curr = null;
        if (strSavePath.equals("")) {
            strSavePath = DefinitionAdv.AUDIOTOUR_PATH + "selected.log";

            try {
                FileUtil.createFile(strSavePath, "以下是20公里内所有先关的数据\r\n", "utf-8");
                FileUtil.AppendToFile(strSavePath,  " DefinitionAdvPara.defRadiusKm=" + DefinitionAdvPara.defRadiusKm, "utf-8");

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("saveToFolder", "strSavePath=" + strSavePath);
        }

        for (int i = 0; i < spotList.size(); i++) {
            spot_curr = spotList.get(i);
            if (spot_curr != null) {
                int iTourId = spot_curr.getTourId();
                if ( !FloatWindowService.map.containsKey(spot_curr.getTourId())) {
                    FloatWindowService.map.put(iTourId, dValueTemp);

                    String str = spot_curr.getParentId() + "_" + spot_curr.getTourId() + "_" + spot_curr.getTourScore() + "_" + spot_curr.getTourName() + "_" + spot_curr.isAudioFlag() + "\n";
                    FileUtil.AppendToFile(strSavePath, str, "utf-8");
                    Log.e("saveToFolder", "str=" + str);
                }
            }
        }
    }

    /**
     * Returns a new list holding every input element in the same order, nulls included; no element
     * is removed.
     */
    private List<ITourData> getAllWithoutCertainType(List<ITourData> iTourDataListIn) {
        MyApp.saveLog("getAllWithoutSubObject iTourDataListIn.size()=" + iTourDataListIn.size(), "autoTourControl.log");
        List<ITourData> iTourDataList = new ArrayList<>();

        for (int i = 0; i < iTourDataListIn.size(); i++) {
            ITourData itData = iTourDataListIn.get(i);
            iTourDataList.add(itData);

        }
        return iTourDataList;
    }

    /**
     * Works in two passes. The first records in hmap each city-type entry whose area contains the
     * rough location. The second keeps: city entries whose getTourId() is in hmap, entries with
     * parent type 0 whose parent id is in hmap, and every entry with parent type 2. If hmap is
     * empty, the result is empty even when parent-type-2 entries exist.
     */
    private List<ITourData> getAllValidData(List<ITourData> iTourDataListIn) {

        //计算当前所在的景区
        GeoCoordinate coordinate = GlobalParam.getInstance().getLocationRough();
        ITourData itData = null;
        for (int i = 0; i < iTourDataListIn.size(); i++) {
            itData = iTourDataListIn.get(i);
            if (itData != null && itData.getTourType() == 0) {
                MyApp.saveLog(i + " inside  city itData.getTourName() = " + itData.getTourName() + " itData.getTourType()=" + itData.getTourType(), "autoTourControl.log");
                if (MyApp.inScene(itData, coordinate)) {
                    // An id already in hmap is skipped, so each city is logged and stored only
                    // once across passes.
                    if (FloatWindowService.hmap.containsKey(itData.getId())) {
                        continue;
                    }
                    FloatWindowService.hmap.put(itData.getId(), "");
                    MyApp.saveLog("getAllValidData FloatWindowService.hmap.put called soMainCity.getId()=" + itData.getId(), "autoTourControl.log");

                }
            }
        }

        MyApp.saveLog("getAllValidData hmap.size() = " + hmap.size(), "autoTourControl.log");
        List<ITourData> iTourDataList = new ArrayList<ITourData>();
        if (hmap.size() > 0) {
            for (int i = 0; i < iTourDataListIn.size(); i++) {
                itData = iTourDataListIn.get(i);
                if (itData == null) {
                    MyApp.saveLogAbsolute("getAllValidData main null", "UncaughtExceptionHandler.txt");
                    continue;
                }
                if (itData.getTourType() == 0) {
                    if (FloatWindowService.hmap.containsKey(itData.getTourId())) {
                        iTourDataList.add(itData);
                    }
                } else if (itData.getParentType() == 0) {
                    if (FloatWindowService.hmap.containsKey(itData.getParentId())) {
                        iTourDataList.add(itData);
                    }
                } else if (itData.getParentType() == 2) {
                    iTourDataList.add(itData);
                }
            }
        }

        MyApp.saveLog("getAllValidData iTourDataList.size() = " + iTourDataList.size(), "autoTourControl.log");
        for (int i = 0; i < iTourDataList.size(); i++) {
            MyApp.saveLog("getAllValidData itData.getTourName() = " + iTourDataList.get(i).getTourName(), "autoTourControl.log");
        }
        return iTourDataList;
    }

    /**
     * Reuses msg.what as a delay in ms for clearing the busy flag. For example, 5000 keeps new
     * passes blocked for 5 s.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setSpeakStatus(false, msg.what, " handler");
        }
    };

    private String TAG = "FloatWindowService";
    /**
     * A skip flag shared by the scan callback and the pruning step. Whichever finds it set returns
     * without doing any work, so a scan result that arrives during pruning is dropped.
     */
    private static boolean beaconLocker = false;

    /**
     * Returns at once when the adapter is already held, so scanning and the 300 ms pruning timer
     * start only once per process.
     */
    @SuppressLint("NewApi")
    public static void startBeacon() {
        if (bluetoothAdapter != null) {
            return;
        }

        MyApp.saveLog("startBeacon() called", "beaconstatus.txt");
        bluetoothAdapter = ((BluetoothManager) MyApp.getInstance()
                .getApplicationContext().getSystemService(MyApp.BLUETOOTH_SERVICE)).getAdapter();
        bluetoothAdapter.startLeScan(leScanCallback);

        if (timerScanBeacon == null) {
            timerScanBeacon = new Timer();
            MyApp.saveLog("startBeacon() scheduleAtFixedRate called", "beaconstatus.txt");
            timerScanBeacon.scheduleAtFixedRate(scanBeaconTask, 0, 300);
        }

    }

    /**
     * Runs on the timer thread and posts to refreshHandler, so the pruning happens on that
     * handler's looper thread instead.
     */
    private static TimerTask scanBeaconTask = new TimerTask() {
        @Override
        public void run() {
            MyApp.saveLog("scanBeaconTask called  ",  "beaconstatus.txt");
            refreshHandler.sendEmptyMessage(0);

        }
    };

    private static BluetoothAdapter bluetoothAdapter;
    @SuppressLint("NewApi")
    private static BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            MyApp.saveLog("1 leScanCallback called beaconLocker=" + beaconLocker,  "beaconsave.txt");
            if ( beaconLocker){
                return;
            }
            beaconLocker = true;
            MyApp.saveLog("2 leScanCallback called beaconLocker=" + beaconLocker,  "beaconsave.txt");
            if (device!=null && device.getAddress()!=null) {
                iBeaconClass.iBeacon ibeaconDevice = new iBeaconClass.iBeacon();
                ibeaconDevice.setBeaconByData(device, rssi, scanRecord);
                MyApp.saveLog("leScanCallback called ibeacon=" + ibeaconDevice.getName(),  "beaconsave.txt");
                addDevice(ibeaconDevice);
            }
            else{
                if (device == null){
                    MyApp.saveLog("device is null", "beaconstable.txt");
                 }else if (device.getAddress() == null){
                    MyApp.saveLog("device.getAddress() is null", "beaconstable.txt");
                } else if (device.getName() == null){
                    MyApp.saveLog("device.getName() is null", "beaconstable.txt");
                }
            }
            beaconLocker = false;
            MyApp.saveLog("leScanCallback locker released beaconLocker=" + beaconLocker,  "beaconsave.txt");
        }
    };

    public static ArrayList<iBeaconClass.iBeacon> mLeDevices = new ArrayList<iBeaconClass.iBeacon>();
    /**
     * Guarded by a lock on the list. It rejects null beacons and beacons with an empty name. A
     * beacon already listed under the same non-empty address is refreshed in place, with no
     * broadcast. A new beacon is kept only if FenceTool maps its uuid/major/minor to a spot. It
     * triggers BEACON_ADD_EVENT only when its rssi exceeds the spot's rssi_min. For example, -60
     * against a minimum of -75 broadcasts, while -80 is stored silently.
     */
    private static void addDevice(iBeaconClass.iBeacon beaconDevice) {
        synchronized (FloatWindowService.mLeDevices) {
            if (beaconDevice == null || beaconDevice.getName().equals("")) {
                MyApp.saveLog("addDevice device==null", "beaconsave.txt");
                return;
            }
            if (beaconDevice.getName().equals("BrtBeacon312")){
                MyApp.saveLog("addDevice ibeaconDevice.getRssi() =" + beaconDevice.getRssi(),  "beaconsave.txt");
            }
            MyApp.saveLog("addDevice mLeDevices =" + mLeDevices.size(),  "beaconsave.txt");
            for (int i = 0; i < mLeDevices.size(); i++) {
                String address = mLeDevices.get(i).getBluetoothAddress();
                if (!address.equals("") && address.equals(beaconDevice.getBluetoothAddress())){
                    mLeDevices.get(i).setBeaconDevice(beaconDevice);
                    return;
                }
            }
            iBeaconSpot ibeaconSpot = FenceTool.getBeaconSpot(beaconDevice.getProximityUuid(),
                    beaconDevice.getMajor(), beaconDevice.getMinor());
            if (ibeaconSpot != null) {
                beaconDevice.setiBeaconSpot(ibeaconSpot);
                mLeDevices.add(beaconDevice);
                if (beaconDevice.getRssi() > ibeaconSpot.getRssi_min()) {
                    Intent intent = new Intent();
                    intent.setAction("BEACON_ADD_EVENT");
                    MyApp.getInstance().sendBroadcast(intent);
                }
            }
        }

    }

    private static Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            scanTimeoutBeacon();
        }
    };

    //移除超过五倍扫描间隔未出现的beacon
    private static boolean scanTimeoutBeacon() {
        if (beaconLocker) {
            return beaconLocker;
        }
        beaconLocker = true;
        MyApp.saveLog("scanTimeoutBeacon started beaconLocker =" + beaconLocker, "beaconsave.txt");
        synchronized (FloatWindowService.mLeDevices) {
            MyApp.saveLog("scanTimeoutBeacon called before iAll=" + mLeDevices.size(), "beaconsave.txt");
            ArrayList<iBeaconClass.iBeacon> validList = new ArrayList<iBeaconClass.iBeacon>();
            long currentTimeMillis = System.currentTimeMillis();
            for (int i = 0; i < mLeDevices.size(); i++) {
                iBeaconClass.iBeacon ibeaconDevice = mLeDevices.get(i);
                long timePassed = currentTimeMillis - ibeaconDevice.timeStamp;
                MyApp.saveLog(i + " ibeacon.getName()=" + ibeaconDevice.getName() + " timePassed=" + timePassed
                        + " ibeacon.timeStamp=" + ibeaconDevice.timeStamp + " getTimegapp="
                        + ibeaconDevice.getiBeaconSpot().getTimegap(), "beaconsave.txt");
                if (timePassed < ibeaconDevice.getiBeaconSpot().getTimegap() * 5) {
                    validList.add(ibeaconDevice);
                } else {
                    MyApp.saveLog("scanTimeoutBeacon called  i=" + i + " is removed " + ibeaconDevice.getPrintInfo(),
                            "beaconsave.txt");
                }
            }
            if (validList.size() < mLeDevices.size()) {
                mLeDevices.clear();
                mLeDevices.addAll(validList);
            }
            MyApp.saveLog("scanTimeoutBeacon called after iAll=" + mLeDevices.size() + " " + validList.size(),
                    "beaconsave.txt");
        }
        beaconLocker = false;
        MyApp.saveLog("scanTimeoutBeacon ended beaconLocker =" + beaconLocker, "beaconsave.txt");
        return beaconLocker;
    }

    /**
     * A delay of 0 applies the status on the caller's thread. Any other value posts it to
     * handlerSpeak to run after that many ms.
     */
    public static void setSpeakStatus(final boolean bStatus, int delayMillis, final String strSource){
        if ( delayMillis == 0){
            setSpeakServiceStatus(bStatus, strSource);
        } else{
            handlerSpeak.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSpeakServiceStatus(bStatus, strSource);
                }
            }, delayMillis);
        }
    }

    private static Handler handlerSpeak = new Handler();

    /**
     * Runs autoTour_continue off the calling thread. Its return value is ignored, since that
     * method clears the busy flag through its own handler messages.
     */
    class AutoTourTask extends AsyncTask<Object, Object, Object> {
        String strObject0 = "";

        @Override
        protected Object doInBackground(Object... object) {
            strObject0 = (String) object[0];
            MyApp.saveLog("test4","autoTourControl.log");
            return autoTour_continue();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Synchronised so that timer and broadcast calls cannot interleave the check-and-set of the
     * busy flag. While busy, it expires the flag after 300 s if media is playing, also pausing TTS
     * and stopping all playback, or after 60 s if nothing plays. Either way it starts no pass this
     * time. For example, with nothing playing, a flag set 61 s ago is cleared here, and the next 3
     * s loop starts a fresh pass.
     */
    private synchronized void autoTourControlInit(String strAction){

        MyApp.saveLog("getSpeakServiceStatus() =" + getSpeakServiceStatus() +" action＝" + strAction, "autoTourControl.log");
        if ( !strAction.equals("autoloop") && !strAction.equals("BEACON_ADD_EVENT") && !strAction.equals("AUDIO_PLAY_FINISH_EVNET")){
            return;
        }

        if (getSpeakServiceStatus()) {
            if (MyApp.isMediaPlaying()) {
                if (System.currentTimeMillis() - lastTimerSetStatus > 300000) {
                    setSpeakServiceStatus(false, "限制 300秒");
                    TtsService.getInstance().pauseSpeak();
                    MyApp.StopAllMediaPlay("autoTourControlInit");
                }
            } else {
                if (System.currentTimeMillis() - lastTimerSetStatus > 60000) {
                    setSpeakServiceStatus(false, "限制 60秒");
                }
            }
            MyApp.saveLog("进行中，返回", "autoTourControl.log");
        } else {
            // The flag and its timestamp are set before autoTourControl runs, so triggers arriving
            // meanwhile see the pass as busy.
            setSpeakStatus(true, 0, "autoTourControlInit 开始 ");
            lastTimerSetStatus = System.currentTimeMillis();
            autoTourControl();
        }
    }

    private long lastTimer = 0;
    private boolean lastHomeMode = false;

    /**
     * Returns true when the top task's package differs from this app's package, which RefreshTask
     * treats as being on the home screen.
     */
    public static boolean isHome() {
        ActivityManager mActivityManager = (ActivityManager) MyApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
        return !MyApp.getInstance().getPackageName().equalsIgnoreCase(rti.get(0).topActivity.getPackageName());
    }

    /**
     * Checks its preconditions in order: GPS enabled (not required when connected as a simulator
     * or in guider mode 0), guide UI entered, auto-play on, then beacon mode or a rough location
     * fix. Every early exit clears the busy flag at once so the next trigger can retry.
     */
    private void autoTourControl(){

            if (GuideManager.getInstance().getIsSimulator() == false && FenceTool.getGuiderMode() != 0 && GeoUtils.gpsIsOpen() == false) {
                MyApp.saveLog(" gps Is not Open ", "autoTourControl.log");
                setSpeakStatus(false, 0, "没有打开gps");
                return;
            }

            MyApp.saveLog("GuideManager.getInstance().getIsEnterGuideUI()=" + GuideManager.getInstance().getIsEnterGuideUI(), "autoTourControl.log");
            if (GuideManager.getInstance().getIsEnterGuideUI() == false)
            {
                setSpeakStatus(false, 0, "只有进入导览UI，自动播报才继续");
                return;
            }

            boolean isAutoPlay = GlobalParam.getAppAutoPlay();
            MyApp.saveLog("检查是否是自动播报  isAutoPlay=" + isAutoPlay, "autoTourControl.log");
            if (isAutoPlay == false) {
                setSpeakStatus(false, 0, "检查是否是自动播报");
                return;
            }
            if (FenceTool.isBeaconMode() || GlobalParam.getInstance().locationReady_rough()) {
                if (GuideManager.getInstance().getIsAnalogPlay() == true) {
                    setSpeakStatus(false, 0, "isAnalogPlay");
                    return;
                }

                // Calls and recording mode block narration, which keeps a pass from talking over
                // them.
                if (GlobalParam.isCallPhoneStatus || MyApp.getInstance().recordingMode) { //拨打或接听电话 或者 开启录音模式
                    setSpeakStatus(false, 0, "过滤条件， 拨打或接听电话,开启录音模式跳过");
                    return;
                }
                GlobalParam.checkAutoPlayStatus();
                // Media already playing ends the pass, leaving the current audio uninterrupted;
                // checkAutoPlayStatus has already run at this point.
                if (MyApp.isMediaPlaying()) {
                    MyApp.saveLog(" 正在进行播报，直接跳过自动播报 ", "autoTourControl.log");
                    setSpeakStatus(false, 0, " mediaPlaying");
                    return;
                }

                MyApp.saveLog("test3", "autoTourControl.log");
                if (iAutoCounter == 1) {

                    iAutoCounter += 1;
                    autoTour_continue();
                } else {
                    new AutoTourTask().execute(Math.random() + "");
                }
                MyApp.saveLog("test3-1", "autoTourControl.log");
                return;
            } else {
                MyApp.saveLog("检查位置是否定位成功 粗略位置就可以 - 不成功", "autoTourControl.log");
                setSpeakStatus(false, 0, "检查位置是否定位成功 粗略位置就可以 - 不成功");
            }
        }

    /**
     * Every change to the busy flag passes through here and is logged with its source.
     */
    public static void setSpeakServiceStatus(boolean bStatus, String source) {
        MyApp.saveLog( "--------------- setSpeakServiceStatus  source=" + source + " bStatus＝" + bStatus, "autoTourControl.log");
        bSpeakServiceStatus = bStatus;
    }

    public static boolean getSpeakServiceStatus(){
        return  bSpeakServiceStatus;
    }

    /**
     * This instance's 1 s refresh timer, cancelled in onDestroy.
     */
    private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every 3 s this triggers a pass as if an autoloop broadcast had arrived. It runs on the timer
     * thread, so an inline autoTour_continue also runs there.
     */
    TimerTask autoLoopTask = new TimerTask() {
        @Override
        public void run() {
            autoTourControlInit("autoloop");
            MyApp.saveLog("autoLoopTask autoTourControlInit called",  "autoTourControl.log");
        }
    };

    /**
     * Registers the two fixed actions, the border-play action and "downloadfinish", all on the
     * same receiver.
     */
    public void registerBroadcastReceiver(){
        //注册广播
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("BEACON_ADD_EVENT");
        myIntentFilter.addAction("AUDIO_PLAY_FINISH_EVNET");
        myIntentFilter.addAction(MyApp.strBorderPlayCast);
        myIntentFilter.addAction("downloadfinish");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

}
