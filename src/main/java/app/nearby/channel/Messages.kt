package app.nearby.channel

import engine.MessageReply

/** An error the Dart side gets as its code, message and details. */
open class AuthError(val code: String, message: String?, val details: Any?) : RuntimeException(message)

/** The result of one pigeon call. */
interface ResultCallback {
    fun complete()

    fun success(value: Any?)

    fun error(error: Throwable?)

    fun failWith(error: Throwable)
}

/** A pigeon result that puts the value, or the error's code, message and details, into [replyValues] and hands them to [reply]. */
class ReplyResultCallback(val replyValues: ArrayList<Any?>, val reply: MessageReply, val kind: Int) : ResultCallback {
    /**
     * A completion with no value replies with a single null.
     */
    override fun complete() = success(null)

    override fun success(value: Any?) {
        replyValues.add(value)
        reply.reply(replyValues)
    }

    /**
     * The reply is [code, message, details]; any other error gives its class name and toString,
     * and a null error gives three nulls.
     */
    override fun error(error: Throwable?) {
        if (error is AuthError) {
            replyValues.addAll(listOf(error.code, error.message, error.details))
        } else {
            replyValues.addAll(listOf(error?.javaClass?.simpleName, error?.toString(), null))
        }
        reply.reply(replyValues)
    }

    /**
     * Both paths share one route, so every failure reaches the Dart side in the same three-field
     * shape.
     */
    override fun failWith(error: Throwable) = error(error)
}

/** What a multi-factor sign-in keeps between calls, by id. */
object MultiFactorHandler {
    @JvmField
    val sessions = HashMap<String?, Any?>()
    @JvmField
    val resolvers = HashMap<String?, Any?>()
    @JvmField
    val assertions = HashMap<String?, Any?>()
}

object TotpSecrets {
    @JvmField
    val secrets = HashMap<String?, Any?>()
}

class SessionMessage {
    var id: String? = null
}

class TotpSecretMessage {
    var period: Long? = null
    var digits: Long? = null
    var deadline: Long? = null
    var algorithm: String? = null
    var secretKey: String? = null
}

class PhoneAssertionMessage(val verificationId: String, val smsCode: String)
