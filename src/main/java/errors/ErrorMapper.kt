package errors

import app.nearby.channel.AuthError
import com.google.firebase.auth.FirebaseAuthException

object ErrorMapper {
    /** The error for [exception]: its code where it has one, and its message. */
    @JvmStatic
    fun toError(exception: Exception?): AuthError =
        if (exception is FirebaseAuthException) {
            // Only FirebaseAuthException has an errorCode; everything else, null included, gets
            // "unknown".
            AuthError(exception.errorCode, exception.message, null)
        } else {
            AuthError("unknown", exception?.message, null)
        }
}

/**
 * Unwraps one ExecutionException level; a null cause reaches the callback as a null error.
 */
object ErrorReporter {
    /** Hands [exception], or what a task awaited failed with, to [callback]. */
    @JvmStatic
    fun report(callback: app.nearby.channel.ResultCallback, exception: Exception) =
        callback.error(if (exception is java.util.concurrent.ExecutionException) exception.cause else exception)
}
