/*
 * Hosts the card-reader screens in one activity by turning each UiState emitted by
 * PaymentViewModel into a fragment shown in the activity's content view. onCreate subscribes
 * stateObserver to the view model's state. The observer picks a fragment class and factory for
 * each state and hands them to showFragment, which skips the swap when that class is already
 * showing. Otherwise showFragment looks up an animation for the old/new class pair in the
 * transitions table through onGetTransition. Back presses either close the activity or send a Back
 * action to the view model, which then emits the next state.
 */
package com.zalsavel.payments.android.ui.readers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import app.readers.ReaderScreen
import app.reader3.FragmentTransitionHelper
import app.reader3.IntroFragment
import app.reader3.ItemListFragment
import app.reader3.PaymentViewModel
import app.reader3.PowerOnFragment
import app.reader3.ReaderCodeFragment
import app.reader3.ReaderInfoFragment
import app.reader3.ReaderListFragment
import app.reader3.ReaderScanFragment
import app.reader3.ReaderStatusFragment
import app.reader3.ReaderStepsFragment
import app.reader3.SupportFragment
import livedata.toLiveData

class CardReadersActivity : AppCompatActivity() {

    /**
     * Obtained through viewModels(), so the instance is tied to this activity and outlives
     * configuration changes such as rotation.
     */
    private val viewModel: PaymentViewModel by viewModels()

    /**
     * Read on first use, which is the first state the observer handles, not onCreate; when the
     * extra is absent the value is false.
     */
    private val startedFromPaymentFlag: Boolean by lazy {
        intent.getBooleanExtra(
            ARG_STARTED_FROM_PAYMENT,
            false
        )
    }

    /**
     * Several states share one fragment: PowerOnState and PairModeState, ReadyState and
     * OtherState, Success and Error. Moving between two such states leaves the fragment in place,
     * because showFragment returns before calling the factory.
     */
    private val stateObserver = Observer<ReaderScreen.UiState> {
        when (it) {
            is ReaderScreen.UiState.RequirementsLoaded -> {
                showFragment(IntroFragment::class.java) { IntroFragment.forState() }
            }
            is ReaderScreen.UiState.ReadersLoaded -> {
                showFragment(ItemListFragment::class.java) { ItemListFragment.create() }
            }
            is ReaderScreen.UiState.ReaderInfo -> {
                showFragment(ReaderInfoFragment::class.java) { ReaderInfoFragment.newInstance() }
            }
            is ReaderScreen.UiState.Readers -> {
                showFragment(ReaderListFragment::class.java) { ReaderListFragment.create() }
            }
            is ReaderScreen.UiState.PowerOnState -> {
                showFragment(PowerOnFragment::class.java) { PowerOnFragment.newInstance() }
            }
            is ReaderScreen.UiState.PairModeState -> {
                showFragment(PowerOnFragment::class.java) { PowerOnFragment.newInstance() }
            }
            is ReaderScreen.UiState.Scanning -> {
                showFragment(ReaderScanFragment::class.java) { ReaderScanFragment.createInstance() }
            }
            is ReaderScreen.UiState.Connecting -> {
                showFragment(ReaderStepsFragment::class.java) { ReaderStepsFragment.newInstance() }
            }
            is ReaderScreen.UiState.StopAdvertise -> {
                showFragment(ReaderStepsFragment::class.java) { ReaderStepsFragment.newInstance() }
            }
            is ReaderScreen.UiState.ReadyState -> {
                showFragment(ReaderCodeFragment::class.java) { ReaderCodeFragment.newInstance() }
            }
            is ReaderScreen.UiState.OtherState -> {
                // Shares ReaderCodeFragment with ReadyState.
                showFragment(ReaderCodeFragment::class.java) { ReaderCodeFragment.newInstance() }
            }
            is ReaderScreen.UiState.Finalizing -> {
                showFragment(ReaderStepsFragment::class.java) { ReaderStepsFragment.newInstance() }
            }
            is ReaderScreen.UiState.Success -> {
                showFragment(ReaderStatusFragment::class.java) { ReaderStatusFragment.create() }
            }
            is ReaderScreen.UiState.Error -> {
                showFragment(ReaderStatusFragment::class.java) { ReaderStatusFragment.create() }
            }
            is ReaderScreen.UiState.Support -> {
                showFragment(SupportFragment::class.java) { SupportFragment.newInstance() }
            }
            is ReaderScreen.UiState.Finish -> {
                finishActivity()
            }
        }

        // Recomputed after every state, so it is true only while the current state is Success in
        // an activity launched from payment. Any later state sets it back to false.
        finishOnBack = isStartedFromPayment() && it is ReaderScreen.UiState.Success
    }

