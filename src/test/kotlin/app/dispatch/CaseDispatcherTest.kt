/*
 * Tests CaseDispatcher, whose integer kind picks what each method does. The kind selects which
 * Tink AEAD key proto parseKey reads, which mapping apply performs, which map createMap returns
 * and which switch setCollectionEnabled turns on. The tests also check that executeTask replies
 * off the calling thread. Keys are built as proto bytes by small helpers and wrapped in a
 * SerializedKey with a Tink type URL. The collection test shares global state across Features,
 * ReportingGate, ReportRegistry, Hub and CrashGuard, so its steps depend on their order.
 */
package app.dispatch

import analytics.Features
import analytics.ReportingGate
import com.google.crypto.tink.aead.AesCtrHmacAeadKey
import com.google.crypto.tink.aead.AesEaxKey
import com.google.crypto.tink.aead.AesGcmKey
import com.google.crypto.tink.aead.AesGcmSivKey
import com.google.crypto.tink.aead.ChaCha20Poly1305Key
import com.google.crypto.tink.aead.XChaCha20Poly1305Key
import com.google.crypto.tink.proto.AesCtrKey
import com.google.crypto.tink.proto.AesCtrParams
import com.google.crypto.tink.proto.AesEaxParams
import com.google.crypto.tink.proto.HashType
import com.google.crypto.tink.proto.HmacKey
import com.google.crypto.tink.proto.HmacParams
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.shaded.protobuf.ByteString
import features.Hub
import features.ReportRegistry
import features.ReportType
import items.Item
import model.Holder
import model.Wrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import pairs.ValuePair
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
import serialization.SerializedKey
import java.security.GeneralSecurityException
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class CaseDispatcherTest {
    /**
     * Makes n bytes counting up from 0, so keys differ only in length.
     */
    private fun bytes(n: Int) = ByteString.copyFrom(ByteArray(n) { it.toByte() })
    /**
     * The defaults give a valid key: 16-byte AES, 32-byte HMAC with SHA256, a 16-byte tag, IV size
     * 16 and version 0. Each failing case overrides one argument to break one rule.
     */
    private fun ctrHmac(aes: Int = 16, hmac: Int = 32, tag: Int = 16, version: Int = 0) = AesCtrHmacAeadKeyMessage.newBuilder().setVersion(version)
        .setAesCtrKey(AesCtrKey.newBuilder().setParams(AesCtrParams.newBuilder().setIvSize(16)).setKeyValue(bytes(aes)))
        .setHmacKey(HmacKey.newBuilder().setParams(HmacParams.newBuilder().setHash(HashType.SHA256).setTagSize(tag)).setKeyValue(bytes(hmac)))
        .build().toByteString()
    private fun eax(size: Int = 16, iv: Int = 16) = AesEaxKeyMessage.newBuilder().setParams(AesEaxParams.newBuilder().setIvSize(iv)).setKeyValue(bytes(size)).build().toByteString()
    /**
     * Defaults to the TINK prefix with id 7, which the first test reads back as
     * idRequirementOrNull.
     */
    private fun parse(kind: Int, type: String, value: ByteString, prefix: OutputPrefixType = OutputPrefixType.TINK, id: Int? = 7) =
        CaseDispatcher(kind).parseKey(SerializedKey("type.googleapis.com/google.crypto.tink.$type", value, prefix, id))
    /**
     * Passes only if a GeneralSecurityException is thrown and its message contains the given text.
     */
    private fun fails(message: String, block: () -> Unit) = assertTrue(assertThrows(GeneralSecurityException::class.java, block).message!!.contains(message))

    @Test
    fun eachKindParsesItsKeyType() {
        // Kinds 12 to 16 and kind 3 each parse their own key type. A TINK prefix gives variant
        // TINK and keeps the id.
        assertTrue(parse(12, "AesCtrHmacAeadKey", ctrHmac()) is AesCtrHmacAeadKey)
        assertTrue(parse(13, "AesEaxKey", eax()) is AesEaxKey)
        assertTrue(parse(14, "AesGcmKey", AesGcmKeyMessage.newBuilder().setKeyValue(bytes(32)).build().toByteString()) is AesGcmKey)
        assertTrue(parse(15, "AesGcmSivKey", AesGcmSivKeyMessage.newBuilder().setKeyValue(bytes(16)).build().toByteString()) is AesGcmSivKey)
        assertTrue(parse(16, "ChaCha20Poly1305Key", ChaCha20Poly1305KeyMessage.newBuilder().setKeyValue(bytes(32)).build().toByteString()) is ChaCha20Poly1305Key)
        val xchacha = parse(3, "XChaCha20Poly1305Key", XChaCha20Poly1305KeyMessage.newBuilder().setKeyValue(bytes(32)).build().toByteString())
        assertEquals(7, xchacha.idRequirementOrNull)
        assertEquals("XChaCha20Poly1305 Parameters (variant: TINK)", xchacha.parameters.toString())
        // A RAW prefix with no id gives NO_PREFIX and a null id requirement, and a LEGACY prefix
        // below gives CRUNCHY.
        val raw = parse(12, "AesCtrHmacAeadKey", ctrHmac(), OutputPrefixType.RAW, null)
        assertEquals(null, raw.idRequirementOrNull)
        assertTrue(raw.parameters.toString().contains("variant: NO_PREFIX"))
        assertTrue(parse(13, "AesEaxKey", eax(), OutputPrefixType.LEGACY).parameters.toString().contains("variant: CRUNCHY"))
    }

    @Test
    fun badKeysAreRejected() {
        // Kind 14 expects an AesGcmKey, so an AesEaxKey type URL fails with
        // IllegalArgumentException rather than a GeneralSecurityException.
        assertThrows(IllegalArgumentException::class.java) { parse(14, "AesEaxKey", eax()) }
        // Each line breaks one rule and checks the error text: version 1, AES size 20, a 15-byte
        // HMAC key, a 9-byte tag, an 8-byte EAX IV, or a 24-byte SIV key.
        fails("Only version 0") { parse(12, "AesCtrHmacAeadKey", ctrHmac(version = 1)) }
        fails("Invalid key size 20") { parse(12, "AesCtrHmacAeadKey", ctrHmac(aes = 20)) }
        fails("HMAC key must be at least 16") { parse(12, "AesCtrHmacAeadKey", ctrHmac(hmac = 15)) }
        fails("at least 10 bytes") { parse(12, "AesCtrHmacAeadKey", ctrHmac(tag = 9)) }
        fails("Invalid IV size in bytes 8") { parse(13, "AesEaxKey", eax(iv = 8)) }
        fails("only 16-byte and 32-byte") { parse(15, "AesGcmSivKey", AesGcmSivKeyMessage.newBuilder().setKeyValue(bytes(24)).build().toByteString()) }
        // UNKNOWN_PREFIX, numbered 0, maps to no variant, so parsing refuses it.
        fails("Unable to parse OutputPrefixType: 0") { parse(13, "AesEaxKey", eax(), OutputPrefixType.UNKNOWN_PREFIX) }
        // Three 0xFF bytes do not parse as the key proto, so the message parse itself fails.
        fails("Parsing AesGcmKey failed") { parse(14, "AesGcmKey", ByteString.copyFrom(byteArrayOf(-1, -1, -1))) }
    }

    @Test
    fun mappingFunctionsAndConsumers() {
        // Kind 7 returns a map entry's value, so {a=1} gives 1.
        assertEquals(1, CaseDispatcher(7).apply(mapOf("a" to 1).entries.first()))
        assertEquals("String", CaseDispatcher(4).apply(Item("text")))
        // Kinds 8 and 0 read opposite sides of a ValuePair: 8 gives first and 0 gives second.
        assertEquals("L", CaseDispatcher(8).apply(ValuePair("L", "R")))
        assertEquals("R", CaseDispatcher(0).apply(ValuePair("L", "R")))
        // Kind 5 lists a Holder's config values in map order, so a LinkedHashMap holding a then b
        // gives [1, 2].
        assertEquals(listOf(1, 2), CaseDispatcher(5).apply(Holder(linkedMapOf("a" to 1, "b" to 2))))
        // Kind 6 accepts a Wrapper, but throws NullPointerException on null and ClassCastException
        // on any other type.
        CaseDispatcher(6).accept(Wrapper("v"))
        assertThrows(NullPointerException::class.java) { CaseDispatcher(6).accept(null) }
        assertThrows(ClassCastException::class.java) { CaseDispatcher(6).accept("v") }
        val executor = Executors.newSingleThreadExecutor()
        // As a consumer, kind 1 shuts down the executor it is handed.
        CaseDispatcher(1).accept(executor)
        assertTrue(executor.isShutdown)
    }

    @Test
    fun mapFactoryKinds() {
        // Kind 1 gives a concurrent hash map, 2 a sorted tree, 0 a concurrent sorted skip list,
        // and 9 a map that keeps insertion order.
        assertTrue(CaseDispatcher(1).createMap() is ConcurrentHashMap<*, *>)
        assertTrue(CaseDispatcher(2).createMap() is TreeMap<*, *>)
        assertTrue(CaseDispatcher(0).createMap() is ConcurrentSkipListMap<*, *>)
        assertTrue(CaseDispatcher(9).createMap() is LinkedHashMap<*, *>)
    }

    @Test
    fun collectionSwitchesOnlyTurnThingsOn() {
        // Passing false leaves primaryEnabled false. Passing true with kinds 26, 27 and 3 then
        // turns on the primary, secondary and tertiary switches.
        CaseDispatcher(26).setCollectionEnabled(false)
        assertEquals(false, Features.primaryEnabled)
        CaseDispatcher(26).setCollectionEnabled(true)
        CaseDispatcher(27).setCollectionEnabled(true)
        CaseDispatcher(3).setCollectionEnabled(true)
        assertEquals(listOf(true, true, true), listOf(Features.primaryEnabled, Features.secondaryEnabled, Features.tertiaryEnabled))
        // With ReportingGate off, kind 24 registers no report handlers. Once the gate is on, each
        // ReportType gets a handler of kind 11, 12 or 13 in enum order.
        ReportingGate.enabled = false
        CaseDispatcher(24).setCollectionEnabled(true)
        assertTrue(ReportRegistry.handlers.isEmpty())
        ReportingGate.enabled = true
        CaseDispatcher(24).setCollectionEnabled(true)
        assertEquals(listOf(11, 12, 13), ReportType.values().map { ReportRegistry.handlers[it]!!.kind })
        // Kind 25 refreshes the Hub listeners, so the single listener counts 1.
        CaseDispatcher(25).setCollectionEnabled(true)
        assertEquals(1, Hub.listeners.single().refreshes)
        @Suppress("UNCHECKED_CAST")
        (Hub.listeners as MutableList<Listener?>).add(null)
        CaseDispatcher(25).setCollectionEnabled(true)
        assertTrue(CrashGuard.isDisabled(Service::class.java))
        CaseDispatcher(25).setCollectionEnabled(true)
        // After the blocked call the list holds three entries, including the null added above.
        assertEquals(3, Hub.listeners.size)
    }

    @Test
    fun executeTaskRepliesOffTheCallingThread() {
        // Replies arrive on another thread, so they go into a blocking queue that is polled with a
        // 5-second limit.
        val replies = LinkedBlockingQueue<Any?>()
        val dispatcher = CaseDispatcher(object : PluginContext {})
        val caller = Thread.currentThread()
        // The payload list is [Payload, args]. The Payload asserts it runs on another thread and
        // sums 1 + 2, and the reply wraps the result as [3].
        dispatcher.executeTask(arrayListOf(Payload { args -> assertNotEquals(caller, Thread.currentThread()); args.sumOf { it as Int } }, listOf(1, 2)), { replies.add(it) })
        assertEquals(listOf(3), replies.poll(5, TimeUnit.SECONDS))
        // A thrown exception becomes a three-item reply: the simple class name, the exception's
        // toString, and null.
        dispatcher.executeTask(arrayListOf(Payload { throw IllegalStateException("no") }, listOf<Any>()), { replies.add(it) })
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: no", null), replies.poll(5, TimeUnit.SECONDS))
    }
}
