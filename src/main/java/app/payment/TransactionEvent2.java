/*
 * Screen-state types for one transaction on a card reader. Every type extending TransactionEvent2
 * returns its transaction through getTransaction. ReaderSession keys its timing by that
 * transaction's id, starting on CardRead and ending on Authorised or Cancelled. Subtypes add what
 * each step needs, such as the read command, transaction info or error.
 */
package app.payment;

import card.reader.AccessibilityConfig;
import card.reader.AccessibilityFeature;
import card.reader.CardReader;
import card.reader.Device;
import card.reader.ScreenState;
import java.util.List;

public interface TransactionEvent2 extends ScreenState.RetryingState {
    public TransactionConfig getTransaction();
    public interface Started extends TransactionEvent2 {}
    public interface Initialized extends TransactionEvent2 {}
    public interface Completed extends TransactionEvent2 {}
    public interface Declined extends TransactionEvent2 {}
    public interface Declined2 extends TransactionEvent2 {}
    public interface Gratuity extends TransactionEvent2 {
        public List<AccessibilityConfig> getEntries();
        public AccessibilityFeature getPrompt();
    }
    public interface Amount extends TransactionEvent2 {
        public int getLimit();
    }
    /**
     * Inherits getLimit from Amount and adds no members.
     */
    public interface AmountLimit extends Amount {}
    public interface Approval extends TransactionEvent2 {
        public boolean isRequired();
    }
    public interface CardRead extends TransactionEvent2 {
        public ReaderCommand getCommand();
    }
    public interface CardSwipe extends TransactionEvent2 {
        public boolean isValid();
        public ReaderCommand getCommand();
    }
    public interface Failed extends TransactionEvent2 {
        public ReaderCommand getCommand();
        public TransactionInfo getTransactionInfo();
        public SelectedApplication getApplication();
    }
    public interface Authorised extends TransactionEvent2 {
        public boolean isSkipped();
        public ReaderCommand getCommand();
        public TransactionInfo getTransactionInfo();
    }
    /**
     * getError feeds EnumNames.describeFailure when a pending payment is cancelled.
     */
    public interface Cancelled extends TransactionEvent2 {
        public PaymentError getError();
        public ReaderCommand getCommand();
    }
    public interface Attached extends TransactionEvent2 {
        public ReaderCommand getCommand();
        public TransactionInfo getTransactionInfo();
    }
    public interface Connected extends TransactionEvent2 {
        public ReaderCommand getCommand();
        public TransactionInfo getTransactionInfo();
    }
    public interface Closed extends TransactionEvent2 {
        public TransactionInfo getTransactionInfo();
    }
    public interface Prompt extends TransactionEvent2 {}
    /**
     * Extends ScreenState.Active, not TransactionEvent2, so it has no getTransaction and carries
     * no transaction.
     */
    public interface Idle extends ScreenState.Active {}
    public interface Pairable extends TransactionEvent2 {}
    public interface Finished extends TransactionEvent2 {}
    public interface PaymentState extends TransactionEvent2 {
        public AmountType getAmountType();
        public boolean isCaptured();
        public int getCount();
        /**
         * Nested in PaymentState but extends TransactionEvent2 directly, so a PaymentCard has no
         * amount type, capture flag or count.
         */
        public interface PaymentCard extends TransactionEvent2 {
            public DeviceInfo getCardType();
        }
    }
    public interface GratuityPrompt extends TransactionEvent2 {
        public List<InstallmentOption> getItems();
    }
    /**
     * Like Idle, it sits outside the transaction hierarchy: it describes a device and reader
     * rather than a transaction.
     */
    public interface DeviceState extends ScreenState {
        public Device getConfig();
        public CardReader getReader();
    }
}
