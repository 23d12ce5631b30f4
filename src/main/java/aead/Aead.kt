package aead

import com.google.crypto.tink.aead.AesCtrHmacAeadParameters
import com.google.crypto.tink.aead.AesEaxParameters
import com.google.crypto.tink.aead.AesGcmParameters
import com.google.crypto.tink.aead.AesGcmSivParameters
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters
import com.google.crypto.tink.proto.HashType
import java.security.GeneralSecurityException

/** The output prefix variants of the AEAD keys. */
object AeadVariant {
    @JvmField val AES_CTR_HMAC_TINK = AesCtrHmacAeadParameters.Variant.TINK
    @JvmField val AES_CTR_HMAC_CRUNCHY = AesCtrHmacAeadParameters.Variant.CRUNCHY
    @JvmField val AES_CTR_HMAC_NO_PREFIX = AesCtrHmacAeadParameters.Variant.NO_PREFIX
    @JvmField val AES_EAX_TINK = AesEaxParameters.Variant.TINK
    @JvmField val AES_EAX_CRUNCHY = AesEaxParameters.Variant.CRUNCHY
    @JvmField val AES_EAX_NO_PREFIX = AesEaxParameters.Variant.NO_PREFIX
    @JvmField val AES_GCM_TINK = AesGcmParameters.Variant.TINK
    @JvmField val AES_GCM_CRUNCHY = AesGcmParameters.Variant.CRUNCHY
    @JvmField val AES_GCM_NO_PREFIX = AesGcmParameters.Variant.NO_PREFIX
    @JvmField val AES_GCM_SIV_TINK = AesGcmSivParameters.Variant.TINK
    @JvmField val AES_GCM_SIV_CRUNCHY = AesGcmSivParameters.Variant.CRUNCHY
    @JvmField val AES_GCM_SIV_NO_PREFIX = AesGcmSivParameters.Variant.NO_PREFIX
    @JvmField val CHACHA20_POLY1305_TINK = ChaCha20Poly1305Parameters.Variant.TINK
    @JvmField val CHACHA20_POLY1305_CRUNCHY = ChaCha20Poly1305Parameters.Variant.CRUNCHY
    @JvmField val CHACHA20_POLY1305_NO_PREFIX = ChaCha20Poly1305Parameters.Variant.NO_PREFIX
    @JvmField val XCHACHA20_POLY1305_TINK = XChaCha20Poly1305Parameters.Variant.TINK
    @JvmField val XCHACHA20_POLY1305_CRUNCHY = XChaCha20Poly1305Parameters.Variant.CRUNCHY
    @JvmField val XCHACHA20_POLY1305_NO_PREFIX = XChaCha20Poly1305Parameters.Variant.NO_PREFIX
}

object HashTypes {
    /**
     * Maps the five supported proto hashes one to one; any other value, the unknown one included,
     * throws GeneralSecurityException with its number.
     */
    @JvmStatic
    fun fromProto(hash: HashType): AesCtrHmacAeadParameters.HashType = when (hash) {
        HashType.SHA1 -> AesCtrHmacAeadParameters.HashType.SHA1
        HashType.SHA224 -> AesCtrHmacAeadParameters.HashType.SHA224
        HashType.SHA256 -> AesCtrHmacAeadParameters.HashType.SHA256
        HashType.SHA384 -> AesCtrHmacAeadParameters.HashType.SHA384
        HashType.SHA512 -> AesCtrHmacAeadParameters.HashType.SHA512
        else -> throw GeneralSecurityException("Unable to parse HashType: " + hash.number)
    }
}

/**
 * Sizes are in bytes; build() throws GeneralSecurityException when a size is one AES-EAX does not
 * allow.
 */
fun EaxParameters(keySize: Int, ivSize: Int, tagSize: Int, variant: AesEaxParameters.Variant): AesEaxParameters =
    AesEaxParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(ivSize).setTagSizeBytes(tagSize).setVariant(variant).build()

/**
 * Sizes are in bytes, as for EAX; build() throws GeneralSecurityException for a combination
 * AES-GCM does not accept.
 */
fun GcmParameters(keySize: Int, ivSize: Int, tagSize: Int, variant: AesGcmParameters.Variant): AesGcmParameters =
    AesGcmParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(ivSize).setTagSizeBytes(tagSize).setVariant(variant).build()

/**
 * Only the key size and variant are set, because AES-GCM-SIV fixes its nonce and tag sizes itself.
 */
fun GcmSivParameters(keySize: Int, variant: AesGcmSivParameters.Variant): AesGcmSivParameters =
    AesGcmSivParameters.builder().setKeySizeBytes(keySize).setVariant(variant).build()
