/*
 * Drives ReaderRegistry and ContinueTransactionHandler against a fake StateMachine whose state is
 * a MutableStateFlow. onEvent registers a handler for a reader tag on the machine, the test pushes
 * TransactionEvent2 states into the flow with enter, and the handler answers by passing Payload or
 * ContinueTransactionAction commands to accept, which the fake records in order. The Direct
 * scheduler runs each posted callback at once on the calling thread, so a command is in accepted
 * as soon as enter returns. After onError for a tag its handler stops answering and the tag may be
 * registered again.
 */
package payment.datecs

import app.payment.CommandOutcome
import app.payment.PaymentError
import app.payment.PaymentReference
import app.payment.ReaderAction
import app.payment.ReaderProfiles
import app.payment.Setting
import app.payment.Transaction
import app.payment.TransactionConfig
import app.payment.TransactionEvent2
import app.payment3.PaymentConfig
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.update.ConfigurationResult
import card.reader.CardReader
import card.reader.Command
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.PaymentRequestFactory
import card.reader.Record
import card.reader.ScreenState
import card.reader.Snapshot
import card.reader.StateMachine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Currency
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The Datecs descriptor fetch (ReaderRegistry) and the CVM continuation (CvmRegistry) on a reader's state machine. */
class DatecsRegistriesTest {
    private object Direct : Scheduler {
        override fun post(callback: () -> Unit) = callback()
        /**
         * Delays and tags are ignored: postDelayed runs the callback at once and cancel does
         * nothing, so the tests never wait.
         */
        override fun postDelayed(tag: String, delay: Long, timeUnit: TimeUnit, callback: () -> Unit) = callback()
        override fun cancel(tag: String) = Unit
    }

    private object Idle : ScreenState

    private class Machine : StateMachine {
        val accepted = mutableListOf<Command>()
        val flow = MutableStateFlow.create<ScreenState>(Idle)
        /**
         * add always returns true, so every command counts as accepted.
         */
        override fun accept(command: Command): Boolean = accepted.add(command)
        override fun getState() = flow
        fun enter(state: ScreenState) = flow.update { state }
    }

    private val resources = object : PaymentRequestFactory {
        // Every resource string is "text", so no assertion depends on wording.
        override fun getString(category: PaymentRequestFactory.ResourceCategory, resId: Int, vararg args: Any) = "text"
        override fun getStringByKey(category: PaymentRequestFactory.ResourceCategory, key: String, vararg args: Any) = "text"
    }

