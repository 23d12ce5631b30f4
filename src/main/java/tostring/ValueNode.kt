package tostring

/** One named value of a to-string list; the list is linked through [next]. */
open class ValueNode(val kind: Int, val flag: Boolean) {
    /**
     * All three fields start null and are set after construction.
     */
    @JvmField
    var next: Any? = null
    @JvmField
    var value: Any? = null
    @JvmField
    var name: Any? = null
}
