package measurement

import android.net.Uri
import android.view.InputEvent
import java.time.Instant

/** What the platform's DeletionRequest needs: what to delete, for which origins and domains, in which time range. */
class DeletionRequest(
    val deletionMode: Int,
    val matchBehavior: Int,
    val start: Instant = Instant.MIN,
    val end: Instant = Instant.MAX,
    val domainUris: List<Uri> = emptyList(),
    val originUris: List<Uri> = emptyList(),
)

/** What the platform's WebSourceRegistrationRequest needs; at least one destination must be set. */
class WebSourceRegistrationRequest(
    val registrationUris: List<Uri>,
    val topOriginUri: Uri,
    val debugKeyAllowed: Boolean = false,
    val inputEvent: InputEvent? = null,
    val appDestination: Uri? = null,
    val webDestination: Uri? = null,
)

/** What the platform's WebTriggerRegistrationRequest needs. */
class WebTriggerRegistrationRequest(
    val registrationUris: List<Uri>,
    val destination: Uri,
    val debugKeyAllowed: Boolean = false,
)
