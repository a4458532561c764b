/*
 * Feeds single-reader update statuses through a hand-fed ReaderStore and checks the items the
 * StateMachine publishes. Each report replaces the store's state with one HasReaders value and
 * idles the main looper, and the test then expects exactly one ServiceItem or none. Progress, Busy
 * and Error map to Percent, Busy and Failed, and a Busy after a failure clears the list to Empty.
 */
package reader.update

import android.os.Looper
import app.auth3.Account
import app.payment.PaymentSession
import app.payment2.PaymentPresenter
import app.reader.ReaderEntry
import app.reader.ReaderStore
import app.reader2.ScannerFactory
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import readers.ItemStatus
import readers.ReaderSummary

/**
 * Waits here (src/test/pending, outside the test sources) until ReaderStore.kt and reader/update leave
 * build/excluded-sources.txt; then it moves to src/test/java/reader/update.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateStateMachineTest {

    private val storeState = MutableStateFlow.create<ReaderStore.State>(ReaderStore.State.Initial)
    /**
     * Only state and dispatch are written out; the other members are proxies that return null from
     * every call.
     */
    private val store = object : ReaderStore {
        override val state = storeState
        override val readerRepo = proxy(PaymentSession::class.java)
        override val preferences = proxy(PaymentPresenter::class.java)
        override val syncController = proxy(ScannerFactory::class.java)
        override fun dispatch(action: ReaderStore.Action) = Unit
    }
    private val machine = StateMachine(store, Scheduler.create())

    @Test
    fun anUpdatingReaderShowsItsProgressUntilItIsDoneAndAFailureLastsOneUpdate() {
        report(ItemStatus.Progress(41.2))
        // A reported 41.2 becomes 42: the percentage is rounded up.
        assertEquals(42, ((machine.state.value as StateProvider.State.Items).items.single() as ServiceItem.Percent).value)

        report(ItemStatus.Busy)
        assertTrue((machine.state.value as StateProvider.State.Items).items.single() is ServiceItem.Busy)

        report(ItemStatus.Error)
        assertTrue((machine.state.value as StateProvider.State.Items).items.single() is ServiceItem.Failed)

        report(ItemStatus.Busy)
        // The failure lasts one update: the next status, even Busy, leaves no item at all.
        assertTrue(machine.state.value is StateProvider.State.Empty)
    }

    private fun report(status: ItemStatus) {
        val summary = ReaderSummary.Update("v2", Device(DatecsVersion.DatecsV2, "AA:BB", DeviceColor.Ocean, "SN-2",
            ReaderFlags(false, true, false, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null)), status)
        storeState.update { ReaderStore.State.HasReaders(proxy(Account::class.java), listOf(summary), mapOf("v2" to proxy(ReaderEntry::class.java))) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null-returning dynamic proxy; java.lang.reflect.Proxy builds these for interfaces only.
     */
    private fun <T> proxy(type: Class<T>): T = type.cast(java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null })
}
