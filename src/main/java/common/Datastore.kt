package common

import async.SerialExecutor
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import firestorebackend.FirestoreCall
import local.Target
import protos.QueryTargetProto
import protos.StructuredQueryProto

/** Encodes targets for the database at [databasePath]. */
class Serializer(val databasePath: String) {
    /**
     * [target] must not be null; its parent is appended to databasePath with nothing in between.
     */
    fun encodeQueryTarget(target: Target?) =
        QueryTargetProto(databasePath + target!!.parent, StructuredQueryProto(target.collectionId, target.orderBy))
}

/** The connection to the backend: the task of its channel with the executor to open calls on, and its queue. */
class Connection(val channelTask: Pair<Task<*>, SerialExecutor>, val queue: SerialExecutor)

class Datastore(val serializer: Serializer, val connection: Connection, val worker: SerialExecutor)

/** Sends [request] on the opened call and completes [source] with the response (kind 3). */
class CallCompleteListener(val connection: Connection, val source: TaskCompletionSource<Any?>, val request: Any?, val kind: Int) :
    OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // A failed open passes its exception on without sending [request].
        if (!task.isSuccessful) return source.setException(task.exception!!)
        try {
            // Anything execute throws completes [source] instead of escaping the listener.
            source.setResult((task.result as FirestoreCall).execute(request))
        } catch (e: Exception) {
            source.setException(e)
        }
    }
}
