/*
 * Walks PaymentsSdk through its lifecycle. Before initialize, paymentState and start both throw
 * NotInitializedException. initialize registers its services in Component, and start brings up the
 * location service. A stop issued while a reader update is active takes effect only once that
 * update goes idle. Whether the location service runs is judged from the receivers registered on
 * the application.
 */
package app.payments

import android.app.Application
import android.location.LocationManager
import android.os.Looper
import app.connection.TransactionManagerInternal
import app.refund2.RefundStore
import di.core.Component
import di.core.KeyTag
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reader.update.UpdateNotificationManager.UpdateState

@RunWith(RobolectricTestRunner::class)
class PaymentsSdkTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    /** The SDK's location service listens for location mode changes only while it runs. */
    private fun running() = shadowOf(context).registeredReceivers.any { it.intentFilter.hasAction(LocationManager.MODE_CHANGED_ACTION) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initializeBuildsTheSdkAndAStopWaitsForTheRunningReaderUpdate() {
        assertThrows(NotInitializedException::class.java) { PaymentsSdk.paymentState }
        assertThrows(NotInitializedException::class.java) { PaymentsSdk.start() }
        // Gives the package a version name before initialize runs.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.0"
        standin.keystore.AndroidKeyStoreStandIn.install()   // the device's key store, which the reader store opens

        PaymentsSdk.initialize(context, "test-client", "test://oauth/callback")

        // paymentState is the very object that Component returns for RefundStore.
        assertSame(PaymentsSdk.paymentState, Component.INSTANCE.resolve(KeyTag(RefundStore::class.java), null))
        assertTrue(Component.INSTANCE.resolve(KeyTag(authentication.Authenticator::class.java), null) is LoginPresenter)
        // Both keyed transaction managers must resolve without throwing.
        Component.INSTANCE.resolve(KeyTag(TransactionManagerInternal::class.java, "PayPal"), null)
        Component.INSTANCE.resolve(KeyTag(TransactionManagerInternal::class.java, "Venmo"), null)
        assertFalse(running())

        // Idling lets the work that start posted to the main looper finish.
        PaymentsSdk.start(); idle()
        assertTrue(running())
        val sdk = SdkStateRegistry.get()!!
        // Marks a reader update as active through the SDK instance held in the registry.
        sdk.onChanged(UpdateState.Active("update-1", object : reader.update.NotificationPayload {
            override val notification = android.app.Notification() }))
        PaymentsSdk.stop(); idle()
        // Still running: the stop is held back by the active update.
        assertTrue(running())
        sdk.onChanged(UpdateState.Idle); idle()
        // The update going idle lets the pending stop finish and unregister the receiver.
        assertFalse(running())
    }
}
