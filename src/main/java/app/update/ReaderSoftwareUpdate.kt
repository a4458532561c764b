/*
 * Maps the reader update status to fixed integer codes and back.
 */
package app.update

enum class ReaderSoftwareUpdate(private val value: Int) {
    Unknown(-1),
    UpToDate(value = 0),
    Available(value = 1),
    Necessary(value = 2);

    val code: Int get() = value

    companion object {
        /**
         * Unmatched codes throw AssertionError; only -1 yields Unknown.
         */
        fun fromCode(code: Int): ReaderSoftwareUpdate = values().firstOrNull { it.value == code }
                ?: throw AssertionError("Unknown ReaderSoftwareUpdate value $code")
    }
}
