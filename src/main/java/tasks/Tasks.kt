/*
 * Implements a small completable task: ResultTask completes once with a result or an exception,
 * then hands itself to each queued CompletionListener. ContinuationListener chains tasks by
 * running a TaskContinuation on an executor and forwarding the returned task's outcome into a next
 * task. Tasks.forException builds an already failed task, and DefaultExecutors.MAIN posts work to
 * the main looper.
 */
package tasks

import java.util.concurrent.CancellationException
import java.util.concurrent.Executor

typealias CompletedTask = PendingTask

typealias PendingTaskImpl = ResultTask

abstract class PendingTask {
    abstract fun isSuccessful(): Boolean

    abstract fun getException(): Exception?
}

fun interface CompletionListener {
    fun onComplete(task: CompletedTask)
}

interface TaskContinuation {
    fun handleAppSetIdResult(task: PendingTask): Any
}

class CompletionEntry

object Tasks {
    // A task already failed with the exception.
    @JvmStatic
    fun forException(e: Exception): PendingTask = ResultTask().apply { setException(e) }
}

// Listeners wait here until their task completes. A flush runs each queued listener once.
class ListenerQueue {
    private val queue = ArrayDeque<CompletionListener>()

    fun enqueue(listener: CompletionListener) {
        synchronized(queue) { queue.addLast(listener) }
    }

    fun flush(task: ResultTask) {
        while (true) {
            // The lock is held only while taking a listener, so callbacks run outside it and may
            // enqueue more, which this loop also drains.
            val listener = synchronized(queue) { queue.removeFirstOrNull() } ?: return
            listener.onComplete(task)
        }
    }
}

open class ResultTask : PendingTask() {
    @JvmField
    val listeners = ListenerQueue()

    @JvmField
    var canceled = false

    @JvmField
    var result: Any? = null

    private var failure: Exception? = null

    private var complete = false

    fun flushIfComplete() {
        if (synchronized(this) { complete }) {
            listeners.flush(this)
        }
    }

    fun setResult(value: Any?) = complete { result = value }

    fun setException(e: Exception) = complete { failure = e }

    // A task completes once. Later results are ignored.
    private fun complete(store: () -> Unit) {
        synchronized(this) {
            if (complete) {
                return
            }
            // store() runs under the lock, so the value and the complete flag change together;
            // listeners run only after the lock is released.
            store()
            complete = true
        }
        listeners.flush(this)
    }

    /**
     * An incomplete task is never successful, whatever its other fields hold.
     */
    override fun isSuccessful() = synchronized(this) { complete && !canceled && failure == null }

    override fun getException() = failure
}

// Runs the continuation on the executor once the task completes, then completes next with the
// outcome of the task the continuation returns.
class ContinuationListener(
    private val executor: Executor,
    private val continuation: TaskContinuation,
    private val next: ResultTask,
    kind: Int
) : CompletionListener {
    override fun onComplete(task: CompletedTask) {
        executor.execute {
            try {
                // The continuation has to return a ResultTask; anything else throws
                // ClassCastException, which then fails next.
                val then = continuation.handleAppSetIdResult(task) as ResultTask
                then.listeners.enqueue { done ->
                    if (done.isSuccessful()) {
                        next.setResult((done as ResultTask).result)
                    } else {
                        // A failed task with no exception, such as a canceled one, fails next with
                        // CancellationException.
                        next.setException(done.getException() ?: CancellationException())
                    }
                }
                // The returned task may already be complete, and then the listener just enqueued
                // would never run without this flush.
                then.flushIfComplete()
            } catch (e: Exception) {
                next.setException(e)
            }
        }
    }
}

object DefaultExecutors {
    /**
     * Creates a new main-looper Handler for each command.
     */
    @JvmField
    val MAIN = Executor { command -> android.os.Handler(android.os.Looper.getMainLooper()).post(command) }
}
