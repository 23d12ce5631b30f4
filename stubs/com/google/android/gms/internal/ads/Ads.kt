// Stand-in for the ads SDK internals (com.google.android.gms.internal.ads): its immutable list and its flags.
package com.google.android.gms.internal.ads

import android.content.Context
import config.FlagRegistry

/** The ads SDK's immutable list. */
class zzfwh<E>(elements: Collection<E>) : AbstractList<E>() {
    private val items = ArrayList(elements)

    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]
}

/** The ads SDK's flags: each name with its default, loaded into [FlagRegistry] by [zza]. */
object zzbby {
    /** Keep the screen-state receivers by weak reference. */
    @JvmField
    val zzdZ = "screen_state_weak_refs"

    /** Register receivers through the exported-flag call on API 33+. */
    @JvmField
    val zzkY = "screen_state_compat_registration"

    @JvmStatic
    fun zza(context: Context?) {
        FlagRegistry.instance.reader.values.putIfAbsent(zzdZ, false)
        FlagRegistry.instance.reader.values.putIfAbsent(zzkY, true)
    }
}
