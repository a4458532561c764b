/*
 * Each test builds an ActionProcessor over the reader's SPP device, a machine scheduler and a
 * ReaderV1Link, feeds it actions through accept, and watches the states it publishes through a
 * blocking queue filled on an observer scheduler. await and lastState take states off that queue
 * and compare them by toString. Each wait therefore discards what it passes, and the next wait
 * sees only later states. connectAndConfigure must run before readCard, which starts from
 * Configured. Frames from the reader side come from reader.send, and what the machine wrote is
 * checked through reader.received.
 */
package app.statemachine

import app.backend.UpdateOutcome
import app.payment.ApplicationCandidates
import app.payment.CardInputMode
import app.payment.Command.ConfirmCommand
import app.payment.CommandOutcome
import app.payment.PaymentError
import app.payment.PaymentReference
import app.payment.ReaderCommand
import app.payment.ReaderProfiles
import app.payment.SessionCommand
import app.payment.Setting
import app.payment.TestTexts
import app.payment.Transaction
import app.payment.TransactionCancelEvent
import app.payment.TransactionCommand
import app.payment.TransactionConfig
import app.payment.TransactionId
import app.payment.TransactionInfo
import app.payment.TransactionRequest
import app.payment3.PaymentConfig
import app.reader.CancelCommand
import app.reader.ConnectCommand
import app.reader.SetReadyCommand
import app.reader.session.ConfigurationRequest
import app.reader.session.ReaderConfigurationEvent
import app.scheduler.Scheduler
import app.state2.StateListener
import app.update.ConfigurationResult
import app.update.PinByPassSupported
import app.update.ReaderSoftwareUpdate
import app.update.UpdateResult
import card.reader.CardStatus
import card.reader.Record
import card.reader.ScreenState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import payment.datecs.DatecsReader
import payment.datecs.Payload
import standin.reader.StandInReader
import java.util.Currency
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The V1 reader machine over its SPP link against the stand-in reader: connect, reader
 * information, configuration, a card payment approved or declined, disconnect; and its rules for
 * actions that do not fit the state, a reader that does not answer and a failed reply.
 */
@RunWith(RobolectricTestRunner::class)
class ActionProcessorTest {
    /**
     * JUnit makes a new reader for each test; tearDown closes it.
     */
    private val reader = StandInReader()
    /**
     * Filled by the listener on the observer scheduler; waits poll it for up to 10 seconds.
     */
    private val states = LinkedBlockingQueue<ScreenState>()
    private val texts = TestTexts()
    /**
     * Network commands that do nothing and never call back; used only to build the card command.
     */
    private val noServer = object : app.network2.CommandOptions {
        override fun send(path: String, json: String, callback: app.network2.CommandOptions.Callback) {}
        override fun uploadFile(path: String, name: String, file: java.io.File, mimeType: String, fileName: String, callback: app.network2.CommandOptions.Callback) {}
        override fun postText(path: String, text: String, callback: app.network2.CommandOptions.Callback) {}
    }

    /**
     * Three schedulers: one for the machine, one for the link transport and one for observing. A
     * new listener is sent the current state first, so the queue starts with Initial.
     */
    private fun machine(): ActionProcessor =
        ActionProcessor(
            reader.sppDevice("Datecs V1"), ADDRESS, Scheduler.create("v1-machine"),
            ReaderV1Link(ReaderV1Transport(ADDRESS, Scheduler.create("v1-link")))
        ).also { it.getState().addListener(StateListener { s -> states.add(s) }, Scheduler.create("v1-observer")) }

