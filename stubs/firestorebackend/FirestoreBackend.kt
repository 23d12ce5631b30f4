// Stand-in for the Firestore backend: documents by collection, named queries, and the calls answered from them.
package firestorebackend

import protos.AggregationRequestProto
import java.util.concurrent.ConcurrentHashMap

object FirestoreBackend {
    /** Documents by collection path, then by id. */
    @JvmField
    val collections = ConcurrentHashMap<String, MutableMap<String, Map<String, Any?>>>()

    /** The collection id each named query reads. */
    @JvmField
    val namedQueries = ConcurrentHashMap<String, String>()

    fun put(collectionPath: String, id: String, data: Map<String, Any?>) {
        collections.getOrPut(collectionPath) { LinkedHashMap() }[id] = data
    }

    fun documents(collectionPath: String): Map<String, Map<String, Any?>> = LinkedHashMap(collections[collectionPath] ?: emptyMap())

    /** Each aggregation's result under its alias: a count, a sum (whole while every value is), or an average (null without values). */
    fun runAggregationQuery(request: AggregationRequestProto): Map<String, Any?> {
        val query = request.aggregationQuery!!
        val structured = query.structuredQuery!!
        val docs = documents("${request.parent}/${structured.collectionId}").values.filter { doc -> structured.orderBy.all { it in doc } }
        return query.aggregations.associate { aggregation ->
            val field = (aggregation.sum?.field ?: aggregation.avg?.field)?.fieldPath
            val numbers = docs.mapNotNull { it[field] as? Number }
            aggregation.alias to when {
                aggregation.count != null -> docs.size.toLong()
                // This Long sum wraps on overflow, where Firestore returns a double instead.
                aggregation.sum != null ->
                    if (numbers.all { it is Long || it is Int }) numbers.sumOf { it.toLong() } else numbers.sumOf { it.toDouble() }
                else -> if (numbers.isEmpty()) null else numbers.sumOf { it.toDouble() } / numbers.size
            }
        }
    }
}

/** A channel to the backend. */
class FirestoreChannel {
    fun newCall(method: String) = FirestoreCall(method)
}

/** One call of [method]. */
class FirestoreCall(val method: String) {
    fun execute(request: Any?): Any? {
        check(method == "google.firestore.v1.Firestore/RunAggregationQuery") { "Method not found: $method" }
        return FirestoreBackend.runAggregationQuery(request as AggregationRequestProto)
    }
}
