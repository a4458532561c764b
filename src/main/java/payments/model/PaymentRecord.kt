package payments.model

import android.os.Parcelable

/**
 * The checkout's summary record (Checkout.summary); the model types are abstract Parcelables.
 */
abstract class PaymentRecord : Parcelable {
    companion object
}
