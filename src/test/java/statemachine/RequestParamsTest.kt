/*
 * Runs both ends of a reader pairing with two RequestParams instances in one process and checks
 * what they must agree on and what they must refuse.
 */
package statemachine

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestParamsTest {

    @Test
    fun bothSidesOfAPairingShowTheSameCodeAndAgreeOnTheLinkKey() {
        val phone = RequestParams()
        val reader = RequestParams()

        assertTrue(phone.verifyPublicKey(reader.publicKey))
        assertTrue(reader.verifyPublicKey(phone.publicKey))
        // Taken before any nonce is exchanged, so the reader is committed to its nonce before it
        // sees the phone's.
        val readerConfirmation = reader.confirmationCode
        phone.setPeerNonce(reader.nonce)
        reader.setPeerNonce(phone.nonce)

        // The phone checks the reader's nonce against that earlier confirmation; both ends then
        // derive the same six-digit display code and the same 16-byte link key.
        assertTrue(phone.verifyNonce(readerConfirmation))
        assertEquals(phone.displayCode, reader.displayCode)
        assertTrue(phone.displayCode in 0..999_999)
        assertArrayEquals(phone.sharedKey, reader.sharedKey)
        assertEquals(16, phone.sharedKey.size)
    }

    @Test
    fun aNonceThatDoesNotMatchTheConfirmationOrAKeyOffTheCurveIsRefused() {
        val phone = RequestParams()
        val reader = RequestParams()
        phone.verifyPublicKey(reader.publicKey)
        reader.verifyPublicKey(phone.publicKey)

        // a nonce other than the one the reader committed to
        phone.setPeerNonce(RequestParams().nonce)

        assertFalse(phone.verifyNonce(reader.confirmationCode))
        // A 64-byte key off the curve and a 10-byte key are both refused.
        assertFalse(RequestParams().verifyPublicKey(ByteArray(64) { 1 }))
        assertFalse(RequestParams().verifyPublicKey(ByteArray(10)))
    }
}
