/*
 * One tour item parsed from a package JSON object. id, type, name, lat and lng are required and
 * throw JSONException when missing or malformed; the other fields fall back to defaults. An
 * optional beacon object becomes an iBeaconSpot that points back to this item.
 */
package com.alnora.zjxh.data;

import com.alnora.zjxh.beacon.iBeaconSpot;
import com.alnora.zjxh.service.GeoCoordinate;

import org.json.JSONException;
import org.json.JSONObject;

/** A tour item read from a package file. */
public class TourData implements ITourData {
    private final int id;
    private final int parentId;
    private final int parentType;
    private final int type;
    private final String name;
    private final int score;
    private final GeoCoordinate center;
    private final double radius;
    private final String text;
    private final iBeaconSpot beaconSpot;

    public TourData(JSONObject item) throws JSONException {
        id = item.getInt("id");
        parentId = item.optInt("parentId");
        parentType = item.optInt("parentType");
        type = item.getInt("type");
        name = item.getString("name");
        score = item.optInt("score");
        center = new GeoCoordinate(item.getDouble("lat"), item.getDouble("lng"));
        // A missing radius gives 0, so MyApp.inScene matches only the exact centre.
        radius = item.optDouble("radius", 0);
        text = item.optString("text", "");
        JSONObject beacon = item.optJSONObject("beacon");
        // this is passed while the object is still being built, so the spot stores a reference to
        // its item; every other field is already set by this line.
        beaconSpot = beacon == null ? null : new iBeaconSpot(beacon, this);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getTourId() {
        // Returns the same value as getId.
        return id;
    }

    @Override
    public int getParentId() {
        return parentId;
    }

    @Override
    public int getParentType() {
        return parentType;
    }

    @Override
    public int getTourType() {
        return type;
    }

    @Override
    public String getTourName() {
        return name;
    }

    @Override
    public int getTourScore() {
        return score;
    }

    @Override
    public boolean isAudioFlag() {
        // A missing text field defaults to "", so an item without it is not audio.
        return !text.equals("");
    }

    @Override
    public String getTourText() {
        return text;
    }

    @Override
    public GeoCoordinate getCenter() {
        return center;
    }

    @Override
    public double getRadius() {
        return radius;
    }

    /** The beacon that marks this spot, or null. */
    public iBeaconSpot getBeaconSpot() {
        return beaconSpot;
    }
}
