package com.kuaishou.dfp;

interface BridgeCallBack {
    void onMessage(String message);
}
