package builders

import com.google.crypto.tink.aead.AesCtrHmacAeadKey
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters
import com.google.crypto.tink.util.SecretBytes

/**
 * Every field but idRequirement must be set before building; a null one throws
 * NullPointerException, and build() checks the rest.
 */
class KeyBuilder(val kind: Int, val flag: Boolean) {
    var aesKeyBytes: SecretBytes? = null
    var hmacKeyBytes: SecretBytes? = null
    var idRequirement: Int? = null
    var parameters: AesCtrHmacAeadParameters? = null

    fun buildAesCtrHmacKey(): AesCtrHmacAeadKey = AesCtrHmacAeadKey.builder()
        .setParameters(parameters!!)
        .setAesKeyBytes(aesKeyBytes!!)
        .setHmacKeyBytes(hmacKeyBytes!!)
        .setIdRequirement(idRequirement)
        .build()
}
