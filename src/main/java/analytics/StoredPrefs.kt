/*
 * Keeps URI sources and their timestamps in the private "measurement" preferences as two
 * comma-joined strings. BundlePref.put writes both from a Bundle's int and long arrays in one
 * edit, and uriSources reads them back into a SparseArray keyed by source.
 */
package analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.SparseArray

class StoredPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("measurement", Context.MODE_PRIVATE)

    @JvmField
    val uriSourcesEntry = BundlePref(prefs)

    // Sources and timestamps are stored as two parallel lists. Missing or unequal lists read as
    // empty.
    fun uriSources(): SparseArray<Long> {
        val result = SparseArray<Long>()
        val sources = prefs.getString("uriSources", "")!!.split(",").filter { it.isNotEmpty() }
        val timestamps = prefs.getString("uriTimestamps", "")!!.split(",").filter { it.isNotEmpty() }
        if (sources.size == timestamps.size) {
            for (i in sources.indices) {
                // Pairs by position, so sources "3,7" with timestamps "100,200" give 3 to 100 and
                // 7 to 200; a repeated source keeps its last timestamp.
                result.put(sources[i].toInt(), timestamps[i].toLong())
            }
        }
        return result
    }
}

class BundlePref(private val prefs: SharedPreferences) {
    fun put(bundle: Bundle) {
        prefs.edit()
            .putString("uriSources", bundle.getIntArray("uriSources")!!.joinToString(","))
            .putString("uriTimestamps", bundle.getLongArray("uriTimestamps")!!.joinToString(","))
            .apply()
    }
}
