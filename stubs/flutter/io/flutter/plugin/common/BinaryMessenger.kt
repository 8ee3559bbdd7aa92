// Stand-in for the Flutter engine's BinaryMessenger (no registry serves the Flutter embedding).
// Channels meet in-process by name and hand their values over as they are, without a codec.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
}
