/*
 * Declares a source that returns a non-null instance on demand.
 */
package inject

interface InstanceProvider {
    fun provide(): Any
}
