package topics

import com.google.android.gms.internal.ads.zzfwh
import java.util.HashSet
import java.util.Objects

/**
 * Holds a list of topics.
 */
class TopicsHolder(@JvmField val topics: zzfwh<*>) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TopicsHolder) return false

        // Same size and the same elements, in any order.
        return topics.size == other.topics.size &&
                HashSet(topics) == HashSet(other.topics)

    }

    override fun hashCode(): Int {
        return Objects.hash(HashSet(topics))
    }

    override fun toString(): String {
        return "Topics=$topics"
    }
}
