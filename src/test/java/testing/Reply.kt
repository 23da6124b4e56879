/*
 * Implements MethodResult as a recorder whose toString joins all replies with commas, so tests can
 * compare a single reply as plain text.
 */
package testing

import bridge.MethodResult

// Records each reply a handler sends, in order.
class Reply : MethodResult {
    val replies = ArrayList<String>()

    override fun success(result: Any?) {
        replies.add("success($result)")
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // errorDetails is left out of the recorded text.
        replies.add("error($errorCode, $errorMessage)")
    }

    override fun notImplemented() {
        replies.add("notImplemented")
    }

    override fun toString() = replies.joinToString()
}
