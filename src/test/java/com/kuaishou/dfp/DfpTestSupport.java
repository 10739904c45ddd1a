/*
 * Helpers shared by the tests: start resets singletons and a device context by reflection, fixes
 * the device id and starts a local id server whose address goes into the dfp.server system
 * property. recordInto turns did callbacks into strings in a list, and waitFor polls a condition.
 * Tests call start in setUp and stop the returned server in tearDown.
 */
package com.kuaishou.dfp;

import android.app.Application;
import android.provider.Settings;

import com.kuaishou.dfp.server.IdServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared test setup: fresh singletons for each test (they outlive Robolectric's per-test
 * application), a device id, and a running id server stand-in.
 */
public class DfpTestSupport {

    public static IdServer start(Application app) throws Exception {
        for (String name : new String[]{"com.kuaishou.dfp.cloudid.CloudIdManager", "com.kuaishou.dfp.cloudid.report.CloudIdClient",
                "com.kuaishou.dfp.collect.LocalDidStore", "com.kuaishou.dfp.common.report.ReportManager",
                "com.kuaishou.dfp.envdetect.Proxy.EngineProxy"}) {
            // Each listed class must declare a static field named instance; if one does not,
            // getDeclaredField throws NoSuchFieldException and setup fails.
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field context = Class.forName("com.kuaishou.dfp.collect.DeviceIdentity").getDeclaredField("context");
        context.setAccessible(true);
        context.set(com.kuaishou.dfp.collect.DeviceIdentity.getInstance(), null);
        // A fixed ANDROID_ID gives every test the same device id; the cloned-device test later
        // puts a different one in place.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        IdServer server = new IdServer(0);
        System.setProperty("dfp.server", server.getAddress());
        return server;
    }

    /** A did callback that writes each answer into got: "did|tag|decision" or "error code". */
    public static ResponseDidCallback recordInto(final List<String> got) {
        return new ResponseDidCallback() {
            @Override
            public void onGetDid(String did, int didTag, String decision) {
                // Fields are joined with "|", so a did answer reads like "ANDROID_…|1|8" and an
                // error like "error -7".
                got.add(did + "|" + didTag + "|" + decision);
            }

            @Override
            public void onError(int code, String message) {
                got.add("error " + code);
            }
        };
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds, then fails with an AssertionError; a condition
        // that throws ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
