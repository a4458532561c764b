package payment.datecs

import card.reader.ScreenState

/** A screen state in which the reader is sending the data of a transaction (the Datecs V1 terminal flow). */
interface TransactionScreenState : ScreenState
