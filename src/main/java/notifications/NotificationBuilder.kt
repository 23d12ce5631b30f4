/*
 * Collects a notification's title, text, priority, tap intent, actions and flags, then builds the
 * real Notification on the given channel. The small icon and the flags sit on a scratch
 * Notification that build reads from. The flags are OR-ed onto the built notification, so any
 * flags it already has are kept.
 */
package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon

/** Builds a notification on [channelId]; [notification] carries the small icon and the flags set. */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    @JvmField
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority = 0
    var contentIntent: PendingIntent? = null
    /**
     * Each action is built as soon as it is added, with its icon loaded as a resource against the
     * builder's context.
     */
    private val actions = ArrayList<Notification.Action>()

    /**
     * Sets or clears one flag bit without touching the others. For example, flags 0b0101 with flag
     * 0b0100 turned off gives 0b0001.
     */
    fun setFlag(flag: Int, on: Boolean) {
        notification.flags = if (on) notification.flags or flag else notification.flags and flag.inv()
    }

    fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) {
        actions.add(Notification.Action.Builder(Icon.createWithResource(context, icon), title, intent).build())
    }

    /**
     * Each call makes a fresh Notification from the current fields, so later setter calls do not
     * change a notification already returned.
     */
    @Suppress("DEPRECATION")
    fun build(): Notification = Notification.Builder(context, channelId)
        .setSmallIcon(notification.icon)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setPriority(priority)
        .setContentIntent(contentIntent)
        .setActions(*actions.toTypedArray())
        .build()
        .also { it.flags = it.flags or notification.flags }

    companion object {
        /**
         * 5 * 1024 is 5120 characters. limitLength cuts longer text to exactly this many and
         * returns null or shorter text unchanged.
         */
        private const val MAX_LENGTH = 5 * 1024

        /** Cuts a text to the longest a notification shows. */
        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text
    }
}
