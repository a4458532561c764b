package app.payment;

import app.backend.Failure2;
import kotlin.NoWhenBranchMatchedException;

/**
 * Fixed string names for payment enums and error types; describeFailure supplies the failure
 * reason ReaderSession sends.
 */
final public class EnumNames {
    /**
     * The public methods only delegate to the private describe methods below.
     */
    public static final String readerTypeName(CardReadMethod p1) {
        String describeReaderType;
        describeReaderType = describeReaderType(p1);
        return describeReaderType;
    }

    public static final String limitName(DeviceInfo p1) {
        String describeLimit;
        describeLimit = describeLimit(p1);
        return describeLimit;
    }

    public static final String accountName(TransactionType p1) {
        String describeAccount;
        describeAccount = describeAccount(p1);
        return describeAccount;
    }

    public static final String backendErrorName(Failure2 p1) {
        String describeBackendError;
        describeBackendError = describeBackendError(p1);
        return describeBackendError;
    }

    /**
     * Switches on the EnumMappings.FAILURE case number, not the raw ordinal, so reordering
     * Failure2 keeps the names; an unmapped constant throws.
     */
    private static final String describeBackendError(Failure2 p1) {
        String name;
        switch(EnumMappings.FAILURE[p1.ordinal()]) {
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

    /**
     * Relies on TransactionType declaration order: 0 debit, 1 credit, 2 any; any other ordinal
     * throws.
     */
    private static final String describeAccount(TransactionType p1) {
        String name;
        int ordinal = p1.ordinal();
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

    /**
     * Reads the raw ordinal rather than EnumMappings.CARD_READ_METHOD: 0 CONTACTLESS_EMV, 1 EMV, 2
     * MAGSTRIPE, so this follows CardReadMethod's declaration order.
     */
    private static final String describeReaderType(CardReadMethod p1) {
        String p0;
        int ordinal = p1.ordinal();
        if(ordinal == 0) {
            p0 = "CONTACTLESS_EMV";
        }
        else if(ordinal == 1) {
            p0 = "EMV";
        }
        else if(ordinal == 2) {
            p0 = "MAGSTRIPE";
        }
        else {
            throw new NoWhenBranchMatchedException();
        }
        return p0;
    }

    /**
     * StandardDeviceInfo is named TooLow and KeyedDeviceInfo TooHigh; any other DeviceInfo subtype
     * throws.
     */
    private static final String describeLimit(DeviceInfo p1) {
        String name;
        boolean standardDeviceInfo = p1 instanceof DeviceInfo.StandardDeviceInfo;
        if(standardDeviceInfo) {
            name = "TooLow";
        }
        else if(p1 instanceof DeviceInfo.KeyedDeviceInfo) {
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
    public static final String describeFailure(PaymentError p1) {
        String describeFailure;
        if(p1 instanceof PaymentError.InvalidArgumentsError) {
            describeFailure = "InvalidArguments";
        }
        else if(p1 instanceof PaymentError.ReaderDisconnectedError) {
            describeFailure = "ReaderDisconnected";
        }
        else if(p1 instanceof PaymentError.CantFetchDescriptorsError) {
            describeFailure = "CantFetchDescriptors";
        }
        else if(p1 instanceof PaymentError.NoCaptureGratuityCommandError) {
            describeFailure = "NoCaptureGratuityCommand";
        }
        else if(p1 instanceof PaymentError.GratuityTimeoutError) {
            describeFailure = "GratuityTimeout";
        }
        else if(p1 instanceof PaymentError.GratuityCanceledByReaderError) {
            describeFailure = "GratuityCanceledByReader";
        }
        else if(p1 instanceof PaymentError.NoInitTransactionCommandError) {
            describeFailure = "NoInitTransactionCommand";
        }
        else if(p1 instanceof PaymentError.InitializationFailedError) {
            describeFailure = "InitializationFailed";
        }
        else if(p1 instanceof PaymentError.EmptyResponseError) {
            describeFailure = "EmptyResponse";
        }
        else if(p1 instanceof PaymentError.BackendError) {
            describeFailure = "BackendError";
        }
        else if(p1 instanceof PaymentError.CanceledByBackendError) {
            describeFailure = "CanceledByBackend";
        }
        else if(p1 instanceof PaymentError.EmptyContextError) {
            describeFailure = "EmptyContext";
        }
        else if(p1 instanceof PaymentError.EmptyPayloadError) {
            describeFailure = "EmptyPayload";
        }
        else if(p1 instanceof PaymentError.UnsupportedConversationError) {
            describeFailure = "UnsupportedConversation";
        }
        else if(p1 instanceof PaymentError.NetworkError) {
            describeFailure = "NetworkError";
        }
        else if(p1 instanceof PaymentError.CanceledByUserError) {
            describeFailure = "CanceledByUser";
        }
        else if(p1 instanceof PaymentError.CanceledByReaderError) {
            describeFailure = "CanceledByReader";
        }
        else if(p1 instanceof PaymentError.SignatureTimeoutError) {
            describeFailure = "SignatureTimeout";
        }
        else if(p1 instanceof PaymentError.SignatureCanceledError) {
            describeFailure = "SignatureCanceled";
        }
        else if(p1 instanceof PaymentError.AboveMaximumError) {
            describeFailure = "AboveMaximum";
        }
        else if(p1 instanceof PaymentError.BelowMinimumError) {
            describeFailure = "BelowMinimum";
        }
        else if(p1 instanceof PaymentError.RequireBankVerificationError) {
            describeFailure = "RequireBankVerification";
        }
        else if(p1 instanceof PaymentError.EmptyConfigurationError) {
            describeFailure = "EmptyConfiguration";
        }
        else if(p1 instanceof PaymentError.EmptyMinimumAmountError) {
            describeFailure = "EmptyMinimumAmount";
        }
        else if(p1 instanceof PaymentError.PaymentMethodNotSupportedError) {
            describeFailure = "PaymentMethodNotSupported";
        }
        else if(p1 instanceof PaymentError.CurrencyNotSupportedError) {
            describeFailure = "CurrencyNotSupported";
        }
        else if(p1 instanceof PaymentError.AuthRequiredError) {
            describeFailure = "AuthRequired";
        }
        else if(p1 instanceof PaymentError.GratuityFailedError) {
            // The reported name differs from the type name here.
            describeFailure = "GratuityError";
        }
        else if(p1 instanceof PaymentError.OutdatedSoftwareError) {
            describeFailure = "OutdatedSoftware";
        }
        else {
            // The last type is still tested, so an unlisted error throws instead of being named
            // InstalmentsTimeout.
            if(!(p1 instanceof PaymentError.InstallmentsTimeoutError)) {
                throw new NoWhenBranchMatchedException();
            }
            describeFailure = "InstalmentsTimeout";
        }
        return describeFailure;
    }
}
