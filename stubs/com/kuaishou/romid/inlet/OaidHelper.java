/*
 * Stand-in for the device OAID service (com.kuaishou.romid.inlet.OaidHelper), which can't be had
 * here. Only the members the project calls. It answers as a device without an OAID service: the
 * lookup ends at once and OAID stays "".
 */
package com.kuaishou.romid.inlet;

import java.util.concurrent.CountDownLatch;

public class OaidHelper {
    public static String OAID = "";

    private static final OaidHelper INSTANCE = new OaidHelper();

    private final CountDownLatch latch = new CountDownLatch(0);

    public static OaidHelper getSingletonInstance() {
        return INSTANCE;
    }

    public void waitCountDownLatch() throws InterruptedException {
        latch.await();
    }
}
