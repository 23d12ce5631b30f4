/*
 * One class holds several unrelated helpers, and the constructor picks which one through kind
 * while reusing subject, source, tail and flag. With kind 0 it collects name/value nodes and
 * formats them in toString. With kind 3 it assembles a Custom Tabs view Intent in build. Kind 2
 * checks spatialization, kind 1 keeps per-table counts under a lock, and kind 4 formats database
 * info. Each method casts the shared fields to the types its own constructor stored, so calling it
 * on an instance of another kind throws a ClassCastException.
 */
package browser

import android.app.ActivityOptions
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.Spatializer
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import audio.AudioAttributesInfo
import audio.TrackFormat
import colorscheme.ColorSchemeBuilder
import database.DatabaseHandle
import database.DatabaseId
import events.EventHandle
import launch.LaunchIntent
import store.StoreHandle
import tabs.ActivityOptionsFactory
import tabs.LocaleTags
import tabs.ShareIdentity
import tabs.TabSession
import tostring.ValueNode
import util.AudioChannels
import java.util.Arrays
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class CustomTabsIntentBuilder {

    override fun toString(): String {
        // kind 1, 2, 3 and 5 fall back to the default Object representation.
        return when (kind) {
            0 -> {
                val omitNullValues = flag
                val builder = StringBuilder(32)
                builder.append(subject as String?).append('{')
                var prefix = ""
                // source holds a sentinel node that is never printed, so output starts at its
                // successor.
                var n = (source as ValueNode).next as ValueNode?
                while (n != null) {
                    val value = n.value
                    // When flag is true, null values from appendObject are skipped, but addString
                    // nodes are always printed. For example, nodes a="1" and object b=null give
                    // "Foo{a=1}" when flag is true and "Foo{a=1, b=null}" when it is false.
                    if (n is UnconditionalValueNode || value != null || !omitNullValues) {
                        builder.append(prefix)
                        prefix = ", "
                        val name = n.name as String?
                        if (name != null) {
                            builder.append(name)
                            builder.append('=')
                        }
                        // An array is wrapped in an outer array so deepToString covers every array
                        // type, and then the outer brackets are cut off. For example,
                        // intArrayOf(1, 2) yields "[[1, 2]]", which is appended as "[1, 2]".
                        if (value != null && value::class.java.isArray) {
                            val p = Arrays.deepToString(arrayOf(value))
                            builder.append(p, 1, p.length - 1)
                        } else {
                            builder.append(value)
                        }
                    }
                    n = n.next as ValueNode?
                }
                builder.append('}').toString()
            }
            4 -> "DatabaseInfo(databaseId:${source as DatabaseId?} host:${tail as String?})"
            else -> super.toString()
        }
    }

    /**
     * Links a new node after the current last node and makes it the new tail, which keeps
     * insertion order.
     */
    fun appendObject(value: Any?, name: String?) {
        val node = ValueNode(15, false).also {
            (tail as ValueNode).next = it
        }
        tail = node
        node.value = value
        node.name = name
    }

    fun addLong(name: String?, value: Long) {
        addString(name, value.toString())
    }

    fun addBoolean(name: String?, value: Boolean) {
        addString(name, value.toString())
    }

    /**
     * Uses UnconditionalValueNode, so this entry, and every addLong or addBoolean entry, is
     * printed even when null-omission is on.
     */
    fun addString(
        label: String?,
        value: String?
    ) {
        val node = UnconditionalValueNode(15, false).also {
            (tail as ValueNode).next = it
        }
        tail = node
        node.value = value
        node.name = label
    }

    fun build(): LaunchIntent {
        val intent = subject as Intent
        // Makes sure the session key is present, with a null binder, unless the session
        // constructor already set one.
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            val sessionBundle = Bundle()
            sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null)
            intent.putExtras(sessionBundle)
        }
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", flag)
        intent.putExtras(Bundle())
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0)
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 24) {
            // On API 24+ the default locale tag becomes the Accept-Language header, merged into
            // any existing headers bundle.
            val localeTag = LocaleTags.defaultTag()
            if (!TextUtils.isEmpty(localeTag)) {
                val headers = if (intent.hasExtra("com.android.browser.headers")) {
                    intent.getBundleExtra("com.android.browser.headers")
                } else {
                    Bundle()
                }
                // An explicitly set Accept-Language header is left as it is.
                if (!headers!!.containsKey("Accept-Language")) {
                    headers.putString("Accept-Language", localeTag)
                    intent.putExtra("com.android.browser.headers", headers)
                }
            }
        }
        // On API 34+ ActivityOptions are created lazily in tail and share-identity is turned off;
        // on lower levels tail stays null, so startBundle is null.
        if (sdkInt >= 34) {
            if (tail == null) {

                tail = ActivityOptionsFactory.create()
            }
            ShareIdentity.setEnabled(tail as ActivityOptions?, false)
        }
        val options = tail as ActivityOptions?
        val startBundle = options?.toBundle()
        return LaunchIntent(25, intent, startBundle)
    }

    fun isFormatSupported(audioAttributes: AudioAttributesInfo?, format: TrackFormat): Boolean {
        // Some formats report a channel count that has to be adjusted before it is mapped to a mask.
        var channelCount = format.channelCount

        // Adjusts channel counts before mask lookup: eac3-joc 16 becomes 12, iamf -1 (unknown)
        // becomes 6, and ac4 18 or 21 becomes 24.
        if (format.sampleMimeType == "audio/eac3-joc") {
            if (channelCount == 16) {
                channelCount = 12
            }
        } else if (format.sampleMimeType == "audio/iamf" && channelCount == -1) {
            channelCount = 6
        } else if (format.sampleMimeType == "audio/ac4"
            && (channelCount == 18 || channelCount == 21)
        ) {
            channelCount = 24
        }

        val channelMask: Int = AudioChannels.channelMaskForCount(channelCount)
        // A count with no matching mask is reported as unsupported without asking the Spatializer.
        if (channelMask == AudioFormat.CHANNEL_INVALID) {
            return false
        }

        val audioFormatBuilder = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(channelMask)
        // -1 means the rate is unknown, so the builder's default is left in place.
        if (format.sampleRate != -1) {
            audioFormatBuilder.setSampleRate(format.sampleRate)
        }

        // audioAttributes must be non-null here, or the !! throws.
        return (subject as Spatializer).canBeSpatialized(
            audioAttributes!!.resolve().attributes as AudioAttributes,
            audioFormatBuilder.build()
        )
    }

    /**
     * Under the lock, each id raises its count by one. The call returns true when at least one
     * count rose from 0, and in that case it also sets flag, which this method never clears. For
     * example, counts [0, 2] with ids [0, 1] become [1, 3] and the call returns true. A repeated
     * id counts twice, and an id outside the array throws.
     */
    fun incrementTableCounts(tableIds: IntArray): Boolean {
        val lock = subject as ReentrantLock
        lock.withLock {
            var changed = false
            for (tableId in tableIds) {
                val counts = source as LongArray
                val prevCount = counts[tableId]
                counts[tableId] += 1
                if (prevCount == 0L) {
                    changed = true
                    flag = true
                }
            }
            return changed
        }
    }

    /**
     * Mirror of incrementTableCounts: the result is true, and flag is set, when at least one count
     * drops from 1 to 0.
     */
    fun decrementTableCounts(tableIds: IntArray): Boolean {
        val lock = subject as ReentrantLock
        lock.withLock {
            var changed = false
            for (tableId in tableIds) {
                val counts = source as LongArray
                val prevCount = counts[tableId]
                counts[tableId] -= 1
                if (prevCount == 1L) {
                    changed = true
                    flag = true
                }
            }
            return changed
        }
    }

    constructor() {
        kind = 3
        subject = Intent(Intent.ACTION_VIEW)
        source = ColorSchemeBuilder()
        flag = true
    }

    constructor(session: TabSession?) {
        kind = 3
        subject = Intent(Intent.ACTION_VIEW)
        source = ColorSchemeBuilder()
        flag = true
        // Targets the session's package and stores its callback binder under the session key, so
        // build keeps it.
        if (session != null) {
            (subject as Intent).setPackage(session.component.packageName)
            (subject as Intent).putExtras(Bundle().apply {
                putBinder("android.support.customtabs.extra.SESSION", session.callback)
            })
        }
    }

    constructor(spatializer: Spatializer) {
        kind = 2
        subject = spatializer
        // flag is true when the device reports any immersive audio level.
        flag = spatializer.immersiveAudioLevel != Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE
    }

    constructor(handle: DatabaseHandle?, store: StoreHandle?, events: EventHandle?, enabled: Boolean) {
        kind = 5
        subject = handle
        source = store
        tail = events
        flag = enabled
    }

    constructor(databaseId: DatabaseId?, key: String?, host: String?, enabled: Boolean) {
        kind = 4
        source = databaseId
        subject = key
        tail = host
        flag = enabled
    }

    constructor(className: String?) {

        kind = 0
        // One node serves as both the sentinel (source) and the initial tail, so the first append
        // links directly after it.
        val node = ValueNode(15, false).also {
            source = it
        }
        tail = node
        flag = false
        subject = className
    }

    /**
     * Allocates one count slot per table id, from 0 to tableCount - 1, all starting at zero.
     */
    constructor(tableCount: Int) {
        kind = 1
        subject = ReentrantLock()
        source = LongArray(tableCount)
        tail = BooleanArray(tableCount)
    }

    @JvmField
    val kind: Int
    @JvmField
    val subject: Any?
    @JvmField
    var source: Any? = null
    @JvmField
    var tail: Any? = null
    @JvmField
    var flag: Boolean = false
}
