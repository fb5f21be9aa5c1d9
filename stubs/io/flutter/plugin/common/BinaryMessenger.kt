// Stand-in for the Flutter embedding, the host that loads this plug-in: the messenger that carries
// method calls between the app's Dart side and the channels' handlers.
package io.flutter.plugin.common

/**
 * Hands calls straight to handlers, with none of Flutter's byte encoding.
 */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands the call to the handler set under [channel], or answers notImplemented where none is. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
