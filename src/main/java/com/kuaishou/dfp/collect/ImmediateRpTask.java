package com.kuaishou.dfp.collect;

/**
 * The device report run at once, when there is no env delay.
 */
class ImmediateRpTask extends DelayedRpTask {

    ImmediateRpTask(DfpManager manager) {
        super(manager);
    }
}
