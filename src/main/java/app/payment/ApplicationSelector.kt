/*
 * Decides whether a transaction config can proceed given the available applications, yielding
 * acceptance or a rejection that carries a payment error.
 */
package app.payment

interface ApplicationSelector {
    sealed class SelectionResult {
        object Accepted : SelectionResult()
        class Rejected(val error: PaymentError) : SelectionResult()
    }
    
    fun select(config: TransactionConfig, applications: List<ApplicationInfo>): SelectionResult
}
