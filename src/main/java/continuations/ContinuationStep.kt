package continuations

import async.SerialExecutor
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import common.Datastore
import firestorebackend.FirestoreChannel

/** Opens the call for [method] once the channel is there (kind 3). */
fun ContinuationStep(kind: Int, channelTask: Pair<Task<*>, SerialExecutor>, method: String) =
    Continuation<Any?, Task<Any?>> { Tasks.forResult((it.result as FirestoreChannel).newCall(method)) }

/** Maps the response's fields back to the caller's [aliases] (kind 2). */
fun ContinuationStep(kind: Int, datastore: Datastore, aliases: Map<String, String>) =
    Continuation<Any?, Any?> { task -> (task.result as Map<*, *>).entries.associate { aliases[it.key] to it.value } }
