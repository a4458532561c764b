/*
 * State that offers installment options for the payment. It holds the option list, session and
 * flow but no TerminalInfo. It serves as the BillLoaded event and as a BillDetail and Starting
 * screen state.
 */
package payment.flow;

import app.payment.InstallmentOption;
import app.payment.PaymentFlow;
import app.payment.TransactionConfig;

import java.util.List;

public final class SelectInstallmentState implements PaymentStateMachine.State.SelectInstallment, TransactionTracker.HasTransaction, PaymentContract.State.BillDetail, PaymentContract.Event.BillLoaded, PaymentContract.State.Starting {
    private final TransactionConfig session;
    private final PaymentFlow transaction;
    private final List<InstallmentOption> installments;

    /**
     * The list comes first and is stored without copying; getInstallments returns that same
     * instance.
     */
    public SelectInstallmentState(List<InstallmentOption> list, TransactionConfig transactionSession, PaymentFlow paymentFlow) {
        this.installments = list;
        this.session = transactionSession;
        this.transaction = paymentFlow;
    }

    public TransactionConfig getSession() {
        return this.session;
    }

    public List<InstallmentOption> getInstallments() {
        return this.installments;
    }

    public PaymentFlow getTransaction() {
        return this.transaction;
    }

     public String toString() {
        return "SelectInstallment";
    }

    /**
     * getConfig returns the session, the same object as getSession; this state holds no
     * TerminalInfo.
     */
    public TransactionConfig getConfig() {
        return this.session;
    }
}
