package com.alnora.zjxh.data;

import com.alnora.zjxh.service.GeoCoordinate;

/** An item of a tour package: a city, country, scenic area, route or a point inside an area. */
public interface ITourData {
    int getId();

    int getTourId();

    int getParentId();

    int getParentType();

    int getTourType();

    String getTourName();

    int getTourScore();

    /** An item with a narration is "audio". */
    boolean isAudioFlag();

    String getTourText();

    GeoCoordinate getCenter();

    /** In metres. */
    double getRadius();
}
