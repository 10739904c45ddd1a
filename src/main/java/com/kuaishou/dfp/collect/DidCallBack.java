package com.kuaishou.dfp.collect;

import org.json.JSONObject;

/**
 * Answer of an id server request: the server's JSON, or a failure code and reason.
 */
public interface DidCallBack {
    void onSuccess(JSONObject response);

    void onFailed(int code, String reason);
}
