/*
 * Defines the contract for a reader setup session: callers read the current ReaderState from one
 * state flow and push ReaderEvent values through dispatch. The states cover a pairing journey:
 * requirement checks, loading known readers, picking a model, power-on and pairing instructions,
 * scanning, bond checks, bonding, code confirmation, and success or failure. Events mix user
 * actions with change notifications from helpers: the info loader, model picker, scanner, bonder
 * and reader store. The companion's create wires those helpers into ReaderSettingsStore, the only
 * implementation shown.
 */
package app.reader2

import app.analytics.Analytics
import app.reader.ReaderStore
import app.scheduler.Scheduler
import app.state2.StateFlow
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.Requirement
import java.util.UUID
import readers.ReaderSummary

interface ReaderSession {

    /**
     * Each subclass overrides toString with a fixed name, so logging a state prints its kind
     * without dumping its fields; BondFailed is the only one that adds data, its failure.
     */
    sealed class ReaderState {
        object InitialState : ReaderState() {
            override fun toString(): String {
                return "Initial"
            }
        }

        /**
         * Keeps the unmet requirements together with the state that was current before the denial;
         * previousState can be any ReaderState, including another RequirementsDenied.
         */
        class RequirementsDenied(
            val requirements: List<Requirement>,
            val previousState: ReaderState
        ) : ReaderState() {
            override fun toString(): String {
                return "RequirementsDenied"
            }
        }

        /**
         * Pairs the forced flag with the info loader's state while readers are still loading.
         */
        class Loading(
            val forced: Boolean,
            val infoLoaderState: ReadersInfoLoaderState
        ) : ReaderState() {
            override fun toString(): String {
                return "Loading"
            }
        }

        /**
         * Holds the loaded reader summaries plus the loader state they came from.
         */
        class Readers(
            val readers: List<ReaderSummary>,
            val infoLoaderState: ReadersInfoLoaderState
        ) : ReaderState() {
            override fun toString(): String {
                return "Readers"
            }
        }

        class LoadingModels(
            val modelPickerState: ReaderModelPicker
        ) : ReaderState() {
            override fun toString(): String {
                return "LoadingModels"
            }
        }

        /**
         * The options are DeviceGroup entries, and the picker state travels with them.
         */
        class SelectModel(
            val options: List<DeviceGroup>,
            val modelPickerState: ReaderModelPicker
        ) : ReaderState() {
            override fun toString(): String {
                return "SelectModel"
            }
        }

        /**
         * rebond marks the instructions as part of bonding again rather than a first bond.
         */
        class ShowPowerOnInstructions(
            val reader: DatecsVersion,
            val rebond: Boolean
        ) : ReaderState() {
            override fun toString(): String {
                return "ShowPowerOnInstructions"
            }
        }

        class StartPairingMode(
            val reader: DatecsVersion,
            val pairingRequired: Boolean
        ) : ReaderState() {
            override fun toString(): String {
                return "StartPairingMode"
            }
        }

        /**
         * scannerState is a ReaderScanner, the type that create's scannerFactory builds from a
         * DatecsVersion; filtered travels with the device list.
         */
        class Scanning(
            val reader: DatecsVersion,
            val devices: List<ScanResultInfo>,
            val filtered: Boolean,
            val scannerState: ReaderScanner
        ) : ReaderState() {
            override fun toString(): String {
                return "Scanning"
            }
        }

        class Info(
            val reader: DatecsVersion,
            val showInstructions: Boolean
        ) : ReaderState() {
            override fun toString(): String {
                return "Info"
            }
        }

        /**
         * From here on, the bonding states each carry the chosen reader and the scanned device, so
         * that data moves along from one step to the next.
         */
        class CheckingBondStatus(
            val reader: DatecsVersion,
            val device: ScanResultInfo,
            val bonded: Boolean
        ) : ReaderState() {
            override fun toString(): String {
                return "CheckingBondStatus"
            }
        }

        /**
         * retry and bonderState are repeated in every later bonding state except BondSuccess and
         * BondFailed.
         */
        class Bonding(
            val reader: DatecsVersion,
            val device: ScanResultInfo,
            val retry: Boolean,
            val bonderState: BonderState
        ) : ReaderState() {
            override fun toString(): String {
                return "Bonding"
            }
        }

        /**
         * Unlike its siblings, this state stores its data in nullable vars with private setters,
         * so only code inside this class can change them; readers must null-check even though the
         * constructor takes non-null values.
         */
        class AdvertisingStopNeeded(
            reader: DatecsVersion,
            device: ScanResultInfo,
            retry: Boolean,
            bonderState: BonderState
        ) : ReaderState() {
            var reader: DatecsVersion? = reader
                private set
            var device: ScanResultInfo? = device
                private set
            var retry = retry
                private set
            var bonderState: BonderState? = bonderState
                private set
            override fun toString(): String {
                return "AdvertisingStopNeeded"
            }
        }

        /**
         * Has exactly the same fields as ConfirmCodeOnReader; the two differ only by type, so an
         * exhaustive when over ReaderState has to handle each separately.
         */
        class ConfirmCode(
            val code: Int,
            val reader: DatecsVersion,
            val device: ScanResultInfo,
            val retry: Boolean,
            val bonderState: BonderState
        ) : ReaderState() {
            override fun toString(): String {
                return "ConfirmCode"
            }
        }

