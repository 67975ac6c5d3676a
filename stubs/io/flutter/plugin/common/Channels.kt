// Stand-in for Flutter's platform channels: no codec and no Dart. The messenger keeps what each
// channel registers under the channel's name, and the Dart side (a test, the example) calls it.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = mutableMapOf<String, Any>()
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) { messenger.handlers[name] = handler }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler) { messenger.handlers[name] = handler }

    interface StreamHandler {
        fun onListen(args: Any?, sink: EventSink)
        fun onCancel(args: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }
}
