// Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: the messenger
// is where the Dart side stands. No codec, no engine: calls and events pass as plain objects.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
    private val dartListeners = HashMap<String, (MethodCall) -> Unit>()

    /** The Dart side calls [method] on [channel]; the app answers through [result]. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** The Dart side hears the app's invokeMethod calls on [channel]. */
    fun listen(channel: String, listener: (MethodCall) -> Unit) {
        dartListeners[channel] = listener
    }

    /** The Dart side listens to an event channel, and cancels it. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, sink)
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }

    internal fun toDart(channel: String, call: MethodCall) {
        dartListeners[channel]?.invoke(call)
    }
}
