/*
 * Tests CustomTabsIntentBuilder through its several constructors, each of which gives the object a
 * different role. Those roles are a named toString helper, per-table counters, a spatializer
 * format check, a Custom Tabs intent builder, and a database description. The public flag and
 * subject fields change meaning with the role, so each test reads them only for the role it built.
 * Device state that a role depends on, the default locale and AudioManager's static service, is
 * set by the test before the call.
 */
package browser

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Binder
import android.os.Bundle
import audio.AudioAttributesInfo
import audio.TrackFormat
import database.DatabaseId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import tabs.TabSession
import java.lang.reflect.Proxy
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CustomTabsIntentBuilderTest {
    /**
     * appendObject with a null name prints the value alone. With flag set, entries whose value is
     * null are dropped, but addString still prints d=null.
     */
    private fun helper(omitNulls: Boolean) = CustomTabsIntentBuilder("Point").apply {
        flag = omitNulls
        appendObject(1, "a")
        appendObject(intArrayOf(1, 2), "b")
        appendObject(null, "c")
        appendObject(arrayOf("x"), null)
        addString("d", null)
        addLong("e", 5L)
        addBoolean("f", true)
    }

    @Test
    fun toStringPrintsArraysByContentAndOmitsNullsOnlyWhenAsked() {
        // Arrays are printed by content, so the int array shows as [1, 2] rather than an identity
        // string.
        assertEquals("Point{a=1, b=[1, 2], c=null, [x], d=null, e=5, f=true}", helper(false).toString())
        assertEquals("Point{a=1, b=[1, 2], [x], d=null, e=5, f=true}", helper(true).toString())
    }

    @Test
    fun tableCountsReportOnlyTheZeroCrossings() {
        val counts = CustomTabsIntentBuilder(3)
        // Increment returns true when some count rises from zero: tables 0 and 1 go from 0 to 1,
        // giving true. Table 0 then goes to 2, giving false. Decrementing it to 1 gives false, and
        // taking both to 0 gives true.
        assertTrue(counts.incrementTableCounts(intArrayOf(0, 1)))
        assertFalse(counts.incrementTableCounts(intArrayOf(0)))
        assertFalse(counts.decrementTableCounts(intArrayOf(0)))
        assertTrue(counts.decrementTableCounts(intArrayOf(0, 1)))
        assertTrue(counts.flag)
    }

    @Test
    fun adjustedChannelCountsAreMappedToMasksBeforeTheSpatializerIsAsked() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val builder = CustomTabsIntentBuilder(audio.spatializer)
        // In the spatializer role, flag starts false.
        assertFalse(builder.flag)
        val asked = ArrayList<Int>()
        // This proxy stands in for AudioManager's static service: it records the channel mask
        // passed to canBeSpatialized and always answers true. Any false result therefore comes
        // from the builder itself.
        val service = Proxy.newProxyInstance(AudioManager::class.java.classLoader, arrayOf(Class.forName("android.media.IAudioService"))) { _, method, args ->
            if (method.name == "canBeSpatialized") asked.add((args[1] as AudioFormat).channelMask)
            true
        }
        ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", service)
        val music = AudioAttributesInfo(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MUSIC)
        // Adjusted counts map to masks: 16 gives 7.1.4, 21 gives 22.2, and -1 for IAMF gives 5.1.
        // Both raw formats return false without the service being asked, so asked holds just three
        // masks.
        assertTrue(builder.isFormatSupported(music, TrackFormat("audio/eac3-joc", 16, 48000)))
        assertTrue(builder.isFormatSupported(music, TrackFormat("audio/ac4", 21, -1)))
        assertTrue(builder.isFormatSupported(music, TrackFormat("audio/iamf", -1, 48000)))
        assertFalse(builder.isFormatSupported(music, TrackFormat("audio/raw", 9, 48000)))
        assertFalse(builder.isFormatSupported(music, TrackFormat("audio/raw", 16, 48000)))
        assertEquals(listOf(AudioFormat.CHANNEL_OUT_7POINT1POINT4, AudioFormat.CHANNEL_OUT_22POINT2, AudioFormat.CHANNEL_OUT_5POINT1), asked)
    }

    @Test
    fun buildMakesACustomTabsIntent() {
        // With no header supplied, Accept-Language is taken from the default locale, here pl-PL.
        Locale.setDefault(Locale.forLanguageTag("pl-PL"))
        val plain = CustomTabsIntentBuilder().build()
        assertEquals(Intent.ACTION_VIEW, plain.intent.action)
        // The session extra is present even without a session, holding a null binder.
        assertTrue(plain.intent.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        assertNull(plain.intent.extras!!.getBinder("android.support.customtabs.extra.SESSION"))
        assertTrue(plain.intent.getBooleanExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", false))
        assertEquals(0, plain.intent.getIntExtra("androidx.browser.customtabs.extra.SHARE_STATE", -1))
        assertEquals("pl-PL", plain.intent.getBundleExtra("com.android.browser.headers")!!.getString("Accept-Language"))
        // The start bundle is a valid ActivityOptions bundle with identity sharing left off.
        assertFalse(ActivityOptions.fromBundle(plain.startBundle).isShareIdentityEnabled)

        val binder = Binder()
        val withSession = CustomTabsIntentBuilder(TabSession(ComponentName("org.browser", "Service"), binder))
        // subject exposes the intent being built, so the test can add a header bundle before build
        // runs.
        val intent = withSession.subject as Intent
        intent.putExtra("com.android.browser.headers", Bundle().apply { putString("Accept-Language", "en") })
        val built = withSession.build()
        // The session's component package becomes the intent package, and its binder becomes the
        // session extra.
        assertEquals("org.browser", built.intent.`package`)
        assertSame(binder, built.intent.extras!!.getBinder("android.support.customtabs.extra.SESSION"))
        // An Accept-Language header that is already present is kept, not overwritten from the
        // locale.
        assertEquals("en", built.intent.getBundleExtra("com.android.browser.headers")!!.getString("Accept-Language"))
    }

    @Test
    fun databaseInfoPrintsItself() {
        val info = CustomTabsIntentBuilder(DatabaseId("proj", "(default)"), "key", "firestore.local", true)
        // toString shows only the database id and the host; the key and the boolean do not appear.
        assertEquals("DatabaseInfo(databaseId:DatabaseId(projectId=proj, database=(default)) host:firestore.local)", info.toString())
    }
}
