package channel

/**
 * Only another name for MessageReply; both are the same type.
 */
typealias TaskCallback = engine.MessageReply
