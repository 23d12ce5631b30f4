/*
 * Three small list helpers: one maps a collection through a ValueMapper, one makes a read-only
 * copy, one lists varargs in order.
 */
package lists

import functions.ValueMapper
import java.util.Collections

object Streams {
    @JvmStatic
    fun transform(collection: Collection<*>, mapper: ValueMapper): List<Any?> = collection.map { mapper.apply(it) }
}

/**
 * copyOf fills a new ArrayList before wrapping it, so later changes to the source collection do
 * not show through.
 */
object Flows {
    /** An unmodifiable copy. */
    @JvmStatic
    fun copyOf(values: Collection<*>): List<Any?> = Collections.unmodifiableList(ArrayList(values))
}

object ListUtils {
    @JvmStatic
    fun of(vararg items: Any?): List<Any?> = items.toList()
}
