package compat

import android.content.Context
import android.os.Process

object ContextChecks {
    /**
     * Checks this process's own pid and uid and returns PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
