/*
 * Exposes one shared SecretKeyAccess token, taken from Tink's InsecureSecretKeyAccess.get().
 */
package keys

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.SecretKeyAccess

object KeyAccess {
    @JvmField
    val instance: SecretKeyAccess = InsecureSecretKeyAccess.get()
}
