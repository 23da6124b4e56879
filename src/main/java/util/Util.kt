/*
 * Offers a state assertion and a loader callback bound to a DASH media source. The callback casts
 * its target to DashMediaSource on every event, so any other target fails with ClassCastException.
 * On completion it turns the parsed server time into a clock offset and reprocesses the manifest.
 * On error it reports to the source before returning a load-error action, and a cancellation is
 * passed on as a canceled manifest load.
 */
package util

import dash.DashMediaSource
import loader.LoadErrorAction
import loader.Loadable
import loader.LoaderCallback
import loader.ParsingLoadable
import java.io.IOException

object Checks {
    @JvmStatic
    fun checkState(expression: Boolean) {
        // Throws IllegalStateException when expression is false and returns silently otherwise.
        check(expression)
    }
}

// Holds a context, or (kind 26) takes the time-sync load of a DASH source: its result is the
// server time, which sets the source's clock offset.
class Delegate(@JvmField val target: Any?, kind: Int) : LoaderCallback {
    override fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val source = target as DashMediaSource
        // The offset is server time minus local elapsed realtime at completion: a result of
        // 1,000,000 ms with elapsedRealtimeMs 400,000 gives 600,000. The loadable must be a
        // ParsingLoadable whose result is a Long, or a cast throws.
        source.elapsedRealtimeOffsetMs = (loadable as ParsingLoadable).result as Long - elapsedRealtimeMs
        // This runs only after the offset is stored, so the reprocessing reads the updated value.
        source.processManifest(true)
    }

    override fun onLoadError(
        loadable: Loadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int
    ): LoadErrorAction {
        (target as DashMediaSource).onUtcTimestampResolutionError(error)
        return LoadErrorAction(2, DashMediaSource.TIME_UNSET, false)
    }

    override fun onLoadCanceled(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {
        (target as DashMediaSource).onManifestLoadCanceled(loadable as ParsingLoadable, loadDurationMs)
    }
}
