// Stand-in for Flutter's MethodChannel. invokeMethod is the Dart side's way in: it reaches the
// handler set on the same name of the same messenger, and with none it answers notImplemented.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        val handler = messenger.methodHandlers[name] ?: return callback.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), callback)
    }
}
