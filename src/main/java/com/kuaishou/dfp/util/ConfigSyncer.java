package com.kuaishou.dfp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.kuaishou.dfp.cloudid.CloudIdManager;
import com.kuaishou.dfp.common.ConfigStore;
import com.kuaishou.dfp.util.task.Task;
import com.kuaishou.dfp.util.task.TaskExecutor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Talks to the id server: config sync, event reports and the JSON posts of the id requests. The
 * server's address is the system property "dfp.server" (default http://localhost:8765).
 */
public class ConfigSyncer {
    public static final int TIMEOUT_MS = 10000;

    static String serverUrl() {
        return System.getProperty("dfp.server", "http://localhost:8765");
    }

    /**
     * Posts JSON to the server and returns its JSON reply; an HTTP error code throws.
     */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("http " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Sends the channel to the server and saves the time and env delay it answers with.
     */
    public static void sync(Context context, ConfigStore config) {
        try {
            JSONObject reply = post("/config", new JSONObject().put("channel", config.getChannel()));
            config.save("sync_time", Long.toString(reply.optLong("time")));
            config.save("env_delay", Long.toString(reply.optLong("env_delay")));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The server time of the last config sync, "0" before any.
     */
    public static String getK94(Context context) {
        return new ConfigStore(context).get("sync_time", "0");
    }

    /**
     * Runs a command line and returns its first line of output, "" when it gives none.
     */
    public static String query(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            reader.close();
            process.destroy();
            return line == null ? "" : line.trim();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The kernel version.
     */
    public static String getK17() {
        return System.getProperty("os.version", "");
    }

    /**
     * Stores the retry state in CloudIdManager.state, and in preferences when save is set.
     */
    public static void setRetryState(Context context, int state, boolean save) {
        CloudIdManager.state = state;
        if (save && context != null) {
            new ConfigStore(context).save("retry_state", Integer.toString(state));
        }
    }

    public static String getToday() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * 2 for wifi, 16 for cellular, 0 for none or unknown.
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) {
                return 0;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return 2;
            }
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 16 : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    public static void reportEvent(Context context, String eventId, String data) {
        reportEvent(context, eventId, data, false);
    }

    /**
     * Sends one event to the server; with now, on this thread, otherwise in the background.
     */
    public static void reportEvent(Context context, final String eventId, final String data, boolean now) {
        Task task = new Task() {
            @Override
            public void run() {
                try {
                    post("/report", new JSONObject().put("event", eventId).put("data", data)
                            .put("sdk_int", Build.VERSION.SDK_INT));
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        };
        if (now) {
            task.run();
        } else {
            TaskExecutor.getInstance().execute(task);
        }
    }
}
