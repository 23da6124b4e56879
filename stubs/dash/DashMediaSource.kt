// Stand-in for the media player's DASH source: keeps the state and events the manifest callbacks drive.
package dash

import android.os.Handler
import android.os.SystemClock
import android.util.Log
import loader.DataSource
import loader.Loader
import loader.ParsingLoadable
import manifest.DashManifest
import source.LoadEventInfo
import java.io.IOException

class DashMediaSource(@JvmField val dataSource: DataSource, @JvmField val loader: Loader, @JvmField val handler: Handler) {
    @JvmField val eventDispatcher = EventDispatcher()
    @JvmField val loadErrorHandlingPolicy = LoadErrorHandlingPolicy()
    @JvmField var manifest = DashManifest(emptyList(), false, 0, null, null)
    @JvmField var expiredManifestPublishTimeUs = TIME_UNSET
    @JvmField var elapsedRealtimeOffsetMs = TIME_UNSET
    @JvmField var staleManifestReloadAttempt = 0
    @JvmField var firstPeriodId = 0
    @JvmField var manifestLoadPending = false
    @JvmField var manifestLoadStartTimestampMs = 0L
    @JvmField var manifestLoadEndTimestampMs = 0L
    @JvmField var manifestFatalError: IOException? = null
    @JvmField val manifestUriLock = Any()
    @JvmField var manifestUri: android.net.Uri? = null
    /**
     * Empty here, so a posted refresh loads nothing; ExoPlayer's DashMediaSource runs
     * startLoadingManifest from this runnable.
     */
    @JvmField val refreshManifestRunnable = Runnable {}

    // The player builds its timeline here.
    fun processManifest(scheduleRefresh: Boolean) {}

    // With no network time server, the device clock gives the offset.
    fun loadNtpTimeOffset() {
        elapsedRealtimeOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        processManifest(true)
    }

    fun onUtcTimestampResolutionError(error: IOException) {
        Log.e("DashMediaSource", "Failed to resolve time offset.", error)
        processManifest(true)
    }

    fun onManifestLoadCanceled(loadable: ParsingLoadable, loadDurationMs: Long) {
        eventDispatcher.loadCanceled(LoadEventInfo(loadDurationMs), loadable.type)
    }

    companion object {
        const val TIME_UNSET = -9223372036854775807L
    }
}

// Keeps each event as its name followed by its arguments.
class EventDispatcher {
    /**
     * Events are only kept in this list; ExoPlayer's EventDispatcher keeps no list and forwards
     * each event to registered listeners.
     */
    @JvmField
    val events: MutableList<List<Any?>> = ArrayList()

    fun loadStarted(info: LoadEventInfo, type: Int, trackType: Int, format: Any?, reason: Int, data: Any?, startMs: Long, endMs: Long) {
        events.add(listOf("loadStarted", info, type, trackType, format, reason, data, startMs, endMs))
    }

    fun loadCompleted(info: LoadEventInfo, type: Int, trackType: Int, format: Any?, reason: Int, data: Any?, startMs: Long, endMs: Long) {
        events.add(listOf("loadCompleted", info, type, trackType, format, reason, data, startMs, endMs))
    }

    fun loadError(info: LoadEventInfo, type: Int, error: IOException, wasCanceled: Boolean) {
        events.add(listOf("loadError", info, type, error, wasCanceled))
    }

    fun loadCanceled(info: LoadEventInfo, type: Int) {
        events.add(listOf("loadCanceled", info, type))
    }
}
