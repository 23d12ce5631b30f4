/*
 * Reads the app's display label from its ApplicationInfo through the PackageManager.
 */
package utils

import android.content.Context

object AppUtils {
    @JvmStatic
    fun getAppName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()
}
