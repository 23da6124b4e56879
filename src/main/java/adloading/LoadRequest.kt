/*
 * Bundles an ad registry, request info and the ad object for one load.
 */
package adloading

import ads.AdRequestInfo
import registry.AdRegistry

class LoadRequest(@JvmField val registry: AdRegistry, @JvmField val requestInfo: AdRequestInfo, @JvmField val ad: Any)
