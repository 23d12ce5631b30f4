// Stand-in for the AdServices measurement service: a Robolectric shadow of MeasurementManager.
package adservices

import android.adservices.measurement.DeletionRequest
import android.adservices.measurement.MeasurementManager
import android.adservices.measurement.WebSourceRegistrationRequest
import android.adservices.measurement.WebTriggerRegistrationRequest
import android.net.Uri
import android.os.OutcomeReceiver
import android.view.InputEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Answers the API status, and keeps each registration and deletion it is handed while the API is
 * enabled; while it is disabled each of them fails with IllegalStateException.
 */
@Implements(MeasurementManager::class)
class ShadowMeasurementManager {
    companion object {
        @JvmStatic
        var status = MeasurementManager.MEASUREMENT_API_STATE_ENABLED

        /** What the service was handed, oldest first. */
        @JvmField
        val received = CopyOnWriteArrayList<Any?>()
    }

    /**
     * Unlike the platform service, which contacts the registration URIs, this stub contacts
     * nothing: it only records the item and reports success, or fails while status is not enabled.
     */
    private fun keep(item: Any?, executor: Executor, callback: OutcomeReceiver<Any, Exception>) {
        executor.execute {
            if (status == MeasurementManager.MEASUREMENT_API_STATE_ENABLED) {
                received.add(item)
                callback.onResult(Any())
            } else {
                callback.onError(IllegalStateException("Measurement API is disabled"))
            }
        }
    }

    @Implementation
    fun getMeasurementApiStatus(executor: Executor, callback: OutcomeReceiver<Int, Exception>) {
        executor.execute { callback.onResult(status) }
    }

    @Implementation
    fun registerSource(source: Uri, event: InputEvent?, executor: Executor, callback: OutcomeReceiver<Any, Exception>) =
        keep(if (event == null) source else source to event, executor, callback)

    @Implementation
    fun registerTrigger(trigger: Uri, executor: Executor, callback: OutcomeReceiver<Any, Exception>) =
        keep(trigger, executor, callback)

    @Implementation
    fun deleteRegistrations(request: DeletionRequest, executor: Executor, callback: OutcomeReceiver<Any, Exception>) =
        keep(request, executor, callback)

    @Implementation
    fun registerWebSource(request: WebSourceRegistrationRequest, executor: Executor, callback: OutcomeReceiver<Any, Exception>) =
        keep(request, executor, callback)

    @Implementation
    fun registerWebTrigger(request: WebTriggerRegistrationRequest, executor: Executor, callback: OutcomeReceiver<Any, Exception>) =
        keep(request, executor, callback)
}
