/*
 * ViewModel that owns one ReaderScreen, built with the payments SDK config and the main scheduler.
 * It sends Init as soon as it is created and Close when it is cleared. In between, the UI sends
 * actions through dispatch and reads the screen's state flow. The flow is captured once after
 * Init, so getState returns the same object for the ViewModel's whole life.
 */
package app.reader3;

import androidx.lifecycle.ViewModel;

import app.payments.PaymentsSdk;
import app.readers.ReaderScreen;
import app.scheduler.Scheduler;
import app.state2.StateFlow;
import app.viewstate.StateHolder;

public final class PaymentViewModel extends ViewModel implements StateHolder<ReaderScreen.UiState, ReaderScreen.ReaderUiAction> {
    private final ReaderScreen screen;
    private final StateFlow<ReaderScreen.UiState> state;

    public PaymentViewModel() {
        screen = new ReaderScreen(PaymentsSdk.PaymentsSdkImpl.getConfig(), Scheduler.Companion.main());

        this.screen.dispatch(ReaderScreen.ReaderUiAction.Init.INSTANCE);
        this.state = this.screen.getState();
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Close is sent after super.onCleared(). After that the screen may still receive actions
        // if a caller keeps a reference and calls dispatch.
        this.screen.dispatch(ReaderScreen.ReaderUiAction.Close.INSTANCE);
    }

    public void dispatch(ReaderScreen.ReaderUiAction action) {
        this.screen.dispatch(action);
    }

    @Override
    public StateFlow<ReaderScreen.UiState> getState() {
        return this.state;
    }
}
