// Stand-in for WorkManager's Room database: an in-memory SQLite with the tables the app's DAOs use.
package androidx.work.impl

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import app.background.ToastAndWorkBridge
import preferences.PreferenceEntry
import room.QueryStatement

abstract class WorkDatabase {
    abstract fun beginTransaction()

    abstract fun setTransactionSuccessful()

    abstract fun endTransaction()

    abstract fun preferenceDao(): PreferenceDao
}

class WorkDatabase_Impl : WorkDatabase() {
    @JvmField
    val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE dependency(work_spec_id TEXT NOT NULL, prerequisite_id TEXT NOT NULL, PRIMARY KEY(work_spec_id, prerequisite_id))")
        execSQL("CREATE TABLE worktag(tag TEXT NOT NULL, work_spec_id TEXT NOT NULL, PRIMARY KEY(tag, work_spec_id))")
        execSQL("CREATE TABLE Preference(`key` TEXT NOT NULL PRIMARY KEY, long_value INTEGER)")
    }

    /**
     * Empty here, so it never checks; Room's RoomDatabase version throws IllegalStateException
     * when called outside a transaction on a coroutine context inherited from a suspending
     * transaction.
     */
    fun assertNotSuspendingTransaction() {}

    fun query(statement: QueryStatement): Cursor = db.rawQueryWithFactory({ _, driver, table, query ->
        statement.bindTo(query)
        SQLiteCursor(driver, table, query)
    }, statement.sql, null, null)

    override fun beginTransaction() = db.beginTransaction()

    override fun setTransactionSuccessful() = db.setTransactionSuccessful()

    override fun endTransaction() = db.endTransaction()

    override fun preferenceDao() = PreferenceDao(this)
}

class PreferenceDao(private val db: WorkDatabase_Impl) {
    fun getLongValue(key: String): Long? = ToastAndWorkBridge(db, 13).getLongPreference(key)

    fun insertPreference(entry: PreferenceEntry) = ToastAndWorkBridge(db, 13).insertInTransaction(entry)
}
