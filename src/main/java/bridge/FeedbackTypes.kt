package bridge

// Decodes the Dart name "<type>.<name>" to the 1-based position of name in names.
internal fun decodeEnum(type: String, encodedName: String?, vararg names: String): Int {
    // Matches the whole string. For example, "HapticFeedbackType.heavyImpact" among lightImpact,
    // mediumImpact, heavyImpact gives 3.
    val index = names.indexOfFirst { "$type.$it" == encodedName }
    if (index < 0) {
        // A null or unknown name throws instead of taking a default.
        throw NoSuchFieldException("No such $type: $encodedName")
    }
    return index + 1
}

object FeedbackTypes {
    @JvmStatic
    fun soundTypeFromValue(encodedName: String?): Int = when (encodedName) {
        "SystemSoundType.click" -> 1
        "SystemSoundType.alert" -> 2
        else -> throw NoSuchFieldException("No such SoundType: $encodedName")
    }

    // A missing type is the standard vibration, 1. The named types follow it.
    @JvmStatic
    fun hapticTypeFromValue(encodedName: String?): Int = if (encodedName == null) 1 else
        1 + decodeEnum("HapticFeedbackType", encodedName, "lightImpact", "mediumImpact", "heavyImpact", "selectionClick")
}

enum class ClipboardFormat(private val encodedName: String) {
    PLAIN_TEXT("text/plain");

    companion object {
        @JvmStatic
        fun fromValue(encodedName: String): ClipboardFormat =
            values().firstOrNull { it.encodedName == encodedName }
                ?: throw NoSuchFieldException("No such ClipboardContentFormat: $encodedName")
    }
}
