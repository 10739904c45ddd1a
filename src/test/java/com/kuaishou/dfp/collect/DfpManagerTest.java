/*
 * Robolectric tests of DfpManager init and did delivery against a local server: telling proxies
 * the did, the old-user did, duplicate async calls, non-main processes, the environment check,
 * policy-driven reports, the debug log switch and local value collection. setUp resets the static
 * init and process flags and every instance field of the singleton by reflection, so each test
 * gets a manager as if new. Answers from both callback types land as strings in got, which tests
 * poll through waitForCallbacks.
 */
package com.kuaishou.dfp.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.kuaishou.dfp.DfpTestSupport;
import com.kuaishou.dfp.ResponseDfpCallback;
import com.kuaishou.dfp.ResponseDidCallback;
import com.kuaishou.dfp.common.ConfigStore;
import com.kuaishou.dfp.hostproxy.DfpDidProxy;
import com.kuaishou.dfp.server.IdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DfpManagerTest {
    private Application app;
    private IdServer server;
    private DfpManager manager;
    private final List<String> got = new CopyOnWriteArrayList<>();

    private final ResponseDidCallback didCallback = DfpTestSupport.recordInto(got);

    private final ResponseDfpCallback dfpCallback = new ResponseDfpCallback() {
        @Override
        public void onSuccess(String did) {
            got.add(did);
        }

        @Override
        public void onFailed(int code, String message) {
            got.add("failed " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = DfpTestSupport.start(app);
        DfpManager.initialized.set(false);
        DfpManager.processFlag = -1;
        manager = DfpManager.getInstance();
        // Fields are reset by type: atomic flags to false, latches to a fresh count of one,
        // booleans to false and every other field to null; a primitive field other than boolean
        // cannot take null, and set then throws IllegalArgumentException.
        for (Field field : DfpManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            if (field.getType() == AtomicBoolean.class) {
                field.set(manager, new AtomicBoolean(false));
            } else if (field.getType() == CountDownLatch.class) {
                field.set(manager, new CountDownLatch(1));
            } else if (field.getType() == boolean.class) {
                field.set(manager, false);
            } else {
                field.set(manager, null);
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for at least n answers, not exactly n, since more can arrive after the count is
     * reached.
     */
    private void waitForCallbacks(final int n) throws Exception {
        DfpTestSupport.waitFor(() -> got.size() >= n);
    }

    @Test
    public void getDidHandsTheCollectedDidAndTellsTheProxies() throws Exception {
        final List<String> told = new CopyOnWriteArrayList<>();
        manager.init(app, "", new DfpDidProxy() {
            @Override
            public void onDid(String did) {
                told.add(did);
            }
        }, null, "", false);
        // An empty channel is saved as "unknow".
        assertEquals("unknow", new ConfigStore(app).getChannel());

        manager.getDid(false, didCallback);
        waitForCallbacks(1);
        String did = new DidStore(app).read();
        assertTrue(did, did.matches("ANDROID_[0-9a-f]{16}"));
        // The first did has the ANDROID_ plus 16 hex digits shape, is saved in DidStore, comes
        // with tag 3 and decision 0, and the proxy is told it once.
        assertEquals(did + "|3|0", got.get(0));
        assertEquals(Collections.singletonList(did), told);

        // After setCustomDid the answer is the custom did, and the proxy is not told again, so
        // told keeps one entry.
        manager.setCustomDid("my-did");
        manager.getDid(true, didCallback);
        waitForCallbacks(2);
        assertEquals("my-did|3|0", got.get(1));
        assertEquals(1, told.size());
    }

    @Test
    public void oldUserGetsTheOldDidAtOnceAndOnlyOnce() throws Exception {
        manager.init(app, "store", null, null, "ANDROID_00112233aabbccdd", true);
        manager.getDid(false, didCallback);
        // The old did is answered before getDid returns, with decision 1; a second answer follows
        // asynchronously.
        assertEquals("ANDROID_00112233aabbccdd|3|1", got.get(0));
        waitForCallbacks(2);

        manager.getDid(false, didCallback);
        waitForCallbacks(3);
        // The next getDid does not return the old did, so it is handed out only once.
        assertFalse(got.get(2).startsWith("ANDROID_00112233aabbccdd"));
    }

    @Test
    public void getDidAsyncAnswersTheFirstCallAndRefusesTheSecond() throws Exception {
        manager.init(app, "store", null, null, "", false);
        manager.getDidAsync(dfpCallback);
        // Two calls back to back: one gets the saved did and the other fails with
        // ERR_DUPLICATE_CALL; contains is used because their order is not fixed.
        manager.getDidAsync(dfpCallback);
        waitForCallbacks(2);
        assertTrue(got.contains("failed " + DfpManager.ERR_DUPLICATE_CALL));
        assertTrue(got.contains(new DidStore(app).read()));
    }

    @Test
    public void outsideTheMainProcessInitStopsAndGetDidFails() throws Exception {
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.pid = Process.myPid();
        other.processName = app.getPackageName() + ":remote";
        // The only process listed for this pid has a ":remote" suffix, so init treats it as a
        // non-main process, sets processFlag to 0, and getDid answers ERR_NOT_MAIN.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));

        manager.init(app, "store", null, null, "", false);
        assertEquals(0, DfpManager.processFlag);
        manager.getDid(false, didCallback);
        waitForCallbacks(1);
        assertEquals("error " + DfpManager.ERR_NOT_MAIN, got.get(0));
    }

    @Test
    public void envCheckReportsTheCheckedEnvironment() throws Exception {
        // isEnvSafe is false before any check and turns true once the check stores a safe result
        // in DidStore.
        assertFalse(manager.isEnvSafe());
        manager.init(app, "store", null, null, "", false);
        manager.startEnvCheck();
        DfpTestSupport.waitFor(() -> new DidStore(app).isEnvSafe());
        assertTrue(manager.isEnvSafe());
    }

    @Test
    public void policyDecidesWhatScheduleRpSends() throws Exception {
        manager.init(app, "store", null, null, "", false);
        // With dfp 0, scheduleRp sends nothing, not even a /config request.
        manager.applyPolicyConfig(app, new JSONObject().put("dfp", 0).put("rp", 5));
        manager.scheduleRp();
        assertEquals(0, server.count("/config"));

        // With dfp 1 and rp 0 it fetches /config once but sends no /report within 500 ms.
        manager.applyPolicyConfig(app, new JSONObject().put("dfp", 1).put("rp", 0));
        manager.scheduleRp();
        assertEquals(1, server.count("/config"));
        Thread.sleep(500);
        assertEquals(0, server.count("/report"));

        // With rp 1 two /report requests follow.
        manager.applyPolicyConfig(app, new JSONObject().put("rp", 1));
        manager.scheduleRp();
        // the queued init event, then the device report
        DfpTestSupport.waitFor(() -> server.count("/report") == 2);
    }

    @Test
    public void debugSwitchTurnsLoggingOnAndOff() {
        // Only the message logged while enabled appears under the kwai_dfp tag.
        DfpManager.setDebugEnabled(true);
        com.kuaishou.dfp.util.Logger.debug("on");
        DfpManager.setDebugEnabled(false);
        com.kuaishou.dfp.util.Logger.debug("off");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("kwai_dfp");
        assertEquals(1, logs.size());
        assertEquals("on", logs.get(0).msg);
    }

    @Test
    public void withoutEngineValuesTheLocalOnesAreCollected() throws Exception {
        // With null engine values and false, collect still fills the local keys checked below: the
        // default time zone id, a fixed marker, the package name and an empty value.
        ConcurrentHashMap<String, String> map = DeviceIdentity.getInstance().collect(app, null, false);
        assertEquals(TimeZone.getDefault().getID(), map.get("k27"));
        assertEquals("KWE_NC", map.get("k42"));
        assertEquals(app.getPackageName(), map.get("k66"));
        assertEquals("", map.get("k87"));
    }
}
