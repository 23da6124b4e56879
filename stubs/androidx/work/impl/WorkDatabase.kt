// Stand-in for WorkManager's Room database: an in-memory SQLite with the tables the app's DAOs use.
package androidx.work.impl

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import app.background.ToastAndWorkBridge
import preferences.PreferenceEntry
import room.QueryStatement

abstract class WorkDatabase {
    abstract fun c()

    abstract fun h()

    abstract fun f()

    abstract fun j(): PreferenceDao
}

class WorkDatabase_Impl : WorkDatabase() {
    @JvmField
    val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE dependency(work_spec_id TEXT NOT NULL, prerequisite_id TEXT NOT NULL, PRIMARY KEY(work_spec_id, prerequisite_id))")
        execSQL("CREATE TABLE worktag(tag TEXT NOT NULL, work_spec_id TEXT NOT NULL, PRIMARY KEY(tag, work_spec_id))")
        execSQL("CREATE TABLE Preference(`key` TEXT NOT NULL PRIMARY KEY, long_value INTEGER)")
    }

    fun assertNotSuspendingTransaction() {}

    fun query(statement: QueryStatement): Cursor = db.rawQueryWithFactory({ _, driver, table, query ->
        statement.bindTo(query)
        SQLiteCursor(driver, table, query)
    }, statement.sql, null, null)

    fun beginTransaction() = db.beginTransaction()

    fun setTransactionSuccessful() = db.setTransactionSuccessful()

    fun endTransaction() = db.endTransaction()

    override fun c() = beginTransaction()

    override fun h() = setTransactionSuccessful()

    override fun f() = endTransaction()

    override fun j() = PreferenceDao(this)
}

class PreferenceDao(private val db: WorkDatabase_Impl) {
    fun j(key: String): Long? = ToastAndWorkBridge(db, 13).getLongPreference(key)

    fun n(entry: PreferenceEntry) = ToastAndWorkBridge(db, 13).insertInTransaction(entry)
}
