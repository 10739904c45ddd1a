/*
 * Checks the reward screen that GuaranteedAD opens. show starts an activity from the host, and
 * each test builds GuaranteedVideoRewardActivity from that recorded intent. The first test steps
 * the main looper clock to follow the countdown, then reward, completion and close. The download
 * tests serve an apk from a loopback HTTP server and poll until the background download updates
 * the button. The button moves from download to install, back to download when the digest does not
 * match, and to open once the package is installed.
 */
package com.kwai.allin.ad.guaranteed.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.kwai.allin.ad.RecordingListener;
import com.kwai.allin.ad.base.ViewUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GuaranteedVideoRewardActivityTest {

    @Test
    public void countsDownThenRewardsOnceAndCloses() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The video path points at an empty temporary file.
        File video = File.createTempFile("guaranteed", ".mp4");
        RewardVideoInfo info = new RewardVideoInfo();
        info.setAppId("app1");
        info.setVideoPath(video.getAbsolutePath());
        info.setApkName("Game");
        info.setApkDesc("A game");
        info.setApkDownloadUrl("http://example.invalid/game.apk");

        RecordingListener l = new RecordingListener();
        // GuaranteedAD.show starts the reward activity from the host. The started intent is read
        // from the shadow and used to build the screen directly.
        GuaranteedAD.show(host, info, l);
        Intent intent = shadowOf(host).getNextStartedActivity();

        ActivityController<GuaranteedVideoRewardActivity> c = Robolectric.buildActivity(GuaranteedVideoRewardActivity.class, intent).setup();
        GuaranteedVideoRewardActivity a = c.get();
        // Idles once so that work posted while the screen was set up runs before the first checks.
        shadowOf(Looper.getMainLooper()).idle();

        TextView time = a.findViewById(ViewUtil.getId(a, "play_time"));
        TextView close = a.findViewById(ViewUtil.getId(a, "tv_close"));
        TextView name = a.findViewById(ViewUtil.getId(a, "tv_apk_name"));
        // The countdown starts at 14 with the close button hidden, and show has already been
        // reported.
        assertEquals("14", time.getText().toString());
        assertEquals("Game", name.getText().toString());
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(Arrays.asList("show"), l.events);

        // one tick a second (the next tick is queued when the last one runs, so step a second at a time)
        for (int i = 0; i < 14; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After fourteen one-second steps the countdown reads 0, close is visible, and reward and
        // completion have each arrived once.
        assertEquals("0", time.getText().toString());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(Arrays.asList("show", "reward:0", "complete:0"), l.events);

        // Three more seconds bring no further tick or callback, so the countdown stops at 0 and
        // the reward is not repeated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0", time.getText().toString());
        assertEquals(Arrays.asList("show", "reward:0", "complete:0"), l.events);

        // Clicking close finishes the activity. The close callback is checked only after destroy,
        // where the test expects it.
        close.performClick();
        assertTrue(a.isFinishing());
        c.destroy();
        assertEquals(Arrays.asList("show", "reward:0", "complete:0", "close"), l.events);
    }

    @Test
    public void finishesWithoutVideoInfo() {
        // An intent with no extras gives the screen no video info, and the test expects it to be
        // finishing after create.
        GuaranteedVideoRewardActivity a = Robolectric.buildActivity(GuaranteedVideoRewardActivity.class, new Intent()).create().get();
        assertTrue(a.isFinishing());
    }

    @Test
    public void downloadButtonDownloadsThenOffersInstall() throws Exception {
        byte[] apk = new byte[100_000];
        // A fixed seed makes the 100000 served bytes the same on every run.
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // download URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/game.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            RewardVideoInfo info = new RewardVideoInfo();
            info.setAppId("app1");
            info.setVideoPath(File.createTempFile("guaranteed", ".mp4").getAbsolutePath());
            info.setApkPackageName("com.example.game");
            info.setApkDownloadUrl("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/game.apk");
            // Hex MD5 of the served bytes. BigInteger with sign 1 keeps the value positive, and
            // %032x pads it to 32 lowercase digits, so a digest with leading zero bytes keeps its
            // length.
            info.setApkMd5(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))));
            GuaranteedAD.show(host, info, new RecordingListener());
            Intent intent = shadowOf(host).getNextStartedActivity();
            GuaranteedVideoRewardActivity a = Robolectric.buildActivity(GuaranteedVideoRewardActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper();
            TextView button = a.findViewById(ViewUtil.getId(a, "download_bt"));
            assertEquals(a.getString(ViewUtil.getString(a, "guaranteed_download")), button.getText().toString());

            button.performClick();
            // GameApkDownloadManager derives the target path from the URL, so the test watches the
            // same file the download writes.
            File file = new File(GameApkDownloadManager.getInstance().getFilePath(a, info.getApkDownloadUrl()));
            String install = a.getString(ViewUtil.getString(a, "guaranteed_install"));
            long deadline = System.currentTimeMillis() + 10_000;
            // The download runs off the main thread. The loop idles the main looper so posted
            // button updates run, and gives up after 10 seconds, leaving the assertions below to
            // fail.
            while (!(file.exists() && install.equals(button.getText().toString())) && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            assertEquals(install, button.getText().toString());

            // With the file in place, the button opens an ACTION_VIEW intent with the apk MIME
            // type and the downloaded file's path.
            button.performClick();
            Intent started = shadowOf(a).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("application/vnd.android.package-archive", started.getType());
            assertEquals(file.getAbsolutePath(), started.getData().getPath());

            // once the game is installed a fresh screen offers "open" and no longer the installer
            PackageInfo pi = new PackageInfo();
            pi.packageName = "com.example.game";
            // Registers the package with the shadow package manager, so a new screen finds it
            // installed.
            shadowOf(a.getPackageManager()).installPackage(pi);
            GuaranteedVideoRewardActivity b = Robolectric.buildActivity(GuaranteedVideoRewardActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper();
            TextView openButton = b.findViewById(ViewUtil.getId(b, "download_bt"));
            assertEquals(b.getString(ViewUtil.getString(b, "guaranteed_open")), openButton.getText().toString());
            openButton.performClick();
            // Clicking open records no started activity on this screen.
            assertNull(shadowOf(b).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void wrongMd5PutsTheButtonBackToDownload() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bad.apk", ex -> {
            // Serves 1000 zero bytes, whose digest the test expects to differ from the one set
            // below.
            ex.sendResponseHeaders(200, 1000);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        server.start();
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            RewardVideoInfo info = new RewardVideoInfo();
            info.setVideoPath(File.createTempFile("guaranteed", ".mp4").getAbsolutePath());
            info.setApkPackageName("com.example.bad");
            info.setApkDownloadUrl("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/bad.apk");
            info.setApkMd5("0123456789abcdef0123456789abcdef");
            GuaranteedAD.show(host, info, new RecordingListener());
            Intent intent = shadowOf(host).getNextStartedActivity();
            GuaranteedVideoRewardActivity a = Robolectric.buildActivity(GuaranteedVideoRewardActivity.class, intent).setup().get();
            TextView button = a.findViewById(ViewUtil.getId(a, "download_bt"));
            button.performClick();
            String install = a.getString(ViewUtil.getString(a, "guaranteed_install"));
            long deadline = System.currentTimeMillis() + 10_000;
            // Waits up to 10 seconds for the download to finish and the button to offer install.
            while (!install.equals(button.getText().toString()) && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // Clicking install with the mismatched digest must put the button back to download.
            button.performClick();
            ShadowLooper.idleMainLooper();
            String download = a.getString(ViewUtil.getString(a, "guaranteed_download"));
            assertEquals(download, button.getText().toString());
            // A fresh screen for the same apk also starts at download, so the mismatched file does
            // not count as downloaded.
            GuaranteedVideoRewardActivity b = Robolectric.buildActivity(GuaranteedVideoRewardActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper();
            assertEquals(download, ((TextView) b.findViewById(ViewUtil.getId(b, "download_bt"))).getText().toString());
        } finally {
            server.stop(0);
        }
    }
}
