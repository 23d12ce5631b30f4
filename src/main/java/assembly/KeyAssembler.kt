package assembly

import com.google.crypto.tink.Parameters
import com.google.crypto.tink.aead.AesEaxKey
import com.google.crypto.tink.aead.AesEaxParameters
import com.google.crypto.tink.aead.AesGcmKey
import com.google.crypto.tink.aead.AesGcmParameters
import com.google.crypto.tink.aead.AesGcmSivKey
import com.google.crypto.tink.aead.AesGcmSivParameters
import com.google.crypto.tink.util.SecretBytes

/** Builds an AES key of one key type from its bytes, id requirement and parameters. */
class KeyAssembler(val kind: Int, val flag: Boolean) {
    var keyBytes: SecretBytes? = null
    /**
     * Null for NO_PREFIX parameters and set for the others; build() throws
     * GeneralSecurityException on a mismatch.
     */
    var idRequirement: Int? = null
    var parameters: Parameters? = null

    /**
     * [parameters] must be of the type this method casts to, else ClassCastException; [keyBytes]
     * must be set.
     */
    fun buildAesEaxKey(): AesEaxKey = AesEaxKey.builder()
        .setParameters(parameters as AesEaxParameters).setKeyBytes(keyBytes!!).setIdRequirement(idRequirement).build()

    fun buildAesGcmKey(): AesGcmKey = AesGcmKey.builder()
        .setParameters(parameters as AesGcmParameters).setKeyBytes(keyBytes!!).setIdRequirement(idRequirement).build()

    fun buildAesGcmSivKey(): AesGcmSivKey = AesGcmSivKey.builder()
        .setParameters(parameters as AesGcmSivParameters).setKeyBytes(keyBytes!!).setIdRequirement(idRequirement).build()
}
