package app.payments

import app.tracking.EventTracker
import card.reader.PaymentRequestFactory

/** What the running SDK hands to its screens: the texts and the event tracker. */
interface GetRequest {
    val dataStore: PaymentRequestFactory

    val eventTracker: EventTracker
}
