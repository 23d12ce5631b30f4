package compat

import android.webkit.WebResourceError

/** A resource error as the compat client gets it: its code and description. */
class ResourceErrorCompat(val errorCode: Int, val description: CharSequence?) {
    /**
     * The WebResourceError getters read here exist from API 23.
     */
    constructor(error: WebResourceError) : this(error.errorCode, error.description)
}
