package app.theme

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.accessibility.ActivationState
import app.ui.ScanViewModel

/** The Venmo QR-code activation screen's view model: ScanViewModel over what is bound under "Venmo". */
class ActivationViewModel : ScanViewModel("Venmo") {

    val state: LiveData<ActivationState> get() = observeState()

    fun onRequirementsMet() = refresh()

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ActivationViewModel() as T
    }
}
