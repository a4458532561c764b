package payment.flow;

import app.payment.PaymentFlow;
import app.payment.TerminalConfig;
import app.payment.TransactionSession;

/**
 * Holds the session, config and flow, each exposed by a getter. All are final and set once.
 */
public final class ConnectingToReaderState implements PaymentStateMachine.State.ConnectingToReader, TransactionTracker.HasTransaction {
    private final TransactionSession session;
    private final TerminalConfig config;
    private final PaymentFlow transaction;

     public TransactionSession getSession() {
        return this.session;
    }

    public TerminalConfig getConfig() {
        return this.config;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public ConnectingToReaderState(TransactionSession transactionSession, TerminalConfig terminalConfig, PaymentFlow paymentFlow) {
        this.session = transactionSession;
        this.config = terminalConfig;
        this.transaction = paymentFlow;
    }

     /**
      * Name only, for logs; no field is printed.
      */
     public String toString() {
        return "ConnectingToReader";
    }
}
