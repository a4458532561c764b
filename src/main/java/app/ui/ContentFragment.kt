/*
 * Builds the activation screen on BaseActivationFragment, which asks for its texts, pager pages
 * and content view and calls back on continue, retry, progress and page changes. The view model's
 * activation state drives the view: steps, errors and the ready texts come from its observer, and
 * the button cancels or completes the activation depending on that state. The description and
 * button are lateinit, so createContentView must run before any state or progress callback touches
 * them. Subclasses swap the view model and title.
 */
package app.ui

import android.view.LayoutInflater
import android.view.View
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import app.accessibility.ActivationState
import app.accessibility.BaseActivationFragment
import app.accessibility.DismissTexts
import app.accessibility.Span
import app.accessibility.SpanList
import app.qrc.R

/**
 * The PayPal QR-code activation screen's content: the pages of what QR-code payments do, the
 * header following the activation, and the button that sets it up (or closes once it is ready).
 */
open class ContentFragment : BaseActivationFragment() {

    /**
     * Scoped to the activity, so the activation and its random id outlive this fragment's view.
     */
    protected open val model: ScanViewModel by activityViewModels { ScanViewModel.Factory() }

    protected open val title: Int = R.string.activation_title_paypal

    private lateinit var description: TextView
    private lateinit var button: Button

    override fun getScreenConfig(): DismissTexts = object : DismissTexts {
        override fun getTitle() = title
        override fun getLoadingText() = R.string.activation_loading
    }

    override fun getPagerContent(): SpanList = SpanList(listOf(
        Span(R.string.activation_page_scan, R.drawable.activation_page),
        Span(R.string.activation_page_paid, R.drawable.activation_page),
        Span(R.string.activation_page_refund, R.drawable.activation_page),
    ))

    override fun createContentView(): View =
        LayoutInflater.from(requireContext()).inflate(R.layout.view_activation_content, null).also {
            description = it.findViewById(R.id.activation_description)
            button = it.findViewById(R.id.activation_continue)
            button.setOnClickListener { onContinue() }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An Error that carries no error, and any state not listed, leave the view as it is.
        model.observeState().observe(viewLifecycleOwner) { state ->
            when (state) {
                is ActivationState.Activating -> setStep(state.step)
                is ActivationState.Error -> state.error?.let { setError(it) }
                is ActivationState.Ready -> {
                    setLoading(false)
                    description.setText(R.string.activation_ready)
                    button.setText(R.string.activation_done)
                }
                else -> Unit
            }
        }
        // Runs on every view creation, so a recreated view calls start again.
        model.activation.start()
    }

    /** Sets activation up, or, once it is ready, acknowledges it and closes the screen. */
    override fun onContinue() {
        // Ready is checked first. A tap while Activating does nothing, and any other state
        // cancels.
        if (model.observeState().value is ActivationState.Ready) {
            model.activation.setAcknowledged(true)
            model.activation.complete()
            requireActivity().finish()
        } else if (model.observeState().value !is ActivationState.Activating) {
            model.activation.cancel()
        }
    }

    override fun onRetry() = model.activation.cancel()

    override fun onProgressChanged(progress: Boolean) {
        // No tap reaches onContinue while progress is shown.
        button.isEnabled = !progress
    }

    override fun onPageChanged(position: Int, isScrolling: Boolean) = model.activation.onPageChanged(position, isScrolling)
}
