package app.transactions

import app.payment.PaymentFlow

/**
 * Payments that the SDK keeps after their screen has gone, such as one left during PIN entry.
 */
interface TransactionStorage {
    val entries: List<Entry>

    fun save(entry: Entry)

    sealed class Entry {
        class PaymentTransaction(val transaction: PaymentFlow) : Entry()
    }

    companion object {
        /** Kept for the life of the process; a payment saved twice is kept once. */
        fun create(): TransactionStorage = object : TransactionStorage {
            private val saved = mutableListOf<Entry>()
            override val entries: List<Entry>
                get() = synchronized(saved) { saved.toList() }

            override fun save(entry: Entry) {
                synchronized(saved) {
                    val known = saved.any { it is Entry.PaymentTransaction && entry is Entry.PaymentTransaction && it.transaction === entry.transaction }
                    if (!known) saved += entry
                }
            }
        }
    }
}
