// Stand-in for the Flutter engine side: its method channels and their replies, the binary messenger and its codec.
package engine

import plugin.CallHandler
import plugin.ChannelCall
import java.util.concurrent.ConcurrentHashMap

/** The reply to one method call. */
interface MethodReply {
    fun success(value: Any?)

    fun error(details: Any?, code: String, message: String?)

    fun notImplemented()
}

/** The reply to one message. */
fun interface MessageReply {
    fun reply(message: Any?)
}

/** The engine's method channels: the app registers their handlers, the Dart side calls them. */
object FlutterEngine {
    private val handlers = ConcurrentHashMap<String, CallHandler>()

    fun setMethodCallHandler(channel: String, handler: CallHandler) {
        handlers[channel] = handler
    }

    /** Calls [method] on [channel] as the Dart side does; an unknown channel is never answered. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>, reply: MethodReply) {
        handlers[channel]?.onMethodCall(ChannelCall(method, arguments), reply)
    }
}
