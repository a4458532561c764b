/*
 * Describes one scanning state machine driven by ScanAction. Callers send Start, Stop, or Select
 * with a reader name. Events from the scanning side arrive as ScannerEvent actions through the
 * same dispatch. ScanState covers requirement checks, scanner start-up, scanning with the readers
 * found so far, stopping, and the outcomes Done, FailedScan and RequirementsDenied. The companion
 * factory chooses a device filter by model and builds a ReaderScanner2 with it. The toString
 * overrides give each action and state a short label; device events include the name and address.
 */
package app.reader2

import app.bluetooth.ScanHandle
import app.bluetooth.DiscoveredDevice
import app.bluetooth.Scanner
import filtering.defaultPowerOnSettings
import app.state2.StateFlow
import card.reader.DatecsVersion
import card.reader.Analytics
import card.reader.Requirement

interface ReaderScanner {
    enum class ScanFailure {
        Cancelled,
        Failed,
    }

    sealed class ScanAction {

        object Start : ScanAction() {
            override fun toString(): String {
                return "Start"
            }
        }

        object Stop : ScanAction() {
            override fun toString(): String {
                return "Stop"
            }
        }

        /**
         * The reader is chosen by its name string, not by address.
         */
        class Select(val name: String) : ScanAction() {
            override fun toString(): String {
                return "Select[$name]"
            }
        }

        sealed class ScannerEvent : ScanAction() {

            /**
             * isNewDevice separates a device seen for the first time from a repeat sighting of the
             * same device.
             */
            class DeviceFound(
                val device: DiscoveredDevice,
                val isNewDevice: Boolean,
            ) : ScannerEvent() {
                override fun toString(): String {
                    return "DeviceFound[${device.name},${device.address}]"
                }
            }

            class DeviceLost(val device: DiscoveredDevice) : ScannerEvent() {
                override fun toString(): String {
                    return "DeviceLost[${device.name},${device.address}]"
                }
            }

            /**
             * Carries the handle of the running scan, which ScanState.Scanning keeps as thread.
             */
            class ScannerThreadStarted(val handle: ScanHandle) :
                ScannerEvent() {
                override fun toString(): String {
                    return "ScannerThreadStarted"
                }
            }

            object ScannerThreadStopped : ScannerEvent() {
                override fun toString(): String {
                    return "ScannerThreadStopped"
                }
            }

            object RequirementsGranted : ScannerEvent() {
                override fun toString(): String {
                    return "RequirementsGranted"
                }
            }

            /**
             * Lists the requirements that were denied; the same list is carried by
             * ScanState.RequirementsDenied.
             */
            class RequirementsDeniedEvent(
                val denials: List<Requirement>,
            ) : ScannerEvent() {
                override fun toString(): String {
                    return "RequirementsDenied"
                }
            }

            object RequirementsVerificationTimeout : ScannerEvent() {
                override fun toString(): String {
                    return "RequirementsVerificationTimeout"
                }
            }
        }
    }

    sealed class ScanState {
        object Initial : ScanState() {
            override fun toString(): String {
                return "Initial"
            }
        }

        object CheckingRequirements : ScanState() {
            override fun toString(): String {
                return "CheckingRequirements"
            }
        }

        class RequirementsDenied(val denials: List<Requirement>) :
            ScanState() {
            override fun toString(): String {
                return "RequirementsDenied"
            }
        }

        object InitializingScanner : ScanState() {
            override fun toString(): String {
                return "InitializingScanner"
            }
        }

        /**
         * devices is the snapshot that ReaderModelPickerScannerImpl copies into its Started state
         * on each update.
         */
        class Scanning(
            val devices: List<DiscoveredReader>,
            val thread: ScanHandle,
        ) : ScanState() {
            override fun toString(): String {
                return "Scanning"
            }
        }

        /**
         * Keeps the state that was current before stopping began.
         */
        class StoppingScanner(val previous: ScanState) : ScanState() {
            override fun toString(): String {
                return "StoppingScanner"
            }
        }

        object VerifyingRequirements : ScanState() {
            override fun toString(): String {
                return "VerifyingRequirements"
            }
        }

        class Done(val device: DiscoveredReader) : ScanState() {
            override fun toString(): String {
                return "Done[${this.device.name}]"
            }
        }

        /**
         * error is private and left out of toString, so callers outside this class only see that
         * the scan failed.
         */
        class FailedScan(private val error: ScanFailure) : ScanState() {
            override fun toString(): String {
                return "Failed"
            }
        }
    }

    companion object ScannerFactory {
        fun create(
            model: DatecsVersion,
            scanner: Scanner,
            environment: Analytics,
        ): ReaderScanner {
            // The V1 model gets a classic filter with a fixed numeric argument, and the V2 model
            // gets a power-on filter with default settings.
            val filter: DeviceFilter =
                when (model) {
                    DatecsVersion.DatecsV1 -> {
                        ClassicDeviceFilter(model, 7936)
                    }

                    DatecsVersion.DatecsV2 -> {
                        PowerOnFilter(model, defaultPowerOnSettings())
                    }

                    else -> {
                        // Any other model is rejected, so a createScanner built on this factory
                        // throws when the picker starts scanning such a model.
                        throw IllegalArgumentException("Can't scan for reader $model")
                    }
                }
            return ReaderScanner2(environment, scanner, filter)
        }
    }

    /**
     * Actions from callers and scanner events both enter through this single method.
     */
    fun dispatch(action: ScanAction)
    fun getState(): StateFlow<ScanState>
}
