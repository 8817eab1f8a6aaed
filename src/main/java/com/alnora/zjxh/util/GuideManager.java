/*
 * Holds a lazily created singleton with the guide-screen flag, which MainActivity sets on resume
 * and clears on pause, plus an analog-play flag. getIsSimulator reads FloatWindowService's
 * simulator state rather than anything stored here.
 */
package com.alnora.zjxh.util;

import com.alnora.zjxh.floatwindow.FloatWindowService;

public class GuideManager {
    private static GuideManager instance;
    private boolean isEnterGuideUI = false;
    private boolean isAnalogPlay = false;

    public static synchronized GuideManager getInstance() {
        if (instance == null) {
            instance = new GuideManager();
        }
        return instance;
    }

    /** True while the guide screen is in front. */
    public boolean getIsEnterGuideUI() {
        return isEnterGuideUI;
    }

    public void setIsEnterGuideUI(boolean isEnterGuideUI) {
        this.isEnterGuideUI = isEnterGuideUI;
    }

    /** True while the location simulator is running. */
    public boolean getIsSimulator() {
        return FloatWindowService.getStartSimulator();
    }

    public boolean getIsAnalogPlay() {
        return isAnalogPlay;
    }
}
