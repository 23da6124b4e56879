/*
 * Declares an ad-loaded callback and a request record keyed by a string id.
 */
package ads

interface AdLoadListener {
    fun onAdLoaded()
}

class AdRequestInfo(@JvmField val id: String)
