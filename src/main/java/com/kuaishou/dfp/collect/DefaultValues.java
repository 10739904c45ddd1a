/*
 * Gives local values for the device fields the collection reports, as strings. Each getter reads
 * one build constant, time zone, configuration, settings entry, storage figure, telephony value or
 * package fact. Settings reads go through a content resolver taken from the context that
 * DeviceIdentity last captured. Reads that need a permission return the "KWE_PE" marker when the
 * permission check throws, and settings reads return "KWE_N" when no context was captured yet.
 */
package com.kuaishou.dfp.collect;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Local values for the fields the engine may also report. "KWE_PE" marks a value that needs a
 * permission the app lacks, "KWE_N" one that can't be read without a context.
 */
class DefaultValues {

    /**
     * Null until DeviceIdentity has a context, from a collection or from setContext.
     */
    private static ContentResolver resolver() {
        Context context = DeviceIdentity.getInstance().context;
        return context == null ? null : context.getContentResolver();
    }

    /**
     * Reads the Global table when global is true, else the System table; a missing entry comes
     * back as "" so callers can tell it from "KWE_N".
     */
    private static String setting(boolean global, String name) {
        ContentResolver resolver = resolver();
        if (resolver == null) {
            return "KWE_N";
        }
        String value = global ? Settings.Global.getString(resolver, name) : Settings.System.getString(resolver, name);
        return value == null ? "" : value;
    }

    /**
     * The serial number: the engine's when it has a real one, else the device's.
     */
    static String getK64(Context context, String engineValue) {
        // An engine value is kept only when it is non-empty and does not start with "KWE", so an
        // engine marker such as "KWE_PE" falls through to the local read.
        if (!TextUtils.isEmpty(engineValue) && !engineValue.startsWith("KWE")) {
            return engineValue;
        }
        try {
            // Build.getSerial throws SecurityException when the permission check fails, which is
            // turned into the "KWE_PE" marker.
            return Build.getSerial();
        } catch (SecurityException e) {
            return "KWE_PE";
        }
    }

    static String getK23() {
        return Long.toString(Environment.getRootDirectory().lastModified());
    }

    static String getK19() {
        return Long.toString(Environment.getDataDirectory().lastModified());
    }

    static String getK8() {
        return Long.toString(System.currentTimeMillis());
    }

    static String getK16() {
        // The raw offset is in milliseconds and ignores daylight time, so UTC+8 gives 28800000 /
        // 1000 = "28800".
        return Integer.toString(TimeZone.getDefault().getRawOffset() / 1000);
    }

    static String getK27() {
        return TimeZone.getDefault().getID();
    }

    static String getK28() {
        // A standard-time short name in Locale.US, so the text does not change with the user's
        // language.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US);
    }

    static String getK52() {
        return Integer.toString(Resources.getSystem().getConfiguration().orientation);
    }

    /**
     * Car (driving) mode.
     */
    static String getK40() {
        // The mask keeps only the UI mode type bits, dropping the night mode bits, before
        // comparing with the car type.
        int type = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return Boolean.toString(type == Configuration.UI_MODE_TYPE_CAR);
    }

    static String getK37() {
        return setting(true, Settings.Global.AIRPLANE_MODE_ON);
    }

    static String getK44() {
        // Negated: "true" means automatic sync is turned off.
        return Boolean.toString(!ContentResolver.getMasterSyncAutomatically());
    }

    static String getK61() {
        return setting(false, Settings.System.SCREEN_OFF_TIMEOUT);
    }

    static String getK58() {
        return Long.toString(Environment.getDataDirectory().getFreeSpace());
    }

    static String getK63() {
        return setting(false, Settings.System.HAPTIC_FEEDBACK_ENABLED);
    }

    static String getK30() {
        return setting(true, Settings.Global.WIFI_ON);
    }

    static String getK47() {
        return Build.TYPE;
    }

    static String getK60() {
        return Build.TAGS;
    }

    static String getK67(Context context) {
        return Integer.toString(context.getApplicationInfo().uid);
    }

    static String getK1() {
        return Build.BOOTLOADER;
    }

    static String getK56() {
        // String.valueOf turns a null radio version into the text "null".
        return String.valueOf(Build.getRadioVersion());
    }

    static String getK69(Context context) {
        try {
            // Any exception from the install source lookup gives ""; a null installer name gives
            // "null".
            return String.valueOf(context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName());
        } catch (Exception e) {
            return "";
        }
    }

    static String getK72(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    static String getK78(Context context) {
        return context.getResources().getConfiguration().getLocales().toLanguageTags();
    }

    static String getK12() {
        return Build.USER;
    }

    static String getK18() {
        return Build.VERSION.INCREMENTAL;
    }

    static String getK26() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * The network operator's name.
     */
    static String getK2(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives "" rather than failing.
        return tm == null ? "" : String.valueOf(tm.getNetworkOperatorName());
    }

    static String getK33() {
        return Build.VERSION.CODENAME;
    }

    static String getK54() {
        return System.getProperty("os.arch", "");
    }

    /**
     * The SIM serial (ICCID).
     */
    static String getK88(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null SIM serial becomes "null"; a denied read becomes "KWE_PE".
            return tm == null ? "" : String.valueOf(tm.getSimSerialNumber());
        } catch (SecurityException e) {
            return "KWE_PE";
        }
    }
}
