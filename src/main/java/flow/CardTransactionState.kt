package flow

import card.reader.AccessibilityConfig
import card.reader.Device
import card.reader.Level2
import card.reader.ScreenState
import java.util.UUID

/** A state of the Datecs V1 terminal flow (app.statemachine.DatecsV1TerminalFlow) within a card transaction. */
interface CardTransactionState : ScreenState {
    val device: Device
    val status: TerminalStatus
    val settings: AccessibilityConfig
    val transaction: TerminalTransaction

    /** A transaction state that holds the card read and the result for the card. */
    interface WithCard : CardTransactionState {
        val card: List<ByteArray>
        val result: ByteArray
    }
}

/** A settled card state from which a card update may be sent. */
interface UpdatableCardState : CardTransactionState.WithCard

/** What the terminal reports about itself: whether a card is in and its battery level. */
data class TerminalStatus(val cardPresent: Boolean = false, val batteryLevel: Level2 = Level2.Unknown) {
    fun withCardPresent(cardPresent: Boolean): TerminalStatus = copy(cardPresent = cardPresent)
}

/** The transaction the terminal runs, matched by id, with the card data read for it. */
class TerminalTransaction(val id: UUID, val cardData: Map<Long, ByteArray> = emptyMap()) {
    fun withCardData(cardData: Map<Long, ByteArray>): TerminalTransaction = TerminalTransaction(id, cardData)

    override fun toString(): String = "TerminalTransaction($id)"
}

/** Data to send to the card for the transaction transactionId. */
class CardUpdate(val transactionId: UUID, val data: ByteArray)
