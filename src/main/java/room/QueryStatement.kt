package room

import android.database.sqlite.SQLiteProgram

// A query with its bindings, applied to the compiled program when it runs. Indexes are 1-based.
class QueryStatement private constructor(@JvmField val sql: String, argCount: Int) {
    private val bindings = arrayOfNulls<String>(argCount)

    fun bindNull(index: Int) {
        // Index 0, or any index above argCount, throws ArrayIndexOutOfBoundsException.
        bindings[index - 1] = null
    }

    // A null value binds NULL.
    fun bindString(index: Int, value: String?) {
        bindings[index - 1] = value
    }

    fun bindTo(program: SQLiteProgram) {
        // Every slot is bound, so a slot never set is sent as NULL.
        bindings.forEachIndexed { i, value ->
            if (value == null) program.bindNull(i + 1) else program.bindString(i + 1, value)
        }
    }

    fun release() {
        // Clears the values but keeps the argument count.
        bindings.fill(null)
    }

    companion object {
        @JvmStatic
        fun acquire(argCount: Int, sql: String) = QueryStatement(sql, argCount)
    }
}
