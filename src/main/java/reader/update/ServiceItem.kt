/*
 * Display status of one reader service: idle, a percentage, busy or failed, each keyed by name.
 */
package reader.update

sealed class ServiceItem(val name: String) {
    class Idle(name: String) : ServiceItem(name)
    class Percent(name: String, val value: Int) : ServiceItem(name)
    class Busy(name: String) : ServiceItem(name)
    class Failed(name: String) : ServiceItem(name)
}
