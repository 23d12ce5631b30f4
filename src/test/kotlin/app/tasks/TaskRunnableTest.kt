/*
 * Tests TaskRunnable, which takes four loosely typed arguments and an integer kind that selects
 * the job run() performs. run executes the job on the test thread, and offMain executes it on a
 * new thread and joins before any assertion. Outcomes are read from the shared replied field, from
 * TaskCompletionSources, and from Robolectric logs. They are also read from static state on
 * AudioSink, FirestoreBackend, CrashGuard and FeatureExtractor, which the tests seed or inspect
 * directly. Some jobs post work to the main looper, so those tests idle it before checking.
 */
package app.tasks

import android.media.AudioTrack
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.SystemClock
import androidx.work.impl.Scheduler
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec
import app.nearby.channel.ReplyResultCallback
import appconfig.AppOptions
import appinit.AppInitResult
import appinit.AppOptionsMessage
import appinit.CorePlugin
import async.SerialExecutor
import bridge.SinkHolder
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import common.Connection
import common.Datastore
import common.Serializer
import core.AppHandle
import engine.BinaryMessenger
import firestorebackend.FirestoreBackend
import firestorebackend.FirestoreChannel
import local.NetworkState
import local.QueryClient
import local.QuerySpec
import local.RemoteStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import playback.AudioSinkListener
import queries.InstanceCache
import queries.QueryOptions
import query.AggregateField
import query.AverageField
import query.CountField
import query.ErrorCode
import query.ServerException
import query.SumField
import reflection.CallParameters
import reflection.EventListenerInvoker
import reflection.ListenerInvoker
import safety.CrashGuard
import sdk.SdkContext
import sinks.ResultSink
import suggest.ClickListener
import suggest.FeatureExtractor
import webview.CompatWebViewClient
import webview.PlatformWebViewClient
import webview.ProxyRegistrar
import webview.WebViewClientApi
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * fetch ignores the url and runs done at once, so a listener passed through reflection has already
 * run by the time run returns.
 */
