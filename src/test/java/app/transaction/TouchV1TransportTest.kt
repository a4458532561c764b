/*
 * Runs TouchV1Transport against StandInReader's backend and checks the state names that a listener
 * puts into a queue. connect always leaves the link Ready with the queue drained up to that point,
 * so each awaitState returns only what the action in the test caused. The tests cover an answered
 * request, a request that times out, one sent with no reply awaited, and the reader going away.
 */
package app.transaction

import app.scheduler.Scheduler
import app.state2.StateListener
import emv.FrameBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import standin.reader.StandInReader
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The Touch V1 reader link against the stand-in reader at the other end of a socket pair. */
@RunWith(RobolectricTestRunner::class)
class TouchV1TransportTest {
    private lateinit var reader: StandInReader
    private val states = LinkedBlockingQueue<String>()

    /**
     * Stores the reader for tearDown, then connects and blocks until Ready.
     */
    private fun connect(reader: StandInReader): TouchV1Transport {
        this.reader = reader
        val transport = TouchV1Transport(Scheduler.create("touch-link"), reader.backend())
        transport.state.addListener(StateListener { states.add(it.toString()) }, Scheduler.create("touch-observer"))
        transport.send(DeviceLink.Action.Connect)
        awaitState("Ready")
        return transport
    }

    /** The states seen up to and including the named one. */
    private fun awaitState(name: String): List<String> {
        val seen = mutableListOf<String>()
        while (seen.lastOrNull() != name) {
            seen += states.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name after $seen")
        }
        return seen
    }

    @After
    fun tearDown() {
        reader.close()
    }

    @Test
    fun requestIsAnsweredThenTheLinkCloses() {
        val transport = connect(StandInReader())
        transport.send(DeviceLink.Action.Send(FrameBuilder(5, 258).build(), true))
        assertEquals(listOf("Sent", "Received", "Ready"), awaitState("Ready"))
        // The reader got exactly the one request, by code.
        assertEquals(listOf(258), reader.received.toList())

        transport.send(DeviceLink.Action.Disconnect)
        assertEquals(listOf("Disconnecting", "Disconnected"), awaitState("Disconnected"))
    }

    @Test
    fun unansweredRequestTimesOutAndTheLinkIsReadyAgain() {
        val transport = connect(StandInReader(silent = setOf(259)))
        // The last argument true makes the link wait for a reply after Sent.
        transport.send(DeviceLink.Action.Send(FrameBuilder(7, 259).build(), true))
        // Waiting for Sent first means the request is out before the clock moves.
        assertEquals(listOf("Sent"), awaitState("Sent"))
        // The reply timeout is 3 s of the (frozen) device clock.
        ShadowSystemClock.advanceBy(3, TimeUnit.SECONDS)
        assertEquals(listOf("Timeout", "Ready"), awaitState("Ready"))
    }

    @Test
    fun requestWithoutAckDoesNotWaitForTheReply() {
        val transport = connect(StandInReader(silent = setOf(259)))
        // With false the link goes from Sent straight to Ready, so the silent code never matters.
        transport.send(DeviceLink.Action.Send(FrameBuilder(7, 259).build(), false))
        assertEquals(listOf("Sent", "Ready"), awaitState("Ready"))
    }

    @Test
    fun readerDroppingTheLinkEndsInDisconnected() {
        connect(StandInReader())
        reader.powerOff()
        // Only reaching Disconnected is checked, since the names seen on the way there are not
        // fixed by this test.
        assertTrue(awaitState("Disconnected").isNotEmpty())
    }
}
