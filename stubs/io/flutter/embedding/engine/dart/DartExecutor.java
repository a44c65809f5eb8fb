// Stand-in for the Flutter engine's DartExecutor (not served by any registry). It is the engine's
// messenger: it keeps the handler registered under each channel name, and plays the Dart side by
// handing method calls to them and listening to event channels, without a codec.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    /** Sends a call as Dart would; with no handler on the channel the result hears notImplemented. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
    }

    /** Starts listening to an event channel; false when nothing is registered under its name. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, events);
        return true;
    }

    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onCancel(arguments);
        return true;
    }
}
