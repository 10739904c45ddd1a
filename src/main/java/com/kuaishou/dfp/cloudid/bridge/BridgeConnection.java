package com.kuaishou.dfp.cloudid.bridge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.kuaishou.dfp.RemoteService;
import com.kuaishou.dfp.util.Logger;

/**
 * The manager's connection to the bridge service: on connect it keeps the remote
 * service and registers the manager's callback and binder with it.
 */
class BridgeConnection implements ServiceConnection {
    private final DfpBridgeManager manager;

    BridgeConnection(DfpBridgeManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        RemoteService remoteService = RemoteService.Stub.asInterface(service);
        if (remoteService == null) {
            Logger.error("bridge service connected without binder");
            return;
        }
        manager.remoteService = remoteService;
        try {
            remoteService.registerCallback(manager.remoteCallback);
            remoteService.registerBinder(manager.binder);
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        manager.remoteService = null;
    }
}
