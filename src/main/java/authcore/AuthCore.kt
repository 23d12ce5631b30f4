package authcore

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A finished sign-in: who is signed in, to which app. */
class SignInOutcome(val userId: String, val appName: String)

/**
 * Wraps one query value, which may be null.
 */
class QueryResult(val value: Any?)

/** A multi-factor session; its token names the sign-in that waits for the second factor. */
class FactorSession(val token: String)

/** Resolves a sign-in that needs a second factor: [state] is the user whose sign-in waits. */
class FactorResolver(val appName: String, val session: FactorSession, val state: String)

class TotpSecretData(val secretKey: String?, val period: Int, val digits: Int, val deadline: Long, val algorithm: String?)

/** Turns the backend's answer, the signed-in user, into the sign-in outcome. */
class ResolverContinuation(val resolver: FactorResolver, val kind: Int) : Continuation<String, Task<SignInOutcome>> {
    /**
     * A failure comes back as a failed task, so later steps see the same exception.
     */
    override fun then(task: Task<String>): Task<SignInOutcome> =
        if (task.isSuccessful) Tasks.forResult(SignInOutcome(task.result, resolver.appName)) else Tasks.forException(task.exception!!)
}
