package app.statemachine

import app.storage2.CipherEngine
import card.reader.Command

// The commands that pair a Datecs V2 reader and set its link up; buildCommand turns them into frames.

/** Our public key (command 2049). */
class PublicKeyMessage(val publicKey: ByteArray) : Command

/** The confirmation code over both public keys (command 2051). */
class ConfirmationMessage(val macTag: ByteArray) : Command

/** Our nonce (command 2050). */
class NonceMessage(val data: ByteArray) : Command

/** Asks the reader for its nonce (command 2052). */
object NonceRequest : Command

/** Closes the reader's session (command 259). */
object CloseCode : Command

/** The key check value of the new key (command 2053). */
class CheckValueMessage(private val initializationKey: Boolean, val data: ByteArray) : Command {
    fun isInitializationKey(): Boolean = initializationKey
}

/** Turns encryption on with the shared key. */
class EncryptionKeyMessage(val encryption: CipherEngine) : Command

/** The stored key was refused by the reader. */
object KeyInvalidMessage : Command

/** Asks whether the reader has fallen asleep. */
object CheckSleepCommand : Command

/** The bytes that wake the reader. */
class SendWakeupChainCommand(val data: ByteArray) : Command

/** Asks the reader to match the stored key's check value (command 1180); an empty value asks for pairing. */
class PaymentEntry(val value: ByteArray) : Command
