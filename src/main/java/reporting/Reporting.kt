package reporting

/** Hears the hub's refreshes, and counts them. */
class Listener {
    /**
     * Volatile, so readers see the latest count; the increment is still a separate read and write.
     */
    @Volatile
    var refreshes = 0

    fun onRefresh() {
        refreshes++
    }
}

/** The reporting service; the crash guard blocks it after it throws. */
class Service
