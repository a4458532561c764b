package scopes

import app.network2.FlowType

/**
 * The OAuth scopes that a flow needs the merchant to verify.
 */
object ScopeProvider {
    fun scopesFor(flowType: FlowType): Array<String> = when (flowType) {
        FlowType.Payment -> arrayOf("READ:PURCHASE", "WRITE:PURCHASE")
        FlowType.Refund -> arrayOf("READ:PURCHASE", "WRITE:REFUND")
    }
}
