package app.readers

import app.reader2.BonderState
import app.reader2.DeviceGroup
import app.reader2.ReaderSession
import app.reader2.ReaderSession.ReaderEvent
import app.reader2.ReaderSession.ReaderState
import app.reader2.ScanResultInfo
import app.reader2.ScannerFactory
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.Level2
import card.reader.Requirement
import com.zalsavel.payments.android.readers.CardReaderState
import com.zalsavel.payments.android.readers.UpdateState
import readers.ItemStatus
import summary.Badge
import summary.ReaderSummary

/**
 * The card readers screens' state: one pairing session from [provider] (app.reader2.ReaderSession),
 * its states turned into what the screens show ([UiState]) and the user's actions into session
 * events. A paired reader's details are the screen's own: opened from the paired-reader list,
 * left with Back or by forgetting the reader. The session's loading states show nothing new, so
 * the last screen stays until the next one is known.
 */
class ReaderScreen(
    private val provider: ScannerFactory,
    private val scheduler: Scheduler = Scheduler.main(),
) {

    /** A reader being paired, as the pairing steps show it: its id (serial number) and colour. */
    class ScreenReader(val id: String, val color: DeviceColor)

    sealed class UiState {
        /** Requirements still to be met before a reader can be looked for. */
        class RequirementsLoaded(val requirements: List<Requirement>) : UiState()

        /** The paired readers, and a row for each model to add a reader of. */
        class ReadersLoaded(val readers: List<ReaderSummary>) : UiState()

        class ReaderInfo(val summary: CardReaderState) : UiState()

        /** The models a new reader can be of. */
        class Readers(val groups: List<DeviceGroup>) : UiState()

        class PowerOnState(val version: DatecsVersion) : UiState()

        class PairModeState(val version: DatecsVersion) : UiState()

        class Scanning(val readerInfoVisible: Boolean, val code: DatecsVersion, val items: List<ScanResultInfo>) : UiState()

        class Connecting(val item: ScreenReader, val version: DatecsVersion) : UiState()

        class StopAdvertise(val item: ScreenReader, val version: DatecsVersion) : UiState()

        class Finalizing(val item: ScreenReader, val version: DatecsVersion) : UiState()

        /** The pairing code to compare with the reader's. */
        class ReadyState(val version: DatecsVersion, val code: String?, val reader: ScreenReader) : UiState()

        /** The pairing code to confirm on the reader. */
        class OtherState(val version: DatecsVersion, val code: String?, val reader: ScreenReader) : UiState()

        class Success(val reader: Device) : UiState()

        class Error(val failure: BonderState.BondFailure, val version: DatecsVersion, val reader: ScanResultInfo) : UiState()

        /** Help for a reader of this model: buy one, contact support. */
        class Support(val version: DatecsVersion) : UiState()

        object Finish : UiState()
    }

    sealed class ReaderUiAction {
        object Init : ReaderUiAction()
        object Close : ReaderUiAction()
    }

    sealed class ReadersAction : ReaderUiAction() {
        /** The power-on, pair-mode or stop-advertising step is done. */
        object ConnectEvent : ReadersAction()
        object Continue : ReadersAction()
        object ForgetReader : ReadersAction()
        class ItemClicked(val id: String) : ReadersAction()
        class ReaderInfoClicked(val model: DatecsVersion) : ReadersAction()
        object Back : ReadersAction()
    }

    sealed class Action : ReaderUiAction() {
        object BuyReader : Action()
        class ReaderClick(val id: String) : Action()
        object Shown : Action()
    }

    private val mutableState = MutableStateFlow.create<UiState>(UiState.Readers(emptyList()))

    val state: StateFlow<UiState>
        get() = mutableState

    private var session: ReaderSession? = null

    /** The stored readers of the session's last Readers state, by key. */
    private var paired: List<readers.ReaderSummary> = emptyList()

    /** The paired-reader list that the details page goes back to. */
    private var readersLoaded: UiState.ReadersLoaded? = null

    /** The reader whose details are shown (null: the session's own screen is shown). */
    private var shownReader: readers.ReaderSummary? = null

    private val sessionListener = StateListener<ReaderState> { state ->
        toUiState(state)?.let { uiState ->
            if (uiState is UiState.ReadersLoaded) readersLoaded = uiState
            if (shownReader == null || uiState !is UiState.ReadersLoaded) {
                shownReader = null
                mutableState.update { uiState }
            }
        }
    }

    fun dispatch(action: ReaderUiAction) {
        when (action) {
            is ReaderUiAction.Init -> {
                val session = provider.createScanner()
                this.session = session
                session.state.addListener(sessionListener, scheduler)
                session.dispatch(ReaderEvent.Start)
            }
            is ReaderUiAction.Close -> {
                session?.let {
                    it.state.removeListener(sessionListener)
                    it.dispatch(ReaderEvent.Stop)
                }
                session = null
            }
            is ReadersAction.ConnectEvent -> send(ReaderEvent.Continue)
            is ReadersAction.Continue -> send(ReaderEvent.Continue)
            is ReadersAction.ForgetReader -> shownReader?.let { reader ->
                send(ReaderEvent.Forget(reader.key))
                showReaders()
            }
            is ReadersAction.ItemClicked -> {
                val reader = paired.firstOrNull { it.key == action.id }
                if (reader != null) {
                    shownReader = reader
                    mutableState.update { UiState.ReaderInfo(toCardReaderState(reader)) }
                } else {
                    send(ReaderEvent.ConnectReader)
                }
            }
            is ReadersAction.ReaderInfoClicked -> send(ReaderEvent.SelectModel(action.model))
            is ReadersAction.Back -> if (shownReader != null) showReaders() else send(ReaderEvent.Return)
            is Action.BuyReader -> send(ReaderEvent.Info)
            is Action.ReaderClick -> send(ReaderEvent.BondDevice(action.id))
            is Action.Shown -> send(ReaderEvent.ConfirmCode)
        }
    }

    private fun send(event: ReaderEvent) {
        session?.dispatch(event)
    }

    private fun showReaders() {
        shownReader = null
        readersLoaded?.let { list -> mutableState.update { list } }
    }

    private fun toUiState(state: ReaderState): UiState? = when (state) {
        is ReaderState.InitialState, is ReaderState.Loading, is ReaderState.LoadingModels -> null
        is ReaderState.RequirementsDenied -> UiState.RequirementsLoaded(state.requirements)
        is ReaderState.Readers -> {
            paired = state.readers
            UiState.ReadersLoaded(state.readers.map(::toSummary) + PAIRABLE.map(::toUnpaired))
        }
        is ReaderState.SelectModel -> UiState.Readers(state.options)
        is ReaderState.ShowPowerOnInstructions -> UiState.PowerOnState(state.reader)
        is ReaderState.StartPairingMode -> UiState.PairModeState(state.reader)
        is ReaderState.Scanning -> UiState.Scanning(true, state.reader, state.devices)
        is ReaderState.Info -> UiState.Support(state.reader)
        is ReaderState.CheckingBondStatus -> UiState.Connecting(toScreenReader(state.device), state.reader)
        is ReaderState.Bonding -> UiState.Connecting(toScreenReader(state.device), state.reader)
        is ReaderState.AdvertisingStopNeeded -> {
            val device = state.device
            val reader = state.reader
            if (device != null && reader != null) UiState.StopAdvertise(toScreenReader(device), reader) else null
        }
        is ReaderState.ConfirmCode -> UiState.ReadyState(state.reader, state.code.toString(), toScreenReader(state.device))
        is ReaderState.ConfirmCodeOnReader -> UiState.OtherState(state.reader, state.code.toString(), toScreenReader(state.device))
        is ReaderState.FinalizingBonding -> UiState.Finalizing(toScreenReader(state.device), state.reader)
        is ReaderState.BondSuccess -> UiState.Success(state.bondedDevice)
        is ReaderState.BondFailed -> UiState.Error(state.failure, state.reader, state.device)
        is ReaderState.Invalid -> UiState.Finish
    }

    private fun toScreenReader(device: ScanResultInfo) = ScreenReader(device.serialNumber, device.productColor)

    private fun toSummary(reader: readers.ReaderSummary): ReaderSummary {
        val device = reader.device
        return ReaderSummary.Paired(
            ReaderSummary.Info(device.model, device.mode, device.serialNumber),
            reader.key,
            Level2.Unknown,
            Badge.NoBadge,
        )
    }

    private fun toUnpaired(model: DatecsVersion): ReaderSummary =
        ReaderSummary.Unpaired(ReaderSummary.Info(model, DeviceColor.Unknown, model.toString()), model.toString())

    private fun toCardReaderState(summary: readers.ReaderSummary): CardReaderState {
        val device = summary.device
        val software = device.connection
        val reader = CardReaderState.Reader(
            device.serialNumber,
            device.model,
            device.mode,
            device.serialNumber,
            CardReaderState.Features(device.model == DatecsVersion.DatecsTouchV1),
            CardReaderState.VersionInfo(
                software.softwareVersionName ?: software.softwareVersionCode.toString(),
                software.firmwareVersion ?: "",
                software.bluetoothVersion,
            ),
        )
        return when (summary) {
            is readers.ReaderSummary.Found -> CardReaderState.NotConnected(reader)
            is readers.ReaderSummary.Update -> CardReaderState.Connected(reader, toUpdateState(summary.status))
        }
    }

    private fun toUpdateState(status: ItemStatus): UpdateState = when (status) {
        is ItemStatus.Started -> UpdateState.Pending
        is ItemStatus.Progress -> UpdateState.Downloading(status.value)
        is ItemStatus.Busy -> UpdateState.Installing
        is ItemStatus.Done -> UpdateState.Checking
        is ItemStatus.Error -> UpdateState.Available
    }

    private companion object {
        /** The models a reader can be paired of here (the built-in Touch reader is not paired). */
        val PAIRABLE = listOf(DatecsVersion.DatecsV1, DatecsVersion.DatecsV2)
    }
}
