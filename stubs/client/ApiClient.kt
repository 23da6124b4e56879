// Stand-in for the Play services app-set id client: with no Play services it fails with status 17.
package client

import android.content.Context
import api.Status
import api.StatusException
import availability.Availability
import tasks.ResultTask

class ApiClient(context: Context, availability: Availability) {
    /**
     * Always fails, ignoring both constructor arguments.
     */
    fun fetchInfo(): ResultTask = ResultTask().apply { setException(StatusException(Status(17))) }
}
