package setup

/**
 * Has no body, so calling it any number of times changes nothing.
 */
object ChannelSetup {
    /** Readies channel creation; the platform's own channels need nothing before they are created. */
    @JvmStatic
    fun prepare() {}
}
