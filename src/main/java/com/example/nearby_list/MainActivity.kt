package com.example.nearby_list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.nearby.channel.TaskCallbackHandler
import engine.FlutterEngine
import locationservice.FusedLocationClient
import locationservice.GeofencingClient

/** The app's activity: it holds the location clients and answers the Dart side's geofence channel. */
class MainActivity : Activity() {
    /**
     * Set in onCreate; touching either before then throws UninitializedPropertyAccessException.
     */
    lateinit var geofencingClient: GeofencingClient
    lateinit var fusedLocationClient: FusedLocationClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        geofencingClient = GeofencingClient(this)
        fusedLocationClient = FusedLocationClient(this)
        FlutterEngine.setMethodCallHandler(CHANNEL, TaskCallbackHandler(this, 0))
    }

    /** A notification tapped while the activity runs brings its task id here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the tapped notification's route and taskId, not the launch
        // intent.
        setIntent(intent)
    }

    companion object {
        /**
         * Must match the channel name the Dart side uses.
         */
        const val CHANNEL = "com.example.nearby_list/geofence"

        /** Request code of the PendingIntent that geofence transitions are sent to. */
        @JvmField
        val geofenceCode = 0
    }
}
