/*
 * Runs a card payment screen whose launch Intent is built by the nested Builder, which packs the
 * amount, reference, a feature bitmask and an alternate-methods flag into extras. In onStart the
 * activity reads those extras back and sends a Start action to ReaderViewModel. The view model's
 * state LiveData then chooses which BasePaymentFragment fills R.id.f_payment, and the enter and
 * exit animations are picked from the previous and next fragment classes. A second LiveData of
 * selection states shows or dismisses a confirmation dialog and can finish the activity. The
 * result is set to a NoneSelection payload in onCreate and replaced when an error result or
 * completion arrives; every result set here uses RESULT_OK and carries the original request
 * extras.
 */
package com.zalsavel.payments.android.ui.payment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import app.payment.PaymentError
import app.payment.PaymentFlow
import app.payment.PaymentReference
import app.payment4.AuthenticationFragment
import app.payment4.BasePaymentFragment
import app.payment4.BillDetailFragment
import app.payment4.CardReaderFragment
import app.payment4.CardReaderFragment2
import app.payment4.ErrorFragment
import app.payment4.ErrorMapper
import app.payment4.IconAnimationFragment
import app.payment4.LoadingFragment
import app.payment4.PinEntryFragment
import app.payment4.PowerOnFragment
import app.payment4.CardProcessingFragment
import app.payment4.ReaderFragment
import app.payment4.ReaderSelection
import app.payment4.ReaderViewModel
import app.payment4.SignatureFragment
import app.payment4.TippingFragment
import app.payment4.DialogConfigurator
import app.payments.PaymentsSdk
import app.transactions.TransactionStorage
import app.dialogs.show
import payment.flow.PaymentContract

/**
 * Being open, subclasses can override getFragmentInfo, createEnterTransition, createExitTransition
 * and getThemeResId to change the state-to-screen mapping, the animations or the theme.
 */
open class CardPaymentActivity : AppCompatActivity() {

    /**
     * Obtained through viewModels(), so the instance is scoped to this activity and kept across
     * configuration changes.
     */
    private val viewModel: ReaderViewModel by viewModels()
    /**
     * Cached so that repeated Pending selections reuse one dialog; eventObserver clears it when
     * any other selection arrives.
     */
    private var dialog: AlertDialog? = null
    /**
     * Captured when a PinEntry state is seen and saved to storage only from the positive dialog
     * button; if the flow never reached PinEntry it stays null and persistTransaction does
     * nothing.
     */
    private var pendingTransaction: TransactionStorage.Entry.PaymentTransaction? = null
    /**
     * Class of the fragment last committed. It is null until the first fragment, which selects
     * enter_instant and no exit transition; after that, replaceFragment uses it both to skip
     * same-screen states and to pick transitions.
     */
    private var currentFragmentClass: Class<out BasePaymentFragment>? = null

    /**
     * Collects launch parameters and validates them only in build. The defaults are: amount unset,
     * feature4 on, feature1 and alternate methods off, and enableLogin unset.
     */
    class Builder(private val context: Context) {

        private var reference: PaymentReference? = null
        /**
         * Sentinel -1 means not set. build rejects any negative value, so setAmount must be called
         * with zero or more.
         */
        private var amount: Long = -1
        private var feature1Enabled = false
        private var feature4Enabled = true
        private var hasAlternatePaymentMethods = false
        /**
         * Nullable so that build can tell "never set" apart from false; the caller must choose a
         * value explicitly.
         */
        private var enableLogin: Boolean? = null

        /**
         * Each setter mutates and returns the same Builder so calls can be chained; a later call
         * overwrites an earlier value.
         */
        fun setReference(reference: PaymentReference): Builder {
            return this.apply {
                this.reference = reference
            }
        }

        fun setAmount(amount: Long): Builder {
            return this.apply {
                this.amount = amount
            }
        }

        fun setFeature4Enabled(feature4Enabled: Boolean): Builder {
            return this.apply {
                this.feature4Enabled = feature4Enabled
            }
        }

        fun setEnableLogin(enableLogin: Boolean): Builder {
            return this.apply {
                this.enableLogin = enableLogin
            }
        }