class Downloader {
    fun fetch(url: String, done: Runnable) = done.run()
}

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    private val app = RuntimeEnvironment.getApplication()
    private var replied: List<Any?>? = null
    private val callback = ReplyResultCallback(ArrayList(), { replied = it as List<Any?> }, 0)
    private fun run(a: Any?, b: Any?, c: Any?, d: Any?, kind: Int) = TaskRunnable(a, b, c, d, kind).run()
    private fun offMain(a: Any?, b: Any?, c: Any?, d: Any?, kind: Int) = thread { run(a, b, c, d, kind) }.join()
    /**
     * Builds a dynamic proxy for interface T in which every method returns null. Under
     * java.lang.reflect.Proxy, any method with a primitive return type would throw when it is
     * called.
     */
    private inline fun <reified T> stub(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    @Test
    fun releasingATrackTellsTheListenerAndTheLastReleaseShutsTheExecutorDown() {
        val heard = ArrayList<TrackConfig?>()
        val listener = object : AudioSinkListener { override fun onAudioTrackReleased(config: TrackConfig?) { heard.add(config) } }
        val config = TrackConfig(2, 44_100, 12, 4096)
        val executor = Executors.newSingleThreadExecutor()
        // Two releases are outstanding. The executor is shut down and the static field cleared
        // only after both are counted, so the throwing run counts too.
        AudioSink.pendingReleases = 2
        AudioSink.releaseExecutor = executor
        // Even with a null track the run throws NullPointerException, yet the listener is still
        // told; heard ends up with config twice.
        assertThrows(NullPointerException::class.java) { run(null, listener, Handler(Looper.getMainLooper()), config, 0) }
        run(AudioTrack.Builder().build(), listener, Handler(Looper.getMainLooper()), config, 0)
        // The listener is called through the main-looper Handler, so the looper must be idled
        // before heard is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(config, config), heard)
        assertTrue(executor.isShutdown)
        assertNull(AudioSink.releaseExecutor)
    }

    @Test
    fun sinksGetThePayloadAndAppsAreInitialized() {
        val delivered = ArrayList<Any?>()
        val holder = SinkHolder(object : ResultSink { override fun deliver(payload: Any?, channel: String, identifier: String) { delivered.addAll(listOf(payload, channel, identifier)) } })
        // Kinds 1 and 15 both deliver payload, channel and identifier, in that order, to the
        // holder's sink.
        run(holder, "ch", "id", 1, 1)
        run(holder, "ch", "id", 2, 15)
        assertEquals(listOf(1, "ch", "id", 2, "ch", "id"), delivered)
        val options = AppOptionsMessage(apiKey = "key", appId = "1:2:android:3", projectId = "p", authDomain = "p.example")
        val source = TaskCompletionSource<Any?>()
        // Kind 2 initializes an app under the given name and completes the source with the name
        // and the original options message.
        offMain(CorePlugin(app), options, "named", source, 2)
        assertEquals(AppInitResult("named", options), source.task.result)
        assertEquals("p", AppHandle.named("named").options.projectId)
        val refused = TaskCompletionSource<Any?>()
        // Options without an apiKey fail the task with a message rather than throwing out of run.
        offMain(CorePlugin(app), AppOptionsMessage(appId = "1"), "other", refused, 2)
        assertEquals("ApiKey must be set.", refused.task.exception!!.message)
    }

    @Test
    fun namedQueriesAndAggregationsAreAnsweredFromTheBackend() {
        val path = "projects/agg/databases/(default)/documents"
        FirestoreBackend.put("$path/tasks", "a", mapOf("price" to 10L))
        FirestoreBackend.put("$path/tasks", "b", mapOf("price" to 50L))
        // The third document has no price, so it counts toward totals but not toward price sums or
        // averages.
        FirestoreBackend.put("$path/tasks", "c", mapOf("title" to "no price"))
        FirestoreBackend.namedQueries["all"] = "tasks"
        val firestore = AppHandle.initialize(app, AppOptions("1", "k", null, null, null, null, "agg"), "agg")
        // Kind 3 runs the named query "all" against the tasks collection and replies with a map
        // whose "documents" list holds all three documents.
        offMain(firestore, "all", callback, QueryOptions("server", "estimate"), 3)
        assertEquals(3, ((replied!![0] as Map<*, *>)["documents"] as List<*>).size)
        replied = null
        // An unknown query name produces an error reply whose second element, the message, names
        // the problem.
        offMain(firestore, "missing", ReplyResultCallback(ArrayList(), { replied = it as List<Any?> }, 0), QueryOptions("cache", "none"), 3)
        assertTrue((replied!![1] as String).contains("Named query has not been found"))
        assertEquals(path, InstanceCache.getInstance(firestore).documentsPath)

        // A SerialExecutor over a direct executor runs every datastore step on the calling thread,
        // so an aggregation finishes inside run apart from main-looper posts.
        val direct = SerialExecutor(Executor { it.run() })
        val datastore = Datastore(Serializer(path), Connection(Tasks.forResult(FirestoreChannel()) to direct, direct), direct)
        val client = QueryClient(RemoteStore(NetworkState(true, datastore)))
        // Runs kind 17, then idles the main looper so that the completion posted there has landed
        // before the source is returned.
        fun aggregate(spec: QuerySpec, vararg fields: AggregateField): TaskCompletionSource<Any?> {
            val result = TaskCompletionSource<Any?>()
            run(client, spec, arrayListOf(*fields), result, 17)
            ShadowLooper.idleMainLooper()
            return result
        }
        val all = QuerySpec("", "tasks", emptyList())
        // Count is 3. The sum is 10 + 50 = 60, and the average is 60 / 2 = 30.0, over the two
        // priced documents only. The duplicate SumField still yields a single sum_price key.
        assertEquals(mapOf("count" to 3L, "sum_price" to 60L, "average_price" to 30.0), aggregate(all, CountField(), SumField("price"), SumField("price"), AverageField("price")).task.result)
        // Running the aggregation caches the spec's target, equal to toTarget with an empty list.
        assertEquals(all.toTarget(emptyList()), all.cachedTarget)
        // With "price" as the third argument, only the two documents holding price are counted.
        assertEquals(mapOf("count" to 2L), aggregate(QuerySpec("", "tasks", listOf("price")), CountField()).task.result)
        // An aggregate field type the client does not handle surfaces as a RuntimeException from
        // run.
        assertThrows(RuntimeException::class.java) { aggregate(all, object : AggregateField("max_price", "price") {}) }
        client.remoteStore.state = NetworkState(false, null)
        // Once the network state is offline with no datastore, the task fails with ServerException
        // UNAVAILABLE.
        assertEquals(ErrorCode.UNAVAILABLE, (aggregate(all, CountField()).task.exception as ServerException).code)
    }

    @Test
    fun listenersAreCalledByReflectionUntilTheGuardDisablesTheInvoker() {
        var ran = 0
        val params = CallParameters(mapOf("url" to "https://x"))
        // Kind 4 calls Downloader.fetch by reflection with the url taken from params. fetch then
        // runs the listener, adding 1 to ran.
        run(ListenerInvoker(Runnable::class.java, { p, _ -> arrayOf(p.values["url"]) }, Downloader::class.java, "fetch") { Downloader() }, Runnable { ran++ }, params, arrayListOf<Any>(), 4)
        val events = EventListenerInvoker(Runnable::class.java, { p, f -> if (f.isEmpty()) null else arrayOf(p.values["url"]) }, Downloader::class.java, "fetch") { Downloader() }
        // For the event invoker, an empty list makes the argument builder return null and nothing
        // is called. The list [1] yields arguments and adds 10, so ran ends at 1 + 10 = 11.
        run(events, Runnable { ran += 10 }, params, arrayListOf<Any>(), 5)
        run(events, Runnable { ran += 10 }, params, arrayListOf(1), 5)
        assertEquals(11, ran)
        // An empty argument array does not match fetch. The failure is not thrown out of run;
        // instead, CrashGuard marks ListenerInvoker as disabled.
        val broken = ListenerInvoker(Runnable::class.java, { _, _ -> arrayOf() }, Downloader::class.java, "fetch") { Downloader() }
        run(broken, Runnable { ran++ }, params, arrayListOf<Any>(), 4)
        assertTrue(CrashGuard.isDisabled(ListenerInvoker::class.java))
    }

    @Test
    fun webViewClientEventsGoToTheDartSide() {
        val messenger = BinaryMessenger()
        val registrar = ProxyRegistrar(messenger)
        val api = WebViewClientApi(registrar)
        val compat = CompatWebViewClient(api)
        val platform = PlatformWebViewClient(api)
        val heard = ArrayList<String>()
        var reply: List<Any?> = listOf(null)
        for (event in listOf("onReceivedRequestErrorCompat", "onReceivedRequestError", "onReceivedHttpError", "onFormResubmission", "onReceivedSslError")) {
            // Each event has its own channel. The handler records the event name, which client
            // sent it (compared by identity), and the simple class name of the fourth decoded
            // argument, then answers with the current reply.
            messenger.setMessageHandler("dev.flutter.pigeon.webview_flutter_android.WebViewClient.$event") {
                val message = registrar.getCodec().decodeMessage(it) as List<*>
                heard.add("$event ${if (message[0] === compat) "compat" else "platform"} ${message[3]?.javaClass?.simpleName}")
                registrar.getCodec().encodeMessage(reply)
            }
        }
        val view = WebView(app)
        val request = stub<WebResourceRequest>()
        // An anonymous subclass has an empty simple name, which is why the platform's
        // onReceivedRequestError entry ends with a space.
        val error = object : WebResourceError() { override fun getErrorCode() = -2; override fun getDescription() = "host" }
        val response = WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null)
        val ssl = SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://x")
        for (client in listOf(compat, platform)) {
            client.onReceivedError(view, request, error)
            client.onReceivedHttpError(view, request, response)
            client.onFormResubmission(view, Message.obtain(), Message.obtain())
            client.onReceivedSslError(view, SslErrorHandler(), ssl)
        }
        // The compat client wraps the error as ResourceErrorCompat on the Compat channel, while
        // the platform client forwards the WebResourceError itself. The regex strips a trailing $
        // and digits from class names.
        assertEquals(listOf("onReceivedRequestErrorCompat compat ResourceErrorCompat", "onReceivedHttpError compat WebResourceResponse",
            "onFormResubmission compat Message", "onReceivedSslError compat SslError", "onReceivedRequestError platform ", "onReceivedHttpError platform WebResourceResponse",
            "onFormResubmission platform Message", "onReceivedSslError platform SslError"), heard.map { it.replace(Regex("\\$\\d+$"), "") })
        // A three-element reply is read as an error code and message, and is logged under
        // WebViewClient as "Dart side failed: code: message" rather than thrown.
        reply = listOf("channel-error", "boom", null)
        platform.onReceivedHttpError(view, request, response)
        // A handler that answers null is logged as a connection failure on the channel.
        messenger.setMessageHandler("dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError") { null }
        compat.onReceivedSslError(view, SslErrorHandler(), ssl)
        assertEquals(listOf("Dart side failed: channel-error: boom", "Dart side failed: Unable to establish connection on channel."), ShadowLog.getLogsForTag("WebViewClient").map { it.msg })
    }

    @Test
    fun clicksGetASuggestedEventKeptUnlessOther() {
        // The SDK context must be initialized before kind 14 can classify clicks.
        SdkContext.initialize(app)
        val button = JSONObject("""{"classname": "AppCompatButton", "text": "Kup teraz"}""")
        // Kind 14 classifies the view JSON with its text and logs "event: label" under
        // SuggestedEvents.
        run(button, "Kup teraz", ClickListener("Home"), "click_buy", 14)
        run(button, "Hello", ClickListener("Home"), "click_hello", 14)
        // An empty view JSON produces no log entry at all.
        run(JSONObject("{}"), "Kup", ClickListener("Home"), "click_none", 14)
        assertEquals(listOf("click_buy: purchase", "click_hello: other"), ShadowLog.getLogsForTag("SuggestedEvents").map { it.msg })
        // Only the non-"other" label is kept in FeatureExtractor.results, keyed by the view text.
        assertEquals(mapOf("Kup teraz" to "purchase"), FeatureExtractor.results)
        // Once CrashGuard has recorded a throwable for ClickListener, further clicks log nothing,
        // so the count stays at 2.
        CrashGuard.handleThrowable(ClickListener::class.java, Error())
        run(button, "Kup", ClickListener("Home"), "click_later", 14)
        assertEquals(2, ShadowLog.getLogsForTag("SuggestedEvents").size)
    }

    @Test
    fun reschedulingCancelsTheWorkEverywhereThenSchedulesAgain() {
        // The direct executor makes the database's background work run synchronously on the test
        // thread.
        val db = WorkDatabase.create(app, Executor { it.run() }, SystemClock(), true)
        db.workSpecDao().insertWorkSpec(WorkSpec("w1", "Worker"))
        val seen = ArrayList<String>()
        val schedulers = List(2) { n ->
            object : Scheduler {
                override fun schedule(vararg workSpecs: WorkSpec) { workSpecs.forEach { seen.add("$n schedule ${it.id}") } }
                override fun cancel(workSpecId: String) { seen.add("$n cancel $workSpecId") }
                override fun hasLimitedSchedulingSlots() = true
            }
        }
        // Kind 16 first cancels w1 on every scheduler and only then schedules it on every one, as
        // the order in seen shows.
        run(schedulers, WorkGenerationalId("w1", 0), Configuration.Builder().build(), db, 16)
        assertEquals(listOf("0 cancel w1", "1 cancel w1", "0 schedule w1", "1 schedule w1"), seen)
    }
}
