package broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import screenstate.ScreenStateReceiver
import java.util.WeakHashMap

/**
 * Hands each screen broadcast on to those of the holder's receivers whose filter matches it.
 */
class StateReceiver(val holder: ScreenStateReceiver, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Copied under the holder's lock, so receivers run unlocked and may register or unregister
        // meanwhile without breaking this loop.
        val targets = synchronized(holder) { HashMap(holder.receivers as WeakHashMap<*, *>) }
        for ((receiver, filter) in targets) {
            if ((filter as IntentFilter).hasAction(intent.action)) {
                (receiver as BroadcastReceiver).onReceive(context, intent)
            }
        }
    }
}
