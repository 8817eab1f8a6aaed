/*
 * Turns string values from the config assets into typed settings: the screen mode, the front page
 * class, and switches for map behaviour and map buttons. Each getter reads its key afresh through
 * MyApp on every call, so nothing is cached here. Values are matched by lowercase substring, not
 * by exact word.
 */
package com.alnora.zjxh.guidedevice;

import com.alnora.zjxh.MyApp;
import com.alnora.zjxh.total.MainActivity;

import java.util.Locale;

public class ConfigReader {
    public static final short SCREEN_MODE_VERTICAL = 0;
    public static final short SCREEN_MODE_HORIZONTAL = 1;

    /**
     * Null counts as false; otherwise the value is lowercased with the default locale and searched
     * for trueKey anywhere, so Horizontal matches h.
     */
    private static boolean isTrue(String value, String trueKey)
    {
        boolean isTrue = false;
        if(value != null)
        {
            value = value.toLowerCase(Locale.getDefault());
            isTrue = value.contains(trueKey);
        }
        return isTrue;
    }

    /**
     * Any Orientation value containing h, such as horizontal or H, selects horizontal; a missing
     * or other value stays vertical.
     */
    public static short getScreenMode()
    {
        short mode = SCREEN_MODE_VERTICAL;

        String value = MyApp.getValueFromConfigAssets("Orientation");
        if(isTrue(value, "h"))
            mode = SCREEN_MODE_HORIZONTAL;

        return mode;
    }

    /**
     * Falls back to MainActivity when the Frontpage key is missing or its name does not match a
     * class.
     */
    public static Class getFrontPage()
    {
        String frontPageClassName = MyApp.getValueFromConfigAssets("Frontpage");
        Class frontPage = null;
        try {
            if (frontPageClassName != null)
                frontPage = Class.forName(frontPageClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if(frontPage != null)
            return frontPage;
        else
            return MainActivity.class;
    }

    /**
     * Map switches default to on: a missing key gives true, and any value containing n, such as no
     * or none, turns the switch off.
     */
    public static boolean isMapAutoGuideStart()
    {
        String value = MyApp.getValueFromConfigAssets("Map_autoguide_start");
        return !isTrue(value, "n");
    }

    public static boolean isShowMapBtnTripStory()
    {
        String value = MyApp.getValueFromConfigAssets("Map_btn_tripstory");
        return !isTrue(value, "n");
    }

    public static boolean isShowMapBtnAllSpots()
    {
        String value = MyApp.getValueFromConfigAssets("Map_btn_allspots");
        return !isTrue(value, "n");
    }

    public static boolean isShowMapBtnPlayHistory()
    {
        String value = MyApp.getValueFromConfigAssets("Map_btn_playhistory");
        return !isTrue(value, "n");
    }

    public static boolean isShowMapBtnMyPlace()
    {
        String value = MyApp.getValueFromConfigAssets("Map_btn_myplace");
        return !isTrue(value, "n");
    }

    public static boolean isShowMapBtnShowAll()
    {
        String value = MyApp.getValueFromConfigAssets("Map_btn_showall");
        return !isTrue(value, "n");
    }

    public static boolean isShowMapBtnRoute()
    {
        String value = MyApp.getValueFromConfigAssets("Map_btn_route");
        return !isTrue(value, "n");
    }

    public static boolean isShowMapBtnSetting()
    {
        String value = MyApp.getValueFromConfigAssets("Map_btn_setting");
        return !isTrue(value, "n");
    }
}
