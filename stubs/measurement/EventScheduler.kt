// Stand-in for the analytics backend's event scheduler: keeps the events it is given.
package measurement

import android.os.Bundle

class EventScheduler {
    @JvmField
    val events: MutableList<List<Any?>> = ArrayList()

    fun logEventInternal(origin: String, name: String, params: Bundle?, flag1: Boolean, flag2: Boolean, timestampMs: Long) {
        events.add(listOf(origin, name, params, flag1, flag2, timestampMs))
    }
}
