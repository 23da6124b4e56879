/*
 * Declares a single no-argument sendSuccess callback.
 */
package callbacks

interface CompletionListener {
    fun sendSuccess()
}
