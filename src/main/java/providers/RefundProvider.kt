package providers

/**
 * What RefundStore.create is handed a factory of (PaymentsSdk passes its API service builder); the
 * store keeps the factory and calls no member of it.
 */
interface RefundProvider
