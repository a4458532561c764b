package app.statemachine

import app.bluetooth.ByteSource
import app.bluetooth.CharacteristicStream
import app.bluetooth.ConnectionLock
import app.bluetooth.Dispatcher
import app.core.ByteArrayView
import app.scheduler.Scheduler
import app.state2.StateListener
import app.bluetooth.Scanner
import ble.gatt.BleScannerFactory
import emv.FrameBuilder
import emv.ResponseReader
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import standin.reader.StandInGattReader
import standin.reader.StandInReader
import statemachine.ReaderV2Transport.Command
import statemachine.ReaderV2Transport.PwConnection
import statemachine.ReaderV2Transport.RxConnection
import statemachine.ReaderV2Transport.State
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The V2 reader link over BLE: the V2 transport against the stand-in V2 reader on the GATT shadows. */
@RunWith(RobolectricTestRunner::class)
class ReaderStateMachineTest {
    /**
     * Set by connect so tearDown can close whichever reader the test used. Tests that only call
     * reduce leave it null.
     */
    private var reader: StandInGattReader? = null
    /**
     * Every state the transport emits, in order, filled by the observer on its own scheduler.
     * awaitState removes what it reads.
     */
    private val states = LinkedBlockingQueue<State>()

    /**
     * A lock that always succeeds at once, so connecting never waits for another holder.
     */
    private val lock = object : ConnectionLock {
        override fun lock(tag: String?, timeout: Long, unit: TimeUnit?) = true
        override fun unlock() = Unit
    }

    private fun connect(standIn: StandInGattReader): ReaderStateMachine {
        reader = standIn
        val app = RuntimeEnvironment.getApplication()
        val gatt = BleScannerFactory.FACTORY.create(app, Scanner.create(app), null, lock, standIn.device)
        val transport = ReaderStateMachine(standIn.device.address, Scheduler.create("v2-link"))
        // Registered before Connect runs, so no transition is missed.
        transport.state.addListener(StateListener { states.add(it) }, Scheduler.create("v2-observer"))
        transport.execute(Command.Connect("V2-test", gatt))
        // The PW connection comes up first. The transport reaches Connected only after powerOn.
        awaitState("PwConnected")
        standIn.powerOn()
        awaitState("Connected")
        return transport
    }

    private fun awaitState(name: String): List<State> {
        val seen = mutableListOf<State>()
        // Matches on the class's simple name, unlike the toString lists the tests compare, so
        // "Requesting" matches a state printed as Requesting(258).
        while (seen.lastOrNull()?.javaClass?.simpleName != name) {
            // Each poll waits up to 10 s. The returned list holds every state up to and including
            // the named one.
            seen += states.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name after $seen")
        }
        return seen
    }

    @After
    fun tearDown() {
        reader?.close()
    }

    @Test
    fun connectsSendsAFrameInAContainerAndDisconnects() {
        val standIn = StandInGattReader(StandInReader(replies = mapOf(258 to byteArrayOf(0, 7))), containers = true)
        val transport = connect(standIn)

        transport.execute(Command.Request(FrameBuilder(1, 258).build(), true))
        val seen = awaitState("Connected")
        assertEquals(listOf("Requesting(258)", "Responded(258)", "Connected"), seen.map { it.toString() })
        val reply = (seen[1] as State.Responded).response
        assertArrayEquals(StandInReader.frame(1, 258, byteArrayOf(0, 7)), reply.data)
        assertEquals(listOf(258), standIn.reader.received.toList())

        transport.execute(Command.Disconnect)
        // Disconnect closes RX before PW, then goes Idle.
        assertEquals(listOf("DisconnectingRx", "DisconnectingPw", "Idle"), awaitState("Idle").map { it.toString() })
    }

    @Test
    fun aSleepingReaderIsWokenThroughCnAndReconnected() {
        val standIn = StandInGattReader(StandInReader(), containers = true)
        val transport = connect(standIn)

        standIn.sleep()
        // A sleeping reader shows up as PoweredOff, carrying the CN value to write back for
        // waking.
        val asleep = awaitState("PoweredOff").last() as State.PoweredOff
        assertArrayEquals(StandInGattReader.WAKE_VALUE, asleep.cnValue)

        transport.execute(Command.WakeUp(asleep.cnValue))
        // Waking writes that value exactly once, passes through PoweredOff again and reconnects
        // RX.
        assertEquals(listOf("WakingUp", "PoweredOff", "ConnectingRx", "Connected"), awaitState("Connected").map { it.toString() })
        assertArrayEquals(StandInGattReader.WAKE_VALUE, standIn.wakeUps.single())
    }

