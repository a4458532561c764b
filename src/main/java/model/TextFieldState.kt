package model

/**
 * State of an OttoTextField; code is the value of the textFieldState attribute.
 */
enum class TextFieldState(val code: Int) {
    DEFAULT(0),
    SUCCESS(1),
    ERROR(2),
    DISABLED(3);

    companion object {
        fun fromCode(code: Int): TextFieldState = values().firstOrNull { it.code == code } ?: DEFAULT
    }
}
