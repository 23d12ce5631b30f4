/*
 * Drives MainActivity's method channel the way the Dart side would, through
 * FlutterEngine.invokeMethod, and checks what each call leaves in shared preferences,
 * LocationService, notifications, alarms and started services. LocationService keeps its state in
 * a process-wide object, so start() resets it and grants fine location before the activity is
 * built. Some tests revoke that permission midway to check the denied path. call() runs the main
 * looper and flattens each reply into a string the asserts can compare.
 */
package com.example.nearby_list

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationRequest
import engine.FlutterEngine
import engine.MethodReply
import locationservice.LocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The file the activity stores each task title in, keyed by geofence id; the tests read titles
     * back from it directly.
     */
    private val prefs = app.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Without these resets, the previous test's geofences would still count toward
        // MAX_GEOFENCES, and a null position makes every new geofence start outside.
        LocationService.geofences.clear()
        LocationService.updates.clear()
        LocationService.position = null
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * reply stays none when nothing answers, as FlutterEngine does for an unknown channel, and an
     * error keeps only its code. The main looper is idled before reply is read, so answers and
     * side effects posted to the main thread land first.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>): String {
        var reply = "none"
        FlutterEngine.invokeMethod(MainActivity.CHANNEL, method, mapOf(*arguments), object : MethodReply {
            override fun success(value: Any?) { reply = "success($value)" }
            override fun error(details: Any?, code: String, message: String?) { reply = "error($code)" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        ShadowLooper.idleMainLooper()
        return reply
    }

    /**
     * Every geofence here has longitude 21.0 and a 100 m radius; title and transitionType come
     * only through more.
     */
    private fun add(id: String, lat: Double, vararg more: Pair<String, Any?>) =
        call("addGeofence", "id" to id, "lat" to lat, "lng" to 21.0, "radius" to 100.0, *more)

    private fun logs() = ShadowLog.getLogsForTag("Geofence").map { it.msg }

    @Test
    fun addGeofenceSavesTheTitleAndWatchesThePlace() {
        // Transition type 3 is ENTER (1) plus EXIT (2), and it reaches the Geofence unchanged.
        assertEquals("success(null)", add("milk", 52.0, "title" to "Mleko", "transitionType" to 3))
        assertEquals("Mleko", prefs.getString("milk", null))
        val geofence = LocationService.geofences.single().geofence
        assertEquals(listOf("milk", 3), listOf(geofence.requestId, geofence.transitionTypes))
        assertTrue("Geofence Added: milk (transitions 3)" in logs())
        assertEquals("success(null)", add("bread", 52.0))
        assertEquals("Zadanie", prefs.getString("bread", null))
        // Missing lng and radius give INVALID_ARGS, while the two calls below give the code
        // FlutterEngine.invokeMethod uses for a thrown RuntimeException.
        assertEquals("error(INVALID_ARGS)", call("addGeofence", "id" to "x", "lat" to 1.0))
        assertEquals("error(error)", add("x", 91.0))
        assertEquals("error(error)", add("x", 1.0, "transitionType" to 0))
        // milk and bread already count, so MAX_GEOFENCES - 2 more reach the limit exactly; the
        // next add is refused, and the refusal appears in the log.
        repeat(LocationService.MAX_GEOFENCES - 2) { add("t$it", 1.0) }
        add("one-too-many", 1.0)
        assertTrue("Geofence Add Failed: GEOFENCE_TOO_MANY_GEOFENCES" in logs())
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With the permission revoked, the call still succeeds and the title is saved, but no
        // geofence is registered.
        assertEquals("success(null)", add("unwatched", 1.0))
        assertEquals("Zadanie", prefs.getString("unwatched", null))
        assertTrue(LocationService.geofences.none { it.geofence.requestId == "unwatched" })
    }

    @Test
    fun removeGeofenceAndRemoveAllGeofences() {
        add("a", 1.0)
        add("b", 1.0)
        assertEquals("success(null)", call("removeGeofence", "id" to "a"))
        assertNull(prefs.getString("a", null))
        assertEquals(listOf("b"), LocationService.geofences.map { it.geofence.requestId })
        assertEquals("error(INVALID_ARGS)", call("removeGeofence"))
        assertEquals("success(null)", call("removeAllGeofences"))
        assertTrue(LocationService.geofences.isEmpty())
        assertTrue(logs().containsAll(listOf("Geofence Removed: a", "All Geofences Removed")))
    }

    @Test
    fun foregroundServiceStartsInTheForegroundAndStopsOnStop() {
        // Robolectric records started services without running them, so the test builds
        // LocationForegroundService from the captured intent and delivers the start command
        // itself.
        assertEquals("success(null)", call("startForegroundService"))
        val started = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(LocationForegroundService::class.java, started).create().startCommand(0, 1)
        assertEquals(LocationForegroundService.NOTIFICATION_ID, shadowOf(controller.get()).lastForegroundNotificationId)
        // Stopping arrives as a second start intent, which the service answers by leaving the
        // foreground and stopping itself.
        call("stopForegroundService")
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }

    @Test
    fun hitchhikingAsksForBalancedUpdatesOnlyWithPermission() {
        assertEquals("success(null)", call("startLocationHitchhiking"))
        val (request, intent) = LocationService.updates.single()
        // 180000 ms and 60000 ms are a three-minute interval and a one-minute fastest interval;
        // 102 is LocationRequest's balanced power accuracy priority.
        assertEquals("180000 60000 102", "${request.interval} ${request.fastestInterval} ${request.priority}")
        assertEquals("ACTION_HITCHHIKE_LOCATION_UPDATE", shadowOf(intent).savedIntent.action)
        assertEquals(1001, shadowOf(intent).requestCode)
        LocationService.updates.clear()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("success(null)", call("startLocationHitchhiking"))
        assertTrue(LocationService.updates.isEmpty())
    }

    @Test
    fun showNotificationPostsTheTaskAndItsLaunchIdIsReadOnce() {
        assertEquals("success(null)", call("showNotification", "id" to "t1", "title" to "Chleb"))
        val posted = shadowOf(notifications).getNotification("t1".hashCode())!!
        assertEquals("Chleb", posted.extras.getString("android.title"))
        assertEquals(listOf("Ukończ", "Odłóż (1h)"), posted.actions.map { it.title })
        assertEquals("error(INVALID_ARGS)", call("showNotification"))
        activity.intent = Intent().putExtra("taskId", "t1")
        // The launch intent's taskId is handed out once; the second read gives null.
        assertEquals("success(t1)", call("getLaunchNotification"))
        assertEquals("success(null)", call("getLaunchNotification"))
        assertEquals("notImplemented", call("openMap"))
    }

    @Test
    fun receiverPostsOnEnteringAndAnswersCompleteAndSnooze() {
        // milk is centred exactly where the device moves, distance 0, so it is entered; post lies
        // a degree of latitude away, so only one notification appears.
        add("milk", 52.0, "title" to "Mleko")
        add("post", 53.0, "title" to "Paczka")
        LocationService.moveTo(app, 52.0, 21.0)
        ShadowLooper.idleMainLooper()
        val posted = shadowOf(notifications).getNotification("milk".hashCode())!!
        assertEquals("Mleko", posted.extras.getString("android.title"))
        assertEquals(1, shadowOf(notifications).size())
        // actions[1] snoozes: the notification is cancelled and an alarm is set one hour ahead,
        // and the range allows 10 s for elapsed time.
        posted.actions[1].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertEquals(0, shadowOf(notifications).size())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 3_590_000L..3_600_000L)
        // Firing the alarm reposts the notification; its actions[0] then completes the task,
        // removing the notification, the stored title and the milk geofence, while post stays
        // watched.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        shadowOf(notifications).getNotification("milk".hashCode())!!.actions[0].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertEquals(0, shadowOf(notifications).size())
        assertNull(prefs.getString("milk", null))
        assertEquals(listOf("post"), LocationService.geofences.map { it.geofence.requestId })
    }
}
