package app.payments

import app.payment.ReaderCommand
import app.payment.TransactionConfig
import app.update.ConfigurationResult
import card.reader.CardReader
import card.reader.Device

/** A reader state of a payment whose outcome waits on the backend, as the V2 machine resolves it. */
interface PaymentFlow {
    interface Pending : PaymentFlow {
        val config: Device
        val reader: CardReader
        val session: ConfigurationResult
        val transaction: TransactionConfig
        val command: ReaderCommand
        val details: String
    }
}
