// Stand-in for Flutter's EventChannel. listen and cancel are the Dart side's way in: they reach
// the stream handler set on the same name of the same messenger.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }

    fun listen(arguments: Any?, events: EventSink) {
        messenger.streamHandlers[name]?.onListen(arguments, events)
    }

    fun cancel(arguments: Any?) {
        messenger.streamHandlers[name]?.onCancel(arguments)
    }
}
