package com.kuaishou.dfp;

import com.kuaishou.dfp.BridgeCallBack;

interface RemoteService {
    void registerCallback(BridgeCallBack callBack);
    void unregisterCallback(BridgeCallBack callBack);
    void registerBinder(IBinder binder);
    void unregisterBinder(IBinder binder);
    void sendMessage(String message);
}
