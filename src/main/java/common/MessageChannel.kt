package common

import engine.MessageCodec
import messenger.MessageSender

/** A channel of messages to the Dart side, encoded with [codec]; [taskQueue] is not used here. */
class MessageChannel(val messenger: MessageSender, val name: String, val codec: MessageCodec, val taskQueue: Any?, val kind: Int) {
    fun send(message: Any?, reply: (Any?) -> Unit) {
        // The reply is decoded with the same codec that encoded the message.
        messenger.send(name, codec.encodeMessage(message)) { reply(codec.decodeMessage(it)) }
    }
}
