package statemachine

import card.reader.Command

/** A public key sent with the flag byte set (command 2049). */
class FlaggedPublicKeyMessage(val data: ByteArray) : Command
