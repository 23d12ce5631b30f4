package credentials

/**
 * A fun interface, so Kotlin callers can pass a lambda.
 */
fun interface CredentialCallback {
    fun invoke(result: Any?)
}
