package appinit

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** The Firebase core plugin: its context, and the auth domain of each app by name. */
class CorePlugin(val context: Context) {
    companion object {
        /**
         * Keyed by app name; an app with no entry gets a null authDomain.
         */
        @JvmField
        val authDomains = ConcurrentHashMap<String, String>()
    }
}

/**
 * TaskRunner passes these by position, so reordering them swaps values.
 */
data class AppOptionsMessage(
    val apiKey: String? = null,
    val appId: String? = null,
    val databaseUrl: String? = null,
    val messagingSenderId: String? = null,
    val projectId: String? = null,
    val storageBucket: String? = null,
    val trackingId: String? = null,
    val authDomain: String? = null,
)

/** An initialized app as the Dart side gets it: its name and options. */
data class AppInitResult(val name: String, val options: AppOptionsMessage)
