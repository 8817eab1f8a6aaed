package com.alnora.zjxh.happytour.utils;

import com.amap.api.location.AMapLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A simulated route: the first line of its file is the interval in seconds, then one
 * "latitude,longitude" a line.
 */
public class GenLocationSimulator {
    private final int interval;
    private final List<double[]> points = new ArrayList<double[]>();
    private int index = 0;

    public GenLocationSimulator(String path) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(path));
        interval = Integer.parseInt(lines.get(0).trim());
        for (String line : lines.subList(1, lines.size())) {
            String[] parts = line.split(",");
            if (parts.length == 2) {
                points.add(new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
            }
        }
    }

    public int getInterval() {
        return interval;
    }

    /** A start point index when >= 0, else the route's start or where it was. */
    public synchronized void resetLocation(boolean isFromStart, int startPoint) {
        if (startPoint >= 0) {
            index = Math.min(startPoint, points.size() - 1);
        } else if (isFromStart) {
            index = 0;
        }
    }

    /** The current point; moves on to the next one, and stays on the last. */
    public synchronized AMapLocation getCurrentLocation() {
        double[] point = points.get(index);
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        location.setTime(System.currentTimeMillis());
        if (index < points.size() - 1) {
            index++;
        }
        return location;
    }
}
