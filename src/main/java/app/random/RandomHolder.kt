package app.random

import java.util.Random

/**
 * Gives each thread its own [Random], made on that thread's first use.
 */
class RandomHolder(val kind: Int) : ThreadLocal<Random>() {
    /**
     * Runs once per thread on its first get, so no two threads share a Random.
     */
    override fun initialValue(): Random = Random()
}
