/*
 * Holds one mutable, nullable value, initially null.
 */
package holder

class ValueHolder(kind: Int) {
    @JvmField
    var value: Any? = null
}
