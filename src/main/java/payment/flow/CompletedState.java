package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalConfig;
import app.payment.TransactionSession;

/**
 * Does not implement HasTransaction; it keeps the payment arguments rather than a PaymentFlow.
 */
public final class CompletedState implements PaymentStateMachine.State.Completed {
    private final TransactionSession session;
    private final TerminalConfig config;
    private final PaymentFlow.PaymentArguments arguments;

    public final PaymentFlow.PaymentArguments getArguments() {
        return this.arguments;
    }

     public String toString() {
        return "Completed";
    }

    public CompletedState(TransactionSession session, TerminalConfig terminalConfig, PaymentFlow.PaymentArguments paymentArguments) {
        this.session = session;
        this.config = terminalConfig;
        this.arguments = paymentArguments;
    }
}
