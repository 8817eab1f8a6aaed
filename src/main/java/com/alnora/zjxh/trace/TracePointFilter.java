package com.alnora.zjxh.trace;

public class TracePointFilter {
    /** Fixes counted since the guide came back from the home screen. */
    public static int locationSuccessNum = 0;
}
