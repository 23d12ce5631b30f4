package query

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firestorebackend.FirestoreBackend
import queries.InstanceCache

/**
 * get reads the backend whichever source is passed.
 */
enum class Source { DEFAULT, SERVER, CACHE }

enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

enum class ErrorCode { UNAVAILABLE }

/**
 * code tells failures apart; UNAVAILABLE is its only value.
 */
class ServerException(message: String, val code: ErrorCode) : Exception(message)

/** The documents of a query, by id. */
class QuerySnapshot(val documents: Map<String, Map<String, Any?>>)

/** A query over the documents of one collection of [firestore]'s database. */
class Query(val firestore: InstanceCache, val collectionId: String) {
    /** No document is cached on this device, so every source reads what the backend holds. */
    fun get(source: Source): Task<QuerySnapshot> =
        Tasks.forResult(QuerySnapshot(FirestoreBackend.documents("${firestore.documentsPath}/$collectionId")))
}

/** An aggregation the caller asks for, under its [alias]. */
abstract class AggregateField(val alias: String, private val fieldPath: String) {
    fun getFieldPath() = fieldPath
}

/**
 * Alias "count" with an empty field path, since a count reads no field.
 */
class CountField : AggregateField("count", "")

/**
 * SumField("price") has alias sum_price and field path price.
 */
class SumField(field: String) : AggregateField("sum_$field", field)

/**
 * AverageField("price") has alias average_price and field path price.
 */
class AverageField(field: String) : AggregateField("average_$field", field)

typealias AggregateFieldList = ArrayList<AggregateField>
