package callbacks

import util.ChannelLog

/** Logs that the geofence of task [id] was added. */
class AddCallback(val id: String, val transitionType: Int, val kind: Int) {
    /**
     * [result] is not read, so the same line is logged whatever it holds.
     */
    fun invoke(result: Any?) = ChannelLog.log("Geofence Added: ", "$id (transitions $transitionType)", "Geofence")
}

/** Logs that the geofence of task [id] was removed. */
class RemovalCallback(val id: String, val kind: Int) {
    fun invoke(result: Any?) = ChannelLog.log("Geofence Removed: ", id, "Geofence")
}

/** Logs that every geofence was removed. */
class RemoveAllCallback(val kind: Int) {
    fun invoke(result: Any?) = ChannelLog.log("All Geofences Removed", "", "Geofence")
}

interface ResultConsumer {
    fun accept(value: Any?)
}

/** The completion a WebView client event is given: a failed reply is logged. */
class Completion(val kind: Int) {
    fun invoke(result: Result<Unit>) {
        // A success does nothing; only a failure is logged, with its exception.
        result.exceptionOrNull()?.let { android.util.Log.e("WebViewClient", "Dart side failed: ${it.message}", it) }
    }
}