    @Test
    fun aReplyThatNeverComesTimesOutAfterTenSeconds() {
        val standIn = StandInGattReader(StandInReader(silent = setOf(1031)), containers = true)
        val transport = connect(standIn)

        transport.execute(Command.Request(FrameBuilder(4, 1031).build(), true))
        awaitState("Requesting")
        // At 9 s of shadow clock nothing more is emitted. The 200 ms sleep gives the link's
        // scheduler time to emit anything it would.
        ShadowSystemClock.advanceBy(9, TimeUnit.SECONDS)
        Thread.sleep(200)
        assertTrue(states.isEmpty())
        // One more second reaches 10 s, and the request times out back to Connected.
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS)
        assertEquals(listOf("RequestTimedOut(1031)", "Connected"), awaitState("Connected").map { it.toString() })
    }

    // The rules for what comes in on RX, straight through reduce.

    private val nothing = object : ByteSource {
        // Inert streams: reads return null and writes are dropped, which is all reduce needs, as
        // it works on states and actions.
        override fun read(): ByteArrayView? = null
        override fun close() = Unit
    }
    private val sink = object : CharacteristicStream {
        override fun write(data: ByteArrayView) = Unit
        override fun close() = Unit
    }
    private val gatt = object : Dispatcher {
        override val name = "V2-test"
        override val services = emptyList<Dispatcher.Service>()
    }
    /**
     * Fixed connections shared by the reduce tests, which compare them by identity.
     */
    private val pw = PwConnection(nothing, nothing, sink)
    private val rx = RxConnection(ResponseReader(nothing), sink)
    private val transport = ReaderStateMachine("00:11:22:33:44:55", Scheduler.create("v2-rules"))

    private fun container(frame: ByteArray, flags: Int = 0): emv.Response {
        val bytes = StandInGattReader.container(frame)
        // Byte 1 carries the flags, and XOR-ing the last byte with the same flags moves the check
        // byte along with it. For example, flags 0x80 sets byte 1 to 0x80 and flips the top bit of
        // the last byte.
        bytes[1] = flags.toByte()
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor flags).toByte()
        return emv.Response.FACTORY.create(bytes, 0, bytes.size)
    }

    @Test
    fun aContainerWithAWrongCheckByteDropsRx() {
        val bad = StandInGattReader.container(StandInReader.frame(1, 258, ByteArray(0)))
        // Adding one to the last byte breaks the check. reduce drops RX but keeps the same PW
        // connection.
        bad[bad.size - 1] = (bad[bad.size - 1] + 1).toByte()
        val next = transport.reduce(State.Connected("V2-test", gatt, pw, rx), ReaderStateMachine.Action.Response(emv.Response.FACTORY.create(bad, 0, bad.size)))
        assertTrue(next is State.DisconnectingRx && next.pw === pw)
    }

    @Test
    fun anEncryptedContainerOnAPlainLinkDropsRx() {
        // Flags 0x80 marks the container as encrypted. On a plain link that drops RX.
        val encrypted = container(StandInReader.frame(1, 258, ByteArray(0)), flags = 0x80)
        val next = transport.reduce(State.Connected("V2-test", gatt, pw, rx), ReaderStateMachine.Action.Response(encrypted))
        assertTrue(next is State.DisconnectingRx)
    }

    @Test
    fun aReplyOfAnotherClassIsDroppedWhileRequesting() {
        val request = FrameBuilder(1, 258).build()
        val requesting = State.Requesting("V2-test", gatt, pw, rx, null, request, true)
        // The reply is built with first argument 2 while the request used 1, so reduce returns the
        // very same Requesting instance.
        val other = container(StandInReader.frame(2, 258, byteArrayOf(5)))
        assertTrue(transport.reduce(requesting, ReaderStateMachine.Action.Response(other)) === requesting)

        // With the matching first argument the reply becomes Responded, keeping the original
        // request.
        val own = container(StandInReader.frame(1, 258, byteArrayOf(5)))
        val responded = transport.reduce(requesting, ReaderStateMachine.Action.Response(own))
        assertTrue(responded is State.Responded && responded.request === request)
    }

    @Test
    fun aNewRequestIsRefusedWhileAnAnswerIsPending() {
        val request = FrameBuilder(1, 258).build()
        val unsolicited = FrameBuilder(2, 1281).build()
        // Responded still holds an answer that has not been consumed. A Request must throw
        // UnsupportedActionException, which the empty catch treats as success.
        val responded = State.Responded("V2-test", gatt, pw, rx, null, request, unsolicited)
        try {
            transport.reduce(responded, ReaderStateMachine.Action.Request(FrameBuilder(1, 259).build(), true))
            fail("request while the answer to another is pending")
        } catch (expected: ReaderStateMachine.UnsupportedActionException) {
        }
    }
}
