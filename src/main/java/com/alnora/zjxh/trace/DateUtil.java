/*
 * Returns the current wall-clock time in milliseconds since the Unix epoch.
 */
package com.alnora.zjxh.trace;

public class DateUtil {
    public static long getMillis() {
        return System.currentTimeMillis();
    }
}
