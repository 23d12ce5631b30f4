package async

import appinit.AppInitResult
import appinit.AppOptionsMessage
import appinit.CorePlugin
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource
import core.AppHandle
import java.util.concurrent.Executor

class SerialExecutor(@JvmField val executor: Executor)

/** Passes a task's success and failure on to [taskSource]. */
class CompletionForwarder(val taskSource: TaskCompletionSource<Any?>) : OnSuccessListener<Any?>, OnFailureListener {
    /**
     * setResult and setException throw IllegalStateException once [taskSource] is complete, so
     * forward each task only once.
     */
    override fun onSuccess(result: Any?) = taskSource.setResult(result)

    override fun onFailure(e: Exception) = taskSource.setException(e)
}

/** Completes [source] with [app]'s init result (kind 4). */
class TaskRunner(val plugin: CorePlugin, val app: AppHandle, val source: TaskCompletionSource<Any?>, val kind: Int) : Runnable {
    override fun run() {
        val options = app.options
        // The auth domain is read when this runs, not when it is queued, so a domain recorded in
        // between is included.
        source.setResult(
            AppInitResult(
                app.name,
                AppOptionsMessage(options.apiKey, options.appId, options.databaseUrl, options.messagingSenderId, options.projectId, options.storageBucket, options.trackingId, CorePlugin.authDomains[app.name]),
            ),
        )
    }
}