        fun setHasAlternatePaymentMethods(hasAlternatePaymentMethods: Boolean): Builder {
            return this.apply {
                this.hasAlternatePaymentMethods = hasAlternatePaymentMethods
            }
        }

        fun setFeature1Enabled(feature1Enabled: Boolean): Builder {
            return this.apply {
                this.feature1Enabled = feature1Enabled
            }
        }

        /**
         * Creates intent
         *
         * @return Intent
         * @throws IllegalArgumentException if amount, reference or enableLogin are invalid or missing
         */
        fun build(): Intent {
            // The checks run in this order, so when several values are missing the amount error is
            // the one reported.
            if (amount < 0) throw IllegalArgumentException("Invalid amount $amount")
            val ref = reference ?: throw IllegalArgumentException("Transaction reference must be specified")
            val enableLogin = this.enableLogin ?: throw IllegalArgumentException("Flag enableLogin must be set")

            // Each flag adds a distinct power of two, so the sum equals a bitwise OR. For example,
            // the default feature4 with enableLogin true gives 4 + 8 = 12, and all three flags
            // give 13; the value 2 is never added here.
            var features = 0L
            if (feature4Enabled) features += 4L
            if (feature1Enabled) features += 1L
            if (enableLogin) features += 8L

            // Always targets CardPaymentActivity itself, not a subclass, whatever context is
            // given.
            val intent = Intent(context, CardPaymentActivity::class.java)
            intent.putExtra(REQUEST_EXTRA_AMOUNT, amount)
            // getReference reads this back with getParcelableExtra, so PaymentReference travels as
            // a Parcelable.
            intent.putExtra(REQUEST_EXTRA_REFERENCE, ref)
            intent.putExtra(REQUEST_EXTRA_FEATURES, features)
            intent.putExtra(REQUEST_EXTRA_HAS_ALTERNATE_PAYMENT_METHODS, hasAlternatePaymentMethods)
            return intent
        }
    }

    /**
     * A missing extra yields the default -1, which is treated as absent. An explicitly stored -1
     * is rejected the same way, while other negative values pass. Because this is called from
     * onStart, a launch without the extra throws there.
     */
    private fun getAmount(): Long {
        return intent.getLongExtra(REQUEST_EXTRA_AMOUNT, -1).takeIf { it != -1L }
            ?: throw IllegalArgumentException("Mandatory argument CardPaymentActivity.REQUEST_EXTRA_AMOUNT is not provided")
    }

    /**
     * A missing extra yields 0, meaning no feature bits are set.
     */
    private fun getFeatures(): Long {
        return intent.getLongExtra(REQUEST_EXTRA_FEATURES, 0L)
    }

    /**
     * Unmarshalling depends on the extras class loader set at the start of onCreate.
     */
    private fun getReference(): PaymentReference {
        return intent.getParcelableExtra<PaymentReference>(REQUEST_EXTRA_REFERENCE)
            ?: throw IllegalArgumentException("Mandatory argument CardPaymentActivity.REQUEST_EXTRA_REFERENCE is not provided")
    }

    /**
     * Records the transaction at PinEntry and then maps the state to a screen. States for which
     * getFragmentInfo returns null leave the current fragment in place.
     */
    private fun handleState(state: PaymentContract.State) {
        if (state is PaymentContract.State.PinEntry) {
            // Each PinEntry state replaces any transaction captured earlier.
            pendingTransaction = TransactionStorage.Entry.PaymentTransaction(state.transaction)
        }

        getFragmentInfo(state)?.also {
            replaceFragment(it.fragmentClass, it.fragmentProducer)
        }
    }

