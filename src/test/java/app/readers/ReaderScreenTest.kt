/*
 * Drives a ReaderScreen through a ReaderSession whose state the test sets and whose dispatched
 * events it records. The screen gets a ScannerFactory that always returns that session, plus
 * Scheduler.main(), and is sent Init when it is built. Each push replaces the session state and
 * drains the main looper before the test reads screen.state, so the screen has already handled the
 * new state. Results are checked in two places: the screen's UiState and the ReaderEvents it sent.
 */
package app.readers

import android.os.Looper
import app.reader2.ReaderSession
import app.reader2.ReaderSession.ReaderEvent
import app.reader2.ReaderSession.ReaderState
import app.reader2.ReadersInfoLoaderState
import app.reader2.ScannerFactory
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.Requirement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import readers.ReaderSummary

/**
 * The readers screen's rules over its pairing session: the session's loading states keep the last
 * screen; a reader's details stay while the session sends a newer reader list, which Back then shows;
 * forgetting sends the shown reader's key.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest {

    /**
     * Every event the screen dispatched to the session, oldest first; tests read single() or
     * last().
     */
    private val events = mutableListOf<ReaderEvent>()
    private val sessionState = MutableStateFlow.create<ReaderState>(ReaderState.InitialState)
    /**
     * The session only exposes sessionState and records dispatches, so the screen's commands show
     * up in events and nothing else happens.
     */
    private val session = object : ReaderSession {
        override val state: StateFlow<ReaderState> get() = sessionState
        override fun dispatch(event: ReaderEvent) { events.add(event) }
    }
    /**
     * Loader carried inside the Loading and Readers states; its state stays Pairing and its
     * actions are dropped.
     */
    private val loader = object : ReadersInfoLoaderState {
        override val state = MutableStateFlow.create<ReadersInfoLoaderState.ReadersInfoLoaderStateChange>(ReadersInfoLoaderState.ReadersInfoLoaderStateChange.Pairing)
        override fun dispatch(action: ReadersInfoLoaderState.Action) = Unit
    }
    /**
     * JUnit builds a new screen for each test, and Init is sent at once; the first test relies on
     * Init producing exactly one Start event.
     */
    private val screen = ReaderScreen(ScannerFactory { session }, Scheduler.main()).apply { dispatch(ReaderScreen.ReaderUiAction.Init) }

    /**
     * The serial also ends the address, so device("11") has address 00:11:22:33:44:11 and serial
     * 11; the other fields are fixed.
     */
    private fun device(serial: String) = Device(DatecsVersion.DatecsV1, "00:11:22:33:44:$serial", DeviceColor.White, serial,
        ReaderFlags(false, true, false, false, false), ReaderSoftwareInfo(1, "1.2.3", "4.5", null))

    private fun push(state: ReaderState) {
        sessionState.update { state }
        // Runs the tasks queued on the main looper; without it, the screen state read next would
        // still be the one from before this update.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theSessionsLoadingStatesKeepTheLastScreen() {
        assertEquals(ReaderEvent.Start, events.single())
        push(ReaderState.RequirementsDenied(listOf(Requirement.FineLocationPermission), ReaderState.InitialState))
        val intro = screen.state.value
        assertTrue(intro is ReaderScreen.UiState.RequirementsLoaded)

        screen.dispatch(ReaderScreen.ReadersAction.Continue)
        push(ReaderState.Loading(false, loader))
        // assertSame: a Loading state must leave the very same UiState instance in place, not an
        // equal rebuilt one.
        assertSame(intro, screen.state.value)
        assertEquals(ReaderEvent.Continue, events.last())
    }

    @Test
    fun detailsStayWhileANewerListArrivesWhichBackShowsAndForgetSendsTheShownReader() {
        push(ReaderState.Readers(listOf(ReaderSummary.Found("a", device("11"))), loader))
        screen.dispatch(ReaderScreen.ReadersAction.ItemClicked("a"))
        assertTrue(screen.state.value is ReaderScreen.UiState.ReaderInfo)

        // The second list adds reader "b" while the details of "a" are open.
        push(ReaderState.Readers(listOf(ReaderSummary.Found("a", device("11")), ReaderSummary.Found("b", device("22"))), loader))
        assertTrue(screen.state.value is ReaderScreen.UiState.ReaderInfo)

        screen.dispatch(ReaderScreen.ReadersAction.Back)
        val list = screen.state.value as ReaderScreen.UiState.ReadersLoaded
        assertEquals(listOf("a", "b"), list.readers.filterIsInstance<summary.ReaderSummary.Paired>().map { it.title })
        // Back from the details is handled in the screen: it shows the latest list and sends no
        // Return.
        assertTrue(events.none { it == ReaderEvent.Return })

        screen.dispatch(ReaderScreen.ReadersAction.ItemClicked("b"))
        screen.dispatch(ReaderScreen.ReadersAction.ForgetReader)
        // Forget carries the key of the shown reader, "b", not its device address
        // 00:11:22:33:44:22, and the screen returns to the list.
        assertEquals("b", (events.last() as ReaderEvent.Forget).address)
        assertTrue(screen.state.value is ReaderScreen.UiState.ReadersLoaded)
    }
}
