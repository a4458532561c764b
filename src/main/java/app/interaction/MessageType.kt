package app.interaction

/** What a UI request asks of the user: read a message, answer a question, pick from a menu, or key in a value. */
enum class MessageType { MESSAGE, QUESTION, MENU, KEYS_ENTRY }
