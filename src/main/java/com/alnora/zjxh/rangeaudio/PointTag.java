/*
 * Holds a tour item with its distance in metres, and isEqualTo treats two holders as the same
 * point when their items' ids match.
 */
package com.alnora.zjxh.rangeaudio;

import com.alnora.zjxh.data.ITourData;

/** A tour item and its distance in metres from the user. */
public class PointTag {
    private final ITourData tourData;
    private final double distance;

    public PointTag(ITourData tourData, double distance) {
        this.tourData = tourData;
        this.distance = distance;
    }

    public ITourData getTourData() {
        return tourData;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isEqualTo(PointTag other) {
        // Distances are ignored here, and a null other gives false.
        return other != null && tourData.getId() == other.tourData.getId();
    }
}
