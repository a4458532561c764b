/*
 * A ViewModel base class that runs a QR-authorised payment and publishes its progress as
 * PaymentState values in the state LiveData. start() moves InitialState to StartingState and
 * creates a PaymentListener. When the transaction manager is Ready, the listener schedules a
 * transaction. When the manager is Busy with this requestId, the listener follows that transaction
 * and maps its QrAuthState updates onto PaymentState; any other manager state invalidates the
 * flow. Back and dismiss events either cancel the running session or re-post a failure. onCleared
 * invalidates the state, stops the listener and clears the bitmap cache. Subclasses supply every
 * dependency through abstract properties.
 */
package app.feedback.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.accessibility.LinkProvider
import app.accessibility.LinkType
import app.connection.PaymentFailure
import app.connection.QrAuthSession
import app.connection.QrAuthSession.QrAuthState
import app.connection.TransactionManagerInternal
import app.platform.Logger
import app.prefs.PaymentInfoSetting
import payment.tracking.ActivationRequestBuilder
import payment.tracking.QrTracker
import payments.model.Checkout
import transaction.observer.TransactionObserver
import java.util.UUID

/**
 * Process the payment flow
 */
internal abstract class NortaDexViewModel : ViewModel() {

    internal abstract val preferences: PaymentInfoSetting

    internal abstract val view: QrTracker

    internal abstract val loggerFactory: Logger

    /**
     * Because this is lazy, the abstract loggerFactory is first read on the first log call, after
     * the subclass constructor has run. hashCode() in the tag separates log lines from different
     * instances.
     */
    private val logger: Logger by lazy {
        loggerFactory.withTag("NortaDexViewModel-${hashCode()}")
    }

    internal abstract val paymentInfo: Checkout

    internal abstract val requestId: UUID

    internal abstract val reference: String?

    internal abstract val sdk: TransactionManagerInternal

    internal abstract val urls: LinkProvider

    internal abstract val bitmapCache: BitmapCache

    internal abstract val tracker: ActivationRequestBuilder

    /**
     * The flow starts at InitialState, which is the only state in which start() does anything.
     */
    val state = MutableLiveData<PaymentState>(PaymentState.InitialState)

    /**
     * This stays null until start() runs, so onCleared only stops a listener that was actually
     * created.
     */
    private var listener: PaymentListener? = null

    fun hideLoading() = view.trackInfoScreenClosed()

    override fun onCleared() {
        super.onCleared()

        logger.debug("onCleared State: ${state.value}")

        // Because the value is posted, observers receive InvalidState on a later main-thread pass
        // rather than inside this call.
        state.postValue(PaymentState.InvalidState)

        listener?.stop()

        bitmapCache.clear()
    }

    /**
     * Returns the stored flag and clears it when it was true, so a true result is returned once
     * until the setting is enabled again.
     */
    fun consumeFlag(): Boolean = preferences.isEnabled().also {
        if (it) {
            preferences.setEnabled(false)
        }
    }

    fun start() {
        // This guard limits start() to a single listener: a second call, or any call after the
        // flow has begun, falls through and does nothing.
        if (state.value is PaymentState.InitialState) {
            // The value is assigned directly rather than posted, so a repeated start() sees
            // StartingState at once and is rejected.
            state.value = PaymentState.StartingState

            logger.debug("start State: ${state.value}")

            listener = PaymentListener().also {
                it.start()
            }
        }
    }

    fun showLoading() = view.trackInfoScreenViewed()

    /**
     * Returns null when urls has no entry for linkType. Otherwise it records the open for Privacy,
     * Support, Terms or Help and wraps the parsed link in an ACTION_VIEW intent.
     */
    fun buildViewIntent(linkType: LinkType): Intent? {
        return urls
            .links[linkType]
            ?.let {
                when (linkType) {
                    LinkType.Privacy -> tracker.privacyOpened()
                    LinkType.Support -> tracker.supportOpened()
                    LinkType.Terms -> tracker.termsOpened()
                    LinkType.Help -> tracker.helpOpened()
                    else -> Unit
                }

                val intent = Intent(Intent.ACTION_VIEW)

                intent.data = Uri.parse(it)

                intent
            }
    }

