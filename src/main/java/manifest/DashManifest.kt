/*
 * Holds a parsed DASH manifest: periods, whether it is dynamic, publish time, optional location
 * URI and UTC timing.
 */
package manifest

import android.net.Uri

class DashManifest(
    @JvmField val periods: List<Period>,
    @JvmField val dynamic: Boolean,
    @JvmField val publishTimeMs: Long,
    @JvmField val location: Uri?,
    @JvmField val utcTiming: UtcTimingElement?
) {
    fun getPeriod(index: Int) = periods[index]
}

class Period(@JvmField val startMs: Long)

class UtcTimingElement(@JvmField val schemeIdUri: String, @JvmField val value: String)
