package params

import com.google.crypto.tink.aead.AesCtrHmacAeadParameters

/** Builds AES-CTR-HMAC parameters from the sizes read off a key. */
class ParametersBuilder(val kind: Int) {
    /**
     * Every field must be set before build; one still null throws NullPointerException there.
     */
    var aesKeySize: Int? = null
    var hmacKeySize: Int? = null
    var tagSize: Int? = null
    var hashType: AesCtrHmacAeadParameters.HashType? = null
    var variant: AesCtrHmacAeadParameters.Variant? = null

    /** The IV is AES's block size, 16 bytes. */
    fun build(): AesCtrHmacAeadParameters = AesCtrHmacAeadParameters.builder()
        .setAesKeySizeBytes(aesKeySize!!)
        .setHmacKeySizeBytes(hmacKeySize!!)
        .setTagSizeBytes(tagSize!!)
        .setIvSizeBytes(16)
        .setHashType(hashType!!)
        .setVariant(variant!!)
        .build()
}
