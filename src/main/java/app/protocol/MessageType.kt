package app.protocol

/** The kinds of message built for the reader. */
enum class MessageType { Tip }
