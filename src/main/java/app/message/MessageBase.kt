package app.message

import app.callback.MessageCallback
import app.protocol.MessageType

/** A message for the reader: its type and whom it is for. */
abstract class MessageBase(val type: MessageType, val callback: MessageCallback)
