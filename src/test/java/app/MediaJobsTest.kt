/*
 * Robolectric tests that drive a DashMediaSource through ChannelHandler(source, 0) callbacks and
 * check the state, log lines and events those callbacks leave behind, along with a few
 * ToastAndWorkBridge jobs for renderers and event-message bytes. source() builds a DashMediaSource
 * whose handler records each post instead of queueing it, so scheduled manifest refreshes can be
 * read back from posted. load() completes a manifest load with the fixed times 9000 and 500, and
 * several expected numbers below are derived from those two values. Each test builds its own
 * source, so no state carries over between tests.
 */
package app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import app.background.ToastAndWorkBridge
import app.core.ChannelHandler
import common.Util
import dash.DashManifestStaleException
import dash.DashMediaSource
import datasource.DataSourceException
import datasource.FatalHttpException
import errors.ParserException
import java.io.FileNotFoundException
import java.io.IOException
import loader.DataSource
import loader.FatalLoaderException
import loader.Loader
import loader.ParsingLoadable
import manifest.DashManifest
import manifest.Period
import manifest.UtcTimingElement
import metadata.EventRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import parsers.SimpleParser
import render.RendererListener
import util.Delegate
import video.VideoRenderer

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    /**
     * TIME_UNSET is a large negative value, so an offset that was never set prints as this number
     * in utcTimingSchemes rather than as clock.
     */
    private val unset = DashMediaSource.TIME_UNSET
    /**
     * Each entry is a two-item list of the posted runnable and its delay; the stale-manifest test
     * compares it against refreshManifestRunnable.
     */
    private val posted = ArrayList<Any?>()
    private val main = Looper.getMainLooper()

    // Records each post as (runnable, delay).
    private fun source() = DashMediaSource(DataSource(), Loader(), object : Handler(main) {
        // Handler.postDelayed arrives here with now plus the delay, so subtracting
        // SystemClock.uptimeMillis() recovers the delay while Robolectric holds the clock still.
        // The message is never queued, so posted runnables never run, and the true returned by add
        // reports the post as accepted.
        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long) =
            posted.add(listOf(msg.callback, uptimeMillis - SystemClock.uptimeMillis()))
    })

    /**
     * Each vararg start becomes one Period, so manifest(false, 0, 10000, 20000) has three periods;
     * pub is the publish time and utc the optional timing element.
     */
    private fun manifest(dynamic: Boolean, vararg starts: Long, pub: Long = 0, utc: UtcTimingElement? = null) =
        DashManifest(starts.map { Period(it) }, dynamic, pub, null, utc)

    /**
     * Type 4 is what the tests later read back at index 2 of the recorded events.
     */
    private fun loadable(s: DashMediaSource, uri: Uri = Uri.EMPTY) = ParsingLoadable(s.dataSource, uri, 4, SimpleParser(0))

    /**
     * Completes the load with 9000 and 500; the first test expects these to give a load start of
     * 8500 (9000 - 500) and a load end of 9000.
     */
    private fun load(s: DashMediaSource, m: DashManifest, uri: Uri = Uri.EMPTY) =
        ChannelHandler(s, 0).onLoadCompleted(loadable(s, uri).apply { result = m }, 9000, 500)

    @Test
    fun staticManifestLoadReplacesManifest() {
        val s = source()
        val uri = Uri.parse("http://a/m.mpd")
        // The old manifest has periods at 0, 10000 and 20000; the new one's only period starts at
        // 10000, the old second period, and the test expects firstPeriodId 1.
        s.manifest = manifest(false, 0, 10000, 20000)
        s.manifestUri = uri
        s.manifestLoadPending = true
        // Differs from manifestUri, and the test expects manifestUri to take this last opened URI
        // once the load completes.
        s.dataSource.lastOpenedUri = Uri.parse("http://b/m.mpd")
        val m = manifest(false, 10000)
        load(s, m, uri)
        assertTrue(s.manifest === m && !s.manifestLoadPending)
        assertEquals("8500 9000 1", "${s.manifestLoadStartTimestampMs} ${s.manifestLoadEndTimestampMs} ${s.firstPeriodId}")
        assertEquals(s.dataSource.lastOpenedUri, s.manifestUri)
        assertEquals(listOf("loadCompleted", 4), s.eventDispatcher.events.single().let { listOf(it[0], it[2]) })
    }

    @Test
    fun utcTimingSchemes() {
        // Each pair is a scheme suffix after urn:mpeg:dash:utc: and its value; a null scheme means
        // the manifest has no timing element at all.
        val cases = listOf(
            "direct:2014" to "1970-01-01T00:00:10Z", "direct:2012" to "bad", "http-iso:2014" to "http://t/iso",
            "http-xsdate:2012" to "http://t/xs", "ntp:2014" to "", null to "", "x:2014" to ""
        )
        val got = cases.map { (scheme, value) ->
            val s = source()
            // Cleared per case so that the last DashMediaSource log read below belongs to this
            // case only.
            ShadowLog.clear()
            load(s, manifest(true, 0, utc = scheme?.let { UtcTimingElement("urn:mpeg:dash:utc:$it", value) }))
            val err = ShadowLog.getLogsForTag("DashMediaSource").lastOrNull()?.throwable
            // Null when the case started no load; otherwise the started load is described and then
            // completed by hand.
            val started = s.loader.started.singleOrNull()?.let { (l, cb, n) ->
                l as ParsingLoadable
                val d = "${l.dataSpec.uri} ${l.type} ${l.parser.javaClass.simpleName} ${(cb as Delegate).target === s} $n"
                // The time-sync load finishing with the server time sets the offset.
                cb.onLoadCompleted(l.apply { result = 50000L }, 9000, 10)
                "$d ${s.eventDispatcher.events.last()[0]}"
            }
            // An offset above 1e12 came from the wall clock minus elapsed realtime, which changes
            // from run to run, so it prints as clock; TIME_UNSET is negative and prints as is.
            val offset = s.elapsedRealtimeOffsetMs.let { if (it > 1e12) "clock" else "$it" }
            "$offset ${err?.let { "${it.javaClass.simpleName}(${it.message})" }} $started"
        }
        // Worked numbers: direct with 00:00:10Z gives 10000 - 9000 = 1000; a time-sync load
        // completing with 50000 at 9000 gives 50000 - 9000 = 41000; ntp and a missing element fall
        // back to the device clock; a bad date or an unknown scheme leaves the offset unset and
        // logs the error.
        assertEquals(
            listOf(
                "1000 null null", "$unset ParserException(Invalid date/time format: bad) null",
                "41000 null http://t/iso 5 Iso8601Parser true 1 loadStarted",
                "41000 null http://t/xs 5 SimpleParser true 1 loadStarted",
                "clock null null", "clock null null", "$unset IOException(Unsupported UTC timing scheme) null"
            ),
            got
        )
        val zoned = listOf("1970-01-01T01:00:10.5+01:00", "1970-01-01T00:00:10", "1970-01-01T00:00:00-0130")
        // 01:00:10.5 at +01:00 is 00:00:10.5 UTC, so 10500; a time with no zone counts as UTC, so
        // 10000; midnight at -01:30 is 01:30 UTC, so 90 x 60000 = 5400000.
        assertEquals(listOf(10500L, 10000L, 5400000L), zoned.map { Util.parseXsDateTime(it) })
    }

    @Test
    fun staleManifestRetriesThreeTimesThenFails() {
        val s = source()
        val old = manifest(false, 0, 10000)
        s.manifest = old
        // Each stale load below has publish time 5000, and 5000 x 1000 equals this value, so the
        // test expects all three loads to count as stale.
        s.expiredManifestPublishTimeUs = 5000000
        repeat(3) { load(s, manifest(true, 0, 10000, pub = 5000)) }
        // This manifest has one period against the old manifest's two; it posts nothing, and the
        // test expects it to end in DashManifestStaleException with the old manifest kept.
        load(s, manifest(true, 0)) // out of sync: fewer periods
        val r = s.refreshManifestRunnable
        // Refresh delays grow by 1000 per stale attempt: 0, 1000, 2000.
        assertEquals(listOf(listOf(r, 0L), listOf(r, 1000L), listOf(r, 2000L)), posted)
        assertTrue(s.manifestFatalError is DashManifestStaleException && s.manifest === old)
        val stale = List(3) { "Loaded stale dynamic manifest: 5000, 5000000" }
        assertEquals(stale + "Loaded out of sync manifest", ShadowLog.getLogsForTag("DashMediaSource").map { it.msg })
    }

    @Test
    fun loadErrorsPickRetryOrFatal() {
        val s = source()
        val ch = ChannelHandler(s, 0)
        // Each error comes with its error count; the first five, including a DataSourceException
        // 2008 found two causes deep, are expected to be fatal.
        val cases = listOf(
            ParserException("p") to 1, FileNotFoundException() to 1, FatalHttpException() to 1, FatalLoaderException() to 1,
            IOException(IOException(DataSourceException(2008))) to 1, DataSourceException(2000) to 1,
            IOException() to 3, IOException() to 6, IOException() to 9
        )
        val got = cases.map { (e, count) ->
            val a = ch.onLoadError(loadable(s), 9000, 500, e, count)
            val ev = s.eventDispatcher.events.last()
            assertTrue(ev[0] == "loadError" && ev[3] === e)
            // ev[4] is the wasCanceled flag of the loadError event, which is expected to be true
            // only for fatal errors.
            if (a === Loader.DONT_RETRY_FATAL) "fatal ${ev[4]}" else "${a.type} ${a.retryDelayMillis} ${ev[4]}"
        }
        // Retries wait (count - 1) x 1000 ms, capped at 5000: count 1 gives 0 and count 3 gives
        // 2000, while counts 6 and 9 give 5000 because 5000 and 8000 reach the cap.
        assertEquals(List(5) { "fatal true" } + listOf("0 0 false", "0 2000 false", "0 5000 false", "0 5000 false"), got)
        ch.onLoadCanceled(loadable(s), 9000, 500, false)
        assertEquals(listOf("loadCanceled", 4), s.eventDispatcher.events.last().let { listOf(it[0], it[2]) })
    }

    @Test
    fun createRenderersMakesSixInOrder() {
        val handler = Handler(main)
        val l = object : RendererListener {}
        val r = ToastAndWorkBridge(RuntimeEnvironment.getApplication(), 28).createRenderers(handler, l, l, l, l)
        assertEquals(
            "CodecVideoRenderer CodecAudioRenderer TextOutputRenderer MetadataOutputRenderer MotionRenderer ImageOutputRenderer",
            r.joinToString(" ") { it.javaClass.simpleName }
        )
        // The test fixes both the count and the order of the returned renderers; only the video
        // renderer's handler is checked.
        assertTrue((r[0] as VideoRenderer).eventDispatcher.handler === handler)
    }

    @Test
    fun videoFrameEvents() {
        val seen = ArrayList<String>()
        val l = object : RendererListener {
            override fun onRenderedFirstFrame(output: Any?, renderTimeMs: Long) {
                seen += "$output@$renderTimeMs"
            }
        }
        val v = VideoRenderer(Handler(main), l)
        val ch = ChannelHandler(v, 0)
        // With no displaySurface set, notifying a rendered frame throws IllegalStateException and
        // leaves renderedFirstFrame false.
        assertThrows(IllegalStateException::class.java) { ch.notifyFrameRendered() }
        assertTrue(!v.renderedFirstFrame)
        v.displaySurface = "s"
        ch.notifyFrameRendered()
        // The flag is set at once, but the listener is told through the handler, so nothing
        // arrives until the main looper idles.
        assertTrue(v.renderedFirstFrame && seen.isEmpty())
        shadowOf(main).idle()
        // Robolectric's clock does not move on its own, so the render time equals the current
        // elapsedRealtime.
        assertEquals(listOf("s@${SystemClock.elapsedRealtime()}"), seen)
        // Without a handler no one is told, but the flag is still set.
        val quiet = VideoRenderer(null, l).apply { displaySurface = "s" }
        ChannelHandler(quiet, 0).notifyFrameRendered()
        // requestRefresh is expected to count one dropped buffer and no dropped input buffers;
        // seen stays at one entry because quiet had no handler.
        ch.requestRefresh()
        assertEquals(listOf(true, 1, 0, 1), listOf(quiet.renderedFirstFrame, v.droppedBufferCount, v.droppedInputBufferCount, seen.size))
    }

    @Test
    fun serializeEmsgRecords() {
        val hex = { b: ByteArray -> b.joinToString("") { "%02X".format(it) } }
        // Each call returns only its own record; chars keep their low byte.
        val tawb = ToastAndWorkBridge(1)
        val first = tawb.serialize(EventRecord("urn:a", null, 2000, 7, byteArrayOf(1, 2, 3)))
        val second = tawb.serialize(EventRecord("€", "v", 0, 1, byteArrayOf()))
        // The scheme bytes, a zero, a zero for the null value, then 2000 and 7 as eight big-endian
        // bytes each, then the data 1, 2, 3.
        assertEquals("75726E3A61000000000000000007D00000000000000007010203", hex(first))
        // The euro sign U+20AC keeps only AC; then a zero, v, a zero, the two longs 0 and 1, and
        // no data bytes.
        assertEquals("AC00760000000000000000000000000000000001", hex(second))
    }
}
