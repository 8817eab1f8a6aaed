/*
 * Applies the settings from the assets config file. Activities get their orientation locked to
 * landscape or portrait according to the screen mode. On horizontal devices, a class can be
 * swapped for a landscape variant of it.
 */
package com.alnora.zjxh.guidedevice;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

public class ApplyConfigClass {
    public static void onCreate(Activity activity, boolean isApplyDeviceConfig) {
        // 屏幕方向 设置
        screenOrientation(activity, isApplyDeviceConfig);
    }

    private static void screenOrientation(Activity activity, boolean isApplyDeviceConfig) {
        Log.e("testaaaaa", "isApplyDeviceConfig:"+isApplyDeviceConfig);
        // Activities that opt out keep whatever orientation they already request.
        if(! isApplyDeviceConfig)
            return;
        short screenMode = ConfigReader.getScreenMode();
        int nowOrientation = activity.getRequestedOrientation();

        if(screenMode == ConfigReader.SCREEN_MODE_HORIZONTAL) // 横版机器
        {
            // Requested only when that lock is not already requested, since a change may recreate
            // the activity.
            if(nowOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) // 如果当前不是横屏，则请求横屏
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else // 常规设备
        {
            if(nowOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * Looks up a class named as the given one plus Landscape, e.g. a.b.Foo becomes
     * a.b.FooLandscape; on vertical devices, or when no such class exists, the given class is
     * returned and a null input returns null.
     */
    public static Class getTrueClassWithConfig(Class clas)
    {
        if(clas == null)
            return null;

        if (ConfigReader.getScreenMode() == ConfigReader.SCREEN_MODE_HORIZONTAL) // 判断横竖屏
        {
            Class landscapeClass = null;
            String landscapeClassName = clas.getName() + "Landscape";
            try {
                landscapeClass = Class.forName(landscapeClassName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            if (landscapeClass != null)
                return landscapeClass;
        }

        return clas;
    }
}