    /**
     * One TransactionConfig with an order-1 reference and a EUR payment config, shared by every
     * event below.
     */
    private val transaction: TransactionConfig = ReaderProfiles.buildRequest(
        Transaction.create(UUID.randomUUID(), 1_000L, PaymentReference.PaymentReferenceBuilder("order-1").build(),
            Setting.Unset, true, true, false, CommandOutcome.NoOutcome),
        PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, null))

    /**
     * Only getSession is usable, wrapping the snapshots in a ConfigurationResult; getConfig and
     * getReader throw, so a handler that touched them would fail the test.
     */
    private abstract class Event(val snapshots: Map<String, Snapshot> = emptyMap()) : TransactionEvent2 {
        override fun getConfig(): Device = throw UnsupportedOperationException()
        override fun getReader(): CardReader = throw UnsupportedOperationException()
        override fun getSession() = ConfigurationResult(snapshots, 0L, null, null)
    }

    private inner class Initialized(snapshots: Map<String, Snapshot>) : Event(snapshots), TransactionEvent2.Initialized {
        override fun getTransaction(): TransactionConfig = this@DatecsRegistriesTest.transaction
    }

    private inner class DataEvent(private val records: List<Record>, private val chunks: List<ByteArray>) : Event(), ReaderEvent.ReaderDataEvent {
        override fun getTransaction(): TransactionConfig = this@DatecsRegistriesTest.transaction
        override fun getCommands() = records
        override fun getPayloads() = chunks
    }

    private inner class Cvm(private val step: ContinueTransactionHandler.CardInteractionStep) : Event(), CvmEvent {
        override fun getTransaction(): TransactionConfig = this@DatecsRegistriesTest.transaction
        override fun getStep() = step
    }

    /**
     * Three records from fixed hex strings; the tests only check that they pass through unchanged.
     */
    private val records = listOf("00A4040007", "00B2010C00", "00B2020C00").map { Record.COMPANION.create(it, false) }

    @Test
    fun descriptorsAreFetchedRecordByRecordThenSent() {
        val machine = Machine()
        ReaderRegistry(resources, Direct).onEvent("reader-1", DatecsVersion.DatecsV2, machine)

        // With a DESCRIPTORS_RESPONSE snapshot in the session, the first command is the snapshot's
        // record list as PayloadItems.
        machine.enter(Initialized(mapOf("DESCRIPTORS_RESPONSE" to Snapshot.COMPANION.create(records, "descriptors"))))
        assertEquals(records, (machine.accepted.single() as Payload.PayloadItems).items)

        val chunk = byteArrayOf(0x61, 0x01)
        // One chunk back for three records: the next command is a PayloadSingle with the bytes of
        // records[1], the second record.
        machine.enter(DataEvent(records, listOf(chunk)))
        assertArrayEquals(records[1].builder.toBytes(), (machine.accepted[1] as Payload.PayloadSingle).data.toBytes())

        val all = listOf(chunk, chunk, chunk)
        // Once there are as many chunks as records, the same list object is passed on as
        // PayloadChunks.
        machine.enter(DataEvent(records, all))
        assertSame(all, (machine.accepted[2] as Payload.PayloadChunks).chunks)
    }

    @Test
    fun missingDescriptorsSnapshotFailsTheTransaction() {
        val machine = Machine()
        ReaderRegistry(resources, Direct).onEvent("reader-1", DatecsVersion.DatecsV1, machine)
        // Without a DESCRIPTORS_RESPONSE snapshot, the single command is a
        // CantFetchDescriptorsError in a PayloadWrapper.
        machine.enter(Initialized(mapOf("OTHER" to Snapshot.COMPANION.create(records, "other"))))

        assertTrue((machine.accepted.single() as Payload.PayloadWrapper).value is PaymentError.CantFetchDescriptorsError)
    }

    @Test
    fun aTagRegistersOnceUntilItsErrorAndUnknownVersionsAreIgnored() {
        val registry = ReaderRegistry(resources, Direct)
        val first = Machine()
        registry.onEvent("reader-1", DatecsVersion.DatecsTouchV1, first)
        // A second onEvent for a tag still registered raises AssertionError, even with another
        // version.
        val duplicate = runCatching { registry.onEvent("reader-1", DatecsVersion.DatecsV1, Machine()) }.exceptionOrNull()
        assertTrue(duplicate is AssertionError)

        registry.onError("reader-1")
        // After onError the first machine's handler no longer answers an Initialized state.
        first.enter(Initialized(emptyMap()))
        assertTrue("stopped session still answers", first.accepted.isEmpty())

        val unknown = Machine()
        // A null version registers nothing for reader-2, so its machine stays silent.
        registry.onEvent("reader-2", null, unknown)
        unknown.enter(Initialized(emptyMap()))
        assertTrue(unknown.accepted.isEmpty())
        // reader-1 can be registered again once onError has freed the tag; before that this call
        // threw.
        registry.onEvent("reader-1", DatecsVersion.DatecsV1, Machine())
    }

    @Test
    fun cvmStepChoosesTheEntryModeTheTransactionContinuesWith() {
        val machine = Machine()
        val handler = ContinueTransactionHandler(Direct)
        handler.onEvent("reader-1", DatecsVersion.DatecsV2, machine)

        val expected = mapOf(
            ContinueTransactionHandler.CardInteractionStep.InsertCard to ReaderAction.PresentChip,
            ContinueTransactionHandler.CardInteractionStep.UseAnotherCard to ReaderAction.TryAnotherCard,
            ContinueTransactionHandler.CardInteractionStep.OnDeviceCVMRequired to ReaderAction.OnDeviceCVMRequired,
        )
        expected.keys.forEach { machine.enter(Cvm(it)) }
        // mapOf keeps insertion order, so the expected entry modes line up with the order in which
        // the steps were entered.
        val modes = machine.accepted.map { (it as ContinueTransactionHandler.ReaderAction.ContinueTransactionAction).request.entryMode }
        assertEquals(expected.values.toList(), modes)

        handler.onError("reader-1")
        // After onError a further step adds nothing, leaving the three earlier commands.
        machine.enter(Cvm(ContinueTransactionHandler.CardInteractionStep.InsertCard))
        assertEquals(3, machine.accepted.size)
    }
}
