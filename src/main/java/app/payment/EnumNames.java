/*
 * Turns payment enums and error types into fixed text names. Each public *Name method forwards to
 * a private describer. describeBackendError goes through the EnumMappings.FAILURE table, while the
 * others test ordinals or instanceof directly. A value that no branch covers ends in
 * NoWhenBranchMatchedException rather than a default name.
 */
package app.payment;

import app.backend.Failure2;
import kotlin.NoWhenBranchMatchedException;

final public class EnumNames {
    public static final String readerTypeName(CardReadMethod cardReadMethod) {
        return describeReaderType(cardReadMethod);
    }

    public static final String limitName(DeviceInfo deviceInfo) {
        return describeLimit(deviceInfo);
    }

    public static final String accountName(TransactionType transactionType) {
        return describeAccount(transactionType);
    }

    /**
     * Names Failure2 values, while describeFailure below names PaymentError types; the two share
     * several texts such as "EmptyResponse" and "NetworkError".
     */
    public static final String backendErrorName(Failure2 failure2) {
        return describeBackendError(failure2);
    }

    private static final String describeBackendError(Failure2 failure2) {
        String name;
        // Looks up the case number first: a Failure2 constant missing from FAILURE reads 0 and
        // lands in default, which throws. A null argument fails earlier with NullPointerException
        // on ordinal().
        switch(EnumMappings.FAILURE[failure2.ordinal()]) {
        case 1:
            name = "EmptyDescriptor";
        break;
        case 2:
            name = "EmptyResponse";
        break;
        case 3:
            name = "BackendError";
        break;
        case 4:
            name = "EmptyContext";
        break;
        case 5:
            name = "EmptyPayload";
        break;
        case 6:
            name = "EmptyCommands";
        break;
        case 7:
            name = "UnsupportedConversation";
        break;
        case 8:
            name = "NetworkError";
        break;
        case 9:
            name = "AuthRequired";
        break;
        default: throw new NoWhenBranchMatchedException();
        }
        return name;
    }

    private static final String describeAccount(TransactionType transactionType) {
        String name;
        // Names by raw ordinal, so the result follows the declaration order of TransactionType:
        // the first constant yields "debit", the second "credit", the third "any". Reordering the
        // constants changes the names without any compile error.
        int ordinal = transactionType.ordinal();
        if(ordinal == 0) {
            name = "debit";
        }
        else if(ordinal == 1) {
            name = "credit";
        }
        else if(ordinal == 2) {
            name = "any";
        }
        else {
            throw new NoWhenBranchMatchedException();
        }
        return name;
    }

    private static final String describeReaderType(CardReadMethod cardReadMethod) {
        String name;
        // Also ordinal-based: the first CardReadMethod constant yields "CONTACTLESS_EMV". This
        // order differs from ReaderSession.toTagName, where ordinal 0 of CardInputMode yields
        // "EMV", so the two lookups are not interchangeable.
        int ordinal = cardReadMethod.ordinal();
        if(ordinal == 0) {
            name = "CONTACTLESS_EMV";
        }
        else if(ordinal == 1) {
            name = "EMV";
        }
        else if(ordinal == 2) {
            name = "MAGSTRIPE";
        }
        else {
            throw new NoWhenBranchMatchedException();
        }
        return name;
    }

    private static final String describeLimit(DeviceInfo deviceInfo) {
        String name;
        // Only two DeviceInfo types are covered; null or any other DeviceInfo type fails both
        // instanceof tests and throws.
        boolean standardDeviceInfo = deviceInfo instanceof DeviceInfo.StandardDeviceInfo;
        if(standardDeviceInfo) {
            name = "TooLow";
        }
        else if(deviceInfo instanceof DeviceInfo.KeyedDeviceInfo) {
            name = "TooHigh";
        }
        else {
            throw new NoWhenBranchMatchedException();
        }
        return name;
    }

