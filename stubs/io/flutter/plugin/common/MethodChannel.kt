// Stand-in for the Flutter embedding (io.flutter.*): a named method channel on the messenger.
package io.flutter.plugin.common

/**
 * invokeMethod hands the MethodCall object straight to the listener, where Flutter first encodes
 * it with a codec.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name)
        else messenger.methodHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.toDart(name, MethodCall(method, arguments))
    }
}
