package app.dispatch

/**
 * Makes a map for the caller; its type is up to the implementation.
 */
interface MapFactory {
    fun createMap(): Any?
}