    /**
     * Maps each state to a fragment class plus a factory, which is the fragment type's companion
     * object. Several states share one class; for example, Searching, Connecting and WakingUp all
     * map to ReaderFragment, and because replaceFragment ignores a repeated class, moving between
     * them keeps the existing fragment. Completed is intercepted by stateObserver before it could
     * reach this method.
     */
    open fun getFragmentInfo(state: PaymentContract.State): FragmentTarget? {
        return when (state) {
            is PaymentContract.State.Searching -> FragmentTarget(ReaderFragment::class.java, ReaderFragment)
            is PaymentContract.State.Connecting -> FragmentTarget(ReaderFragment::class.java, ReaderFragment)
            is PaymentContract.State.WakingUp -> FragmentTarget(ReaderFragment::class.java, ReaderFragment)
            is PaymentContract.State.PowerOn -> FragmentTarget(PowerOnFragment::class.java, PowerOnFragment)
            is PaymentContract.State.CardReader -> FragmentTarget(CardReaderFragment::class.java, CardReaderFragment)
            is PaymentContract.State.ReaderState -> FragmentTarget(TippingFragment::class.java, TippingFragment)
            is PaymentContract.State.Tipping -> FragmentTarget(TippingFragment::class.java, TippingFragment)
            is PaymentContract.State.ErrorState -> FragmentTarget(TippingFragment::class.java, TippingFragment)
            is PaymentContract.State.BillDetail -> FragmentTarget(BillDetailFragment::class.java, BillDetailFragment)
            is PaymentContract.State.Loading -> FragmentTarget(LoadingFragment::class.java, LoadingFragment)
            is PaymentContract.State.LoadingMessage -> FragmentTarget(LoadingFragment::class.java, LoadingFragment)
            is PaymentContract.State.LoadingStatus -> FragmentTarget(LoadingFragment::class.java, LoadingFragment)
            is PaymentContract.State.ReaderPrompt -> FragmentTarget(CardReaderFragment2::class.java, CardReaderFragment2)
            is PaymentContract.State.ReaderPromptAlt -> FragmentTarget(CardReaderFragment2::class.java, CardReaderFragment2)
            is PaymentContract.State.ReaderPromptRetry -> FragmentTarget(CardReaderFragment2::class.java, CardReaderFragment2)
            is PaymentContract.State.QrCode -> FragmentTarget(CardProcessingFragment::class.java, CardProcessingFragment)
            is PaymentContract.State.PinEntry -> FragmentTarget(PinEntryFragment::class.java, PinEntryFragment)
            is PaymentContract.State.Signature -> FragmentTarget(SignatureFragment::class.java, SignatureFragment)
            is PaymentContract.State.IconAnimation -> FragmentTarget(IconAnimationFragment::class.java, IconAnimationFragment)
            is PaymentContract.State.Authentication -> FragmentTarget(AuthenticationFragment::class.java, AuthenticationFragment)
            is PaymentContract.State.ErrorResult -> FragmentTarget(ErrorFragment::class.java, ErrorFragment)
            else -> null
        }
    }

    /**
     * Swaps the fragment in R.id.f_payment. It passes the old fragment's background state to the
     * new one as arguments, sets the transitions on both, and records the new class.
     */
    private fun <F : BasePaymentFragment> replaceFragment(fragmentClass: Class<out F>, producer: () -> F) {
        // Class identity check: when the state maps to the screen already shown, nothing is
        // created or replaced.
        if (currentFragmentClass === fragmentClass) return
        val ft = supportFragmentManager
        val fragment = producer.invoke()
        // The safe cast treats an empty container, or a fragment that is not a
        // BasePaymentFragment, as no old fragment.
        val oldFragment = ft.findFragmentById(R.id.f_payment) as? BasePaymentFragment

        // Must run before currentFragmentClass is updated at the end, since both transitions are
        // keyed on the previous class.
        val enterTransition = createEnterTransition(currentFragmentClass, fragmentClass)
        // No exit transition is made for the first screen, because there is no previous class.
        val exitTransition = currentFragmentClass?.let { createExitTransition(it, fragmentClass) }
        // The configured transition_duration is set only when an exit animation and an old
        // fragment both exist; the first screen keeps the inflated timing.
        if (exitTransition != null && oldFragment != null) {
            enterTransition.setDuration(resources.getInteger(R.integer.transition_duration).toLong())
        }

        fragment.enterTransition = enterTransition
        oldFragment?.exitTransition = exitTransition

        // The old fragment writes into a fresh Bundle that becomes the new fragment's arguments;
        // with no old fragment, the new one gets an empty Bundle.
        val args = Bundle()
        oldFragment?.saveBackgroundState(args)
        fragment.arguments = args
        // Called after saveBackgroundState, so the state is captured before the old fragment
        // resets.
        oldFragment?.onPaymentReset()

        // Not added to the back stack, so back never pops payment screens; onBackPressed handles
        // back instead. commit is asynchronous, so the replacement runs later on the main thread.
        ft.beginTransaction().disallowAddToBackStack().setReorderingAllowed(true).replace(R.id.f_payment, fragment).commit()
        currentFragmentClass = fragmentClass
    }

