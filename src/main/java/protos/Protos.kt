/*
 * Message classes shaped like protobuf messages, used to build a Firestore RunAggregationQuery
 * request. newBuilder wraps a default instance in a ProtoBuilder. The static setters change a
 * message directly, and ProtoBuilder copies the message first if b() has already handed it out.
 * The order the code needs is d() before changing builder.b and b() to take the message out.
 * Without d(), a change made after b() would reach the instance already returned.
 */
package protos

/** A message that its builder changes: [mutableCopy] gives a copy to change once it was built. */
abstract class ProtoMessage<M : ProtoMessage<M>> {
    abstract fun mutableCopy(): M
}

/** Builds [b]: [d] readies it for change, [b] builds it. */
class ProtoBuilder<M : ProtoMessage<M>>(@JvmField var b: M) {
    /**
     * Set by b() and cleared by d() once d() swaps in a copy.
     */
    private var built = false

    /**
     * Copies only when the current message was handed out, so repeated d() calls with no b()
     * between them make no copies.
     */
    fun d() {
        if (built) {
            b = b.mutableCopy()
            built = false
        }
    }

    /**
     * Returns the held instance itself, not a copy. It is kept from later edits only if the next
     * change is preceded by d().
     */
    fun b(): M {
        built = true
        return b
    }
}

data class FieldReferenceProto(var fieldPath: String = "") : ProtoMessage<FieldReferenceProto>() {
    override fun mutableCopy() = copy()

    companion object {
        @JvmStatic fun newBuilder() = ProtoBuilder(FieldReferenceProto())
        @JvmStatic fun setFieldPath(m: FieldReferenceProto, v: String) { m.fieldPath = v }
    }
}

object CountProto {
    /**
     * Returns the object itself, since the count message has no fields to set.
     */
    @JvmStatic fun getDefaultInstance() = this
}

data class SumProto(var field: FieldReferenceProto? = null) : ProtoMessage<SumProto>() {
    /**
     * The data-class copy is shallow, so the copy shares the same FieldReferenceProto object.
     */
    override fun mutableCopy() = copy()

    companion object {
        @JvmStatic fun newBuilder() = ProtoBuilder(SumProto())
        @JvmStatic fun setField(m: SumProto, v: FieldReferenceProto) { m.field = v }
    }
}

data class AvgProto(var field: FieldReferenceProto? = null) : ProtoMessage<AvgProto>() {
    override fun mutableCopy() = copy()

    companion object {
        @JvmStatic fun newBuilder() = ProtoBuilder(AvgProto())
        @JvmStatic fun setField(m: AvgProto, v: FieldReferenceProto) { m.field = v }
    }
}

/** One aggregation: exactly one of count, sum and avg, under its alias. */
data class AggregationProto(var alias: String = "", var count: CountProto? = null, var sum: SumProto? = null, var avg: AvgProto? = null) :
    ProtoMessage<AggregationProto>() {
    override fun mutableCopy() = copy()

    companion object {
        @JvmStatic fun newBuilder() = ProtoBuilder(AggregationProto())
        @JvmStatic fun setAlias(m: AggregationProto, v: String) { m.alias = v }
        // setCount, setSum and setAvg each clear the other two, so at most one is set. For
        // example, setSum after setCount leaves count null.
        @JvmStatic fun setCount(m: AggregationProto, v: CountProto) { m.count = v; m.sum = null; m.avg = null }
        @JvmStatic fun setSum(m: AggregationProto, v: SumProto) { m.sum = v; m.count = null; m.avg = null }
        @JvmStatic fun setAvg(m: AggregationProto, v: AvgProto) { m.avg = v; m.count = null; m.sum = null }
    }
}

/** What a query reads: the documents of one collection that have every field it orders by. */
data class StructuredQueryProto(val collectionId: String, val orderBy: List<String>)

/** A query target as sent: the parent path the query runs under, and the query. */
class QueryTargetProto(private val parent: String, private val structuredQuery: StructuredQueryProto) {
    fun getParent() = parent

    fun getStructuredQuery() = structuredQuery
}

data class AggregationQueryProto(var structuredQuery: StructuredQueryProto? = null, var aggregations: MutableList<AggregationProto> = ArrayList()) :
    ProtoMessage<AggregationQueryProto>() {
    /**
     * Also copies the aggregations list, because addAllAggregations appends in place and would
     * otherwise change the handed-out message's list too.
     */
    override fun mutableCopy() = copy(aggregations = ArrayList(aggregations))

    companion object {
        @JvmStatic fun newBuilder() = ProtoBuilder(AggregationQueryProto())
        @JvmStatic fun setStructuredQuery(m: AggregationQueryProto, v: StructuredQueryProto) { m.structuredQuery = v }
        // Appends without replacing, so two calls add both lists, duplicates included.
        @JvmStatic fun addAllAggregations(m: AggregationQueryProto, v: List<AggregationProto>) { m.aggregations.addAll(v) }
    }
}

/** The RunAggregationQuery request. */
data class AggregationRequestProto(var parent: String = "", var aggregationQuery: AggregationQueryProto? = null) :
    ProtoMessage<AggregationRequestProto>() {
    override fun mutableCopy() = copy()

    companion object {
        @JvmStatic fun newBuilder() = ProtoBuilder(AggregationRequestProto())
        @JvmStatic fun setParent(m: AggregationRequestProto, v: String) { m.parent = v }
        @JvmStatic fun setAggregationQuery(m: AggregationRequestProto, v: AggregationQueryProto) { m.aggregationQuery = v }
    }
}

/**
 * Returns only the method name as a string, not a gRPC method descriptor.
 */
object FirestoreServiceProto {
    @JvmStatic
    fun getRunAggregationQueryMethod() = "google.firestore.v1.Firestore/RunAggregationQuery"
}
