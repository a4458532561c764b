/*
 * Signature steps typed as Failed transaction events: captured, required with a TierTable, or
 * skipped. All of them share the command, info and application accessors.
 */
package app.payment;

public interface SignatureEvent extends TransactionEvent2.Failed {
    public interface SignatureCaptured extends SignatureEvent {}
    public interface SignatureRequired extends SignatureEvent {
        public boolean isSignatureNeeded();
        public TierTable getSignature();
    }
    public interface SignatureSkipped extends SignatureEvent {}
}
