package app.connection

import app.core.StateHolder
import app.model.PaymentReferenceInterceptor
import app.model.PaymentService
import app.model.QrcClient
import app.model.createSession
import app.model.createSocket
import app.platform.Logger2
import app.scheduler.Scheduler
import payment.tracking.Tracker
import payments.model.PaymentMethod
import okhttp3.OkHttpClient

/**
 * Builds the connection machine for one transaction response. The session and the socket both use
 * outgoingClient, so both carry the same reference.
 */
fun createTransactionManager(
    connectionDefaults: ConnectionMachine.ConnectionDefaults,
    paymentMethod: PaymentMethod,
    response: TransactionResponse,
    timingScheduler: app.timing.Scheduler,
    httpClient: OkHttpClient,
    stateHolder: StateHolder,
    tracker: Tracker,
    scheduler: Scheduler,
    logger: Logger2
): ConnectionMachine {
    // Requests carry the payment reference whenever the response provides one
    val outgoingClient = response.reference?.let {
        httpClient.newBuilder()
            .addInterceptor(PaymentReferenceInterceptor(it))
            .build()
    } ?: httpClient

    // The session is keyed by response.id, the same id the socket gets.
    val depService = PaymentService.createSession(
        paymentMethod,
        response.id,
        outgoingClient,
        logger
    )
    return QrcTransactionStore(
        response,
        timingScheduler,
        depService,
        {
            // Socket creation is passed as a lambda, so no socket is created here; the store
            // decides when to invoke it.
            QrcClient.createSocket(
                response.id,
                outgoingClient,
                scheduler,
                logger,
            )
        },
        stateHolder,
        tracker,
        scheduler,
        logger
    )
}

/**
 * Only cancellation and timeout keep distinct public values; every other client failure becomes
 * TechnicalError. There is no else branch, so a new ClientFailure subtype will not compile until
 * it is mapped here.
 */
private fun mapState(failure: QrcClient.ClientFailure): PaymentFailure = when (failure) {
    is QrcClient.ClientFailure.CancelledFailure -> PaymentFailure.CancelledByBuyer
    is QrcClient.ClientFailure.GeneralFailure -> PaymentFailure.TechnicalError
    is QrcClient.ClientFailure.TimeoutFailure -> PaymentFailure.Timeout
    is QrcClient.ClientFailure.UnknownFailure -> PaymentFailure.TechnicalError
    is QrcClient.ClientFailure.FailedToHandleFailure -> PaymentFailure.TechnicalError
    is QrcClient.ClientFailure.IllegalStateFailure -> PaymentFailure.TechnicalError
    is QrcClient.ClientFailure.CaptureIssueFailure -> PaymentFailure.TechnicalError
}

fun toPublicState(failure: QrcClient.ClientFailure): PaymentFailure {
    return mapState(failure)
}
