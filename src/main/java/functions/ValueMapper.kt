package functions

/**
 * Maps one value to another; either may be null.
 */
interface ValueMapper {
    fun apply(value: Any?): Any?
}
