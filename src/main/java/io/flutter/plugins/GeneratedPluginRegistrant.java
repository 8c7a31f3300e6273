/*
 * Each call to registerWith adds a new KsInfocPlugin instance to the given engine's plugins, and
 * registers nothing else.
 */
package io.flutter.plugins;

import app.infoc2.KsInfocPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/** The app's plugin registrant: the Flutter activity calls it to add the app's plugins to its engine. */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new KsInfocPlugin());
    }
}