    /**
     * Tag of the fragment now shown, which is its class name; it starts as null, so the first
     * state always adds a fragment.
     */
    private var currentFragmentTag: String? = null

    private var finishOnBack = false

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A resource flag decides whether the screens are locked to portrait.
        if (resources.getBoolean(R.bool.card_readers_force_portrait_mode)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The activity is passed as the lifecycle owner, so the observer runs only while the
        // activity is at least started.
        viewModel.state.toLiveData().observe(this, stateObserver)
    }

    /**
     * After a payment-started flow reaches Success, Back closes the activity. In every other case
     * the view model gets a Back action and picks the next state, which then arrives through
     * stateObserver.
     */
    override fun onBackPressed() {
        if (finishOnBack) {
            finish()
        } else {
            viewModel.dispatch(ReaderScreen.ReadersAction.Back)
        }
    }

    /**
     * The tag is clazz.name, so each fragment class has exactly one tag. For example, a repeated
     * Scanning state finds ReaderScanFragment's tag already current and returns without creating a
     * new instance.
     */
    private fun <T : Fragment> showFragment(clazz: Class<out T>, factory: () -> T) {
        val tag = clazz.name
        if (currentFragmentTag == tag) return
        val fragment = factory()

        // Looked up before the replace so the transition helper can see the outgoing fragment.
        val currentFragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)

        // The transaction replaces whatever is in android.R.id.content, the activity's root
        // content view, so no layout is inflated. commitNow runs it at once, so the fragment is in
        // place before the tag is recorded.
        FragmentTransitionHelper
            .beginTransaction(
                supportFragmentManager,
                applicationContext,
                currentFragment,
                fragment,
                ::onGetTransition
            )
            .replace(android.R.id.content, fragment, tag)
            .commitNow()
        currentFragmentTag = tag
    }

    private fun finishActivity() {
        finish()
    }

    private fun isStartedFromPayment(): Boolean = startedFromPaymentFlag

    /**
     * Each Triple is (from class, to class, transit). Most pairs appear in both directions, with
     * OPEN one way and CLOSE the other. For example, ItemListFragment to ReaderInfoFragment uses
     * OPEN, and the reverse uses CLOSE.
     */
    private val transitions = listOf(
        Triple(
            ItemListFragment::class.java,
            ReaderInfoFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            ReaderInfoFragment::class.java,
            ItemListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderInfoFragment::class.java,
            ReaderListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ItemListFragment::class.java,
            ReaderListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            ReaderListFragment::class.java,
            ItemListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderListFragment::class.java,
            PowerOnFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            PowerOnFragment::class.java,
            ReaderListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderListFragment::class.java,
            ReaderScanFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            ReaderScanFragment::class.java,
            ReaderListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderStepsFragment::class.java,
            ReaderScanFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderStatusFragment::class.java,
            ReaderScanFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderStatusFragment::class.java,
            ReaderListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderStatusFragment::class.java,
            ItemListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ItemListFragment::class.java,
            IntroFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            IntroFragment::class.java,
            ItemListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderInfoFragment::class.java,
            IntroFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            IntroFragment::class.java,
            ReaderInfoFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderScanFragment::class.java,
            IntroFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            IntroFragment::class.java,
            ReaderScanFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderScanFragment::class.java,
            SupportFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            SupportFragment::class.java,
            ReaderScanFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        )
    )

    /**
     * Passed to FragmentTransitionHelper as a function reference. Only exact class matches count,
     * and the first matching entry wins. A pair missing from the table, such as
     * ReaderStepsFragment to ReaderStatusFragment, gets TRANSIT_NONE.
     */
    private fun onGetTransition(
        fromFragment: Class<out Fragment>,
        toFragment: Class<out Fragment>
    ): Int {
        return transitions.firstOrNull {
            it.first == fromFragment && it.second == toFragment
        }?.third ?: FragmentTransaction.TRANSIT_NONE
    }

    companion object {
        /**
         * Shortcut for a launch that is not part of a payment flow; the extra is written as false.
         */
        fun createIntent(context: Context) = createIntent(context, false)

        fun createIntent(context: Context, startedFromPayment: Boolean) =
            Intent(context, CardReadersActivity::class.java)
                .putExtra(ARG_STARTED_FROM_PAYMENT, startedFromPayment)
    }
}

/**
 * One key, used both when createIntent writes the extra and when startedFromPaymentFlag reads it.
 */
private const val ARG_STARTED_FROM_PAYMENT = "ARG_STARTED_FROM_PAYMENT"
