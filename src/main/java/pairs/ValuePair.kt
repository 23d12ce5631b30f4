/*
 * Holds two nullable values of any type, read through first and second.
 */
package pairs

class ValuePair(val first: Any?, val second: Any?)
