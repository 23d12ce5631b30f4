/*
 * Forwards WebView client callbacks to the Dart side over message channels. A WebViewClient
 * subclass receives each callback and runs a TaskRunnable with a numbered kind. WebViewClientApi
 * sends an event as a four-item list on a channel named after that event. ChannelReply turns the
 * Dart reply into a Result for the caller's Completion. ProxyRegistrar holds the messenger and the
 * one codec every channel uses.
 */
package webview

import android.net.http.SslError
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.tasks.TaskRunnable
import callbacks.Completion
import common.MessageChannel
import compat.ResourceErrorCompat
import engine.BinaryMessenger
import engine.MessageCodec
import lists.ListUtils

/** What the WebView classes share: the messenger to the Dart side and its codec. */
class ProxyRegistrar(val messenger: BinaryMessenger) {
    /**
     * Created once per registrar, so every channel send goes through the same codec instance.
     */
    private val codec = MessageCodec()

    fun getCodec() = codec
}

/** Sends a WebView client's events to the Dart side. */
class WebViewClientApi(val registrar: ProxyRegistrar) {
    /**
     * Opens a new channel object for each event, named by the fixed prefix plus the event name,
     * for example ...WebViewClient.onReceivedSslError. The arguments always go as [client, view,
     * a, b].
     */
    private fun send(event: String, client: WebViewClient, view: WebView, a: Any?, b: Any?, completion: Completion) {
        MessageChannel(registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.$event", registrar.getCodec(), null, 6)
            .send(ListUtils.of(client, view, a, b), ChannelReply(completion, 29))
    }

    /**
     * Each event method fills the a and b slots in its own parameter order. For example,
     * onReceivedHttpError sends [client, view, request, response].
     */
    fun onReceivedHttpError(client: WebViewClient, view: WebView, request: WebResourceRequest, response: WebResourceResponse, completion: Completion) =
        send("onReceivedHttpError", client, view, request, response, completion)

    fun onFormResubmission(client: WebViewClient, view: WebView, dontResend: Message, resend: Message, completion: Completion) =
        send("onFormResubmission", client, view, dontResend, resend, completion)

    fun onReceivedSslError(client: WebViewClient, view: WebView, handler: SslErrorHandler, error: SslError, completion: Completion) =
        send("onReceivedSslError", client, view, handler, error, completion)
}

/** Reads the Dart side's reply: a missing reply is a connection error, three values an error, else success. */
class ChannelReply(val completion: Completion, val kind: Int) : (Any?) -> Unit {
    /**
     * A null reply means the Dart side never answered, so it completes as a connection failure.
     */
    override fun invoke(reply: Any?) {
        // A non-null reply that is not a List throws ClassCastException here instead of
        // completing.
        val values = reply as List<*>?
        completion.invoke(
            when {
                values == null -> Result.failure(IllegalStateException("Unable to establish connection on channel."))
                // Any list with more than one item is read as an error, with its first two items
                // as code and message. For example, ["bad", "oops", null] fails with "bad: oops".
                // An empty or one-item list is a success.
                values.size > 1 -> Result.failure(IllegalStateException("${values[0]}: ${values[1]}"))
                else -> Result.success(Unit)
            },
        )
    }
}

/**
 * Another name for ChannelReply, so replies are read the same way.
 */
typealias ErrorReply = ChannelReply

/** The compat client: its events are kinds 6 to 9 of TaskRunnable. */
class CompatWebViewClient(val api: WebViewClientApi) : WebViewClient() {
    /**
     * Wraps the platform error in ResourceErrorCompat before running kind 6. The platform client
     * passes the error as is at kind 12.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) =
        TaskRunnable(this, view, request, ResourceErrorCompat(error), 6).run()

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) =
        TaskRunnable(this, view, request, response, 7).run()

    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) = TaskRunnable(this, view, dontResend, resend, 8).run()

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) = TaskRunnable(this, view, handler, error, 9).run()
}

/** The platform client: its events are kinds 10 to 13 of TaskRunnable. */
class PlatformWebViewClient(val api: WebViewClientApi) : WebViewClient() {
    /**
     * The kinds here follow a different order from the compat client. For example, form
     * resubmission is 10 here but 8 there.
     */
    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) = TaskRunnable(this, view, dontResend, resend, 10).run()

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) = TaskRunnable(this, view, handler, error, 11).run()

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) =
        TaskRunnable(this, view, request, error, 12).run()

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) =
        TaskRunnable(this, view, request, response, 13).run()
}
