package app.interaction

import app.model.MessageCategory

/**
 * A UI request of the NEP client: what to show ([message]) and how to answer it ([actionType],
 * the choices in [labelList], the length of a keyed-in value), within [timeoutMS].
 */
class DisplayMessage @JvmOverloads constructor(
    val actionType: MessageType?,
    val message: String?,
    val timeoutMS: Long = 0L,
    val authenticationNeeded: Boolean = false,
    val labelList: Array<String>? = null,
    val messageCode: MessageCategory? = null,
    val minLength: Int = 0,
    val maxLength: Int = 0,
) {
    constructor(actionType: MessageType?, message: String?, messageCode: MessageCategory?) :
        this(actionType, message, 0L, false, null, messageCode)

    override fun toString() = "DisplayMessage($actionType, $messageCode, $message)"
}
