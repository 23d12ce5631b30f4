package tabs

import android.app.ActivityOptions
import android.content.ComponentName
import android.os.IBinder
import android.os.LocaleList

/** A session with a custom tabs service: the browser's component and the session's callback binder. */
class TabSession(val component: ComponentName, val callback: IBinder?)

object LocaleTags {
    /** The language tag of the first default locale, or null without one. */
    @JvmStatic
    fun defaultTag(): String? = LocaleList.getAdjustedDefault().takeIf { it.size() > 0 }?.get(0)?.toLanguageTag()
}

object ActivityOptionsFactory {
    @JvmStatic
    fun create(): ActivityOptions = ActivityOptions.makeBasic()
}

object ShareIdentity {
    @JvmStatic
    fun setEnabled(options: ActivityOptions?, enabled: Boolean) {
        // options must not be null; a null throws NullPointerException here.
        options!!.setShareIdentityEnabled(enabled)
    }
}
