/*
 * Declares a scanner that also accepts commands, and the closed set of command values sent to it.
 * Commands about one device carry its address, while singleton objects cover scan start and stop,
 * pause and resume, power changes and permission changes. In the code shown, ConnectionLocker
 * sends Connect and Connected, and DeviceBonder sends Bond and Bonded. Each toString gives short
 * text for log messages.
 */
package app.bluetooth

interface CommandScanner : Scanner {
    fun sendCommand(command: Command?)
    sealed class Command {
        // DeviceBonder sends this on each Working state, passing itself as the bonder.
        class Bond
            (val address: String, val bonder: Bonder) : Command() {
            override fun toString(): String {
                return "Bond[$address]"
            }
        }

        // Carries the device address and a bond state as a raw integer.
        class BondState
            (val address: String, val bondState: Int) : Command() {
            override fun toString(): String {
                return "BondState[$address, $bondState]"
            }
        }

        // DeviceBonder sends this from a finally block, so it is sent however a bond attempt ends.
        class Bonded
            (val address: String) : Command() {
            override fun toString(): String {
                return "Bonded[$address]"
            }
        }

        // ConnectionLocker sends this when the scanner reports Working while a lock attempt is
        // waiting.
        class Connect
            (val address: String) : Command() {
            override fun toString(): String {
                return "Connect [$address]"
            }
        }

        object StartClassicScan : Command() {
            override fun toString(): String {
                return "StartClassicScan"
            }
        }

        object StartLowEnergyScan : Command() {
            override fun toString(): String {
                return "StartLowEnergyScan"
            }
        }

        object StopClassicScan : Command() {
            override fun toString(): String {
                return "StopClassicScan"
            }
        }

        object StopLowEnergyScan : Command() {
            override fun toString(): String {
                return "StopLowEnergyScan"
            }
        }

        // ConnectionLocker sends this from unlock(), and only if the connection was reached.
        class Connected
            (val address: String) : Command() {
            override fun toString(): String {
                return "Connected [$address]"
            }
        }

        object Pause : Command() {
            override fun toString(): String {
                return "Pause"
            }
        }

        object Resume : Command() {
            override fun toString(): String {
                return "Resume"
            }
        }

        object TurnOff : Command() {
            override fun toString(): String {
                return "TurnOff"
            }
        }

        object TurnOn : Command() {
            override fun toString(): String {
                return "TurnOn"
            }
        }

        object PermissionChange : Command() {
            override fun toString(): String {
                return "PermissionChange"
            }
        }
    }
}
