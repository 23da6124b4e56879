/*
 * Maps a failed app-set-id task to a fallback, an explained failure or the task itself.
 */
package continuation

import api.StatusException
import app.background.ToastAndWorkBridge
import client.SharedClient
import tasks.PendingTask
import tasks.ResultTask
import tasks.TaskContinuation
import tasks.Tasks

// The app-set id rule of ChannelHandler.handleAppSetIdResult, falling back to the bridge's shared
// client.
class BridgeContinuation(private val bridge: ToastAndWorkBridge, kind: Int) : TaskContinuation {
    override fun handleAppSetIdResult(task: PendingTask): Any {
        val exception = task.getException()
        // Once a task is not successful the cast requires it to be a ResultTask; cancellations and
        // non-status failures pass through unchanged.
        if (task.isSuccessful() || (task as ResultTask).canceled || exception !is StatusException) {
            return task
        }
        return when (exception.status.statusCode) {
            // These codes fetch the id kept by the bridge's second field, which has to be a
            // SharedClient or the cast throws.
            43001, 43002, 43003, 17 -> (bridge.second as SharedClient).fetchInfo()
            43000 -> Tasks.forException(Exception("Failed to get app set ID due to an internal error. Please try again later."))
            15 -> Tasks.forException(Exception("The operation to get app set ID timed out. Please try again later."))
            else -> task
        }
    }
}
