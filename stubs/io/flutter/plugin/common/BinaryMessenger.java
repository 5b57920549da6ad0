// Stand-in for the Flutter engine's messenger, which is not served here. It keeps the handler that
// each channel sets under the channel's name, and delivers a call sent to a name, as the Dart side
// does, to that handler.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Sends a call to the channel's handler; with no handler set it is answered notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        // Flutter's BinaryMessenger is an interface that moves encoded bytes; this one hands the
        // MethodCall straight over.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
