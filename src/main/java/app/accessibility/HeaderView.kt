/*
 * Shows one activation screen's header state: setScreenState maps a Loading, Step or Error state
 * to whether the progress bar and retry button are visible, and to the message text. The loading
 * text comes from the given DismissTexts. The one listener hears each state change as
 * onProgressChanged and each retry click as onRequirementsRequested, and it is dropped when its
 * lifecycle owner is destroyed. Instances come only from create.
 */
package app.accessibility

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.payment.qr.ViewedError
import app.qrc.R
import com.zalsavel.android.qrc.ui.observer.LifecycleObserverExtKt.addDestroyCallback

/**
 * The activation screen's header (BaseActivationFragment): the line that tells the activation's
 * step, that it is loading, or why it failed, with a button that asks for the requirements again
 * after a failure.
 */
class HeaderView private constructor(context: Context, private val texts: DismissTexts) : LinearLayout(context) {

    private val progress: ProgressBar
    private val message: TextView
    private val retry: Button
    private var listener: Listener? = null

    init {
        inflate(context, R.layout.view_activation_header, this)
        progress = findViewById(R.id.activation_progress)
        message = findViewById(R.id.activation_message)
        retry = findViewById(R.id.activation_retry)
        // The click goes to whatever listener is set at that moment, and does nothing while none
        // is set.
        retry.setOnClickListener { listener?.onRequirementsRequested() }
        // Starts on the first step; no listener can be set yet, so none hears this first state.
        setScreenState(ScreenState.Step(0))
    }

    fun setListener(lifecycleOwner: LifecycleOwner, listener: Listener) {
        addDestroyCallback(lifecycleOwner.lifecycle) {
            // Clears only if it is still this listener, so a listener set later by another owner
            // outlives this owner.
            if (this.listener == listener) {
                this.listener = null
            }
        }
        this.listener = listener
    }

    fun setScreenState(state: ScreenState) {
        // Only Loading(true) counts as loading; Loading(false) hides the bar and shows the step 0
        // text.
        val loading = state is ScreenState.Loading && state.loading
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        retry.visibility = if (state is ScreenState.Error) View.VISIBLE else View.GONE
        message.setText(when (state) {
            is ScreenState.Loading -> if (state.loading) texts.getLoadingText() else R.string.activation_step_0
            is ScreenState.Step -> when (state.step) {
                // Any step other than 0 and 1, such as 5 or -1, shows the step 2 text.
                0 -> R.string.activation_step_0
                1 -> R.string.activation_step_1
                else -> R.string.activation_step_2
            }
            is ScreenState.Error -> when (state.error) {
                ViewedError.NoLocationAvailable -> R.string.activation_error_location
                ViewedError.FeatureNotEnabled -> R.string.activation_error_feature
                ViewedError.NetworkError -> R.string.activation_error_network
                ViewedError.BackendError, ViewedError.SellerDataError -> R.string.activation_error_generic
            }
        })
        // Called on every state, even when loading has not changed; Step(5) calls it with false.
        listener?.onProgressChanged(loading)
    }

    sealed class ScreenState {
        class Loading(val loading: Boolean) : ScreenState()
        class Step(val step: Int) : ScreenState()
        class Error(val error: ViewedError) : ScreenState()
    }

    interface Listener {
        fun onProgressChanged(progress: Boolean)
        fun onRequirementsRequested()
    }

    companion object {
        fun create(context: Context, texts: DismissTexts): HeaderView = HeaderView(context, texts)
    }
}
