/*
 * Tests the state machine that loads stored readers for pairing, driven through a mutable
 * requirements flow and an in-memory reader store. The loader runs on the main scheduler, so each
 * change is followed by `idle()` before its state is asserted. The first test walks the loader
 * through a full sequence: denied, then no readers, then a reader list, then a selection that
 * makes the store forget that reader, and finally signed out. The second test shows that losing a
 * requirement while loading holds the loader until `Cancel` ends it.
 */
package app.reader2

import android.os.Looper
import app.auth3.Account
import app.reader.ReaderStore
import app.reader2.ReadersInfoLoaderState.Action
import app.reader2.ReadersInfoLoaderState.CancelReason
import app.reader2.ReadersInfoLoaderState.ReadersInfoLoaderStateChange
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import card.reader.Analytics
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.Requirement
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import readers.ReaderSummary

/**
 * Stored readers: the pairing flow's loader waits for the requirements, then follows the reader
 * store (none stored, the stored list, a reader forgotten, signed out).
 */
@RunWith(RobolectricTestRunner::class)
class ReadersInfoLoaderTest {

    /**
     * Requirements start failed with `BluetoothEnabled`, so a loader connected at once reports
     * that denial.
     */
    private val requirements = MutableStateFlow.create<Analytics.Result>(Analytics.Result.Failed(listOf(Requirement.BluetoothEnabled)))
    private val checker = object : Analytics {
        override val state = requirements
    }
    /**
     * Every `Account` method on this proxy returns null. Only the object's identity is needed in
     * the store states.
     */
    private val account = Proxy.newProxyInstance(Account::class.java.classLoader, arrayOf(Account::class.java)) { _, _, _ -> null } as Account
    private val sent = mutableListOf<ReaderStore.Action>()
    /**
     * The store starts in `Loading`, so a loader whose requirements are met waits in `Search`
     * until the store moves on.
     */
    private val storeState = MutableStateFlow.create<ReaderStore.State>(ReaderStore.State.Loading(account))
    private val store = object : ReaderStore {
        override val state = storeState
        override val readerRepo get() = throw UnsupportedOperationException()
        override val preferences get() = throw UnsupportedOperationException()
        override val syncController get() = throw UnsupportedOperationException()
        override fun dispatch(action: ReaderStore.Action) {
            sent += action
        }
    }
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh loader, store and
     * requirements flow.
     */
    private val loader = ReadersInfoLoaderState.create(Scheduler.main(), checker, store)

    /**
     * Each key becomes the summary's key and the device address, with serial "SN-" plus the key.
     * For example, `stored("A")` gives serial "SN-A".
     */
    private fun stored(vararg keys: String) = keys.map {
        ReaderSummary.Found(it, Device(DatecsVersion.DatecsV2, it, DeviceColor.Ocean, "SN-$it", ReaderFlags.fromBitmask(0), ReaderSoftwareInfo(1, null, null)))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The looper is idled right after the update, so the loader has handled the new store state
     * before the caller asserts.
     */
    private fun store(state: ReaderStore.State) {
        storeState.update { state }
        idle()
    }

    @Test
    fun theLoaderWaitsForTheRequirementsThenFollowsTheStoreAndForgetsTheChosenReader() {
        loader.dispatch(Action.Connect)
        idle()
        val denied = loader.state.value as ReadersInfoLoaderStateChange.Ready
        assertEquals(listOf(Requirement.BluetoothEnabled), denied.error)

        // While denied, the store is not followed.
        store(ReaderStore.State.Empty(account))
        // `assertSame` shows that no new state was emitted while the requirements are denied.
        assertSame(denied, loader.state.value)

        requirements.update { Analytics.Result.Finished }
        idle()
        // The store (already Empty) is followed from here on: nothing stored, a new reader can be paired.
        assertSame(ReadersInfoLoaderStateChange.Bonding, loader.state.value)

        val readers = stored("A", "B")
        store(ReaderStore.State.HasReaders(account, readers, emptyMap()))
        // The `Selected` state carries the store's own list.
        assertEquals(readers, (loader.state.value as ReadersInfoLoaderStateChange.Selected).readers)

        // Selecting a key the store does not hold leaves the loader in `Selected` and sends
        // nothing to the store.
        loader.dispatch(Action.SelectReader("unknown"))
        idle()
        assertTrue(loader.state.value is ReadersInfoLoaderStateChange.Selected)
        assertTrue(sent.isEmpty())

        // Selecting a stored key moves the loader to `Scanning` for that key and dispatches a
        // single `Forget` for it.
        loader.dispatch(Action.SelectReader("B"))
        idle()
        assertEquals("B", (loader.state.value as ReadersInfoLoaderStateChange.Scanning).key)
        assertEquals("B", (sent.single() as ReaderStore.Action.Forget).key)

        // When the store then drops "B", the loader returns to `Selected` with the remaining list.
        store(ReaderStore.State.HasReaders(account, stored("A"), emptyMap()))
        assertEquals(listOf("A"), (loader.state.value as ReadersInfoLoaderStateChange.Selected).readers.map { it.key })

        // A store with no user profile ends the loader with `NotAuthenticated`.
        store(ReaderStore.State.NoUserProfile)
        assertEquals(CancelReason.NotAuthenticated, (loader.state.value as ReadersInfoLoaderStateChange.Final).reason)

        // Once final, the store is no longer followed.
        store(ReaderStore.State.Empty(account))
        assertEquals(CancelReason.NotAuthenticated, (loader.state.value as ReadersInfoLoaderStateChange.Final).reason)
    }

    @Test
    fun aRequirementLostWhileLoadingHoldsTheLoaderAndCancelEndsIt() {
        requirements.update { Analytics.Result.Finished }
        loader.dispatch(Action.Connect)
        idle()
        // With requirements met and the store still in `Loading`, the loader shows `Search`.
        assertSame(ReadersInfoLoaderStateChange.Search, loader.state.value)

        // A requirement lost while searching puts the loader back in `Ready`, carrying the new
        // error list.
        requirements.update { Analytics.Result.Failed(listOf(Requirement.FineLocationPermission)) }
        idle()
        assertEquals(listOf(Requirement.FineLocationPermission), (loader.state.value as ReadersInfoLoaderStateChange.Ready).error)

        // `Cancel` ends a loader that is held in `Ready`, with reason `Cancelled`.
        loader.dispatch(Action.Cancel)
        idle()
        assertEquals(CancelReason.Cancelled, (loader.state.value as ReadersInfoLoaderStateChange.Final).reason)
    }
}
