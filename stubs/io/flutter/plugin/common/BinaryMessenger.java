// Stand-in for Flutter's BinaryMessenger (not served by any registry): the place a channel
// registers its handler under its name. No codec: handlers are kept as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
