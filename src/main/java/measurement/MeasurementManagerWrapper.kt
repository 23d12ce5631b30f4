package measurement

import android.adservices.measurement.MeasurementManager
import android.content.Context
import android.net.Uri
import android.view.InputEvent
import androidx.core.os.asOutcomeReceiver
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wraps [MeasurementManager] with suspending calls.
 */
class MeasurementManagerWrapper(context: Context) {

    @JvmField
    val measurementManager: MeasurementManager

    init {
        measurementManager = context.getSystemService(MeasurementManager::class.java)!!
    }

    /**
     * Handles a deletion request.
     *
     * @param deletionRequest the deletion request.
     */
    suspend fun deleteRegistrations(deletionRequest: DeletionRequest) {
        suspendCancellableCoroutine<Any> {
            measurementManager.deleteRegistrations(
                MeasurementRequestConverter.convertDeletionRequest(deletionRequest),
                Runnable::run,
                it.asOutcomeReceiver()
            )
        }
    }

    /**
     * Returns the status of the Measurement API.
     */
    suspend fun getMeasurementStatus(): Int =  suspendCancellableCoroutine {
        // Runnable::run delivers the result on whichever thread the platform invokes the callback
        // on. asOutcomeReceiver resumes with the status or throws the reported error.
        measurementManager.getMeasurementApiStatus(Runnable::run, it.asOutcomeReceiver())
    }

    /**
     * Registers an attribution source with Measurement.
     *
     * @param attributionSource Attribution source Uri that need to be registered
     * @param inputEvent The InputEvent, if available.
     */
    suspend fun registerSource(attributionSource: Uri, inputEvent: InputEvent?) {
        suspendCancellableCoroutine<Any> {
            // A null inputEvent registers the source as a view event; a non-null one registers it
            // as a click.
            measurementManager.registerSource(attributionSource, inputEvent,
                    Runnable::run, it.asOutcomeReceiver())
        }
    }

    /**
     * Registers an attribution trigger with Measurement.
     *
     * @param trigger Trigger Uri that need to be registered
     */
    suspend fun registerTrigger(trigger: Uri) {
        suspendCancellableCoroutine<Any> {
            // The coroutine completes when the outcome receiver fires and rethrows any error it
            // reports.
            measurementManager.registerTrigger(trigger,
                    Runnable::run,
                    it.asOutcomeReceiver()
            )
        }
    }

    /**
     * Handles a web source registration request.
     *
     * @param request web source registration request.
     */
    suspend fun registerWebSource(
        request: WebSourceRegistrationRequest
    ) {
        suspendCancellableCoroutine<Any> {
            measurementManager.registerWebSource(
                MeasurementRequestConverter.convertWebSourceRequest(request),
                Runnable::run,
                it.asOutcomeReceiver()
            )
        }
    }

    /**
     * Handles a web trigger registration request.
     *
     * @param request web trigger registration request.
     */
    suspend fun registerWebTrigger(
        request: WebTriggerRegistrationRequest
    ) {
        suspendCancellableCoroutine<Any> {
            measurementManager.registerWebTrigger(
                MeasurementRequestConverter.convertWebTriggerRequest(request),
                Runnable::run,
                it.asOutcomeReceiver()
            )
        }
    }

}
