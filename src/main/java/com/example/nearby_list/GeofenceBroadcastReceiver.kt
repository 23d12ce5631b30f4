package com.example.nearby_list

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.GeofencingEvent
import locationservice.GeofencingClient
import notifications.NotificationBuilder
import platform.PlatformCalls

/** Posts the task notification of each geofence the device comes to, and answers its actions. */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Absent on geofence transitions; Kotlin's hashCode of a null id is 0.
        val id = intent.getStringExtra("taskId")
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        when (intent.action) {
            ACTION_COMPLETE -> {
                // Same id as the notify call in notifyTask, so this removes that task's
                // notification.
                notifications.cancel(id.hashCode())
                context.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE).edit().remove(id).apply()
                // The geofence is keyed by the task id; a missing id throws here, after the first
                // two steps have run.
                GeofencingClient(context).removeGeofences(listOf(id!!))
            }
            ACTION_SNOOZE -> {
                notifications.cancel(id.hashCode())
                val remind = Intent(context, GeofenceBroadcastReceiver::class.java).setAction(ACTION_REMIND).putExtra("taskId", id)
                // An inexact alarm one hour out (3_600_000 ms); request code +3 keeps it apart
                // from the content intent and the +1 and +2 actions.
                context.getSystemService(AlarmManager::class.java)!!.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 3_600_000L,
                    PendingIntent.getBroadcast(context, id.hashCode() + 3, remind, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
                )
            }
            ACTION_REMIND -> notifyTask(context, id!!)
            "ACTION_HITCHHIKE_LOCATION_UPDATE" -> {}
            else -> {
                // Null for an intent that carries no geofencing event, and such an intent is
                // dropped.
                val event = GeofencingEvent.fromIntent(intent) ?: return
                if (event.hasError()) {
                    Log.e("Geofence", "Geofencing error: ${event.errorCode}")
                    return
                }
                // Each request id is a task id, the same key used for the saved title and for
                // removal.
                event.triggeringGeofences?.forEach { notifyTask(context, it.requestId) }
            }
        }
    }

    /** Posts the task's notification as showNotification does, titled with the title saved for it. */
    private fun notifyTask(context: Context, id: String) {
        val title = context.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE).getString(id, null) ?: "Masz w pobliżu zadanie"
        // SINGLE_TOP with CLEAR_TOP hands the tap to a running activity's onNewIntent instead of
        // starting a new instance.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .putExtra("route", "/tasks")
            .putExtra("taskId", id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        fun action(action: String, code: Int) = PendingIntent.getBroadcast(
            context, code, Intent(context, GeofenceBroadcastReceiver::class.java).setAction(action).putExtra("taskId", id), flags)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists is allowed, so this runs before every post.
        manager.createNotificationChannel(PlatformCalls.geofenceChannel())
        val builder = NotificationBuilder(context, "geofence_channel")
        builder.notification.icon = R.mipmap.ic_launcher
        builder.contentTitle = NotificationBuilder.limitLength(title)
        builder.contentText = "Kliknij, aby zobaczyć szczegóły"
        builder.priority = 1
        builder.contentIntent = PendingIntent.getActivity(context, id.hashCode(), open, flags)
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true)
        builder.addAction(R.drawable.ic_task_action, "Ukończ", action(ACTION_COMPLETE, id.hashCode() + 1))
        builder.addAction(R.drawable.ic_task_action, "Odłóż (1h)", action(ACTION_SNOOZE, id.hashCode() + 2))
        manager.notify(id.hashCode(), builder.build())
    }

    companion object {
        const val ACTION_COMPLETE = "com.example.nearby_list.ACTION_COMPLETE"
        const val ACTION_SNOOZE = "com.example.nearby_list.ACTION_SNOOZE"
        const val ACTION_REMIND = "com.example.nearby_list.ACTION_REMIND"
    }
}
