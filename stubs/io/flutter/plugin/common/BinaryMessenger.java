// Stand-in for the Flutter engine's BinaryMessenger (host code that cannot be had here): it carries
// method calls, already decoded, from the Dart side to the handler set for a channel.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or with null clears) the handler that answers calls on this channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call from the Dart side to the channel's handler. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
