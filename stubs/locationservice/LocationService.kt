// Stand-in for Google Play services' location service: the geofencing and fused location clients, and the device position they watch.
package locationservice

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

/** What the service watches for all apps on the device, and where the device stands. */
object LocationService {
    /** The service's limit of geofences at once. */
    const val MAX_GEOFENCES = 100

    class Watched(val geofence: Geofence, val intent: PendingIntent, var inside: Boolean)

    @JvmField
    val geofences = CopyOnWriteArrayList<Watched>()

    @JvmField
    val updates = CopyOnWriteArrayList<Pair<LocationRequest, PendingIntent>>()

    @JvmField
    var position: Location? = null

    private fun inside(geofence: Geofence, here: Location?): Boolean {
        here ?: return false
        val distance = FloatArray(1)
        Location.distanceBetween(geofence.latitude, geofence.longitude, here.latitude, here.longitude, distance)
        return distance[0] <= geofence.radius
    }

    /** Sends [watched]'s PendingIntent the transition intent that GeofencingEvent.fromIntent reads. */
    private fun send(context: Context, watched: Watched, transition: Int, here: Location) {
        val parcel = Parcel.obtain()
        (watched.geofence as Parcelable).writeToParcel(parcel, 0)
        val geofence = parcel.marshall()
        parcel.recycle()
        val event = Intent()
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(geofence))
            .putExtra("com.google.android.location.intent.extra.triggering_location", here)
        watched.intent.send(context, 0, event)
    }

    /** Moves the device; each geofence it enters or leaves hears of it, where its transition types ask for that. */
    fun moveTo(context: Context, latitude: Double, longitude: Double) {
        val here = Location("gps").apply {
            this.latitude = latitude
            this.longitude = longitude
        }
        position = here
        for (watched in geofences) {
            val now = inside(watched.geofence, here)
            if (now != watched.inside) {
                watched.inside = now
                val transition = if (now) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
                // Only enter and exit are sent here, on moveTo or an initial enter trigger; unlike
                // Play services, this stub sends no dwell transitions and never expires a
                // geofence.
                if (watched.geofence.transitionTypes and transition != 0) send(context, watched, transition, here)
            }
        }
    }

    fun add(context: Context, request: GeofencingRequest, intent: PendingIntent): Task<Void?> {
        val ids = request.geofences.map { it.requestId }
        // Play services fails this with an ApiException carrying the too-many-geofences status
        // code; this stub fails with an IllegalStateException whose message names that code.
        if (geofences.count { it.geofence.requestId !in ids } + ids.size > MAX_GEOFENCES) {
            return Tasks.forException(IllegalStateException("GEOFENCE_TOO_MANY_GEOFENCES"))
        }
        remove { it.geofence.requestId in ids }
        for (geofence in request.geofences) {
            val watched = Watched(geofence, intent, inside(geofence, position))
            geofences.add(watched)
            if (watched.inside && request.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0) {
                send(context, watched, Geofence.GEOFENCE_TRANSITION_ENTER, position!!)
            }
        }
        return Tasks.forResult(null)
    }

    fun remove(which: (Watched) -> Boolean): Task<Void?> {
        geofences.removeAll(geofences.filter(which).toSet())
        return Tasks.forResult(null)
    }
}

/**
 * Play services' geofencing client requires the ACCESS_FINE_LOCATION permission; this stub checks
 * no permission at all.
 */
class GeofencingClient(private val context: Context) {
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void?> =
        LocationService.add(context, request, pendingIntent)

    fun removeGeofences(ids: List<String>): Task<Void?> = LocationService.remove { it.geofence.requestId in ids }

    fun removeGeofences(pendingIntent: PendingIntent): Task<Void?> = LocationService.remove { it.intent == pendingIntent }
}

class FusedLocationClient(private val context: Context) {
    fun requestLocationUpdates(request: LocationRequest, pendingIntent: PendingIntent): Task<Void?> {
        LocationService.updates.removeAll { it.second == pendingIntent }
        LocationService.updates.add(request to pendingIntent)
        return Tasks.forResult(null)
    }
}
