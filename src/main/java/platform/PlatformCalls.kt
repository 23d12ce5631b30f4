/*
 * Thin wrappers that start a foreground service and make the high-importance notification channel
 * with id geofence_channel.
 */
package platform

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

object PlatformCalls {
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        // Context.startForegroundService needs API level 26 or later.
        context.startForegroundService(intent)
    }

    /** The channel of the task notifications. */
    @JvmStatic
    fun geofenceChannel() = NotificationChannel("geofence_channel", "Zadania w pobliżu", NotificationManager.IMPORTANCE_HIGH)
}
