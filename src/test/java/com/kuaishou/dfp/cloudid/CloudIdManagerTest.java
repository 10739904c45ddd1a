/*
 * Robolectric tests of the cloud id flow against a local id server: fetching a did, correcting it
 * after consent, fallback decision codes, retries after failure and on network broadcasts, the
 * daily correction limit and batched event reports. Each test gets fresh singletons and a server
 * from DfpTestSupport, then releases the manager and stops the server afterwards. Results are read
 * from the callback strings in got and from the server's per-path request counts, so tests wait on
 * these rather than on the manager's threads.
 */
package com.kuaishou.dfp.cloudid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.kuaishou.dfp.DfpTestSupport;
import com.kuaishou.dfp.ResponseDidCallback;
import com.kuaishou.dfp.cloudid.report.CloudIdClient;
import com.kuaishou.dfp.cloudid.report.CloudIdEvent;
import com.kuaishou.dfp.collect.DeviceIdentity;
import com.kuaishou.dfp.collect.DidStore;
import com.kuaishou.dfp.collect.LocalDidStore;
import com.kuaishou.dfp.server.IdServer;
import com.kuaishou.dfp.util.ConfigSyncer;
import com.kuaishou.dfp.util.EnvInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudIdManagerTest {
    private Application app;
    private IdServer server;
    /**
     * A CopyOnWriteArrayList because answers are added from other threads while the test thread
     * reads the list.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();

    private final ResponseDidCallback callback = DfpTestSupport.recordInto(got);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = DfpTestSupport.start(app);
    }

    @After
    public void tearDown() {
        CloudIdManager.getInstance(app).release();
        server.stop();
    }

    /**
     * Acts like a new process: releases the current manager, clears its static instance and builds
     * a new one, leaving the stored data of LocalDidStore and DidStore in place.
     */
    private CloudIdManager restart() throws Exception {
        CloudIdManager.getInstance(app).release();
        java.lang.reflect.Field field = CloudIdManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        return CloudIdManager.getInstance(app);
    }

    /**
     * Binds a free port and closes it, giving an address where nothing listens, so requests there
     * fail to connect.
     */
    private static String unusedAddress() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://localhost:" + socket.getLocalPort();
    }

    @Test
    public void fetchBeforeConsentThenCorrectionAfterIt() throws Exception {
        CloudIdManager manager = CloudIdManager.getInstance(app);
        // With the first flag true and the second false, the first answer is the cloud did with
        // tag 1 and decision 8, after exactly one /lite request.
        manager.start(true, false, callback, new EnvInfo());
        DfpTestSupport.waitFor(() -> got.size() == 1);
        // The did is kept so the restart below can check the same id comes back.
        String cloudDid = got.get(0).split("\\|")[0];
        assertTrue(got.get(0), got.get(0).matches("ANDROID_[0-9a-f]{16}\\|1\\|8"));
        assertEquals(1, server.count("/lite"));

        // Consent leads to one /correct request; the test waits until DidStore marks the id
        // corrected and checks that CODE_8 was saved.
        manager.onUserAgreed();
        final DidStore store = new DidStore(app);
        DfpTestSupport.waitFor(() -> store.isIdCorrected());
        assertEquals(1, server.count("/correct"));
        assertEquals(CloudIdManager.CODE_8, store.getDecision());

        // the saved id comes back at once, and nothing is sent once corrected
        DfpTestSupport.waitFor(() -> LocalDidStore.getInstance(app).loadDidCache().second != null);
        got.clear();
        restart().start(false, false, callback, new EnvInfo());
        // The answer is read without waiting, so with a corrected id in the cache, start must call
        // back before it returns, now with decision 11.
        assertEquals(cloudDid + "|1|11", got.get(0));
        // The sleep gives any background request time to reach the server before the counts are
        // checked.
        Thread.sleep(300);
        assertEquals(1, server.count("/lite"));
        assertEquals(1, server.count("/correct"));
    }

    @Test
    public void correctionWithADifferentLocalDidSavesTheServersId() throws Exception {
        CloudIdManager.getInstance(app).start(true, false, callback, new EnvInfo());
        DfpTestSupport.waitFor(() -> got.size() == 1);
        String cloudDid = got.get(0).split("\\|")[0];
        // Waits for the did to be cached so the clear below removes a saved did instead of racing
        // the save.
        DfpTestSupport.waitFor(() -> LocalDidStore.getInstance(app).loadDidCache().second != null);

        // a new install with consent given: no cache, so the local did goes to correction
        LocalDidStore.getInstance(app).clear();
        got.clear();
        restart().start(false, false, callback, new EnvInfo());
        String localDid = DeviceIdentity.getInstance().getDid();
        DfpTestSupport.waitFor(() -> got.size() == 2);
        // Two answers in order: first the local did with tag 3 and CODE_2, then the server's cloud
        // did with tag 1 and CODE_12.
        assertEquals(localDid + "|3|" + CloudIdManager.CODE_2, got.get(0));
        assertEquals(cloudDid + "|1|" + CloudIdManager.CODE_12, got.get(1));
        // the save task's callback may come before the correction is marked saved
        final DidStore store = new DidStore(app);
        DfpTestSupport.waitFor(() -> store.isIdCorrected());
    }

    @Test
    public void suspiciousDeviceFallsBackToTheLocalDid() throws Exception {
        CloudIdManager manager = CloudIdManager.getInstance(app);
        // With the second flag true the answer is the local did with tag 3 and CODE_6, not a cloud
        // did.
        manager.start(true, true, callback, new EnvInfo());
        DfpTestSupport.waitFor(() -> got.size() == 1);
        assertEquals(DeviceIdentity.getInstance().getDid() + "|3|" + CloudIdManager.CODE_6, got.get(0));

        manager.onUserAgreed();
        DfpTestSupport.waitFor(() -> server.count("/correct") == 1);
        // After consent the correction still goes out once, and the decision stays CODE_6.
        assertEquals(CloudIdManager.CODE_6, manager.decision);
    }

    @Test
    public void unreachableServerPicksTheDecisionAndRetriesReachItLater() throws Exception {
        // Nothing listens at this address, so the fetch fails and no answer arrives within the 300
        // ms sleep.
        System.setProperty("dfp.server", unusedAddress());
        CloudIdManager manager = CloudIdManager.getInstance(app);
        manager.start(true, false, callback, new EnvInfo());
        Thread.sleep(300);
        assertEquals(0, got.size());

        System.setProperty("dfp.server", server.getAddress());
        // After dfp.server points at the live server, the retry's request is the single /lite the
        // server counts.
        manager.retryRequest(2);
        DfpTestSupport.waitFor(() -> LocalDidStore.getInstance(app).loadDidCache().second != null);
        assertEquals(1, server.count("/lite"));

        // the network receiver retries too, until release
        LocalDidStore.getInstance(app).clear();
        manager = restart();
        got.clear();
        System.setProperty("dfp.server", unusedAddress());
        manager.start(true, false, callback, new EnvInfo());
        final CloudIdManager started = manager;
        // The broadcast must wait until the receiver exists, or nothing would hear it.
        DfpTestSupport.waitFor(() -> started.networkReceiver != null);
        System.setProperty("dfp.server", server.getAddress());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric queues the broadcast on the paused main looper, so the looper must be idled
        // for the receiver to run.
        ShadowLooper.idleMainLooper();
        DfpTestSupport.waitFor(() -> LocalDidStore.getInstance(app).loadDidCache().second != null);
        assertEquals(2, server.count("/lite"));
        // One answer only: the failed fetch gave none, and the broadcast retry gave one, which is
        // the second /lite.
        assertEquals(1, got.size());

        LocalDidStore.getInstance(app).clear();
        final CloudIdManager agreed = restart();
        System.setProperty("dfp.server", unusedAddress());
        agreed.start(true, false, callback, new EnvInfo());
        DfpTestSupport.waitFor(() -> agreed.networkReceiver != null);
        agreed.onUserAgreed();
        // Consent while the server is unreachable ends with decision CODE_5.
        DfpTestSupport.waitFor(() -> CloudIdManager.CODE_5.equals(agreed.decision));
        agreed.release();
        System.setProperty("dfp.server", server.getAddress());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        // The broadcast after release adds no /lite, so release stops the network retry.
        assertEquals(2, server.count("/lite"));
    }

    @Test
    public void aClonedDeviceInAFreshProcessSendsItsStoredDid() throws Exception {
        CloudIdManager.getInstance(app).start(true, false, callback, new EnvInfo());
        DfpTestSupport.waitFor(() -> LocalDidStore.getInstance(app).loadDidCache().second != null);
        String did = DeviceIdentity.getInstance().getDid();

        // the app's data on another device, in a new process
        CloudIdManager.getInstance(app).release();
        server.stop();
        server = DfpTestSupport.start(app);
        // A different ANDROID_ID with the earlier app data kept, in a new manager, is the
        // cloned-device case; the answer below carries the stored did with tag 3 and CODE_9.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
        got.clear();
        CloudIdManager.getInstance(app).start(false, false, callback, new EnvInfo());
        // the answer's event report comes last: a later test's server must not count it
        DfpTestSupport.waitFor(() -> server.count("/correct") == 1 && server.count("/report") == 1);
        assertEquals(did + "|3|" + CloudIdManager.CODE_9, got.get(0));
    }

    @Test
    public void anIdAlreadyCorrectedIsNotCorrectedAgainAfterConsent() throws Exception {
        // Seeds a cached did and a corrected state with CODE_12, so start answers from the cache
        // with CODE_11 before returning.
        LocalDidStore.getInstance(app).saveDid("ANDROID_00112233aabbccdd", "1", false);
        DidStore store = new DidStore(app);
        store.setIdCorrected(true);
        store.saveDecision(CloudIdManager.CODE_12);
        CloudIdManager manager = CloudIdManager.getInstance(app);
        manager.start(true, false, callback, new EnvInfo());
        assertEquals("ANDROID_00112233aabbccdd|1|" + CloudIdManager.CODE_11, got.get(0));

        manager.onUserAgreed();
        Thread.sleep(300);
        assertEquals(CloudIdManager.CODE_12, store.getDecision());
        // Consent on an already corrected id sends no /correct and leaves the saved decision at
        // CODE_12.
        assertEquals(0, server.count("/correct"));
    }

    @Test
    public void theNetworkRetryRunsOffTheMainThread() throws Exception {
        System.setProperty("dfp.server", unusedAddress());
        final CloudIdManager manager = CloudIdManager.getInstance(app);
        manager.start(true, false, callback, new EnvInfo());
        DfpTestSupport.waitFor(() -> manager.networkReceiver != null);
        // A socket that listens but never accepts or answers, so a request to it hangs instead of
        // failing to connect.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("dfp.server", "http://localhost:" + silent.getLocalPort());
        try {
            long begin = System.currentTimeMillis();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            // Handling the broadcast on the main looper returns within a second though the request
            // hangs, so the request must run on another thread.
            assertTrue(System.currentTimeMillis() - begin < 1000);
        } finally {
            silent.close();
        }
    }

    @Test
    public void anUnansweredFetchTimesOutWithMinusSeven() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("dfp.server", "http://localhost:" + silent.getLocalPort());
        try {
            CloudIdManager.getInstance(app).start(true, false, callback, new EnvInfo());
            // got is read with no wait, so start blocks until its request times out and reports -7
            // before it returns.
            assertEquals("error -7", got.get(0));
        } finally {
            silent.close();
        }
    }

    @Test
    public void correctionRetriesStopAtTenADay() throws Exception {
        CloudIdManager manager = CloudIdManager.getInstance(app);
        DidStore store = new DidStore(app);
        // Repair state set to today with 10 tries: the next call is counted, giving 11, but sends
        // nothing.
        store.setRepairDay(ConfigSyncer.getToday());
        store.setRepairTimes(10);
        manager.handleIdCorrect("ANDROID_00112233aabbccdd", CloudIdManager.CODE_7, true, false, null, 2, true);
        assertEquals(0, server.count("/correct"));
        assertEquals(11, store.getRepairTimes());

        // With 9 tries the call sends one /correct and the count reaches 10.
        store.setRepairTimes(9);
        manager.handleIdCorrect("ANDROID_00112233aabbccdd", CloudIdManager.CODE_7, true, false, null, 2, true);
        assertEquals(1, server.count("/correct"));
        assertEquals(10, store.getRepairTimes());

        // An older repair day makes the count start again at 1 for today.
        store.setRepairDay("19700101");
        restart().handleIdCorrect("ANDROID_00112233aabbccdd", CloudIdManager.CODE_7, true, false, null, 2, true);
        assertEquals(1, store.getRepairTimes());
    }

    @Test
    public void clientSendsQueuedEventsAsOneBatch() throws Exception {
        CloudIdClient client = CloudIdClient.getInstance(app);
        // report(true) with nothing queued sends nothing; the two queued events then go out in a
        // single /report, and a second report(false) sends nothing more.
        client.report(true);
        assertEquals(0, server.count("/report"));
        client.addEvent(CloudIdEvent.FETCH_ID, 0, null);
        client.addLocalEvent(CloudIdEvent.CORRECT_ID, 200, "ok");
        client.report(false);
        assertEquals(1, server.count("/report"));
        client.report(false);
        assertEquals(1, server.count("/report"));
    }
}
