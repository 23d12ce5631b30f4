package core

import android.content.Context
import appconfig.AppOptions
import java.util.concurrent.ConcurrentHashMap

/** A named Firebase app. */
class AppHandle private constructor(val context: Context, val options: AppOptions, val name: String) {
    companion object {
        private val apps = ConcurrentHashMap<String, AppHandle>()

        /**
         * Throws IllegalStateException for a name never initialized.
         */
        @JvmStatic
        fun named(name: String): AppHandle = apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")

        /** The app named [name]; a second app of that name with other options is refused. */
        @JvmStatic
        fun initialize(context: Context, options: AppOptions, name: String): AppHandle =
            apps.compute(name) { _, old ->
                check(old == null || old.options == options) { "FirebaseApp name $name already exists!" }
                // compute runs atomically per name; a failing check leaves the existing app in
                // place.
                old ?: AppHandle(context, options, name)
            }!!
    }
}
