/*
 * Drives the update notification manager from a hand-fed reader store and reads what it posts
 * through Robolectric shadows. Each report pushes a HasReaders state with one update summary,
 * idles the main looper, and the test then reads the manager's state and the shadow
 * NotificationManager. Progress makes the state Active with the percentage on its notification,
 * Busy swaps in a new detail, and Error after Busy returns the state to Idle and posts the
 * finished notification.
 */
package reader.update

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.auth3.Account
import app.payment.PaymentSession
import app.payment2.PaymentPresenter
import app.reader.ReaderEntry
import app.reader.ReaderStore
import app.reader2.ScannerFactory
import app.state2.MutableStateFlow
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import readers.ItemStatus
import readers.ReaderSummary
import testing.waitFor

/**
 * Reader update notification: while a stored reader's software update runs, the manager made
 * by UpdateNotificationManager.Factory shows its progress; an update that fails while the reader
 * restarts ends it and posts the finished notification.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateNotificationManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Starts at Initial; each report call replaces the whole value, so every status arrives as a
     * fresh HasReaders state.
     */
    private val storeState = MutableStateFlow.create<ReaderStore.State>(ReaderStore.State.Initial)
    private val store = object : ReaderStore {
        override val state = storeState
        // The remaining members are proxies that return null from every call; only state and
        // dispatch are written out here.
        override val readerRepo = proxy(PaymentSession::class.java)
        override val preferences = proxy(PaymentPresenter::class.java)
        override val syncController = proxy(ScannerFactory::class.java)
        override fun dispatch(action: ReaderStore.Action) = Unit
    }

    @Test
    fun anUpdateShowsItsProgressAndAFailedOnePostsTheFinishedNotification() {
        // The notification service binds as on a device (Robolectric hands out no binder unless given one).
        val service = Robolectric.buildService(UpdateNotificationService::class.java).create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(context, UpdateNotificationService::class.java), service.onBind(Intent()))
        val manager = UpdateNotificationManager.Factory.create(context, store, NotificationFactory.Factory.create(context))
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        report(ItemStatus.Progress(41.2))
        waitFor { manager.state.value is UpdateNotificationManager.UpdateState.Active }
        val active = manager.state.value as UpdateNotificationManager.UpdateState.Active
        assertEquals("AA:BB", active.updateId)
        // The reported 41.2 shows as 42, so the percentage is rounded up, not to the nearest whole
        // number.
        assertEquals(42, shadowOf(active.detail.notification).progress)
        assertNull(notifications.getNotification(FINISHED_ID))

        report(ItemStatus.Busy)
        // Identity comparison: Busy keeps the state Active but must replace the notification
        // detail with a new object, or this wait fails after 15 s.
        waitFor { (manager.state.value as? UpdateNotificationManager.UpdateState.Active)?.detail !== active.detail }
        report(ItemStatus.Error)
        // Error straight after Busy is the failure during restart that ends the update.
        waitFor { notifications.getNotification(FINISHED_ID) != null }
        assertTrue(manager.state.value is UpdateNotificationManager.UpdateState.Idle)
    }

    /**
     * Builds one update summary for reader AA:BB with the given status and keys its entry by the
     * same id, then idles the main looper so collectors on it run before the caller checks
     * anything.
     */
    private fun report(status: ItemStatus) {
        val summary = ReaderSummary.Update("AA:BB", Device(DatecsVersion.DatecsV2, "AA:BB", DeviceColor.Ocean, "SN-2",
            ReaderFlags(false, true, false, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null)), status)
        storeState.update { ReaderStore.State.HasReaders(proxy(Account::class.java), listOf(summary), mapOf("AA:BB" to proxy(ReaderEntry::class.java))) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Dynamic proxy whose every method returns null; java.lang.reflect.Proxy accepts interface
     * types only, and a method with a primitive return type would throw on the null.
     */
    private fun <T> proxy(type: Class<T>): T = type.cast(java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null })

    private companion object {
        // Id the finished notification is looked up under in the shadow NotificationManager.
        const val FINISHED_ID = -14125123
    }
}
