/*
 * Gives the guide its view of the downloaded items through TourDataTool. It classifies the guide
 * mode by how many audio items have a beacon, and finds the spot for a beacon's identifiers. It
 * takes copies of the scanned-beacon list while holding the FloatWindowService.mLeDevices lock.
 */
package com.alnora.zjxh.floatwindow;

import com.alnora.zjxh.beacon.iBeaconClass;
import com.alnora.zjxh.beacon.iBeaconSpot;
import com.alnora.zjxh.data.ITourData;
import com.alnora.zjxh.data.TourData;
import com.alnora.zjxh.data.TourDataTool;

import java.util.ArrayList;
import java.util.List;

public class FenceTool {

    /** Every downloaded item. */
    public static List<ITourData> getPointPlayList() {
        // Returns a fresh list, so callers may change it without touching the data cache.
        return new ArrayList<ITourData>(TourDataTool.getAllTourData());
    }

    /** 0 when every audio item has a beacon, 1 when some do, 2 when none do or there is no data. */
    public static int getGuiderMode() {
        int audio = 0;
        int beacon = 0;
        for (TourData data : TourDataTool.getAllTourData()) {
            if (data.isAudioFlag()) {
                audio++;
                if (data.getBeaconSpot() != null) {
                    beacon++;
                }
            }
        }
        // With three audio items of which two have beacons, the result is 1; with no data, both
        // counts stay 0 and the result is 2.
        if (beacon == 0) {
            return 2;
        }
        return beacon == audio ? 0 : 1;
    }

    public static boolean isBeaconMode() {
        return getGuiderMode() == 0;
    }

    public static List<ITourData> getAllImageMapTourData_not_beacon() {
        List<ITourData> list = new ArrayList<ITourData>();
        for (TourData data : TourDataTool.getAllTourData()) {
            if (data.getBeaconSpot() == null) {
                list.add(data);
            }
        }
        return list;
    }

    public static ArrayList<iBeaconClass.iBeacon> getCurrPointPlayList_beacon() {
        // The copy is taken while holding the list's own lock, so code that changes it under the
        // same lock cannot do so during the copy.
        synchronized (FloatWindowService.mLeDevices) {
            return new ArrayList<iBeaconClass.iBeacon>(FloatWindowService.mLeDevices);
        }
    }

    /** The spot of the downloaded item that this beacon marks, or null. */
    public static iBeaconSpot getBeaconSpot(String uuid, int major, int minor) {
        for (TourData data : TourDataTool.getAllTourData()) {
            iBeaconSpot spot = data.getBeaconSpot();
            // The UUID is compared ignoring case; the first match in package file order is
            // returned.
            if (spot != null && spot.getUuid().equalsIgnoreCase(uuid) && spot.getMajor() == major
                    && spot.getMinor() == minor) {
                return spot;
            }
        }
        return null;
    }
}
