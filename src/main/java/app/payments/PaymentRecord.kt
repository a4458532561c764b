package app.payments

import app.auth3.Address
import app.auth3.CurrencyCode
import app.auth3.Region

/** The signed-in account as LoginPresenter shows it to the host; equal when every field is. */
data class PaymentRecord(
    override val displayName: String,
    override val userId: String,
    val profilePicture: LoginFlow.ImageUrls?,
    val lastName: String,
    override val status: Region,
    override val paymentInfo: Address,
    override val currency: CurrencyCode,
    override val token: String = userId,
) : LoginFlow.Account
