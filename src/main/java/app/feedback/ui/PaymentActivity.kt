/*
 * Runs a payment flow in one activity: it reads the checkout, reference id and checkout id from
 * its launching intent, shows a full-screen fragment as PaymentState values reach handleState, and
 * keeps the activity result updated. A RESULT_OK result is set in onCreate and overwritten on
 * completion or failure, so the caller gets whichever result was set last. A back-stack listener
 * lets accessibility services reach only the topmost fragment's view. Subclasses supply the
 * toolbar fragment and the cancel action, and may replace the result Parcelables.
 */
package app.feedback.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.connection.PaymentFailure
import payments.model.Checkout
import payments.model.PaymentResult as Receipt
import qrc.R
import java.util.UUID

abstract class PaymentActivity : AppCompatActivity() {
    /**
     * Abstract method that is supposed to create the [BaseToolbarFragment] shown while the payment is running
     *
     * @return a new instance of [BaseToolbarFragment].
     */
    abstract fun createFragment(): BaseToolbarFragment

    /**
     * Called on back press when the back stack is empty
     */
    abstract fun onCancelled()

    /**
     * This is the subclass payload set in onCreate, before any state arrives.
     */
    open fun createEmptyResult(): Parcelable {
        return PaymentResult.EmptyResult()
    }



    open fun createReceiptResult(result: Receipt): Parcelable {
        return PaymentResult.ReceiptResult(result)
    }

    /**
     * The default ignores error and returns a DismissResult, so failure details reach the result
     * only when a subclass overrides this.
     */
    open fun createFailedResult(error: PaymentFailure): Parcelable {
        return PaymentResult.DismissResult()
    }

    /**
     * This is null until the first showFragment call, so the first call always commits.
     */
    private var lastFragmentName: String? = null

    /**
     * Each access reads the intent again and throws IllegalArgumentException when the extra is
     * absent.
     */
    val checkout: Checkout
        get() = intent.getParcelableExtra("KEY_QRC_CHECKOUT")
            ?: throw IllegalArgumentException("This field is mandatory")

    val referenceId: String?
        get() = intent.getStringExtra("KEY_QRC_REFERENCE_ID")

    /**
     * The as? cast sends a missing extra and a non-UUID extra to the same exception.
     */
    val checkoutId: UUID
        get() = intent.getSerializableExtra("KEY_QRC_CHECKOUT_ID") as? UUID
                ?: throw IllegalArgumentException("This field is mandatory")

    fun showFragment(newFragment: Fragment) {
        val newFragmentName = newFragment.javaClass.name
        // Fragments are compared by class name, so a fresh instance of the same class is dropped.
        // For example, StartingState and then ScannedState both build createFragment(), and only
        // the first one is committed.
        if (lastFragmentName == newFragmentName) {
            return
        }
        lastFragmentName = newFragmentName

        // The replace is committed synchronously and is not added to the back stack, so back never
        // returns to an earlier screen.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, newFragment).commitNow();
    }

    override fun onBackPressed() {
        // Pop the back stack if it has entries, otherwise cancel
        if (supportFragmentManager.backStackEntryCount > 0) {
            // Entries come from fragments added with addToBackStack, such as the info fragment
            // from BaseToolbarFragment.openInfo.
            supportFragmentManager.popBackStack();
        } else {
            onCancelled()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setting a result at once means that leaving before any final state still returns
        // RESULT_OK with empty payloads.
        deliverResult(createEmptyResult(), PaymentResult.EmptyResult())

        if (resources.getBoolean(R.bool.toolbarMode)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // restore Parcelable
        intent?.setExtrasClassLoader(Checkout::class.java.classLoader)

        /**
         * Keeps only the first fragment view with a view visible to accessibility services,
         * the views of the other fragments hide their descendants.
         */
        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            // The list is in the order fragments were added, so reversing it puts the newest
            // first. With an info fragment over the toolbar fragment, the info view gets AUTO and
            // the toolbar view hides its descendants. A fragment without a view is skipped and
            // does not use up the first slot.
            override fun onBackStackChanged() {
                var isFirst = true
                for (fragment: Fragment in supportFragmentManager.fragments.reversed()) {
                    val view = fragment.view ?: continue
                    view.importantForAccessibility =
                            if (isFirst) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    isFirst = false
                }
            }
        })
    }

    /**
     * InitialState does nothing. All four running states request the same fragment, and
     * showFragment's name check keeps it from being replaced.
     */
    fun handleState(newState: PaymentState) {
        when (newState) {
            is PaymentState.InitialState -> {
            }
            is PaymentState.StartingState,
            is PaymentState.InProgressState,
            is PaymentState.ScannedState,
            is PaymentState.AuthorizingState -> showInitialFragment()
            is PaymentState.FailedState -> handleFailed(newState)
            is PaymentState.CompletedState -> handleCompleted(newState)
            is PaymentState.InvalidState -> handleInvalid()
        }
    }

    private fun handleInvalid() {
        finish()
    }

    private fun showInitialFragment() {
        showFragment(createFragment())
    }

    private fun handleCompleted(state: PaymentState.CompletedState) {
        deliverResult(createReceiptResult(state.receipt), PaymentResult.ReceiptResult(state.receipt))

        finish()
    }

    /**
     * A non-declined failure overwrites the result but leaves the activity open, so the toolbar
     * fragment can show its own failure screen.
     */
    private fun handleFailed(state: PaymentState.FailedState) {
        deliverResult(createFailedResult(state.error), PaymentResult.DismissResult())

        if (state.isDeclined) {
            finish()
        }
    }

    /**
     * Three extras are packed: the subclass payload, the internal PaymentResult, and the launching
     * intent's extras echoed back. The result is RESULT_OK even for failures.
     */
    private fun deliverResult(specificResult: Parcelable, result: PaymentResult) {
        val intent = Intent()
        intent.putExtra("KEY_PAYMENT_RESULT", specificResult)
        intent.putExtra("RESULT_EXTRA_PAYLOAD_QRC", result)
        intent.putExtra("RESULT_EXTRA_REQUEST", this.intent.extras)
        setResult(Activity.RESULT_OK, intent)
    }

    companion object
}
