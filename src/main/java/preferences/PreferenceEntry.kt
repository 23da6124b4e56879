/*
 * A work entry pairing a key with an optional long value.
 */
package preferences

import workdata.WorkEntry

class PreferenceEntry(@JvmField val key: String, @JvmField val value: Long?) : WorkEntry
