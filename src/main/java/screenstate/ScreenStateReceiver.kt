/*
 * Registers a StateReceiver for screen-on, screen-off and user-present broadcasts, at most once
 * per instance, under the instance monitor. register reads two flags from FlagRegistry: one
 * chooses the registration path and the other is stored in useWeakRefs, which unregister later
 * uses to choose between removing from the weak map and unregistering from the Context. The second
 * constructor puts a context, tag, callback and two booleans into the same fields. Because it sets
 * registered to canRead, a true canRead makes register return at once.
 */
package screenstate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import broadcast.StateReceiver
import com.google.android.gms.internal.ads.zzbby
import compat.ReceiverRegistration
import config.FlagRegistry
import helper.HelperCallback
import java.util.WeakHashMap

class ScreenStateReceiver {
    @JvmField
    var registered = false
    @JvmField
    val receivers: Any
    @JvmField
    val receiver: Any?
    @JvmField
    var appContext: Context? = null
    @JvmField
    var useWeakRefs = false

    constructor() {
        registered = false
        receivers = WeakHashMap<Any?, Any?>()
        receiver = StateReceiver(this, 3)
    }

    constructor(context: Context, tag: String?, callback: HelperCallback, canRead: Boolean, write: Boolean) {
        this.appContext = context
        this.receiver = tag
        this.receivers = callback
        this.registered = canRead
        this.useWeakRefs = write
    }

    @Synchronized
    fun register(context: Context?) {
        if (registered) {
            return
        }

        // If the application context is null, the passed context is used instead; a null context
        // throws at the !!.
        appContext = context!!.applicationContext

        if (appContext == null) {
            appContext = context
        }
        zzbby.zza(appContext)
        useWeakRefs = FlagRegistry.instance.reader.get(zzbby.zzdZ) as Boolean
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.SCREEN_ON")
        intentFilter.addAction("android.intent.action.SCREEN_OFF")
        intentFilter.addAction("android.intent.action.USER_PRESENT")
        val useCompatRegistration = FlagRegistry.instance.reader.get(zzbby.zzkY) as Boolean

        // The compat helper is used only on API 33+ and when its flag is on.
        if (useCompatRegistration && Build.VERSION.SDK_INT >= 33) {
            ReceiverRegistration.register(appContext, receiver as StateReceiver?, intentFilter)
        } else {
            appContext!!.registerReceiver(receiver as StateReceiver?, intentFilter)
        }
        registered = true
    }

    @Synchronized
    fun unregister(context: Context?, receiver: BroadcastReceiver?) {
        if (useWeakRefs) {
            @Suppress("UNCHECKED_CAST")
            (receivers as WeakHashMap<Any?, Any?>).remove(receiver)
        } else {
            context!!.unregisterReceiver(receiver)
        }
    }
}
