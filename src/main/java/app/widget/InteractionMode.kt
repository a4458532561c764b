/*
 * Defines two interaction modes with integer codes; fromValue finds the mode matching a code and
 * returns STATIC for any unmatched code, such as 2.
 */
package app.widget

enum class InteractionMode private constructor(val value: Int) {

STATIC(0),

INTERACTIVE(1);

    companion object Factory {
        fun fromValue(value: Int): InteractionMode {
            return InteractionMode.values().firstOrNull {
                    it.value == value
            } ?: InteractionMode.STATIC
        }
    }
}
