/*
 * Under Robolectric, builds a CharacteristicGattProfile for a NotificationRequest and checks that
 * onNotificationsEnabled does not go on to startPairingNow for that request. The overridden
 * startPairingNow only sets a flag, so the assertion sees whether the profile called it, and the
 * event sink ignores every callback.
 */
package gatt

import events.EventSink
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QrCodeSourceTest {

    /** A simulated request sends no payload once the device has confirmed the notifications. */
    @Test
    fun simulatedRequestSendsNoPayload() {
        var sent = false
        val sink = object : EventSink {
            override fun onPayload(payload: ByteArray) {}
            override fun onFailure() {}
        }
        val profile = object : CharacteristicGattProfile(RuntimeEnvironment.getApplication(),
            NotificationRequest("order-1", false, true), sink) {
            override fun startPairingNow() { sent = true }
        }

        profile.onNotificationsEnabled()

        assertFalse(sent)
    }
}
