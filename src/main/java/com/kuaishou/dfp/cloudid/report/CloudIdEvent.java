/*
 * Int codes 1 to 5 for reported events; fetch and correction each have a separate retry code.
 */
package com.kuaishou.dfp.cloudid.report;

/**
 * Event types that CloudIdClient reports.
 */
public class CloudIdEvent {
    public static final int FETCH_ID = 1;
    public static final int FETCH_ID_RETRY = 2;
    public static final int CORRECT_ID = 3;
    public static final int CORRECT_ID_RETRY = 4;
    public static final int RESPONSE_ERROR = 5;
}
