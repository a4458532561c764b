/*
 * Declares a contract that turns a delay in milliseconds into an Outcome, a closed set of
 * singleton states plus two cases carrying that delay.
 */
package app.timing

interface Scheduler {
    sealed class Outcome {
        object Idle : Outcome()

        object Loading : Outcome()
        object Success : Outcome()
        object Empty : Outcome()
        object Failure : Outcome()
        object Cancelled : Outcome()

        class Delayed(val delayMs: Long) : Outcome()
        class Timeout(val delayMs: Long) : Outcome()
    }

    fun resolve(delayMs: Long) : Outcome

    companion object
}
