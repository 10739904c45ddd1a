/*
 * A bound service whose binder lets clients register callbacks and binders and send a message that
 * is broadcast to every registered callback. Callbacks live in a RemoteCallbackList, which drops
 * callbacks whose process has died. Binders go in a plain list under its own lock, with null and
 * duplicates skipped. Every bind returns the same stub, so all clients share one set of
 * registrations.
 */
package com.kuaishou.dfp.cloudid.bridge.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.kuaishou.dfp.BridgeCallBack;
import com.kuaishou.dfp.RemoteService;
import com.kuaishou.dfp.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The bridge service: keeps the registered callbacks and delivers every message
 * sent to it to all of them.
 */
public class DfpBridgeService extends Service {
    private final RemoteCallbackList<BridgeCallBack> callBacks = new RemoteCallbackList<>();
    private final List<IBinder> binders = new ArrayList<>();

    private final RemoteService.Stub stub = new RemoteService.Stub() {
        @Override
        public void registerCallback(BridgeCallBack callBack) {
            if (callBack != null) {
                callBacks.register(callBack);
            }
        }

        @Override
        public void unregisterCallback(BridgeCallBack callBack) {
            if (callBack != null) {
                callBacks.unregister(callBack);
            }
        }

        @Override
        public void registerBinder(IBinder binder) {
            synchronized (binders) {
                // contains uses equals, so a binder registered twice is stored once, and one
                // remove in unregisterBinder takes it out.
                if (binder != null && !binders.contains(binder)) {
                    binders.add(binder);
                }
            }
        }

        @Override
        public void unregisterBinder(IBinder binder) {
            synchronized (binders) {
                binders.remove(binder);
            }
        }

        @Override
        public void sendMessage(String message) {
            // beginBroadcast calls must not overlap and each needs its finishBroadcast, so
            // concurrent sendMessage calls are serialised on the list.
            synchronized (callBacks) {
                int count = callBacks.beginBroadcast();
                try {
                    for (int i = 0; i < count; i++) {
                        // A RemoteException from one callback is logged and the loop goes on, so
                        // one failed receiver does not stop delivery to the rest.
                        try {
                            callBacks.getBroadcastItem(i).onMessage(message);
                        } catch (RemoteException e) {
                            Logger.exception(e);
                        }
                    }
                } finally {
                    // In finally, so the broadcast is finished even when a callback throws an
                    // unchecked exception.
                    callBacks.finishBroadcast();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return stub;
    }

    @Override
    public void onDestroy() {
        // kill unregisters every callback and makes later register calls on the list fail, before
        // the service goes away.
        callBacks.kill();
        super.onDestroy();
    }
}
