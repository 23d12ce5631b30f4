/*
 * Checks that MeasurementManagerWrapper turns each callback-style MeasurementManager call into a
 * suspend call that resumes with the service's answer or throws its error.
 * ShadowMeasurementManager plays the service. Its status and received list live in a companion
 * object, so they are shared across tests and reset after each one.
 */
package measurement

import adservices.ShadowMeasurementManager
import android.adservices.measurement.MeasurementManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasurementManagerWrapperTest {
    private val wrapper = MeasurementManagerWrapper(RuntimeEnvironment.getApplication())
    private val received = ShadowMeasurementManager.received

    @After
    fun reset() {
        ShadowMeasurementManager.status = MeasurementManager.MEASUREMENT_API_STATE_ENABLED
        received.clear()
    }

    @Test
    fun eachCallResumesWithWhatTheServiceAnswers() = runBlocking {
        assertEquals(MeasurementManager.MEASUREMENT_API_STATE_ENABLED, wrapper.getMeasurementStatus())
        val source = Uri.parse("https://ads.example/source")
        val click = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // With a click, the shadow records the pair of source and event; without one, it records
        // the Uri itself, hence assertSame on received[1].
        wrapper.registerSource(source, click)
        wrapper.registerSource(source, null)
        wrapper.registerTrigger(Uri.parse("https://ads.example/trigger"))
        // The wrapper's own request types are converted to the platform's
        // android.adservices.measurement classes, and the casts below confirm that their fields
        // carried over.
        wrapper.deleteRegistrations(DeletionRequest(0, 1, originUris = listOf(source)))
        wrapper.registerWebSource(WebSourceRegistrationRequest(listOf(source), Uri.parse("https://top.example"), webDestination = Uri.parse("https://shop.example")))
        wrapper.registerWebTrigger(WebTriggerRegistrationRequest(listOf(source), Uri.parse("https://shop.example")))
        // The indices follow call order, because each suspend call completes before runBlocking
        // moves on to the next.
        assertEquals(source to click, received[0])
        assertSame(source, received[1])
        assertEquals("https://ads.example/trigger", received[2].toString())
        assertEquals(listOf(source), (received[3] as android.adservices.measurement.DeletionRequest).originUris)
        assertEquals(source, (received[4] as android.adservices.measurement.WebSourceRegistrationRequest).sourceParams.single().registrationUri)
        assertEquals("https://shop.example", (received[5] as android.adservices.measurement.WebTriggerRegistrationRequest).destination.toString())
    }

    @Test
    fun aReportedErrorIsThrown() {
        ShadowMeasurementManager.status = MeasurementManager.MEASUREMENT_API_STATE_DISABLED
        // The status query still answers while the API is disabled; only the registration fails,
        // and the wrapper throws the IllegalStateException that the shadow reports.
        assertEquals(MeasurementManager.MEASUREMENT_API_STATE_DISABLED, runBlocking { wrapper.getMeasurementStatus() })
        assertThrows(IllegalStateException::class.java) { runBlocking { wrapper.registerTrigger(Uri.parse("https://t.example")) } }
    }
}
