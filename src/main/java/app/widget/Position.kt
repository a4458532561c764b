package app.widget

enum class Position private constructor(val value: Int) {

START(0),

END(1);

    companion object Factory {
        /**
         * Unknown values fall back to START instead of throwing.
         */
        fun fromValue(value: Int): Position {
            return Position.values().firstOrNull {
                    it.value == value
            } ?: Position.START
        }
    }
}
