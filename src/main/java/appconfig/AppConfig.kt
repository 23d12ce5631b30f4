package appconfig

/**
 * Equality covers all seven fields; AppHandle.initialize relies on it to tell a repeat from a
 * clash.
 */
data class AppOptions(
    val appId: String?,
    val apiKey: String?,
    val databaseUrl: String?,
    val trackingId: String?,
    val messagingSenderId: String?,
    val storageBucket: String?,
    val projectId: String?,
)

typealias AppInstance = core.AppHandle
