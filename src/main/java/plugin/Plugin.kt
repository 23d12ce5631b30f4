package plugin

import engine.MessageReply

interface IncomingMessageHandler {
    /**
     * result receives the reply to the call made with args.
     */
    fun signInWithMultiFactor(args: Any?, result: MessageReply)
}

/** What a caller hands in to be run with a list of arguments. */
fun interface Payload {
    fun run(args: List<*>): Any?
}

interface PluginContext