    /** The states the machine went through until one named [name] (its toString), that one last. */
    private fun await(name: String): List<String> {
        val seen = mutableListOf<String>()
        // Each poll removes a state, and the loop stops once the last state read has the name. For
        // example, await("TransactionInitialized") returns the three names checked in readCard.
        while (seen.lastOrNull() != name) {
            // Ten seconds without a new state fails the test, listing the states seen so far.
            seen += (states.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name after $seen")).toString()
        }
        return seen
    }

    private fun lastState(name: String): ScreenState {
        while (true) {
            // Unlike await, this keeps only the matching state object so the caller can cast it
            // and read its fields; the states before it are dropped.
            val s = states.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name")
            if (s.toString() == name) return s
        }
    }

    /**
     * Uses a fresh UUID on each call, so two calls give two different transactions; order-1 is the
     * reference that TransactionInfo uses later.
     */
    private fun transaction(): TransactionConfig = ReaderProfiles.buildRequest(
        Transaction.create(
            UUID.randomUUID(), 1_000L, PaymentReference.PaymentReferenceBuilder("order-1").build(),
            Setting.BoolSetting(false), true, false, false, CommandOutcome.NoOutcome,
        ),
        PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, null),
    )

    /** Connects, reads the reader's information and configures it up to Configured. */
    private fun connectAndConfigure(machine: ActionProcessor) {
        // Connecting opens the link and reads the reader's information; NotConfigured carries the
        // serial number and firmware from that reply.
        machine.accept(ConnectCommand)
        val notConfigured = lastState("NotConfigured") as ReaderState.BaseState.NotConfigured
        assertEquals("0000012345", notConfigured.config.serialNumber)
        assertEquals("2.0.0.1", notConfigured.config.connection.firmwareVersion)

        // The id config-1 ties Start, Batch and BatchResult to one configuration.
        machine.accept(ReaderConfigurationEvent.Start("config-1", object : ConfigurationRequest {}))
        await("ConfigurationStarted")
        val record = Record.COMPANION.create("0A05000000010203", false)
        machine.accept(ReaderConfigurationEvent.Batch(listOf(record), "config-1"))
        await("ConfigurationBatch")
        // The record's builder, sent as the batch command, must be accepted.
        assertTrue(machine.accept(ReaderConfigurationEvent.BatchCommand(record.builder)))
        val batch = lastState("ConfigurationBatch") as ReaderState.BaseState.ConfigurationBatch
        assertEquals(1, batch.payloads.size)
        // The payloads held by the batch state, exactly one here, are handed back as the result.
        machine.accept(ReaderConfigurationEvent.BatchResult(batch.payloads, "config-1"))
        machine.accept(ReaderConfigurationEvent.Finish(emptyMap(), ReaderSoftwareUpdate.UpToDate, PinByPassSupported.Supported))
        machine.accept(ReaderConfigurationEvent.Done(ConfigurationResult(emptyMap(), 0L, "1.2.3.4", "2.0.0.1")))
        // After Finish and Done, the machine asks for update descriptors and waits for an outcome.
        await("FetchUpdateDescriptors")
        // A failure outcome of NoUpdate still ends in Configured, with that same UpdateResult
        // instance on the reader.
        machine.accept(UpdateOutcome.FailureOutcome(UpdateResult.NoUpdate))
        val configured = lastState("Configured") as ReaderState.BaseState.Configured
        assertSame(UpdateResult.NoUpdate, configured.reader.result)
        assertEquals(CardStatus.NotPresented, configured.reader.status)
        assertTrue(configured.reader.session is card.reader.Level2.Ranged)
    }

