/*
 * Stand-in for the id server, which can't be had here: a small HTTP server on loopback (JDK's own
 * com.sun.net.httpserver). It serves what DeviceIdentity and ConfigSyncer post, and computes each
 * answer from the request:
 *   /lite     {"device_id", "sus"}: action 2 (use the local id) for a suspicious device, else
 *             action 1 with the cloud did it keeps for that device (made on first sight).
 *   /correct  {"device_id", "odid"}: action 1 with the kept did when it differs from odid, else
 *             action 2, and odid becomes the kept did.
 *   /report   {"event", "data"}: counted, not kept, answered with the count.
 *   /config   {"channel"}: answered with the channel and the server time.
 * A request that is not JSON or lacks a field gets 400. Start: java ... IdServer [port], then
 * point the system property dfp.server at the address it prints.
 */
package com.kuaishou.dfp.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class IdServer implements HttpHandler {
    private final HttpServer server;
    private final Map<String, String> dids = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();

    public IdServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getAddress() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * How many well-formed requests came to a path.
     */
    public synchronized int count(String path) {
        Integer n = counts.get(path);
        return n == null ? 0 : n;
    }

    @Override
    public void handle(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            JSONObject reply;
            try {
                reply = answer(exchange.getRequestURI().getPath(), new JSONObject(bytes.toString("UTF-8")));
            } catch (Exception e) {
                reply = null;
            }
            byte[] out = (reply == null ? "{\"error\":\"bad request\"}" : reply.toString()).getBytes("UTF-8");
            exchange.sendResponseHeaders(reply == null ? 400 : 200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws Exception {
        JSONObject reply = new JSONObject();
        if ("/lite".equals(path)) {
            String device = field(request, "device_id");
            if (request.optBoolean("sus")) {
                reply.put("action", 2);
            } else {
                reply.put("action", 1).put("cloud_did", didOf(device)).put("did_tag", "1");
            }
        } else if ("/correct".equals(path)) {
            String device = field(request, "device_id");
            String odid = field(request, "odid");
            String kept = dids.get(device);
            if (kept != null && !kept.equals(odid)) {
                reply.put("action", 1).put("cloud_did", kept).put("did_tag", "1");
            } else {
                dids.put(device, odid);
                reply.put("action", 2);
            }
        } else if ("/report".equals(path)) {
            field(request, "event");
            reply.put("result", 1).put("count", count(path) + 1);
        } else if ("/config".equals(path)) {
            reply.put("result", 1).put("channel", field(request, "channel")).put("time", System.currentTimeMillis());
        } else {
            return null;
        }
        counts.put(path, count(path) + 1);
        return reply;
    }

    private static String field(JSONObject request, String name) {
        String value = request.optString(name, "");
        if (value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private String didOf(String device) throws Exception {
        String did = dids.get(device);
        if (did == null) {
            StringBuilder hex = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("MD5").digest((device + UUID.randomUUID()).getBytes("UTF-8"));
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            did = "ANDROID_" + hex;
            dids.put(device, did);
        }
        return did;
    }

    public static void main(String[] args) throws Exception {
        IdServer server = new IdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("id server at " + server.getAddress());
    }
}