    /**
     * Checked top to bottom with instanceof, so a value matching several types gets the first
     * name; an error type not listed throws NoWhenBranchMatchedException.
     */
    public static final String describeFailure(PaymentError paymentError) {
        String describeFailure;
        // The returned text is not always the class name without "Error": GratuityFailedError
        // gives "GratuityError" and InstallmentsTimeoutError gives "InstalmentsTimeout". Code
        // matching on these strings must use the exact texts here.
        if(paymentError instanceof PaymentError.InvalidArgumentsError) {
            describeFailure = "InvalidArguments";
        }
        else if(paymentError instanceof PaymentError.ReaderDisconnectedError) {
            describeFailure = "ReaderDisconnected";
        }
        else if(paymentError instanceof PaymentError.CantFetchDescriptorsError) {
            describeFailure = "CantFetchDescriptors";
        }
        else if(paymentError instanceof PaymentError.NoCaptureGratuityCommandError) {
            describeFailure = "NoCaptureGratuityCommand";
        }
        else if(paymentError instanceof PaymentError.GratuityTimeoutError) {
            describeFailure = "GratuityTimeout";
        }
        else if(paymentError instanceof PaymentError.GratuityCanceledByReaderError) {
            describeFailure = "GratuityCanceledByReader";
        }
        else if(paymentError instanceof PaymentError.NoInitTransactionCommandError) {
            describeFailure = "NoInitTransactionCommand";
        }
        else if(paymentError instanceof PaymentError.InitializationFailedError) {
            describeFailure = "InitializationFailed";
        }
        else if(paymentError instanceof PaymentError.EmptyResponseError) {
            describeFailure = "EmptyResponse";
        }
        else if(paymentError instanceof PaymentError.BackendError) {
            describeFailure = "BackendError";
        }
        else if(paymentError instanceof PaymentError.CanceledByBackendError) {
            describeFailure = "CanceledByBackend";
        }
        else if(paymentError instanceof PaymentError.EmptyContextError) {
            describeFailure = "EmptyContext";
        }
        else if(paymentError instanceof PaymentError.EmptyPayloadError) {
            describeFailure = "EmptyPayload";
        }
        else if(paymentError instanceof PaymentError.UnsupportedConversationError) {
            describeFailure = "UnsupportedConversation";
        }
        else if(paymentError instanceof PaymentError.NetworkError) {
            describeFailure = "NetworkError";
        }
        else if(paymentError instanceof PaymentError.CanceledByUserError) {
            describeFailure = "CanceledByUser";
        }
        else if(paymentError instanceof PaymentError.CanceledByReaderError) {
            describeFailure = "CanceledByReader";
        }
        else if(paymentError instanceof PaymentError.SignatureTimeoutError) {
            describeFailure = "SignatureTimeout";
        }
        else if(paymentError instanceof PaymentError.SignatureCanceledError) {
            describeFailure = "SignatureCanceled";
        }
        else if(paymentError instanceof PaymentError.AboveMaximumError) {
            describeFailure = "AboveMaximum";
        }
        else if(paymentError instanceof PaymentError.BelowMinimumError) {
            describeFailure = "BelowMinimum";
        }
        else if(paymentError instanceof PaymentError.RequireBankVerificationError) {
            describeFailure = "RequireBankVerification";
        }
        else if(paymentError instanceof PaymentError.EmptyConfigurationError) {
            describeFailure = "EmptyConfiguration";
        }
        else if(paymentError instanceof PaymentError.EmptyMinimumAmountError) {
            describeFailure = "EmptyMinimumAmount";
        }
        else if(paymentError instanceof PaymentError.PaymentMethodNotSupportedError) {
            describeFailure = "PaymentMethodNotSupported";
        }
        else if(paymentError instanceof PaymentError.CurrencyNotSupportedError) {
            describeFailure = "CurrencyNotSupported";
        }
        else if(paymentError instanceof PaymentError.AuthRequiredError) {
            describeFailure = "AuthRequired";
        }
        else if(paymentError instanceof PaymentError.GratuityFailedError) {
            describeFailure = "GratuityError";
        }
        else if(paymentError instanceof PaymentError.OutdatedSoftwareError) {
            describeFailure = "OutdatedSoftware";
        }
        else {
            // The last type is tested in negated form. A null error fails every instanceof above
            // and this one too, so null throws NoWhenBranchMatchedException rather than
            // NullPointerException.
            if(!(paymentError instanceof PaymentError.InstallmentsTimeoutError)) {
                throw new NoWhenBranchMatchedException();
            }
            describeFailure = "InstalmentsTimeout";
        }
        return describeFailure;
    }
}
