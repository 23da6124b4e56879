/*
 * Keeps ads by string key in a ConcurrentHashMap, which rejects null keys and values.
 */
package registry

import java.util.concurrent.ConcurrentHashMap

class AdRegistry {
    @JvmField
    val ads = ConcurrentHashMap<String, Any>()
}
