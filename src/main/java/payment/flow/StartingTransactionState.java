package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

/**
 * The flow has a getter, and the reader's config one as the screens' DeviceReady device. The
 * session is held without an accessor, and toString prints just the name.
 */
public final class StartingTransactionState implements PaymentStateMachine.State.StartingTransaction,
        TransactionTracker.HasTransaction, PaymentContract.State.Loading, PaymentContract.State.DeviceReady {
    private final TransactionConfig session;
    private final PaymentFlow transaction;
    private final TerminalInfo config;

    public PaymentFlow getTransaction() {
        return this.transaction;
    }

     public String toString() {
        return "StartingTransaction";
    }

    public StartingTransactionState(TransactionConfig session, TerminalInfo terminalConfig, PaymentFlow paymentFlow) {
        this.session = session;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }

    public TerminalInfo getDevice() {
        return this.config;
    }
}
