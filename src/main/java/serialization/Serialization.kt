package serialization

import com.google.crypto.tink.Key
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.shaded.protobuf.ByteString

/** A key as stored: its type URL, the key proto's bytes, its output prefix type and id requirement. */
class SerializedKey(val typeUrl: String, val value: ByteString, val outputPrefixType: OutputPrefixType, val idRequirement: Int?)

interface KeyParser {
    /**
     * Turns a serialized key into Tink's Key.
     */
    fun parseKey(serialized: SerializedKey): Key
}
