package com.kuaishou.dfp.envdetect;

import android.content.Context;
import android.os.Debug;

import com.kuaishou.dfp.util.DidUtils;

import java.io.File;

/**
 * Looks for signs of an unsafe environment: an su binary, an attached debugger, a debuggable app.
 */
public class EnvDetector {

    /**
     * The signs found, comma separated; "" on a safe device.
     */
    public static String getK95(Context context) {
        StringBuilder sb = new StringBuilder();
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                sb.append("su,");
                break;
            }
        }
        if (Debug.isDebuggerConnected()) {
            sb.append("debugger,");
        }
        if (DidUtils.isDebuggable(context)) {
            sb.append("debuggable,");
        }
        return sb.toString();
    }

    public static boolean isSafe(Context context) {
        return getK95(context).isEmpty();
    }
}
