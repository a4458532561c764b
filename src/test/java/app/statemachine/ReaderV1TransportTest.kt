/*
 * Drives ReaderV1Transport by sending Commands and checking the state names that a listener
 * pushes, in order, into a queue. The test thread drains that queue with awaitState, so each
 * expected list holds the names seen since the previous await. StandInReader supplies the SPP
 * device and records the codes of the frames it gets. An anonymous Dispatcher whose socket and
 * stream always throw covers an unpaired reader. The last test calls reduce directly, with no link
 * running.
 */
package app.statemachine

import app.bluetooth.BluetoothSocket
import app.bluetooth.ByteSource
import app.bluetooth.Dispatcher
import app.bluetooth.SppCharacteristic
import app.bluetooth2.BluetoothException
import app.scheduler.Scheduler
import app.state2.StateListener
import emv.FrameBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import standin.reader.StandInReader
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The V1 reader link over Bluetooth SPP against the stand-in reader. */
@RunWith(RobolectricTestRunner::class)
class ReaderV1TransportTest {
    /**
     * Stays null in tests that build no StandInReader, and the safe call in tearDown then closes
     * nothing.
     */
    private var reader: StandInReader? = null
    /**
     * Filled on the observer scheduler's thread and drained on the test thread; the blocking queue
     * lets poll wait with a timeout between the two.
     */
    private val states = LinkedBlockingQueue<String>()

    /**
     * Each call gives a new transport with its own listener; names arrive asynchronously on the
     * observer scheduler.
     */
    private fun transport(): ReaderV1Transport =
        ReaderV1Transport("V1-test", Scheduler.create("v1-link")).also {
            it.state.addListener(StateListener { s -> states.add(s.toString()) }, Scheduler.create("v1-observer"))
        }

    /**
     * Takes names until the last one taken equals name and returns all of them, the target
     * included. A 10-second gap fails with what was seen so far. The queue is never cleared, so
     * the next call starts right after the previous target: after "Ready", a request yields
     * Requesting, Listening, Ready.
     */
    private fun awaitState(name: String): List<String> {
        val seen = mutableListOf<String>()
        while (seen.lastOrNull() != name) {
            seen += states.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name after $seen")
        }
        return seen
    }

    @After
    fun tearDown() {
        reader?.close()
    }

    @Test
    fun connectsSendsARequestAndGetsItsReply() {
        // Also stored in the field so tearDown closes it.
        val reader = StandInReader().also { reader = it }
        val link = transport()
        link.send(ReaderTransport.Command.Connect("00:11:22:33:44:55", reader.sppDevice("Datecs V1")))
        // Disconnected comes first because the listener is given the current state when it is
        // added.
        assertEquals(listOf("Disconnected", "Connecting", "Ready"), awaitState("Ready"))

        link.send(ReaderTransport.Command.Request(FrameBuilder(3, 258).build(), true))
        assertEquals(listOf("Requesting", "Listening", "Ready"), awaitState("Ready"))
        // Only the one request reached the reader, by its code.
        assertEquals(listOf(258), reader.received.toList())

        link.send(ReaderTransport.Command.Disconnect)
        assertEquals(listOf("Disconnecting", "Disconnected"), awaitState("Disconnected"))
    }

    @Test
    fun theReadersOwnFrameWithAPayloadIsTakenWhileReady() {
        val reader = StandInReader().also { reader = it }
        val link = transport()
        link.send(ReaderTransport.Command.Connect("00:11:22:33:44:55", reader.sppDevice("Datecs V1")))
        awaitState("Ready")
        // A PIN digit count (1154) comes from the reader unasked, with its one-byte payload.
        reader.send(1154, byteArrayOf(2))
        assertEquals(listOf("Listening", "Ready"), awaitState("Ready"))
    }

    @Test
    fun aReplyThatNeverComesTimesOut() {
        // With 1031 in silent the reader gives no answer to that request, so only the timeout can
        // end Requesting.
        val reader = StandInReader(silent = setOf(1031)).also { reader = it }
        val link = transport()
        link.send(ReaderTransport.Command.Connect("00:11:22:33:44:55", reader.sppDevice("Datecs V1")))
        awaitState("Ready")
        link.send(ReaderTransport.Command.Request(FrameBuilder(4, 1031).build(), true))
        awaitState("Requesting")
        // Waiting for Requesting first means the request is out before the Robolectric clock moves
        // 3 s ahead, which yields TimedOut with no real waiting.
        ShadowSystemClock.advanceBy(3, TimeUnit.SECONDS)
        assertEquals(listOf("TimedOut", "Ready"), awaitState("Ready"))
    }

    @Test
    fun anUnpairedReaderEndsNotPairedThenDisconnected() {
        val unpaired = object : Dispatcher {
            override val name = "unpaired"
            override val services = listOf(object : Dispatcher.Service {
                override val uuid = sppUuid()
                override val characteristics = listOf<Dispatcher.Characteristic>(object : SppCharacteristic {
                    override val uuid = sppUuid()
                    // Any read of socket or inputStream throws BluetoothException, and the connect
                    // ends in NotPaired.
                    override val socket: BluetoothSocket get() = throw BluetoothException("not paired")
                    override val inputStream: ByteSource get() = throw BluetoothException("not paired")
                })
            })
        }
        val link = transport()
        link.send(ReaderTransport.Command.Connect("00:11:22:33:44:66", unpaired))
        // The first awaitState stops at the initial Disconnected, so a second call collects
        // Connecting, NotPaired and the final Disconnected; together they make the four names.
        assertEquals(listOf("Disconnected", "Connecting", "NotPaired", "Disconnected"), awaitState("Disconnected").let {
            it + awaitState("Disconnected") })
    }

    @Test
    fun aFrameOrAFailedPairingArrivingWhileDisconnectingIsDropped() {
        // reduce is given a state and an action directly; assertSame checks that the very same
        // state comes back, so both actions leave Disconnecting unchanged.
        val disconnecting = ReaderTransport.State.Disconnecting
        val link = transport()
        assertSame(disconnecting, link.reduce(disconnecting, ReaderV1Transport.Action.ResponseAction(FrameBuilder(3, 258).build())))
        assertSame(disconnecting, link.reduce(disconnecting, ReaderV1Transport.Action.NotPairedAction))
    }
}
