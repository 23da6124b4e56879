/*
 * Writes work rows straight into a database through its underlying SQL handle, and the adapter's
 * fixed kind chooses the table. Entries are plain holders: dependency rows link a work spec to a
 * prerequisite, and tag rows link a tag to a work spec. Dependency and tag inserts ignore a
 * clashing row, so a duplicate keeps what is stored. Preference inserts replace it, so the newest
 * value wins.
 */
package workdata

import androidx.work.impl.WorkDatabase_Impl
import preferences.PreferenceEntry

interface WorkEntry

class DependencyEntry(@JvmField val workSpecId: String, @JvmField val prerequisiteId: String) : WorkEntry

class TagEntry(@JvmField val tag: String, @JvmField val workSpecId: String) : WorkEntry

// Inserts one row of its kind's table: 0 dependency, 1 worktag, 3 Preference. A missing or
// wrong row throws.
class InsertionAdapter(private val db: WorkDatabase_Impl, private val kind: Int) {
    fun insert(entity: WorkEntry?) {
        when (kind) {
            0 -> (entity as DependencyEntry).let {
                // Values are bound as arguments, not spliced into the SQL text.
                db.db.execSQL(
                    "INSERT OR IGNORE INTO dependency(work_spec_id, prerequisite_id) VALUES (?, ?)",
                    arrayOf(it.workSpecId, it.prerequisiteId)
                )
            }
            1 -> (entity as TagEntry).let {
                db.db.execSQL("INSERT OR IGNORE INTO worktag(tag, work_spec_id) VALUES (?, ?)", arrayOf(it.tag, it.workSpecId))
            }
            3 -> (entity as PreferenceEntry).let {
                // key is quoted with backticks because KEY is an SQLite keyword.
                db.db.execSQL("INSERT OR REPLACE INTO Preference(`key`, long_value) VALUES (?, ?)", arrayOf<Any?>(it.key, it.value))
            }
            else -> throw IllegalStateException("No table for insertion kind $kind")
        }
    }
}
