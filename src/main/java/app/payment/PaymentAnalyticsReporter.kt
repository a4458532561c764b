/*
 * Turns each change of the payment flow's state into analytics events. The caller passes render
 * the state before and after a change. render checks a series of independent transition conditions
 * in a fixed order, and every one that matches calls postEvent, so one change can emit several
 * events. postEvent gathers a JSON property bag from the payment plus whichever optional details
 * the transition supplies, and hands it to the Analytics sink as one AnalyticsEvent. The only
 * state kept between calls is the set of events that may be logged just once.
 */
package app.payment

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.payment.PaymentFlow.PaymentState as State
import app.backend.Failure2 as Failure
import org.json.JSONObject

/**
 * Apart from loggedOnceEvents, an instance holds no per-payment state, so one instance reporting
 * several payments still logs each once-only event a single time.
 */
internal class PaymentAnalyticsReporter(private val eventSink: Analytics) : app.payment.ScreenFactory {

    /**
     * Names of events already sent that must be sent at most once per instance; MutableSet.add
     * returns false for a name already present, which is what suppresses repeats.
     */
    private val loggedOnceEvents = mutableSetOf<String>()

    /**
     * Builds and sends one event. Every event carries sdkVersion, the payment's session id and
     * amount, and its reference when present; each other argument adds keys only when it is
     * non-null. Several arguments write the same "error" key, and JSONObject.put replaces an
     * earlier value, so when failure, deviceInfo and errorMessage are all given, errorMessage wins
     * because it is written last.
     */
    private fun postEvent(
        category: String,
        eventName: String,
        payment: Transaction,
        terminal: app.payment.TerminalInfo? = null,
        transaction: app.payment.TransactionInfo? = null,
        paymentError: app.payment.PaymentError? = null,
        cardReadMethod: app.payment.CardReadMethod? = null,
        failure: Failure? = null,
        installment: app.payment.InstallmentOption? = null,
        deviceInfo: app.payment.DeviceInfo? = null,
        tippingAmount: Long? = null,
        totalAmount: Long? = null,
        canBypass: Boolean? = null,
        cvm: String? = null,
        errorMessage: String? = null
    ) {
        // The version string is a fixed literal, sent unchanged with every event.
        val properties = JSONObject().put("sdkVersion", "1.30.1")
            .also { putPaymentInfo(it, payment) }

        tippingAmount?.let { properties.put("tippingAmount", it) }
        totalAmount?.let { putTotalAmount(properties, it) }

        terminal?.let { putReaderInfo(properties, it) }
        transaction?.let { properties.put("paymentUuid", it.signature) }
        cardReadMethod?.let { properties.put("entryMode", app.payment.EnumNames.readerTypeName(it)) }
        paymentError?.let { properties.put("reason", app.payment.EnumNames.describeFailure(it)) }
        failure?.let { properties.put("error", app.payment.EnumNames.backendErrorName(it)) }
        // An installment choice adds two keys: the plan name under "type" and the count under
        // "installments".
        installment?.let {
            properties.put("type", app.payment.EnumNames.accountName(it.plan))
            properties.put("installments", it.count)
        }
        deviceInfo?.let { properties.put("error", app.payment.EnumNames.limitName(it)) }
        canBypass?.let { properties.put("canBypass", it) }
        cvm?.let { properties.put("cvm", it) }
        errorMessage?.let { properties.put("error", it) }

        // The first two arguments are the same for every event; only category, eventName and the
        // properties vary.
        eventSink.track(AnalyticsEvent("Payments", "Card", category, eventName, properties))
    }

    /**
     * Adds the reader's hardware version as text, its firmware version and its serial number.
     */
    private fun putReaderInfo(properties: JSONObject, terminal: app.payment.TerminalInfo) {
        properties.put("readerType", terminal.version.toString())
        properties.put("readerVersion", terminal.firmwareVersion)
        properties.put("serialNumber", terminal.serialNumber)
    }

    private fun putPaymentInfo(
        properties: JSONObject,
        payment: Transaction
    ) {
        properties.put("paymentSessionId", payment.id)
        // putOpt leaves the "reference" key out when referenceId is null instead of failing.
        properties.putOpt("reference", payment.amountDetails.referenceId)
        properties.put("amount", payment.amount)
    }

    private fun putTotalAmount(
        properties: JSONObject,
        totalAmount: Long
    ) {
        properties.put("totalAmount", totalAmount)
    }

