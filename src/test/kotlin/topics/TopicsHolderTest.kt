/*
 * Checks that TopicsHolder equality ignores topic order but not content, that equal holders hash
 * alike, and that toString keeps the given order.
 */
package topics

import com.google.android.gms.internal.ads.zzfwh
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class TopicsHolderTest {
    @Test
    fun holdersWithTheSameTopicsInAnyOrderAreEqual() {
        val holder = TopicsHolder(zzfwh(listOf("sports", "news")))
        assertEquals(holder, TopicsHolder(zzfwh(listOf("news", "sports"))))
        assertNotEquals(holder, TopicsHolder(zzfwh(listOf("news"))))
        // Same size, one different topic: equality compares contents, not just size.
        assertNotEquals(holder, TopicsHolder(zzfwh(listOf("news", "music"))))
        assertEquals(TopicsHolder(zzfwh(listOf("a"))).hashCode(), TopicsHolder(zzfwh(listOf("a"))).hashCode())
        assertEquals("Topics=[sports, news]", holder.toString())
    }
}
