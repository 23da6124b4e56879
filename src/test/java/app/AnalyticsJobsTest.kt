/*
 * Robolectric tests of measurement jobs, mostly failure handling around trigger registration.
 * ToastAndWorkBridge.handleTriggerFailure sorts a failure by type and message into three paths.
 * Retriable errors requeue the trigger and stop work without a retry. Most security errors empty
 * the queue and save the failed trigger's source and time. Other errors schedule a retry on the
 * main looper with a doubling delay up to a cap. Further tests cover the empty-app-id error event,
 * the Play Store version check for install referrer, and the app set ID fallback rules.
 */
package app

import analytics.MeasurementService
import analytics.TriggerRegistrar
import analytics.TriggerUri
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import api.Status
import api.StatusException
import app.background.ToastAndWorkBridge
import app.core.ChannelHandler
import client.SharedClient
import continuation.BridgeContinuation
import core.MethodChannel
import channel.MethodCodec
import engine.DartMessenger
import input.HandlerPair
import measurement.EventScheduler
import measurement.ServiceHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tasks.PendingTask
import tasks.ResultTask
import tasks.TaskContinuation
import java.io.IOException
import java.time.Duration

/**
 * Its qualified name, app.ServiceUnavailableException, appears in the expected log text, so moving
 * or renaming it changes that assertion.
 */
private class ServiceUnavailableException : Exception("down")

