/*
 * Wraps a context's PackageManager behind a call that takes flags before the package name. A null
 * context, or a context with no package manager, gives null instead of a wrapper.
 */
package wrappers

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

class PackageManagerWrapper(private val pm: PackageManager) {
    /**
     * For an unknown package the platform call throws PackageManager.NameNotFoundException, which
     * passes through to the caller.
     */
    fun getPackageInfo(flags: Int, packageName: String): PackageInfo = pm.getPackageInfo(packageName, flags)
}

object PackageWrappers {
    @JvmStatic
    fun packageManager(context: Context?): PackageManagerWrapper? = context?.packageManager?.let { PackageManagerWrapper(it) }
}
