/*
 * Robolectric tests of the preference, dependency and tag queries, job-id allocation and
 * operation-state dispatch, all run against the in-memory WorkDatabase_Impl stub.
 * ToastAndWorkBridge(db, n) picks the query object by n, as pref and put do with 13, and
 * ChannelHandler(db, 0) allocates job ids through the Preference table. JUnit builds a new test
 * instance for each test, so every test starts with empty tables.
 */
package app

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.work.impl.WorkDatabase_Impl
import app.background.ToastAndWorkBridge
import app.core.ChannelHandler
import executor.ExecutorHolder
import future.SettableOutcome
import operation.FailureState
import operation.StateSource
import operation.SuccessState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferences.PreferenceEntry
import workdata.DependencyEntry
import workdata.TagEntry
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class WorkJobsTest {
    private val db = WorkDatabase_Impl()

    private fun pref(key: String?) = ToastAndWorkBridge(db, 13).getLongPreference(key)

    private fun put(key: String, value: Long?) = ToastAndWorkBridge(db, 13).insertInTransaction(PreferenceEntry(key, value))

    @Test
    fun daoReadsBackRowsAndNullIdMatchesNothing() {
        put("k", 5)
        assertEquals(5L, pref("k"))
        put("k", 7)
        put("n", null)
        put("null", 1) // a NULL key must not bind as the text "null"
        // k reads back the replacing 7; a NULL long_value, a missing key and a null key all read
        // as null.
        assertEquals(listOf(7L, null, null, null), listOf(pref("k"), pref("n"), pref("x"), pref(null)))
        val deps = ToastAndWorkBridge(db, 0)
        // w4 depends on the text null, so a null prerequisite argument can be shown not to match
        // it.
        listOf("w1" to "p", "w2" to "p", "w3" to "q", "w4" to "null").forEach { deps.insertInTransaction(DependencyEntry(it.first, it.second)) }
        val tags = ToastAndWorkBridge(db, 12)
        listOf("b" to "w", "a" to "w", "c" to "v", "d" to "null").forEach { tags.insertInTransaction(TagEntry(it.first, it.second)) }
        assertEquals(listOf("w1", "w2"), deps.getWorkSpecIdsByPrerequisite("p"))
        assertEquals(listOf("a", "b"), tags.getTagsForWorkSpec("w").sortedBy { it })
        assertEquals(listOf<String>(), deps.getWorkSpecIdsByPrerequisite(null) + tags.getTagsForWorkSpec(null) + tags.getTagsForWorkSpec("u"))
    }

    @Test
    fun throwingInsertRollsBackAndEndsItsTransaction() {
        db.beginTransaction()
        put("k", 1)
        listOf(ToastAndWorkBridge(db, 14) to PreferenceEntry("k", 2), ToastAndWorkBridge(db, 13) to null, ToastAndWorkBridge(db, 0) to TagEntry("t", "w"))
            .forEach { (dao, row) -> assertThrows(RuntimeException::class.java) { dao.insertInTransaction(row) } }
        db.setTransactionSuccessful()
        db.endTransaction()
        assertFalse(db.db.inTransaction())
        // The outer transaction was marked successful, yet k is expected to be gone; Android's
        // SQLiteDatabase rolls back the whole transaction when a nested one ends without success.
        assertNull(pref("k"))
    }

    @Test
    fun jobIdCountsWrapsAndResetsOutOfRange() {
        val ids = ChannelHandler(db, 0)
        val key = "next_job_scheduler_id"
        // Ids start at 0, and the stored key then holds the next id, 2.
        assertEquals(listOf(0, 1), listOf(ids.allocateJobId(10), ids.allocateJobId(10)))
        assertEquals(2L, pref(key))
        put(key, Int.MAX_VALUE.toLong())
        // At Int.MAX_VALUE the id is still handed out, and the stored next id wraps to 0.
        assertEquals(Int.MAX_VALUE, ids.allocateJobId(Int.MAX_VALUE))
        assertEquals(0L, pref(key))
        put(key, 5)
        // A stored 5 is above the maximum 3, so allocation restarts: it returns 0 and stores 1.
        assertEquals(0, ids.allocateJobId(3))
        assertEquals(1L, pref(key))
        db.db.execSQL("DROP TABLE Preference")
        assertThrows(RuntimeException::class.java) { ids.allocateJobId(3) }
        assertFalse(db.db.inTransaction())
    }

    @Test
    fun dispatchesMergeIntoOnePostBeforeMainLooperRuns() {
        val looper = shadowOf(Looper.getMainLooper())
        // Runs any pending main-looper work first, so only the posts made below are counted.
        looper.idle()
        val op = ToastAndWorkBridge(5)
        val live = op.first as MutableLiveData
        // Building the operation already posts IN_PROGRESS to the live data through the main
        // handler.
        assertSame(StateSource.IN_PROGRESS, live.pendingData)
        val handler = ExecutorHolder.getInstance().delegate.mainHandler!!
        assertTrue(handler.hasCallbacks(live.postValueRunnable))
        val done = SuccessState()
        // Dispatching while a post is pending only swaps the pending value; the earlier post will
        // deliver it.
        op.dispatchState(done)
        assertSame(done, live.pendingData)
        val outcome = op.second as SettableOutcome
        assertSame(done, outcome.get())
        // The outcome is already set to done, so a second set is refused.
        assertFalse(outcome.set(null))
        looper.runOneTask()
        assertTrue(looper.isIdle) // the second dispatch posted nothing
        assertSame(MutableLiveData.NOT_SET, live.pendingData)
        op.dispatchState(StateSource.IN_PROGRESS)
        assertFalse(looper.isIdle)
        assertSame(handler, ExecutorHolder.getInstance().delegate.mainHandler)
        val t = Exception()
        val failed = ToastAndWorkBridge(5).apply { dispatchState(FailureState(t)) }
        // A failure state completes the outcome exceptionally, with the failure's throwable as the
        // cause.
        assertSame(t, assertThrows(ExecutionException::class.java) { (failed.second as SettableOutcome).get() }.cause)
    }
}
