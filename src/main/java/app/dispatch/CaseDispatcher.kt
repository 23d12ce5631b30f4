/*
 * Implements several unrelated callback interfaces in one class, and the integer kind fixed at
 * construction chooses which branch every method runs. parseKey turns a serialized key into a Tink
 * key in fixed steps: check the type URL, parse the protobuf, require version 0, check sizes, map
 * the output prefix ordinal to a variant, then build the parameters and the key. The other methods
 * do small jobs: read entry values, pair halves or item class names, create a map of a chosen
 * kind, switch on feature or reporting flags, log geofence failures, shut down an executor, or
 * queue a task on a shared thread pool. Because kind is a val, an instance takes the same branch
 * in each method for its whole life. The only state the branches touch is global, such as
 * Features, ReportRegistry and Hub.
 */
package app.dispatch

import aead.AeadVariant
import aead.EaxParameters
import aead.GcmParameters
import aead.GcmSivParameters
import aead.HashTypes
import analytics.Features
import analytics.ReportingGate
import app.nearby.channel.ReplyResultCallback
import assembly.KeyAssembler
import builders.KeyBuilder
import callbacks.ResultConsumer
import channel.TaskCallback
import com.google.android.gms.tasks.OnFailureListener
import com.google.crypto.tink.Key
import com.google.crypto.tink.aead.ChaCha20Poly1305Key
import com.google.crypto.tink.aead.XChaCha20Poly1305Key
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.util.SecretBytes
import features.CollectionSetter
import features.Hub
import features.ReportRegistry
import features.ReportType
import functions.ValueMapper
import handlers.Handler
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import items.Item
import jobs.Task
import keys.KeyAccess
import lists.Flows
import lists.Streams
import messaging.TaskExecutor
import model.Holder
import model.Wrapper
import pairs.ValuePair
import params.ParametersBuilder
import plugin.Payload
import plugin.PluginContext
import proto.AesCtrHmacAeadKeyMessage
import proto.AesEaxKeyMessage
import proto.AesGcmKeyMessage
import proto.AesGcmSivKeyMessage
import proto.ChaCha20Poly1305KeyMessage
import proto.XChaCha20Poly1305KeyMessage
import reporting.Listener
import reporting.Service
import safety.CrashGuard
import serialization.KeyParser
import serialization.SerializedKey
import util.ChannelLog
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.ExecutorService

/**
 * Shared implementation of several callback interfaces; [kind] selects the behaviour of each one.
 */
