/*
 * An AuthError whose constructor takes details first and passes them to AuthError last.
 */
package maps

import app.nearby.channel.AuthError

class MapsError(details: Any?, code: String, message: String?) : AuthError(code, message, details)
