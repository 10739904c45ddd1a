/*
 * Static helpers for the ad module: a JSON error string, string reads and writes in one private
 * preferences file, a package-installed check and launching another app by package name. Each
 * helper gets its context from the caller.
 */
package com.kwai.allin.ad.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App helpers: installed apps, launching, shared preferences, error messages.
 */
public class AppUtil {
    private static final String SP_NAME = "allin_ad";

    /** {"code":code,"msg":message} */
    public static String getErrorMsgAsJSON(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", message);
        } catch (JSONException e) {
            // If building the JSON fails, the bare message is returned instead.
            return message;
        }
        return json.toString();
    }

    /** A string from the module's shared preferences, or "" when absent or without context. */
    public static String getSP(Context context, String key) {
        if (context == null) {
            return "";
        }
        // "" is the default for a missing key.
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Unlike getSP, this does not check for a null context.
     */
    public static void setSP(Context context, String key, String value) {
        // apply writes to disk in the background, so getSP sees the value at once even before it
        // is saved.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            // Flags 0 asks for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package without a launcher entry gives no intent and is skipped silently.
        if (intent == null) {
            return;
        }
        // Needed because the context may not be an activity, and starting an activity from a
        // non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