        class ConfirmCodeOnReader(
            val code: Int,
            val reader: DatecsVersion,
            val device: ScanResultInfo,
            val retry: Boolean,
            val bonderState: BonderState
        ) : ReaderState() {
            override fun toString(): String {
                return "ConfirmCodeOnReader"
            }
        }

        class FinalizingBonding(
            val reader: DatecsVersion,
            val device: ScanResultInfo,
            val retry: Boolean,
            val bonderState: BonderState
        ) : ReaderState() {
            override fun toString(): String {
                return "FinalizingBonding"
            }
        }

        /**
         * Drops the reader model, scan result and bonder, and keeps only the address and the
         * bonded Device.
         */
        class BondSuccess(
            val address: String,
            val bondedDevice: Device
        ) : ReaderState() {
            override fun toString(): String {
                return "BondSuccess"
            }
        }

        /**
         * Keeps reader, device and retry but not the bonder state; toString embeds the failure so
         * logs show its cause.
         */
        class BondFailed(
            val failure: BonderState.BondFailure,
            val reader: DatecsVersion,
            val device: ScanResultInfo,
            val retry: Boolean
        ) : ReaderState() {
            override fun toString(): String {
                return "BondFailed[$failure]"
            }
        }

        object Invalid : ReaderState() {
            override fun toString(): String {
                return "Invalid"
            }
        }

    }

    /**
     * Events without data are objects; events with data are classes whose toString includes the
     * payload, such as the address in BondDevice or Forget.
     */
    sealed class ReaderEvent {
        object Start : ReaderEvent() {
            override fun toString(): String {
                return "Start"
            }
        }

        object Stop : ReaderEvent() {
            override fun toString(): String {
                return "Stop"
            }
        }

        object Return : ReaderEvent() {
            override fun toString(): String {
                return "Return"
            }
        }

        object Continue : ReaderEvent() {
            override fun toString(): String {
                return "Continue"
            }
        }

        class SelectModel(
            val reader: DatecsVersion
        ) : ReaderEvent() {
            override fun toString(): String {
                return "SelectModel[$reader]"
            }
        }

        class BondDevice(
            val address: String
        ) : ReaderEvent() {
            override fun toString(): String {
                return "BondDevice[$address]"
            }
        }

        object ConfirmCode : ReaderEvent() {
            override fun toString(): String {
                return "ConfirmCode"
            }
        }

        object ConnectReader : ReaderEvent() {
            override fun toString(): String {
                return "ConnectReader"
            }
        }

        class Forget(val address: String) : ReaderEvent() {
            override fun toString(): String {
                return "Forget[$address]"
            }

        }

        object Info : ReaderEvent() {
            override fun toString(): String {
                return "Info"
            }
        }


        /**
         * The toString here and in the other change events prints only the runtime class name of
         * the change, so logs show which kind of change arrived, not its contents.
         */
        class ReadersInfoLoaderStateChanged(
            val infoLoaderState: ReadersInfoLoaderState.ReadersInfoLoaderStateChange
        ) : ReaderEvent() {
            override fun toString(): String {
                return "ReadersInfoLoaderStateChanged[${infoLoaderState::class.java.simpleName}]"
            }
        }

        class ReaderModelPickerStateChanged(
            val modelPickerState: ReaderModelPicker.ModelPickerState
        ) : ReaderEvent() {
            override fun toString(): String {
                return "ReaderModelPickerStateChanged[${modelPickerState::class.java.simpleName}]"
            }
        }

        class ReaderScannerStateChanged(
            val scannerState: ReaderScanner.ScanState
        ) : ReaderEvent() {
            override fun toString(): String {
                return "ReaderScannerStateChanged[${scannerState::class.java.simpleName}]"
            }
        }

        class ReaderBonderStateChanged(
            val bonderState: BonderState.BonderStateChange
        ) : ReaderEvent() {
            override fun toString(): String {
                return "ReaderBonderStateChanged[${bonderState::class.java.simpleName}]"
            }
        }

        /**
         * Carries a ReaderStore.State, tying the session to changes in the stored readers.
         */
        class ReadersManagerStateChanged(
            val managerState: ReaderStore.State
        ) : ReaderEvent() {
            override fun toString(): String {
                return "ReadersManagerStateChanged[${managerState::class.java.simpleName}]"
            }
        }


    }

    /**
     * The single observable source of the session's current ReaderState.
     */
    val state: StateFlow<ReaderState>
    /**
     * The only input path into the session; every transition is triggered by an event passed here.
     */
    fun dispatch(event: ReaderEvent)

    companion object {

        // The providers take no arguments and the factories take the chosen DatecsVersion (plus
        // the ScanResultInfo for bonding), so helpers can be built from the selection rather than
        // up front.
        fun create(
            uuid: UUID,
            store: ReaderStore,
            analytics: Analytics,
            infoLoaderStateProvider: () -> ReadersInfoLoaderState,
            modelPickerProvider: () -> ReaderModelPicker,
            scannerFactory: (DatecsVersion) -> ReaderScanner,
            bonderFactory: (DatecsVersion, ScanResultInfo) -> BonderState,
            scheduler: Scheduler
        ): ReaderSession {

            // analytics is not passed on directly; it only reaches the store inside a
            // SettingsListener created with the same uuid as the session.
            return ReaderSettingsStore(
                uuid,
                store,
                SettingsListener.create(uuid, analytics),
                infoLoaderStateProvider,
                modelPickerProvider,
                scannerFactory,
                bonderFactory,
                scheduler
            )
        }
    }
}
