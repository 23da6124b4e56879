/*
 * Two mutable, untyped slots; the host activity puts an InputMethodManager and the decor view
 * here.
 */
package input

class HandlerPair(@JvmField var first: Any?, @JvmField var second: Any?)
