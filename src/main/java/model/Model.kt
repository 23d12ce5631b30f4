package model

class Wrapper(val value: Any)

/** Holds a configuration of named values. */
class Holder<T>(private val config: Map<String, T>) {
    /**
     * Returns the map it was given, not a copy.
     */
    fun getConfig(): Map<String, T> = config
}
