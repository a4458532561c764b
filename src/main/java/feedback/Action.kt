package feedback

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.scheduler.Scheduler
import app.state2.StateListener
import payments.refunds.PaymentRefundsViewModel

/**
 * The refund screen's view model: runs a [PaymentRefundsViewModel] for the activity's lifetime and
 * shows its states on the main thread as LiveData.
 */
internal class Action(
    private val model: PaymentRefundsViewModel = PaymentRefundsViewModel()
) : ViewModel() {
    private val liveData = MutableLiveData<PaymentRefundsViewModel.State>()

    private val listener = StateListener<PaymentRefundsViewModel.State> { liveData.value = it }

    init {
        model.state.addListener(listener, Scheduler.main())
    }

    fun dispatch(action: PaymentRefundsViewModel.Action) = model.dispatch(action)

    fun stateLiveData(): LiveData<PaymentRefundsViewModel.State> = liveData

    override fun onCleared() {
        model.state.removeListener(listener)
    }
}
