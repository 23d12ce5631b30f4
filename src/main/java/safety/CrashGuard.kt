package safety

import java.util.Collections

/** Blocks each class or object that threw, from then on. */
object CrashGuard {
    /**
     * Synchronized for concurrent adds and checks. Entries are never removed.
     */
    private val disabled = Collections.synchronizedSet(HashSet<Any>())

    @JvmStatic
    fun isDisabled(target: Any): Boolean = target in disabled

    @JvmStatic
    fun handleThrowable(target: Any, error: Throwable) {
        disabled.add(target)
    }
}