@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh registrar and service.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val registrar = TriggerRegistrar(MeasurementService(app))
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Fails registration of a trigger with source 1 and time 10 unless other values are given.
     */
    private fun fail(e: Throwable, source: Int = 1, time: Long = 10) =
        ToastAndWorkBridge(TriggerUri(source, time), registrar).handleTriggerFailure(e)

    /**
     * Log priorities run from VERBOSE 2 to ERROR 6, so type - 2 indexes the letter: a WARN entry
     * (5) yields W followed by its message.
     */
    private fun lastLog() = ShadowLog.getLogsForTag("Measurement").last().let { "${"VDIWE"[it.type - 2]} ${it.msg}" }

    @Test
    fun retriableErrorsRequeueWithoutRetry() {
        // Sets work in progress and a raised delay so the test can see both reset.
        registrar.inProgress = true
        registrar.retryDelaySeconds = 8
        fail(IllegalStateException("Background start"))
        // A background-start IllegalStateException is flagged, and the next retriable failure of
        // another kind clears the flag.
        assertTrue(registrar.backgroundFailure)
        fail(RuntimeException("binder garbage collected"))
        assertFalse(registrar.backgroundFailure)
        fail(ServiceUnavailableException())
        // After the three retriable failures, work is no longer in progress and the delay is back
        // to 1 second. Each failed trigger was requeued, giving 3, and no retry task exists.
        assertEquals(listOf(false, 1, 3, null), listOf(registrar.inProgress, registrar.retryDelaySeconds, registrar.pendingTriggers().size, registrar.retryTask))
        assertEquals("W registerTriggerAsync failed with retriable error. Will try later. App ID, throwable: null, app.ServiceUnavailableException: down", lastLog())
    }

    @Test
    fun securityErrorDropsTriggerAndSavesItsSource() {
        registrar.retryDelaySeconds = 4
        // A trigger is queued beforehand to show that the security path empties the whole queue,
        // not just the failed trigger.
        registrar.pendingTriggers().add(TriggerUri(9, 90))
        fail(SecurityException("denied"), 7, 70)
        // Work stays in progress while the delay resets to 1.
        assertEquals(listOf(true, 1, 0), listOf(registrar.inProgress, registrar.retryDelaySeconds, registrar.pendingTriggers().size))
        assertEquals("E registerTriggerAsync failed. Dropping URI. App ID, Throwable: null, java.lang.SecurityException: denied", lastLog())
        fail(SecurityException("denied"), 3, 30)
        fail(SecurityException("denied"), 7, 71)
        val saved = registrar.service.storedPrefs.uriSources()
        // Sources are stored by id with the latest time winning, so 71 replaces 70 for source 7,
        // and they come back in ascending source order. Source 9 never failed, so it is absent.
        assertEquals(listOf(3 to 30L, 7 to 71L), (0 until saved.size()).map { saved.keyAt(it) to saved.valueAt(it) })
    }

    @Test
    fun otherErrorsBackOffDoublingThenResetPastCap() {
        // Drains tasks already queued so nextScheduledTaskTime reflects only the retry each
        // failure posts.
        looper.idle()
        // Every one of these takes the back-off path. The SecurityException naming
        // READ_DEVICE_CONFIG is not dropped like other security errors, and a bare
        // IllegalStateException is not the background-start case.
        val errors = listOf(RuntimeException("x"), IllegalStateException(), SecurityException("no READ_DEVICE_CONFIG"), Exception(), IOException("y"))
        val delays = errors.map {
            fail(it)
            // The delay is the retry's scheduled uptime minus the current uptime, in milliseconds.
            looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        }
        // The delay doubles from 1 second: 1, 2, 4, 8, 16.
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 16000L), delays)
        assertEquals("W registerTriggerAsync failed. App ID, delay in seconds, throwable: null, 16, java.io.IOException: y", lastLog())
        // Running the 16 second retry puts work back in progress with four triggers still queued.
        looper.idleFor(Duration.ofSeconds(16))
        assertEquals(listOf(true, 4), listOf(registrar.inProgress, registrar.pendingTriggers().size))
        // A sixth failure at the 16 second cap schedules nothing, resets the delay to 1 and leaves
        // the trigger queued, making five.
        fail(Exception("z"))
        assertEquals(listOf(false, 1, 5), listOf(registrar.inProgress, registrar.retryDelaySeconds, registrar.pendingTriggers().size))
        // Duration.ZERO means no task is waiting on the looper.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        assertEquals("W registerTriggerAsync failed. May try later. App ID, throwable: null, java.lang.Exception: z", lastLog())
    }

    @Test
    fun clientErrorLogTakesOnlyAnEmptyAppId() {
        val scheduler = EventScheduler()
        val log = ChannelHandler(scheduler)
        val params = Bundle()
        // The timestamps must fall between the clock read before and after the calls.
        val start = System.currentTimeMillis()
        log.logEvent(null, params, "e")
        log.logEvent("", params, "e")
        // Any non-empty app id throws instead of logging, so only two events exist.
        assertThrows(IllegalStateException::class.java) { log.logEvent("app", params, "e") }
        val now = start..System.currentTimeMillis()
        assertEquals(2, scheduler.events.size)
        scheduler.events.forEach {
            // Each event starts with origin auto, name _err, the same params bundle and two true
            // flags, followed by a timestamp.
            assertEquals(listOf("auto", "_err", params, true, true), it.take(5))
            assertTrue(it[5] as Long in now)
        }
    }

    @Test
    fun referrerCheckNeedsStoreVersion80837300() {
        val check = { ctx: Context -> ChannelHandler(ServiceHolder(MeasurementService(ctx))).isPlayStoreReferrerCompatible() }
        // No store package is installed yet, so the version lookup fails and is logged, and the
        // check returns false.
        assertFalse(check(app))
        assertTrue(lastLog().startsWith("W Failed to retrieve Play Store version for Install Referrer"))
        // The package is reinstalled with each version. 80837300 passes and 80837299 fails, so the
        // threshold is inclusive at 80837300.
        val versions = listOf(80837300, 80837299).map { v ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending"; versionCode = v })
            check(app)
        }
        assertEquals(listOf(true, false), versions)
        // A context whose getPackageManager returns null gets false and its own warning.
        assertFalse(check(object : ContextWrapper(app) {
            override fun getPackageManager(): PackageManager? = null
        }))
        assertEquals("W Failed to get PackageManager for Install Referrer Play Store compatibility check", lastLog())
    }

    @Test
    fun appSetIdFallsBackToTheStoredSharedId() {
        // SharedClient.instance is static, so it is cleared first to start with no client.
        SharedClient.instance = null
        // Each run schedules the lookup, sees the task pending until the main looper runs, then
        // returns its result.
        val run = {
            val next = ToastAndWorkBridge(app, 0).scheduleTask()
            assertFalse(next.isSuccessful())
            looper.idle()
            assertTrue(next.isSuccessful())
            next.result
        }
        val id = run()
        val shared = SharedClient.instance
        assertEquals(id, run())
        // A new bridge reuses the client the first run created.
        assertSame(shared, ToastAndWorkBridge(app, 0).second)
        SharedClient.instance = null
        assertEquals(id, run()) // kept across clients
        assertTrue(id is String)
    }

    @Test
    fun appSetIdRuleByStatusCode() {
        val channel = MethodChannel(DartMessenger(), "c", MethodCodec.INSTANCE, 0)
        // Builds a task failed with a StatusException carrying the given code.
        val failed = { code: Int -> ResultTask().apply { setException(StatusException(Status(code))) } }
        // Both continuations must follow the same rule.
        for (rule in listOf<TaskContinuation>(ChannelHandler(HandlerPair(null, channel), 0), BridgeContinuation(ToastAndWorkBridge(app, 0), 0))) {
            // Applies the rule to a fresh failed task and reads the message of the task it
            // returns.
            val message = { code: Int -> (rule.handleAppSetIdResult(failed(code)) as PendingTask).getException()?.message }
            for (code in listOf(43001, 43002, 43003, 17)) {
                val task = failed(code)
                // These codes are replaced by a new task with no exception, which is the fallback
                // path.
                val fallback = rule.handleAppSetIdResult(task) as PendingTask
                assertNotSame(task, fallback)
                assertNull(fallback.getException())
            }
            // Codes 43000 and 15 become failures with fixed messages.
            assertEquals("Failed to get app set ID due to an internal error. Please try again later.", message(43000))
            assertEquals("The operation to get app set ID timed out. Please try again later.", message(15))
            // These come back unchanged: code 8, a canceled task even with fallback code 17, a
            // failure without a status, and a success.
            val kept = listOf(failed(8), failed(17).apply { canceled = true }, ResultTask().apply { setException(IOException()) }, ResultTask().apply { setResult("id") })
            kept.forEach { assertSame(it, rule.handleAppSetIdResult(it)) }
        }
    }
}
