/*
 * Fetches apk files over HTTP on background threads and hands progress, finish and error to the
 * latest listener given for each URL. startDownloadGame registers the listener and, unless that
 * URL is already running, starts a thread that streams into a temporary file. getStatus and
 * getProgress read what that thread records. gotoInstallApk checks the finished file before
 * opening the system installer. All three maps are keyed by URL and are read and written under
 * this object's lock.
 */
package com.kwai.allin.ad.guaranteed.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kwai.allin.ad.base.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads promoted apks, one thread per URL, into the app's external files (or files) dir under
 * the MD5 of the URL. The finished file is renamed into place, so an existing file means a
 * complete download. Status: 0 none, 3 downloading, 4 stopped by an error.
 */
public class GameApkDownloadManager {
    private static final String TAG = "GameApkDownload";
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 3;
    public static final int STATUS_ERROR = 4;
    private static final GameApkDownloadManager INSTANCE = new GameApkDownloadManager();

    /**
     * Last percent reported per URL; it is set only when the server gives a content length.
     */
    private final Map<String, Integer> mProgress = new HashMap<>();
    private final Map<String, Integer> mStatus = new HashMap<>();
    private final Map<String, GameApkDownloadListener> mListeners = new HashMap<>();

    public static GameApkDownloadManager getInstance() {
        return INSTANCE;
    }

    public synchronized int getProgress(Context context, String url) {
        Integer p = mProgress.get(url);
        return p == null ? 0 : p;
    }

    /**
     * A successful download puts the status back to 0, so only the file's existence tells a
     * finished download from one never started.
     */
    public synchronized int getStatus(Context context, String url) {
        Integer s = mStatus.get(url);
        return s == null ? STATUS_NONE : s;
    }

    public String getFilePath(Context context, String url) {
        // External storage may be unavailable and give null; the internal files dir is used then.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, FileUtils.getMd5Digest(url == null ? "" : url) + ".apk").getAbsolutePath();
    }

    /** A running download only takes the new listener. */
    public void startDownloadGame(final Context context, String appId, final String url, final String md5, GameApkDownloadListener listener) {
        // Putting the listener in before the status check lets a second caller take over the
        // callbacks of a running download. Doing the check and the set under one lock keeps a URL
        // from getting a second thread.
        synchronized (this) {
            mListeners.put(url, listener);
            if (getStatus(context, url) == STATUS_DOWNLOADING) {
                return;
            }
            mStatus.put(url, STATUS_DOWNLOADING);
        }
        final String path = getFilePath(context, url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = download(url, path);
                GameApkDownloadListener l;
                synchronized (GameApkDownloadManager.this) {
                    // The status is set and the listener read under the lock, but the listener is
                    // called outside it and on this download thread, so a callback can call back
                    // into the manager.
                    mStatus.put(url, ok ? STATUS_NONE : STATUS_ERROR);
                    l = mListeners.get(url);
                }
                if (l != null) {
                    if (ok) {
                        l.onFinish();
                    } else {
                        l.onError();
                    }
                }
            }
        }, TAG).start();
    }

    private boolean download(String url, String path) {
        File tmp = new File(path + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // This is -1 when the server sends no length, and progress is then never reported.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    // Kept in long so that done * 100 cannot overflow on large files: 4,194,304 of
                    // 8,388,608 bytes gives 50.
                    int progress = (int) (done * 100 / total);
                    GameApkDownloadListener l;
                    synchronized (this) {
                        mProgress.put(url, progress);
                        l = mListeners.get(url);
                    }
                    if (l != null) {
                        l.onProgress(progress);
                    }
                }
            }
            out.close();
            in.close();
            // A failed rename counts as a failed download.
            return tmp.renameTo(new File(path));
        } catch (Exception e) {
            Log.e(TAG, "download fail " + url + " " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Opens the installer when the file exists and, if an MD5 is given, matches it. A file that
     * does not match is deleted, its download's progress cleared and its listener told onError.
     */
    public void gotoInstallApk(Context context, String path, String md5) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        // A null or empty md5 skips the check; the compare ignores case because fileMd5 gives
        // lower-case hex.
        if (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(fileMd5(file))) {
            Log.e(TAG, "md5 mismatch " + path);
            file.delete();
            GameApkDownloadListener l = null;
            synchronized (this) {
                // The path is matched back to each URL by recomputing its file path; if more than
                // one URL matches, only the listener of the last one seen is told.
                for (String url : mListeners.keySet()) {
                    if (path.equals(getFilePath(context, url))) {
                        mProgress.remove(url);
                        l = mListeners.get(url);
                    }
                }
            }
            if (l != null) {
                l.onError();
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK is needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String fileMd5(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // An unreadable file gives an empty digest, which never equals a non-empty md5, so
            // gotoInstallApk then deletes the file.
            return "";
        }
    }
}