    /**
     * On Completed, the result payload becomes a ReaderChoice built from the state's reader, and
     * then the activity finishes.
     */
    private fun finishWithFailure(state: PaymentContract.State.Completed) {
        setResultPayload(ReaderSelection.ReaderChoice(state.reader))
        finish()
    }

    /**
     * Maps the error to a result payload first. A user cancel finishes at once; any other error
     * goes through handleState, which shows ErrorFragment.
     */
    private fun handleResult(state: PaymentContract.State.ErrorResult) {
        setResultPayload(ErrorMapper.mapError(state.error))
        if (state.error is PaymentError.CanceledByUserError) finish() else handleState(state)
    }

    /**
     * Negative dialog button: sends Cancel to the view model.
     */
    private fun onNegativeButton() {
        viewModel.handleAction(ReaderViewModel.ViewAction.Cancel)
    }

    /**
     * Saves any pending transaction before sending Close, so storage is written before the view
     * model acts on Close.
     */
    private fun onPositiveButton() {
        persistTransaction()
        viewModel.handleAction(ReaderViewModel.ViewAction.Close)
    }

    /**
     * Each call replaces the previous result. The caller receives its own launch extras alongside
     * the payload, always with RESULT_OK.
     */
    private fun setResultPayload(payload: ReaderSelection) {
        val intent = Intent()
        intent.putExtra(INTENT_EXTRA_RESULT_REQUEST, getIntent().extras)
        intent.putExtra(INTENT_EXTRA_RESULT_PAYLOAD, payload)
        setResult(Activity.RESULT_OK, intent)
    }

