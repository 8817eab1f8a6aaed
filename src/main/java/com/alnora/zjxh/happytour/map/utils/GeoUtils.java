/*
 * Reports whether the GPS provider is enabled, using the application instance's LocationManager.
 */
package com.alnora.zjxh.happytour.map.utils;

import android.content.Context;
import android.location.LocationManager;

import com.alnora.zjxh.MyApp;

public class GeoUtils {
    public static boolean gpsIsOpen() {
        LocationManager manager = (LocationManager) MyApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
