package com.zalsavel.payments.android.ui.payment

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import app.payment4.ReaderSelection

/** A card that asks for a signature, drawn on the payment screen, uploaded to datecs/signature, approved (each chain test in its own JVM: the SDK is set up once per JVM). */
@RunWith(RobolectricTestRunner::class)
class CardPaymentSignatureChainTest : CardPaymentChain() {
    @Test
    fun aCardThatAsksForASignatureHasItDrawnUploadedAndThePaymentApproved() {
        val activity = signedPayment()
        await { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getParcelableExtra<ReaderSelection>("CardPaymentActivity::Result::Payload") as ReaderSelection.ReaderChoice
        assertEquals("A1B2C3", result.reader.authorizationCode)
        assertEquals("VISA CREDIT", result.reader.appName)
        val upload = backend.signatures.single()
        assertEquals(backend.paymentRequests.first().getJSONObject("REFERENCES").getString("localUUID"), upload.getJSONObject("REFERENCES").getString("localUUID"))
        assertTrue(upload.getJSONArray("SIGNATURE_POINTS").getJSONArray(0).length() > 1)
    }
}