    /**
     * On success this returns the bitmap and records a QR code view. When the cache yields null,
     * it records a generation failure and returns null.
     */
    fun loadBitmap(content: String, size: Int): Bitmap? = bitmapCache.load(content, size)?.also {
        view.trackQrCodeViewed()
    } ?: run {
        view.trackQrCodeGenerationFailed()

        null
    }

    fun onBackPressed() {
        val state = state.value

        logger.debug("onBackPressed State: $state")

        // A FailedState is re-posted with its first argument set to true, as onDismiss does.
        // Initial and starting states become invalid. In-progress and scanned states become
        // FailedState(false, CancelledByMerchant) and send CancelAction to their session. All
        // other states are left unchanged.
        when (state) {
            is PaymentState.FailedState -> this.state.postValue(
                PaymentState.FailedState(
                    true,
                    state.paymentData,
                    state.error
                )
            )

            is PaymentState.InitialState,
            is PaymentState.StartingState -> this.state.postValue(PaymentState.InvalidState)

            is PaymentState.InProgressState -> {
                this.state.postValue(
                    PaymentState.FailedState(
                        false,
                        state.paymentData,
                        PaymentFailure.CancelledByMerchant
                    )
                )

                state.details.submit(QrAuthSession.QrAuthAction.CancelAction)
            }
            is PaymentState.ScannedState -> {
                this.state.postValue(
                    PaymentState.FailedState(
                        false,
                        state.paymentData,
                        PaymentFailure.CancelledByMerchant
                    )
                )

                state.details.submit(QrAuthSession.QrAuthAction.CancelAction)
            }
            else -> {
                // Do nothing for any other state
            }
        }
    }

    fun onDismiss() {
        val state = state.value

        logger.debug("dismiss State: $state")

        // Only a FailedState reacts here; it is re-posted with its first argument true, keeping
        // the same payment data and error.
        if (state is PaymentState.FailedState) {
            this.state.postValue(
                PaymentState.FailedState(
                    true,
                    state.paymentData,
                    state.error
                )
            )
        }
    }

    /**
     * The observer is built on sdk and loggerFactory. onManagerState receives manager states, and
     * once subscribe() is called, onTransactionState receives that transaction's states.
     */
    inner class PaymentListener : TransactionObserver(sdk, loggerFactory) {

        override fun onManagerState(
            manager: TransactionManagerInternal,
            managerState: TransactionManagerInternal.State
        ) {
            // When the manager is Ready, a transaction is scheduled for requestId with paymentInfo
            // and reference, and the method returns without touching state.
            if (managerState is TransactionManagerInternal.State.Ready) {
                manager.dispatch(
                    TransactionManagerInternal.Action.ScheduleTransactionAction(
                        requestId,
                        paymentInfo,
                        reference
                    )
                )
                return
            }

            // Only follow a running transaction that belongs to this request
            if (managerState is TransactionManagerInternal.State.Busy &&
                managerState.transaction.details.id == requestId
            ) {
                subscribe(managerState.transaction)
                return
            }

            // Any other manager state, including Busy with a different request id, marks this flow
            // invalid.
            state.postValue(PaymentState.InvalidState)
        }

        override fun onTransactionState(
            session: QrAuthSession,
            state: QrAuthState
        ) {
            // This local paymentInfo shadows the class's Checkout property, so each posted
            // PaymentState carries the session's details instead.
            val paymentInfo = session.details
            when (state) {
                is QrAuthState.CompletedState -> this@NortaDexViewModel.state.postValue(
                    PaymentState.CompletedState(
                        paymentInfo,
                        state.result
                    )
                )
                is QrAuthState.FailedState -> this@NortaDexViewModel.state.postValue(
                    PaymentState.FailedState(
                        false,
                        paymentInfo,
                        state.error
                    )
                )
                is QrAuthState.QrCodePayloadState -> this@NortaDexViewModel.state.postValue(
                    PaymentState.InProgressState(
                        state.payload,
                        paymentInfo,
                        session
                    )
                )
                is QrAuthState.ScannedState -> this@NortaDexViewModel.state.postValue(
                    PaymentState.ScannedState(
                        paymentInfo,
                        session
                    )
                )
                is QrAuthState.AuthorizingState -> {
                    this@NortaDexViewModel.state.postValue(PaymentState.AuthorizingState(paymentInfo, session))
                }
                else -> Unit
            }
        }
    }
}
