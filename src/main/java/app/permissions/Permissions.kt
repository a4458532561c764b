package app.permissions

import app.network2.FlowType

/** The OAuth scopes that a flow needs. */
object Permissions {
    fun permissionsFor(flowType: FlowType): Array<String> = when (flowType) {
        FlowType.Payment -> arrayOf("payments")
        FlowType.Refund -> arrayOf("payments", "refunds")
    }
}
