package app.timing

import app.auth.AuthService
import app.auth3.Account
import app.auth3.PaymentType
import app.authstate.getAccountState
import app.state2.StateFlow
import java.util.Currency

/**
 * Makes the amount check ([Scheduler]) that a QR-code transaction of one [PaymentType] runs
 * before it starts, against the signed-in merchant's settings.
 */
object PaymentTypeFactory {
    fun create(scheduler: Scheduler.Companion, type: PaymentType, authService: AuthService): Scheduler =
        MerchantAmountCheck(type, authService.getAccountState())
}

/**
 * resolve takes the amount in minor units: Idle lets the payment start; Empty when the merchant
 * does not have [type] enabled; Timeout(limit) above the merchant's amount limit; Failure when no
 * merchant is signed in.
 */
private class MerchantAmountCheck(private val type: PaymentType, private val account: StateFlow<Account?>) : Scheduler {
    override fun resolve(delayMs: Long): Scheduler.Outcome {
        val merchant = account.value?.userInfo?.merchant ?: return Scheduler.Outcome.Failure
        if (type !in merchant.enabledPaymentTypes) return Scheduler.Outcome.Empty
        val digits = Currency.getInstance(merchant.currency.name).defaultFractionDigits.coerceAtLeast(0)
        val limit = merchant.amountLimit?.movePointRight(digits)?.toLong()
        if (limit != null && delayMs > limit) return Scheduler.Outcome.Timeout(limit)
        return Scheduler.Outcome.Idle
    }
}
