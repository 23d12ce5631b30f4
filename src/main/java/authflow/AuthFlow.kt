package authflow

import com.google.firebase.auth.FirebaseAuth

/**
 * Marks a second-factor proof; it has no members of its own.
 */
interface FactorAssertion

/**
 * Only of() creates one, because the constructor is private.
 */
class PhoneCredential private constructor(val verificationId: String, val smsCode: String) {
    companion object {
        @JvmStatic
        fun of(verificationId: String, smsCode: String) = PhoneCredential(verificationId, smsCode)
    }
}

class PhoneFactorAssertion(val credential: PhoneCredential) : FactorAssertion

class TotpFactorAssertion(val enrollmentId: String, val oneTimePassword: String) : FactorAssertion

/** Records the signed-in user on [auth]. */
class AuthStateCallback(val auth: FirebaseAuth) {
    fun invoke(userId: String) {
        auth.currentUser = userId
    }
}
