/*
 * Robolectric tests of the message bridge between DfpBridgeManager and DfpBridgeService. setUp
 * clears the singleton's remote service and callbacks, inits it, and makes bindService for the
 * bridge action return the binder of a real service instance. Messages sent after connect reach
 * registered callbacks; empty messages, messages after removal and messages before connect reach
 * none.
 */
package com.kuaishou.dfp.cloudid.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.kuaishou.dfp.cloudid.bridge.service.DfpBridgeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DfpBridgeManagerTest {
    private Application app;
    private DfpBridgeManager manager;
    private final List<String> received = new ArrayList<>();
    private final DfpBridgeCallBack callBack = new DfpBridgeCallBack() {
        @Override
        public void onMessage(String message) {
            received.add(message);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = DfpBridgeManager.getInstance();
        // The manager is a singleton, so state left by an earlier test is cleared by hand before
        // init.
        manager.remoteService = null;
        manager.callBacks.clear();
        manager.init(app);
        // let bindService reach a real DfpBridgeService
        Intent intent = new Intent("android.intent.action.ICALL_AIDL_DFP");
        ComponentName component = new ComponentName(app.getPackageName(), DfpBridgeService.class.getCanonicalName());
        intent.setComponent(component);
        DfpBridgeService service = Robolectric.setupService(DfpBridgeService.class);
        // The mapping makes bindService for this action and component hand back the binder from
        // the real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }

    @After
    public void tearDown() {
        manager.removeCallBack(callBack);
        manager.remoteService = null;
    }

    @Test
    public void messageRoundTripsThroughService() {
        manager.connect();
        // Idling runs the posted connection callback, so the remote service is set before anything
        // is sent.
        ShadowLooper.idleMainLooper();
        manager.addCallBack(callBack);
        manager.sendMessage("new_did");
        // The empty message must reach no callback: only one message is expected below.
        manager.sendMessage("");
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        assertEquals("new_did", received.get(0));

        manager.removeCallBack(callBack);
        manager.sendMessage("new_did");
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());

        manager.disconnect();
        // disconnect unbinds exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void sendBeforeConnectIsDropped() {
        manager.addCallBack(callBack);
        manager.sendMessage("new_did");
        ShadowLooper.idleMainLooper();
        // Without connect there is no remote service, so the send is dropped and the callback
        // hears nothing.
        assertTrue(received.isEmpty());
    }
}
