package app.callback

/** Whoever a reader message is built for; the message keeps it with its type. */
interface MessageCallback
