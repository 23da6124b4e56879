// Stand-in for the media player's loader, its load error actions and data source, which record loads instead of fetching, and the engine's asset key lookup.
package loader

import android.net.Uri
import android.os.SystemClock

class DataSource {
    @JvmField
    var lastOpenedUri: Uri? = null
}

class Loader {
    @JvmField
    val started: MutableList<Triple<Loadable, LoaderCallback, Int>> = ArrayList()

    /**
     * Only records; the media player's Loader also runs the load.
     */
    fun startLoading(loadable: Loadable, callback: LoaderCallback, defaultMinRetryCount: Int): Long {
        started.add(Triple(loadable, callback, defaultMinRetryCount))
        return SystemClock.elapsedRealtime()
    }

    companion object {
        @JvmField
        val DONT_RETRY_FATAL = LoadErrorAction(3, -9223372036854775807L, false)
    }
}

// A load error action: types 0 and 1 retry after the delay, others do not.
class LoadErrorAction(@JvmField val type: Int, @JvmField val retryDelayMillis: Long, flag: Boolean) {
    fun isRetry(): Boolean = type == 0 || type == 1
}

class AssetLoader {
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
