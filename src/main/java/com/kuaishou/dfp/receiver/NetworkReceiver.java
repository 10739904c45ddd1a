/*
 * Retries the id request whenever a connectivity broadcast shows a usable network. The retry runs
 * as a task on the shared TaskExecutor pool, so onReceive returns at once.
 */
package com.kuaishou.dfp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kuaishou.dfp.cloudid.CloudIdManager;
import com.kuaishou.dfp.util.ConfigSyncer;
import com.kuaishou.dfp.util.task.Task;
import com.kuaishou.dfp.util.task.TaskExecutor;

/**
 * Retries the id request (flag 3) in the background when a network connection comes up.
 */
public class NetworkReceiver extends BroadcastReceiver {
    public static final int RETRY_FROM_NETWORK = 3;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // getNetworkType returns 0 for no connection, an unknown transport or a failed lookup, so
        // those broadcasts do nothing.
        if (ConfigSyncer.getNetworkType(context) != 0) {
            TaskExecutor.getInstance().execute(new Task() {
                @Override
                public void run() {
                    CloudIdManager.getInstance(context).retryRequest(RETRY_FROM_NETWORK);
                }
            });
        }
    }
}
