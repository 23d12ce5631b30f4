/*
 * Acts as a script-driven harness rather than an assertion test: it starts MainActivity, then
 * replays command lines and prints what the app does after each one. Lines beginning with @ move
 * the device location, press or tap a notification, or advance time. Every other line becomes a
 * method call on MainActivity.CHANNEL with key=value arguments. After each line, host pumps the
 * main looper, runs services started meanwhile, fires alarms now due, and prints notifications it
 * has not shown before.
 */
package com.example.nearby_list

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import engine.FlutterEngine
import engine.MethodReply
import locationservice.LocationService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.TimeUnit

/** Starts the app as Android and the Dart side would, and sends it the calls of the file -Dcalls names (README.md). */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private var passed = 0L
    /**
     * An identity set, so each Notification object is printed once; a reposted notification is a
     * new object and is printed again.
     */
    private val seen = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
    /**
     * One controller per service class, created on the first start intent and reused, so later
     * intents reach the same service instance.
     */
    private val services = HashMap<String, ServiceController<LocationForegroundService>>()

    /**
     * "5" becomes Int 5, "2.5" becomes Double 2.5, and anything else stays a String.
     */
    private fun value(text: String): Any = text.toIntOrNull() ?: text.toDoubleOrNull() ?: text

    private fun host() {
        ShadowLooper.idleMainLooper()
        while (true) {
            // Drains every queued service start in order, creating the service once and delivering
            // each intent through startCommand.
            val intent = shadowOf(app).nextStartedService ?: break
            println("   service started: ${intent.component?.shortClassName} action=${intent.action}")
            services.getOrPut(intent.component!!.className) { Robolectric.buildService(LocationForegroundService::class.java, intent).create() }
                .withIntent(intent).startCommand(0, 1)
        }
        ShadowLooper.idleMainLooper()
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        // Fires each alarm whose trigger time falls within real time plus simulated time, idling
        // after each one, since firing can queue further work.
        while (alarms.peekNextScheduledAlarm()?.let { it.triggerAtMs <= System.currentTimeMillis() + passed } == true) {
            alarms.nextScheduledAlarm!!.operation!!.send()
            ShadowLooper.idleMainLooper()
        }
        // seen.add returns false for notifications that were already printed, so only new ones
        // pass the filter.
        for (n in shadowOf(notifications).allNotifications.filter { seen.add(it) }) {
            val extras = n.extras
            println("   notification [${n.channelId}] ${extras.getString(Notification.EXTRA_TITLE)} / ${extras.getString(Notification.EXTRA_TEXT)} actions=${n.actions?.map { it.title }}")
        }
    }

    @Test
    fun launch() {
        ShadowLog.stream = System.out
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        for (line in File(System.getProperty("calls")!!).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "@at" -> LocationService.moveTo(app, words[1].toDouble(), words[2].toDouble())
                "@press" -> shadowOf(notifications).getNotification(words[1].hashCode())!!.actions
                    .first { it.title == line.substringAfter(words[1]).trim() }.actionIntent.send()
                "@tap" -> {
                    shadowOf(notifications).getNotification(words[1].hashCode())!!.contentIntent.send()
                    // The tap's started activity intent is delivered to the running activity as a
                    // new intent.
                    activity.newIntent(shadowOf(app).nextStartedActivity)
                }
                "@later" -> {
                    passed += TimeUnit.MINUTES.toMillis(words[1].toLong())
                    // Advances the main looper by the same number of minutes that passed gained.
                    ShadowLooper.idleMainLooper(words[1].toLong(), TimeUnit.MINUTES)
                }
                else -> {
                    // Words are split on whitespace, so underscores stand for spaces:
                    // "title=Coffee_shop" becomes "title" to "Coffee shop", and "n=5" becomes "n"
                    // to 5.
                    val arguments = words.drop(1).associate { it.substringBefore('=') to value(it.substringAfter('=').replace('_', ' ')) }
                    FlutterEngine.invokeMethod(MainActivity.CHANNEL, words[0], arguments, object : MethodReply {
                        override fun success(value: Any?) = println("   reply: success($value)")
                        override fun error(details: Any?, code: String, message: String?) = println("   reply: error($code, $message)")
                        override fun notImplemented() = println("   reply: notImplemented")
                    })
                }
            }
            // Runs after every line, so effects such as service starts, alarms and notifications
            // are printed under the line that caused them.
            host()
        }
        activity.get().finish()
    }
}