    private fun persistTransaction() {
        pendingTransaction?.also {
            PaymentsSdk.storage.save(it)
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must precede any extras access, including the getIntent().extras read in the next line,
        // so Parcelables such as PaymentReference unmarshal with this class loader.
        intent?.setExtrasClassLoader(PaymentFlow::class.java.classLoader)
        // Default result: if the activity ends before any error or completion, the caller gets
        // NoneSelection.
        setResultPayload(ReaderSelection.NoneSelection())
        super.onCreate(savedInstanceState)
        // Applied before setContentView so that the layout inflates with the payment theme.
        setTheme(getThemeResId())
        // Locks to portrait only when the force_orientation resource is true.
        if (resources.getBoolean(R.bool.force_orientation)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_payment)
        // Both observers are bound to this lifecycle: states drive the fragments, and selections
        // drive the dialog and finishing.
        viewModel.storeStateLive.observe(this, stateObserver)
        viewModel.selectionLive.observe(this, eventObserver)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.storeStateLive.removeObservers(this)
    }

    /**
     * Every visible period begins with a Start carrying the same launch values and is paired with
     * the Stop in onStop. The getters throw here if the mandatory extras are missing.
     */
    override fun onStart() {
        super.onStart()
        viewModel.sendAction(
            PaymentContract.Action.Start(
                amount = getAmount(),
                reference = getReference(),
                features = getFeatures()
            )
        )
    }

    override fun onStop() {
        super.onStop()
        viewModel.sendAction(PaymentContract.Action.Stop)
    }

    /**
     * Picks the enter animation by the next class first and then the previous class. A null
     * previous class gives enter_instant, and any unlisted pair gives enter_auto. For example,
     * PowerOn to Reader gives enter_bubble, Loading to Reader gives enter_zoom_out, and Signature
     * to Reader gives enter_auto.
     */
    open fun createEnterTransition(previousClass: Class<out BasePaymentFragment>?, nextClass: Class<out BasePaymentFragment>): Transition {
        return TransitionInflater.from(this)
            .inflateTransition(
                if (previousClass == null) {
                    R.transition.enter_instant
                } else {
                    when (nextClass) {
                        // Authentication, Loading and Error ignore the previous class and always
                        // use their single transition.
                        AuthenticationFragment::class.java -> R.transition.enter_for_authentication
                        ReaderFragment::class.java -> when (previousClass) {
                            PowerOnFragment::class.java -> R.transition.enter_bubble
                            CardReaderFragment::class.java -> R.transition.enter_bubble_from_card_reader
                            CardReaderFragment2::class.java -> R.transition.enter_bubble_from_prompt
                            TippingFragment::class.java -> R.transition.enter_bubble_from_tipping
                            AuthenticationFragment::class.java -> R.transition.enter_bubble
                            LoadingFragment::class.java -> R.transition.enter_zoom_out
                            else -> R.transition.enter_auto
                        }
                        PowerOnFragment::class.java -> when (previousClass) {
                            ReaderFragment::class.java -> R.transition.enter_fade_upwards_with_delay
                            CardReaderFragment::class.java -> R.transition.enter_fade_upwards
                            AuthenticationFragment::class.java -> R.transition.enter_fade_upwards_with_delay
                            else -> R.transition.enter_auto
                        }
                        CardReaderFragment::class.java -> when (previousClass) {
                            PowerOnFragment::class.java -> R.transition.enter_fade_in_with_delay
                            CardReaderFragment2::class.java -> R.transition.enter_fade_in_with_delay
                            AuthenticationFragment::class.java -> R.transition.enter_fade_in_with_delay
                            else -> R.transition.enter_auto
                        }
                        LoadingFragment::class.java -> R.transition.enter_zoom_in
                        TippingFragment::class.java -> when (previousClass) {
                            ReaderFragment::class.java -> R.transition.enter_fade_upwards_from_lower
                            PowerOnFragment::class.java -> R.transition.enter_fade_upwards_from_lower
                            CardReaderFragment::class.java -> R.transition.enter_fade_upwards_from_lower
                            LoadingFragment::class.java -> R.transition.enter_for_tipping_from_loading
                            else -> R.transition.enter_auto
                        }
                        BillDetailFragment::class.java -> when (previousClass) {
                            ReaderFragment::class.java -> R.transition.enter_fade_in_from_lower
                            PowerOnFragment::class.java -> R.transition.enter_fade_in_from_lower
                            CardReaderFragment::class.java -> R.transition.enter_fade_in_from_lower
                            TippingFragment::class.java -> R.transition.enter_fade_in_from_lower
                            else -> R.transition.enter_auto
                        }
                        CardReaderFragment2::class.java -> when (previousClass) {
                            ReaderFragment::class.java -> R.transition.enter_for_reader_with_insert
                            PowerOnFragment::class.java -> R.transition.enter_for_reader_with_insert
                            CardReaderFragment::class.java -> R.transition.enter_for_reader_from_card_reader
                            TippingFragment::class.java -> R.transition.enter_for_reader_from_tipping
                            BillDetailFragment::class.java -> R.transition.enter_for_reader_from_loading
                            LoadingFragment::class.java -> R.transition.enter_for_reader_from_loading
                            CardProcessingFragment::class.java -> R.transition.enter_for_reader_from_pin
                            else -> R.transition.enter_auto
                        }
                        CardProcessingFragment::class.java -> when (previousClass) {
                            ReaderFragment::class.java -> R.transition.enter_for_pin_from_reader
                            PowerOnFragment::class.java -> R.transition.enter_for_pin_from_reader
                            CardReaderFragment::class.java -> R.transition.enter_for_pin_from_card_reader
                            TippingFragment::class.java -> R.transition.enter_for_pin_from_reader
                            BillDetailFragment::class.java -> R.transition.enter_for_pin_from_card_reader
                            PinEntryFragment::class.java -> R.transition.enter_for_pin_from_card_reader
                            CardReaderFragment2::class.java -> R.transition.enter_for_pin_from_reader
                            else -> R.transition.enter_auto
                        }
                        PinEntryFragment::class.java -> when (previousClass) {
                            CardReaderFragment::class.java -> R.transition.enter_for_signature_from_pin
                            CardReaderFragment2::class.java -> R.transition.enter_for_signature_from_pin
                            CardProcessingFragment::class.java -> R.transition.enter_for_signature_from_pin
                            else -> R.transition.enter_auto
                        }
                        SignatureFragment::class.java -> when (previousClass) {
                            CardReaderFragment::class.java -> R.transition.enter_for_card_processing_from_signature
                            CardProcessingFragment::class.java -> R.transition.enter_for_card_processing_from_signature
                            else -> R.transition.enter_auto
                        }
                        IconAnimationFragment::class.java -> when (previousClass) {
                            CardReaderFragment::class.java -> R.transition.enter_for_auth_from_signature
                            CardProcessingFragment::class.java -> R.transition.enter_for_auth_from_signature
                            SignatureFragment::class.java -> R.transition.enter_for_auth_from_signature
                            else -> R.transition.enter_auto
                        }
                        ErrorFragment::class.java -> R.transition.enter_error
                        else -> R.transition.enter_auto
                    }
                }
            )
    }

    /**
     * Picks the exit animation for the outgoing fragment. A next class of ErrorFragment overrides
     * everything with exit_fade; otherwise the choice is keyed by the previous class and then the
     * next. For example, Reader to Tipping gives exit_for_reader_with_insert.
     */
    open fun createExitTransition(previousClass: Class<out BasePaymentFragment>, nextClass: Class<out BasePaymentFragment>): Transition {
        return if (nextClass == ErrorFragment::class.java) {
            TransitionInflater.from(this).inflateTransition(R.transition.exit_fade)
        } else {
            TransitionInflater.from(this)
                .inflateTransition(
                    when (previousClass) {
                        ReaderFragment::class.java -> {
                            when (nextClass) {
                                TippingFragment::class.java -> R.transition.exit_for_reader_with_insert
                                PowerOnFragment::class.java -> R.transition.exit_for_reader_with_insert
                                BillDetailFragment::class.java -> R.transition.exit_fade_upwards
                                AuthenticationFragment::class.java -> R.transition.exit_fade_upwards
                                LoadingFragment::class.java -> R.transition.exit_fade_upwards
                                CardReaderFragment2::class.java -> R.transition.exit_for_reader_with_insert
                                else -> R.transition.exit_auto
                            }
                        }
                        PowerOnFragment::class.java -> when (nextClass) {
                            ReaderFragment::class.java -> R.transition.exit_for_power_from_reader
                            CardReaderFragment::class.java -> R.transition.exit_for_card_reader_from_power
                            TippingFragment::class.java -> R.transition.exit_for_power_from_reader
                            BillDetailFragment::class.java -> R.transition.exit_for_power_from_bill_detail
                            AuthenticationFragment::class.java -> R.transition.exit_for_power_from_bill_detail
                            LoadingFragment::class.java -> R.transition.exit_for_power_from_bill_detail
                            CardReaderFragment2::class.java -> R.transition.exit_for_power_from_reader
                            else -> R.transition.exit_auto
                        }
                        // CardReader, Loading, BillDetail, PinEntry, Signature and Authentication
                        // use one exit each, whatever comes next (apart from the Error case
                        // above).
                        CardReaderFragment::class.java ->
                            R.transition.exit_for_card_reader_from_auth
                        LoadingFragment::class.java -> R.transition.exit_for_loading
                        TippingFragment::class.java -> when (nextClass) {
                            ReaderFragment::class.java -> R.transition.exit_for_bill_detail_from_tipping
                            CardReaderFragment2::class.java -> R.transition.exit_for_bill_detail_from_tipping
                            BillDetailFragment::class.java -> R.transition.exit_for_loading_from_tipping
                            AuthenticationFragment::class.java -> R.transition.exit_for_loading_from_tipping
                            else -> R.transition.exit_auto
                        }
                        CardReaderFragment2::class.java -> when (nextClass) {
                            CardReaderFragment::class.java -> R.transition.exit_for_pin_from_card_reader
                            CardProcessingFragment::class.java -> R.transition.exit_for_pin_from_card_reader
                            PinEntryFragment::class.java -> R.transition.exit_for_pin_from_card_reader
                            ReaderFragment::class.java -> R.transition.exit_for_pin_from_reader
                            else -> R.transition.exit_auto
                        }
                        BillDetailFragment::class.java -> R.transition.exit_for_loading_from_bill_detail
                        CardProcessingFragment::class.java -> when (nextClass) {
                            CardReaderFragment2::class.java -> R.transition.exit_for_signature_from_pin
                            PinEntryFragment::class.java -> R.transition.exit_for_signature_from_pin
                            SignatureFragment::class.java -> R.transition.exit_for_signature_from_qr
                            IconAnimationFragment::class.java -> R.transition.exit_for_signature_from_icon_animation
                            else -> R.transition.exit_auto
                        }
                        PinEntryFragment::class.java -> R.transition.exit_for_reader_from_pin
                        SignatureFragment::class.java -> R.transition.exit_for_signature_from_icon_animation
                        AuthenticationFragment::class.java -> R.transition.exit_for_auth_from_icon_animation
                        else -> R.transition.exit_auto
                    }
                )
        }
    }

    /**
     * super is never called, so back does not finish the activity by itself; it only sends Open to
     * the view model.
     */
    override fun onBackPressed() {
        viewModel.handleAction(ReaderViewModel.ViewAction.Open)
    }

    /**
     * Applied in onCreate through setTheme; subclasses can return another style.
     */
    override fun getThemeResId(): Int {
        return R.style.PaymentsTheme
    }

    /**
     * replaceFragment compares and picks transitions by fragmentClass alone, never by the class of
     * the instance the producer returns.
     */
    class FragmentTarget(val fragmentClass: Class<out BasePaymentFragment>, val fragmentProducer: () -> BasePaymentFragment)

    /**
     * Routes ErrorResult and Completed to their result handlers; every other state goes straight
     * to handleState.
     */
    private val stateObserver = Observer<PaymentContract.State> { state ->
        when (state) {
            is PaymentContract.State.ErrorResult -> handleResult(state)
            is PaymentContract.State.Completed -> finishWithFailure(state)
            else -> handleState(state)
        }
    }

    /**
     * Done finishes the activity. Pending lazily creates the dialog and shows it. Any other
     * selection dismisses and drops the dialog, so the next Pending builds a fresh one.
     */
    private val eventObserver = Observer<ReaderViewModel.SelectionState> { selection ->
        when (selection) {
            is ReaderViewModel.SelectionState.Done -> {
                finish()
            }
            is ReaderViewModel.SelectionState.Pending -> {
                if (dialog == null) {
                    // The configurator receives both button handlers: Cancel on the negative
                    // button, and save plus Close on the positive button.
                    dialog = DialogConfigurator.configure(AlertDialog.Builder(this, R.style.PaymentsAlertDialogTheme), ::onNegativeButton, ::onPositiveButton)
                        .create()
                }
                dialog?.show(this)
            }
            else -> {
                dialog?.dismiss()
                dialog = null
            }
        }
    }

    /**
     * All keys are private and namespaced with the class name, so only this class writes or reads
     * these extras through them.
     */
    companion object {
        private const val INTENT_EXTRA_RESULT_REQUEST = "CardPaymentActivity::Result::Request"
        private const val INTENT_EXTRA_RESULT_PAYLOAD = "CardPaymentActivity::Result::Payload"
        private const val REQUEST_EXTRA_AMOUNT = "CardPaymentActivity::Request::Amount"
        private const val REQUEST_EXTRA_REFERENCE = "CardPaymentActivity::Request::Reference"
        private const val REQUEST_EXTRA_FEATURES = "CardPaymentActivity::Request::Features"
        private const val REQUEST_EXTRA_HAS_ALTERNATE_PAYMENT_METHODS = "CardPaymentActivity::Request::HasAlternatePaymentMethods"
    }
}
