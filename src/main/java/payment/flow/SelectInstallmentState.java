package payment.flow;

import app.payment.InstallmentOption;
import app.payment.PaymentFlow;
import app.payment.TransactionSession;

import java.util.List;

public final class SelectInstallmentState implements PaymentStateMachine.State.SelectInstallment, TransactionTracker.HasTransaction {
    private final TransactionSession session;
    private final PaymentFlow transaction;
    private final List<InstallmentOption> installments;

    /**
     * The list comes first here, then session and flow. The list is kept rather than copied.
     */
    public SelectInstallmentState(List<InstallmentOption> list, TransactionSession transactionSession, PaymentFlow paymentFlow) {
        this.installments = list;
        this.session = transactionSession;
        this.transaction = paymentFlow;
    }

    public TransactionSession getSession() {
        return this.session;
    }

    public List<InstallmentOption> getInstallments() {
        return this.installments;
    }

    public PaymentFlow getTransaction() {
        return this.transaction;
    }

     /**
      * Gives only the name and leaves the installment list out.
      */
     public String toString() {
        return "SelectInstallment";
    }
}
