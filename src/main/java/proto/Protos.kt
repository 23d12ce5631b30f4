/*
 * Aliases six Tink AEAD key protos. The Message suffix keeps them apart from Tink's key classes
 * that share the same base names.
 */
package proto

typealias AesCtrHmacAeadKeyMessage = com.google.crypto.tink.proto.AesCtrHmacAeadKey
typealias AesEaxKeyMessage = com.google.crypto.tink.proto.AesEaxKey
typealias AesGcmKeyMessage = com.google.crypto.tink.proto.AesGcmKey
typealias AesGcmSivKeyMessage = com.google.crypto.tink.proto.AesGcmSivKey
typealias ChaCha20Poly1305KeyMessage = com.google.crypto.tink.proto.ChaCha20Poly1305Key
typealias XChaCha20Poly1305KeyMessage = com.google.crypto.tink.proto.XChaCha20Poly1305Key
