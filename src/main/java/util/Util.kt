/*
 * Debug-logs prefix plus message under tag. A null message prints as null.
 */
package util

import android.util.Log

object ChannelLog {
    @JvmStatic
    fun log(prefix: String, message: String?, tag: String) {
        Log.d(tag, prefix + message)
    }
}
