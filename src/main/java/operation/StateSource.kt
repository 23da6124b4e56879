package operation

import com.google.android.gms.internal.measurement.f2_2

interface StateSource {
    companion object {
        val IN_PROGRESS: f2_2 = object : f2_2() {}
    }
}

class SuccessState : f2_2()

class FailureState(@JvmField val throwable: Throwable) : f2_2()
