// Stand-in for the Flutter engine side: its method channels and their replies, the binary messenger and its codec.
package engine

import plugin.CallHandler
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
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

    /** Calls [method] on [channel] as the Dart side does; an unknown channel is never answered, a handler's throw is an error reply. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>, reply: MethodReply) {
        try {
            handlers[channel]?.onMethodCall(ChannelCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            reply.error(null, "error", e.message)
        }
    }
}

/** Carries a message to the Dart side's handler of its channel, and the handler's reply back; no handler, no reply. */
class BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, (ByteBuffer?) -> ByteBuffer?>()

    fun setMessageHandler(channel: String, handler: (ByteBuffer?) -> ByteBuffer?) {
        handlers[channel] = handler
    }

    fun send(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) = reply(handlers[channel]?.invoke(message))
}

/** Encodes null, booleans, numbers, strings and lists by value, and any other object by its id in this codec's instance table. */
class MessageCodec {
    private val instances = ArrayList<Any>()

    fun encodeMessage(message: Any?): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    fun decodeMessage(message: ByteBuffer?): Any? =
        message?.let { read(DataInputStream(ByteArrayInputStream(it.array(), it.arrayOffset() + it.position(), it.remaining()))) }

    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            is Boolean -> out.apply { writeByte(1) }.writeBoolean(value)
            is Int -> out.apply { writeByte(2) }.writeInt(value)
            is Long -> out.apply { writeByte(3) }.writeLong(value)
            is Double -> out.apply { writeByte(4) }.writeDouble(value)
            is String -> out.apply { writeByte(5) }.writeUTF(value)
            is List<*> -> {
                out.writeByte(6)
                out.writeInt(value.size)
                value.forEach { write(out, it) }
            }
            else -> synchronized(instances) {
                out.writeByte(7)
                out.writeInt(instances.indexOfFirst { it === value }.takeIf { it >= 0 } ?: instances.size.also { instances.add(value) })
            }
        }
    }

    private fun read(input: DataInputStream): Any? = when (input.readByte().toInt()) {
        0 -> null
        1 -> input.readBoolean()
        2 -> input.readInt()
        3 -> input.readLong()
        4 -> input.readDouble()
        5 -> input.readUTF()
        6 -> List(input.readInt()) { read(input) }
        else -> synchronized(instances) { instances[input.readInt()] }
    }
}
