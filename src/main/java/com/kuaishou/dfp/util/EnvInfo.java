package com.kuaishou.dfp.util;

/**
 * Timings and environment state of one init or id request.
 */
public class EnvInfo {
    public long appStartTime = System.currentTimeMillis();
    public long initStartTime;
    public long initEndTime;
    public boolean envSafe;
    public long collectCost;
    public long refreshCost;
    public long startTime;
    public long enterTime;
    public long fetchStartTime;
    public long sendPrepareCost;
    public long netCost;
}
