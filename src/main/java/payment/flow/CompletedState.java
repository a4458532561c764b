/*
 * Completed state that holds the session, terminal info and payment arguments. Unlike the other
 * states here, it carries no PaymentFlow and does not implement HasTransaction.
 */
package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class CompletedState implements PaymentStateMachine.State.Completed, PaymentContract.State.Completed {
    private final TransactionConfig session;
    private final TerminalInfo config;
    private final PaymentFlow.PaymentArguments arguments;

    public final PaymentFlow.PaymentArguments getArguments() {
        return this.arguments;
    }

     public String toString() {
        return "Completed";
    }

    public CompletedState(TransactionConfig session, TerminalInfo terminalConfig, PaymentFlow.PaymentArguments paymentArguments) {
        this.session = session;
        this.config = terminalConfig;
        this.arguments = paymentArguments;
    }

    /**
     * Despite its name, getReader returns the payment arguments, the same object as getArguments,
     * rather than a TerminalInfo.
     */
    public PaymentFlow.PaymentArguments getReader() {
        return this.arguments;
    }
}
