/*
 * Drives a timed retry of the id request. start schedules this task one interval later on the
 * executor's timer, and each run retries with the timer flag and then reschedules itself. cancel
 * only sets a flag read at the start of the next run, so a retry already running still completes.
 */
package com.kuaishou.dfp.util;

import com.kuaishou.dfp.cloudid.CloudIdManager;
import com.kuaishou.dfp.util.task.Task;
import com.kuaishou.dfp.util.task.TaskExecutor;

/**
 * Retries the id request (flag 2) every RETRY_INTERVAL_MS, MAX_RETRIES times, then releases the
 * retries; cancel stops it.
 */
public class RetryController extends Task {
    public static final int RETRY_FROM_TIMER = 2;
    static final long RETRY_INTERVAL_MS = 60000;
    static final int MAX_RETRIES = 5;

    private final CloudIdManager manager;
    private volatile boolean cancelled = false;
    private int count = 0;

    public RetryController(CloudIdManager manager) {
        this.manager = manager;
    }

    public void start() {
        TaskExecutor.getInstance().executeDelayed(this, RETRY_INTERVAL_MS);
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        manager.retryRequest(RETRY_FROM_TIMER);
        // The pre-increment counts the current run, so runs 1 to 4 reschedule and run 5 calls
        // release, about five minutes after start.
        if (++count < MAX_RETRIES) {
            start();
        } else {
            manager.release();
        }
    }
}
