/*
 * Clamps a value into min..max, so constrain(15, 0, 10) is 10. If min exceeds max, the result is
 * min.
 */
package media

object MediaUtil {
    @JvmStatic
    fun constrain(value: Long, min: Long, max: Long): Long = maxOf(min, minOf(value, max))
}
