/*
 * Supplies RandomSource's Random by reading it from a RandomHolder on every access.
 */
package app.random

import java.util.Random

class RandomProvider : RandomSource() {
    val randoms = RandomHolder(0)

    override val random: Random
        get() = randoms.get()
}
