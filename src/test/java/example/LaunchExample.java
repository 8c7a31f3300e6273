/*
 * Drives the plugin through one session the way the Dart side would. It calls init with the two
 * data files, queries the device and the channel, sets public data and later updates it, sends a
 * forced report, two batched reports and a batch commit, and finally sends the live-wallpaper
 * broadcast. Every answer is printed, not asserted, and the run waits on InfocUtils.executor so
 * the background work can end before the test returns.
 */
package example;

import android.content.Intent;
import android.os.Looper;

import app.infoc2.InfocUtils;

import com.cf.aibot.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start, not part of the test run: launches MainActivity and plays the Dart side on channel
 * "ks_infoc_plugin", printing each answer; the reports go to the collector stand-in on 127.0.0.1:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    private MethodChannel channel;

    /**
     * keysAndValues alternates String keys and their values, so call("batchCommit", "force",
     * false) sends {force=false}. An odd count throws ArrayIndexOutOfBoundsException at the last
     * key, and a non-String key throws ClassCastException.
     */
    private void call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        channel.invokeMethod(method, args, new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            public void error(String code, String message, Object details) {
                System.out.println(method + " -> error " + code + ": " + message);
            }

            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        });
    }

    /**
     * Waits at most 10 seconds; the boolean from awaitTermination is ignored, so it returns the
     * same way whether or not the tasks are done.
     */
    private static void awaitReports() throws InterruptedException {
        InfocUtils.executor.shutdown();
        InfocUtils.executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        channel = new MethodChannel(activity.getFlutterEngine().getBinaryMessenger(), "ks_infoc_plugin");
        call("init", "kctrl", "infoc/kctrl.dat", "kfmt", "infoc/kfmt.dat");
        call("getDeviceExtInfo");
        call("getChannelId");
        Map<String, Object> publicData = new HashMap<>();
        publicData.put("mcc", 460);
        publicData.put("mnc", 1);
        publicData.put("apiLevel", 35);
        publicData.put("romName", "Android");
        publicData.put("romVersion", "15");
        publicData.put("channel", InfocUtils.channelId);
        call("setPublicData", "tableName", "cfwallpaperv2_public", "payload", publicData);
        Map<String, Object> startup = new HashMap<>();
        // updatetime is in whole seconds: 1,700,000,000,123 ms divided by 1000 gives
        // 1,700,000,000.
        startup.put("updatetime", System.currentTimeMillis() / 1000);
        call("report", "tableName", "cfwallpaperv2_startup", "payload", startup, "force", true);
        call("batchReport", "tableName", "cfwallpaperv2_startup", "payload", startup);
        call("batchReport", "tableName", "cfwallpaperv2_startup", "payload", startup);
        call("batchCommit", "force", false);
        Map<String, Object> update = new HashMap<>();
        update.put("romVersion", "15.1");
        call("updatePublicData", "tableName", "cfwallpaperv2_public", "payload", update);
        // Lets the reports queued so far run before the broadcast is sent.
        awaitReports();
        Thread.sleep(500);
        activity.sendBroadcast(new Intent("cm_wallpaper_live_service_active"));
        // Robolectric queues the broadcast on the main looper; idle() runs the receiver now,
        // before the line below prints.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("broadcast cm_wallpaper_live_service_active sent");
        awaitReports();
    }
}
