/*
 * Turns a payment failure into a ReaderSelection through one instanceof chain in which the first
 * matching check wins. Most failures become a DeviceSelection carrying a TechnicalError with a
 * fixed tag string. A few map to TimedOut, Declined or Cancelled outcomes, and the cancel and
 * timeout cases yield a NoneSelection with no outcome. Any other PaymentError, and null, reaches
 * the final branch and throws.
 */
package app.payment4;

import app.payment.PaymentError;
import kotlin.NoWhenBranchMatchedException;

public final class ErrorMapper {
    public static final ReaderSelection mapError(PaymentError error) {
        ReaderSelection selection;
        // Tags are plain strings, for example InvalidArgumentsError yields
        // TechnicalError("InvalidArguments"), so any code matching on a tag depends on these exact
        // texts.
        if (error instanceof PaymentError.InvalidArgumentsError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("InvalidArguments"));
        } else if (error instanceof PaymentError.ReaderDisconnectedError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("ReaderDisconnected"));
        } else if (error instanceof PaymentError.CantFetchDescriptorsError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("CantFetchDescriptors"));
        } else if (error instanceof PaymentError.NoInitTransactionCommandError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("NoInitTransactionCommand"));
        } else if (error instanceof PaymentError.NoCaptureGratuityCommandError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("NoCaptureGratuityCommand"));
        } else if (error instanceof PaymentError.GratuityFailedError) {
            // This tag is GratuityError; it is not the class name minus its Error suffix, as the
            // other tags are.
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("GratuityError"));
        } else if (error instanceof PaymentError.InitializationFailedError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("InitializationFailed"));
        } else if (error instanceof PaymentError.EmptyResponseError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("EmptyResponse"));
        } else if (error instanceof PaymentError.BackendError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("BackendError"));
        } else if (error instanceof PaymentError.CanceledByBackendError) {
            // Cancellation by the backend ends the flow with NoneSelection rather than reporting a
            // technical error.
            selection = new ReaderSelection.NoneSelection();
        } else if (error instanceof PaymentError.EmptyContextError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("EmptyContext"));
        } else if (error instanceof PaymentError.EmptyPayloadError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("EmptyPayload"));
        } else if (error instanceof PaymentError.UnsupportedConversationError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("UnsupportedConversation"));
        } else if (error instanceof PaymentError.NetworkError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TimedOut());
        } else if (error instanceof PaymentError.AboveMaximumError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.Declined());
        } else if (error instanceof PaymentError.BelowMinimumError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.Declined());
        } else if (error instanceof PaymentError.RequireBankVerificationError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("RequireBankVerification"));
        } else if (error instanceof PaymentError.EmptyConfigurationError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("EmptyConfiguration"));
        } else if (error instanceof PaymentError.EmptyMinimumAmountError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("EmptyMinimumAmount"));
        } else if (error instanceof PaymentError.PaymentMethodNotSupportedError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("PaymentMethodNotSupported"));
        } else if (error instanceof PaymentError.CurrencyNotSupportedError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("CurrencyNotSupported"));
        } else if (error instanceof PaymentError.AuthRequiredError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.Cancelled());
        } else if (error instanceof PaymentError.OutdatedSoftwareError) {
            selection = new ReaderSelection.DeviceSelection(new PaymentOutcome.TechnicalError("OutdatedSoftware"));
        } else if (error instanceof PaymentError.GratuityTimeoutError) {
            selection = new ReaderSelection.NoneSelection();
        } else if (error instanceof PaymentError.GratuityCanceledByReaderError) {
            selection = new ReaderSelection.NoneSelection();
        } else if (error instanceof PaymentError.CanceledByUserError) {
            selection = new ReaderSelection.NoneSelection();
        } else if (error instanceof PaymentError.CanceledByReaderError) {
            selection = new ReaderSelection.NoneSelection();
        } else if (error instanceof PaymentError.SignatureTimeoutError) {
            selection = new ReaderSelection.NoneSelection();
        } else if (error instanceof PaymentError.SignatureCanceledError) {
            selection = new ReaderSelection.NoneSelection();
        } else {
            // InstallmentsTimeoutError is the last accepted type; a null error also fails every
            // instanceof check and lands on the throw.
            if (!(error instanceof PaymentError.InstallmentsTimeoutError)) {
                // Thrown for any PaymentError subtype not handled above, so a new subtype needs
                // its own branch to avoid this.
                throw new NoWhenBranchMatchedException();
            }

            selection = new ReaderSelection.NoneSelection();
        }

        // Never null here: each path either assigns selection or throws.
        return selection;
    }
}
