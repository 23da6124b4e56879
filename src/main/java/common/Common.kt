/*
 * Offers shared helpers: a null check that returns its argument, a warning log, null-tolerant
 * equality, and an xs:dateTime parser giving epoch milliseconds. The parser matches the whole
 * string with a regex, builds the date and time as UTC seconds, then adds the fraction and
 * subtracts any zone offset.
 */
package common

import android.util.Log
import errors.ParserException
import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.ZoneOffset

object Diagnostics {
    @JvmStatic
    fun <T> checkStateNotNull(reference: T?): T {
        checkNotNull(reference)
        return reference
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}

object Util {
    private val XS_DATE_TIME =
        Regex("(\\d{4})-(\\d\\d)-(\\d\\d)[Tt](\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?([Zz]|([+-])(\\d\\d):?(\\d\\d))?")

    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b

    // An xs:dateTime as epoch milliseconds. A time without a zone is taken as UTC.
    @JvmStatic
    fun parseXsDateTime(value: String): Long {
        val match = XS_DATE_TIME.matchEntire(value) ?: throw ParserException("Invalid date/time format: $value")
        // Empty optional groups become "0", so a missing fraction or offset adds nothing.
        val g = match.groupValues.map { it.ifEmpty { "0" } }
        val seconds = try {
            LocalDateTime.of(g[1].toInt(), g[2].toInt(), g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].toInt())
                .toEpochSecond(ZoneOffset.UTC)
        } catch (e: DateTimeException) {
            throw ParserException("Invalid date/time format: $value")
        }
        val fractionMs = Math.round(("0" + match.groupValues[7]).toDouble() * 1000)
        var offsetMinutes = g[10].toInt() * 60 + g[11].toInt()
        if (g[9] == "-") {
            offsetMinutes = -offsetMinutes
        }
        // E.g. 2000-01-01T01:00:00.5+01:00 gives 946688400 s, a 500 ms fraction and a 60 minute
        // offset, so 946688400500 minus 3600000 is 946684800500.
        return seconds * 1000 + fractionMs - offsetMinutes * 60000L
    }
}
