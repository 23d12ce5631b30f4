/*
 * Checks that ScreenStateReceiver's register() adds one platform StateReceiver for screen on,
 * screen off and user present, and passes each broadcast on to the receivers in its map whose
 * filter matches. It also checks that two FlagRegistry flags change how it registers and
 * unregisters. Flags a test sets are cleared afterwards, so each test starts from whatever
 * defaults the registry holds.
 */
package screenstate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.internal.ads.zzbby
import config.FlagRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.WeakHashMap

@RunWith(RobolectricTestRunner::class)
class ScreenStateReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val flags = FlagRegistry.instance.reader.values

    @After
    fun clearFlags() = flags.clear()

    private fun registered() = shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is broadcast.StateReceiver }

    @Test
    fun registersOnceAndHandsMatchingBroadcastsOn() {
        val holder = ScreenStateReceiver()
        holder.register(app)
        // A second register() adds no second platform registration.
        holder.register(app)
        val wrapper = registered().single()
        assertEquals(Context.RECEIVER_EXPORTED, wrapper.flags and Context.RECEIVER_EXPORTED)
        for (action in listOf(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT)) {
            assertTrue(wrapper.intentFilter.hasAction(action))
        }
        val heard = ArrayList<String>()
        val listener = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { heard.add(intent.action!!) }
        }
        // A listener put straight into the receivers map with a SCREEN_OFF filter hears only
        // SCREEN_OFF of the two broadcasts.
        @Suppress("UNCHECKED_CAST")
        (holder.receivers as WeakHashMap<Any?, Any?>)[listener] = IntentFilter(Intent.ACTION_SCREEN_OFF)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(Intent.ACTION_SCREEN_OFF), heard)
    }

    @Test
    fun compatFlagOffUsesThePlainCallAndWeakRefsOffUnregistersFromThePlatform() {
        // With the compat-registration flag false, the receiver is registered without
        // RECEIVER_EXPORTED; with weak refs not set, unregister also removes the platform
        // registration.
        flags[zzbby.zzkY] = false
        val holder = ScreenStateReceiver()
        holder.register(app)
        assertEquals(0, registered().single().flags and Context.RECEIVER_EXPORTED)
        holder.unregister(app, holder.receiver as BroadcastReceiver)
        assertTrue(registered().isEmpty())
    }

    @Test
    fun weakRefsOnOnlyDropsTheMapEntry() {
        // With weak refs on, unregister only drops the listener's map entry, and the platform
        // registration stays.
        flags[zzbby.zzdZ] = true
        val holder = ScreenStateReceiver()
        holder.register(app)
        val listener = holder.receiver as BroadcastReceiver
        @Suppress("UNCHECKED_CAST")
        (holder.receivers as WeakHashMap<Any?, Any?>)[listener] = IntentFilter()
        holder.unregister(app, listener)
        assertTrue((holder.receivers as WeakHashMap<*, *>).isEmpty())
        assertEquals(1, registered().size)
    }
}
