/*
 * Setting value that is unset, a boolean flag or a long number.
 */
package app.payment

sealed class Setting {
    object Unset : Setting()

    class BoolSetting(val enabled: Boolean) : Setting()

    /**
     * sendToBackend reads this as the gratuity amount.
     */
    class LongSetting(val value: Long) : Setting()
}
