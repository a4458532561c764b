// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger (the link between a
// plugin's channels and the Dart side), which no registry serves. Written from the plugins' calls:
// messages travel as MethodCall objects and replies as MethodChannel.Result calls instead of
// codec-encoded byte buffers. The host (the Flutter engine, or a test) implements it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or with null removes) what answers the calls that the Dart side makes on a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call to the Dart side of a channel; callback may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
