/*
 * Reads device and app values from Build, PackageManager, resources, Settings and Environment,
 * each through its own getter. Instance getters use the context and a DidStore made in the
 * constructor; static getters take the context, plus a store when they read stored state. Getters
 * that can fail fall back instead of throwing. A missing setting becomes an empty string, and a
 * failed package lookup gives 0, an empty string or a fixed marker, depending on the getter. The
 * static collectState field is shared by every instance.
 */
package com.kuaishou.dfp.collect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.io.File;
import java.util.Locale;

/**
 * Device and app values that the collect tasks read from the Android APIs, and the store that
 * keeps the collection state.
 */
class AppInfoHelper {
    // 1 idle, 2 while a collect task runs
    static volatile int collectState = 1;

    final Context context;
    final DidStore store;
    final String reportTag;

    AppInfoHelper(Context context) {
        this.context = context;
        this.store = new DidStore(context);
        // Read once from DidHolder when the helper is built, so a later channel change is not seen
        // by this instance.
        this.reportTag = DidHolder.getInstance().getChannel();
    }

    /**
     * Looks up this app's own package with flags 0; a failed lookup throws, and each caller
     * catches it.
     */
    private static PackageInfo packageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    String getK42() {
        return Build.BOARD;
    }

    String getK65() {
        return Build.HARDWARE;
    }

    String getK76() {
        return Build.PRODUCT;
    }

    String getK3() {
        return Build.MANUFACTURER;
    }

    String getK11() {
        return Build.MODEL;
    }

    String getK41() {
        return Build.BRAND;
    }

    String getK25() {
        return Build.DEVICE;
    }

    String getK36() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width by height in pixels, for example "1080x2400".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    long getK49() {
        try {
            return packageInfo(context).firstInstallTime;
        } catch (Exception e) {
            // 0 stands for an install time that could not be read.
            return 0;
        }
    }

    String getK96() {
        // Takes the first, highest-priority locale from the configuration, e.g. "en_US".
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    static String getK66(Context context) {
        return context.getPackageName();
    }

    static String getK68(Context context) {
        try {
            return packageInfo(context).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The Bluetooth name.
     */
    static String getK55(Context context) {
        String name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
        // An unset setting gives null, turned into an empty string here.
        return name == null ? "" : name;
    }

    static String getK85(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    static String getK74(Context context, DidStore store) {
        return store.getCachedOaid();
    }

    static String getK59(Context context, boolean full) {
        String dir = context.getApplicationInfo().sourceDir;
        if (dir == null) {
            return "";
        }
        // With full false only the file name of the APK path is returned, e.g. "base.apk" for a
        // path ending in it.
        return full ? dir : new File(dir).getName();
    }

    /**
     * The Bluetooth address.
     */
    static String getK82(Context context) {
        String address = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        return address == null ? "" : address;
    }

    static String getK73(Context context, DidStore store) {
        // The store's index as a decimal string.
        return Long.toString(store.getIndex());
    }

    static String getK77(Context context) {
        return Integer.toString(context.getResources().getDisplayMetrics().densityDpi);
    }

    static String getK83(Context context) {
        try {
            return Long.toString(packageInfo(context).lastUpdateTime);
        } catch (Exception e) {
            // A fixed marker on a failed lookup, unlike getK49, which returns 0.
            return "KWE_PE";
        }
    }

    static String getK86(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name == null ? "" : name;
    }

    static String getK89(String crtt) {
        // A null or empty input gives an empty string; anything else goes through HashUtil.hash.
        return TextUtils.isEmpty(crtt) ? "" : com.kuaishou.dfp.util.HashUtil.hash(crtt);
    }

    /**
     * Boot time.
     */
    static long getK39() {
        // Wall-clock time minus time since boot gives the boot moment in epoch milliseconds: now
        // 1,000,000 with 400,000 elapsed gives 600,000. Changing the system clock moves the
        // result.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * The Android id.
     */
    static String getK31(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    static String getK31ForOldUser(Context context, boolean preferOldDid) {
        String oldDid = DidHolder.getInstance().getOldDid();
        // The old did is used only when preferOldDid is true and one is stored; otherwise the
        // current Android id.
        return preferOldDid && !TextUtils.isEmpty(oldDid) ? oldDid : getK31(context);
    }

    static String getK57(Context context, DidStore store) {
        return Boolean.toString(store.isEnvSafe());
    }

    static long getK5() {
        // Total size of the data partition in bytes, not the free space.
        return Environment.getDataDirectory().getTotalSpace();
    }

    static String getK6() {
        return Build.VERSION.RELEASE;
    }

    static String getK10() {
        return Build.HOST;
    }

    static long getK46() {
        // Processors available to the runtime at this moment, widened to long.
        return Runtime.getRuntime().availableProcessors();
    }

    static String getK29() {
        return Locale.getDefault().toString();
    }

    static String getK34(Context context) {
        // -1 when the brightness setting is absent.
        return Integer.toString(Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    static String getK43(Context context, DidStore store) {
        return store.read();
    }

    static String getK35() {
        // Supported ABIs in order of preference, comma-joined, e.g. "arm64-v8a,armeabi-v7a".
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    static String getK84() {
        return Build.VERSION.SECURITY_PATCH;
    }

    static String getK75(Context context, DidStore store) {
        return store.getDecision();
    }

    /**
     * External storage: its path (or only its name without full) and its state.
     */
    static Pair<String, String> getK80(Context context, boolean full, boolean withState) {
        File dir = Environment.getExternalStorageDirectory();
        // With full false only the last path element is kept; withState false leaves the state
        // part empty.
        String path = full ? dir.getAbsolutePath() : dir.getName();
        return new Pair<>(path, withState ? Environment.getExternalStorageState() : "");
    }
}
