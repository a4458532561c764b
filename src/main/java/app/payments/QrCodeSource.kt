package app.payments

/** The running SDK's account source, as PaymentsSdk.deviceState gives it to the host. */
interface QrCodeSource
