/*
 * Carries out one deferred action picked by the integer selector. Each action gets its four
 * untyped arguments by casting them to the types it needs, so a selector paired with the wrong
 * arguments fails at a cast. The actions include releasing an audio track, initializing an app
 * from an options message, running a named or aggregation query, invoking listener methods
 * reflectively through proxies, forwarding web view client events, classifying a click with a
 * model, and rescheduling work. Actions that finish asynchronously do not return anything. They
 * report through a TaskCompletionSource or callback object passed in as an argument.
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
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId
import appconfig.AppInstance
import appconfig.AppOptions
import appinit.AppInitResult
import appinit.AppOptionsMessage
import appinit.CorePlugin
import async.CompletionForwarder
import async.SerialExecutor
import async.TaskRunner
import bridge.SinkHolder
import callbacks.Completion
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import common.CallCompleteListener
import common.Datastore
import common.DispatchRunnable
import common.MessageChannel
import compat.ResourceErrorCompat
import continuations.ContinuationStep
import conversion.Converters
import errors.ErrorReporter
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import lists.ListUtils
import local.QueryClient
import local.QuerySpec
import messenger.MessageSender
import model.ModelRunner
import org.json.JSONObject
import playback.AudioSinkListener
import protos.AggregationProto
import protos.AggregationQueryProto
import protos.AggregationRequestProto
import protos.AvgProto
import protos.CountProto
import protos.FieldReferenceProto
import protos.FirestoreServiceProto
import protos.SumProto
import queries.AppHandle
import queries.InstanceCache
import queries.QueryOptions
import query.AggregateField
import query.AggregateFieldList
import query.AverageField
import query.CountField
import query.ErrorCode
import query.Query
import query.QuerySnapshot
import query.ServerException
import query.SumField
import reflection.CallParameters
import reflection.EventListenerInvoker
import reflection.ListenerInvoker
import reflection.ProxyHandler
import reflection.ReflectionUtils
import results.ResultCallback
import safety.CrashGuard
import sdk.SdkContext
import sinks.ResultSink
import suggest.ClickListener
import suggest.EventLogger
import suggest.FeatureExtractor
import utils.AppUtils
import webview.ChannelReply
import webview.CompatWebViewClient
import webview.ErrorReply
import webview.PlatformWebViewClient
import java.lang.reflect.Proxy
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * Runs one of several deferred actions; [kind] selects the action and the
 * four arguments are interpreted according to it.
 */
class TaskRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val kind: Int,
) : Runnable {
    /**
     * Runs on whichever thread calls it. Several branches block on Tasks.await, which the Tasks
     * library rejects on the main thread, so those selectors must be run from a background thread.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Selector 0: first is the track, second an optional listener, third the handler
                // whose thread the listener is called on, and fourth the value handed back to the
                // listener with the callback.
                val audio = first as AudioTrack?
                val listener = second as AudioSinkListener?
                val eventHandler = third as Handler?
                val initializationListener = fourth as TrackConfig?
                try {
                    // flush() comes before release(). The finally block runs even if either call
                    // throws, so the listener post and the pending-release count update happen on
                    // every path.
                    audio!!.flush()
                    audio.release()
                } finally {
                    // The callback is posted only when a listener exists and its handler's looper
                    // thread is still alive. Whenever listener is non-null, eventHandler must be
                    // non-null as well, because it is dereferenced with !!.
                    if (listener != null && eventHandler!!.getLooper().getThread().isAlive()) {
                        eventHandler.post(
                            DispatchRunnable(6, listener, initializationListener),
                        )
                    }
                    // The shared release executor is shut down once no release is pending.
                    synchronized(AudioSink.releaseLock) {
                        // Example: with two releases pending, this run leaves 1 and keeps the
                        // executor. The next run leaves 0, shuts the executor down and clears the
                        // field, so the field never points at a stopped executor.
                        val i: Int = AudioSink.pendingReleases - 1
                        AudioSink.pendingReleases = i
                        if (i == 0) {
                            AudioSink.releaseExecutor.shutdown()
                            AudioSink.releaseExecutor = null
                        }
                    }
                }
            }

            1 -> {
                // Selector 1: hands fourth, then second and third as strings, to the sink held by
                // first. Selector 15 performs the same delivery.
                val sink: ResultSink =
                    (first as SinkHolder).sink
                val identifier = third as String
                sink.deliver(
                    fourth,
                    second as String,
                    identifier,
                )
            }

            2 -> {
                // Selector 2: validates the options message, builds AppOptions, and initializes an
                // app under the name in third. It then completes fourth with the initialization
                // result, or with the first exception thrown.
                val json = second as AppOptionsMessage
                val taskSource = fourth as TaskCompletionSource<Any?>
                val settings = CorePlugin.authDomains
                val app = first as CorePlugin
                // settingsJson and authDomain are assigned only inside the first try. The return
                // after a failure there is what lets the second try use them as definitely
                // assigned.
                val settingsJson: AppOptions
                val authDomain: String?
                try {
                    val apiKey = json.apiKey
                    // A missing API key or application id throws here and fails taskSource;
                    // nothing is registered for that name.
                    Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.")
                    val appId = json.appId
                    Preconditions.checkNotEmpty(appId, "ApplicationId must be set.")
                    val databaseUrl = json.databaseUrl
                    val messagingSenderId = json.messagingSenderId
                    val projectId = json.projectId
                    val storageBucket = json.storageBucket
                    val trackingId = json.trackingId
                    settingsJson = AppOptions(appId, apiKey, databaseUrl, trackingId, messagingSenderId, storageBucket, projectId)
                    try {
                        // Looper.prepare() throws when the current thread already has a looper.
                        // Swallowing that exception lets a thread with or without a looper
                        // continue the same way.
                        Looper.prepare()
                    } catch (e: Exception) {
                    }
                    authDomain = json.authDomain
                } catch (e2: Exception) {
                    taskSource.setException(e2)
                    return
                }
                // The name in third keys both the auth domain map and the initialized app.
                val identifier = third as String
                try {
                    if (authDomain != null) {
                        // The auth domain is stored before initialization, and only when the
                        // message has one. If a name arrives without an auth domain, any earlier
                        // entry for that name is left untouched.
                        settings.put(identifier, authDomain)
                    }
                    val setting = AppInstance.initialize(app.context, settingsJson, identifier)
                    val taskCompletionSource = TaskCompletionSource<Any?>()
                    // A second task is completed by TaskRunner on the plugin's cached thread pool.
                    // Tasks.await blocks here until it finishes, and its result, cast to
                    // AppInitResult, completes taskSource. A failure of that inner task surfaces
                    // from Tasks.await as an exception, which the catch below sends to taskSource
                    // instead.
                    FlutterFirebasePlugin.cachedThreadPool.execute(
                        TaskRunner(
                            app,
                            setting,
                            taskCompletionSource,
                            4,
                        ),
                    )
                    taskSource.setResult(
                        Tasks.await(taskCompletionSource.getTask()) as AppInitResult,
                    )
                } catch (e2: Exception) {
                    taskSource.setException(e2)
                }
            }

            3 -> {
                // Selector 3: looks up the named query for the handle's instance and runs it with
                // the requested source. The converted snapshot, or the error, goes to the callback
                // in third.
                val firestore = first as AppHandle
                val name = second as String
                val sink = third as ResultCallback
                val reading = fourth as QueryOptions
                try {
                    // Both the lookup and the later get() block this thread through Tasks.await.
                    val task = Tasks.await(InstanceCache.getInstance(firestore).getNamedQuery(name))
                    val namedQuery = task as Query?
                    if (namedQuery == null) {
                        sink.error(
                            NullPointerException(
                                "Named query has not been found. Please check it has been loaded properly vi" +
                                    "a loadBundle().",
                            ),
                        )
                    } else {
                        // The source option controls where get() reads from. The server timestamp
                        // option is applied only when the snapshot is converted into the reply
                        // message.
                        sink.success(
                            Converters.toSnapshotMessage(
                                Tasks.await(namedQuery.get(Converters.toSource(reading.source))) as QuerySnapshot,
                                Converters.toServerTimestampBehavior(reading.serverTimestampBehavior),
                            ),
                        )
                    }
                } catch (e3: Exception) {
                    // Any exception from the lookup, the get or the conversion is passed to
                    // ErrorReporter together with the callback, so it does not escape run().
                    ErrorReporter.report(sink, e3)
                }
            }

            4 -> {
                // Selector 4: creates a dynamic proxy implementing the invoker's listener
                // interface, whose handler holds the invoker and the runnable. It then passes the
                // built arguments and the proxy to ReflectionUtils.invoke for the invoker's
                // method.
                val invoker = first as ListenerInvoker
                val runnable = second as Runnable
                val parameters = third as CallParameters
                val positionFlags = fourth as ArrayList<*>
                // Nothing runs while CrashGuard reports ListenerInvoker disabled. Any throwable
                // inside is handed to CrashGuard under that class instead of leaving run().
                if (!CrashGuard.isDisabled(ListenerInvoker::class.java)) {
                    try {
                        val listenerClass = invoker.listenerClass
                        val proxy = Proxy.newProxyInstance(
                            listenerClass.getClassLoader(),
                            arrayOf<Class<*>>(listenerClass),
                            ProxyHandler(
                                invoker,
                                runnable,
                                0,
                            ),
                        )
                        val arguments = invoker.argumentBuilder.build(parameters, positionFlags)
                        ReflectionUtils.invoke(
                            invoker.targetClass,
                            invoker.method,
                            if (!CrashGuard.isDisabled(invoker)) {
                                try {
                                    invoker.target
                                } catch (error: Throwable) {
                                    CrashGuard.handleThrowable(invoker, error)
                                    null
                                }
                            } else {
                                null
                            },
                            arguments,
                            proxy,
                        )
                    } catch (error: Throwable) {
                        CrashGuard.handleThrowable(ListenerInvoker::class.java, error)
                    }
                }
            }

            5 -> {
                // Selector 5 differs from 4 in two ways. The runnable reaches ProxyHandler wrapped
                // in a one-element array, and no call is made when buildArguments returns null.
                val invoker = first as EventListenerInvoker
                val runnable = second as Runnable
                val parameters = third as CallParameters
                val positionFlags = fourth as ArrayList<*>
                if (!CrashGuard.isDisabled(EventListenerInvoker::class.java)) {
                    try {
                        val listenerClass = invoker.listenerClass
                        val proxy = Proxy.newProxyInstance(
                            listenerClass.getClassLoader(),
                            arrayOf<Class<*>>(listenerClass),
                            ProxyHandler(
                                invoker,
                                arrayOf<Any?>(runnable),
                                1,
                            ),
                        )
                        val arguments = invoker.buildArguments(
                            parameters,
                            positionFlags,
                        )
                        // A null argument list skips the invocation quietly; nothing is reported
                        // to CrashGuard for it.
                        if (arguments != null) {
                            ReflectionUtils.invoke(
                                invoker.targetClass,
                                invoker.method,
                                if (!CrashGuard.isDisabled(
                                        invoker,
                                    )
                                ) {
                                    try {
                                        invoker.target
                                    } catch (error: Throwable) {
                                        CrashGuard.handleThrowable(invoker, error)
                                        null
                                    }
                                } else {
                                    null
                                },
                                arguments,
                                proxy,
                            )
                        }
                    } catch (error: Throwable) {
                        CrashGuard.handleThrowable(EventListenerInvoker::class.java, error)
                    }
                }
            }

            6 -> {
                // Selector 6: sends a request error for a CompatWebViewClient over the
                // request-error channel. The reply goes to a ChannelReply that wraps a fresh
                // Completion.
                val completion = Completion(20)
                val client = first as CompatWebViewClient
                val api = client.api
                val rawWebView = second as WebView
                val resourceRequest = third as WebResourceRequest
                val error = fourth as ResourceErrorCompat
                val registrar = api.registrar
                val codec = registrar.getCodec()
                // A new MessageChannel is created for each event on the registrar's messenger and
                // codec. The list order (client, web view, request, error) is the order the
                // receiving handler gets, so reordering it changes what arrives at each position.
                MessageChannel(
                    registrar.messenger as MessageSender,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestErrorCompat",
                    codec,
                    null,
                    6,
                )
                    .send(
                        ListUtils.of(
                            client,
                            rawWebView,
                            resourceRequest,
                            error,
                        ),
                        ChannelReply(
                            completion,
                            29,
                        ),
                    )
            }

            7 -> {
                // Selectors 7 to 9 hand the event straight to the matching API method for a
                // CompatWebViewClient. A fresh Completion is passed as the last argument.
                val completion = Completion(20)
                val client = first as CompatWebViewClient
                client.api.onReceivedHttpError(
                    client,
                    second as WebView,
                    third as WebResourceRequest,
                    fourth as WebResourceResponse,
                    completion,
                )
            }

            8 -> {
                val completion = Completion(20)
                val client = first as CompatWebViewClient
                client.api.onFormResubmission(
                    client,
                    second as WebView,
                    third as Message,
                    fourth as Message,
                    completion,
                )
            }

            9 -> {
                val completion = Completion(20)
                val client = first as CompatWebViewClient
                client.api.onReceivedSslError(
                    client,
                    second as WebView,
                    third as SslErrorHandler,
                    fourth as SslError,
                    completion,
                )
            }

            10 -> {
                // Selectors 10, 11 and 13 do the same for a PlatformWebViewClient, whose
                // Completion is constructed with a different value.
                val completion = Completion(21)
                val client = first as PlatformWebViewClient
                client.api.onFormResubmission(
                    client,
                    second as WebView,
                    third as Message,
                    fourth as Message,
                    completion,
                )
            }

            11 -> {
                val completion = Completion(21)
                val client = first as PlatformWebViewClient
                client.api.onReceivedSslError(
                    client,
                    second as WebView,
                    third as SslErrorHandler,
                    fourth as SslError,
                    completion,
                )
            }

            12 -> {
                // Selector 12 mirrors selector 6 for a PlatformWebViewClient. It sends a platform
                // WebResourceError on the onReceivedRequestError channel and takes the reply
                // through ErrorReply.
                val completion = Completion(21)
                val client = first as PlatformWebViewClient
                val api = client.api
                val rawWebView = second as WebView
                val resourceRequest = third as WebResourceRequest
                val error = fourth as WebResourceError
                val registrar = api.registrar
                val codec = registrar.getCodec()
                MessageChannel(
                    registrar.messenger as MessageSender,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                    codec,
                    null,
                    6,
                )
                    .send(
                        ListUtils.of(
                            client,
                            rawWebView,
                            resourceRequest,
                            error,
                        ),
                        ErrorReply(
                            completion,
                            0,
                        ),
                    )
            }

            13 -> {
                val completion = Completion(21)
                val client = first as PlatformWebViewClient
                client.api.onReceivedHttpError(
                    client,
                    second as WebView,
                    third as WebResourceRequest,
                    fourth as WebResourceResponse,
                    completion,
                )
            }

            14 -> {
                // Selector 14: predicts an event type from the JSON in first, the string in second
                // and the listener's screen name. It logs the predicted type under the event name
                // in fourth.
                val oTypes = first as JSONObject
                val context = second as String
                val appEvent = third as ClickListener
                val eventName = fourth as String
                // While CrashGuard has ClickListener disabled, this branch does nothing.
                if (CrashGuard.isDisabled(ClickListener::class.java)) {
                } else {
                    try {
                        // Ordinary exceptions during extraction, prediction or logging are dropped
                        // without a trace. Only other throwables, such as errors, reach
                        // CrashGuard.
                        try {
                            // The app name is lowercased with the default locale and feeds both
                            // the feature extraction and the text passed to the model.
                            val appId = AppUtils.getAppName(SdkContext.getContext()).lowercase(Locale.getDefault())
                            val arrayList = FeatureExtractor.extractFeatures(appId, oTypes)
                            val preferredEventName = FeatureExtractor.buildText(
                                context,
                                appEvent.screenName,
                                appId,
                            )
                            // A null feature list ends the branch without predicting or logging.
                            if (arrayList != null) {
                                // predict gets one feature row and one text in parallel
                                // single-element arrays. A null result returns from run() without
                                // logging; otherwise the first entry is taken as the type.
                                val eventTypeMap =
                                    ModelRunner.predict(
                                        2,
                                        arrayOf(
                                            arrayList,
                                        ),
                                        arrayOf<String>(
                                            preferredEventName,
                                        ),
                                    )
                                eventTypeMap
                                    ?: return
                                val eventType = eventTypeMap[0]
                                EventLogger.log(eventName, eventType)
                                // Every prediction is logged, but only types other than "other"
                                // are cached, together with the string from second and the
                                // features.
                                if (eventType != "other") {
                                    FeatureExtractor.cacheResult(
                                        eventType,
                                        context,
                                        arrayList,
                                    )
                                }
                            }
                        } catch (e: Exception) {
                        }
                    } catch (error: Throwable) {
                        CrashGuard.handleThrowable(ClickListener::class.java, error)
                    }
                }
            }

            15 -> {
                // Same delivery as selector 1: fourth, then second and third, go to the held sink.
                val sink = (first as SinkHolder).sink
                val identifier = third as String
                sink.deliver(
                    fourth,
                    second as String,
                    identifier,
                )
            }

            16 -> {
                // Selector 16: cancels the work spec id from the generational id on every
                // scheduler, then passes the same list to Schedulers.schedule. Each entry is
                // dereferenced with !!, so the list must hold no nulls.
                val workList = first as List<Scheduler?>
                val it = workList.iterator()
                while (it.hasNext()) {
                    it.next()!!.cancel(
                        (second as WorkGenerationalId).workSpecId,
                    )
                }
                // Cancellation finishes on all schedulers before the schedule pass starts, so each
                // scheduler drops what it held for this spec first.
                Schedulers.schedule(third as Configuration, fourth as WorkDatabase, workList)
            }

            else -> {
                // Any other selector: runs the aggregations in third against the query spec in
                // second, and completes the TaskCompletionSource in fourth with the outcome.
                val dataSource = first as QueryClient
                val user = second as QuerySpec
                val aggregations = third as AggregateFieldList
                val taskSource = fourth as TaskCompletionSource<Any?>
                val pair = dataSource.remoteStore.state
                // When the remote store is offline, no request is built and the task fails at once
                // with UNAVAILABLE. The listeners at the end still forward that failure to
                // taskSource.
                val continueWithTask: Task<Any?> = if (pair.isOnline) {
                    val datastore = pair.datastore as Datastore
                    val serializer = datastore.serializer
                    // The target is built once per spec from its sort order and then reused.
                    // Locking on the spec stops concurrent runs from building it twice.
                    val result2 = synchronized(user) {
                        if (user.cachedTarget == null) {
                            user.cachedTarget = user.toTarget(user.sortOrder)
                        }
                        user.cachedTarget
                    }
                    val queryTarget = serializer.encodeQueryTarget(result2)
                    // Maps each server-side alias to the requested aggregate's alias.
                    val hashMap = HashMap<String, String>()
                    val queryBuilder = AggregationQueryProto.newBuilder()
                    val structuredQuery = queryTarget.getStructuredQuery()
                    queryBuilder.d()
                    AggregationQueryProto.setStructuredQuery(queryBuilder.b as AggregationQueryProto, structuredQuery)
                    val aggregationsList = ArrayList<AggregationProto>()
                    // hashSet holds aliases already sent, and i is the next number to use.
                    // Example: aliases a, b, a, c give aggregate_1 for a and aggregate_2 for b,
                    // skip the second a without using a number, then give aggregate_3 for c. Only
                    // the first field with a given alias is sent, whatever its kind.
                    val hashSet = HashSet<String>()
                    var nextIndex = 0
                    var i = 1
                    for (aggregateField in aggregations as ArrayList<AggregateField>) {
                        if (hashSet.contains(aggregateField.alias)) {
                            nextIndex = i
                        } else {
                            hashSet.add(aggregateField.alias)
                            nextIndex = i + 1
                            val alias = "aggregate_$i"
                            hashMap[alias] = aggregateField.alias
                            val aggregation = AggregationProto.newBuilder()
                            val field = FieldReferenceProto.newBuilder()
                            val path = aggregateField.getFieldPath()
                            field.d()
                            FieldReferenceProto.setFieldPath(field.b as FieldReferenceProto, path)
                            val fieldReference = field.b() as FieldReferenceProto
                            // Count is sent as the default CountProto with no field. Sum and
                            // average each carry the field reference built above.
                            if (aggregateField is CountField) {
                                val count = CountProto.getDefaultInstance()
                                aggregation.d()
                                AggregationProto.setCount(aggregation.b as AggregationProto, count)
                            } else if (aggregateField is SumField) {
                                val sum = SumProto.newBuilder()
                                sum.d()
                                SumProto.setField(sum.b as SumProto, fieldReference)
                                val sumProto = sum.b() as SumProto
                                aggregation.d()
                                AggregationProto.setSum(aggregation.b as AggregationProto, sumProto)
                            } else {
                                // Any other aggregate kind throws out of run() before any task
                                // exists, so taskSource is not completed on this path.
                                if (aggregateField !is AverageField) {
                                    throw RuntimeException("Unsupported aggregation")
                                }
                                val avg = AvgProto.newBuilder()
                                avg.d()
                                AvgProto.setField(avg.b as AvgProto, fieldReference)
                                val avgProto = avg.b() as AvgProto
                                aggregation.d()
                                AggregationProto.setAvg(aggregation.b as AggregationProto, avgProto)
                            }
                            aggregation.d()
                            // Each sent aggregation carries its aggregate_N alias, which is the
                            // key under which hashMap records the caller's alias.
                            AggregationProto.setAlias(aggregation.b as AggregationProto, alias)
                            aggregationsList.add(aggregation.b() as AggregationProto)
                        }
                        i = nextIndex
                    }
                    queryBuilder.d()
                    AggregationQueryProto.addAllAggregations(queryBuilder.b as AggregationQueryProto, aggregationsList)
                    val aggregationQuery = queryBuilder.b() as AggregationQueryProto
                    val requestBuilder = AggregationRequestProto.newBuilder()
                    // The parent comes from the same encoded target that supplied the structured
                    // query, so both describe one query.
                    val parent = queryTarget.getParent()
                    requestBuilder.d()
                    AggregationRequestProto.setParent(requestBuilder.b as AggregationRequestProto, parent)
                    requestBuilder.d()
                    AggregationRequestProto.setAggregationQuery(requestBuilder.b as AggregationRequestProto, aggregationQuery)
                    val connection = datastore.connection
                    val method = FirestoreServiceProto.getRunAggregationQueryMethod()
                    val request = requestBuilder.b() as AggregationRequestProto
                    val source = TaskCompletionSource<Any?>()
                    // The call waits on the connection's channel task. ContinuationStep runs on
                    // the channel's serial executor, then CallCompleteListener runs on the
                    // connection's queue executor with source, whose task the next step waits on.
                    val channelTask = connection.channelTask
                    (channelTask.first as Task<Any?>).continueWithTask(
                        (channelTask.second as SerialExecutor).executor,
                        ContinuationStep(3, channelTask, method),
                    )
                        .addOnCompleteListener(
                            connection.queue.executor,
                            CallCompleteListener(connection, source, request, 3),
                        )
                    // The response is handled on the datastore's worker executor, with the
                    // datastore and alias map handed to that step. Its result or failure is what
                    // the listeners below forward.
                    source.getTask().continueWith(datastore.worker.executor, ContinuationStep(2, datastore, hashMap))
                        as Task<Any?>
                } else {
                    Tasks.forException<Any?>(
                        ServerException(
                            "Failed to get result from server.",
                            ErrorCode.UNAVAILABLE,
                        ),
                    )
                }
                // Success and failure both go to taskSource, so the caller's task always
                // completes once the aggregation task does.
                continueWithTask.addOnSuccessListener(
                    CompletionForwarder(
                        taskSource,
                    ),
                ).addOnFailureListener(
                    CompletionForwarder(
                        taskSource,
                    ),
                )
            }
        }
    }
}
