/*
 * Singleton queue of report events, each an event id and a data string. add queues an event and,
 * once start has been called, flush sends every queued event through ConfigSyncer on the caller's
 * thread. All queue access holds the instance lock.
 */
package com.kuaishou.dfp.common.report;

import android.content.Context;

import com.kuaishou.dfp.util.ConfigSyncer;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues dfp reports until reporting starts, then sends them to the server.
 */
public class ReportManager {
    private static volatile ReportManager instance;

    private final Context context;
    /**
     * Plain ArrayList; it is safe only because every method that touches it is synchronized.
     */
    private final List<String[]> pending = new ArrayList<>();
    private boolean started = false;

    private ReportManager(Context context) {
        this.context = context;
    }

    public static ReportManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    // Only the first caller's context is kept; contexts passed later are ignored.
                    instance = new ReportManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Queues the init event.
     */
    public void onInit() {
        add("900101", "init");
    }

    public synchronized void start() {
        // Does not flush; events queued before start wait for the next add or flush.
        started = true;
    }

    public synchronized void add(String eventId, String data) {
        pending.add(new String[]{eventId, data});
        if (started) {
            flush();
        }
    }

    /**
     * Sends what is queued, once reporting has started.
     */
    public synchronized void flush() {
        if (!started) {
            return;
        }
        for (String[] event : pending) {
            // Runs under the lock; if reportEvent throws, the loop stops, the queue is not
            // cleared, and events already sent go out again on the next flush.
            ConfigSyncer.reportEvent(context, event[0], event[1]);
        }
        pending.clear();
    }
}
