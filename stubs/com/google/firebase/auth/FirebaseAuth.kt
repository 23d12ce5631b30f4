// Stand-in for Firebase Auth's sign-in service: its instances per app and the backend that completes multi-factor sign-ins.
package com.google.firebase.auth

import authflow.AuthStateCallback
import authflow.PhoneFactorAssertion
import authflow.TotpFactorAssertion
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import core.AppHandle
import java.util.concurrent.ConcurrentHashMap

class FirebaseAuth private constructor(@JvmField val a: AppHandle) {
    /** The tenant id. */
    @JvmField
    var k: String? = null

    @JvmField
    val e = Backend()

    @Volatile
    var currentUser: String? = null

    /** Completes the sign-in of the user waiting in `state` when given a code; answers that user. */
    class Backend {
        fun zza(app: AppHandle, state: String, assertion: PhoneFactorAssertion, token: String, callback: AuthStateCallback): Task<String> =
            finish(state, assertion.credential.smsCode, callback)

        fun zza(app: AppHandle, state: String, assertion: TotpFactorAssertion, token: String, tenantId: String?, callback: AuthStateCallback): Task<String> =
            finish(state, assertion.oneTimePassword, callback)

        private fun finish(user: String, code: String, callback: AuthStateCallback): Task<String> {
            // Any non-empty code passes here; the real Firebase backend checks the code against
            // the one it sent.
            if (code.isEmpty()) {
                return Tasks.forException(FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "The verification code is empty."))
            }
            callback.invoke(user)
            return Tasks.forResult(user)
        }
    }

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: AppHandle): FirebaseAuth = instances.getOrPut(app.name) { FirebaseAuth(app) }
    }
}

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
