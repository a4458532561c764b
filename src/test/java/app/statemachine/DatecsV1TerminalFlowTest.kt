/*
 * Most tests build a DatecsV1TerminalFlow at a chosen state. They then either call reduce with
 * that state and an action and check the state returned, or call accept and check its Boolean and
 * then getState(). Reply frames come from frame(), which sets the status and a matching check
 * byte. One test instead takes a real reply from a TouchV1Transport talking to the reader. States
 * and the device are built directly, so each rule is checked from the state it applies to.
 */
package app.statemachine

import app.payment.Outcome
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import app.transaction.DeviceLink
import app.transaction.TouchV1Transport
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.HighContrastTheme
import card.reader.ReaderFlags
import card.reader.ScreenState
import emv.Frame
import emv.FrameBuilder
import flow.TerminalFlowState as BaseState
import flow.TerminalStatus
import flow.TerminalTransaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.reader.StandInReader
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The Datecs V1 terminal flow (DatecsV1TerminalFlow): its run on the Touch link and its rules. */
@RunWith(RobolectricTestRunner::class)
class DatecsV1TerminalFlowTest {
    /**
     * The device placed into the built states; its serial number is the same one the info test
     * expects, 0000012345.
     */
    private val device = Device(DatecsVersion.DatecsV1, "touch", DeviceColor.Unknown, "0000012345",
        ReaderFlags(true, true, true, false, false), card.reader.ReaderSoftwareInfo(1, "1.0.0.0", "2.0.0.0", null))
    /**
     * The first theme value; the tests only pass it through states.
     */
    private val settings = HighContrastTheme.values().first()
    private val status = TerminalStatus()

    private fun flow(initial: ScreenState): DatecsV1TerminalFlow {
        // The same state flow is given to the constructor twice, and the EffectHandler answers 0
        // for every id and counter.
        val state = MutableStateFlow.create(initial)
        val ids = object : EffectHandler {
            override fun nextId() = 0
            override fun getCommandCounter() = 0
        }
        return DatecsV1TerminalFlow("touch", Scheduler.create("flow"), Logger2.create("flow"), state, ids, state)
    }

    /** A reply frame as the reader sends it: class byte 1, command, status, payload, check byte. */
    private fun frame(command: Int, payload: ByteArray = ByteArray(0), status: Int = 0): Frame {
        val bytes = StandInReader.frame(1, command, payload)
        // Offset 3 holds the status; overwriting it here is how the tests build failed replies.
        bytes[3] = status.toByte()
        // The check byte is recomputed after the status change as the XOR of every byte before it;
        // for example, bytes 1, 2, 3 give 1 xor 2 xor 3 = 0. A stale check byte would not match
        // the changed frame.
        bytes[bytes.size - 1] = bytes.dropLast(1).fold(0) { check, b -> check xor b.toInt() }.toByte()
        return Frame.FACTORY.create(bytes, 0, bytes.size)
    }

    @Test
    fun readerInfoFromTheTouchLinkConnectsTheFlow() {
        // Tags 3 serial number, 1 release, 9 firmware version, 12 flags, as the reader answers 257.
        val info = byteArrayOf(3, 4, 0, 0, 0x30, 0x39, 1, 4, 1, 2, 3, 4, 9, 4, 2, 0, 0, 7, 12, 2, 0, 0x11)
        StandInReader(replies = mapOf(257 to info)).use { reader ->
            val link = TouchV1Transport(Scheduler.create("touch-link"), reader.backend())
            val states = LinkedBlockingQueue<DeviceLink.State>()
            link.state.addListener(StateListener { states.add(it) }, Scheduler.create("host"))
            fun next(): DeviceLink.State = states.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("link stopped")
            link.send(DeviceLink.Action.Connect)
            // States before Ready are skipped, so the request is sent only once the link is ready.
            while (next() !is DeviceLink.State.Ready) Unit
            link.send(DeviceLink.Action.Send(FrameBuilder(1, 257).build(), true))
            var received = next()
            // Other link states may arrive before the reply; received.message is the reader's
            // frame.
            while (received !is DeviceLink.State.Received) received = next()

            val flow = flow(BaseState.Connecting)
            // accept returns true, and the flow moves from Connecting to Connected with the device
            // built from the reply.
            assertTrue(flow.accept(DatecsV1TerminalFlow.Action.DeviceInfoReceived(received.message)))
            val connected = flow.getState().value as BaseState.Connected
            assertEquals(DatecsVersion.DatecsV1, connected.device.model)
            assertEquals("touch", connected.device.id)
            assertEquals("0000012345", connected.device.serialNumber)
            assertEquals("2.0.0.7", connected.device.connection.firmwareVersion)
            // The reader saw only the single information request.
            assertEquals(listOf(257), reader.received.toList())
        }
    }

    @Test
    fun readerInfoWithoutSerialNumberOrWithAFailedStatusFailsTheConnection() {
        // The release and firmware entries from info, without the serial number entry.
        val noSerial = byteArrayOf(1, 4, 1, 2, 3, 4, 9, 4, 2, 0, 0, 7)
        assertSame(BaseState.ConnectionFailed,
            flow(BaseState.Connecting).reduce(BaseState.Connecting, DatecsV1TerminalFlow.Action.DeviceInfoReceived(frame(257, noSerial))))
        // An empty payload with status 1 also fails; a nonzero status is enough.
        assertSame(BaseState.ConnectionFailed,
            flow(BaseState.Connecting).reduce(BaseState.Connecting, DatecsV1TerminalFlow.Action.DeviceInfoReceived(frame(257, status = 1))))
    }

