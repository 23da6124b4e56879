/*
 * Holds one metadata event: scheme, value, duration, id and raw message bytes.
 */
package metadata

class EventRecord(
    @JvmField val schemeIdUri: String,
    @JvmField val value: String?,
    @JvmField val durationMs: Long,
    @JvmField val id: Long,
    @JvmField val messageData: ByteArray
)
