package config

import java.util.concurrent.ConcurrentHashMap

/**
 * The flags' current values, by flag. A value set here before the flags load stays.
 */
class FlagRegistry {
    @JvmField
    val reader = Reader()

    class Reader {
        @JvmField
        val values = ConcurrentHashMap<String, Any>()

        // Null for a flag with no value; the map itself never holds null values.
        fun get(flag: String): Any? = values[flag]
    }

    companion object {
        @JvmField
        val instance = FlagRegistry()
    }
}
