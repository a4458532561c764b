/*
 * Two static helpers. profilePathFor picks a reader profile path from the card input mode, for
 * three supported reader models. buildRequest builds a DefaultTransactionConfig from a Transaction
 * and a PaymentConfig.
 */
package app.payment;

import app.payment3.PaymentConfig;
import card.reader.DatecsVersion;
import kotlin.NoWhenBranchMatchedException;

public final class ReaderProfiles {

    public static final String profilePathFor(CardInputMode mode, DatecsVersion model) {
        // DatecsV1, DatecsV2 and DatecsTouchV1 share the same path for each mode; for example,
        // Swipe on DatecsV2 gives datecs/swipe. Any other model throws IllegalArgumentException,
        // and a null model or mode throws NullPointerException at the switch.
        switch (model) {
            case DatecsV1:
            case DatecsV2:
            case DatecsTouchV1: {
                String path;
                switch (mode) {
                    case Chip:
                        path = "datecs/chip";
                        break;
                    case Swipe:
                        path = "datecs/swipe";
                        break;
                    case Contactless:
                        path = "datecs/contactless";
                        break;
                    // This branch is reached only by a CardInputMode constant that is not listed
                    // above.
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                return path;
            }
            default:
                throw new IllegalArgumentException("Unsupported reader model " + model);
        }
    }

    public static final TransactionConfig buildRequest(Transaction transaction, PaymentConfig config) {
        // Only the currency and the config itself come from PaymentConfig, and the rest comes from
        // the transaction. The fixed values are null in the seventh slot, ReaderAction.None, false
        // in the tenth slot and VerificationMethod.Unknown.
        return new DefaultTransactionConfig(
                transaction.getId(),
                transaction.getAmount(),
                config.getCurrency(),
                transaction.getAmountDetails(),
                config,
                transaction.getReaderMode(),
                null,
                transaction.isCardPresent(),
                ReaderAction.None,
                false,
                transaction.isSignatureRequired(),
                transaction.isOnline(),
                VerificationMethod.Unknown,
                transaction.getCardReaderMode()
        );
    }
}
