/*
 * Turns this package's measurement request classes into the platform's
 * android.adservices.measurement requests. Each converter copies fields onto the platform builder
 * and does no checks of its own.
 */
package measurement

import android.adservices.measurement.WebSourceParams
import android.adservices.measurement.WebTriggerParams

/** Makes the platform's measurement requests from this package's ones. */
object MeasurementRequestConverter {
    /**
     * Copies every field as set, so a request left at its defaults passes the Instant.MIN to
     * Instant.MAX range and empty URI lists.
     */
    fun convertDeletionRequest(request: DeletionRequest): android.adservices.measurement.DeletionRequest =
        android.adservices.measurement.DeletionRequest.Builder()
            .setDeletionMode(request.deletionMode)
            .setMatchBehavior(request.matchBehavior)
            .setStart(request.start)
            .setEnd(request.end)
            .setDomainUris(request.domainUris)
            .setOriginUris(request.originUris)
            .build()

    /**
     * Each registration URI becomes its own WebSourceParams, and all of them share the request's
     * single debugKeyAllowed flag. For example, two URIs with debugKeyAllowed true give two params
     * that both allow debug keys. A null input event or destination is passed through unchanged.
     */
    fun convertWebSourceRequest(request: WebSourceRegistrationRequest): android.adservices.measurement.WebSourceRegistrationRequest =
        android.adservices.measurement.WebSourceRegistrationRequest.Builder(
            request.registrationUris.map { WebSourceParams.Builder(it).setDebugKeyAllowed(request.debugKeyAllowed).build() },
            request.topOriginUri,
        )
            .setInputEvent(request.inputEvent)
            .setAppDestination(request.appDestination)
            .setWebDestination(request.webDestination)
            .build()

    /**
     * Maps each URI the same way as for sources. The destination goes to the builder's
     * constructor, and nothing else is set.
     */
    fun convertWebTriggerRequest(request: WebTriggerRegistrationRequest): android.adservices.measurement.WebTriggerRegistrationRequest =
        android.adservices.measurement.WebTriggerRegistrationRequest.Builder(
            request.registrationUris.map { WebTriggerParams.Builder(it).setDebugKeyAllowed(request.debugKeyAllowed).build() },
            request.destination,
        ).build()
}
