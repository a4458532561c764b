package payments.model

/**
 * Where the merchant takes the payment: the phone's location, sent with a new payment and with
 * the onboarding request.
 */
class Merchant(val latitude: Double, val longitude: Double)
