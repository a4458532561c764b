package com.zalsavel.payments.android.ui.payment

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.payment4.ReaderSelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.reader.StandInReader
import testing.find

/**
 * Cancel pressed once the card is read (the PIN screen) asks to confirm; "Continue payment"
 * leaves the payment as it is, "Cancel payment" has the reader's PIN entry cancelled (1027) and, once
 * the reader acknowledges it, the screen finishes with the cancelled result to the host.
 */
@RunWith(RobolectricTestRunner::class)
class CardPaymentCancelChainTest : CardPaymentChain() {
    @Test
    fun cancelOnThePinScreenAsksToConfirmAndAConfirmedCancelEndsThePaymentAsCancelled() {
        reader.cvm = StandInReader.OFFLINE_PIN
        val activity = openPayment()
        await { 1025 in reader.received }
        reader.insertCard()
        await { shows(activity, "PinEntryFragment") }

        fun pressCancelAndAnswer(answer: String): AlertDialog {
            activity.findViewById<View>(app.R.id.app_payment_cancel).performClick()
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            find<TextView>(dialog.window!!.decorView) { it.text == "Do you want to cancel this payment?" }
            find<Button>(dialog.window!!.decorView) { it.text == answer }.performClick()
            ShadowLooper.idleMainLooper()
            return dialog
        }

        assertFalse(pressCancelAndAnswer("Continue payment").isShowing)
        assertTrue(shows(activity, "PinEntryFragment"))
        assertFalse(activity.isFinishing)
        assertFalse(1027 in reader.received)

        assertFalse(pressCancelAndAnswer("Cancel payment").isShowing)
        await { activity.isFinishing }
        assertEquals(1, reader.received.count { it == 1027 })
        assertTrue(shadowOf(activity).resultIntent.getParcelableExtra<ReaderSelection>("CardPaymentActivity::Result::Payload") is ReaderSelection.NoneSelection)
    }
}
