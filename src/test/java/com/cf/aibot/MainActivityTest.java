/*
 * Checks under Robolectric that launching MainActivity puts a handler on channel "ks_infoc_plugin"
 * and that destroying the activity takes it away. answers() turns each reply into one list entry:
 * the value, "error:" plus the code, or "notImplemented".
 */
package com.cf.aibot;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The list is read as soon as invokeMethod returns, so only a reply given during the call
     * shows up; the engine used here answers synchronously.
     */
    private static List<Object> answers(MethodChannel channel, String method) {
        List<Object> answers = new ArrayList<>();
        channel.invokeMethod(method, null, new MethodChannel.Result() {
            public void success(Object result) {
                answers.add(result);
            }

            public void error(String code, String message, Object details) {
                answers.add("error:" + code);
            }

            public void notImplemented() {
                answers.add("notImplemented");
            }
        });
        return answers;
    }

    @Test
    public void launchRegistersThePluginAndDestroyDetachesIt() {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        MethodChannel channel = new MethodChannel(launch.get().getFlutterEngine().getBinaryMessenger(), "ks_infoc_plugin");
        // With null arguments, init answers with code Invalid Arg, a reply that only the plugin's
        // own handler gives.
        assertEquals("[error:Invalid Arg]", answers(channel, "init").toString());
        assertEquals("[notImplemented]", answers(channel, "unknownMethod").toString());
        launch.pause().stop().destroy();
        // Destroy detached the plugin, so no handler is left on the channel and the engine answers
        // notImplemented.
        assertEquals("[notImplemented]", answers(channel, "init").toString());
    }
}