    /** From Configured to a card read whose data the backend is validating. */
    private fun readCard(machine: ActionProcessor, transaction: TransactionConfig) {
        // From Configured, a ready command with its welcome text is what lets a transaction start.
        machine.accept(SetReadyCommand("Welcome"))
        await("Ready")
        machine.accept(SessionCommand.TransactionStarted(transaction))
        await("TransactionStarted")
        // Confirming the same transaction fixes the amount.
        machine.accept(ConfirmCommand(transaction))
        await("HasFinalAmount")
        val descriptor = Record.COMPANION.create("0410000000C1", false)
        // Descriptors arrive as a list of records, then the single payload, then raw chunks; each
        // one is sent after the state that the previous one produced.
        machine.accept(Payload.PayloadItems(listOf(descriptor)))
        await("FetchDescriptorsBatch")
        machine.accept(Payload.PayloadSingle(descriptor.builder))
        assertEquals(1, (lastState("FetchDescriptorsBatch") as ReaderState.BaseState.FetchDescriptorsBatch).payloads.size)
        machine.accept(Payload.PayloadChunks(listOf(byteArrayOf(0x41))))
        await("HasDescriptors")
        // A reader request for session-1 starts initialisation, which passes through exactly these
        // three states.
        machine.accept(DatecsReader.ReaderEvent.ReaderRequest(Record.COMPANION.create("0401000000", false).builder, "session-1"))
        assertEquals(listOf("TransactionInitializing", "TransactionInitializingWithReader", "TransactionInitialized"), await("TransactionInitialized"))

        // reader.send makes the reader push these frames unasked; together, the two frames give
        // TransactionConfirmedByReader.
        reader.send(33171)
        reader.send(1153)
        val confirmed = lastState("TransactionConfirmedByReader") as ReaderState.BaseState.TransactionConfirmedByReader
        assertEquals(CardInputMode.Chip, confirmed.cardInputMode)
        assertEquals(CardStatus.CardInserted, confirmed.reader.status)
        assertTrue(confirmed.transaction.isOnline)

        val card = ReaderCommand.create("card", listOf(byteArrayOf(1, 2)), CardInputMode.Chip, noServer)
        // The card data names the transaction by id; the card command is built over noServer.
        machine.accept(DatecsReader.ReaderEvent.CardDataReceived(transaction.id, card, listOf(byteArrayOf(1, 2))))
        await("TransactionAuthRequired")
        machine.accept(ApplicationCandidates(transaction.id, listOf(), card))
        // The candidates and the transaction id complete the auth batch.
        machine.accept(TransactionId(transaction.id))
        await("TransactionAuthBatchDone")
        // The same reader frame as after card detection moves the machine on to validation, where
        // it waits for the backend's answer.
        reader.send(1153)
        await("TransactionValidating")
    }

    @After
    fun tearDown() {
        // Runs even when a test fails; the readers made inside tests are closed by use.
        reader.close()
    }

    @Test
    fun connectsConfiguresAndApprovesACardPaymentThenDisconnects() {
        val machine = machine()
        connectAndConfigure(machine)
        val transaction = transaction()
        readCard(machine, transaction)

        // An approval from the backend; the same instance must come back as
        // Approved.onlineRequest.
        val info = TransactionInfo("order-1", ADDRESS, 0L, false, approved = true)
        machine.accept(TransactionRequest(transaction.id, info))
        await("TransactionValidated")
        // After validation, SessionAborted with the approval ends in Approved.
        machine.accept(SessionCommand.SessionAborted(transaction.id, info))
        val approved = lastState("Approved") as ReaderState.BaseState.Approved
        assertSame(info, approved.onlineRequest)
        machine.accept(SessionCommand.ReaderDisconnected(transaction.id))
        await("TransactionCompleted")

        // Disconnecting after TransactionCompleted passes through exactly Disconnecting and
        // Disconnected.
        machine.accept(CancelCommand)
        assertEquals(listOf("Disconnecting", "Disconnected"), await("Disconnected"))
        // 257 twice: the information when the link opened, the battery once configured.
        assertEquals(listOf(257, 1281, 2565, 257, 258, 1281, 1040, 258, 1025), reader.received.toList())
    }

    /** A contactless or Touch approval has the account text shown on the reader (1281). */
    @Test
    fun anApprovedPaymentShowsTheAccountTextOnTheReader() {
        val machine = machine()
        connectAndConfigure(machine)
        val transaction = transaction()
        readCard(machine, transaction)
        val info = TransactionInfo("order-1", ADDRESS, 0L, false, approved = true)
        machine.accept(TransactionRequest(transaction.id, info))
        machine.accept(SessionCommand.SessionAborted(transaction.id, info))
        await("Approved")

        // The account text is sent only after Approved has been reached.
        machine.accept(TransactionCommand.TransactionAccountCommand(transaction.id, "Account"))
        assertEquals(listOf("DisplayApprovedMessage", "ShowingApprovedMessage"), await("ShowingApprovedMessage"))
    }

