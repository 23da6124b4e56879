// Stand-in for the media player's loader and data source, which record loads instead of fetching, and the engine's asset key lookup.
package loader

import android.net.Uri
import android.os.SystemClock
import com.google.android.gms.internal.ads.o_2

class DataSource {
    @JvmField
    var lastOpenedUri: Uri? = null
}

class Loader {
    @JvmField
    val started: MutableList<Triple<Loadable, LoaderCallback, Int>> = ArrayList()

    fun startLoading(loadable: Loadable, callback: LoaderCallback, defaultMinRetryCount: Int): Long {
        started.add(Triple(loadable, callback, defaultMinRetryCount))
        return SystemClock.elapsedRealtime()
    }

    companion object {
        @JvmField
        val DONT_RETRY_FATAL = o_2(3, -9223372036854775807L, false)
    }
}

class AssetLoader {
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
