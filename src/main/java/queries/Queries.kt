package queries

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firestorebackend.FirestoreBackend
import query.Query
import java.util.concurrent.ConcurrentHashMap

typealias AppHandle = core.AppHandle

/** The Firestore instance of an app. */
class InstanceCache private constructor(val app: AppHandle) {
    /**
     * Always the default database, e.g. project p gives projects/p/databases/(default)/documents.
     */
    val documentsPath = "projects/${app.options.projectId}/databases/(default)/documents"

    /** The query loaded under [name], or null. */
    fun getNamedQuery(name: String): Task<Query?> =
        Tasks.forResult(FirestoreBackend.namedQueries[name]?.let { Query(this, it) })

    companion object {
        // Keyed by app name, so handles with the same name share one instance.
        private val instances = ConcurrentHashMap<String, InstanceCache>()

        // ConcurrentMap.getOrPut keeps one instance under a race, though the factory may run
        // twice.
        @JvmStatic
        fun getInstance(app: AppHandle): InstanceCache = instances.getOrPut(app.name) { InstanceCache(app) }
    }
}

/** How to read: the source, and what pending server timestamps read as ("none", "estimate", "previous"). */
class QueryOptions(val source: String, val serverTimestampBehavior: String)
