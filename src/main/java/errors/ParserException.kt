/*
 * Signals input that could not be parsed, as an IOException with a message.
 */
package errors

import java.io.IOException

class ParserException(message: String?) : IOException(message)
