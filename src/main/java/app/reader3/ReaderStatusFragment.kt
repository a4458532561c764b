/*
 * Shows the result of a pairing attempt and closes itself after a delay. It observes the same
 * activity-scoped view model: a Success or Error state fills the toolbar title, icon and message,
 * starts the postponed enter transition and schedules a delayed TIMEOUT_MESSAGE. The handler
 * answers that message with back navigation. Any other state removes the pending message, and so
 * does destroying the view.
 */
package app.reader3

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import livedata.toLiveData
import app.reader2.BonderState
import app.readers.ReaderScreen
import app.resources.DrawableIds2
import app.resources.IntegerRes
import app.resources.LayoutIds2
import app.resources.StringIds2
import app.resources.TransitionRes
import app.resources.ViewIds
import spacing.SpacingResolver
import androidx.transition.TransitionInflater
import java.util.concurrent.TimeUnit

class ReaderStatusFragment : Fragment() {

    private val viewModel: PaymentViewModel by viewModels({ requireActivity() })

    private lateinit var statusImage: ImageView
    private lateinit var toolbar: Toolbar
    private lateinit var titleText: TextView

    private val stateObserver = Observer<ReaderScreen.UiState> {
        // States other than Success and Error cancel a pending dismissal instead of changing the
        // screen.
        when(it) {
            is ReaderScreen.UiState.Success -> showSuccessState(it)
            is ReaderScreen.UiState.Error -> showErrorState(it)
            else -> cancelTimeout()
        }
    }

    private fun showSuccessState(state: ReaderScreen.UiState.Success) {
        val res2 = SpacingResolver.resolve(state.reader.model, state.reader.mode)
        val title = res2.modelName
        toolbar.setTitle(title)
        val status = StringIds2.pairingSucceeded
        statusImage.setImageResource(DrawableIds2.statusSuccess)
        titleText.setText(status)
        titleText.post { startPostponedEnterTransition() }

        // A message is scheduled only if none is pending, so a repeated result keeps the first
        // deadline. With a delay of 3000 ms, a second Success at 1 s still closes the screen at 3
        // s. The resource value is read as milliseconds.
        if (!timeoutHandler.hasMessages(TIMEOUT_MESSAGE)) {
            val time = resources.getInteger(IntegerRes.statusDismissDelay).toLong()
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(TIMEOUT_MESSAGE), time)
        }
    }

    private fun showErrorState(state: ReaderScreen.UiState.Error) {
        // Rejected and timed-out codes get their own messages, and every other failure falls back
        // to the generic one.
        val res = when(state.failure) {
            BonderState.BondFailure.CodeRejected -> StringIds2.pairingCodeRejected
            BonderState.BondFailure.ConfirmCodeTimeout -> StringIds2.pairingCodeTimeout
            else -> StringIds2.pairingFailed
        }
        val version = state.version
        // In the error case the title is resolved from the version and the product colour, not
        // from the reader model.
        val res2 = SpacingResolver.resolve(version, state.reader.productColor)
        val title = res2.modelName
        toolbar.setTitle(title)
        statusImage.setImageResource(DrawableIds2.statusFailure)
        titleText.setText(res)
        titleText.post { startPostponedEnterTransition() }

        if (!timeoutHandler.hasMessages(TIMEOUT_MESSAGE)) {
            val time = resources.getInteger(IntegerRes.statusDismissDelay).toLong()
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(TIMEOUT_MESSAGE), time)
        }
    }

    private fun cancelTimeout() {
        val msg = timeoutHandler
        msg.removeMessages(TIMEOUT_MESSAGE)
    }

    /**
     * The handler is bound to the looper of the thread that constructs the fragment.
     */
    private val timeoutHandler = Handler(::onMessage)

    private fun onMessage(msg: Message): Boolean {
        if (msg.what == TIMEOUT_MESSAGE) {
            activity?.onBackPressed()
        }
        // Returning true marks every message as handled, including ones with other what values.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting the transition in onCreate ensures it is in place before the view is shown.
        val t = TransitionInflater.from(requireContext()).inflateTransition(TransitionRes.statusEnter)
        enterTransition = t
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)

        titleText = view.findViewById(ViewIds.statusTitle)
        statusImage = view.findViewById(ViewIds.statusImage)

        toolbar = view.findViewById(ViewIds.toolbar)

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, a pending timeout could trigger back navigation after the view is gone.
        timeoutHandler.removeMessages(TIMEOUT_MESSAGE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds2.fragmentReaderStatus, container, false)
    }

    companion object Factory {

        // Delayed message that closes the status screen
        private const val TIMEOUT_MESSAGE = 101010

        fun create(): Fragment = ReaderStatusFragment()

    }
}
