package records.signature.model

import app.payment.PaymentReference

/** The payment a signature is drawn for, as the signature screen reports it. */
class SignatureData(val amount: Long, val reference: PaymentReference)
