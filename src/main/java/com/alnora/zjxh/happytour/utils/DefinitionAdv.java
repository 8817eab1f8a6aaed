package com.alnora.zjxh.happytour.utils;

import com.alnora.zjxh.happytour.download.FileUtil;

import java.io.IOException;

public class DefinitionAdv {
    /** The app's data folder, with a trailing slash; set from MyApp.onCreate. */
    public static String AUDIOTOUR_PATH = "";

    /** The simulator route in the data folder, or "" when there is none. */
    public static String getDefaultLocationSimulatorPath() {
        String path = AUDIOTOUR_PATH + "simulator.txt";
        return FileUtil.fileExist(path) ? path : "";
    }

    /** Reads a route file, the default one when the path is empty; null when there is no file. */
    public static GenLocationSimulator getLocationSimulator(String path) {
        if (path == null || path.equals("")) {
            path = getDefaultLocationSimulatorPath();
        }
        if (!FileUtil.fileExist(path)) {
            return null;
        }
        try {
            return new GenLocationSimulator(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
