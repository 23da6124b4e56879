package client

import android.content.Context
import tasks.ResultTask
import java.util.UUID

// The app-set id source used when no platform service answers: one id per app, kept across runs.
class SharedClient(private val context: Context, kind: Int) {
    fun fetchInfo(): ResultTask {
        val prefs = context.getSharedPreferences("app_set_id", Context.MODE_PRIVATE)
        var id = prefs.getString("id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            // apply writes in the background, but the in-memory preferences return the new id at
            // once.
            prefs.edit().putString("id", id).apply()
        }
        // The returned task is already complete.
        return ResultTask().apply { setResult(id) }
    }

    companion object {
        @JvmField
        var instance: SharedClient? = null
    }
}
