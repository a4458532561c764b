package com.zalsavel.payments.android.ui.payment

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signature error path: the backend refuses the signature upload (each chain test in its own JVM: the SDK is set up once per JVM). */
@RunWith(RobolectricTestRunner::class)
class SignatureUploadRefusedChainTest : CardPaymentChain() {
    @Test
    fun aSignatureTheBackendRefusesFailsThePayment() {
        val activity = signedPayment { backend.failWith = 500 }
        await { shows(activity, "ErrorFragment") }
        assertTrue(backend.signatures.isEmpty())
    }
}
