package location

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.Priority

/** The location service's request to watch [geofences]; [tag] names no one here. */
fun GeofenceRequest(initialTrigger: Int, tag: String?, geofences: List<Geofence>): GeofencingRequest =
    GeofencingRequest.Builder().setInitialTrigger(initialTrigger).addGeofences(geofences).build()

object Priorities {
    /** Rejects what is not a location priority. */
    @JvmStatic
    fun check(priority: Int): Int {
        // Only the four Priority constants pass. Any other value throws IllegalArgumentException
        // naming it.
        require(
            priority == Priority.PRIORITY_HIGH_ACCURACY || priority == Priority.PRIORITY_BALANCED_POWER_ACCURACY ||
                priority == Priority.PRIORITY_LOW_POWER || priority == Priority.PRIORITY_PASSIVE
        ) { "priority $priority must be a Priority.PRIORITY_* constant" }
        // Returns its input, so a value can be checked and passed on in one expression.
        return priority
    }
}
