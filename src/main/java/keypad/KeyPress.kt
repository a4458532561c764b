package keypad

/** The non-digit keys of the tipping keypad. */
enum class KeyType {
    DECIMAL,
    DOUBLE_ZERO,
    ADD,
    BACK
}

/** One key of the tipping keypad: a digit 0-9, or a [KeyType] (digit is then null). */
class KeyPress private constructor(val digit: Int?, val type: KeyType?) {
    constructor(digit: Int) : this(digit, null)
    constructor(type: KeyType) : this(null, type)

    override fun toString(): String = "KeyPress(${digit ?: type})"
}

/** Told of each key the keypad's user presses. */
fun interface KeyPressListener {
    fun onKeyPress(key: KeyPress)
}
