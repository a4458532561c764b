/*
 * TransactionEvent2 subtype that exposes one InstallmentOption through its getter.
 */
package app.payment;

public interface InstallmentSelectionSource extends TransactionEvent2 {

    InstallmentOption getInstallmentOptions();

}
