package suggest

import android.util.Log
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** A click listener of a screen's views, whose clicks get a suggested event. */
class ClickListener(val screenName: String)

/**
 * A concurrent map, so clicks on several threads can write at once.
 */
object FeatureExtractor {
    /** The event suggested for each view, by its key. */
    @JvmField
    val results = ConcurrentHashMap<String, String>()

    /** Features of a clicked view's JSON: is it a button, its text's length, has it a hint, its child count; null without a class name. */
    @JvmStatic
    fun extractFeatures(appName: String, viewJson: JSONObject): FloatArray? {
        // optString gives an empty string for a missing key, so a missing and an empty class name
        // both return null.
        val className = viewJson.optString("classname").ifEmpty { return null }
        // A Button with text "OK", no hint and 2 child views gives [1, 2, 0, 2].
        return floatArrayOf(
            if (className.endsWith("Button")) 1f else 0f,
            viewJson.optString("text").length.toFloat(),
            if (viewJson.has("hint")) 1f else 0f,
            (viewJson.optJSONArray("childviews")?.length() ?: 0).toFloat(),
        )
    }

    /** The text of the screen the model reads: the app, the screen and the view's text. */
    @JvmStatic
    fun buildText(viewText: String, screenName: String, appName: String) = "$appName | $screenName, $viewText".lowercase()

    @JvmStatic
    fun cacheResult(eventType: String, viewKey: String, features: FloatArray) {
        // Keeps only the latest event per view key. features is not stored.
        results[viewKey] = eventType
    }
}

object EventLogger {
    @JvmStatic
    fun log(eventName: String, eventType: String) {
        Log.d("SuggestedEvents", "$eventName: $eventType")
    }
}