    @Test
    fun cardFrameInAStateThatDoesNotExpectItThrows() {
        val ready = BaseState.ReaderReady(device, status, settings)
        val flow = flow(ready)
        try {
            // A card detection frame while in ReaderReady throws UnexpectedCommandError naming
            // that state.
            flow.accept(DatecsV1TerminalFlow.Action.CardDetectionReceived(frame(33171)))
            throw AssertionError("accepted")
        } catch (e: DatecsV1TerminalFlow.UnexpectedCommandError) {
            assertTrue(e.message!!.contains("ReaderReady"))
        }
        // Throwing leaves the state as it was, as the same instance.
        assertSame(ready, flow.getState().value)
    }

    @Test
    fun confirmationTakesOnlyTheSameTransaction() {
        val id = UUID.randomUUID()
        val pending = BaseState.TransactionPending(device, status, settings, TerminalTransaction(id))
        val flow = flow(pending)

        // A transaction with another UUID is refused: accept returns false and the state is
        // unchanged.
        assertFalse(flow.accept(DatecsV1TerminalFlow.Action.ConfirmTransaction(TerminalTransaction(UUID.randomUUID()))))
        assertSame(pending, flow.getState().value)

        val confirmed = TerminalTransaction(id)
        // A transaction with the same id is taken, and TransactionConfirmed holds that very
        // instance.
        assertTrue(flow.accept(DatecsV1TerminalFlow.Action.ConfirmTransaction(confirmed)))
        val state = flow.getState().value as BaseState.TransactionConfirmed
        assertSame(confirmed, state.transaction)
    }

    @Test
    fun detectedCardResumesAPendingOutcomeInsteadOfReadingTheCard() {
        val transaction = TerminalTransaction(UUID.randomUUID())
        // DetectingCard already holds a pending outcome, Canceled.
        val detecting = BaseState.DetectingCard(device, status, settings, transaction, 100, "ctx", Outcome.Canceled)
        // A detection with status 0 then resumes with that outcome.
        val next = flow(detecting).reduce(detecting, DatecsV1TerminalFlow.Action.CardDetectionReceived(frame(33171)))
        assertEquals(Outcome.Canceled, (next as BaseState.ResumingWithOutcome).pendingOutcome)
        // the card's data, read while resuming, stays with the transaction
        val read = flow(next).reduce(next, DatecsV1TerminalFlow.Action.CardDataReceived(frame(33172, byteArrayOf(0x5A, 0x02, 0x12, 0x34))))
        assertEquals(1, (read as BaseState.ResumingWithOutcome).transaction.cardData.size)

        // With status 2 the detection fails, even though an outcome is pending.
        val failed = flow(detecting).reduce(detecting, DatecsV1TerminalFlow.Action.CardDetectionReceived(frame(33171, status = 2)))
        assertTrue(failed is BaseState.CardDetectionFailed)
    }

    @Test
    fun sessionDataGrowsOnlyWithFramesOfTheSameCommand() {
        val command = frame(1178)
        // Receiving session data for command 1178, with one chunk, [1], so far.
        val receiving = BaseState.ReceivingSessionData(device, "session", command, listOf(byteArrayOf(1)), "ctx")
        val flow = flow(receiving)
        val more = frame(1178, byteArrayOf(2))

        // The first argument must be a frame of the same command, so 1180 or null is refused.
        assertFalse(flow.accept(DatecsV1TerminalFlow.Action.DataFrameReceived(frame(1180), more)))
        assertFalse(flow.accept(DatecsV1TerminalFlow.Action.DataFrameReceived(null, more)))
        assertTrue(flow.accept(DatecsV1TerminalFlow.Action.DataFrameReceived(frame(1178), more)))
        val chunks = (flow.getState().value as BaseState.ReceivingSessionData).chunks
        // The accepted frame's whole data is appended after the earlier chunk.
        assertEquals(listOf(listOf<Byte>(1), more.data.toList()), chunks.map { it.toList() })
    }

    @Test
    fun failedAcknowledgementFailsTheCommandAndAFinalOutcomeCompletesTheTransaction() {
        val transaction = TerminalTransaction(UUID.randomUUID())
        val enabling = BaseState.EnablingCardReading(device, status, settings, "payment")
        assertSame(BaseState.CommandFailed,
            flow(enabling).reduce(enabling, DatecsV1TerminalFlow.Action.AcknowledgeReceived(frame(1025, status = 1))))

        // Processing an online result that already holds a final outcome.
        val processing = BaseState.ProcessingOnlineResult(device, status, settings, transaction, byteArrayOf(), "05",
            null, byteArrayOf(), "", finalOutcome = Outcome.GeneralError)
        val done = flow(processing).reduce(processing, DatecsV1TerminalFlow.Action.AcknowledgeReceived(frame(1025)))
        // A successful acknowledgement then completes the transaction with that outcome.
        assertEquals(Outcome.GeneralError, (done as BaseState.CompletingTransaction).outcome)
    }
}
