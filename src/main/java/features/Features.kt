package features

import handlers.Handler
import reporting.Listener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface CollectionSetter {
    fun setCollectionEnabled(enabled: Boolean)
}

enum class ReportType { CrashReport, ErrorReport, AnrReport }

/** The report handler of each report type. */
object ReportRegistry {
    @JvmField
    val handlers = ConcurrentHashMap<ReportType, Handler>()

    @JvmStatic
    fun register(handler: Handler, type: ReportType) {
        // Replaces any handler already registered for [type].
        handlers[type] = handler
    }
}

/** Tells each of its listeners of a refresh. */
object Hub {
    @JvmField
    val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Iterates a snapshot, so listeners may add or remove themselves during a refresh.
     */
    @JvmStatic
    fun refresh() = listeners.forEach { it.onRefresh() }
}
