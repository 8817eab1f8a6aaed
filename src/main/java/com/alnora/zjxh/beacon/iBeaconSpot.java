/*
 * Identity and signal threshold of the beacon for one tour item, read from the item's beacon JSON
 * object and linked back to that item.
 */
package com.alnora.zjxh.beacon;

import com.alnora.zjxh.data.TourData;

import org.json.JSONObject;

/** The beacon that marks a tour item's spot. */
public class iBeaconSpot {
    private final String uuid;
    private final int major;
    private final int minor;
    private final int rssi_min;
    private final long timegap;
    private final TourData tourData;

    public iBeaconSpot(JSONObject beacon, TourData tourData) {
        // A missing uuid gives an empty string, and a missing major or minor gives 0.
        uuid = beacon.optString("uuid");
        major = beacon.optInt("major");
        minor = beacon.optInt("minor");
        // Defaults to -100, so a beacon heard above -100 passes the threshold check in MyApp.
        rssi_min = beacon.optInt("rssi_min", -100);
        // When absent, defaults to 1000.
        timegap = beacon.optLong("timegap", 1000);
        this.tourData = tourData;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi_min() {
        return rssi_min;
    }

    /** In ms. */
    public long getTimegap() {
        return timegap;
    }

    public TourData getTourData() {
        return tourData;
    }
}
