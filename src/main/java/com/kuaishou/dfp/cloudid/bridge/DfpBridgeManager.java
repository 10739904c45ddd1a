/*
 * Keeps one process-wide manager that starts and binds the bridge service and passes string
 * messages to the RemoteService it holds. It also keeps a list of local DfpBridgeCallBack
 * listeners. init must run before connect, because connect, disconnect and the main handler all
 * use the stored context. BridgeConnection and BridgeCallbackStub both receive this manager.
 * sendMessage and disconnect log an error and do nothing while remoteService is null. disconnect
 * unregisters the callback stub and the token binder before it unbinds.
 */
package com.kuaishou.dfp.cloudid.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.kuaishou.dfp.BridgeCallBack;
import com.kuaishou.dfp.RemoteService;
import com.kuaishou.dfp.cloudid.bridge.service.DfpBridgeService;
import com.kuaishou.dfp.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 远端 ipc 与 主进程通信使用
 *
 */
public class DfpBridgeManager {
    /**
     * A null callback is ignored, and so is a null list. Removing a callback that is not in the
     * list changes nothing.
     */
    public void removeCallBack(DfpBridgeCallBack callBack) {
        if (callBacks == null || callBack == null) {
            return;
        }
        callBacks.remove(callBack);
    }

    /**
     * 跨进程相关模块
     */
    IBinder binder = new Binder();
    BridgeCallBack remoteCallback = new BridgeCallbackStub(this);
    RemoteService remoteService;
    private ServiceConnection connection = new BridgeConnection(this);

    /**
     * Failures in either unregister call are logged and do not stop unbindService. When
     * remoteService is null, the method returns early and no unbind happens.
     */
    public void disconnect() {
        if (remoteService == null) {
            Logger.error("error: ipc process not started，please make sure ipc process is alive");
            return;
        }
        try {
            remoteService.unregisterCallback(remoteCallback);
            remoteService.unregisterBinder(binder);
        } catch (Throwable e) {
            Logger.exception(e);
        }
        context.unbindService(connection);
    }

    /**
     * Duplicates and nulls are added as given, so one listener added twice is stored twice.
     */
    public void addCallBack(DfpBridgeCallBack callBack) {
        if (callBacks != null) {
            callBacks.add(callBack);
        }
    }

    Handler mainHandler;
    List<DfpBridgeCallBack> callBacks = new ArrayList<>();

    private DfpBridgeManager() {

    }

    private static DfpBridgeManager instance;

    public static DfpBridgeManager getInstance() {
        if (instance == null) {
            synchronized (DfpBridgeManager.class) {
                if (instance == null) {
                    instance = new DfpBridgeManager();
                }
            }
        }
        return instance;
    }

    /**
     * startService runs before bindService, so the service stays started after the binding ends.
     * Any exception is logged, including a null context when init was not called.
     */
    public void connect() {
        try {
            Intent intent = new Intent();
            intent.setAction(INTENT_ACTION);
            intent.setComponent(new ComponentName(context.getPackageName(), DfpBridgeService.class.getCanonicalName()));
            context.startService(intent);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    private Context context;


    /**
     * The handler posts to the main looper of the given context.
     */
    public void init(Context appContext) {
        this.context = appContext;
        mainHandler = new Handler(context.getMainLooper());
    }

    private static final String INTENT_ACTION = "android.intent.action.ICALL_AIDL_DFP";

    /**
     * A null or empty message is dropped without a log. A RemoteException from the remote side is
     * logged and not rethrown.
     */
    public void sendMessage(String message) {
        if (remoteService == null) {
            Logger.error("error: ipc process not started，please make sure ipc process is alive");
            return;
        }
        if (!TextUtils.isEmpty(message)) {
            try {
                remoteService.sendMessage(message);
            } catch (RemoteException e) {
                Logger.exception(e);
            }
        }
    }
}
