/*
 * State holding one chosen installment option, along with the session and flow; the screens see it
 * as Loading and Starting.
 */
package payment.flow;

import app.payment.InstallmentOption;
import app.payment.PaymentFlow;
import app.payment.TransactionConfig;

public final class SelectingInstallmentState implements PaymentStateMachine.State, PaymentStateMachine.InstallmentChoice, TransactionTracker.HasTransaction, PaymentContract.State.Loading, PaymentContract.State.Starting {

    private final InstallmentOption installment;
    private final TransactionConfig session;
    private final PaymentFlow transaction;

    public InstallmentOption getInstallment() {
        return this.installment;
    }

     public PaymentFlow getTransaction() {
        return this.transaction;
    }

    public SelectingInstallmentState(InstallmentOption installmentOption, TransactionConfig session, PaymentFlow paymentFlow) {
        this.installment = installmentOption;
        this.session = session;
        this.transaction = paymentFlow;
    }

     public String toString() {
        // Builds the name from the option's plan and count; for example, an option with a count of
        // 3 prints as SelectingInstallment[<plan>, 3].
        return "SelectingInstallment[" + getInstallment().getPlan() + ", " + getInstallment().getCount() + "]";
    }
}
