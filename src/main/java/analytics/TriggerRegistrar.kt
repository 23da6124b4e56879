/*
 * Tracks the registration of trigger URIs: a FIFO queue of pending triggers, an in-progress flag,
 * retry settings and an optional RetryTask. checkOnWorker throws when called from any thread but
 * the registrar's worker, and RetryTask posts processNext to the main looper after a delay.
 */
package analytics

import android.os.Handler
import android.os.Looper
import java.util.LinkedList
import java.util.Queue

class TriggerUri(@JvmField val source: Int, @JvmField val timestamp: Long)

class TriggerRegistrar(@JvmField val service: MeasurementService) {
    @JvmField
    var inProgress = false

    @JvmField
    var backgroundFailure = false

    @JvmField
    var retryDelaySeconds = 1

    @JvmField
    var retryTask: RetryTask? = null

    private val pending = LinkedList<TriggerUri>()

    /**
     * Captured at construction, so the registrar has to be built on the thread that later passes
     * checkOnWorker.
     */
    private val worker = Thread.currentThread()

    fun pendingTriggers(): Queue<TriggerUri> = pending

    fun checkOnWorker() {
        check(Thread.currentThread() === worker) { "Call expected from worker thread" }
    }

    // Takes the next queued trigger unless one is already being registered.
    fun processNext() {
        if (!inProgress && pending.poll() != null) {
            inProgress = true
        }
    }
}

class RetryTask(private val registrar: TriggerRegistrar, service: MeasurementService, kind: Int) {
    private val handler = Handler(Looper.getMainLooper())

    private val run = Runnable { registrar.processNext() }

    // A new schedule replaces the pending run.
    fun schedule(delayMs: Long) {
        handler.removeCallbacks(run)
        handler.postDelayed(run, delayMs)
    }
}
