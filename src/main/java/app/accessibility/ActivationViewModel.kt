/*
 * Turns state updates from an ActivationScope into ActivationState values held in LiveData. It
 * sends a tracking call for each notable transition and user action, and builds view intents for
 * configured links. start() subscribes the observer, while stop() unsubscribes only if no update
 * has arrived yet. While the state is Activating, a main-looper handler re-posts a tick every
 * second that recomputes the step from the original start time; leaving Activating clears it.
 * Cancel and acknowledgement go back to the scope as dispatched actions.
 */
package app.accessibility

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import app.accessibility.ActivationState.Activating
import app.accessibility.ActivationState.Done
import app.accessibility.ActivationState.Error
import app.accessibility.ActivationState.Idle
import app.accessibility.ActivationState.Ready
import app.accessibility.ActivationState.Stopped
import app.payment.qr.ActivationScope
import app.payment.qr.ActivationScope.State
import payment.tracking.PaymentRequestBuilder
import app.state2.StateListener
import java.util.UUID
import java.util.concurrent.TimeUnit

class ActivationViewModel(
    private val activationId: UUID,
    private val activationApi: PaymentRequestBuilder,
    private val stateSource: ActivationScope,
    private val urlProvider: LinkProvider
) {

    /**
     * Set by the first Started update and never reset; before that, a Failed update shows an error
     * with no detail.
     */
    private var started = false
    private val handler = Handler(Looper.getMainLooper())

    private val stateObserver = object : StateListener<State> {
        override fun onChanged(state: State) {
            // Read before the new value is assigned, so every check below compares the old state
            // with the new one.
            val previous = this@ActivationViewModel.state.value
            val next = when (state) {
                is State.Completed -> Done
                is State.Stalled -> Error(null)
                is State.Cancelled -> Done
                is State.Started -> {
                    started = true
                    val currentTime = elapsedRealtime()
                    // Already Activating keeps the first start time, so the step keeps counting
                    // from there; otherwise counting starts now at step 0.
                    if (previous is Activating) Activating(previous.startTime, step(previous.startTime, currentTime))
                    else Activating(currentTime, step(currentTime, currentTime))
                }
                is State.Failed -> {
                    // error that happened even before the activation started
                    // is discarded
                    if (started) Error(state.error) else Error(null)
                }
                is State.ReadyChanged -> Ready(state.ready)
            }

            if (previous is Idle && state is State.Cancelled) {
                activationApi.trackCancelledWhileIdle()
            }

            val wasActivating = previous is Activating
            val nowActivating = next is Activating

            // The ticker is scheduled only on entry into Activating, so repeated Started updates
            // do not stack extra tickers.
            if (!wasActivating && nowActivating) {
                handler.postDelayed(::onUpdateActivatingSubtitleStep, TimeUnit.SECONDS.toMillis(1))
            }

            if (wasActivating && !nowActivating) {
                // Removes every pending post on this handler, which stops the one-second ticker.
                handler.removeCallbacksAndMessages(null)
            }

            if (wasActivating && state is State.Failed) {
                activationApi.trackActivationFailed(state.error)
            }

            if (wasActivating && next is Ready) {
                activationApi.trackActivationReady()
            }

            // check if ready changed between two ready states
            if (previous is Ready && next is Ready && previous.ready != next.ready) {
                activationApi.trackReadyChanged(next.ready)
            }

            this@ActivationViewModel.state.value = next
        }
    }

    /**
     * Reschedules itself only while still Activating, so the loop ends by itself once the state
     * moves on.
     */
    private fun onUpdateActivatingSubtitleStep() {

        val current = state.value

        if (current is Activating) {

            val currentTime = elapsedRealtime()
            state.value = Activating(current.startTime, step(current.startTime, currentTime))

            handler.postDelayed(::onUpdateActivatingSubtitleStep, TimeUnit.SECONDS.toMillis(1))
        }
    }
    /**
     * Starts as Idle, the only state in which stop() acts.
     */
    private val state = MutableLiveData<ActivationState>(Idle)

    fun cancel() {
        cancelRemote()
        activationApi.trackCancel()
    }
    fun start() {
        stateSource.getState().subscribe(stateObserver)
        activationApi.trackStart()
    }

    /**
     * Tracking happens only when an intent was built; link types outside the four listed are never
     * tracked.
     */
    fun openLink(link: LinkType): Intent? {
        val intent = buildLinkIntent(link)
        if (intent != null) {
            when(link) {
                LinkType.TRANSACTION_FAILED -> activationApi.trackTransactionFailedLink()
                LinkType.GET_PAID -> activationApi.trackGetPaidLink()
                LinkType.INSTANT_DEPOSIT -> activationApi.trackInstantDepositLink()
                LinkType.FAQ -> activationApi.trackFaqLink()
                else -> {}
            }
        }
        return intent
    }

    fun onPageChanged(position: Int, isScrolling: Boolean) {
        if (position == 1) {
            activationApi.trackSecondPage()
        }
        if (isScrolling) {
            activationApi.trackPageScrolled()
        }
    }

    fun stop() {
        // Once any scope update has replaced Idle, stop() does nothing and the observer stays
        // subscribed.
        if (state.value is Idle) {
            state.value = Stopped
            stateSource.getState().removeListener(stateObserver)
            activationApi.trackStop()
        }
    }

    fun buildLinkIntent(link: LinkType): Intent? {
        // Null when the provider has no URL for this link type, so callers get no intent.
        val url = urlProvider.getLinks()[link]
        if (url != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            return intent
        }
        return null
    }

    fun getState(): MutableLiveData<ActivationState> = state
    fun complete() = activationApi.trackComplete()
    fun setAcknowledged(isAcknowledged: Boolean) = stateSource.dispatch(ActivationScope.Action.SetAcknowledged(isAcknowledged))

    fun cancelRemote() = stateSource.dispatch(ActivationScope.Action.Cancel(activationId))
    private fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    /**
     * Maps whole elapsed seconds to a step: 0–19 gives 0, 20–39 gives 1, 40 or more gives 2. For
     * example, a start at 1000 ms and a current time of 26000 ms give 25 s, which is step 1.
     */
    private fun step(start: Long, currentTime: Long) =
        when (TimeUnit.MILLISECONDS.toSeconds(currentTime - start)) {
            in Long.MIN_VALUE..19L -> 0
            in 20L..39L -> 1
            else -> 2
        }
}
