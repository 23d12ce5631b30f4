/*
 * Tests TaskCallbackHandler, which is built from a target object and an integer kind, and which
 * turns a finished Task into a reply or hands the result to its target. Each test passes in a Task
 * that has already succeeded or failed, then reads what came out. The kind number alone decides
 * how a result or error is shaped. Replies through ReplyResultCallback land in the shared replied
 * field. Sessions, resolvers, assertions and TOTP secrets live in static maps, which the tests
 * fill and then read back.
 */
package app.nearby.channel

import android.graphics.Bitmap
import appconfig.AppOptions
import authcore.FactorResolver
import authcore.FactorSession
import authcore.QueryResult
import authcore.SignInOutcome
import authcore.TotpSecretData
import authflow.FactorAssertion
import authflow.TotpFactorAssertion
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import core.AppHandle
import credentials.CredentialCallback
import extractor.StreamInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TaskCallbackHandlerTest {
    /**
     * Holds the last list that any pigeon callback delivered, so a test can read a stale value if
     * a handler sends no reply.
     */
    private var replied: List<Any?>? = null
    /**
     * The reply lambda stores the delivered list in replied, which is how every check below sees
     * the handler's answer.
     */
    private fun pigeon() = ReplyResultCallback(ArrayList(), { replied = it as List<Any?> }, 0)
    /**
     * Runs the handler at once on an already finished task, then returns whatever the callback
     * captured; by default the target is a fresh pigeon.
     */
    private fun complete(kind: Int, task: com.google.android.gms.tasks.Task<Any?>, target: Any = pigeon()): List<Any?>? {
        TaskCallbackHandler(target, kind).onComplete(task)
        return replied
    }

    @Test
    fun signInRepliesCarryTheResultOrTheMappedError() {
        val failed = Tasks.forException<Any?>(FirebaseAuthException("ERROR_USER_DISABLED", "disabled"))
        // Kind 0 replies with a null result wrapped in a list. Kind 1 turns a SignInOutcome into a
        // uid/appName map. Kind 2 replies with the QueryResult's number, here 7. Kind 4 splits an
        // auth failure into [code, message, null].
        assertEquals(listOf(null), complete(0, Tasks.forResult(null)))
        assertEquals(listOf(mapOf("uid" to "ann", "appName" to "a")), complete(1, Tasks.forResult(SignInOutcome("ann", "a"))))
        assertEquals(listOf(7), complete(2, Tasks.forResult(QueryResult(7))))
        assertEquals(listOf("ERROR_USER_DISABLED", "disabled", null), complete(4, failed))
        // Here the message text decides the code: kind 8 maps this wording to NO_SUCH_PROVIDER,
        // while kind 7 reports "unknown" for the same exception.
        val unlinked = Tasks.forException<Any?>(Exception("x: User was not linked to an account with the given provider."))
        assertEquals("NO_SUCH_PROVIDER", complete(8, unlinked)!![0])
        assertEquals("unknown", complete(7, unlinked)!![0])
        // Kind 22 uses the exception's simple class name as the code and its toString as the
        // message.
        assertEquals(listOf("FirebaseAuthException", "com.google.firebase.auth.FirebaseAuthException: disabled", null), complete(22, failed))
    }

    @Test
    fun sessionsAndTotpSecretsAreKeptUnderTheIdsReplied() {
        val session = FactorSession("tok")
        // The reply carries only an id, and the session itself is kept in
        // MultiFactorHandler.sessions under that id so that later calls can find it.
        val reply = complete(12, Tasks.forResult(session))!![0] as SessionMessage
        assertEquals(session, MultiFactorHandler.sessions[reply.id])
        // The message exposes period 30, digits 6 and deadline 99 as Longs, and the secret is
        // stored under its own key "KEY".
        val secret = TotpSecretData("KEY", 30, 6, 99L, "SHA1")
        val message = complete(16, Tasks.forResult(secret))!![0] as TotpSecretMessage
        assertEquals(listOf(30L, 6L, 99L, "SHA1", "KEY"), listOf(message.period, message.digits, message.deadline, message.algorithm, message.secretKey))
        assertEquals(secret, TotpSecrets.secrets["KEY"])
        // Kind 40 passes a plain result through unchanged.
        assertEquals(listOf("r"), complete(40, Tasks.forResult("r")))
    }

    @Test
    fun multiFactorSignInCompletesThroughTheBackend() {
        // The named app "mfa" must exist before the multi-factor sign-in, because its FirebaseAuth
        // is looked up through AppHandle.named.
        AppHandle.initialize(RuntimeEnvironment.getApplication(), AppOptions("id", "key", null, null, null, null, "p"), "mfa")
        // The resolver and the TOTP assertion are placed in static maps so the handler can find
        // them by the string ids given as arguments.
        MultiFactorHandler.resolvers["res"] = FactorResolver("mfa", FactorSession("tok"), "ann")
        MultiFactorHandler.assertions["totp"] = TotpFactorAssertion("enrolment", "123456")
        val handler = TaskCallbackHandler(null, 0)
        // Clears replied so that a missing reply shows as null, then idles the main looper so that
        // callbacks posted there run before the result is read.
        fun signIn(vararg args: Any?): List<Any?>? {
            replied = null
            handler.signInWithMultiFactor(arrayListOf(*args), { replied = it as List<Any?> })
            ShadowLooper.idleMainLooper()
            return replied
        }
        // The arguments are the resolver id, a phone assertion and an assertion id. Either a phone
        // code or a stored TOTP assertion signs in the resolver's user and makes it the current
        // user of the "mfa" app.
        assertEquals(listOf(mapOf("uid" to "ann", "appName" to "mfa")), signIn("res", PhoneAssertionMessage("v", "123456"), null))
        assertEquals("ann", FirebaseAuth.getInstance(AppHandle.named("mfa")).currentUser)
        assertEquals(listOf(mapOf("uid" to "ann", "appName" to "mfa")), signIn("res", null, "totp"))
        // An empty verification code is replied as ERROR_INVALID_VERIFICATION_CODE.
        assertEquals("ERROR_INVALID_VERIFICATION_CODE", signIn("res", PhoneAssertionMessage("v", ""), null)!![0])
        // An unknown resolver id produces an error reply, not an exception.
        assertEquals(listOf("unknown", "Resolver not found", null), signIn("nobody", PhoneAssertionMessage("v", "1"), null))
        MultiFactorHandler.assertions["other"] = object : FactorAssertion {}
        // An assertion that is neither phone nor TOTP makes the call throw instead of replying.
        assertThrows(IllegalArgumentException::class.java) { signIn("res", null, "other") }
    }

    @Test
    fun credentialCallbacksGetTheResult() {
        val heard = ArrayList<Any?>()
        // onSuccess hands its value straight to the CredentialCallback. Passing the kind as the
        // value shows that each of the four kinds arrived once and in order.
        for (kind in listOf(24, 25, 26, 30)) TaskCallbackHandler(CredentialCallback { heard.add(it) }, kind).onSuccess(kind)
        assertEquals(listOf(24, 25, 26, 30), heard)
    }

    @Test
    fun timeToSampleIsScaledAndClamped() {
        // Expected values follow time × 44_100 / 1_000_000, kept within 0 and 199_999, one below
        // 200_000. For example, 2_500_000 becomes 110_250, and 60_000_000 would be 2_646_000 but
        // is clamped.
        val converter = TaskCallbackHandler(StreamInfo(44_100, 200_000L), 0)
        assertEquals(110_250L, converter.scaleAndClamp(2_500_000L))
        assertEquals(0L, converter.scaleAndClamp(-5L))
        assertEquals(199_999L, converter.scaleAndClamp(60_000_000L))
    }

    @Test
    fun snapshotsAreRepliedAsPngAndAMissingOneAsAnError() {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        TaskCallbackHandler(pigeon(), 0).encodeSnapshot(bitmap)
        // The first two bytes, 0x89 and 'P', begin the PNG signature. The bitmap is recycled after
        // encoding, so the caller must not use it again.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), (replied!![0] as ByteArray).copyOf(2))
        assertTrue(bitmap.isRecycled)
        // A null bitmap is replied as a snapshot error triple instead of bytes.
        TaskCallbackHandler(pigeon(), 0).encodeSnapshot(null)
        assertEquals(listOf("Snapshot failure", "Unable to take snapshot", null), replied)
    }
}
