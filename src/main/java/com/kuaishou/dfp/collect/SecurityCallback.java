package com.kuaishou.dfp.collect;

import android.content.Context;

/**
 * Registered with the security engine at init, for the engine to call back into the app.
 */
class SecurityCallback {
    final Context context;

    SecurityCallback(Context context) {
        this.context = context;
    }
}
