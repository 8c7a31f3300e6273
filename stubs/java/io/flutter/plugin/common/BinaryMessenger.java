// Stand-in for the Flutter engine (not served here): carries method calls between the Dart side and the channels' handlers.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Hands the call to the handler set for channel; with none the channel answers notImplemented. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /**
     * Takes a MethodCallHandler in this stub; Flutter's takes a BinaryMessageHandler that works on
     * encoded bytes.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
