package app.interaction

/** What a UI request asks of the user: read a message, answer a question, pick from a menu, key in a value; or a full screen. */
enum class MessageType { MESSAGE, QUESTION, MENU, KEYS_ENTRY, FULL_SCREEN }
