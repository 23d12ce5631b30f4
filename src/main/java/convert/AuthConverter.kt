package convert

import authcore.SignInOutcome

/**
 * No outcome gives a null reply rather than an empty map.
 */
object AuthConverter {
    /** The reply message of a sign-in result. */
    @JvmStatic
    fun fromAuthResult(outcome: SignInOutcome?): Map<String, Any?>? =
        outcome?.let { mapOf("uid" to it.userId, "appName" to it.appName) }
}
