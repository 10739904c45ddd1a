package com.kuaishou.dfp;

public class KDfp {
    /**
     * The app's start time, set by the host; 0 when it never was.
     */
    public static long APP_START_TIME = 0;
}