    /**
     * Most blocks fire only when current's type is entered from a different type, so re-rendering
     * the same state type usually emits nothing; the PinEntrance digit checks are the exception.
     * Blocks are not exclusive and run in source order. For example, PresentCard to PinEntrance
     * emits PresentedCard then ViewedPinEntry, and Authorizing to RequireSignature emits
     * ViewedSignature, BypassedPin and CompletedAuthorizing.
     */
    override fun render(previous: State, current: State) {
        // UI Transitions


        // Started loading payment info (reported only once)
        if (previous !is State.LoadingPaymentInfo && current is State.LoadingPaymentInfo) {
            // add returns true only the first time, so later entries into LoadingPaymentInfo, even
            // for another payment, are not reported.
            if (loggedOnceEvents.add("ViewedPaymentStarting")) {
                val payment = current.payment()

                postEvent("Card", "ViewedPaymentStarting", payment)
            }
        }

        if (previous !is State.WaitingReaderConnected && current is State.WaitingReaderConnected) {
            val payment = current.payment()
            val terminal = current.terminal()

            postEvent("Background", "ViewedConnectingToReader", payment, terminal)
        }
        if (previous !is State.WaitingReaderTurnedOn && current is State.WaitingReaderTurnedOn) {
            val payment = current.payment()
            val terminal = current.terminal()

            postEvent("Background", "ViewedPowerOnReader", payment, terminal)
        }
        if (previous !is State.NoReaderAvailable && current is State.NoReaderAvailable) {
            val payment = current.payment()

            postEvent("Card", "ViewedConnectReader", payment)
        }

        if (previous !is State.ReaderUpdating && current is State.ReaderUpdating) {
            val payment = current.payment()
            val terminal = current.terminal()

            postEvent("Reader", "ViewedReaderUpdating", payment, terminal)
        }

        if (previous !is State.ReaderRebooting && current is State.ReaderRebooting) {
            val payment = current.payment()
            val terminal = current.terminal()

            postEvent("Reader", "ViewedReaderRebooting", payment, terminal)
        }

        if (previous !is State.UpdateFailed && current is State.UpdateFailed) {
            val payment = current.payment()
            val terminal = current.terminal()
            val failure = current.failure()

            postEvent("Reader", "ViewedReaderUpdateFailed", payment, terminal, failure = failure)
        }

        if (previous !is State.ReservingReader && current is State.ReservingReader) {
            val payment = current.payment()
            val terminal = current.terminal()

            postEvent("Card", "ViewedInitializingTransaction", payment, terminal)
        }

        if (previous !is State.WakingUpReader && current is State.WakingUpReader) {
            val payment = current.payment()
            val terminal = current.terminal()

            postEvent("Background", "StartedWakingUpReader", payment, terminal)
        }

        // "is ... == false" is the same test as !is.
        if (previous is State.SelectInstallmentState == false && current is State.SelectInstallmentState) {
            val payment = current.payment()
            val terminal = current.terminal()

            postEvent("Background", "ViewedInstallments", payment, terminal)
        }

        // Fires only on the direct step from SelectInstallmentState to SelectingInstallment, and
        // carries the chosen plan and count.
        if (previous is State.SelectInstallmentState && current is State.SelectingInstallment) {
            val payment = current.payment()
            val terminal = current.terminal()
            val installment = current.installment()

            postEvent("Background", eventName = "ClickedInstallments", payment = payment, terminal = terminal, installment = installment)
        }

        // Returning to WaitingForGratuity after a WrongGratuityValue is not reported again, nor is
        // staying in it, so ViewedRequestGratuity marks only the first request.
        if (current is State.WaitingForGratuity && previous !is State.WrongGratuityValue && previous !is State.WaitingForGratuity) {
            val payment = current.payment()
            val terminal = current.terminal()

            postEvent("Reader", "ViewedRequestGratuity", payment, terminal)
        }

        // Wrong gratuity entry
        if (previous is State.WaitingForGratuity && current is State.WrongGratuityValue) {
            val payment = current.payment()
            val terminal = current.terminal()
            val deviceInfo = current.deviceInfo()

            // deviceInfo is named under "error" through limitName, and its timeout value is sent
            // as totalAmount.
            postEvent("Reader", "ViewedRequestGratuityError", payment, terminal, deviceInfo = deviceInfo, totalAmount = deviceInfo.timeout)
        }

        // Asking for the customer to present card
        if (previous is State.PresentCard == false && current is State.PresentCard) {
            val payment = current.payment()
            val terminal = current.terminal()
            // Only a Setting.LongSetting reader mode yields a value; any other mode gives null and
            // no tippingAmount key.
            val tippingAmount = (payment.readerMode as? Setting.LongSetting)?.value

            postEvent("Card", "ViewedPresentCard", payment, terminal, tippingAmount = tippingAmount)
        }

        // Customer has presented card on the device. (Immediately report the card as presented)

        if (previous is State.CardPresented == false && current is State.CardPresented) {
            val payment = current.payment()
            val terminal = current.terminal()
            val cardReadMethod = current.cardReadMethod()

            postEvent("Reader", "PresentedCard", payment, terminal, cardReadMethod = cardReadMethod)
        }

        // Report as presented when moving straight on to authorizing.
        if (previous is State.PresentCard && current is State.Authorizing) {
            val payment = current.payment()
            val terminal = current.terminal()
            val cardReadMethod = current.cardReadMethod()

            postEvent("Reader", "PresentedCard", payment, terminal, cardReadMethod = cardReadMethod)
        }

        if (previous is State.PresentCard && current is State.PinEntrance) {
            val payment = current.payment()
            val terminal = current.terminal()
            val cardReadMethod = current.cardReadMethod()

            postEvent("Reader", "PresentedCard", payment, terminal, cardReadMethod = cardReadMethod)
        }

        // Asking for pin.
        if (previous is State.PinEntrance == false && current is State.PinEntrance) {
            val payment = current.payment()
            val terminal = current.terminal()
            val cardReadMethod = current.cardReadMethod()

            postEvent("Card", "ViewedPinEntry", payment, terminal, cardReadMethod = cardReadMethod, canBypass = current.canBypass())
        }

        // Pin digit added.
        if (previous is State.PinEntrance && current is State.PinEntrance) {
            // A higher digit count counts as one digit click, e.g. 2 to 3; a drop that does not
            // reach zero, e.g. 3 to 2, emits nothing.
            if (current.pinDigits() > previous.pinDigits()) {
                val payment = current.payment()
                val terminal = current.terminal()
                val cardReadMethod = current.cardReadMethod()

                postEvent("Reader", "ClickedPinDigit", payment, terminal, cardReadMethod = cardReadMethod)
            }
        }

        // Pin cleared.
        if (previous is State.PinEntrance && current is State.PinEntrance) {
            // Only a drop from a positive count to exactly 0, e.g. 4 to 0, counts as a clear; the
            // digit block above cannot fire on the same render, since 0 is never greater than the
            // previous count.
            if (current.pinDigits() == 0 && previous.pinDigits() > 0) {
                val payment = current.payment()
                val terminal = current.terminal()
                val cardReadMethod = current.cardReadMethod()

                postEvent("Reader", "ClickedPinClear", payment, terminal, cardReadMethod = cardReadMethod)
            }
        }

        // Pin entrance closed = pin finalized
        if (previous is State.PinEntrance && current !is State.PinEntrance) {
            // The details are read from previous because the state being entered can be of any
            // type.
            val payment = previous.payment()
            val terminal = previous.terminal()
            val cardReadMethod = previous.cardReadMethod()

            postEvent("Reader", "ClickedPinConfirm", payment, terminal, cardReadMethod = cardReadMethod)
        }

        // Started authorizing
        if (previous is State.Authorizing == false && current is State.Authorizing) {
            val payment = current.payment()
            val terminal = current.terminal()
            val cardReadMethod = current.cardReadMethod()

            // session() must be non-null on entering Authorizing; otherwise !! throws a
            // NullPointerException, which stops the remaining blocks for this render. The
            // verification method is sent as its toString text.
            val cvm = current.session()!!.verificationMethod.toString()

            postEvent("Card", "ViewedAuthorzing", payment, terminal, cardReadMethod = cardReadMethod, cvm = cvm)
        }

        // Asking for signature
        if (previous is State.RequireSignature == false && current is State.RequireSignature) {
            val payment = current.payment()
            val terminal = current.terminal()
            val cardReadMethod = current.cardReadMethod()

            postEvent("Card", "ViewedSignature", payment, terminal, cardReadMethod = cardReadMethod)
        }

        // Confirmed signature
        if (previous is State.RequireSignature && current is State.UploadingSignature) {
            val payment = current.payment()
            val terminal = current.terminal()
            val cardReadMethod = current.cardReadMethod()

            postEvent("Card", "ClickedConfirmSignature", payment, terminal, cardReadMethod = cardReadMethod)
            // Confirming a signature sends these two events in this order with the same data.
            postEvent("Background", "StartedUploadingSignature", payment, terminal, cardReadMethod = cardReadMethod)
        }

        // Cancelled signature
        if (previous is State.RequireSignature && current is State.Canceling) {
            // The details are read from the RequireSignature state being left, since the Canceling
            // state is not queried here.
            val payment = previous.payment()
            val terminal = previous.terminal()
            val cardReadMethod = previous.cardReadMethod()

            postEvent("Card", "CancelledSignature", payment, terminal, cardReadMethod = cardReadMethod)
        }

        // From Authorizing -> Require signature => bypassed pin
        if (previous is State.Authorizing && current is State.RequireSignature) {
            val payment = current.payment()
            val terminal = current.terminal()
            val cardReadMethod = current.cardReadMethod()

            // This step is reported as a bypass with canBypass forced to true; the same step also
            // emits ViewedSignature above and CompletedAuthorizing below.
            postEvent("Card", "BypassedPin", payment, terminal, cardReadMethod = cardReadMethod, canBypass = true)
        }

        // Asking the customer to remove the card.
        if (previous is State.RemoveCard == false && current is State.RemoveCard) {
            val payment = current.payment()
            val terminal = current.terminal()
            val cardReadMethod = current.cardReadMethod()

            postEvent("Card", "ViewedRemoveCard", payment, terminal, cardReadMethod = cardReadMethod)
        }


        // RemovedCard is followed on this step by FinalizedPayment from the Completed block below.
        if (previous is State.RemoveCard && current is State.Completed) {
            val payment = current.payment()
            val terminal = current.terminal()
            val cardReadMethod = current.cardReadMethod()

            postEvent("Reader", "RemovedCard", payment, terminal, cardReadMethod = cardReadMethod)
        }

        // The same RemovedCard event is sent when removal ends in Failed, but with data taken from
        // the RemoveCard state being left.
        if (previous is State.RemoveCard && current is State.Failed) {
            val payment = previous.payment()
            val terminal = previous.terminal()
            val cardReadMethod = previous.cardReadMethod()

            postEvent("Reader", "RemovedCard", payment, terminal, cardReadMethod = cardReadMethod)
        }

        // Payment has completed
        if (previous is State.Completed == false && current is State.Completed) {
            val payment = current.payment()
            val terminal = current.terminal()
            val transaction = current.transaction()
            val cardReadMethod = current.cardReadMethod()

            // transaction supplies "paymentUuid" from its signature.
            postEvent("Background", "FinalizedPayment", payment, terminal, transaction, cardReadMethod = cardReadMethod)
        }

        // Left authorizing
        if (previous is State.Authorizing && current is State.Authorizing == false) {
            // This block fires on any exit from Authorizing. paymentError is null unless the new
            // state is Failed, so a successful exit sends no "reason" key.
            val payment = previous.payment()
            val terminal = previous.terminal()
            val cardReadMethod = previous.cardReadMethod()

            val paymentError = (current as? State.Failed)?.paymentError()
            // Only the two backend error types contribute a detail string, sent as "error"; other
            // errors send only "reason".
            val errorMessage = when (paymentError) {
                is PaymentError.BackendError                -> paymentError.detail
                is PaymentError.CanceledByBackendError      -> paymentError.detail
                else                                        -> null
            }

            postEvent("Card", "CompletedAuthorizing", payment, terminal, paymentError = paymentError, cardReadMethod = cardReadMethod, errorMessage = errorMessage)
        }

        // Aborts when the payment was completely aborted
        // If the payment was canceled by the user
        // Amount is below or exceeds our minimum and maximum
        if (previous is State.Failed == false && current is State.Failed) {
            val error = current.paymentError()
            val payment = current.payment()

            // Amount-limit failures get an extra event before the cancel or abort event, so a
            // below-minimum failure emits AmountBelowMinimum and then AbortedPayment.
            when (error) {
                is PaymentError.BelowMinimumError -> {
                    postEvent("Background", "AmountBelowMinimum", payment)
                }
                is PaymentError.AboveMaximumError -> {
                    postEvent("Background", "AmountAboveMaximum", payment)
                }
                else -> {}
            }

            // && binds tighter than ||, so the last term matches only a BackendError whose detail
            // is exactly "USER_ABORTED"; any other backend error counts as an abort.
            val isUserCanceled = error is PaymentError.CanceledByUserError
                    || error is PaymentError.CanceledByReaderError
                    || error is PaymentError.GratuityCanceledByReaderError
                    || error is PaymentError.BackendError && error.detail == "USER_ABORTED"

            val eventName = if (isUserCanceled) "CancelledByUser" else "AbortedPayment"

            postEvent("Background", eventName, payment, paymentError = error)
        }
    }
}
