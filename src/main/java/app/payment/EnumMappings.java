/*
 * Builds three ordinal-indexed tables that turn enum constants into switch case numbers. Unlisted
 * constants read 0, which matches no case, and EnumNames.describeBackendError reads FAILURE this
 * way.
 */
package app.payment;

import app.backend.Failure2;

/** Tables mapping enum ordinals to switch case numbers. */
final public class EnumMappings {
    public static final int[] CARD_READ_METHOD;
    public static final int[] FAILURE;
    public static final int[] TRANSACTION_TYPE;

    static {
        CardReadMethod.values();
        // The fixed length 3 holds only ordinals 0 to 2; a mapped constant with a higher ordinal
        // would make class initialization throw ArrayIndexOutOfBoundsException.
        CARD_READ_METHOD = new int[3];
        CARD_READ_METHOD[CardReadMethod.Chip.ordinal()] = 1;
        CARD_READ_METHOD[CardReadMethod.Magstripe.ordinal()] = 2;
        CARD_READ_METHOD[CardReadMethod.Contactless.ordinal()] = 3;
        // Sized from Failure2.values(), so Failure2 constants not listed below still fit and read
        // 0.
        FAILURE = new int[Failure2.values().length];
        FAILURE[Failure2.EmptyDescriptor.ordinal()] = 1;
        FAILURE[Failure2.EmptyResponse.ordinal()] = 2;
        FAILURE[Failure2.BackendError.ordinal()] = 3;
        FAILURE[Failure2.EmptyContext.ordinal()] = 4;
        FAILURE[Failure2.EmptyPayload.ordinal()] = 5;
        FAILURE[Failure2.EmptyCommands.ordinal()] = 6;
        FAILURE[Failure2.UnsupportedConversation.ordinal()] = 7;
        FAILURE[Failure2.NetworkError.ordinal()] = 8;
        FAILURE[Failure2.AuthRequired.ordinal()] = 9;
        TransactionType.values();
        TRANSACTION_TYPE = new int[3];
        TRANSACTION_TYPE[TransactionType.Debit.ordinal()] = 1;
        TRANSACTION_TYPE[TransactionType.Credit.ordinal()] = 2;
        TRANSACTION_TYPE[TransactionType.Any.ordinal()] = 3;
    }
}
