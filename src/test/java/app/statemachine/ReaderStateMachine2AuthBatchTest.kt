/*
 * Calls ReaderStateMachine2.reduce directly on hand-built TransactionAuthBatch states, so no
 * reader or link takes part and each next state is the return value. The main test runs one
 * command through the batch. It then feeds the waiting state two responses, one that does not
 * answer the command and one that does, and checks where each ends up. The second test checks that
 * reduce throws UnsupportedActionError for an action outside the states that handle it.
 */
package app.statemachine

import app.environment.Environment
import app.network2.CommandOptions
import app.payment.CardInputMode
import app.payment.CommandOutcome
import app.payment.PaymentReference
import app.payment.ReaderCommand
import app.payment.ReaderProfiles
import app.payment.Setting
import app.payment.Transaction
import app.payment3.PaymentConfig
import app.scheduler.Scheduler
import app.update.ConfigurationResult
import app.update.UpdateResult
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.Record
import emv.FrameBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import screen.DeviceDefaults
import standin.reader.StandInReader
import java.util.Currency
import java.util.UUID

/**
 * The V2 machine's authorisation batch: a command the authoriser runs on the reader makes the
 * batch wait for the reader's answer, and the answer to it (same class byte) joins the batch's
 * answers, while any other frame is queued and the batch keeps waiting.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderStateMachine2AuthBatchTest {
    /**
     * Every method has an empty body, so a ReaderCommand built on this object gets no server
     * callback.
     */
    private val noServer = object : CommandOptions {
        override fun send(path: String, json: String, callback: CommandOptions.Callback) {}
        override fun uploadFile(path: String, name: String, file: java.io.File, mimeType: String, fileName: String, callback: CommandOptions.Callback) {}
        override fun postText(path: String, text: String, callback: CommandOptions.Callback) {}
    }

    private val machine = ReaderStateMachine2(
        Environment(ReaderStateMachine(ADDRESS, Scheduler.create("v2-link")), StandInReader().sppDevice("V2")),
        "v2-auth-batch",
        DeviceColor.Unknown,
    )

    private val transaction = ReaderProfiles.buildRequest(
        Transaction.create(
            UUID.randomUUID(), 1_000L, PaymentReference.PaymentReferenceBuilder("order-1").build(),
            Setting.BoolSetting(false), true, false, false, CommandOutcome.NoOutcome,
        ),
        PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, null),
    )

    /**
     * Builds a fresh state on each call with empty answer and queue lists, so the test starts with
     * no rawData and no cardTypes.
     */
    private fun batch() = ReaderState.BaseState.TransactionAuthBatch(
        Device(DatecsVersion.DatecsV1, ADDRESS, DeviceColor.Unknown, "SN-1", ReaderFlags(true, true, true, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null)),
        DeviceDefaults.createDeviceInfo(UpdateResult.NoUpdate),
        ConfigurationResult(emptyMap(), 0L, "1.0", "fw"),
        transaction,
        ReaderCommand.create("card", listOf(byteArrayOf(1, 2)), CardInputMode.Chip, noServer),
        listOf(),
        listOf(),
        listOf(),
    )

    @Test
    fun theReadersAnswerToARunCommandJoinsTheBatchAndAnyOtherFrameIsQueued() {
        val command = Record.COMPANION.create("0A05000000010203", false).builder
        // Running a command moves the batch to TransactionAuthBatchWaiting. That state keeps the
        // very builder passed in, to match the answer against.
        val waiting = machine.reduce(batch(), ReaderStateMachine2.Action.TransactionAuthorizerRunCommandAction(transaction.id, command))
        assertTrue("$waiting", waiting is ReaderState.BaseState.TransactionAuthBatchWaiting)
        assertSame(command, (waiting as ReaderState.BaseState.TransactionAuthBatchWaiting).builder)

        val sent = FrameBuilder(10, 5).build()
        // other differs from sent in both FrameBuilder arguments (11, 6 against 10, 5), so it
        // cannot be taken for the answer.
        val other = FrameBuilder(11, 6).setPayload(byteArrayOf(9)).build()
        // A frame that is not the answer keeps the state in Waiting. It is appended to cardTypes,
        // while rawData stays empty.
        val stillWaiting = machine.reduce(waiting, ReaderStateMachine2.Action.Response(sent, other))
        assertTrue("$stillWaiting", stillWaiting is ReaderState.BaseState.TransactionAuthBatchWaiting)
        assertEquals(listOf(other), (stillWaiting as ReaderState.BaseState.TransactionAuthBatchWaiting).cardTypes)
        assertTrue(stillWaiting.rawData.isEmpty())

        // Built with the same FrameBuilder arguments as sent, plus a payload, so it counts as the
        // answer.
        val answer = FrameBuilder(10, 5).setPayload(byteArrayOf(0x41, 0x42)).build()
        // The answer returns the machine to TransactionAuthBatch with its data as the only rawData
        // entry. The frame queued earlier carries over in cardTypes.
        val answered = machine.reduce(stillWaiting, ReaderStateMachine2.Action.Response(sent, answer))
        assertTrue("$answered", answered is ReaderState.BaseState.TransactionAuthBatch)
        answered as ReaderState.BaseState.TransactionAuthBatch
        assertEquals(1, answered.rawData.size)
        assertArrayEquals(answer.data, answered.rawData[0])
        assertEquals(listOf(other), answered.cardTypes)
    }

    /**
     * A wake-up failure is not an action the batch state takes, so reduce throws rather than
     * ignoring it.
     */
    @Test(expected = ReaderStateMachine2.UnsupportedActionError::class)
    fun aWakeUpFailureOutsideWakingUpIsRejected() {
        machine.reduce(batch(), ReaderStateMachine2.Action.WakeUpFailedAction("timeout"))
    }

    private companion object {
        const val ADDRESS = "00:11:22:33:44:66"
    }
}
