// Stand-in for the Flutter engine's BinaryMessenger (not served here): carries method calls as they are,
// with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the app to the Dart side. */
    void send(String channel, MethodCall call);
}
