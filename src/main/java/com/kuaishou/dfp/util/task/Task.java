package com.kuaishou.dfp.util.task;

/**
 * A unit of background work that TaskExecutor runs.
 */
public abstract class Task implements Runnable {

    @Override
    public abstract void run();
}
