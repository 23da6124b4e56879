/*
 * Declares a source whose scheduleTask call returns a ResultTask.
 */
package action

import tasks.ResultTask

interface ActionSink {
    fun scheduleTask(): ResultTask
}
