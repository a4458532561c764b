package com.zalsavel.payments.android.ui.payment

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.reader.StandInReader

/** A payment with a card that asks for its PIN: the payment screen asks for it at the reader (each chain test in its own JVM: the SDK is set up once per JVM). */
@RunWith(RobolectricTestRunner::class)
class CardPaymentPinChainTest : CardPaymentChain() {
    @Test
    fun aCardThatAsksForItsPinHasThePaymentScreenAskForItUntilItIsEntered() {
        reader.cvm = StandInReader.OFFLINE_PIN
        val activity = openPayment()
        await { 1025 in reader.received }
        reader.insertCard()
        await { shows(activity, "PinEntryFragment") }
        reader.enterPin()
        await { 1042 in reader.received }
        assertTrue(shows(activity, "CardProcessingFragment"))
        reader.send(1153)
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
