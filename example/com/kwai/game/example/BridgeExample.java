/*
 * Runs the device-id bridge under Robolectric. It makes a real DfpBridgeService answer the
 * bridge's bind intent, then calls init, connect, addCallBack, sendMessage, removeCallBack and
 * disconnect on the DfpBridgeManager singleton in that order. After connect and after sendMessage
 * it idles the main looper, so the queued binding and message delivery run before the log line
 * that reports them. Received messages go into a list, and each step adds a line to the returned
 * log.
 */
package com.kwai.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.kuaishou.dfp.cloudid.bridge.DfpBridgeCallBack;
import com.kuaishou.dfp.cloudid.bridge.DfpBridgeManager;
import com.kuaishou.dfp.cloudid.bridge.service.DfpBridgeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The process bridge as a game uses it: connect to the bridge service, listen for "new_did",
 * send it, then disconnect.
 */
public class BridgeExample {

    public static String run(Activity activity) {
        StringBuilder out = new StringBuilder();
        Context context = activity.getApplicationContext();

        // Under Robolectric, let bindService reach a real DfpBridgeService.
        Intent intent = new Intent("android.intent.action.ICALL_AIDL_DFP");
        ComponentName component = new ComponentName(context.getPackageName(), DfpBridgeService.class.getCanonicalName());
        intent.setComponent(component);
        DfpBridgeService service = Robolectric.setupService(DfpBridgeService.class);
        // Maps this intent to the component and to the binder the service returns from onBind, so
        // a bindService with this intent is answered with that binder.
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));

        DfpBridgeManager manager = DfpBridgeManager.getInstance();
        manager.init(context);
        out.append("init: done\n");

        manager.connect();
        // Runs the main-looper work that connect queued, such as the service-connected callback,
        // before the log line is written.
        ShadowLooper.idleMainLooper();
        out.append("connect: bindService requested for ").append(component.getClassName()).append('\n');

        // A final list, so the anonymous callback can add to it; it gathers every message
        // delivered while the callback is registered.
        final List<String> received = new ArrayList<>();
        DfpBridgeCallBack callBack = new DfpBridgeCallBack() {
            @Override
            public void onMessage(String message) {
                received.add(message);
            }
        };
        manager.addCallBack(callBack);
        out.append("addCallBack: done\n");

        manager.sendMessage("new_did");
        // Messages reach callbacks through a post to the main handler, so the looper must be idled
        // before received is read, or the list would still be empty.
        ShadowLooper.idleMainLooper();
        out.append("sendMessage(\"new_did\"): callback received ").append(received).append('\n');

        // The callback is removed before disconnect; the count logged next is how many connections
        // the shadow application recorded as unbound.
        manager.removeCallBack(callBack);
        manager.disconnect();
        out.append("disconnect: unbound ")
                .append(shadowOf((Application) context).getUnboundServiceConnections().size())
                .append(" connection(s)");
        return out.toString();
    }
}
