// Stand-in for Play services' task helper and operation state base.
package com.google.android.gms.internal.measurement

import tasks.PendingTask
import tasks.ResultTask

object E1_2 {
    @JvmStatic
    fun m(e: Exception): PendingTask = ResultTask().apply { setException(e) }
}

abstract class f2_2
