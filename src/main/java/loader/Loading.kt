/*
 * Defines loading types: a ParsingLoadable pairs a data source, a DataSpec built from its URI, a
 * type and a parser, and LoaderCallback reports completion, error or cancellation with timing.
 */
package loader

import android.net.Uri
import java.io.IOException

interface Loadable

interface Parser

class DataSpec(@JvmField val uri: Uri)

class FatalLoaderException : IOException()

class ParsingLoadable(@JvmField val dataSource: DataSource, uri: Uri, @JvmField val type: Int, @JvmField val parser: Parser) :
    Loadable {
    @JvmField
    val dataSpec = DataSpec(uri)

    // Set when the load completes.
    @JvmField
    var result: Any? = null
}

interface LoaderCallback {
    fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long)

    /**
     * Also gets the running error count and returns the action to take next.
     */
    fun onLoadError(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): LoadErrorAction

    fun onLoadCanceled(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean)
}
