/*
 * Hosts the Flutter UI with FlutterActivity's default behaviour and adds nothing of its own.
 */
package com.cf.aibot;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
