/*
 * Process-wide singleton that runs environment check tasks on one background thread, in the order
 * they were submitted.
 */
package com.kuaishou.dfp.env;

import android.content.Context;

import com.kuaishou.dfp.util.task.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs environment checks one at a time on their own thread.
 */
public class EnvChecker {
    private static volatile EnvChecker instance;

    /**
     * One thread, so checks never overlap and a slow check delays those behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The context is not used or stored.
     */
    public static EnvChecker getInstance(Context context) {
        if (instance == null) {
            synchronized (EnvChecker.class) {
                if (instance == null) {
                    instance = new EnvChecker();
                }
            }
        }
        return instance;
    }

    public void submit(Task task) {
        executor.execute(task);
    }
}
