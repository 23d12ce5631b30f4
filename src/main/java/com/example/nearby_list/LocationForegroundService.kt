package com.example.nearby_list

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import notifications.NotificationBuilder

/** Keeps the app in the foreground while it watches the device's location; action "STOP" ends it. */
class LocationForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a restart from START_STICKY the intent is null, which falls through to the
        // foreground path.
        if (intent?.action == "STOP") {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // The channel must exist before startForeground posts a notification on it.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Lokalizacja w tle", NotificationManager.IMPORTANCE_LOW))
        val builder = NotificationBuilder(this, CHANNEL_ID)
        builder.notification.icon = R.mipmap.ic_launcher
        builder.contentTitle = getString(R.string.app_name)
        builder.contentText = "Sprawdzam, czy jesteś blisko zadania"
        startForeground(NOTIFICATION_ID, builder.build())
        // Asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    companion object {
        const val CHANNEL_ID = "location_service_channel"
        const val NOTIFICATION_ID = 1
    }
}
