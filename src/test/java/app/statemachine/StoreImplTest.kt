/*
 * Stacks a GATT connection from BleScannerFactory to StandInGattReader's device, a
 * ReaderStateMachine over that address and StoreImpl on top, each reporting through a listener
 * into a queue. The test steps the store with Start, Send and Stop and checks the Store events in
 * order. It reads the link's own states only to know when the reader may be powered on.
 */
package app.statemachine

import app.bluetooth.ConnectionLock
import app.bluetooth.Scanner
import app.scheduler.Scheduler
import app.state2.StateListener
import ble.gatt.BleScannerFactory
import emv.FrameBuilder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.reader.StandInGattReader
import standin.reader.StandInReader
import statemachine.ReaderV2Transport
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The V2 machine's link: Store events from the V2 BLE transport against the stand-in V2 reader. */
@RunWith(RobolectricTestRunner::class)
class StoreImplTest {
    private var reader: StandInGattReader? = null
    private val events = LinkedBlockingQueue<Store.Event>()
    private val linkStates = LinkedBlockingQueue<ReaderV2Transport.State>()

    /**
     * Every lock call succeeds at once whatever the tag or timeout, and unlock does nothing.
     */
    private val lock = object : ConnectionLock {
        override fun lock(tag: String?, timeout: Long, unit: TimeUnit?) = true
        override fun unlock() = Unit
    }

    /**
     * Waits up to 10 s for the next store event and fails the test if none comes.
     */
    private fun nextEvent(): Store.Event = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no store event")

    @After
    fun tearDown() {
        reader?.close()
    }

    @Test
    fun linkStepsBecomeStoreEvents() {
        // The reader answers code 258 with the two payload bytes 0 and 7.
        val standIn = StandInGattReader(StandInReader(replies = mapOf(258 to byteArrayOf(0, 7))), containers = true)
        reader = standIn
        val app = RuntimeEnvironment.getApplication()
        val gatt = BleScannerFactory.FACTORY.create(app, Scanner.create(app), null, lock, standIn.device)
        val transport = ReaderStateMachine(standIn.device.address, Scheduler.create("v2-link"))
        transport.state.addListener(StateListener { linkStates.add(it) }, Scheduler.create("v2-link-observer"))
        val store = StoreImpl(transport, Scheduler.create("v2-store"))
        store.state.addListener(StateListener { events.add(it) }, Scheduler.create("v2-store-observer"))

        // The link is down until Start.
        assertEquals("Disconnected", nextEvent().toString())

        store.send(Store.Action.Start("V2-test", gatt))
        // Drops link states until PwConnected arrives; a poll that times out gives null, which is
        // not PwConnected, so the loop goes on. Only then is the reader powered on.
        while (linkStates.poll(10, TimeUnit.SECONDS) !is ReaderV2Transport.State.PwConnected) Unit
        standIn.powerOn()
        assertEquals("Connected", nextEvent().toString())

        // A reply becomes one Response with the frame it answers; going back to Connected is no new event.
        store.send(Store.Action.Send(FrameBuilder(1, 258).build()))
        val response = nextEvent() as Store.Event.Response
        assertEquals(258, response.request?.code)
        // The response data is the whole reply frame, sequence 1 and code 258, not only its
        // payload.
        assertArrayEquals(StandInReader.frame(1, 258, byteArrayOf(0, 7)), response.response.data)

        // The reader falling asleep hands on the bytes that wake it.
        standIn.sleep()
        val asleep = nextEvent() as Store.Event.Data
        assertArrayEquals(StandInGattReader.WAKE_VALUE, asleep.data)

        store.send(Store.Action.Stop)
        assertEquals("Disconnected", nextEvent().toString())
        // No further event within 300 ms shows that Stop produced exactly one.
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS))
    }
}
