package compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

object ReceiverRegistration {
    /** Registers with the export flag that API 33 and above require. */
    @JvmStatic
    fun register(context: Context?, receiver: BroadcastReceiver?, filter: IntentFilter) {
        // A null context throws; EXPORTED lets other apps' broadcasts reach [receiver].
        context!!.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    }
}
