/*
 * Maps the bypass-support setting to fixed integer codes and back.
 */
package app.update

enum class PinByPassSupported(private val value: Int) {
    Unknown(-1),
    Supported(value = 0),
    NotSupported(value = 1);

    val code: Int get() = value

    companion object {
        /**
         * Linear search over all constants; any unmatched code throws AssertionError instead of
         * returning Unknown.
         */
        fun fromCode(code: Int): PinByPassSupported = PinByPassSupported.values()
                .firstOrNull { it.value == code }
                ?: throw AssertionError("Unknown PinByPassSupported value $code")

    }
}
