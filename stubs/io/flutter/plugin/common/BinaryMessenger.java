/*
 * Stand-in for Flutter's messenger between the app and the Dart side (see FlutterActivity). The
 * Dart side is played by whoever hosts the app, the start or a test: it sends calls in through
 * send and hears the app's calls through dart.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** Hears each call that the app makes into Dart. */
    public Consumer<MethodCall> dart = call -> {};

    /**
     * A call from the Dart side on the named channel. It reaches the handler set for that name,
     * and a channel without one answers notImplemented, as under Flutter.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
