/*
 * Records a load's duration and data spec; each short constructor sets the other to zero or null.
 */
package source

import loader.DataSpec

class LoadEventInfo(@JvmField val loadDurationMs: Long, @JvmField val dataSpec: DataSpec?) {
    constructor(loadDurationMs: Long) : this(loadDurationMs, null)

    constructor(dataSpec: DataSpec) : this(0, dataSpec)
}
