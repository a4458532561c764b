package app.feedback.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import qrc.R

abstract class BaseToolbarFragment : Fragment() {

    /**
     * Callback to create a [BaseProgressFragment] to be added into our [BaseToolbarFragment]
     *
     * @return a new [BaseProgressFragment] intance
     */
    abstract fun createHiddenFragment(): BaseProgressFragment

    /**
     * Callback to create a [BaseDismissibleFragment] to be added into our [BaseToolbarFragment]
     *
     * @return a new [BaseDismissibleFragment] instance
     */
    abstract fun createInitialFragment(): BaseDismissibleFragment

    /**
     * Callback to create a [BaseInfoFragment] instance
     *
     * @return a new [BaseInfoFragment] instance
     */
    abstract fun createInfoFragment(): BaseInfoFragment

    /**
     * Callback to create a [QrCodeFragment] to be added into [BaseToolbarFragment]
     *
     * @return a new [QrCodeFragment] instance
     */
    abstract fun createScanFragment(): QrCodeFragment

    /**
     * Callback to get [ToolbarTexts] for [BaseToolbarFragment]
     *
     * @return [ToolbarTexts]
     */
    abstract fun getStrings(): ToolbarTexts

    lateinit var toolbar: Toolbar
    private lateinit var infoButton: View
    private var currentFragmentName: String? = null

    /**
     * Method to show [Fragment] inside [BaseToolbarFragment]
     *
     * @param newFragment the [Fragment] that needs to be shown
     */
    private fun showChildFragment(newFragment: Fragment) {
        // Compared with the last shown child's name, so a new instance of the same class does not
        // replace the current one.
        val name = newFragment.javaClass.name
        if (currentFragmentName === name) {
            return
        }

        childFragmentManager.beginTransaction().disallowAddToBackStack().setReorderingAllowed(true).replace(R.id.fragmentContainer, newFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow()
        currentFragmentName = name
    }

    /**
     * Call this method to orchestrate views/fragments and ensure [View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS]
     * flag is handled for hidden views.
     *
     * @param view: Not null
     * @param visibility: Boolean indicating showing or hiding view
     */
    private fun applyVisibility(view: View, visibility: Boolean) {
        // INVISIBLE keeps the view's layout space, so hiding it does not shift the toolbar
        // contents.
        view.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
        // Hidden views are also disabled, and their subtree is removed from accessibility, so
        // nothing hidden can be reached.
        view.isEnabled = visibility
        view.importantForAccessibility = when (visibility) {
            true -> View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            false -> View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
    }

    open fun hideToolbar() {
        toolbar.visibility = View.INVISIBLE
        toolbar.isEnabled = false
        applyVisibility(infoButton, false);
        showChildFragment(createHiddenFragment())
    }

    open fun showFailure(state: PaymentState.FailedState) {
        toolbar.visibility = View.INVISIBLE
        toolbar.isEnabled = false
        applyVisibility(infoButton, false);
        // A declined failure leaves the child unchanged because PaymentActivity finishes on it.
        // Any other failure returns to the initial fragment.
        if (!state.isDeclined) {
            showChildFragment(createInitialFragment())
        }
    }

    open fun showSuccess() {
        toolbar.visibility = View.VISIBLE
        toolbar.isEnabled = true
        applyVisibility(infoButton, true);
        showChildFragment(createScanFragment())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.toolbar_fragment, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.apply {
            title = getString(getStrings().navigationBarTitle)
            setNavigationOnClickListener {
                // Navigation goes through the activity's back handling, which pops the back stack
                // or cancels when it is empty.
                requireActivity().onBackPressed()
            }

            inflateMenu(R.menu.qrc_toolbar_menu)
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.actionInfo -> openInfo()
                }
                // Every menu click is reported as consumed, including ids not matched above.
                true
            }

            infoButton = findViewById(R.id.actionInfo)
            infoButton.contentDescription = getString(getStrings().infoButtonText)
        }
    }

    open fun showIdle() {
        toolbar.visibility = View.VISIBLE
        toolbar.isEnabled = true
        applyVisibility(infoButton, false);
        showChildFragment(createHiddenFragment())
    }

    /**
     * Opens the info fragment on top of the current content.
     */
    fun openInfo() {
        // Uses the same container as PaymentActivity.showFragment, so the info screen covers the
        // whole payment screen.
        parentFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_slide, R.anim.exit_slide, R.anim.enter_slide_pop,
                R.anim.exit_slide_pop).add(android.R.id.content, createInfoFragment()).addToBackStack(null).commit()
    }

    open fun showProcessing() {
        toolbar.visibility = View.VISIBLE
        toolbar.isEnabled = true
        applyVisibility(infoButton, false);
        showChildFragment(createHiddenFragment())
    }

    /**
     * Get's called by anyone to show fragment specified in @param
     *
     * @param newState: Requested type of PaymentState.
     */
    fun handleState(newState: PaymentState) {
        // Only the InProgress state shows the toolbar together with the info button and the QR
        // code. Initial, Completed and Invalid are ignored here and are handled by
        // PaymentActivity.
        when (newState) {
            is PaymentState.StartingState -> showProcessing()
            is PaymentState.ScannedState -> showIdle()
            is PaymentState.InProgressState -> showSuccess()
            is PaymentState.AuthorizingState -> hideToolbar()
            is PaymentState.FailedState -> showFailure(newState)
            else -> {
            }
        }
    }
}