    @Test
    fun theBackendsDeclineEndsTheValidationDeclined() {
        val machine = machine()
        connectAndConfigure(machine)
        val transaction = transaction()
        readCard(machine, transaction)

        val failure = PaymentError.ReaderDisconnectedError(texts)
        // A cancel event carrying an error, here a disconnected reader, ends in Declined.
        machine.accept(TransactionCancelEvent(transaction.id, failure))
        // The Declined state's name includes the error's toString, so the wait is built from it;
        // the error is kept as the same instance.
        val declined = lastState("Declined(${failure})") as ReaderState.BaseState.Declined
        assertSame(failure, declined.error)
    }

    /** An action that does not fit a strict state is an error; in the idle states it is ignored. */
    @Test
    fun anActionThatDoesNotFitTheStateIsRejected() {
        val machine = machine()
        // Before connecting (Initial) a transaction start is ignored.
        assertEquals(false, machine.accept(SessionCommand.TransactionStarted(transaction())))
        connectAndConfigure(machine)
        try {
            // In Configured, the same action is not ignored but throws, with the state named at
            // the end of the message.
            machine.accept(SessionCommand.TransactionStarted(transaction()))
            fail("a transaction started while only Configured")
        } catch (e: ActionProcessor.UnsupportedActionError) {
            assertTrue(e.message!!, e.message!!.endsWith("is not supported in state Configured"))
        }
    }

    /** A reader that does not answer a request leaves the machine without its command. */
    @Test
    fun aReaderThatDoesNotAnswerLeavesTheCommandNotSent() {
        // This reader never answers a 257 request, so the reader information never comes back.
        StandInReader(silent = setOf(257)).use { silent ->
            val machine = ActionProcessor(
                silent.sppDevice("Datecs V1"), ADDRESS, Scheduler.create("v1-machine"),
                ReaderV1Link(ReaderV1Transport(ADDRESS, Scheduler.create("v1-link")))
            )
            machine.getState().addListener(StateListener { s -> states.add(s) }, Scheduler.create("v1-observer"))
            machine.accept(ConnectCommand)
            await("LinkConnected")
            // Waits until the request has reached the reader, so the timeout is armed before the
            // clock moves.
            while (silent.received.isEmpty()) Thread.sleep(10)
            // The reply timeout is armed on the link's thread just after the request is written, so
            // the clock moves on until it has fired.
            val deadline = System.currentTimeMillis() + 10_000
            // Bounded by ten real seconds; each round moves the shadow clock three seconds and
            // sleeps so the link thread can run.
            while (states.none { it.toString() == "CommandNotSent" } && System.currentTimeMillis() < deadline) {
                ShadowSystemClock.advanceBy(3, TimeUnit.SECONDS)
                Thread.sleep(50)
            }
            // none only reads the queue, so the CommandNotSent it saw is still there for await.
            await("CommandNotSent")
        }
    }

    /** A reader whose information leaves out its serial number is Invalid. */
    @Test
    fun readerInformationWithoutASerialNumberMakesTheReaderInvalid() {
        // The reply to 257 is replaced by this short one, which has no serial number.
        StandInReader(replies = mapOf(257 to byteArrayOf(0xC1.toByte(), 4, 1, 2, 3, 4))).use { partial ->
            val machine = ActionProcessor(
                partial.sppDevice("Datecs V1"), ADDRESS, Scheduler.create("v1-machine"),
                ReaderV1Link(ReaderV1Transport(ADDRESS, Scheduler.create("v1-link")))
            )
            machine.getState().addListener(StateListener { s -> states.add(s) }, Scheduler.create("v1-observer"))
            machine.accept(ConnectCommand)
            // The whole path: Invalid comes straight after the link connects, with no
            // configuration step.
            assertEquals(listOf("Initial", "AttachedToTransport", "Connecting", "LinkConnected", "Invalid"), await("Invalid"))
        }
    }

    private companion object {
        /**
         * Used as the SPP address, the link address and the address in TransactionInfo.
         */
        const val ADDRESS = "00:11:22:33:44:55"
    }
}
