package launch

import android.content.Intent
import android.os.Bundle

/** An intent to launch, with the bundle to start its activity with. */
class LaunchIntent(val kind: Int, @JvmField val intent: Intent, @JvmField val startBundle: Bundle?)
