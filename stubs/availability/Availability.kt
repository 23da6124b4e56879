// Stand-in for the Play services availability checker.
package availability

open class BaseAvailability {
    companion object {
        @JvmField
        val INSTANCE = BaseAvailability()
    }
}

class Availability : BaseAvailability() {
    companion object {
        @JvmField
        val INSTANCE = Availability()
    }
}
