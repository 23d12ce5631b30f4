package conversion

import query.QuerySnapshot
import query.ServerTimestampBehavior
import query.Source
import java.util.Locale

object Converters {
    /**
     * Upper-cases with Locale.ROOT, so "cache" gives CACHE in any locale; an unknown name throws
     * IllegalArgumentException.
     */
    @JvmStatic
    fun toSource(source: String): Source = Source.valueOf(source.uppercase(Locale.ROOT))

    @JvmStatic
    fun toServerTimestampBehavior(behavior: String): ServerTimestampBehavior = ServerTimestampBehavior.valueOf(behavior.uppercase(Locale.ROOT))

    /** The snapshot message: each document's id and data, read with [behavior]. */
    @JvmStatic
    fun toSnapshotMessage(snapshot: QuerySnapshot, behavior: ServerTimestampBehavior): Map<String, Any?> = mapOf(
        "documents" to snapshot.documents.map { (id, data) -> mapOf("id" to id, "data" to data) },
        "serverTimestampBehavior" to behavior.name,
    )
}
