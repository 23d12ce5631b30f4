// Stand-in for the Flutter engine's method channel API: the call handler, the call and its result.
package plugin

interface CallHandler {
    fun onMethodCall(call: ChannelCall, result: CallResult)
}

/** A call from the Dart side: the method's name and its named arguments. */
class ChannelCall(@JvmField val method: String, private val arguments: Map<String, Any?>) {
    fun argument(key: String): Any? = arguments[key]
}

typealias CallResult = engine.MethodReply
