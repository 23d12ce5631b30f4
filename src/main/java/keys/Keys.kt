package keys

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.SecretKeyAccess

typealias KeyData = com.google.crypto.tink.Key

object KeyAccess {
    @JvmField
    val instance: SecretKeyAccess = InsecureSecretKeyAccess.get()
}
