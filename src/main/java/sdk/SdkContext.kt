package sdk

import android.content.Context

/** The application context the SDK was initialized with. */
object SdkContext {
    private lateinit var appContext: Context

    @JvmStatic
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Calling this before initialize throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    fun getContext(): Context = appContext
}