class CaseDispatcher(val kind: Int) :
    KeyParser,
    MapFactory,
    ResultConsumer,
    ValueMapper,
    CollectionSetter,
    OnFailureListener,
    TaskExecutor {

    /**
     * The context argument is never read and the kind is fixed at 29, which matches no explicit
     * case anywhere. Each method therefore takes its else branch: XChaCha20Poly1305 parsing,
     * executor shutdown, the pair's second value, the tertiary flag, a LinkedHashMap, and the
     * "Remove All" log message.
     */
    constructor(context: PluginContext) : this(29)

    override fun parseKey(serialized: SerializedKey): Key {
        // Fetched once before the kind is examined, so it is read even when the type URL check
        // then fails; every branch that copies key bytes uses this same instance.
        val registry = KeyAccess.instance
        // Kinds 12 to 16 each pick one AES or ChaCha20 key type. Every other kind, including 0 and
        // 29, falls to the final branch and parses an XChaCha20Poly1305 key.
        return when (kind) {
            12 -> {
                // The type URL must match exactly. A mismatch throws IllegalArgumentException
                // rather than GeneralSecurityException, so callers that catch only the security
                // exception will not catch it.
                if (serialized.typeUrl != "type.googleapis.com/google.crypto.tink.AesCtrHmacAeadKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesCtrHmacAeadProtoSerialization.parseKey")
                }
                try {
                    // Parsing uses the empty extension registry, so extensions in the bytes are
                    // not recognised.
                    val proto =
                        AesCtrHmacAeadKeyMessage.parseFrom(
                            serialized.value,
                            ExtensionRegistryLite.getEmptyRegistry(),
                        )
                    // Any key version other than 0 is refused before any sizes are read.
                    if (proto.getVersion() != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    val builder = ParametersBuilder(5)

                    // The builder's fields are cleared, and each is set again only after its check
                    // passes. If any check throws, build is never reached.
                    builder.aesKeySize = null
                    builder.hmacKeySize = null
                    builder.tagSize = null
                    builder.hashType = null

                    builder.variant = AeadVariant.AES_CTR_HMAC_NO_PREFIX
                    val keySize = proto.getAesCtrKey().getKeyValue().size()
                    // An AES key must be exactly 16, 24 or 32 bytes. For example, a 20-byte key is
                    // rejected here, before the HMAC key is examined.
                    if (keySize != 16 && keySize != 24 && keySize != 32) {
                        throw InvalidAlgorithmParameterException(
                            String.format(
                                "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                                keySize,
                            ),
                        )
                    }
                    builder.aesKeySize = keySize

                    // The HMAC key must be at least 16 bytes long, so a 15-byte key is rejected.
                    val hmacKeySize = proto.getHmacKey().getKeyValue().size()
                    if (hmacKeySize < 16) {
                        throw InvalidAlgorithmParameterException(
                            String.format(
                                "Invalid key size in bytes %d; HMAC key must be at least 16 bytes",
                                hmacKeySize,
                            ),
                        )
                    }
                    builder.hmacKeySize = hmacKeySize

                    val tagSize = proto.getHmacKey().getParams().getTagSize()
                    // The tag size only has a lower bound in this code: 10 passes and 9 throws. No
                    // upper limit is checked before build.
                    if (tagSize < 10) {
                        throw GeneralSecurityException(
                            String.format(
                                "Invalid tag size in bytes %d; must be at least 10 bytes",
                                tagSize,
                            ),
                        )
                    }
                    builder.tagSize = tagSize

                    builder.hashType = HashTypes.fromProto(proto.getHmacKey().getParams().getHash())
                    // The ordinal, not the wire number, chooses the variant. Ordinal 1 gives TINK,
                    // 2 and 4 both give CRUNCHY, and 3 gives NO_PREFIX. Ordinal 0 or any value
                    // above 4 throws, and the message reports getNumber instead.
                    val prefix = serialized.outputPrefixType
                    builder.variant =
                        when (prefix.ordinal) {
                            1 -> AeadVariant.AES_CTR_HMAC_TINK
                            2, 4 -> AeadVariant.AES_CTR_HMAC_CRUNCHY
                            3 -> AeadVariant.AES_CTR_HMAC_NO_PREFIX
                            else -> {
                                throw GeneralSecurityException(
                                    "Unable to parse OutputPrefixType: " +
                                        prefix.getNumber(),
                                )
                            }
                        }
                    // Build runs only after the AES size, HMAC size, tag size, hash type and
                    // variant are all set. The key bytes are attached to a separate builder
                    // afterwards.
                    val parameters = builder.build()
                    val keyBuilder = KeyBuilder(8, false)
                    keyBuilder.aesKeyBytes = null
                    keyBuilder.hmacKeyBytes = null
                    keyBuilder.idRequirement = null
                    keyBuilder.parameters = parameters
                    // Both key byte arrays pass through SecretBytes.copyFrom together with the KeyAccess instance
                    // fetched at the start.
                    keyBuilder.aesKeyBytes = SecretBytes.copyFrom(proto.getAesCtrKey().getKeyValue().toByteArray(), registry)
                    keyBuilder.hmacKeyBytes = SecretBytes.copyFrom(proto.getHmacKey().getKeyValue().toByteArray(), registry)
                    // The ID requirement is taken from the serialized wrapper, not from the
                    // protobuf message.
                    keyBuilder.idRequirement = serialized.idRequirement
                    keyBuilder.buildAesCtrHmacKey()
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing AesCtrHmacAeadKey failed")
                }
            }
            13 -> {
                if (serialized.typeUrl != "type.googleapis.com/google.crypto.tink.AesEaxKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters")
                }
                try {
                    val keyProto = AesEaxKeyMessage.parseFrom(
                        serialized.value,
                        ExtensionRegistryLite.getEmptyRegistry()
                    )
                    if (keyProto.getVersion() != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    // The variant starts as NO_PREFIX so that ordinal 3 can keep it unchanged
                    // further down.
                    var variant = AeadVariant.AES_EAX_NO_PREFIX
                    val keySize = keyProto.getKeyValue().size()
                    when (keySize) {
                        16, 24, 32 -> {}
                        else -> {
                            throw InvalidAlgorithmParameterException(
                                String.format(
                                    "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                                    keySize
                                )
                            )
                        }
                    }
                    // The IV size is read from the key's params and must be 12 or 16 bytes. For
                    // example, 8 throws a GeneralSecurityException.
                    val ivSizeInBytes = keyProto.getParams().getIvSize()
                    when (ivSizeInBytes) {
                        12, 16 -> {}
                        else -> throw GeneralSecurityException(
                            String.format(
                                "Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes",
                                ivSizeInBytes
                            )
                        )
                    }

                    val prefix = serialized.outputPrefixType
                    variant =
                        when (prefix.ordinal) {
                            1 -> AeadVariant.AES_EAX_TINK
                            2, 4 -> AeadVariant.AES_EAX_CRUNCHY
                            3 -> variant
                            else -> {
                                throw GeneralSecurityException(
                                    "Unable to parse OutputPrefixType: " + prefix.getNumber()
                                )
                            }
                        }

                    // The key size and IV size come from the message, but the third argument is
                    // fixed at 16 for every EAX key parsed here.
                    val parameters = EaxParameters(keySize, ivSizeInBytes, 16, variant)
                    val keyBuilder = KeyAssembler(26, false)
                    keyBuilder.keyBytes = null
                    keyBuilder.idRequirement = null
                    keyBuilder.parameters = parameters
                    // The key bytes are copied from the protobuf's value after the parameters are
                    // attached; no size is rechecked at this point.
                    keyBuilder.keyBytes = SecretBytes.copyFrom(keyProto.getKeyValue().toByteArray(), registry)
                    keyBuilder.idRequirement = serialized.idRequirement
                    keyBuilder.buildAesEaxKey()
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing AesEaxcKey failed")
                }
            }
            14 -> {

                // Ensure it's the correct typeUrl
                if (serialized.typeUrl != "type.googleapis.com/google.crypto.tink.AesGcmKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesGcmParameters.parseParameters")
                }

                try {
                    // Parse the AesGcmKey message
                    val keyProto = AesGcmKeyMessage.parseFrom(
                        serialized.value,
                        ExtensionRegistryLite.getEmptyRegistry()
                    )

                    if (keyProto.getVersion() != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    // As in the EAX branch, NO_PREFIX is the starting value that ordinal 3 keeps.
                    var variant = AeadVariant.AES_GCM_NO_PREFIX
                    val keySize = keyProto.getKeyValue().size()

                    when (keySize) {
                        16, 24, 32 -> {}
                        else -> {
                            throw InvalidAlgorithmParameterException(
                                String.format(
                                    "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                                    keySize
                                )
                            )
                        }
                    }
                    val prefix = serialized.outputPrefixType
                    variant = when (prefix.ordinal) {
                            1 -> AeadVariant.AES_GCM_TINK
                            2, 4 -> AeadVariant.AES_GCM_CRUNCHY
                            3 -> variant
                            else ->
                                throw GeneralSecurityException(
                                    "Unable to parse OutputPrefixType: " + prefix.getNumber()
                                )
                    }
                    // Unlike the EAX branch, this branch reads no IV size from the message. The
                    // two middle arguments are the constants 12 and 16 for every key.
                    val parameters = GcmParameters(keySize, 12, 16, variant)
                    val keyBuilder = KeyAssembler(27, false)
                    keyBuilder.keyBytes = null
                    keyBuilder.idRequirement = null
                    keyBuilder.parameters = parameters
                    keyBuilder.keyBytes = SecretBytes.copyFrom(keyProto.getKeyValue().toByteArray(), registry)
                    keyBuilder.idRequirement = serialized.idRequirement
                    keyBuilder.buildAesGcmKey()
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing AesGcmKey failed")
                }
            }
            15 -> {
                if (serialized.typeUrl != "type.googleapis.com/google.crypto.tink.AesGcmSivKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesGcmSivParameters.parseParameters")
                }

                try {
                    val keyProto = AesGcmSivKeyMessage.parseFrom(
                        serialized.value,
                        ExtensionRegistryLite.getEmptyRegistry()
                    )
                    if (keyProto.getVersion() != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    var variant = AeadVariant.AES_GCM_SIV_NO_PREFIX
                    val keySize = keyProto.getKeyValue().size()
                    // GCM-SIV accepts only 16- or 32-byte keys. A 24-byte key, which the other AES
                    // branches allow, throws here.
                    when (keySize) {
                        16, 32 -> {}
                        else ->
                            throw InvalidAlgorithmParameterException(
                                String.format(
                                    "Invalid key size %d; only 16-byte and 32-byte AES keys are supported",
                                    keySize
                                )
                            )
                    }

                    val prefix = serialized.outputPrefixType
                    variant = when (prefix.ordinal) {
                            1 -> AeadVariant.AES_GCM_SIV_TINK
                            2, 4 -> AeadVariant.AES_GCM_SIV_CRUNCHY
                            3 -> variant
                            else -> throw GeneralSecurityException(
                                "Unable to parse OutputPrefixType: " + prefix.getNumber()
                            )
                    }
                    // GCM-SIV parameters take only the key size and the variant; nothing else from
                    // the message is used.
                    val parameters = GcmSivParameters(keySize, variant)
                    val keyBuilder = KeyAssembler(28, false)
                    keyBuilder.keyBytes = null
                    keyBuilder.idRequirement = null
                    keyBuilder.parameters = parameters
                    keyBuilder.keyBytes = SecretBytes.copyFrom(keyProto.getKeyValue().toByteArray(), registry)
                    keyBuilder.idRequirement = serialized.idRequirement
                    keyBuilder.buildAesGcmSivKey()
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing AesGcmSivKey failed")
                }
            }
            16 -> {
                if (serialized.typeUrl != "type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key") {
                    throw IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters")
                }
                try {
                    val keyProto =
                        ChaCha20Poly1305KeyMessage.parseFrom(
                            serialized.value,
                            ExtensionRegistryLite.getEmptyRegistry(),
                        )
                    if (keyProto.getVersion() != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    val prefix = serialized.outputPrefixType
                    // Here the variant is chosen in one expression, with no starting value,
                    // because ordinal 3 names NO_PREFIX directly.
                    val variant =
                        when (prefix.ordinal) {
                            1 -> AeadVariant.CHACHA20_POLY1305_TINK
                            2, 4 -> AeadVariant.CHACHA20_POLY1305_CRUNCHY
                            3 -> AeadVariant.CHACHA20_POLY1305_NO_PREFIX
                            else -> {
                                throw GeneralSecurityException(
                                    "Unable to parse OutputPrefixType: " +
                                        prefix.getNumber(),
                                )
                            }
                        }
                    // No key length check happens in this branch; the raw bytes go straight to
                    // ChaCha20Poly1305Key.create.
                    ChaCha20Poly1305Key.create(
                        variant,
                        SecretBytes.copyFrom(keyProto.getKeyValue().toByteArray(), registry),
                        serialized.idRequirement,
                    )
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing ChaCha20Poly1305Key failed")
                }
            }
            else -> {
                // This branch is reached for every kind not listed above, so a dispatcher built
                // for an unrelated purpose still checks for the XChaCha20Poly1305 URL.
                if (serialized.typeUrl != "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key") {
                    throw IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters")
                }

                try {
                    val keyProto =
                        XChaCha20Poly1305KeyMessage.parseFrom(
                            serialized.value,
                            ExtensionRegistryLite.getEmptyRegistry(),
                        )
                    if (keyProto.getVersion() != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    val prefix = serialized.outputPrefixType
                    val variant =
                        when (prefix.ordinal) {
                            1 -> AeadVariant.XCHACHA20_POLY1305_TINK
                            2, 4 -> AeadVariant.XCHACHA20_POLY1305_CRUNCHY
                            3 -> AeadVariant.XCHACHA20_POLY1305_NO_PREFIX
                            else -> {
                                throw GeneralSecurityException(
                                    "Unable to parse OutputPrefixType: " +
                                        prefix.getNumber(),
                                )
                            }
                        }
                    // This return leaves parseKey directly from inside the when. The other
                    // branches give their key as the value of the when expression.
                    return XChaCha20Poly1305Key.create(
                        variant,
                        SecretBytes.copyFrom(keyProto.getKeyValue().toByteArray(), registry),
                        serialized.idRequirement,
                    )
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing XChaCha20Poly1305Key failed")
                }
            }
        }
    }

    /**
     * For any kind other than 6, the value must be an ExecutorService and is shut down. A value of
     * another type throws ClassCastException.
     */
    override fun accept(value: Any?) {
        when (kind) {
            6 ->
                (value as Wrapper).value.javaClass

            else ->
                (value as ExecutorService).shutdown()
        }
    }

    /**
     * Each branch casts the value to the type it expects, and a wrong type throws
     * ClassCastException. Kinds 8 and the default read the first and second halves of a ValuePair.
     */
    override fun apply(value: Any?): Any? =
        when (kind) {
            7 ->
                (value as Map.Entry<*, *>).value

            // Kind 4 yields the simple class name of the item's content, not the content itself.
            4 ->
                (value as Item).content().javaClass.simpleName

            8 ->
                (value as ValuePair).first

            5 -> {
                // Kind 5 builds a second dispatcher with kind 7, so each config entry is mapped to
                // its value before Flows.copyOf collects the results.
                Flows
                    .copyOf(Streams.transform((value as Holder<*>).getConfig().entries, CaseDispatcher(7)))
            }

            else ->
                (value as ValuePair).second
        }

    /**
     * In every branch, passing false changes nothing, and passing true only ever sets a flag to
     * true or registers something. No branch here turns a feature back off.
     */
    override fun setCollectionEnabled(enabled: Boolean) {
        when (kind) {
            27 -> {
                if (enabled) {
                    Features.secondaryEnabled = true
                }
            }

            26 -> {
                if (enabled) {
                    Features.primaryEnabled = true
                }
            }

            24 -> {
                // Both conditions must hold before the three handlers are registered, one for each
                // of the crash, error and ANR report types.
                if (enabled && ReportingGate.isEnabled()) {
                    ReportRegistry.register(Handler(11), ReportType.CrashReport)
                    ReportRegistry.register(Handler(12), ReportType.ErrorReport)
                    ReportRegistry.register(Handler(13), ReportType.AnrReport)
                }
            }

            25 -> {
                // If CrashGuard already reports Service as disabled, nothing is added. Otherwise
                // any Throwable from adding the listener or refreshing Hub goes to CrashGuard
                // instead of propagating to the caller.
                if (enabled && !CrashGuard.isDisabled(Service::class.java)) {
                    try {
                        Hub.listeners.add(Listener())
                        Hub.refresh()
                    } catch (error: Throwable) {
                        CrashGuard.handleThrowable(Service::class.java, error)
                    }
                }
            }

            else -> {
                // Every kind not listed above, including 29 from the PluginContext constructor,
                // enables the tertiary flag.
                if (enabled) {
                    Features.tertiaryEnabled = true
                }
            }
        }
    }

    /**
     * The kind chooses the map's behaviour. Kind 0 gives a concurrent sorted map, kind 1 a
     * concurrent hash map, and kind 2 a sorted map that is not thread-safe. Any other kind gives a
     * map that keeps insertion order. Kinds 0 and 1 reject null keys and values. Kinds 0 and 2
     * sort by natural ordering, so their keys must be mutually comparable.
     */
    override fun createMap(): Any? = when (kind) {
            1 -> ConcurrentHashMap<Any?, Any?>()
            2 -> TreeMap<Any?, Any?>()
            0 -> ConcurrentSkipListMap<Any?, Any?>()
            else -> LinkedHashMap<Any?, Any?>()
    }

    /**
     * All three messages use the "Geofence" tag. The exception's message can be null and is passed
     * through unchanged.
     */
    override fun onFailure(e: Exception) {
        when (kind) {
            20 -> {
                ChannelLog.log(
                    "Geofence Add Failed: ",
                    e.message,
                    "Geofence",
                )
            }
            21 -> {
                ChannelLog.log(
                    "Geofence Remove Failed: ",
                    e.message,
                    "Geofence",
                )
            }
            else -> {
                ChannelLog.log(
                    "Remove All Failed: ",
                    e.message,
                    "Geofence",
                )
            }
        }
    }
    /**
     * The arguments must be an ArrayList with a Payload at index 0 and a list at index 1.
     * Otherwise a cast or index exception is thrown on the calling thread before anything is
     * queued.
     */
    override fun executeTask(arguments: Any?, reply: TaskCallback) {
        val args =
            ArrayList<Any?>()
        val list = arguments as ArrayList<*>
        val payload = list[0] as Payload
        val signature = list[1] as List<*>
        // The callback is given both the collected args and the reply.
        val callback = ReplyResultCallback(args, reply, 18)

        // The task runs later on the shared cached thread pool, so this method returns before any
        // reply is sent; the reply reaches the caller only through the callback.
        FlutterFirebasePlugin.cachedThreadPool.execute(Task(payload, signature, callback, 9))
    }
}
