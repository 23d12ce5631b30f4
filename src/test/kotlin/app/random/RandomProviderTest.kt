/*
 * Checks that RandomProvider hands each thread its own java.util.Random: one thread always sees
 * the same instance and another thread sees a different one. It also checks that nextInt(5) stays
 * in 0..4 and nextBits(3) stays in 0..7.
 */
package app.random

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.concurrent.thread

class RandomProviderTest {
    @Test
    fun eachThreadDrawsFromItsOwnRandom() {
        val provider = RandomProvider()
        assertSame(provider.random, provider.random)
        var other: java.util.Random? = null
        // join ensures that other has been set before it is compared.
        thread { other = provider.random }.join()
        assertNotSame(provider.random, other)
        repeat(200) {
            assertTrue(provider.nextInt(5) in 0..4)
            assertTrue(provider.nextBits(3) in 0..7)
        }
    }
}
